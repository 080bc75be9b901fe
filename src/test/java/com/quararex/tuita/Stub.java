package com.quararex.tuita;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Test helpers: talk to the stub server that the build starts (its admin routes), and wait for
 * the app's background work while running the main looper.
 */
public class Stub {

	/** Waits until the stub server answers on the Tuita host. */
	public static void waitUp() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket(java.net.InetAddress.getByName("tuita.example"), 80).close();
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** GET (post == null) or form POST of "k=v" pairs; the body of the answer as UTF-8. */
	public static String http(String url, String... post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (post.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < post.length; i += 2)
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(post[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(post[i + 1], "UTF-8"));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while (in != null && (n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
