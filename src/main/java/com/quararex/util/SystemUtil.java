package com.quararex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.tuita.controller.UncaughtExceptionController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * SystemUtil <br>
 * 系统日志、应用前台与安装包安装
 */
public class SystemUtil {

	/**
	 * The error log of the app: the crash text its uncaught-exception handler stored since the
	 * last report (UncaughtExceptionController, taken and cleared), then the error lines (priority
	 * E and above) now in the log buffer, read with "logcat -d". One per line; "" when there are
	 * none. Where logcat cannot be run only the stored crash text is returned.
	 */
	public static String CatchLogError(Context ctx) {
		StringBuilder sb = new StringBuilder(UncaughtExceptionController.thorowException());
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", "*:E" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return sb.toString();
	}

	/**
	 * Brings the app to the foreground by starting its launcher intent as a new task; when the
	 * app's task already exists it is only moved to the front. Does nothing when the package has
	 * no launcher activity.
	 */
	public static void activate(Context ctx) {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(
				ctx.getPackageName());
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		ctx.startActivity(intent);
	}

	/**
	 * Opens the system installer for the APK file at path.
	 */
	public static void installApk(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
