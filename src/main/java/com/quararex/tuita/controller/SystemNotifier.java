/*
 * Posts Android status-bar notifications for file downloads. There is one fixed-id notification
 * for the app's own update package, and one notification per file download, with ids from a
 * counter. init stores the context and notification manager that the other methods rely on, so it
 * must run first. Each download method derives a file name and picks the general or music folder
 * by extension. It rejects paths that resolve outside that folder and posts a progress
 * notification. It then either starts a background download whose callbacks repaint or cancel that
 * notification, or copies the file synchronously from the WebView cache.
 */
package com.quararex.tuita.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CacheManager;
import android.widget.RemoteViews;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.activity.MusicActivity;
import com.quararex.tuita.service.FileService;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemNotifier {
	/**
	 * Fixed notification id for the update-package download; per-file ids come from a counter
	 * starting at 1000, so they stay apart from it.
	 */
	public final static int ID_DOWNLOAD_UPDATE = 1;

	static Context sCtx;
	static NotificationManager sNtificationMgr;
	
	/**
	 * Counter for per-download notification ids and PendingIntent request codes; only
	 * nextDownloadId advances it, and its first value is 1000.
	 */
	static int sNextDownloadId = 1000;
	static Notification sDownloadUpdateNotification;
	/**
	 * Last percentage painted on the update notification and the baseline for the 10-point
	 * throttle; it is reset to 0 when the notification is hidden, so the next download repaints
	 * from the start.
	 */
	static int sLastDownloadUpdateProgress = 0;
	/**
	 * Every other method except nextDownloadId relies on sCtx or sNtificationMgr set here. The
	 * update notification is built once with its bar at 0 of 100, and later calls only change its
	 * progress.
	 */
	public static void init(Context ctx) {
		sCtx = ctx;
		
		sNtificationMgr = (NotificationManager) sCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        sDownloadUpdateNotification
        	= new Notification(R.drawable.logo, "推他安装包下载", System.currentTimeMillis());
        sDownloadUpdateNotification.contentView 
        	= new RemoteViews(sCtx.getPackageName(), R.layout.notification_download_progress);
        sDownloadUpdateNotification.contentView.setProgressBar(R.id.progress_download, 100, 0, false);
		
        PackageManager pm = sCtx.getPackageManager();
		// Tapping the update notification relaunches the app; if the package has no launcher
		// intent, the notification gets no contentIntent.
		Intent intent = pm.getLaunchIntentForPackage(sCtx.getPackageName());
		if (intent != null) {
			// cloneFilter keeps only the intent's matching fields (action, data, type, component,
			// categories) and drops any extras of the launch intent.
			intent = intent.cloneFilter();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pending = PendingIntent.getActivity(sCtx, sNextDownloadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sDownloadUpdateNotification.contentIntent = pending;
		}
	}
	
	/**
	 * Hiding also resets the throttle baseline, so after a later show the first update of 10 or
	 * more is painted again.
	 */
	public static void showDownloadUpdateNotification(boolean bShow) {
		if (bShow) {
			sNtificationMgr.notify(ID_DOWNLOAD_UPDATE, sDownloadUpdateNotification);
		} else {
			sNtificationMgr.cancel(ID_DOWNLOAD_UPDATE);
			sLastDownloadUpdateProgress = 0;
		}
	}
	public static void updateDownloadUpdateNotification(int progress) {
		// Repaints only after a gain of at least 10 points, or on reaching 100, to avoid a notify
		// per chunk. Example:
		// last shown 30, so 35 is skipped and 41 is shown and becomes the new baseline.
		if (progress - sLastDownloadUpdateProgress >= 10
				|| (progress >= 100 && sLastDownloadUpdateProgress < 100)) {
			sLastDownloadUpdateProgress = progress;
			sDownloadUpdateNotification.contentView.setProgressBar(R.id.progress_download, 100, progress, false);
			sNtificationMgr.notify(ID_DOWNLOAD_UPDATE, sDownloadUpdateNotification);
		}
	}
	/**
	 * Returns false when the target escapes the folder, the download cannot start or the cache
	 * copy fails. It returns true once a background download has started or the cached copy is
	 * written; network results arrive later through the callbacks.
	 */
	public static boolean addDownlaodTask(String surl, String name) {
        
		//支持下载参数文件
        String trimmedUrl = URLUtil.trimParams(surl);
        String extName = FileUtil.getFileExtName(trimmedUrl);

        String fileName = null;
        String shortName = null;

        // A given name gets the URL's extension appended (name "song" with a URL ending ".mp3"
        // gives "song.mp3"); otherwise the URL's file name is used, and without a URL the current
        // time in milliseconds plus the extension.
        if (!StringUtil.isEmpty(name)) {
        	fileName = name + extName;
        	shortName = fileName + " 下载";
        } else if (trimmedUrl != null) {
        	fileName = FileUtil.getFileName(trimmedUrl);
        	shortName = "推他文件下载";
        } else {
        	fileName = Long.toString(System.currentTimeMillis()) + extName;
        	shortName = "推他文件下载";
        }
        
 		String folder = TuitaApplication.getDownloadPath();
 		//mp3 和 wma 保存到音乐目录
 		if(extName.equals(".mp3")||extName.equals(".wma")){
 			folder = TuitaApplication.getMusicDownloadPath();
 		}
 		String filePathName = folder + "/" + fileName;
 		// Rejects names that resolve outside the folder, such as one containing "../"; nothing is
 		// posted or written then.
 		if (!isInsideFolder(folder, fileName)) {
 			return false;
 		}
 		
 		//创建一个Notification
 		final int notifierId = nextDownloadId();
 		Notification notifier = new Notification(R.drawable.logo, shortName, System.currentTimeMillis());
 		notifier.contentView = new RemoteViews(sCtx.getPackageName(), R.layout.notification_download_progress);
 		notifier.contentView.setTextViewText(R.id.text_download, shortName); 
 		notifier.contentView.setProgressBar(R.id.progress_download, 100, 0, false);
 		notifier.contentView.setTextViewText(R.id.path_download, FileUtil.getPathName(filePathName));
  
 		// Tapping opens the saved file with whichever app handles ACTION_VIEW for its file URI.
 		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.fromFile(new File(filePathName)));
		if (intent != null) {
			intent = intent.cloneFilter();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			PendingIntent pending = PendingIntent.getActivity(sCtx, notifierId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notifier.contentIntent = pending;
		}
		
		NotificationManager sNtificationMgr
			= (NotificationManager) sCtx.getSystemService(Context.NOTIFICATION_SERVICE); 
		sNtificationMgr.notify(notifierId, notifier);
 		
 		@SuppressWarnings("deprecation")
		CacheManager.CacheResult cache_result = CacheManager.getCacheFile(surl, new HashMap<String, String>());
 		 
 		if(cache_result == null){
 			final NotificationManager sNotMngr = sNtificationMgr;
 	        AsyncTask<String, Integer, Boolean> downloadTask
 	            = FileDownloadController.download(surl, filePathName, false, new FileDownloadController.Callback() {
 	                public void onSuccess(String url, String file, Bitmap bm) {
 	                	 
 	                	sNotMngr.cancel(notifierId);   
 	            		
 	            		if(FileUtil.isFileExist(file)){  		
 	            			Prompt.toast(sCtx, "保存文件成功" + file);		
 	            		} 	            		 		
 	                } 
 	                public void onProgress(long cur, long max) {
 	                	
 	                	//当前的下载进度
 	                	final int pg = (int)(((float)cur / max) * 100);
 	                	
 	                	if(notifier!=null){
 	                		
 	                		notifier.contentView.setProgressBar(R.id.progress_download, 100, pg, false);
 	                	}
 	                	
 	                	sNotMngr.notify(notifierId, notifier);
 	                
 	                
 	                } 
 	                public void onFailure(String msg) {
 	                	sNotMngr.cancel(notifierId);
 	                }  
 	                public void onCancelled() {
 	                	sNotMngr.cancel(notifierId); 
 	                }
 	            }); 
 	        
 	        if(downloadTask==null){
 	        	Prompt.toast(sCtx, "下载失败");    	
 	        	return false;	
 	        }
 	        
 		}else{//缓存中已有该文件
 			// Cached images are decoded and re-encoded at quality 100, as PNG for .png and as JPEG
 			// for .jpg and .jpeg. A stream that does not decode is handled like any other I/O
 			// failure.
 			if (extName.equals(".jpg") ||extName.equals(".jpeg")
 	 				|| extName.equals(".png")) {
 				OutputStream out = null;
 				InputStream in = null;
 				try {
 					out = new FileOutputStream(filePathName);
 					in = cache_result.getInputStream();
 					Bitmap bitmap = BitmapFactory.decodeStream(in);
 					if (bitmap == null) {
 						throw new IOException("cannot decode " + filePathName);
 					}
 					bitmap.compress(extName.equals(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
 	            	sNtificationMgr.cancel(notifierId);  
 	            	Prompt.toast(sCtx, fileName+"保存成功"+filePathName);	
 				} catch (IOException e) {
 					e.printStackTrace();
 					// out is non-null only once the file was created, so the partial file is
 					// deleted only if this call opened it.
 					if (out != null) {
 						new File(filePathName).delete();
 					}
 					sNtificationMgr.cancel(notifierId);
 					Prompt.toast(sCtx, "下载失败");
 					return false;
 				} finally {
 					FileUtil.closeQuietly(out);
 					FileUtil.closeQuietly(in);
 				}
 				
 			}else{
 				OutputStream out = null;
 				InputStream in = null;
 				try {
 					out = new FileOutputStream(filePathName);
 					in = cache_result.getInputStream();
 					byte[] buf = new byte[2048];
 					int len = 0;
 					int progress = 0;
 					// Other cached files are copied byte for byte in 2048-byte chunks until read
 					// reports the end of the stream.
 					while ((len = in.read(buf, 0, buf.length)) > 0) {
 						progress += len;
 						out.write(buf, 0, len);
 					}
 					out.close();
 					in.close();
 	            	sNtificationMgr.cancel(notifierId); 
 	            	Prompt.toast(sCtx, fileName+"保存成功"+filePathName);	
 				} catch (IOException e) {
 					e.printStackTrace();
 					if (out != null) {
 						new File(filePathName).delete();
 					}
 					sNtificationMgr.cancel(notifierId);
 					Prompt.toast(sCtx, "下载失败");
 					return false;
 				} finally {
 					// On success both streams were already closed above; these calls cover the
 					// failure path.
 					FileUtil.closeQuietly(out);
 					FileUtil.closeQuietly(in);
 				}
 			}
 		}
 		
 		return true;
	}
	
	/**
	 * Builds a progress notification with the label, the file's path and a bar at 0 of 100.
	 * Tapping it opens MusicActivity with the file path, and CLEAR_TOP clears any activities above
	 * an existing MusicActivity.
	 */
	public static Notification getNotifier(int notifierId, String shortName,String filePathName){
		Notification nr = new Notification(R.drawable.logo, shortName, System.currentTimeMillis());
		nr.contentView = new RemoteViews(sCtx.getPackageName(), R.layout.notification_download_progress);
		nr.contentView.setTextViewText(R.id.text_download, shortName); 
		nr.contentView.setTextViewText(R.id.path_download, FileUtil.getPathName(filePathName));
 		nr.contentView.setProgressBar(R.id.progress_download, 100, 0, false);
		
 		Intent intent = new Intent(sCtx, MusicActivity.class);
		if (intent != null) {	
			intent.putExtra(MusicActivity.Param.MUSICPSTH, filePathName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			PendingIntent pending = PendingIntent.getActivity(sCtx, notifierId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			nr.contentIntent = pending;
		}		
		return nr;
	}
	
	/**
	 * 后台分多个线程下载文件，并显示进度
	 * @param context
	 * @param surl 下载的链接
	 * @param name 文件保存到本地的名字
	 * @param threadcount 下载的线程数
	 * @param isPlay 下载完成后，是否直接进行播放
	 * @return 是否启动下载任务。如果该链接已有下载记录或任务未能启动，将返回false
	 */
	public static boolean addMultiDownlaodTask(final Context context, String surl, String name,int threadcount,final boolean isPlay) {
        
        // Refuses the task if any stored status for this URL is positive: with {0:"0", 1:"512"} it
        // returns false at "512", while values of "0" or null let the download proceed.
        FileService fs=new FileService(context); 
		Map<Integer, String> status=fs.getStatus(surl,"");
		if(status!=null&&status.size()>0){	
			Iterator<Map.Entry<Integer, String>> iter = status.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, String> entry = iter.next();
				String value = entry.getValue();
				if(value!=null && Integer.parseInt(value)>0){
					return false;
				}
			}
		}
		
		//支持下载参数文件
		String trimmedUrl = URLUtil.trimParams(surl);
        String extName = FileUtil.getFileExtName(trimmedUrl);

        String fileName = null;
        String show = null;//控制TextView显示的内容

        if (!StringUtil.isEmpty(name)) {
        	fileName = name + extName;
        	show = fileName + " 下载";
        } else if (trimmedUrl != null) {
        	fileName = FileUtil.getFileName(trimmedUrl);
        	show = "推他文件下载";
        } else {
        	fileName = Long.toString(System.currentTimeMillis()) + extName;
        	show = "推他文件下载";
        }
        
 		String folder = TuitaApplication.getDownloadPath();
 		//mp3 和 wma 保存到音乐目录
 		if(extName.equals(".mp3")||extName.equals(".wma")){
 			folder = TuitaApplication.getMusicDownloadPath();
 		}
 		String filePathName = folder + "/" + fileName;
 		if (!isInsideFolder(folder, fileName)) {
 			return false;
 		}
 		
 		//创建一个Notification
 		final int notifierId = SystemNotifier.nextDownloadId();
 		
 		// Unlike addDownlaodTask, this notification opens MusicActivity on the file and stays at
 		// 100% after success rather than being cancelled.
 		final Notification notifier = getNotifier(notifierId, show, filePathName); 

		final NotificationManager nm
			= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.notify(notifierId, notifier);

		@SuppressWarnings("deprecation")
		final CacheManager.CacheResult cache_result = CacheManager.getCacheFile(surl, new HashMap<String, String>());
 		 
 		if(cache_result == null){
 	        AsyncTask<String, Integer, Boolean> downloadTask
 	            = FileDownloadMultiController.download(context, surl, filePathName,false,threadcount,new FileDownloadMultiController.Callback() {
 	                public void onSuccess(String url, String file, Bitmap bm) {  
                		notifier.contentView.setProgressBar(R.id.progress_download, 100, 100, false);
 	                	nm.notify(notifierId, notifier);
 	            		if(FileUtil.isFileExist(file)){  		
 	            			Prompt.toast(context, "保存文件成功" + file);		
 	            		}
 	            		
	 	            	// With isPlay, the player starts as soon as the file is saved, in addition
	 	            	// to the notification's tap target.
	 	            	if(isPlay){//如果为播放
	 	            		Intent intent=new Intent(context,MusicActivity.class);
	 	    				intent.putExtra(MusicActivity.Param.MUSICPSTH, file);
	 	    				context.startActivity(intent);
	 	            	}
 	                } 
 	                public void onProgress(long cur, long max) {
 	                	
 	                	//当前的下载进度
 	                	final int pg = (int)(((float)cur / max) * 100);
 	                	
 	                	if(notifier!=null){
 	                		notifier.contentView.setProgressBar(R.id.progress_download, 100, pg, false);
 	                	}
 	                	
 	                	nm.notify(notifierId, notifier);
 	                
 	                
 	                } 
 	                public void onFailure(String msg) {
 	                	nm.cancel(notifierId);//失败后，取消通知状态
 	                	Prompt.toast(context, msg);
 	                }  
 	                public void onCancelled(String msg) {
 	                	nm.cancel(notifierId); 
 	                }
 	            }); 
 	        
 	        if(downloadTask==null){
 	        	return false;	
 	        }
 		}else{//缓存中已有该文件
 			if (extName.equals(".jpg") ||extName.equals(".jpeg")
 	 				|| extName.equals(".png")) {
 				OutputStream out = null;
 				InputStream in = null;
 				try {
 					out = new FileOutputStream(filePathName);
 					in = cache_result.getInputStream();
 					Bitmap bitmap = BitmapFactory.decodeStream(in);
 					if (bitmap == null) {
 						throw new IOException("cannot decode " + filePathName);
 					}
 					bitmap.compress(extName.equals(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
 					
 					// Cancelling and then re-posting with the bar at 100 leaves a completed
 					// notification, matching onSuccess on the network path.
 					nm.cancel(notifierId);  
 					notifier.contentView.setProgressBar(R.id.progress_download, 100, 100, false);
 		        	nm.notify(notifierId, notifier);
 	            	Prompt.toast(context, fileName+"保存成功"+filePathName);	
 				} catch (IOException e) {
 					e.printStackTrace();
 					if (out != null) {
 						new File(filePathName).delete();
 					}
 					nm.cancel(notifierId);
 					Prompt.toast(context, "下载失败");
 					return false;
 				} finally {
 					FileUtil.closeQuietly(out);
 					FileUtil.closeQuietly(in);
 				}
 				
 			}else{
 				OutputStream out = null;
 				InputStream in = null;
 				try {
 					out = new FileOutputStream(filePathName);
 					in = cache_result.getInputStream();
 					byte[] buf = new byte[2048];
 					int len = 0;
 					int progress = 0;
 					while ((len = in.read(buf, 0, buf.length)) > 0) {
 						progress += len;
 						out.write(buf, 0, len);
 					}
 					out.close();
 					in.close();
 					nm.cancel(notifierId); 
 					notifier.contentView.setProgressBar(R.id.progress_download, 100, 100, false);
 		        	nm.notify(notifierId, notifier);
 	            	Prompt.toast(context, fileName+"保存成功"+filePathName);	
 				} catch (IOException e) {
 					e.printStackTrace();
 					if (out != null) {
 						new File(filePathName).delete();
 					}
 					nm.cancel(notifierId);
 					Prompt.toast(context, "下载失败");
 					return false;
 				} finally {
 					FileUtil.closeQuietly(out);
 					FileUtil.closeQuietly(in);
 				}
 			}
 		}
 		
 		return true;
	}
	
	/**
	 * Only the update-package notification is hidden and its throttle reset; per-file
	 * notifications are left as they are.
	 */
	public static void clear() {
		showDownloadUpdateNotification(false);
	}

	
	/**
	 * Post-increment returns the current value and then advances it: the first call returns 1000,
	 * the next 1001.
	 */
	public static int nextDownloadId() {
		return sNextDownloadId++;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links: for folder "/sd/music" and name
	 * "../a", target "/sd/a" does not start with base "/sd/music/", so the result is false. The
	 * trailing separator stops a sibling such as "/sd/music2/a" from matching, and any IOException
	 * while resolving counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String base = new File(folder + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			String target = new File(folder + "/" + fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
