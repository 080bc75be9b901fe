/*
 * Test screen that loads the layout named "main" and a button named "button1" by resource name
 * through MiscUtil; each tap initialises RecommendAPI, sets the sdid, phone number and source
 * position, then opens the recommend activity.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.util.MiscUtil;

public class TestActivity extends Activity {
    /** Called when the activity is first created. */
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MiscUtil.getLayoutResIDByName(this, "main"));
        
        Button openBtn = (Button)this.findViewById(MiscUtil.getIdResIDByName(this, "button1"));
        openBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The calls run in this order on every tap: init first, then the setters, then
				// openRecommendActivity.
				RecommendAPI.init(TestActivity.this, "YOUR_APP_ID", "9999");
				RecommendAPI.setSdid("1000000");
				RecommendAPI.setPhoneNum("13800000000");
				RecommendAPI.setFromPos(TestActivity.this,
						0
				);
				RecommendAPI.openRecommendActivity(TestActivity.this);
			}
        });
    }
   
    
}
