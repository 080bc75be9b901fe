/*
 * Sends single HTTP requests over one plain TCP socket bound to an Apache
 * DefaultHttpClientConnection for a fixed host and port. The four-argument constructor stores the
 * target and timeouts and connects at once; connect must have succeeded before execute, which
 * reads from mConnection. connect and disconnect share the mSocket and mConnection fields, and
 * isConnected and isClosed read only mSocket.
 */
package com.quararex.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnection {

	private Socket mSocket = null;

	private String mHost = null;
	private int mPort = 80;
	private int mCoTimeout = 6000;
	private int mSoTimeout = 6000;
	private boolean mRedirecting = true;

	private DefaultHttpClientConnection mConnection = null;

	public HttpConnection() {
	}

	public HttpConnection(String dstHost, int dstPort, int coTimeout,
			int soTimeout) throws UnknownHostException,
			IllegalArgumentException, IOException {
		mHost = dstHost;
		mPort = dstPort;
		mCoTimeout = coTimeout;
		mSoTimeout = soTimeout;

		connect();
	}

	/**
	 * Closes any earlier socket first, then opens a new one and binds the connection to it. On
	 * IOException the new socket is closed and the exception is rethrown; the finally block clears
	 * both fields whenever the socket did not connect, so isConnected is false after any failure.
	 */
	public void connect() throws UnknownHostException,
			IllegalArgumentException, IOException {
		try {
			disconnect();
			mSocket = new Socket();
			InetAddress iAddr = InetAddress.getByName(mHost);
			SocketAddress sAddr = new InetSocketAddress(iAddr, mPort);

			mSocket.connect(sAddr, mCoTimeout);
			mConnection = new DefaultHttpClientConnection();

			HttpParams httpParams = new BasicHttpParams();
			
			// With expect-continue off, a request body is sent straight after the headers instead
			// of waiting for a 100 status.
			httpParams.setBooleanParameter("http.protocol.expect-continue", false); 

			HttpConnectionParams.setConnectionTimeout(httpParams, mCoTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, mSoTimeout);
			HttpClientParams.setRedirecting(httpParams, mRedirecting);
			mConnection.bind(mSocket, httpParams);

		} catch (IOException e) {
			e.printStackTrace();
			if (mSocket != null)
				mSocket.close();
			throw e;

		} finally {
			if (!isConnected()) {
				mConnection = null;
				mSocket = null;
			}
		}
	}

	/**
	 * Closes and drops only the socket; mConnection is replaced on the next connect.
	 */
	public void disconnect() throws IOException {
		if (mSocket != null) {
			if (!mSocket.isClosed()) {
				mSocket.close();
			}
			mSocket = null;
		}
	}

	/**
	 * Socket.isConnected alone stays true after close, but disconnect nulls mSocket, so this turns
	 * false after disconnect.
	 */
	public boolean isConnected() {
		return (mSocket != null) && (true == mSocket.isConnected());
	}

	public boolean isClosed() {
		return (mSocket == null) || (true == mSocket.isClosed());
	}

	/**
	 * Sends the header, then the body when the request carries one, flushes, and reads the status
	 * line and headers. The body is read only for status 200 or above, since 1xx interim replies
	 * carry none. HttpException or IOException yields null; calling before a successful connect
	 * meets a null mConnection.
	 */
	public HttpResponse execute(HttpRequest request) {

		HttpResponse httpResponse = null;
		try {
			mConnection.sendRequestHeader(request);

			if (request instanceof HttpEntityEnclosingRequest) {
				mConnection
						.sendRequestEntity((HttpEntityEnclosingRequest) request);
			}

			mConnection.flush();
			httpResponse = mConnection.receiveResponseHeader();

			if (httpResponse.getStatusLine().getStatusCode() >= 200) {
				mConnection.receiveResponseEntity(httpResponse);
			}

		} catch (HttpException e) {
			e.printStackTrace();
			httpResponse = null;

		} catch (IOException e) {
			e.printStackTrace();
			httpResponse = null;
		}

		return httpResponse;
	}
}
