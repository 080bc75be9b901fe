/*
 * Builds a download-manager screen entirely in code: a list of the DownloadInfo entries held in
 * DataCenter's listDownload, shown through DownloadItemListAdapter, and a bottom toolbar whose
 * back button finishes the activity. onCreate starts one background polling thread per entry
 * through listenProgress; those threads post messages to uiHandler so the adapter is refreshed on
 * the main thread, and the bDestroyed flag set in onDestroy ends them. Long-press menu choices and
 * item taps change an entry's nStatus and start, resume or cancel DownloadAppFileTask work through
 * TaskManager, with this activity passed in so results come back through doCallBack. The
 * DownloadInfo objects are shared by the list, the adapter, the polling threads and the task
 * callbacks, which all read or write their fields directly.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.ImageHelper;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Implements ICallBack so the download tasks it creates report back through doCallBack, and
 * OnItemClickListener for the single-tap pause and continue toggle.
 */
public class DownloadActivity extends Activity implements ICallBack, AdapterView.OnItemClickListener{
	
	/**
	 * Converted with MiscUtil.dp2px and used for both the width and the height of the back button,
	 * and in the padding sum in onCreate.
	 */
	public static final int BUTTON_HEIGHT = 40;/*dip*/
	/**
	 * Height in dip of the dark toolbar strip pinned to the bottom of the screen.
	 */
	public static final int TOOLBAR_HEIGHT = 45;/*dip*/
	
	/* the variable for listview*/
	private ListView downloadListView = null;
	
	// the data source
	private ArrayList<DownloadInfo> downloadListViewItems = null;
	
	/**
	 * Calling notifyDataSetChanged on this adapter is how every status change made in this class
	 * reaches the screen.
	 */
	private DownloadItemListAdapter downloadAdapter = null;
	
	/* the layout for listview */
	private LinearLayout downloadListViewLayout = null;
	
	/* set when the activity is destroyed so the polling threads end */
	private volatile boolean bDestroyed = false;
	
	/**
	 * The flag is volatile because the polling threads read it on every pass; without it they
	 * would keep posting to uiHandler after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		bDestroyed = true;
		super.onDestroy();
	}
	
	/* the callback method for close button click */
	View.OnClickListener closeBtnClickListener =  new View.OnClickListener() {
		public void onClick(View v) {
			DownloadActivity.this.finish();
		}
	};
	
	static final int LISTVIEWITEM_IMAGE_ID = 10000;
	static final int LISTVIEWITEM_FILE_NAME = 10001;
	static final int LISTVIEWITEM_PERCENT = 10002;
	static final int LISTVIEWITEM_PROCESSBAR = 10003;
	static final int LISTVIEWITEM_TIME = 10004;
	static final int LISTVIEWITEM_PROCESS = 10005;
	static final int LISTVIEWITEM_STATUS = 10006;
	
	/* the constant for menu id */
	static final int MENU_ID_PAUSE = Menu.FIRST;
	
	/**
	 * Offsets from Menu.FIRST give each context-menu entry its own item ID for
	 * onContextItemSelected to switch on.
	 */
	static final int MENU_ID_CANCEL = Menu.FIRST + 1;
	
	static final int MENU_ID_CONTINUE = Menu.FIRST + 2;
	
	static final int MENU_ID_DELETE_DOWNLOAD = Menu.FIRST + 3;
	
	static final int MENU_ID_REDOWNLOAD = Menu.FIRST + 4;
	
	static final int MENU_ID_INSTALL = Menu.FIRST + 5;
	
	/**
	 * Must run after downloadListView is created, as onCreate does, because it attaches the
	 * adapter and click listener to that view; registerForContextMenu makes a long press call
	 * onCreateContextMenu.
	 */
	private void initListView(){
		
		// onCreate checks this list for null or empty afterwards to decide whether to show the
		// list or the placeholder.
		downloadListViewItems = DataCenter.getInstance().listDownload.getListArrayData();
		
		/* prepare the list adapter*/
		downloadAdapter = new DownloadItemListAdapter(this,
				   downloadListViewItems,
				   downloadListView
		);
			
		// bind adapter to list
		downloadListView.setAdapter(downloadAdapter);
		
		// bind item click event
		downloadListView.setOnItemClickListener(this);
		
		/* register the context menu */
		registerForContextMenu(downloadListView);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("下载管理");
		
		// Root of the view tree; the list fills it, and the toolbar, added later with
		// ALIGN_PARENT_BOTTOM, is drawn over the bottom of the list.
		RelativeLayout topLayout = new RelativeLayout(this);
		topLayout.setBackgroundColor(0xffffffff);
		topLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		
		downloadListViewLayout = new LinearLayout(this);
		
		LinearLayout.LayoutParams downloadListViewLayoutLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		);
		
