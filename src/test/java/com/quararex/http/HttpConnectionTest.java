package com.quararex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quararex.tuita.Stub;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** One kept-open connection to the stub server, requests sent over it in turn. */
public class HttpConnectionTest {

	@Test
	public void readsTheBodyOfEachAnswer() throws Exception {
		Stub.waitUp();
		HttpConnection conn = new HttpConnection("tuita.example", 80, 6000, 6000);
		for (int i = 0; i < 2; i++) {
			BasicHttpRequest req = new BasicHttpRequest("GET", "/update/check?version=1.0");
			req.addHeader("Host", "tuita.example");
			HttpResponse res = conn.execute(req);
			assertEquals(200, res.getStatusLine().getStatusCode());
			assertTrue(EntityUtils.toString(res.getEntity()).contains("\"update\":0"));
		}
		conn.disconnect();
	}
}
