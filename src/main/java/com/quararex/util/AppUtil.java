/*
 * Reads the app's own package data through PackageManager: version name, version code, and a
 * channel string from the manifest meta-data under the TUITA_CHANAL_ID key. Each public method
 * falls back to a default ("1.0", 1 or null) and logs when the value is absent or the lookup
 * throws. The private helper asks the LocationManager for the best enabled provider under
 * fine-accuracy, low-power criteria and returns that provider's last known fix. The methods share
 * no state beyond the log tag and the meta-data key.
 */
package com.quararex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class AppUtil {

	private final static String LOG_TAG = "SDOAnalyzeAgent";
	private static String TUITA_CHANAL_ID = "TUITA_CHANAL_ID";

	public static String getAppVersion(Context context) {
		// Returned unchanged when the package lookup throws or versionName is null.
		String appVersion = "1.0";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			if (info != null) {
				if (info.versionName != null)
					appVersion = info.versionName;
				else
					Log.i(LOG_TAG,
							"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.");
			}
		} catch (Exception e) {
			Log.i(LOG_TAG,
					"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.",
					e);
		}
		return appVersion;
	}

	public static int getAppversionCode(Context context) {
		int appversionCode = 1;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			if (info != null) {
				// A versionCode of 0 is treated as unset, so the default of 1 is kept.
				if (info.versionCode == 0)
					Log.i(LOG_TAG,
							"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.");
				else
					appversionCode = info.versionCode;
			}
		} catch (Exception e) {
			Log.i(LOG_TAG,
					"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.",
					e);
		}
		return appversionCode;
	}

	public static String getAppChanal(Context context) {
		String appChanal = null;
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				// If the manifest declares no meta-data, metaData is null; the resulting
				// NullPointerException falls into the catch below and null is returned.
				String chanal = info.metaData.getString(TUITA_CHANAL_ID);
				if (chanal != null)
					appChanal = chanal;
				else
					Log.i(LOG_TAG,
							"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.");
			}
		} catch (Exception e) {
			Log.i(LOG_TAG,
					"Could not read SDO_APPTYPE meta-data from AndroidManifest.xml.",
					e);
		}
		return appChanal;
	}

	private Location getLocationProvider(LocationManager mLocationManager) {
		Location myLocation = null;
		try {
			Criteria mcriteria = new Criteria();
			mcriteria.setAccuracy(Criteria.ACCURACY_FINE);
			mcriteria.setAltitudeRequired(false);
			mcriteria.setBearingRequired(false);
			mcriteria.setCostAllowed(true);
			mcriteria.setPowerRequirement(Criteria.POWER_LOW);

			// Passing true limits the choice to enabled providers; if the lookup fails, the
			// exception is caught and null is returned.
			String provider = mLocationManager.getBestProvider(mcriteria, true);
			myLocation = mLocationManager.getLastKnownLocation(provider);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return myLocation;
	}

}
