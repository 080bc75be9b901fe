package com.quararex.AppAnal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.quararex.tuita.TuitaApplication;

/** The client info the analysis agent builds once login has given it the sdid. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeAgentTest {

	@Test
	public void clientInfoCarriesSdidDeviceAndMillisecondTimes() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AnalyzeAgent.init("sd42");
		long start = 1700000000123L;
		AnalyzeAgent.setStart(start);
		AnalyzeAgent.setEnd(start + 60000);

		JSONObject info = AnalyzeAgent.getAppClint(act);

		assertEquals("sd42", info.getString("sdid"));
		assertEquals(start, info.getLong("start"));
		assertEquals(start + 60000, info.getLong("end"));
		assertEquals(act.getResources().getDisplayMetrics().widthPixels + "x"
				+ act.getResources().getDisplayMetrics().heightPixels, info.getString("screen"));
		assertEquals(android.os.Build.MODEL, info.getString("mtype"));
	}

	@Test
	public void clientInfoCarriesTheAppsChannel() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AnalyzeAgent.init("sd42");

		assertEquals(TuitaApplication.getChannel(), AnalyzeAgent.getAppClint(act).getString("channel"));
	}
}