		topLayout.addView(downloadListViewLayout, downloadListViewLayoutLp);

		
		downloadListView = new ListView(this);
		
		// A transparent cache color hint keeps rows from being filled with the default dark color
		// while scrolling over the white background.
		downloadListView.setCacheColorHint(0);
		
		downloadListViewLayout.addView(downloadListView, downloadListViewLayoutLp);

		/* initlize the listview, set the listview adatper and so on */
		initListView();
		
		// With no entries, a centred warning image and message are added to the list's container
		// and the list is set to GONE.
		if (downloadListViewItems != null && downloadListViewItems.size() != 0){
			downloadListView.setVisibility(View.VISIBLE);
		}
		else{
			LinearLayout noItemWarningLayout = new LinearLayout(this);
			LinearLayout.LayoutParams webviewLayoutLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT
			);
			noItemWarningLayout.setBackgroundColor(0xffffffff);
			noItemWarningLayout.setGravity(Gravity.CENTER);
			
			downloadListViewLayout.addView(
					noItemWarningLayout,
					webviewLayoutLp
			);
			
			ImageView warningImage = new ImageView(this);
			warningImage.setBackgroundDrawable(
					ImageHelper.getResourceDrawable("/image/warning.png")
			);
			noItemWarningLayout.addView(warningImage);
			
			TextView txtView = new TextView(this);
			txtView.setTextColor(0xff000000);
			txtView.setText("亲，没有下载内容哦");
			txtView.setTextSize(20);
			noItemWarningLayout.addView(txtView);
			
