package com.quararex.tuita.controller;

import static org.junit.Assert.assertEquals;

import com.quararex.tuita.Stub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A call to a full address goes out as POST or GET as its caller asks (TuitaAPI.request's isPost). */
@RunWith(RobolectricTestRunner.class)
public class ApiMethodTest {

	@Test
	public void analyticsGoOutAsPost() throws Exception {
		Stub.waitUp();
		final String[] outcome = new String[1];
		String q = "q" + System.nanoTime();
		TuitaAPI.postAnalLog("view", q, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject result) {
				outcome[0] = "ok";
			}

			@Override
			public void onFailure(String errMsg) {
				outcome[0] = errMsg;
			}
		});
		Stub.waitFor("analytics", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		});
		assertEquals("ok", outcome[0]);
		String method = null;
		JSONArray calls = new JSONArray(Stub.http("http://tuita.example/_stub/anal"));
		for (int i = 0; i < calls.length(); i++)
			if (q.equals(calls.getJSONObject(i).getString("q")))
				method = calls.getJSONObject(i).getString("method");
		assertEquals("POST", method);
	}
}
