/*
 * Posts form-encoded name/value pairs to a URL on a background thread and hands the response body,
 * split into fields, to a ResultCallback on the UI thread. execute takes three arguments by
 * position: the URL string, a List of NameValuePair, and a text that is shown in a progress dialog
 * when DebugFlags.enabled is set. Failures come back as an error code and a message, built as
 * "code^$^message" and then split on "^$^". requestUrl is written in doInBackground and read later
 * in deliverResult. The progress dialog is shown for a non-empty progress update and dismissed by
 * the empty update that deliverResult publishes.
 */
package com.quararex.sdw.woa;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * The type arguments mean the inputs are Objects, progress updates are Strings, and the result is
 * the split response as a String array.
 */
public class HttpAsyncTask extends AsyncTask<Object, String, String[]> {

	private List requestParams;

	private ResultCallback callback;

	private Context context;

	/**
	 * Created lazily on the first progress update and reused for later show and dismiss calls.
	 */
	private ProgressDialog progressDialog;

	private String requestBody;

	/**
	 * Passed back with the result so the callback can tell which request finished.
	 */
	private String requestUrl;

	public HttpAsyncTask(Context ctx, ResultCallback callback) {
		this.callback = callback;
		this.context = ctx;

	}

	/**
	 * publishProgress with no values reaches updateProgress as an empty array, which dismisses the
	 * dialog.
	 */
	protected void deliverResult(String[] result) {
		super.onPostExecute(result);
		this.publishProgress();

		this.callback.onResult(requestUrl, result);

	}

	@Override
	protected String[] doInBackground(Object... params) {

		String httpResult = "";
		HttpClient httpclient = null;
		BufferedReader reader = null;

		if ((params == null || params == null || params.length != 3
				|| !(params[0] instanceof String)
				|| !(params[1] instanceof List) || (params[2] instanceof String))) {
		}
		// The arguments are read by position, and the casts assume the types described for
		// execute.
		requestUrl = (String) params[0];
		LogUtil2.debug("HttpAsyncTask", "HttpAsyncTask:mReqUrl:" + requestUrl);
		requestParams = (List) params[1];
		requestBody = (String) params[2];

		try {
			// wifi状态
			WifiManager wifimgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			httpclient = new DefaultHttpClient();
			String proxyHost = Proxy.getDefaultHost();
			LogUtil2.debug("HttpAsyncTask", "proxyHost : " + proxyHost);
			// The system default proxy is used only while wifi is disabled and a non-empty proxy
			// host is configured.
			if (!wifimgr.isWifiEnabled() && (proxyHost != null)
					&& !"".equals(proxyHost)) {
				HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
						Proxy.getDefaultPort(), "http");
				httpclient.getParams().setParameter("http.route.default-proxy",
						proxy);
			}

			HttpPost httppost = new HttpPost(requestUrl);
			httppost.setHeader("Connection", "close");

			httppost.setHeader("Cache-Control", "no-cache");

			httpclient.getParams().setParameter(
					"http.protocol.single-cookie-header", false);
			HttpParams httpParameters = httppost.getParams();

			// Both the connect timeout and the read timeout are 30000 ms, that is 30 seconds.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			int socketBufferSize = 8954;
			HttpConnectionParams.setSocketBufferSize(httpParameters,
					socketBufferSize);

			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

			// HTTP/1.0 together with "Connection: close" means every request uses a fresh
			// connection, and the client is shut down afterwards.
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_0);

			LogUtil2.debug("HttpAsyncTask", "HttpAsyncTask:mReqEntityParams:"
					+ requestParams);

			// Each pair is appended as "&name=value", URL-encoded in UTF-8, so the body starts
			// with "&". For example, a=1 and b="x y" give "&a=1&b=x+y".
			StringBuffer nameValuePair = new StringBuffer();
			for (NameValuePair param : (List<NameValuePair>) requestParams) {
				nameValuePair.append("&");
				nameValuePair.append(URLEncoder.encode(
						String.valueOf(param.getName()), HTTP.UTF_8));
				nameValuePair.append("=");
				nameValuePair.append(URLEncoder.encode(
						String.valueOf(param.getValue()), HTTP.UTF_8));
			}
			StringEntity entity = new StringEntity(nameValuePair.toString(),
					HTTP.UTF_8);
			entity.setContentType(URLEncodedUtils.CONTENT_TYPE);
			httppost.setEntity(entity);

