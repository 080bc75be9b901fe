package com.quararex.lib.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileHelper {

	/**
	 * True when the path names an existing file, not a folder.
	 */
	public static boolean isExistFile(String strPath) {
		if (strPath == null) {
			return false;
		}
		File file = new File(strPath);
		return file.exists() && file.isFile();
	}

	/**
	 * Size for display: bytes below 1 KB, otherwise KB, MB or GB with two decimals. For example,
	 * 1536 gives "1.50KB" and 3145728 gives "3.00MB".
	 */
	public static String getSizeDesc(long nSize) {
		DecimalFormat format = new DecimalFormat("0.00");
		if (nSize < 1024) {
			return nSize + "B";
		} else if (nSize < 1024 * 1024) {
			return format.format(nSize / 1024.0) + "KB";
		} else if (nSize < 1024L * 1024 * 1024) {
			return format.format(nSize / (1024.0 * 1024)) + "MB";
		}
		return format.format(nSize / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Closes the stream, if there is one; a failure to close is ignored.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
