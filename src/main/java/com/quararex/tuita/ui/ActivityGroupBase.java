/*
 * An ActivityGroup base with the same app-wide wiring as a plain activity base. onCreate tells
 * TuitaApplication, registers with TuitaCommand according to the PowerSavable and Refreshable
 * interfaces, and adds a theme listener. onDestroy reverses each of these. Resume and pause are
 * forwarded after the superclass call. It provides a default menu switched by mShowMenu, plus
 * register and login failure dialogs that read a "Message" field from a JSON reply. Confirming a
 * login failure opens LoginActivity and finishes this group.
 */
package com.quararex.tuita.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.activity.LoginActivity;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UncaughtExceptionController;
import com.quararex.tuita.listener.ThemeChangeListener;
import com.quararex.tuita.menu.DefaultMenu;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.util.JavaScriptUtil;

public class ActivityGroupBase extends ActivityGroup {

     static final String LOG_TAG = "TuitaActivity";

     private boolean mShowMenu = true;
     /**
      * Remembered so that onDestroy can remove the exact listener that was added. It is null
      * before onCreate.
      */
     ThemeChangeListener.NewListener listener = null;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          Log.d(LOG_TAG, "onCreate " +  getClass().getSimpleName());
          super.onCreate(savedInstanceState);
          TuitaApplication.onCreate(this);
          if (this instanceof PowerSavable) {
               TuitaCommand.registerPowerSavable((PowerSavable)this);
          }
          if (this instanceof Refreshable){
               TuitaCommand.registerRefreshable((Refreshable)this);
          }
          // Any exception from a subclass's setThemeBg is caught and dropped, so it never reaches
          // the code that sends out theme changes.
          listener = new ThemeChangeListener.NewListener() {
          	
        	  @Override
        	  public void onChangeTheme(int bgAlgId) {
        		  try {
        			  setThemeBg(bgAlgId);
        		  } catch (Exception e) {}
        	  }
        	 };
        	
        	 ThemeChangeListener.addListener(listener);
     }
     /**
      * An empty hook for subclasses, called with each new background id through the listener.
      */
     public void setThemeBg(int bgAlgId){
    	 
     }
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the group, and the superclass still receives the key event.
    	if(keyCode==KeyEvent.KEYCODE_BACK) {
    		finish();
 		}
      	 return super.onKeyDown(keyCode, event);
     }
	@Override
	protected void onDestroy() {
		// Here the superclass teardown runs before the app hooks and the unregistering, which is
		// the reverse order of ActivityBase.
		Log.d(LOG_TAG, "onDestroy " + getClass().getSimpleName());
		super.onDestroy();
		TuitaApplication.onDestroy(this);

		if (this instanceof PowerSavable) {
			TuitaCommand.unregisterPowerSavable((PowerSavable) this);
		}

		if (this instanceof Refreshable) {
			TuitaCommand.unregisterRefreshable((Refreshable) this);
		}
		// The null check covers the case where onCreate never assigned the listener.
		if(listener != null)
			ThemeChangeListener.removeListener(listener);
	}

     @Override
     protected void onResume() {
          Log.d(LOG_TAG, "onResume " + getClass().getSimpleName());
          super.onResume();
          TuitaApplication.onResume(this);
     }

     @Override
     protected void onPause() {
          Log.d(LOG_TAG, "onPause " + getClass().getSimpleName());
          super.onPause();
          TuitaApplication.onPause(this);
     }

     /**
      * Default menu and event handler, can be overrode.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // Returns false while mShowMenu is off, so no menu is shown.
          if (mShowMenu)
          {
               DefaultMenu.onCreateOptionsMenu(this, menu);
               return true;
          }
          else
               return false;
     }

     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          if (mShowMenu)
          {
               // Checked on every prepare, so changing mShowMenu later still hides or shows the
               // menu.
               super.onPrepareOptionsMenu(menu);
               DefaultMenu.onPrepareOptionsMenu(this, menu);
               return true;
          }
          else
               return false;
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          // Every selection is reported as handled.
          DefaultMenu.onOptionsItemSelected(this, item);
          return true;
     }
     
     public boolean isShowMenu() {
          return mShowMenu;
     }

     public void showMenu(boolean showMenu) {
          this.mShowMenu = showMenu;
     }
     public void onRegisterFailed(Activity act, String rst)
     {
         // Pulls Message out of the reply, with a default text as the third argument.
         String msg = JavaScriptUtil.getJsonString(rst, "Message", "操作异常");

         Prompt.alert(act, "注册失败", msg);
     }
     public void onNewLogin(final Activity act)
     {
                                             	// The intent uses act as its context, but this group
                                             	// starts it and then finishes itself after posting a
                                             	// relogin log.
                                             	Intent intent = new Intent(act, LoginActivity.class);
                                                 startActivity(intent);
                                                 
                                                 // The string this returns is appended to the posted
                                                 // log text.
                                                 String logMsg = UncaughtExceptionController.thorowException();
                                                 //上次非正常退出，错误日志上报
         		                				TuitaAPI.postErroLog("relogin", "client_erro"+logMsg, null);
                                                 finish();	
     }
     public void onLoginFailed(final Activity act, String rst)
     {
         String msg = JavaScriptUtil.getJsonString(rst, "Message", "请检查你的网络连接后再试");
         
         AlertDialog.Builder builder = new AlertDialog.Builder(act);
         builder.setMessage(msg)
         .setTitle("登录失败")
         .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// Dismissing and then calling onNewLogin sends the user to the login screen on
					// every confirmation.
					public void onClick(DialogInterface dialog, int which) {
                                                	dialog.dismiss();
                                                    onNewLogin(act);
												}
										});
		builder.create().show();
     }
     /**
      * title is ignored. The no-title feature must be requested before setContentView, or Android
      * throws.
      */
     public void setView(int layoutResID,String title)
     {
    	 requestWindowFeature(Window.FEATURE_NO_TITLE);
    	 setContentView(layoutResID);
     }
     
}
