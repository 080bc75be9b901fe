package com.quararex.tuita.activity;

import android.os.Bundle;

import com.quararex.tuita.R;

/**
 * One discover tag on its own screen, opened from a user tag of the share tab. The page is the
 * "url" extra, an explore page with the tag after the '#'.
 */
public class DiscoverItem extends DiscoverActivity {

	public static class Param {
		public static final String URL = "url";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String url = getIntent().getStringExtra(Param.URL);
		if (url != null)
			mUrl = url;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void showPage() {
		setView(R.layout.activity_webpage, "推他-发现");
	}
}