			noItemWarningLayout.setVisibility(View.VISIBLE);
			downloadListView.setVisibility(View.GONE);
		}
		
		// Dark strip holding the back button cell at its right edge.
		RelativeLayout btnOuterLayout = new RelativeLayout(this);
		btnOuterLayout.setBackgroundColor(0xff333333);
    		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT,
    			MiscUtil.dp2px(TOOLBAR_HEIGHT
    		)
		);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		topLayout.addView(btnOuterLayout, layoutParams);
		
		final Button btn = new Button(this);
		
		// Swaps the pressed and normal drawables on press and release; returning false leaves the
		// event unconsumed so the click still reaches closeBtnClickListener.
		View.OnTouchListener touchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn.setBackgroundDrawable(
							ImageHelper.getResourceDrawable(
									"/image/back_h.png"
							)
					);
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn.setBackgroundDrawable(
							ImageHelper.getResourceDrawable(
									"/image/back_n.png"
							)
					);
				}
				return false;
			}

    	};
    		
    	btn.setId(1000);
    	btn.setHeight(MiscUtil.dp2px(BUTTON_HEIGHT));
		btn.setWidth(MiscUtil.dp2px(BUTTON_HEIGHT));
    	btn.setBackgroundDrawable(ImageHelper.getResourceDrawable("/image/back_n.png"));
    	btn.setOnTouchListener(touchListener); 
    	btn.setOnClickListener(closeBtnClickListener);

    	// Used when ScreenInfo has no instance.
    	int nScreenWidth = 320;
    	ScreenInfo sInfo = ScreenInfo.getInstance();
    	if (sInfo != null){
    		nScreenWidth = sInfo.getHorizontalSize(); 
    	}
    		
    	// Centres the button in a cell one fifth of the screen wide; for example, with a width of
    	// 480 and dp2px(40) returning 60, the cell is 96 and each side gets (96 - 60) / 2 = 18.
    	int nHPadding = ((nScreenWidth / 5) - MiscUtil.dp2px(BUTTON_HEIGHT)) / 2;
    	RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
    			nScreenWidth / 5,
    			RelativeLayout.LayoutParams.FILL_PARENT
    	);
    	btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	
    	RelativeLayout btnLayout = new RelativeLayout(this);
    	btnLayout.setLayoutParams(new RelativeLayout.LayoutParams(
    			nScreenWidth / 5,
        		RelativeLayout.LayoutParams.FILL_PARENT
    	));
    	btnLayout.setGravity(Gravity.CENTER);
    	btnLayout.setPadding(nHPadding, MiscUtil.dp2px(5), nHPadding, MiscUtil.dp2px(5));
    	btnLayout.addView(btn);
    	
		btnOuterLayout.addView(btnLayout, btnLayoutParams);
    	
		// Set only after the whole tree is built.
		setContentView(topLayout);
		
		// Starts one polling thread per entry, reading the list size on each pass; an entry whose
		// strAppKey is null returns from onCreate, so entries after it get no thread.
		for (int i = 0; i < DataCenter.getInstance().listDownload.getSize(); i++){
			DownloadInfo dInfo = DataCenter.getInstance().listDownload.getAt(i);
			if (dInfo != null){
				String strAppKey = dInfo.strAppKey;
				if (strAppKey == null){
					return ;
				}
				listenProgress(strAppKey);
			}
		}
	}
	
	
	/**
	 * Offers entries according to nStatus; any other status value adds nothing, so no menu
	 * appears.
	 */
	@Override  
    public void onCreateContextMenu(ContextMenu menu, View view,  
            ContextMenu.ContextMenuInfo menuInfo) {  

		AdapterView.AdapterContextMenuInfo info;  
        try {  
            // A menuInfo of another type is logged and the menu is left empty.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
        } catch (ClassCastException e) {  
            Log.e("Rmd1.0.3", "bad menuInfo", e);  
            return;  
        }  

        DownloadInfo dInfo = (DownloadInfo)downloadListView.getAdapter().getItem(info.position);
        
        if (dInfo != null){
        	/* status: 0 downloading, 1 cancelled, 2 finished, 3 paused or failed */
        	if (dInfo.nStatus == 0){
        		// A running entry gets an entry labelled as a pause, which carries MENU_ID_CANCEL
        		// and so goes to cancelDownloading.
        		menu.add(Menu.NONE, MENU_ID_CANCEL, Menu.NONE, "暂停下载");
        		menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
        	}else if (dInfo.nStatus == 3 ||
        			dInfo.nStatus == 1 ){
        		// Cancelled and paused or failed entries can be resumed, restarted from scratch,
        		// or deleted.
        		menu.add(Menu.NONE, MENU_ID_CONTINUE, Menu.NONE, "继续下载");
        		menu.add(Menu.NONE, MENU_ID_REDOWNLOAD, Menu.NONE, "重新下载");
            	menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
        	}else if (dInfo.nStatus == 2){
        		// Finished entries can be handed to the installer.
        		menu.add(Menu.NONE, MENU_ID_INSTALL, Menu.NONE, "安装软件");
        		menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
        	}
        }
    }  
	
	/**
	 * Finds the entry through the adapter using the row id of the long-pressed row; any non-null
	 * entry returns true, marking the selection handled even for an unknown item ID.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        
		AdapterView.AdapterContextMenuInfo menuInfo;  
        menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
        long nIndex = menuInfo.id;
        
        DownloadInfo info = downloadAdapter.getItem((int)nIndex);
        
        // Returning false leaves the selection unhandled.
        if (info == null){
        	return false;
        }
        	
        switch (item.getItemId()){
        	case MENU_ID_CANCEL:
        		cancelDownloading(info);
        		break;
        	case MENU_ID_CONTINUE:
        		continueDownloading(info);
        		break;
        	case MENU_ID_DELETE_DOWNLOAD:
        		deleteDownload(info);
        		break;
        	case MENU_ID_REDOWNLOAD:
        		reDownloading(info);
        		break;
        	case MENU_ID_INSTALL:
        		installDownload(info.strLocalPath);
        		break;
        	default:
        		break;
        }
        	

        return true;
    }
	
	/**
	 * Resumes under the entry's existing nCookie via TaskManager.continueTask, with
	 * setContinue(true), then marks the entry as downloading and redraws the list; this activity
	 * is passed as both constructor arguments.
	 */
	private void continueDownloading(DownloadInfo dInfo){
		if (dInfo != null){
			DownloadAppFileTask downloadTask = new DownloadAppFileTask(this, this);
			downloadTask.setUrl(dInfo.strFileUrl);
			downloadTask.setSavePath(Settings.getAppDownloadPath(this));
			downloadTask.setContinue(true);
			downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
			downloadTask.setAppBitmap(dInfo.bitmap);
			
			TaskManager.continueTask(dInfo.nCookie, downloadTask, null, false);
			/* modify the task & downloadinfo status: downloading */
			dInfo.nStatus = 0;
			
			/* send notify to listview adapter */
			downloadAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts a new task through TaskManager.addTask with setContinue(false) rather than reusing
	 * nCookie; dInfo must be non-null, which onContextItemSelected ensures before calling.
	 */
	private void reDownloading(DownloadInfo dInfo){
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(this, this);
		downloadTask.setUrl(dInfo.strFileUrl);
		downloadTask.setSavePath(Settings.getAppDownloadPath(this));
		downloadTask.setContinue(false);
		downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
		downloadTask.setAppBitmap(dInfo.bitmap);
		
		TaskManager.addTask(downloadTask, null, false);
		
		/* modify the task & downloadinfo status: downloading */
		dInfo.nStatus = 0;
		
		/* send notify to listview adapter */
		downloadAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Marks the entry cancelled only when TaskManager still holds a task for its nCookie, but
	 * writes the entry to the database either way.
	 */
	private void cancelDownloading(DownloadInfo dInfo){
		if (dInfo != null){
			BaseAsyncTask httpAsync = (BaseAsyncTask)TaskManager.getInstance().getTask(dInfo.nCookie);
			if (httpAsync != null){
				httpAsync.cancelTask();
				/* cancelled */
				dInfo.nStatus = 1;
				downloadAdapter.notifyDataSetChanged();
			}
			
			// Stores the entry's current fields, so a cancel that found no task still saves
			// whatever status it had.
			DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
		}
	}
	
	/**
	 * Opens the file through ACTION_VIEW with the APK MIME type so the system package installer
	 * handles it; a null path does nothing.
	 */
	private void installDownload(String strApkPath){
		if (strApkPath != null){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + strApkPath), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	/**
	 * If delete throws, the file is scheduled with deleteOnExit and the method returns.
	 */
	private void FroceDelete(File _file) throws Exception {
	    try {
	    	_file.delete();
	    }catch(Exception e){
	    	_file.deleteOnExit();
	    	return;
	    }
	    finally {
	    	_file.exists();
	    }
	}
	
	/**
	 * Cancels any running task first, then removes the file, the in-memory entry and the database
	 * row, all keyed by strAppKey, then refreshes the list and clears the entry's notification.
	 */
	private void deleteDownload(DownloadInfo dInfo){
		cancelDownloading(dInfo);
		if (dInfo.strLocalPath != null){
		File localFile = new File(dInfo.strLocalPath);
		
		try {
			// Exceptions from the delete are swallowed so the list and database cleanup below
			// still run.
			FroceDelete(localFile);
		} catch (Exception e) {
			
		}
		}

		
		DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
		if (downloadList != null){
			DataCenter.getInstance().listDownload.deleteDownloadInfo(dInfo.strAppKey);
		}
		
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		DataCenter.getInstance().getDB().deleteDownloadInfo(dInfo.strAppKey);
		
		downloadAdapter.notifyDataSetChanged();
		
		NotificationManager updateNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ID used for an entry is its nCookie.
		updateNotificationManager.cancel(dInfo.nCookie);
		
		// Once the last entry is removed, the same placeholder built in onCreate is added and the
		// list is hidden.
		int nCount = downloadAdapter.getCount();
		if (nCount == 0){
			LinearLayout noItemWarningLayout = new LinearLayout(this);
			LinearLayout.LayoutParams webviewLayoutLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT
			);
			noItemWarningLayout.setBackgroundColor(0xffffffff);
			noItemWarningLayout.setGravity(Gravity.CENTER);
			
			downloadListViewLayout.addView(
					noItemWarningLayout,
					webviewLayoutLp
			);
			
			ImageView warningImage = new ImageView(this);
			warningImage.setBackgroundDrawable(
					ImageHelper.getResourceDrawable("/image/warning.png")
			);
			noItemWarningLayout.addView(warningImage);
			
			TextView txtView = new TextView(this);
			txtView.setTextColor(0xff000000);
			txtView.setText("亲，没有下载内容哦");
			txtView.setTextSize(20);
			noItemWarningLayout.addView(txtView);
			
			noItemWarningLayout.setVisibility(View.VISIBLE);
			downloadListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * the polling threads and processDownloadApkFile send it what 0 to redraw the list.
	 */
	Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
                switch(msg.what) {
                        case 0:
                        	updateDownloadProcess((String)msg.obj, msg.arg1);
                                break;

                }
                super.handleMessage(msg);
        }
    };
	
	/**
	 * Redraws the whole list; the key and percent passed in are not read here.
	 */
	private void updateDownloadProcess(String strAppKey, int nPercent){
		
		downloadAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Background poll every 500 ms that reads dInfo's fields directly. Only status 2, reaching
	 * 100 percent or the activity being destroyed ends the loop, so a paused or cancelled entry
	 * keeps being polled while the screen exists. For example,
	 * 512000 of 2048000 bytes gives 25. The 100L forces long arithmetic for the product.
	 */
	private void listenProgress(final String strAppKey){
		new Thread(){
			@Override
			public void run(){
				// The entry is looked up once by key; a missing or already finished entry ends the
				// thread at once.
				DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
				if (dInfo == null ||
					dInfo.nStatus == 2){
					return ;
				}
				
				/* poll the progress until the download is finished */
				while (dInfo.nStatus != 2 && !bDestroyed){
					int nPercent = dInfo.nFileSize > 0 ? (int)(dInfo.nFileDownloadedSize * 100L / dInfo.nFileSize) : 0;
					
					// Below 100 percent the thread posts a refresh and sleeps 500 ms; an interrupt
					// is only logged and the loop goes on.
					if (nPercent < 100){
						/* send to message to handle */
						Message message = new Message();
						message.what = 0;
						message.arg1 = nPercent;
						message.obj = strAppKey;
						uiHandler.sendMessage(message);
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						// Reaching 100 percent marks the entry finished here, from the byte counts
						// alone.
						dInfo.nStatus= 2;
						break;
					}
					
				}
				
				// A last refresh shows the finished state; it is not sent when the loop ended
				// because the activity was destroyed with the entry unfinished.
				if (dInfo.nStatus == 2){
					Message message = new Message();
					message.what = 0;
					message.obj = strAppKey;
					uiHandler.sendMessage(message);					
				}
				
				Log.d("Rmd1.0.3", "exist");
			}
		}.start();
	}
	
	/**
	 * Success triggers a refresh, an already-existing file is ignored, and any other result,
	 * including a missing errcode, marks the entry for appkey as paused or failed without a
	 * refresh of its own; the entry's polling thread, still running for status 3, redraws it on
	 * its next pass.
	 */
	public void processDownloadApkFile(Map<String, Object>responseAndData){
		Integer nError = (Integer)responseAndData.get("errcode");
		String strAppKey = (String)responseAndData.get("appkey");
		if (nError != null && nError == HttpUtil.ERROR_SUCCESS){
			Message message = new Message();
			message.what = 0;
			uiHandler.sendMessage(message);			
		}
		else if (nError != null && nError == HttpUtil.ERROR_ALREADY_EXIST){
			/* do nothing */
		}
		else{
			DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
			if (dInfo != null){
				/* paused or failed */
				dInfo.nStatus = 3;
			}
		}
		
	}
	
	/**
	 * Reads the task type from "tasktype"; only type 104 is routed, and other types are ignored.
	 */
	@Override
	public void doCallBack(Map<String, Object> responseAndData) {
		Integer msgType = (Integer) responseAndData.get("tasktype");
		if (msgType == null) {
			Log.d("Rmd1.0.3","can't find type in response type");
		} else {
			switch (msgType) {
			case 104:
				processDownloadApkFile(responseAndData);
			}
		}
	}
	
	/**
	 * A tap toggles the entry: downloading is cancelled, cancelled is resumed, and finished or
	 * paused-or-failed entries are left alone.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Log.d("Rmd1.0.3","click item");
		int nIndex = position;
		// Indexes the activity's own item list by position rather than asking the adapter.
		DownloadInfo dInfo = (DownloadInfo) downloadListViewItems.get(nIndex);
		
		if (dInfo != null){
			if (dInfo.nStatus == 0){
				/* cancel downloading */
				cancelDownloading(dInfo);
			}else if (dInfo.nStatus == 1){
				/* continue download */
				continueDownloading(dInfo);
			}
		}
	}

}
