/*
 * Shows the app's settings screen and keeps its controls in step with the values stored by
 * UserSettingManager. onCreate sets the layout and hides the optional rows the application flags
 * turn off. It then gives every row in sItemIds one shared click listener and loads the stored
 * values into the check boxes and labels. Only after that does it attach change listeners that
 * write each toggle back. A row click is routed through a switch to a handler that starts another
 * activity, opens a choice dialog or starts the password-change request. The choice dialogs keep
 * the picked index in a field between the selection click and the confirm click.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.callback.CallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.service.CacheCleanService;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActivityBase  {

    /**
     * Every row that gets ItermsListener in setListeners. Rows such as the check-box and separator
     * rows have no case in the switch, so clicking them does nothing there; their check boxes
     * handle changes instead.
     */
    static final int[] sItemIds = {
            R.id.layout_recomment_tuita,
            R.id.layout_bind_twitter,
            R.id.layout_camera_effect,
            R.id.layout_recommend,
            R.id.layout_discover_order,
            R.id.layout_clear_cache,
            R.id.layout_auto_remind,
            R.id.layout_separator,
            R.id.layout_remind_check_interval,
            R.id.layout_ringtone_remind,
            R.id.layout_vibrate_remind, 
            R.id.layout_separator1,
            R.id.layout_modify_password,
            R.id.layout_upload_pic,
            R.id.layout_upload_pic_quality, 
            R.id.layout_about_version, 
            };

    /**
     * Looked up in findViews but not read anywhere in the code shown.
     */
    View setting_lay = null;
    
    TextView mTextRemindInterval;
    CheckBox mCheckAutoRemind;
    CheckBox mCheckRingtoneRemind;
    CheckBox mCheckVibrateRemind;
    
    CheckBox mCheckUploadPic;

    TextView mTextUploadQuality;
    /**
     * Check intervals picked by onSetRemindCheckInterval; formatTime reads them as seconds, so
     * they show as 1, 5 and 10 minutes.
     */
    static final int[] sRemindIntervals = {60, 300, 600};
    /**
     * Upload quality values picked by onSetUploadQuality; formatQuality maps them to low, medium
     * and high.
     */
    static final int[] sUploadQuality = {65, 85, 100};
    /**
     * Index chosen in the interval dialog. It is reset and preselected each time the dialog opens
     * and read when the choice is confirmed.
     */
    int mRemindIntervalIndex = 0;
    
    
    static final String[] sCameraEffect = {"拍照默认加效果", "不加效果"};
    /**
     * Index chosen in the camera-effect dialog, seeded from the stored setting each time the
     * dialog opens.
     */
    int mCameraEffect = 0;
    
    /**
     * Index chosen in the quality dialog. It falls back to 1 (the 85 entry) when the stored value
     * is not in sUploadQuality.
     */
    int mQualityIndex = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_settings, "推他--设置");

        // The order matters: the rows must exist and be hidden before listeners are attached, and
        // bindViewAndEvent must load the stored values before it registers the change listeners.
        findViews();
        setListeners();
        bindViewAndEvent();
    }
    
    
    /**
     * Left empty so that theme changes do not alter this screen's background.
     */
    @Override
    public void setThemeBg(int theme)
    {
    }

    private void findViews() {
    	setting_lay = this.findViewById(R.id.setting_lay);
    	
        // Rows hidden here still receive the click listener in setListeners; they just cannot be
        // tapped while they are GONE.
        if ( !TuitaApplication.getShowSettingDiscoverOrders() )
            findViewById(R.id.layout_discover_order).setVisibility(View.GONE);
        if (!TuitaApplication.getShowSettingRecommed())
        	findViewById(R.id.layout_recommend).setVisibility(View.GONE);
    }

    private void setListeners() {
        // Each id must exist in activity_settings, because the looked-up view is used without a
        // null check.
        for (int viewId : sItemIds) {
            View view = findViewById(viewId);
            view.setOnClickListener(ItermsListener);
        }
    }
    
    void bindViewAndEvent() {
        mCheckAutoRemind = (CheckBox)findViewById(R.id.check_auto_remind);
        mCheckRingtoneRemind = (CheckBox)findViewById(R.id.check_ringtone_remind);
        mCheckVibrateRemind = (CheckBox)findViewById(R.id.check_vibrate_remind);
        
        mCheckUploadPic = (CheckBox) findViewById(R.id.check_upload_pic);
        
        
        mTextRemindInterval = (TextView)findViewById(R.id.text_interval);
        
        mTextUploadQuality = (TextView) findViewById(R.id.text_upload_pic_quality);
        
        // Each check box is set from storage before its change listener is attached below, so
        // these initial setChecked calls do not write the same value back.
        if ( mCheckAutoRemind != null )
            mCheckAutoRemind.setChecked( UserSettingManager.getAutoRemind() );
        
        
        if ( mCheckRingtoneRemind != null )
            mCheckRingtoneRemind.setChecked( UserSettingManager.getRingtoneRemind() );
        
        
        if ( mCheckVibrateRemind != null )
            mCheckVibrateRemind.setChecked( UserSettingManager.getVibrateRemind() );
        
        if (mCheckUploadPic != null) {
			mCheckUploadPic.setChecked(UserSettingManager.getPhotoOri());
		}
        

        
        // Applies the stored auto-remind state so the dependent rows start enabled or disabled to
        // match.
        enableRemindSetting( UserSettingManager.getAutoRemind() );
        
        int remindInterval = UserSettingManager.getRemindCheckInterval();
        // For example, a stored 300 is shown as "5 分钟".
        String remindText = formatTime(remindInterval);
        
        if ( mTextRemindInterval != null )
            mTextRemindInterval.setText(remindText);
        if ( mTextRemindInterval != null )
            mTextRemindInterval.requestLayout();
        
        int uploadQuality = UserSettingManager.getUploadQuality();
		if (mTextUploadQuality != null) {
			mTextUploadQuality.setText(formatQuality(uploadQuality));
			mTextUploadQuality.requestLayout();
		}

        // From here on, every toggle writes through to UserSettingManager straight away; there is
        // no separate save step.
        if ( mCheckAutoRemind != null )
            mCheckAutoRemind.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    onSetAutoRemind(isChecked);
                }
            });
        if ( mCheckRingtoneRemind != null )
            mCheckRingtoneRemind.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    onSetAudioRemind(isChecked);
                }
            });
        
        if ( mCheckVibrateRemind != null )
            mCheckVibrateRemind.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    onSetShakeRemind( isChecked);
                }
            });
        
        if ( mCheckUploadPic != null )
        	mCheckUploadPic.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    onSetUploadPic(isChecked);
                }
            });
    }
    
    /**
     * Enables or disables the interval, ringtone and vibrate rows and their check boxes together.
     * The separator row is disabled whatever the value of enable.
     */
    void enableRemindSetting(boolean enable) {
        View base = findViewById(R.id.layout_separator);
        
        if ( base != null )
            base.setEnabled( false );
        
        View layoutInterval = findViewById(R.id.layout_remind_check_interval);
        View layoutRingtone = findViewById(R.id.layout_ringtone_remind);
        View layoutVibrate = findViewById(R.id.layout_vibrate_remind);
        
        if ( layoutInterval != null )
            layoutInterval.setEnabled( enable );
        if ( layoutRingtone != null )
            layoutRingtone.setEnabled( enable );
        if ( layoutVibrate != null )
            layoutVibrate.setEnabled( enable );
        
        if ( mCheckRingtoneRemind != null )
            mCheckRingtoneRemind.setEnabled(enable);
        if ( mCheckVibrateRemind != null )
            mCheckVibrateRemind.setEnabled(enable);     
    }
    
    void onBindTwitter() {
        Intent i = new Intent( this, BindTwitterActivity.class );
        
        startActivity(i);
    }
    
    void onRecommend() {
	  	 // The SDID and position are set even when init returns false; only the opening of the
	  	 // recommend activity depends on bRet.
	  	 boolean bRet = RecommendAPI.init(this, TuitaApplication.getAppId(), TuitaApplication.getChannel());		
		 // Assumes a logged-in user, since getUserInfo() is dereferenced directly.
		 RecommendAPI.setSdid(LoginController.getUserInfo().getSdid());
		 RecommendAPI.setFromPos(this, 0);
		 
		 if (bRet){
			 RecommendAPI.openRecommendActivity(this);

		 }
    }
    
    void onSetDiscoverOrder() {
        Intent i = new Intent(this, DiscoverOrderActivity.class);
        startActivity(i);
    }
    
    void onClearCache() {
        new AlertDialog.Builder(this)
        .setTitle("清除缓存")
        .setMessage("清除缓存?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is dismissed only from the callback's onSuccess, so it stays
                // on screen until the cache clean reports success.
                final ProgressDialog pg = new ProgressDialog(SettingsActivity.this);
                pg.setTitle("清除缓存");
                pg.setMessage("正在清除");
                pg.show();
                CacheCleanService.cleanAllCache(new CacheCleanService.Callback() {
                    
                    @Override
                    public void onSuccess() {
                        pg.dismiss();
                    }
                });
                // The confirm dialog closes right after the clean starts, without waiting for it
                // to finish.
                dialog.dismiss();
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
            }
        })
        .create().show();
    }
    
    /**
     * Besides storing the flag, this turns the dependent remind rows on or off to match.
     */
    void onSetAutoRemind(boolean remind) {
        UserSettingManager.setAutoRemind(remind);
        
        enableRemindSetting(remind);
    }
    
    void onSetAudioRemind(boolean remind) {
        UserSettingManager.setRingtoneRemind(remind);
    }
    
    void onSetShakeRemind(boolean remind) {
        UserSettingManager.setVibrateRemind(remind);       
    }
    
    void onSetUploadPic(boolean ori) {
    	UserSettingManager.setPhotoOri(ori);
    }
    
    void onStartRecommentTuita() {
    	Intent intent = new Intent(this,SMSListActivity.class);
    	startActivity(intent);
    }
    
    void onSetCameraEffect() {
    	// Allocated but not used by the dialog below.
    	final String[] ss = new String[sCameraEffect.length];
    	mCameraEffect = UserSettingManager.getCameraEffect();

    	new AlertDialog.Builder(this)
    	.setSingleChoiceItems(sCameraEffect, mCameraEffect, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCameraEffect = which;			
			}
		})
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The setting is stored and the dialog closed only on confirm. Picking an option
				// alone just updates mCameraEffect.
				if ( mCameraEffect >= 0 ) {
					UserSettingManager.setCameraEffect(mCameraEffect);
					dialog.dismiss();
				}				
			}
		})
		.create()
		.show();
    }

    void onSetRemindCheckInterval() {
        // The interval dialog opens only while auto remind is checked, which matches the rows that
        // enableRemindSetting turns off.
        if (!mCheckAutoRemind.isChecked())
            return;
        
        int interval = UserSettingManager.getRemindCheckInterval();
        String[] selectTexts = new String[sRemindIntervals.length];
        
        // Index 0 (60 seconds) is preselected when the stored interval matches no entry; for
        // example, a stored 120 preselects 60.
        mRemindIntervalIndex = 0;
        for (int i = 0; i < sRemindIntervals.length; ++i) {
            selectTexts[i] = formatTime( sRemindIntervals[i] );
            if (interval == sRemindIntervals[i])
                mRemindIntervalIndex = i;
        }
                
        new AlertDialog.Builder(this)
        .setSingleChoiceItems(selectTexts, mRemindIntervalIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRemindIntervalIndex = which;
            }
        })
        .setPositiveButton("确定",new DialogInterface.OnClickListener() {     
        	@Override
            public void onClick(DialogInterface dialog, int which) 
        	{
                dialog.dismiss();
                
                // After storing the new interval, the label is redrawn from the value read back
                // from storage rather than from the array entry.
                if ( mRemindIntervalIndex >= 0) {

                    UserSettingManager.setRemindCheckInterval( sRemindIntervals[mRemindIntervalIndex] );
                    int remindInterval = UserSettingManager.getRemindCheckInterval();
                    String remindText = formatTime(remindInterval);
                    mTextRemindInterval.setText(remindText);
                }
            }
        })
        .create().show();
    }
    
    void onSetUploadQuality() {
        int interval = UserSettingManager.getUploadQuality();
        String[] selectTexts = new String[sUploadQuality.length];
        
        // Index 1 (85) is preselected when the stored quality matches none of 65, 85 or 100.
        mQualityIndex = 1;
        for (int i = 0; i < sUploadQuality.length; ++i) {
            selectTexts[i] = formatQuality(sUploadQuality[i]);
            if (interval == sUploadQuality[i]) {
                mQualityIndex = i;
            }
        }
                
        new AlertDialog.Builder(this)
        .setSingleChoiceItems(selectTexts, mQualityIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mQualityIndex = which;
            }
        })
        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                		// Stored without an index check, and the label is then refreshed from the
                		// value read back.
                		UserSettingManager
						.setUploadQuality(sUploadQuality[mQualityIndex]);
				int qualityInterval = UserSettingManager.getUploadQuality();
				String remindText = formatQuality(qualityInterval);
				mTextUploadQuality.setText(remindText);
               }
        })
        .create().show();
    }
    
    /**
     * Whole seconds under 60 get the seconds suffix; anything else is shown in whole minutes using
     * integer division, so 59 gives "59 秒" and 90 gives "1 分钟".
     */
    static String formatTime(int t) {
        if (t < 60)
            return String.format("%d 秒", t);
        else
            return String.format("%d 分钟", t / 60);
    }
    
    /**
     * Thresholds: 65 or below is low, above 85 is high, anything between is medium. So 65 gives
     * "低", 85 gives "中" and 100 gives "高".
     */
    static String formatQuality(int t) {
    	String s = "中";
		if (t <= 65) {
			s = "低";
		} else if (t > 85) {
			s = "高";
		}
		return s;
    }
    
    
   /**
    * Opens the password dialog. The new password is checked locally, then sent with the logged-in
    * account to OpenAPI.modifyPassword, and the outcome is reported through toasts.
    */
   void onModifyPassword()
  {
		final Tip tip = new Tip(this, R.layout.tip);
		Button cancel = (Button) tip.mDialog.findViewById(R.id.cancel);
		Button Ok = (Button) tip.mDialog.findViewById(R.id.OK);
		final EditText pass = (EditText) tip.mDialog
				.findViewById(R.id.passWord);
		final EditText passConfirm = (EditText) tip.mDialog
				.findViewById(R.id.repassWord);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tip.dismiss();
			}
		});

        Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String passStr = pass.getEditableText().toString();
				String passStrConfirm = passConfirm.getEditableText()
						.toString();
				// The checks run in order: empty, then a length from 6 to 10 characters inclusive,
				// then a match with the confirmation field. Only the first failure is shown.
				if (StringUtil.isEmpty(passStr)) {
					Prompt.toast(SettingsActivity.this, "密码不能为空");
					
				} else if (passStr.length() < 6 || passStr.length() > 10) {
					Prompt.toast(SettingsActivity.this, "密码长度不合规范");
					
				} else if (!passStr.equals(passStrConfirm)) {
					Prompt.toast(SettingsActivity.this, "密码确认不一致");
					
				} else {
					OpenAPI.modifyPassword(LoginController.getUserInfo()
							.getAccount(), passStr, SettingsActivity.this,
							new CallBack() {
								@Override
								public void onSuccess(String result) 
								{
									// Only after the request succeeds are the new password stored
									// in the user info and saved, and the dialog closed.
									Prompt.toast(SettingsActivity.this,"密码修改请求成功，为保障您的信息安全请根据短信确认！");	
									LoginController.getUserInfo().setPassword(passStr);
									LoginController.saveUserInfo();
									tip.dismiss();
								}
								
				                @Override
				                public void onFailure(String message) {
				                    super.onFailure(message);
				                    try {
				                        // The failure message is expected to be JSON with a
				                        // "Message" field. If it does not parse, nothing is shown
				                        // to the user.
				                        JSONObject json = new JSONObject(message);
				                        String error = json.getString("Message");
				                        Prompt.toast(SettingsActivity.this, error);
				                    } catch (JSONException e) {
				                        e.printStackTrace();
				                    }
				                }

								@Override
				                public void onHTTPException(String message) {
				                    super.onHTTPException(message);
									// The dialog stays open in this and the other failure
									// callbacks, so the user can try again.
									Prompt.toast(SettingsActivity.this, "密码修改失败，网络错误");									
				                }

				                @Override
				                public void onUnLogin(String message) {
				                    super.onUnLogin(message);
									Prompt.toast(SettingsActivity.this, "密码修改失败");
				                }

				                @Override
				                public void onUnSIM(String message) {
				                    super.onUnSIM(message);
									Prompt.toast(SettingsActivity.this, "没有SIM卡，密码修改失败");
				                }

				                @Override
				                public void onWhiteListFinished(String message) {
				                    super.onWhiteListFinished(message);
									Prompt.toast(SettingsActivity.this, "密码修改失败");
				                }
							});
				}

			}
		});
		tip.show();

	}
    
    /**
     * Shared by every row in sItemIds; the handler is chosen by the clicked view's id.
     */
    private View.OnClickListener ItermsListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.layout_upload_pic_quality:
            	onSetUploadQuality();
            	break;
            case R.id.layout_camera_effect:
            	onSetCameraEffect();
            	break;
            case R.id.layout_recomment_tuita:
                onStartRecommentTuita();
                break;
            case R.id.layout_remind_check_interval:
                onSetRemindCheckInterval();
                break;
            case R.id.layout_bind_twitter:
                onBindTwitter();
                break;
            case R.id.layout_recommend:
                onRecommend();
                break;
            case R.id.layout_modify_password:
            	 onModifyPassword();
                break;
            case R.id.layout_clear_cache:
                onClearCache();
                break;
            case R.id.layout_discover_order:
                onSetDiscoverOrder();
                break;
            case R.id.layout_about_version:
                // Shows the application name and its current version number in an alert.
                Prompt.alert(SettingsActivity.this, TuitaApplication.getName(), "当前版本号："+TuitaApplication.getVersion());
                break;
            
            }
        }
    };
}
