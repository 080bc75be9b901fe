/*
 * Provides static actions that activities call with themselves as the context: moving to other
 * screens, confirming exit and logout, checking for and downloading updates, logging in with an
 * account-activation step, picking a theme, uploading crash logs and opening outside links.
 * Power-save mode is shared static state, and setSaveMode pushes each change to every PowerSavable
 * added through registerPowerSavable. An update runs from checkUpdate, then downloadAndInstall on
 * a newer version. The login flows give LoginController a callback, then either open
 * MultiTableActivity or ask for a nickname through TuitaAPI.activateBlog before onAfterActivate
 * picks the next screen. The update and forced-logout prompts use TuitaApplication's current or
 * last activity, not a passed one.
 */
package com.quararex.tuita.cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.activity.BindTwitterActivity;
import com.quararex.tuita.activity.FeedBackActivity;
import com.quararex.tuita.activity.LoginActivity;
import com.quararex.tuita.activity.MultiTableActivity;
import com.quararex.tuita.activity.PhotoActivity;
import com.quararex.tuita.activity.RecommendListActivity;
import com.quararex.tuita.activity.SettingsActivity;
import com.quararex.tuita.activity.TextActivity;
import com.quararex.tuita.controller.AppInfoManager;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UncaughtExceptionController;
import com.quararex.tuita.controller.UpdateController;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.listener.ThemeChangeListener;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.SimpleProgressDialog;
import com.quararex.util.NetUtil;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * All members are static, so registrations and the save-mode flag are shared by every caller in
 * the process and live until they are explicitly unregistered or the process ends.
 */
public class TuitaCommand {

    /**
     * Current power-save state. It is read through isSaveMode and changed only by setSaveMode,
     * which also notifies the registered listeners; assigning it directly would skip them.
     */
    private static boolean sSaveMode = false;

    /**
     * Listeners told about every save-mode change. A HashSet keeps at most one entry per listener
     * and gives no ordering guarantee, so listeners must not depend on being notified before or
     * after each other.
     */
    private static Set<PowerSavable> sPowerSavables = new HashSet<PowerSavable>();

    /**
     * Holds Refreshable registrations. Like the power-save set, it is keyed by equals/hashCode, so
     * registering the same object twice keeps one entry.
     */
    private static Set<Refreshable> sRefreshables = new HashSet<Refreshable>();

    /**
     * Returns true only when the listener was not already registered; a second registration of the
     * same object returns false and changes nothing.
     */
    public static boolean registerPowerSavable(PowerSavable ps) {
        return sPowerSavables.add(ps);
    }

    /**
     * Returns true only if the listener was present. Callers should unregister when their screen
     * goes away, since the static set otherwise keeps a reference to it.
     */
    public static boolean unregisterPowerSavable(PowerSavable ps) {
        return sPowerSavables.remove(ps);
    }

    /**
     * Same contract as registerPowerSavable: false means the object was already in the set.
     */
    public static boolean registerRefreshable(Refreshable rs) {
        return sRefreshables.add(rs);
    }

    public static boolean unregisterRefreshable(Refreshable rs) {
        return sRefreshables.remove(rs);
    }

    public static boolean isSaveMode() {
        return sSaveMode;
    }

    /**
     * The flag is stored before the loop, so a listener that calls isSaveMode from savePower sees
     * the new value. Each listener gets the same boolean, for example true after onSavePower
     * toggles from false.
     */
    public static void setSaveMode(boolean save) {
        sSaveMode = save;
        for (PowerSavable ps : sPowerSavables) {
            ps.savePower(sSaveMode);
        }
    }

    public static void onRecommend(final Activity act) {
                // The extra "mod" is set to "dash", the same value the login flows pass to
                // MultiTableActivity.
                Intent intent = new Intent(act, RecommendListActivity.class);
                intent.putExtra("mod", "dash");
                act.startActivity(intent);
    }

    public static void onCheckUpdate(final Activity act) {
        // Passing manual = true makes checkUpdate report every outcome to the user, including "no
        // update", and ignore any earlier choice to skip a version.
        checkUpdate(act, true);
    }

    public static void onRefresh(final Activity act) {
        // Only activities that implement Refreshable react; any other activity is silently left as
        // it is. The argument passed to refresh is always false here.
        if (act instanceof Refreshable) {
            Refreshable rf = (Refreshable) act;
            rf.refresh(false);
        }
    }

