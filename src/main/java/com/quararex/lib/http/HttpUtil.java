/*
 * Wraps HTTP GET, POST, multipart upload and resumable file download for Android, each returning a
 * HashMap of result values keyed by the KEY_ constants. Callers queue request parameters with
 * addParams into one shared paramsMap. Every request method except doPostStreamRequest reads that
 * map, as a query string, a form body, a single raw body or multipart text parts. The two GET
 * methods report progress through an optional ITaskListener and check the bExist flag that setExit
 * raises, so a setExit call made during a transfer stops it between reads. doGetFile picks its
 * output file through getOutputFile and, when resuming, measures the partial file through
 * getInputFile before it sends a Range request.
 */
package com.quararex.lib.http;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.util.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {


	public static final int TASK_TYPE_INVALID  = -1;
	
	//退出原因
	public int nExistReason = 0;
	/**
	 * Values of nExistReason and of KEY_EXIST_REASON in the result maps.
	 */
	public final static int EXIST_FOR_SUCCESS = 0;
	public final static int EXIST_FOR_CANCEL = 1;
	public final static int EXIST_FOR_ERROR = 2;
	
	/**
	 * Codes stored under KEY_ERROR_CODE and passed to the listener's OnFailed; getErrorDesc turns
	 * most of them into display text.
	 */
	public final static int ERROR_SUCCESS  = 1;
	public final static int ERROR_SELF_CANCEL  = 2;
	
	public final static int ERROR_INVALID_REQUEST = 100;
	public final static int ERROR_INVALID_URL = 101;
	public final static int ERROR_INVALID_PARAM = 102;
	public final static int ERROR_CONNECT2NETWORK = 103;
	public final static int ERROR_WRITE_FILE = 104;
	public final static int ERROR_NET_IO = 105;	
	public final static int ERROR_SERVER_PACKET = 106;
	public final static int ERROR_FILE_NOT_EXIST = 107;
	public final static int ERROR_BITMAP_DECODED_FAILED = 108;
	public final static int ERROR_CREATE_FILE = 109;
	public final static int ERROR_ALREADY_EXIST = 110;
	
	
	public final static int ERROR_INVALID_SAVE_PATH = 201;
	public final static int ERROR_UNKNOWN = 200;
	public final static int ERROR_SERVER_RETURN = 202;
	
	/**
	 * Keys of the result maps that the request methods return: KEY_ERROR_CODE and KEY_EXIST_REASON
	 * hold Integer codes, and KEY_CONTENT and KEY_PATH hold Strings.
	 */
	public final static String KEY_EXIST_REASON = "existreason";
	public final static String KEY_ERROR_CODE = "errcode";
	public final static String KEY_CONTENT = "content";
	public final static String KEY_ERROR_MSG = "errmsg";
	public final static String KEY_PATH = "path";
	public final static String KEY_TASK_TYPE = "tasktype";
	
	/**
	 * nErrcode and bExist are instance fields that no method resets, so their values carry over
	 * into later calls on the same object. doGetRequest resets nExistReason when it starts.
	 */
	protected int nErrcode = 0;
	protected boolean bExist = false;
	
	/**
	 * Filled by addParams and kept across requests on this object; HashMap iteration order decides
	 * the order in which query pairs and multipart parts are sent.
	 */
	protected HashMap<String, String>paramsMap = null;
	/**
	 * Accumulates the body text in doGetRequest, which clears it at the start of each call.
	 */
	protected String strResponse = "";
	

	/**
	 * Milliseconds. doGetRequest and doGetFile set it as the connect and read timeout on their
	 * connections, and the two form POST methods use it as the DefaultHttpClient connection and
	 * socket timeout.
	 */
	public static final int NETTIMEOUT = 6000;
	
	/**
	 * Optional: every callback is guarded by a null check, so a null listener just means no
	 * notifications.
	 */
	protected ITaskListener httpTaskListener = null;
	
	public HttpUtil()
	{
	}
	
	
	public void setListener(ITaskListener listener)
	{
		httpTaskListener = listener;
	}
	
	/**
	 * A repeated name replaces the earlier value, and nothing removes entries, so each parameter
	 * goes out with every later request on this object.
	 */
	public void addParams(String strParamName, String strParamValue)
	{
		if (null == paramsMap)
		{
			paramsMap = new HashMap<String, String>();
		}
		
		paramsMap.put(strParamName, strParamValue);
	}
	
	/**
	 * The read loops in doGetRequest and doGetFile test this flag between reads, so a cancel takes
	 * effect once the current readLine or 2048-byte read returns.
	 */
	public void setExit()
	{
		bExist = true;
	}
	
	/**
	 * Sends a GET with paramsMap encoded as a query and reads the whole body as text. On success
	 * the map holds ERROR_SUCCESS and KEY_CONTENT; a bad URL gives ERROR_INVALID_URL and an I/O
	 * failure gives ERROR_NET_IO, each with EXIST_FOR_ERROR.
	 */
	public Map<String, Object> doGetRequest(String strUrl) 
	{
		String strResultUrl = strUrl + "?";
		strResponse = "";
		nExistReason = EXIST_FOR_SUCCESS;
		Map<String, Object>resultMap = new HashMap<String, Object>();
		
		if (null == paramsMap)
		{
			//do nothing 
		}
		else
		{
			Set<String> keys = paramsMap.keySet();  
			boolean bFirst = true;
			for (Iterator<String> itr = keys.iterator();itr.hasNext();)
			{  
				String key = (String) itr.next();  
				String value = (String) paramsMap.get(key); 
				
				// bFirst puts '&' only between pairs: with a=1 and b='x y' the query is
				// '?a=1&b=x+y', in whatever order the HashMap yields the keys.
				if (bFirst)
				{
					bFirst = false;
				}
				else 
				{
					strResultUrl += "&";
				}
				
				if (null != value)
				{
					strResultUrl += (URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
				}
			}
		}
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		URL requestUrl = null;
		
		InputStream is = null;
		try {
			// Logs the URL without its query string.
			Log.d("SNLib", "Url: " + strUrl);
			requestUrl = new URL(strResultUrl);
		} catch (MalformedURLException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_INVALID_URL);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			return resultMap;
		}
		
		try {
			int nReadFinishedSize = 0;
			if (null != httpTaskListener)
			{
				// Progress starts at 0 and no file path is passed, since the body goes to memory.
				httpTaskListener.OnBeginTask(strResultUrl, nReadFinishedSize, null);
			}
			
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setConnectTimeout(NETTIMEOUT);
			conn.setReadTimeout(NETTIMEOUT);
			// getContentLength sends the request and reads the headers, so the size is known here;
			// it is -1 when the server gives no Content-Length.
			int nTotalSize = conn.getContentLength();
			
			if (null != httpTaskListener)
			{
				httpTaskListener.OnGetSize(nTotalSize);
			}
			
			//显式调用connect
			conn.connect();
			
			is = conn.getInputStream();
            
			if (is == null) {
				//网络连接失败

				resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
				
				return resultMap;
			}
			
			// The body is decoded as UTF-8.
			BufferedReader breader = new BufferedReader(new InputStreamReader(is, "utf8"));
			
			String strLine = breader.readLine();
			while ( (null != strLine) && (false == bExist))
			{
				// readLine strips line terminators and the lines are joined directly, so a
				// multi-line body loses its line breaks. The progress count is in chars of that
				// joined text, not in the bytes that OnGetSize reported.
				strResponse += strLine;
				
				nReadFinishedSize = strResponse .length();
				
				if (null != httpTaskListener)
				{
					httpTaskListener.OnNotifyProcess(nReadFinishedSize);
				}
				
				strLine = breader.readLine();
			}
			
		} catch (IOException e) {
			// Any I/O failure after the URL parses ends up here, and the stream is still closed
			// below before the error map is built.
			nExistReason = EXIST_FOR_ERROR;
			nErrcode = ERROR_NET_IO;
		}
		
		try {
			if (is != null)
			{
				is.close();
			}
		}  catch (IOException e) {
			// A failure on close alone turns an otherwise complete read into ERROR_NET_IO.
			resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			return resultMap;
		}
		
		// Apart from the reset at the start, this method sets nExistReason only on IOException. A
		// read stopped by setExit therefore lands in the success branch with the lines read so far.
		if (EXIST_FOR_SUCCESS == nExistReason)
		{
			if (null != httpTaskListener)
			{
				httpTaskListener.OnFinishedTask(null);
			}
			
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, strResponse);
		}
		//用户手动取消
		else if (EXIST_FOR_CANCEL == nExistReason)
		{
			
		}
		else
		{

			resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			
		}
		
		return resultMap;
	}

	
	/**
	 * Opens the download target and writes its absolute path into strFilePath, which is cleared
	 * first, so a failed attempt leaves it empty. With no save path it uses the app's private
	 * files dir through context. With a save path it creates the file and any missing parent dirs;
	 * if that or the open fails, it falls back to the private files dir under the same name.
	 * bContinue opens in append mode; otherwise an existing file is truncated. Returns null when
	 * context is null at the fallback or every open fails.
	 */
	private FileOutputStream getOutputFile(Context context, String strSavePath, String strFileName, boolean bContinue, StringBuffer strFilePath)
	{
		FileOutputStream fos = null;
		strFilePath.delete(0, strFilePath.length());
		
		if (null == strSavePath)
		{
			if (null == context)
			{
				fos = null;
			}
			else
			{
				try {
					if (bContinue)
					{
						fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE|Context.MODE_APPEND);
					}
					else
					{
						fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
					}
					strFilePath.append(context.getFilesDir() + "/" + strFileName);
				} catch (FileNotFoundException e) {
					fos = null;
				}
			}
		}
		else
		{
			File saveFile = new File(strSavePath + "/" + strFileName);
			boolean bCreate = false;
			try {
				// An existing file counts as usable; only a new file needs createNewFile to
				// succeed.
				if (saveFile.exists())
				{
					bCreate = true;
				}
				else
				{
					saveFile.getParentFile().mkdirs();
					bCreate = saveFile.createNewFile();
				}
				
			} catch (IOException e) {
				Log.d("SNLib", e.getMessage());
			}
			
			if (bCreate)
			{
				try {
					if (bContinue)
					{
						fos = new FileOutputStream(strSavePath + "/" + strFileName, true);
					}
					else
					{
						fos = new FileOutputStream(strSavePath + "/" + strFileName);
					}
					
					strFilePath.append(strSavePath + "/" + strFileName);
				} catch (FileNotFoundException e) {
					//disk may not avaiable or something else
				}
				
				if (null != fos)
				{
					return fos;
				}
				
				
			}
			
			// Reached when the file under strSavePath could not be created or opened.
			if (null == context)
			{
				fos = null;
			}
			else
			{
				try {
					if (bContinue)
					{
						fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE|Context.MODE_APPEND);
					}
					else
					{
						fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
					}
				} catch (FileNotFoundException e) {
					return null;
				}
				strFilePath.append(context.getFilesDir() + "/" + strFileName);
			}
		}
		
		return fos;
	}
	
	
	/**
	 * Looks for the file in the same places getOutputFile would use, strSavePath first and then
	 * the private files dir. It returns null if neither opens, and then doGetFile sends no Range
	 * header.
	 */
	private FileInputStream getInputFile(Context context, String strSavePath, String strFileName)
	{
		FileInputStream fis = null;
		if (null ==strSavePath)
		{
			if (null == context)
			{
				fis = null;
			}
			else
			{
				try {
					fis = context.openFileInput(strFileName);
				} catch (FileNotFoundException e) {
					fis = null;
				}
			}
		}
		else
		{
			try {
				fis = new FileInputStream(strSavePath + "/" + strFileName);
			} catch (FileNotFoundException e) {
				//disk may not avaiable or something else
			}
			
			if (null != fis)
			{
				return fis;
			}
			
			if (null == context)
			{
				fis = null;
			}
			else
			{
				try {
					fis = context.openFileInput(strFileName);
				} catch (FileNotFoundException e) {
					fis = null;
				}
			}
		}
		
		return fis;
	}

	/**
	 * Downloads strFileUrl into a file, optionally resuming a partial file with an HTTP Range
	 * request. A first request only learns the full size, and a second one fetches the data while
	 * progress goes to the listener. Returns ERROR_SUCCESS with KEY_PATH, or ERROR_ALREADY_EXIST
	 * with KEY_PATH when the partial file is already complete, or an error code that is usually
	 * also passed to OnFailed.
	 */
	public Map<String, Object> doGetFile(Context ctx, String strFileUrl, String strSavePath, String strFileName, boolean bContinue) 
	{
		final Context context = ctx;
		String strResultUrl = strFileUrl;
		
		Map<String, Object>resultMap = new HashMap<String, Object>();
		
		StringBuffer strFilePath = new StringBuffer();
		// The output is opened before any network access, so ERROR_CREATE_FILE is reported without
		// contacting the server; with bContinue the stream is in append mode.
		FileOutputStream fos = getOutputFile(context, strSavePath, strFileName, bContinue, strFilePath);
		
		if (null == fos)
		{
			resultMap.put(KEY_ERROR_CODE, ERROR_CREATE_FILE);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			if (null != httpTaskListener)
			{
				httpTaskListener.OnFailed(ERROR_CREATE_FILE);
			}
			return resultMap;
		}
		
		String strOutputFilePath = strFilePath.toString();
		// Unlike doGetRequest, a '?' is added only when paramsMap exists.
		if (null != paramsMap)
		{
			strResultUrl += "?";
			Set<String> keys = paramsMap.keySet();  
			boolean bFirst = true;
			for (Iterator<String> itr = keys.iterator();itr.hasNext();)
			{  
				String key = (String) itr.next();  
				String value = (String) paramsMap.get(key); 
				
				if (bFirst)
				{
					bFirst = false;
				}
				else 
				{
					strResultUrl += "&";
				}
				
				if (null != value)
				{
					strResultUrl += (URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
				}	
			}
		}
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);

		URL requestUrl = null;

			
		long nTotalSize = 0;
		long nReadFinishedSize = 0;
		InputStream is = null;
		try {
			requestUrl = new URL(strResultUrl);
		} catch (MalformedURLException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_INVALID_URL);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			if (null != httpTaskListener)
			{
				httpTaskListener.OnFailed(ERROR_INVALID_URL);
			}
			FileHelper.closeQuietly(fos);
			return resultMap;
		}
		
		try {
			//get filesize
			
			HttpURLConnection contentLengthConn = (HttpURLConnection) requestUrl.openConnection();
			contentLengthConn.setConnectTimeout(NETTIMEOUT);
			contentLengthConn.setReadTimeout(NETTIMEOUT);
			
			// This first connection carries no Range header, so this is the full resource length;
			// getContentLength performs the request.
			nTotalSize = contentLengthConn.getContentLength();
			
			contentLengthConn.disconnect();
						
			int nCode = contentLengthConn.getResponseCode();
			// A missing length counts as failure, so a body without Content-Length is never
			// downloaded. The status picks the code: 404 gives ERROR_FILE_NOT_EXIST, 503 gives
			// ERROR_SERVER_RETURN, and 200 gives ERROR_CONNECT2NETWORK. Status 500 matches the
			// first range.
			if (nTotalSize == -1)
			{				
				int nErrorCode = ERROR_CONNECT2NETWORK;
				if ( (nCode>=400) && (nCode <=500))
				{
					nErrorCode = ERROR_FILE_NOT_EXIST;
				}
				else if ( (nCode >= 500) && (nCode <= 600))
				{
					nErrorCode = ERROR_SERVER_RETURN;
				}
				
				// This path sets no KEY_EXIST_REASON, unlike the URL error above.
				resultMap.put(KEY_ERROR_CODE, nErrorCode);
				FileHelper.closeQuietly(fos);
				
				if (null != httpTaskListener)
				{
					httpTaskListener.OnFailed(nErrorCode);
				}
				
				return resultMap;
			}
			
			if (null != httpTaskListener)
			{
				httpTaskListener.OnGetSize(nTotalSize);
			}
			
			// A second connection is opened for the data so that the Range header can be set
			// before its request goes out.
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setConnectTimeout(NETTIMEOUT);
			conn.setReadTimeout(NETTIMEOUT);
			

			
            long nLeftToReadSize = 0; 
			long nCurrentSize = 0;
			if (bContinue)
			{
				FileInputStream fis = getInputFile(context, strSavePath, strFileName);
				if (null != fis)
				{
					// available() on a freshly opened FileInputStream gives the existing file's
					// length, which becomes the resume offset.
					nCurrentSize = fis.available();
					FileHelper.closeQuietly(fis);
					// Example: 5000 bytes on disk with a total of 5000 returns ERROR_ALREADY_EXIST
					// with the path, and the listener gets no callback.
					if (nCurrentSize >= nTotalSize)
					{
						//已经存在了
						resultMap.put(KEY_ERROR_CODE, ERROR_ALREADY_EXIST);
						FileHelper.closeQuietly(fos);
						resultMap.put(KEY_PATH, strFilePath.toString());
						return resultMap;
					}
					
					// These headers must be set before getContentLength below, because that call
					// sends the request. With 1000 bytes on disk the header is 'bytes=1000-'.
					conn.setRequestProperty("User-Agent", "sndalib");
					String strByteRange = "bytes=" + nCurrentSize + "-";
					conn.setRequestProperty("Range", strByteRange);
					
				}
			}
			
        	// When the range is honoured this is the remaining length, for example 4000 of 5000.
        	nLeftToReadSize = (long)conn.getContentLength();
        	if (nLeftToReadSize == -1)
        	{
				FileHelper.closeQuietly(fos);
				resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
				if (null != httpTaskListener)
				{
					httpTaskListener.OnFailed(ERROR_CONNECT2NETWORK);
				}

				return resultMap;
        	}
        	
            nCode = conn.getResponseCode();
    		// 206 means the server sent only the requested range. For any other status the append
    		// stream is closed and the file is reopened without append, which truncates it, and
    		// progress restarts from 0.
    		if (206 == nCode)
    		{
    			//do nothing
    		}
    		else
    		{
    			//还是要从头开始
    			nLeftToReadSize = nTotalSize;
    			nCurrentSize = 0;
    			
    			FileHelper.closeQuietly(fos);
    			fos = getOutputFile(context, strSavePath, strFileName, false, strFilePath);
    			strOutputFilePath = strFilePath.toString();
    		}

        	// A zero length means there is nothing to read; it is reported without a listener
        	// callback.
        	if (nLeftToReadSize <= 0)
        	{
				FileHelper.closeQuietly(fos);
				resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
						
				return resultMap;
        	}
        	
			//显式调用connect
			conn.connect();

        	
			is = conn.getInputStream();
            
			if (is == null) {
				//网络连接失败
				resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
				FileHelper.closeQuietly(fos);
				
				if (null != httpTaskListener)
				{
					httpTaskListener.OnFailed(ERROR_NET_IO);
				}
				
				return resultMap;
			}
			
			if (null != httpTaskListener)
			{
				// OnBeginTask gets the URL without its query, the starting offset and the output
				// path.
				httpTaskListener.OnBeginTask(strFileUrl, nCurrentSize, strFilePath.toString());
			}
			
			
			// Progress counts up from the resume offset so it can be compared with the full size.
			nReadFinishedSize = nCurrentSize;
			
			byte[] buf = new byte[2048];

			int numread = 0;
			// A read returning -1 at end of stream ends the loop, and setExit ends it between
			// reads.
			while ( false == bExist )
			{
				if ( (numread = is.read(buf) ) > 0 )
				{
					nReadFinishedSize += numread;
					fos.write(buf, 0, numread);
					if (null != httpTaskListener)
					{
						httpTaskListener.OnNotifyProcess(nReadFinishedSize);
					}
				}
				else
				{
					break;
				}
			}
			
			// Reaching end of stream without setExit also records EXIST_FOR_ERROR and
			// ERROR_NET_IO; the byte-count check after the streams close decides whether the run
			// counts as success.
			if (bExist)
			{
				nExistReason = EXIST_FOR_CANCEL;
			}
			else
			{
				nExistReason = EXIST_FOR_ERROR;
				nErrcode = ERROR_NET_IO;
			}
			
		} catch (IOException e) {
			nExistReason = EXIST_FOR_ERROR;
			nErrcode = ERROR_NET_IO;
		}

		
		try {
			// The file is closed before the outcome is decided, so it is complete on disk when
			// OnFinishedTask runs.
			FileHelper.closeQuietly(fos);
			if (is != null)
			{
				is.close();
			}
			
			// The listener gets OnFailed(ERROR_SELF_CANCEL), and the returned map gets
			// ERROR_SELF_CANCEL with no path.
			if (nExistReason == EXIST_FOR_CANCEL)
			{
				if (null != httpTaskListener)
				{
					httpTaskListener.OnFailed(ERROR_SELF_CANCEL);
				}
				resultMap.put(KEY_ERROR_CODE, ERROR_SELF_CANCEL);
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_CANCEL);
				return resultMap;
			}
			else if (nExistReason == EXIST_FOR_SUCCESS)
			{
				if ((nReadFinishedSize == nTotalSize) || (nTotalSize == -1))
				{
					if (null != httpTaskListener)
					{
						httpTaskListener.OnFinishedTask(strOutputFilePath.toString());
					}
				}
				else
				{
					resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
					return resultMap;
				}
				
			}
			else
			{
				// Example: a resume from 1000 with 4000 bytes received reaches 5000, equal to
				// nTotalSize. OnFinishedTask then gets the path, and control falls through to the
				// common success return, which adds KEY_PATH. A short count, such as after a
				// dropped connection, reports nErrcode.
				if ((nReadFinishedSize == nTotalSize) && (nTotalSize != -1))
				{
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					if (null != httpTaskListener)
					{
						httpTaskListener.OnFinishedTask(strOutputFilePath.toString());
					}
				}
				else
				{				
					resultMap.put(KEY_ERROR_CODE, nErrcode);
					if (null != httpTaskListener)
					{
						httpTaskListener.OnFailed(nErrcode);
					}
					return resultMap;
				}
			}
		}  catch (IOException e) {
			// A failure closing the input stream overrides any earlier outcome, including a
			// cancel.
			resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
			if (null != httpTaskListener)
			{
				httpTaskListener.OnFailed(ERROR_NET_IO);
			}
			return resultMap;
		}
		
		resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
		resultMap.put(KEY_PATH, strOutputFilePath);

		return resultMap;
	}
	
	/**
	 * Posts paramsMap as a UTF-8 form-encoded body through a DefaultHttpClient. Only status 200
	 * counts as success, with the body in KEY_CONTENT; other statuses map through
	 * httpCode2Errcode, and KEY_CONTENT gets a message ending in the status number.
	 */
	public Map<String, Object> doPostRequest(String strUrl)
	{
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        Map<String, Object>resultMap = new HashMap<String, Object>();
        
        String postParams = "";
		if (null == paramsMap)
		{
			//do nothing 
		}
		else
		{
			Set<String> keys = paramsMap.keySet();  
			for (Iterator<String> itr = keys.iterator();itr.hasNext();)
			{  
				String key = (String) itr.next();  
				paramPairs.add(new BasicNameValuePair(key, paramsMap.get(key)));
				postParams += (key + "=" + paramsMap.get(key) + "&");
			}
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		HttpPost httpRequest;
		try {
			httpRequest = new HttpPost(strUrl);
			httpRequest.setEntity(new UrlEncodedFormEntity (paramPairs, "UTF-8"));  
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			// Turning off expect-continue sends the body at once instead of waiting for a 100
			// Continue reply.
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);  
			Log.d("HttpClient", "Post:" + strUrl);
			HttpResponse response = httpClient.execute(httpRequest);			
			
			if(null != response)
			{
				int iStatusCode = response.getStatusLine().getStatusCode();
				if (iStatusCode == 200)
				{
					String strContent = EntityUtils.toString(response.getEntity());  
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT, strContent);
				}
				else
				{
					resultMap.put(KEY_ERROR_CODE, httpCode2Errcode(iStatusCode));					
					resultMap.put(KEY_CONTENT, "服务器返回失败，错误码为:" + iStatusCode);
				}	
			}	
		} catch (IOException e){
			// IOException, which includes a timeout after NETTIMEOUT, gives ERROR_CONNECT2NETWORK;
			// any other exception, such as a URL the HttpPost constructor rejects, gives
			// ERROR_UNKNOWN.
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		}
		
		return resultMap;
	}
	
	/**
	 * Same request and result handling as doPostRequest, but the body is the raw value of a single
	 * parameter: the first key the HashMap iterator gives. With several parameters, which one is
	 * sent is not fixed. The value is not URL-encoded, and a null value becomes the text 'null'.
	 */
	public Map<String, Object> doPostRequestWithSingleParams(String strUrl)
	{
        Map<String, Object>resultMap = new HashMap<String, Object>();
        
        String postParams = "";
		if (null == paramsMap)
		{
			//do nothing 
		}
		else
		{
			Set<String> keys = paramsMap.keySet();  
			if(keys.size() > 0)
			{
				Iterator<String> itr = keys.iterator();
				String key = (String) itr.next();  
				postParams += paramsMap.get(key);
			}
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		HttpPost httpRequest;
		try {
			httpRequest = new HttpPost(strUrl);
			StringEntity se = new StringEntity(postParams, "UTF-8");
			httpRequest.setEntity(se);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);  
			Log.d("HttpClient", "Post:" + strUrl);
			HttpResponse response = httpClient.execute(httpRequest);			
			
			if(null != response)
			{
				int iStatusCode = response.getStatusLine().getStatusCode();
				if (iStatusCode == 200)
				{
					String strContent = EntityUtils.toString(response.getEntity());  
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT, strContent);
				}
				else
				{
					resultMap.put(KEY_ERROR_CODE, httpCode2Errcode(iStatusCode));					
					resultMap.put(KEY_CONTENT, "服务器返回失败，错误码为:" + iStatusCode);
				}	
			}	
		} catch (IOException e){
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		}
		
		return resultMap;
	}
	
	/**
	 * Uploads dataStream as a multipart/form-data POST over HttpURLConnection. Each paramsMap
	 * entry becomes a text part, then the bytes go into one file part named 'name' with filename
	 * 'data'. The status is not checked: getInputStream throws for 4xx and 5xx, which ends in
	 * ERROR_CONNECT2NETWORK, and any other response body is returned as success in KEY_CONTENT.
	 */
	public Map<String, Object> doStreamPostRequest(String strUrl, byte[] dataStream)
	{
        Map<String, Object>resultMap = new HashMap<String, Object>();
        
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		String strEnd = "\r\n";
		String strPrefix = "--";
		// strBoundary already starts with '--' and each delimiter line adds strPrefix, so
		// delimiter lines in the body carry four dashes before BOUNDARY_ while the header names
		// the boundary with two. The closing delimiter adds a trailing '--'.
		String strBoundary = "--" + "BOUNDARY_" + UUID.randomUUID().toString();


		try {
			HttpURLConnection conn = (HttpURLConnection)(new URL(strUrl)).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset","UTF-8");
			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + strBoundary);
			
			StringBuilder sb = new StringBuilder();

            if ( (paramsMap != null) && (0 != paramsMap.size()) )
            {
            	for (Map.Entry<String, String> entry : paramsMap.entrySet())
                {
                    sb.append(strPrefix);
                    sb.append(strBoundary);
                    sb.append(strEnd);
                    
                    sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + strEnd + strEnd);
                    sb.append(entry.getValue());
                    sb.append(strEnd);
                }
            }
			
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// Parameter text is encoded with the platform default charset, while writeBytes keeps
			// only the low byte of each char, so the header lines written with it need to be
			// ASCII.
			ds.write(sb.toString().getBytes());
			ds.writeBytes(strPrefix + strBoundary + strEnd);
	
			//just a file
			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\"data\"\r\n");
			ds.writeBytes(strEnd); 

			
			// A null dataStream throws here, after the text parts were written, and is reported as
			// ERROR_UNKNOWN.
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dataStream);
			
			int bufferSize = 2048;
			byte[] buffer = new byte[bufferSize];
			int length = 0;

			while ( (length = byteInputStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			
			ds.writeBytes(strEnd);
			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);

			byteInputStream.close();
			// The whole body is flushed to the connection before getInputStream reads the
			// response.
			ds.flush();
			
			InputStream is = conn.getInputStream();
			int ch;
			StringBuilder sBuffer = new StringBuilder();
			// The response is decoded as UTF-8 into chars.
			InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
			while ((ch=isReader.read())!=-1) {
			sBuffer.append((char)ch);
			}
			
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, sBuffer.toString());			
		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Reads the stream line by line in the platform default charset and joins the lines without
	 * separators. The reader, and with it the stream, is closed in every case, and a failed read
	 * returns null.
	 */
	private static String readInputStream(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
		String line = null;
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = br.readLine())!=null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Posts dataStream as a raw body of its exact length and ignores paramsMap, using a 20 s
	 * connect and 30 s socket timeout instead of NETTIMEOUT. Only status 200 with a readable body
	 * yields ERROR_SUCCESS and KEY_CONTENT. Other statuses return an empty map, so callers must
	 * handle a missing KEY_ERROR_CODE.
	 */
	@SuppressWarnings("deprecation")
	public Map<String, Object> doPostStreamRequest(String strUrl, byte[] dataStream)
	{
		Map<String, Object>resultMap = new HashMap<String, Object>();
		final HttpParams basicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 20 * 1000);
		HttpConnectionParams.setSoTimeout(basicHttpParams, 30 * 1000);
		DefaultHttpClient httpClient = new DefaultHttpClient(basicHttpParams);
		HttpPost httpPost = new HttpPost(strUrl);
		// dataStream is read outside the try, so a null throws to the caller.
		InputStreamEntity isEntity = new InputStreamEntity(new ByteArrayInputStream(dataStream), dataStream.length);
		httpPost.setEntity(isEntity);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				String respContent = null;
				respContent = readInputStream(httpEntity.getContent());
				if (respContent != null) {
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT, respContent.toString());
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException and is caught first, so a protocol error
			// leaves the map empty rather than setting ERROR_CONNECT2NETWORK.
			e.printStackTrace();
		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return resultMap;
	}
	
	
	/**
	 * Uploads the file at strFilePath together with paramsMap as a multipart POST built like
	 * doStreamPostRequest, except that the filename field carries the full path. A file FileHelper
	 * reports as missing gives ERROR_FILE_NOT_EXIST with a message in KEY_CONTENT and no network
	 * access.
	 */
	public Map<String, Object> doFilePostRequest(String strUrl, String strFilePath)
	{
        Map<String, Object>resultMap = new HashMap<String, Object>();
        
		// This local shadows the bExist cancel field, so setExit has no effect on this upload.
		boolean bExist = FileHelper.isExistFile(strFilePath);
		if (!bExist)
		{
			resultMap.put(KEY_ERROR_CODE, ERROR_FILE_NOT_EXIST);
			resultMap.put(KEY_CONTENT, "can not find file " + strFilePath);
			
			return resultMap;
		}
		
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();

		if (null == paramsMap)
		{
			//do nothing 
		}
		else
		{
			Set<String> keys = paramsMap.keySet();  
			for (Iterator<String> itr = keys.iterator();itr.hasNext();)
			{  
				String key = (String) itr.next();  
				paramPairs.add(new BasicNameValuePair(key, paramsMap.get(key)));
			}
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);		
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		String strEnd = "\r\n";
		String strPrefix = "--";
		String strBoundary = "--" + "BOUNDARY_" + UUID.randomUUID().toString();


		try {
			HttpURLConnection conn = (HttpURLConnection)(new URL(strUrl)).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset","UTF-8");
			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + strBoundary);
			
			StringBuilder sb = new StringBuilder();

            if (paramsMap != null)
            {
                for (Map.Entry<String, String> entry : paramsMap.entrySet())
                {
                    sb.append(strPrefix);
                    sb.append(strBoundary);
                    sb.append(strEnd);
                    
                    sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
                            + strEnd + strEnd);
                    sb.append(entry.getValue());
                    sb.append(strEnd);
                }
            }
			
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.write(sb.toString().getBytes());
			// writeBytes keeps only the low byte of each char, so the filename header below
			// carries the path byte for byte only when it is ASCII.
			ds.writeBytes(strPrefix + strBoundary + strEnd);
	
			//just a file
			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\"" + strFilePath + "\"\r\n");
			ds.writeBytes(strEnd); 

			
			FileInputStream fInputStream = new FileInputStream(strFilePath);
			int bufferSize = 2048;
			byte[] buffer = new byte[bufferSize];
			int length = 0;

			// The finally closes the file even if writing to the connection fails; the exception
			// then reaches the outer catches.
			try {
				while ( (length = fInputStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
			} finally {
				fInputStream.close();
			}
			
			ds.writeBytes(strEnd);
			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);

			ds.flush();
			
			InputStream is = conn.getInputStream();
			int ch;
			StringBuilder sBuffer = new StringBuilder();
			InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
			while ((ch=isReader.read())!=-1) {
			sBuffer.append((char)ch);
			}
			
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, sBuffer.toString());			
		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Returns display text for an error code. ERROR_INVALID_REQUEST, ERROR_CREATE_FILE,
	 * ERROR_ALREADY_EXIST, ERROR_INVALID_SAVE_PATH and any unlisted value get the default message,
	 * so the result is never null.
	 */
	public static String getErrorDesc(int nErrorCode)
	{
		String strErrcode = null;
		switch (nErrorCode)
		{
			case HttpUtil.ERROR_SUCCESS:
			{
				strErrcode = "success";
			}
			break;
			case HttpUtil.ERROR_INVALID_URL:
			{
				strErrcode = "请求的URL无效";
			}
			break;
			case HttpUtil.ERROR_INVALID_PARAM:
			{
				strErrcode = "输入参数无效";
			}
			break;
			case HttpUtil.ERROR_CONNECT2NETWORK:
			{
				strErrcode = "无法连接网络，请检查您的网络设置";
			}
			break;
			case HttpUtil.ERROR_WRITE_FILE:
			{
				strErrcode = "文件写入失败，您的SD卡可能无法使用";
			}
			break;
			case HttpUtil.ERROR_NET_IO:
			{
				strErrcode = "连接网络失败，请检查您的网络设置";
			}
			break;
			case HttpUtil.ERROR_SERVER_PACKET:
			{
				strErrcode = "服务器返回报文错误";
			}
			break;
			case HttpUtil.ERROR_FILE_NOT_EXIST:
			{
				strErrcode = "请求的文件不存在";
			}
			break;
			case HttpUtil.ERROR_BITMAP_DECODED_FAILED:
			{
				strErrcode = "图片打开失败，可能图片路径不存在或者格式错误";
			}
			break;
			case HttpUtil.ERROR_SELF_CANCEL:
			{
				strErrcode = "手工取消";
			}
			break;
			case HttpUtil.ERROR_UNKNOWN:
			{
				strErrcode = "系统内部错误";
			}
			break;
			case HttpUtil.ERROR_SERVER_RETURN:
			{
				strErrcode = "服务器返回错误" ;	
			}
			break;
			default:
			{
				strErrcode = "未知的异常错误" ;
			}
			break;
		}
		
		return strErrcode;
	}
		
	/**
	 * Maps the listed HTTP statuses to ERROR_INVALID_URL and every other status to
	 * ERROR_INVALID_REQUEST. For example, 404 or 503 gives 101, while 302, 504 and 200 give 100.
	 */
	public static int httpCode2Errcode(int nHttpCode)
	{
		int nErrcode = ERROR_INVALID_REQUEST;
		switch(nHttpCode)
		{
			case 300:
			case 301:
			case 400:
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
			case 500:
			case 501:
			case 502:
			case 503:
			{
				nErrcode = ERROR_INVALID_URL;
			}
			break;
			default:
			{
				
			}
			break;
		}
		
		return nErrcode;
	}

}
