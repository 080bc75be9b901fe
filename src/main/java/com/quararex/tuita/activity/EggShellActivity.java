package com.quararex.tuita.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.ui.ActivityBase;

/**
 * 彩蛋. The text screens (post, feedback, input, private letter) open this screen instead of
 * sending when the text is the secret phrase. A tap anywhere closes it.
 */
public class EggShellActivity extends ActivityBase {
	private static final String EGG_TEXT = "推他芝麻开门";

	/**
	 * True when the text, leading and trailing blanks aside, is exactly the secret phrase.
	 */
	public static boolean matchEggText(String text) {
		return text != null && EGG_TEXT.equals(text.trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);

		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.logo);
		layout.addView(logo);

		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setPadding(20, 20, 20, 20);
		text.setText("恭喜你找到了彩蛋！\n感谢每一位推他的用户。");
		layout.addView(text);

		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
	}
}