    public static void onExit(final Activity act) {
        // The dialog is built on the caller. Only the positive button leaves the app; the negative
        // button just closes the dialog.
        new AlertDialog.Builder(act).setMessage("确定要退出吗?").setTitle("提示").setPositiveButton("确认",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 先回到桌面，再退出程序
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // The HOME category makes ACTION_MAIN resolve to the launcher. The
                            // user therefore lands on the home screen before
                            // TuitaApplication.exit(0) ends the app.
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(intent);
                        
                            TuitaApplication.exit(0);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public static void onSendWord(final Activity act) {
        // When the caller already is the text composer, nothing is started, so repeated menu taps
        // do not stack copies of the same screen.
        if (!(act instanceof TextActivity)) {
            Intent intent = new Intent();
            intent.setClass(act, TextActivity.class);
            act.startActivity(intent);
        }

    }

    public static void onSendPicture(final Activity act) {
        // Same guard as onSendWord: the photo screen is started only from other activities.
        if (!(act instanceof PhotoActivity)) {
            Intent intent = new Intent();
            intent.setClass(act, PhotoActivity.class);
            act.startActivity(intent);
        }

    }

    public static void doLogout(Activity act) {
        // The callback overrides nothing, so the outcome of the logout is not waited on. The login
        // screen opens right away, and the caller is finished so Back does not return to a
        // logged-out screen.
        LoginController.logout(act, new LoginController.Callback() {
        });
        Intent intent = new Intent();
        intent.setClass(act, LoginActivity.class);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * 提示需要重新登录，确认或取消后注销
     */
    public static void onNeedLogout(final Activity act, String error) {
        // The dialog needs a window, so with no current activity the method returns without
        // prompting and without logging out.
        if (TuitaApplication.getCurrentActivity() == null) {
            return;
        }
        // The dialog shows on whichever activity is current, which can differ from act. The logout
        // and finish still apply to act. The error text becomes the dialog title.
        new AlertDialog.Builder(TuitaApplication.getCurrentActivity()).setTitle(error)
                .setMessage("需要重新登录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doLogout(act);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        dialog.dismiss();
                        doLogout(act);
                    }
                }).create().show();
    }

    public static void onLogout(final Activity act) {
        // Unlike onNeedLogout, this confirmation is optional: the negative button closes the
        // dialog and keeps the session.
        new AlertDialog.Builder(act).setMessage("确认注销吗").setTitle("注销").setPositiveButton(
            "确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doLogout(act);

                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public static void onSavePower(Activity act) {
        // Toggles through setSaveMode so listeners are notified. For example, false becomes true
        // and every registered PowerSavable receives savePower(true).
        setSaveMode(!sSaveMode);
    }

    public static void onAbout(final Activity act) {
        // Shows the app name as the title and the version string after a fixed label.
        Prompt.alert(act, TuitaApplication.getName(), "当前版本号：" + TuitaApplication.getVersion());
    }

    public static void onSettings(Activity act) {
        Intent i = new Intent(act, SettingsActivity.class);
        act.startActivity(i);
    }

    public static void onFeedback(Activity act) {
        Intent i = new Intent(act, FeedBackActivity.class);
        // The extra "type" is fixed to 1 for this entry point.
        i.putExtra("type", 1);
        act.startActivity(i);
    }

    /**
     * The manual flag decides what the user sees. On a manual check every result gets an alert and
     * ignored versions are offered again. On an automatic check (manual false), only a version the
     * user has not ignored raises a prompt, and failures stay silent.
     */
    public static void checkUpdate(final Context ctx, final boolean manual) {
        // The download is written to storage, so the check does not run at all when the SD card is
        // not mounted. Only a manual check says why.
        if (!PhoneUtil.isSdcardMounted()) {
            if (manual) {
                Prompt.alert(TuitaApplication.getCurrentActivity(), "检查更新", "请检查你的SD卡或存储空间");
            }
            return;
        }
        UpdateController.check(ctx, new UpdateController.CheckCallback() {

            @Override
            public void onUpdated() {
                // Each outcome clears the controller's stored task first, so a later checkUpdate
                // is not tied to this finished check.
                UpdateController.setUpdataTask(null);
                if (manual) {
                    Prompt.alert(TuitaApplication.getCurrentActivity(), "检查更新", "无更新版本");
                }
            }

            @Override
            public void onOutdated(final String newVersion, String url, final String msg, final boolean forceUpgrade) {
                UpdateController.setUpdataTask(null);
                // Worked case: an automatic check finds a version the user declined before.
                // getUpdateIgnored returns true and manual is false, so nothing is shown. A manual
                // check of the same version still reaches the prompt because manual short-circuits
                // the test.
                if (manual || !UserSettingManager.getUpdateIgnored(newVersion)) {
                    final String apkPath = TuitaApplication.getApkPath();
                    // A forced upgrade skips the question and downloads at once, even when no
                    // activity is current. downloadAndInstall then runs without its progress
                    // dialog.
                    if (forceUpgrade) {
                        downloadAndInstall(ctx, apkPath);
                    } else {
                        Activity act = TuitaApplication.getCurrentActivity();
                        // Without a current activity, a non-forced update is not offered and not
                        // marked ignored, so the next check can offer it again.
                        if (act != null) {
                            new AlertDialog.Builder(act).setMessage("检测到最新版本是否更新\n" + msg).setTitle("版本更新")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            downloadAndInstall(ctx, apkPath);
                                        }
                                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Choosing no stores the ignore flag for this exact
                                            // version string only. A newer version later is
                                            // offered again on automatic checks.
                                            UserSettingManager.setUpdateIgnored(newVersion, true);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                            // 取消对话框时忽略此版本
                                            UserSettingManager.setUpdateIgnored(newVersion, true);
                                            // Cancelling marks the version ignored before
                                            // dismissing, so Back counts the same as choosing no.
                                            arg0.dismiss();

                                        }
                                    }).create().show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(final String msg) {
                UpdateController.setUpdataTask(null);
                // Automatic checks fail silently; only a manual check shows the failure alert.
                if (manual) {
                    Prompt.alert(TuitaApplication.getCurrentActivity(), "检查更新", "检查更新失败");
                }
            }

        });
    }

    protected static void downloadAndInstall(final Context ctx, final String apkPath) {
        // The dialog is optional: it stays null when no activity is current. Every callback below
        // tests it before use, while the notification is updated either way.
        ProgressDialog dlg = null;
        Activity act = TuitaApplication.getCurrentActivity();
        if (act != null) {
            dlg = new SimpleProgressDialog(act);
            dlg.setTitle("推他更新中....");
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.setIcon(R.drawable.logo);
            dlg.setIndeterminate(false);
            // Not cancelable, so Back cannot hide the dialog while the download keeps running.
            dlg.setCancelable(false);
            dlg.show();
        }
        // Copied into a final variable so the anonymous callback can capture it; dlg itself is
        // reassigned above.
        final ProgressDialog downloadDlg = dlg;
        UpdateController.download(ctx, apkPath, new UpdateController.DownloadCallback() {
            @Override
            public void onFailure(String msg) {
                if (downloadDlg != null)
                    downloadDlg.dismiss();
                // The controller's message is shown as the alert text. The download notification
                // is then switched off with false.
                Prompt.alert(TuitaApplication.getCurrentActivity(), "更新失败", msg);
                SystemNotifier.showDownloadUpdateNotification(false);
            }

            @Override
            public void onProgress(long curr, long total) {
                // Dividing as float before scaling keeps the fraction. For example, curr 512 of
                // total 2048 gives 0.25 * 100 = 25. Integer division would give 0 until the very
                // end.
                int progress = (int) ((float) curr / total * 100);
                if (downloadDlg != null) {
                    downloadDlg.setProgress(progress);
                }
                SystemNotifier.updateDownloadUpdateNotification(progress);

            }

            @Override
            public void onSuccess(String apkPath) {
                if (downloadDlg != null)
                    downloadDlg.dismiss();

                // The progress notification is turned off before the install prompt, as in the
                // failure path.
                SystemNotifier.showDownloadUpdateNotification(false);

                SystemUtil.activate(ctx);

                // new Handler() binds to the looper of the thread running this callback. The
                // prompt appears about 1000 ms later on the last activity rather than the current
                // one.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Activity act = TuitaApplication.getLastActivity();
                        if (act != null) {
                            // Not cancelable, so the only way out is the button: it starts the
                            // installer for the downloaded file, then exits the app with code 0.
                            new AlertDialog.Builder(act).setMessage("下载成功请继续安装！").setTitle("更新成功").setCancelable(
                                false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the path reported by the download, which shadows the
                                    // apkPath originally requested in downloadAndInstall.
                                    SystemUtil.installApk(ctx, apkPath);
                                    dialog.dismiss();
                                    TuitaApplication.exit(0);
                                }
                            }).create().show();
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Decides the start screen. An auto-login (or a stored last-login count) triggers
     * LoginController.autoLogin; otherwise the user goes straight to MultiTableActivity in
     * "discover" mode and the caller is finished.
     */
    public static void checkAutoLogin(final ActivityBase act) {
        
        // The returned value is discarded; the condition below calls getLastLoginCount again.
        AppInfoManager.getLastLoginCount();
        
        // Either test alone is enough. A non-empty last-login count starts the auto-login even
        // when isAutoLogin returns false.
        if (LoginController.isAutoLogin(act) || !TextUtils.isEmpty(AppInfoManager.getLastLoginCount())) {
            // Created but not shown here; onProgress shows it at value 10 and dismisses it at 11.
            final ProgressDialog loginProgressDlg = new ProgressDialog(act);
            loginProgressDlg.setMessage("登录中.....");
            LoginController.autoLogin(act, new LoginController.Callback() {
                @Override
                public void onSuccess(String sdid, String sessionId) {

                    // An activated account refreshes its session and goes to the dashboard.
                    // Otherwise a nickname must be set through activateBlog before the app can
                    // continue.
                    if (LoginController.getUserInfo().isActivated()) {

                        LoginController.updateSession();
                        Intent intent = new Intent(act, MultiTableActivity.class);
                        intent.putExtra("mod", "dash");
                        act.startActivity(intent);
                        act.finish();
                    }
                    else {

                        // The nickname dialog uses a custom layout whose own button does the
                        // submitting; the AlertDialog has no buttons of its own.
                        View layoutNick = LayoutInflater.from(act).inflate(R.layout.dialog_edit_nick, null);
                        final EditText editNick = (EditText) layoutNick.findViewById(R.id.text_edit);
                        Button btnOk = (Button) layoutNick.findViewById(R.id.btn_ok);

                        final AlertDialog dlgEditNick = new AlertDialog.Builder(act).setTitle("请输入昵称激活推他").setIcon(
                            android.R.drawable.ic_dialog_info).setView(layoutNick).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of activation logs out and hands control back to the
                                // caller through onNewLogin, instead of leaving a half-activated
                                // session.
                                LoginController.logout(act, new LoginController.Callback() {
                                });
                                dialog.dismiss();
                                act.onNewLogin(act);
                            }
                        }).create();

                        dlgEditNick.show();

                        // The listener is attached after show. Because the button lives in the
                        // custom view, an empty nickname only shows a toast and keeps the dialog
                        // open.
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String nick = editNick.getText().toString().trim();
                                // The nickname was trimmed above, so input made only of spaces is
                                // also rejected.
                                if (StringUtil.isEmpty(nick)) {
                                    Prompt.toast(act, "昵称不能为空");
                                    return;
                                }

                                TuitaAPI.activateBlog(nick, new RPC.Callback() {
                                    @Override
                                    public void onSuccess(JSONObject res) {
                                        dlgEditNick.dismiss();
                                        // The nickname is stored as the blog title and saved
                                        // locally before onAfterActivate opens the next screen.
                                        // The caller finishes so Back does not return to the start
                                        // screen.
                                        LoginController.getUserInfo().setBlogTitle(nick);
                                        LoginController.saveUserInfo();
                                        onAfterActivate(act);
                                        act.finish();
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        dlgEditNick.dismiss();
                                        // Stays empty when the failure message is not JSON or has
                                        // no "error" key, so the dialog below may show only its
                                        // title.
                                        String error = "";
                                        try {
                                            JSONObject json = new JSONObject(msg);
                                            error = json.getString("error");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // A failed activation logs out. Both the button and Back
                                        // then lead to LoginActivity and finish the caller, so the
                                        // user cannot continue with an inactive account.
                                        LoginController.logout(act, new LoginController.Callback() {
                                        });
                                        new AlertDialog.Builder(act).setTitle("激活失败").setMessage(error).setPositiveButton(
                                            "确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(act, LoginActivity.class);
                                                    act.startActivity(intent);
                                                    act.finish();

                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {

                                                dialog.dismiss();
                                                Intent intent = new Intent(act, LoginActivity.class);
                                                act.startActivity(intent);
                                                act.finish();
                                            }
                                        }).create().show();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onCancelled() {
                    // A cancelled auto-login falls back to the caller's new-login handling. An
                    // error log tagged "relogin" is also posted with the text from
                    // UncaughtExceptionController appended and no callback.
                    act.onNewLogin(act);
                    String msg = UncaughtExceptionController.thorowException();
                    TuitaAPI.postErroLog("relogin", "client_erro autoLogin cancel"+msg, null);
                }

                @Override
                public void onFailure(String msg) {
                    // Failure handling is left to the activity, which receives the raw message.
                    act.onLoginFailed(act, msg);
                }

                @Override
                public void onProgress(int progress) {
                    // Only the values 10 and 11 are acted on here: 10 shows the login dialog and
                    // 11 dismisses it.
                    if (progress == 10) {
                        loginProgressDlg.show();
                    }
                    if (progress == 11) {
                        loginProgressDlg.dismiss();
                    }
                }

            });
        }
        else {
            Intent intent = new Intent(act, MultiTableActivity.class);
            intent.putExtra("mod", "discover");
            act.startActivity(intent);
            act.finish();
        }
    }

    /**
     * Blank credentials are rejected with a toast before any request. The progress dialog is shown
     * before calling login and is closed on every outcome, including the case where login refuses
     * to start.
     */
    public static void doLogin(final ActivityBase act, final String account, final String password) {

        if (StringUtil.isEmpty(account)) {
            Prompt.toast(act, "用户名不能为空");
            return;
        }
        if (StringUtil.isEmpty(password)) {
            Prompt.toast(act, "密码不能为空");
            return;
        }
        final ProgressDialog loginPg = new ProgressDialog(act);
        loginPg.setMessage("登录中.....");
        loginPg.show();
        // login returns false when it does not start. That result is handled right after the
        // callback below.
        if (!LoginController.login(account, password, true, act, new LoginController.Callback() {
            @Override
            public void onCancelled() {
                if (loginPg != null) {
                    loginPg.dismiss();
                }
            }

            @Override
            public void onFailure(String msg) {
                if (loginPg != null) {
                    loginPg.dismiss();
                }
                String strError;
                try {
                    JSONObject json = new JSONObject(msg);
                    // The server's "Message" field is shown to the user. For a body with "Message"
                    // set to an empty string, or a body that is not JSON or lacks the key, the
                    // network-check hint is shown instead.
                    strError = json.getString("Message");
                    if (StringUtil.isEmpty(strError)) {
                        strError = "请检查你的网络连接后再试";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    strError = "请检查你的网络连接后再试";
                }
                Prompt.alert(act, "登录失败", strError);
            }

            @Override
            public void onProgress(int progress) {
                // Dismisses at progress 11, like checkAutoLogin, but never reshows. The dialog was
                // already shown before the request.
                if (progress == 11) {
                    if (loginPg != null) {
                        loginPg.dismiss();
                    }
                }
            }

            @Override
            public void onSuccess(String sessionID, String AuthID) {

                if (LoginController.getUserInfo().isActivated()) {

                    if (loginPg != null) {
                        loginPg.dismiss();
                    }
                    Intent intent = new Intent(act, MultiTableActivity.class);
                    intent.putExtra("mod", "dash");
                    act.startActivity(intent);
                    act.finish();
                }
                else {
                    // The same dialog object is reused later during activation with a different
                    // message, so it is only dismissed here, not discarded.
                    if (loginPg != null) {
                        loginPg.dismiss();
                    }
                    View layoutNick = LayoutInflater.from(act).inflate(R.layout.dialog_edit_nick, null);
                    final EditText editNick = (EditText) layoutNick.findViewById(R.id.text_edit);
                    Button btnOk = (Button) layoutNick.findViewById(R.id.btn_ok);

                    final AlertDialog dlgEditNick = new AlertDialog.Builder(act).setTitle("请输入昵称激活推他").setIcon(
                        android.R.drawable.ic_dialog_info).setView(layoutNick).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Unlike checkAutoLogin, cancelling here logs out and leaves the user on
                        // the current screen to try again; no navigation happens.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            LoginController.logout(act, new LoginController.Callback() {
                            });
                        }
                    }).create();

                    dlgEditNick.show();

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String nick = editNick.getText().toString().trim();
                            if (StringUtil.isEmpty(nick)) {
                                Prompt.toast(act, "昵称不能为空");
                                return;
                            }
                            // Reuses the login progress dialog to block input while activateBlog
                            // runs.
                            loginPg.setMessage("账号激活中.....");
                            loginPg.show();

                            TuitaAPI.activateBlog(nick, new RPC.Callback() {
                                @Override
                                public void onSuccess(JSONObject res) {
                                    if (loginPg != null) {
                                        loginPg.dismiss();
                                    }
                                    dlgEditNick.dismiss();
                                    LoginController.getUserInfo().setBlogTitle(nick);
                                    LoginController.saveUserInfo();
                                    onAfterActivate(act);
                                    act.finish();
                                }

                                @Override
                                public void onCancelled() {
                                    if (loginPg != null) {
                                        loginPg.dismiss();
                                    }
                                }

                                @Override
                                public void onFailure(String msg) {
                                    if (loginPg != null) {
                                        loginPg.dismiss();
                                    }
                                    // Both dialogs are closed and the session is logged out. The
                                    // failure is shown as a toast with the server's "error" text,
                                    // which is empty when the body cannot be parsed.
                                    dlgEditNick.dismiss();
                                    String error = "";
                                    try {
                                        JSONObject json = new JSONObject(msg);
                                        error = json.getString("error");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LoginController.logout(act, new LoginController.Callback() {
                                    });

                                    Prompt.toast(act, "激活失败:" + error);
                                }
                            });
                        }
                    });
                }
            }

        })) {
            loginPg.dismiss(); // another login is running
        }
    }

    /**
     * Like doLogin, but the nickname is given up front, so an inactive account is activated
     * without a prompt. The result of LoginController.login is not checked here.
     */
    public static void doLoginAndActivate(final Activity act, final String account, 
                                          final String password, final String nickname) {

        if (StringUtil.isEmpty(account)) {
            Prompt.toast(act, "用户名不能为空");
            return;
        }
        if (StringUtil.isEmpty(password)) {
            Prompt.toast(act, "密码不能为空");
            return;
        }
        
        // Created without a message; onProgress sets the text and shows it at value 10 and
        // dismisses it at 11.
        final ProgressDialog loginPg = new ProgressDialog(act);
        LoginController.login(account, password, true, act, new LoginController.Callback() {
            @Override
            public void onCancelled() {
               loginPg.dismiss();
            }

            @Override
            public void onFailure(String msg) {
                String strError;
                try {
                    JSONObject json = new JSONObject(msg);
                    strError = json.getString("Message");
                    if (StringUtil.isEmpty(strError)) {
                        strError = "请检查你的网络连接后再试";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    strError = "请检查你的网络连接后再试";
                }
                Prompt.alert(act, "登录失败", strError);
            }

            @Override
            public void onProgress(int progress) {
                if (progress == 11) {
                    loginPg.dismiss();
                }
                if(progress == 10){
                    loginPg.setMessage("登录中.....");
                    loginPg.show();
                }
            }

            @Override
            public void onSuccess(String sessionID, String AuthID) {

                if (LoginController.getUserInfo().isActivated()) {
                    Intent intent = new Intent(act, MultiTableActivity.class);
                    intent.putExtra("mod", "dash");
                    act.startActivity(intent);
                    act.finish();
                }
                else {
                    // Activation uses the caller's nickname unchanged; no emptiness check is made
                    // on it here.
                    TuitaAPI.activateBlog(nickname, new RPC.Callback() {
                        @Override
                        public void onSuccess(JSONObject res) {
                            LoginController.getUserInfo().setBlogTitle(nickname);
                            LoginController.saveUserInfo();
                            onAfterActivate(act);
                            act.finish();
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(String msg) {
                            String error = "";
                            try {
                                JSONObject json = new JSONObject(msg);
                                error = json.getString("error");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // On activation failure the session is logged out and a dialog shows
                            // the "error" text. Unlike checkAutoLogin, both dismissal paths leave
                            // the caller where it is.
                            LoginController.logout(act, new LoginController.Callback() {
                            });
                            new AlertDialog.Builder(act).setTitle("激活失败").setMessage(error).setPositiveButton(
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    dialog.dismiss();
                                }
                            }).create().show();
                        }
                    });
                }
            }

        });
    }

    /**
     * Picks the first screen after a successful activation, based on TuitaApplication's recommend
     * setting.
     */
    public static void onAfterActivate(Activity act) {
        if (TuitaApplication.getShowRecommend()) {
            Intent intent = new Intent(act, RecommendListActivity.class);
            act.startActivity(intent);
        }
        else {
            Intent intent = new Intent(act, BindTwitterActivity.class);
            // The extra "fail_abort" is set to false when BindTwitterActivity is started from
            // here.
            intent.putExtra("fail_abort", false);
            act.startActivity(intent);
        }
    }

    /**
     * Shows the available themes as a single-choice list with the saved theme preselected; picking
     * one applies it through ThemeChangeListener and closes the list. Both branches return true.
     */
    public static boolean ThemeChangeEvent(Context ctx) {
        final String[] selectTexts = TuitaApplication.getThemes();
        int defaultIndex = UserSettingManager.getTheme();
        // With an empty theme list no dialog is built; a toast says theme switching is
        // unsupported.
        if (selectTexts.length > 0) {
            new AlertDialog.Builder(ctx).setSingleChoiceItems(selectTexts, defaultIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeChangeListener.ChangeTheme(which);
                        dialog.dismiss();
                    }

                }).create().show();
        }
        else {
            Prompt.toast(ctx, "当前版本不支持皮肤更换");
            return true;
        }

        return true;
    }

    /**
     * 提交错误日志信息
     */
    public static void posLog(Context ctx) {
        // Log collection is skipped when either of these kernel logger entries exists. It runs
        // only when both are absent.
        File fEnable = new File("/sys/kernel/logger/log_main/enable");
        boolean bEnable = fEnable.exists();
        File fPriority = new File("/sys/kernel/logger/log_main/priority");
        boolean bPriority = fPriority.exists();
        if (!bEnable && !bPriority) {
            String log = SystemUtil.CatchLogError(ctx);
            // Nothing is posted for an empty log. Otherwise the user's sdid is appended after
            // ":sdid:" so the report can be matched to an account.
            if (!TextUtils.isEmpty(log)) {
                if (log.length() > 0)
                    log = log + ":sdid:" + LoginController.getUserInfo().getSdid();
                TuitaAPI.postErroLog("CrashError", log, new RPC.Callback() {

                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                    }

                    @Override
                    public void onFailure(String msg) {
                        super.onFailure(msg);
                    }

                    @Override
                    public void onSuccess(JSONObject res) {
                        try {
                            // After a successful upload the logcat buffer is cleared with "logcat
                            // -c", so the same lines are not collected and sent again. An
                            // IOException from exec is only printed.
                            Runtime.getRuntime().exec("logcat -c");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        super.onSuccess(res);
                    }
                });
            }
        }

    }
    
    public static boolean isNetAvaible(Context mActivity){
        // True when either the mobile or the Wi-Fi connection reports connected; false when
        // neither does.
        return NetUtil.isMobileConnected(mActivity) || NetUtil.isWifiConnected(mActivity);
    }

    /**
     * Opens a link followed in a page in the browser unless it is one of the app's own pages (on
     * its server or in its assets), so that no outside page loads where the page bridge (jsUse)
     * is. Returns whether it did.
     */
    public static boolean openOutside(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        // Only http and https links are compared by host. Other schemes, such as mailto, are never
        // treated as the app's own pages.
        boolean web = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        if (url.startsWith("file:///android_asset/")
                || (web && Uri.parse(TuitaApplication.getServerUrl()).getHost().equalsIgnoreCase(uri.getHost()))) {
            return false;
        }
        // With no app to handle the link, the exception is printed but the method still returns
        // true, so the caller treats the link as handled.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

}