			if (DebugFlags.enabled) {
				this.publishProgress(requestBody);
			}

			HttpResponse response = null;

			long startTime=System.currentTimeMillis();
			Log.i("HttpAsyncTask","[HTTPstartTime:"+startTime+"ms]");
			
			response = httpclient.execute(httppost);
			
			long endTime=System.currentTimeMillis();
			Log.i("HttpAsyncTask","[HTTPendTime:"+endTime+"ms]");
			Log.e("HttpAsyncTask","[cost Time:"+(endTime-startTime)+"ms]");

			// The status code is only logged, so a response that is not 200 is still read as the
			// body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				LogUtil2.info("HttpAsyncTask", "正常");
			}

			Header contentType = response.getFirstHeader("Content-Type");
			// When the response is WML, the old client is shut down and the same post is sent
			// again through a new client built from the old client's parameters.
			if ((contentType != null)
					&& (contentType.getValue().indexOf("vnd.wap.wml") != -1)) {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				httpclient = new DefaultHttpClient(httpclient.getParams());

				response = httpclient.execute(httppost);
				StringEntity entity1 = new StringEntity(
						nameValuePair.toString(), HTTP.UTF_8);

				entity1.setContentType(URLEncodedUtils.CONTENT_TYPE);
				httppost.setEntity(entity1);

			}

			HttpEntity responseEntity = response.getEntity();

			LogUtil2.debug(
					"HttpAsyncTask",
					"HttpAsyncTask:ContentLength:"
							+ responseEntity.getContentLength());

			InputStream inputStream = responseEntity.getContent();
			if (inputStream != null) {
				Header acceptEncoding = response
						.getFirstHeader("Accept-Encoding");
				if (acceptEncoding != null) {
					LogUtil2.debug("HttpAsyncTask",
							"Accept-Encoding:" + acceptEncoding.getValue());
				}
				// Only this one configuration URL is read through GZIP decompression, and as
				// UTF-8. In both branches lines are joined with no separator, so line breaks are
				// lost.
				if (requestUrl != null
						&& requestUrl
								.equals("http://oa-server.example/WirelessOA/api/query/config_1_2_9")) {
					// GZIP解压

					reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
							inputStream), "UTF-8"));

					while (reader != null) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						httpResult += line;
					}

				} else {
					reader = new BufferedReader(new InputStreamReader(
							inputStream));
					while (reader != null) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						httpResult += line;
					}
				}

				if (inputStream != null) {
					inputStream.close();
				}

				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				// Clearing the reference keeps the finally block from shutting the client down a
				// second time.
				httpclient = null;

			} else {
				// A missing body stream splits into ["1", "error"].
				httpResult = "1^$^error";
			}

		} catch (IllegalFormatException e) {
			// Format errors and unexpected exceptions get code "-2", while IOException gets code
			// "1"; a null exception message ends up as the text "null".
			LogUtil2.printException(e);
			httpResult = "-2^$^" + e.getMessage();

		} catch (IOException e) {
			LogUtil2.printException(e);
			httpResult = "1^$^" + e.getMessage();

		} catch (Exception e) {
			LogUtil2.printException(e);
			httpResult = "-2^$^" + e.getMessage();

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil2.printException(e);
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();

			}
		}

		LogUtil2.debug("HttpAsyncTask", "HttpAsyncTask:result:" + httpResult);

		// The marker is regex-escaped so that "^$^" matches literally: "1^$^timeout" gives ["1",
		// "timeout"], and a body without the marker gives a one-element array.
		return httpResult.split("\\^\\$\\^");
	}

	protected void updateProgress(String... progress) {
		super.onProgressUpdate(progress);
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}

			// An empty or missing progress value is the signal to close the dialog; anything else
			// sets its message and shows it.
			if ((progress == null) || (progress.length == 0)) {
				this.progressDialog.dismiss();

			} else {
				progressDialog.setMessage(progress[0]);
				progressDialog.show();

			}
		} catch (Exception e) {
			LogUtil2.printException(e);
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		this.deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onProgressUpdate(String... values) {
		this.updateProgress(values);
	}

	/**
	 * AsyncTask calls onCancelled instead of onPostExecute after cancellation, so the callback is
	 * not invoked and only an already created dialog is dismissed.
	 */
	@Override
	protected void onCancelled() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	

}
