package com.quararex.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * FileUtil <br>
 * 文件路径与文件操作工具，参数均为文件路径
 */
public class FileUtil {

	/**
	 * @return true when path names an existing regular file; null or "" gives false
	 */
	public static boolean isFileExist(String path) {
		if (StringUtil.isEmpty(path)) {
			return false;
		}
		File f = new File(path);
		return f.exists() && f.isFile();
	}

	/**
	 * Deletes the file; false when it could not be deleted or path is empty.
	 */
	public static boolean delete(String path) {
		if (StringUtil.isEmpty(path)) {
			return false;
		}
		return new File(path).delete();
	}

	/**
	 * @return the length in bytes, 0 when the file does not exist
	 */
	public static long getFileSize(String path) {
		if (StringUtil.isEmpty(path)) {
			return 0;
		}
		return new File(path).length();
	}

	/**
	 * Creates the file and any missing parent folders. True when the file exists afterwards.
	 */
	public static boolean createFile(String path) {
		if (StringUtil.isEmpty(path)) {
			return false;
		}
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f.isFile();
	}

	/**
	 * The part after the last "/" ("a/b/c.mp3" gives "c.mp3"); null gives "".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The extension of the file name with its dot ("a/b/c.mp3" gives ".mp3"); "" when the name
	 * has no dot or path is null. Never null.
	 */
	public static String getFileExtName(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot);
	}

	/**
	 * The folder part before the last "/" ("a/b/c.mp3" gives "a/b"); "" when there is no "/".
	 */
	public static String getPathName(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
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
