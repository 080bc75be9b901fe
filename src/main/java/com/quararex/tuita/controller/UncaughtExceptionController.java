package com.quararex.tuita.controller;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's handler of uncaught exceptions: it appends the crash text to a file in the app's files
 * folder and hands the exception on to the handler that was installed before. The text is read
 * back (and cleared) with thorowException() and sent with the next report that asks for it: the
 * "CrashError" report after a login (SystemUtil.CatchLogError) or a "relogin" report.
 */
public class UncaughtExceptionController implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_FILE = "crash.log";

	private static File sCrashFile = null;

	private Thread.UncaughtExceptionHandler mPrevious;

	public UncaughtExceptionController(Context ctx) {
		sCrashFile = new File(ctx.getFilesDir(), CRASH_FILE);
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " "
					+ Build.MODEL + " Android " + Build.VERSION.RELEASE + " thread " + thread.getName());
			ex.printStackTrace(pw);
			pw.flush();
			synchronized (UncaughtExceptionController.class) {
				sCrashFile.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(sCrashFile, true);
				out.write(sw.toString().getBytes("UTF-8"));
				out.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}

	/**
	 * Returns the stored crash text and clears it; "" when there is none. Never throws.
	 */
	public static String thorowException() {
		try {
			synchronized (UncaughtExceptionController.class) {
				if (sCrashFile == null || !sCrashFile.exists()) {
					return "";
				}
				FileInputStream in = new FileInputStream(sCrashFile);
				byte[] data = new byte[(int) sCrashFile.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0)
						break;
					n += r;
				}
				in.close();
				sCrashFile.delete();
				return new String(data, 0, n, "UTF-8");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
	}
}
