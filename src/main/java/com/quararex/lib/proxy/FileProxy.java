package com.quararex.lib.proxy;

import com.quararex.lib.http.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Local copy of a URL in a folder. The file is named after the text behind the URL's last '/',
 * as DownloadAsyncTask names its downloads, and is fetched only while it is not there yet.
 */
public class FileProxy {
	private String strUrl;
	private File cachedFile;

	public FileProxy(String strUrl, String strLocalDir) {
		this.strUrl = strUrl;
		String strName = strUrl.substring(strUrl.lastIndexOf('/') + 1);
		if (strName.length() == 0) {
			strName = Integer.toHexString(strUrl.hashCode());
		}
		cachedFile = new File(strLocalDir, strName);
	}

	/**
	 * Where the copy is or will be kept; the file may not exist yet.
	 */
	public File getCachedFile() {
		return cachedFile;
	}

	/**
	 * Opens the local copy, downloading it first if needed. Returns null when the download or the
	 * file fails; a partial download is deleted so the next call tries again.
	 */
	public InputStream getInputStream() {
		if (!cachedFile.isFile() || cachedFile.length() == 0) {
			File tmpFile = new File(cachedFile.getPath() + ".tmp");
			if (!download(tmpFile) || !tmpFile.renameTo(cachedFile)) {
				tmpFile.delete();
				return null;
			}
		}
		try {
			return new FileInputStream(cachedFile);
		} catch (IOException e) {
			return null;
		}
	}

	private boolean download(File file) {
		InputStream is = null;
		OutputStream os = null;
		try {
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(HttpUtil.NETTIMEOUT);
			conn.setReadTimeout(HttpUtil.NETTIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			byte[] buf = new byte[2048];
			int nRead;
			while ((nRead = is.read(buf)) != -1) {
				os.write(buf, 0, nRead);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
	}
}
