/*
 * Downloads an app screenshot into the app image directory. Once the download finishes, it decodes
 * the file and assigns the Bitmap to the matching AppInfo from DataCenter's list. setAppId must be
 * called before completion, because the lookup uses that id.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.DownloadAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.util.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GetAppScnShotImageTask extends DownloadAsyncTask {
	private String strAppId;

	public GetAppScnShotImageTask(Context context, ICallBack cbObj) {
		super(context, cbObj);

		nTaskType = 107;
		strSavePath = Settings.getAppImagePath(context);
	}

	public void setAppId(String strAppId) {
		this.strAppId = strAppId;
	}

	@Override
	public void setUrl(String strUrl) {
		super.setUrl(strUrl);
		// Unlike GetAppIconTask, the save path stays the shared image directory whatever the URL
		// is.
		strSavePath = Settings.getAppImagePath(context);
		Log.d("Rmd1.0.3", strSavePath);
	}

	@Override
	public void OnFinishedTask(String strDownloadPath) {
		// A null path or a missing file leaves the AppInfo unchanged.
		if (strDownloadPath != null) {
			File imageFile = new File(strDownloadPath);
			if (imageFile.exists()) {
				AppInfo appInfo = DataCenter.getInstance().listAppInfo
						.getAppInfo(strAppId);

				if (appInfo != null) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(imageFile);
					} catch (FileNotFoundException e) {
						Log.d("Rmd1.0.3", e.getMessage());
					}

					InputStream b = new BufferedInputStream(fis);
					b.mark(0);
					Bitmap bm = BitmapFactory.decodeStream(fis);
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							Log.d("Rmd1.0.3", e.getMessage());
						}
					}
					// The decoded image is stored in the iconBitmap field, replacing whatever
					// bitmap was there.
					appInfo.iconBitmap = bm;

					Log.d("Rmd1.0.3", "downimg:" + strDownloadPath);
				}
			}
		}
	}
}
