/*
 * Builds and sends HTTP GET, form POST and multipart file-upload requests, collecting each outcome
 * in a map keyed by the Response constants. Parameters from addParam and headers from addHeader
 * stay on the instance and are reused by every later request until removed or cleared; headers
 * have no removal method. GET and form POST go through one lazily created DefaultHttpClient whose
 * timeout, redirect and expect-continue settings are reapplied from the fields on each call, while
 * file upload opens its own HttpURLConnection. When GET or POST hits an exception the caller gets
 * an empty map with no code key.
 */
package com.quararex.http;

import android.util.Log;

import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClient {

	private final static String LOG_TAG = "HttpClient";

	/**
	 * Both timeouts are milliseconds, as handed to HttpConnectionParams and to HttpURLConnection,
	 * so 6000 means six seconds.
	 */
	private int mConnectTimeout = 6000;
	private int mSocketTimeout = 6000;
	private boolean mRedirecting = true;
	private boolean mExpectContinue = false;
	/**
	 * Form field name under which doPostFileRequest sends the file bytes.
	 */
	private String mUploadFileField = "file";

	/**
	 * Created on first addParam; the same map feeds the GET query string, the POST form body and
	 * the text parts of a file upload.
	 */
	private HashMap<String, String> mParams = null;
	private List<Header> mHeaders = null;

	/**
	 * Built once by getHttpClient and then reused by every GET and POST on this instance.
	 */
	private DefaultHttpClient mHttpClient = null;

	/**
	 * Key names for the maps returned by the request methods.
	 */
	public class Response {
		public static final String ERRORNUM = "errno";
		public static final String ERROR = "error";
		public static final String CODE = "code";
		public static final String CONTENT = "content";
		public static final String HEADERS = "headers";
	}

	public static String createGetURL(String url, HashMap<String, String> params) {

		StringBuilder strBuilder = new StringBuilder(url);

		if ((params != null) && (params.size() > 0)) {

			strBuilder.append("?");
			Set<String> keySet = params.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = params.get(key);
				strBuilder.append(URLEncoder.encode(key));
				strBuilder.append("=");
				strBuilder.append(URLEncoder.encode(value));
				// The separator is added only while another key remains, so the string never ends
				// in "&".
				if (iter.hasNext())
					strBuilder.append("&");
			}
		}

		return strBuilder.toString();

	}

	/**
	 * Copies each map entry into a BasicNameValuePair; a null or empty map yields an empty list,
	 * which still produces an empty form body.
	 */
	public static List<NameValuePair> createPostEntity(
			HashMap<String, String> params) {

		List<NameValuePair> postEntity = new ArrayList<NameValuePair>();

		if ((params != null) && (params.size() > 0)) {
			Set<String> keys = params.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				postEntity.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		return postEntity;
	}

	/**
	 * A null response gives code -1 and error "No Response". Otherwise the status code is stored
	 * first, then the body text if an entity exists, then all headers, so a ParseException or
	 * IOException while reading the body leaves a map with the code but without content or
	 * headers.
	 */
	public static Map<String, Object> createResultFromHttpResponse(
			HttpResponse response) {

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		if (response == null) {
			retMap.put(Response.CODE, -1);
			retMap.put(Response.ERROR, "No Response");
		} else {
			try {
				retMap.put(Response.CODE, response.getStatusLine()
						.getStatusCode());
				if (response.getEntity() != null)
					retMap.put(Response.CONTENT,
							EntityUtils.toString(response.getEntity()));
				retMap.put(Response.HEADERS, response.getAllHeaders());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retMap;
	}

	/**
	 * 获得连接最大超时
	 */
	public int getConnectTimeout() {
		return mConnectTimeout;
	}

	/**
	 * 设置连接最大超时
	 */
	public void setConnectTimeout(int timeout) {
		mConnectTimeout = timeout;
	}

	/**
	 * 获得socket最大超时
	 */
	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	/**
	 * 设置socket最大超时
	 */
	public void setSocketTimeout(int timeout) {
		mSocketTimeout = timeout;
	}

	/**
	 * 获得设置允许重定向
	 */
	public boolean getRedirecting() {
		return mRedirecting;
	}

	/**
	 * 设置允许重定向
	 */
	public void setRedirecting(boolean redirecting) {
		mRedirecting = redirecting;
	}

	/**
	 * 获得是否希望接受状态码100
	 */
	public boolean getExpectContinue() {
		return mExpectContinue;
	}

	/**
	 * 设置是否希望接受状态码100
	 */
	public void setExpectContinue(boolean expectContinue) {
		mExpectContinue = expectContinue;
	}

	/**
	 * 获得上传文件的表单项
	 */
	public String getUploadFileField() {
		return mUploadFileField;
	}

	/**
	 * 设置上传文件的表单项
	 */
	public void setUploadFileField(String field) {
		mUploadFileField = field;
	}

	/**
	 * The client object is reused, but a fresh BasicHttpParams is built every call so that setter
	 * changes made between requests take effect on the next one.
	 */
	protected DefaultHttpClient getHttpClient() {

		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
		}
		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, mConnectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, mSocketTimeout);
		HttpClientParams.setRedirecting(httpParams, mRedirecting);
		mHttpClient.setParams(httpParams);
		// Must come after setParams, because setParams swaps in the new parameter object and a
		// value set on the old one would be lost.
		mHttpClient.getParams().setBooleanParameter("http.protocol.expect-continue", mExpectContinue);
		return mHttpClient;
	}

	/**
	 * 添加发送的数据串
	 */
	public void addParam(String key, String value) {

		// Created lazily; putting an existing key replaces its earlier value.
		if (mParams == null)
			mParams = new HashMap<String, String>();

		mParams.put(key, value);
	}

	/**
	 * 添加发送的数据串
	 */
	public void addParam(Map<String, String> map) {

		if (mParams == null)
			mParams = new HashMap<String, String>();

		// Entries from the given map replace any existing values under the same keys.
		mParams.putAll(map);
	}

	/**
	 * 删除额外数据
	 */
	public void removeParam(String key) {
		if (mParams != null)
			mParams.remove(key);
	}

	/**
	 * 添加额外headers
	 */
	public void addHeader(Header h) {
		// Headers only accumulate, so adding the same header twice sends it twice on every later
		// request.
		if (mHeaders == null)
			mHeaders = new ArrayList<Header>();
		mHeaders.add(h);
	}

	/**
	 * 清除所有发送的数据串
	 */
	public void clearParam() {
		// Empties the map but keeps it, so later addParam calls reuse the same instance.
		if (mParams != null)
			mParams.clear();
	}

	/**
	 * 发送GET请求
	 */
	public Map<String, Object> doGetRequest(String url) {

		String fullURL = createGetURL(url, mParams);
		HttpGet httpGet = new HttpGet(fullURL);
		
		if (mHeaders != null) {
			for (Header header : mHeaders) {
				httpGet.addHeader(header);
			}
		}
		
		DefaultHttpClient httpClient = getHttpClient();

		try {
			// The logged URL contains every parameter value in its encoded form.
			Log.d(LOG_TAG, "doGetRequest:" + fullURL);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Any exception from execute or from building the result falls through to the empty
			// map below, which has no code key.
			return createResultFromHttpResponse(httpResponse);

		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new HashMap<String, Object>();
	}

	/**
	 * 发送Post请求
	 */
	public Map<String, Object> doPostRequest(String url) {

		List<NameValuePair> postEntity = createPostEntity(mParams);
		Map<String, Object> retMap = new HashMap<String, Object>();

		DefaultHttpClient httpClient = getHttpClient();

		try {
			HttpPost httpPost = new HttpPost(url);
			
			if (mHeaders != null) {
				for (Header header : mHeaders) {
					httpPost.addHeader(header);
				}
			}
			
			// The form body is encoded as UTF-8, whereas createGetURL relies on the default
			// charset.
			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity( postEntity, "UTF-8");
			httpPost.setEntity(uefEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			return HttpClient.createResultFromHttpResponse(httpResponse);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG,
					StringUtil.toString(e.getMessage()));

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,
					StringUtil.toString(e.getMessage()));

		}
		return retMap;
	}

	/**
	 * 发送带文件的Post请求
	 */
	public Map<String, Object> doPostFileRequest(String url,
			String filepathname) {

		// A missing file is reported as code -1 with an error message and no connection is opened.
		// On success only the content key is set; no status code is recorded.
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		if (false == FileUtil.isFileExist(filepathname)) {
			retMap.put(Response.CODE, -1);
			retMap.put(Response.ERROR, "can not find file " + filepathname);

		} else {

			HttpURLConnection conn = null;
			try {
				String end = "\r\n";
				String prefix = "--";
				// Each part starts with "--" plus this boundary, and the random UUID keeps the
				// boundary from matching text inside the parts.
				String boundary = "--BOUNDARY_" + UUID.randomUUID().toString();

				URL urlObject = new URL(url);
				conn = (HttpURLConnection) urlObject
						.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(mConnectTimeout);
				conn.setReadTimeout(mSocketTimeout);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				StringBuilder strBuilder = new StringBuilder();
				// One text part per stored parameter, each closed by CRLF before the next
				// delimiter.
				if (mParams != null) {
					for (Map.Entry<String, String> entry : mParams.entrySet()) {
						strBuilder.append(prefix);
						strBuilder.append(boundary);
						strBuilder.append(end);
						strBuilder.append("Content-Disposition: form-data; name=\""
								+ entry.getKey() + "\"" + end + end);
						strBuilder.append(entry.getValue());
						strBuilder.append(end);
					}
				}

				// Extra text part named "Filename" carries the bare file name ahead of the file
				// part itself.
				String filename = FileUtil.getFileName(filepathname);
				strBuilder.append(prefix);
				strBuilder.append(boundary);
				strBuilder.append(end);
				strBuilder
						.append("Content-Disposition: form-data; name=\"Filename\""
								+ end + end);
				strBuilder.append(filename);
				strBuilder.append(end);

				DataOutputStream dataOStream = new DataOutputStream(
						conn.getOutputStream());
				// getBytes() encodes the text parts with the platform default charset.
				dataOStream.write(strBuilder.toString().getBytes());

				// writeBytes keeps only the low eight bits of each char, so the field name and
				// file name go out byte-for-char.
				dataOStream.writeBytes(prefix + boundary + end);
				dataOStream
						.writeBytes("Content-Disposition:form-data;name=\""
								+ mUploadFileField + "\";" + "filename=\""
								+ filename + "\"\r\n");
				dataOStream.writeBytes(end);

				// Streamed in 1024-byte chunks; the finally block closes the file even if a write
				// fails.
				FileInputStream fileIStream = new FileInputStream(filepathname);
				try {
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = -1;

					while ((length = fileIStream.read(buffer)) != -1) {
						dataOStream.write(buffer, 0, length);
					}
				} finally {
					fileIStream.close();
				}

				// CRLF ends the file data, then "--boundary--" closes the whole multipart body.
				dataOStream.writeBytes(end);
				dataOStream.writeBytes(prefix + boundary + prefix + end);
				dataOStream.flush();
				dataOStream.close();

				// For an error status getInputStream throws IOException, which leaves retMap empty
				// apart from nothing recorded for this request.
				InputStream connIStream = conn.getInputStream();
				// Reuses the builder, whose request text was already written out above.
				strBuilder.delete(0, strBuilder.length());
				int ch;
				while ((ch = connIStream.read()) != -1) {
					// Each byte is cast straight to a char, so a multi-byte character in the reply
					// becomes several chars.
					strBuilder.append((char) ch);
				}
				connIStream.close();
				retMap.put(Response.CONTENT, strBuilder.toString());

			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, releasing the connection in either case.
				if (conn != null)
					conn.disconnect();
			}
		}
		return retMap;
	}
}
