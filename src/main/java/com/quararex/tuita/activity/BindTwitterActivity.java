/*
 * Lets the user bind or unbind four external sites and shows each site's state on its button.
 * updateBindStatus fetches the bound flags from TuitaAPI.getSyncBinded and stores them in the
 * mBind* fields. Each button's click handler reads its flag to choose onBind or onUnbind. onBind
 * fetches a bind URL and opens it in BindPageActivity with the login token as a cookie, and
 * onActivityResult treats result code 1 as success and refreshes the status. The status is
 * refreshed in onCreate, on every onResume and after a successful bind or unbind; FAIL_ABORT
 * decides whether a failed first load closes the screen.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;

import org.json.JSONException;
import org.json.JSONObject;

public class BindTwitterActivity extends ActivityBase {

    /**
     * Intent extra read in onCreate with a default of true, so unless the caller passes false, a
     * failed or cancelled first status load ends the activity.
     */
    public final static String FAIL_ABORT = "fail_abort";

    /**
     * One request code per site so onActivityResult can tell which bind page returned; all four
     * are handled the same way.
     */
    private static final int REQUEST_CODE_BIND_SINA = 1;
    private static final int REQUEST_CODE_BIND_TENCENT = 2;
    private static final int REQUEST_CODE_BIND_QZONE = 3;
    private static final int REQUEST_CODE_BIND_RENREN = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMenu(false);
        setContentView(R.layout.activity_bind_twitter);
        mBtnBindSina = (Button) findViewById(R.id.btn_bind_twitter_sina);
        mBtnBindTencent = (Button) findViewById(R.id.btn_bind_twitter_tencent);
        mBtnBindQzone = (Button) findViewById(R.id.btn_bind_twitter_Qzone);
        mBtnBindRenren = (Button) findViewById(R.id.btn_bind_twitter_Renren);
        // Each button toggles on its cached flag: false starts binding, true unbinds. The flags
        // stay false until a status load succeeds, so a click before that always goes to onBind.
        mBtnBindSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBindSina) {
                    onBind(TuitaAPI.SITE_SINA, REQUEST_CODE_BIND_SINA);
                } else {
                    onUnbind(TuitaAPI.SITE_SINA);
                }
            }
        });
        mBtnBindTencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBindTencent) {
                    onBind(TuitaAPI.SITE_TENCENT, REQUEST_CODE_BIND_TENCENT);
                } else {
                    onUnbind(TuitaAPI.SITE_TENCENT);
                }
            }
        });
        mBtnBindQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBindQzone) {
                    onBind(TuitaAPI.SITE_QZONE, REQUEST_CODE_BIND_QZONE);
                } else {
                    onUnbind(TuitaAPI.SITE_QZONE);
                }
            }
        });
        mBtnBindRenren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBindRenren) {
                    onBind(TuitaAPI.SITE_RENREN, REQUEST_CODE_BIND_RENREN);
                } else {
                    onUnbind(TuitaAPI.SITE_RENREN);
                }
            }

        });
        findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOk();
            }
        });

        // 如果更新绑定信息失败，不允许进入本界面
        boolean failAbort = getIntent().getBooleanExtra(FAIL_ABORT, true);
        // This first load may close the activity on failure; onResume, which runs right after
        // onCreate, starts a second load with failAbort false.
        updateBindStatus(true, failAbort);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 1 comes from BindPageActivity's close callback through setResult. Any other
        // code, including RESULT_CANCELED (0) when the user backs out of the page, gets the
        // failure toast and no refresh.
        if (requestCode == REQUEST_CODE_BIND_SINA) {
            if (resultCode == 1) {
                Prompt.toast(BindTwitterActivity.this, "绑定成功");
                updateBindStatus(true, false);
            } else {
                Prompt.toast(BindTwitterActivity.this, "绑定失败");
            }
        } else if (requestCode == REQUEST_CODE_BIND_TENCENT) {

            if (resultCode == 1) {
                Prompt.toast(BindTwitterActivity.this, "绑定成功");
                updateBindStatus(true, false);
            } else {
                Prompt.toast(BindTwitterActivity.this, "绑定失败");
            }
        } else if (requestCode == REQUEST_CODE_BIND_QZONE) {

            if (resultCode == 1) {
                Prompt.toast(BindTwitterActivity.this, "绑定成功");
                updateBindStatus(true, false);
            } else {
                Prompt.toast(BindTwitterActivity.this, "绑定失败");
            }
        } else if (requestCode == REQUEST_CODE_BIND_RENREN) {
            if (resultCode == 1) {
                Prompt.toast(BindTwitterActivity.this, "绑定成功");
                updateBindStatus(true, false);
            } else {
                Prompt.toast(BindTwitterActivity.this, "绑定失败");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a cancellable progress dialog while the bind URL is requested; cancelling the dialog
     * cancels the RPC task, whose onCancelled then dismisses the dialog. On success the URL is the
     * "data" string of the response.
     */
    void onBind(String site, int requestCode) {
        final ProgressDialog pg = new ProgressDialog(BindTwitterActivity.this);
        pg.setTitle("获取绑定地址");
        final RPC.RPCTask getUrl = TuitaAPI.getSyncUrl(site, new RPC.Callback() {
            @Override
            public void onCancelled() {
                super.onCancelled();
                pg.dismiss();
            }

            @Override
            public void onFailure(String description) {
                super.onFailure(description);
                Prompt.toast(BindTwitterActivity.this, "获取绑定地址失败");
                pg.dismiss();
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                pg.dismiss();

                String url = null;
                try {
                    url = data.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Prompt.toast(BindTwitterActivity.this, "获取绑定地址失败");
                    return;
                }
                Intent bindIntent = new Intent(BindTwitterActivity.this, BindPageActivity.class);
                bindIntent.putExtra(BindPageActivity.Param.URL, url);
                // DEFAULT_BACK true makes the back key close the bind page instead of walking its
                // web history.
                bindIntent.putExtra(BindPageActivity.Param.DEFAULT_BACK, true);
                // The cookie JSON pairs the server URL with the login token, the shape
                // BindPageActivity parses. If building it fails the extra is null, and
                // BindPageActivity then skips the cookie step.
                String cookie = null;
                try {
                    JSONObject cjson = new JSONObject();
                    cjson.put("url", TuitaApplication.getServerUrl());
                    cjson.put("value", LoginController.getToken());
                    cookie = cjson.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bindIntent.putExtra(BindPageActivity.Param.COOKIE, cookie);
                startActivityForResult(bindIntent, requestCode);
            }

        });
        pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getUrl.cancel(true);
                dialog.dismiss();
            }
        });
        pg.show();
    }

    /**
     * Same dialog and cancel pattern as onBind. Only success reloads the status so the button
     * flips back; a failure just toasts and leaves every flag unchanged.
     */
    void onUnbind(String site) {
        final ProgressDialog pg = new ProgressDialog(BindTwitterActivity.this);
        pg.setTitle("解除绑定中");
        final RPC.RPCTask unbind = TuitaAPI.cancelSync(site, new RPC.Callback() {
            @Override
            public void onCancelled() {
                super.onCancelled();
                pg.dismiss();
            }

            @Override
            public void onFailure(String description) {
                super.onFailure(description);
                pg.dismiss();
                Prompt.toast(BindTwitterActivity.this, "解除绑定失败");
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                pg.dismiss();
                Prompt.toast(BindTwitterActivity.this, "解除绑定成功");
                updateBindStatus(true, false);
            }

        });
        pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                unbind.cancel(true);
                dialog.dismiss();
            }
        });
        pg.show();
    }

    @Override
    protected void onResume() {
        updateBindStatus(true, false);
        super.onResume();
    }

    /**
     * show decides whether the progress dialog appears. With failAbort true, a cancelled request
     * finishes the activity and a failed one shows a dialog that closes it; with false, a failure
     * only shows a toast.
     */
    void updateBindStatus(boolean show, final boolean failAbort) {
        final ProgressDialog pg = new ProgressDialog(BindTwitterActivity.this);
        pg.setTitle("更新绑定信息");
        final RPC.RPCTask getBinded = TuitaAPI.getSyncBinded(new RPC.Callback() {
            @Override
            public void onCancelled() {
                super.onCancelled();
                pg.dismiss();
                if (failAbort) {
                    finish();
                }
            }

            @Override
            public void onFailure(String description) {
                super.onFailure(description);
                pg.dismiss();
                onUpdateBindStatusFail(failAbort);
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                pg.dismiss();
                try {
                    // Expects {"data": {SITE_SINA: n, SITE_TENCENT: n, SITE_QZONE: n, SITE_RENREN:
                    // n}} where 1 means bound; for example SITE_QZONE 0 makes mBindQzone false.
                    // All four reads happen before any assignment, so a missing or non-integer key
                    // throws into the catch and leaves every flag and button as they were.
                    JSONObject sites = (JSONObject) data.get("data");
                    int sina = sites.getInt(TuitaAPI.SITE_SINA);
                    int tecent = sites.getInt(TuitaAPI.SITE_TENCENT);
                    int qzone = sites.getInt(TuitaAPI.SITE_QZONE);
                    int renren = sites.getInt(TuitaAPI.SITE_RENREN);
                    mBindSina = (sina == 1);
                    mBindTencent = (tecent == 1);
                    mBindQzone = (qzone == 1);
                    mBindRenren = (renren == 1);
                    // A bound site gets a white background, black text and the already_bind label;
                    // an unbound site gets a black background, white text and the bind label.
                    int black = getResources().getColor(R.color.black);
                    int white = getResources().getColor(R.color.white);
                    mBtnBindSina
                            .setBackgroundResource(mBindSina ? R.drawable.btn_bg_white
                                    : R.drawable.btn_bg_black);
                    mBtnBindSina.setText(mBindSina ? R.string.already_bind : R.string.bind);
                    mBtnBindSina.setTextColor(mBindSina ? black : white);
                    mBtnBindTencent.setText(mBindTencent ? R.string.already_bind : R.string.bind);
                    mBtnBindTencent.setBackgroundResource(mBindTencent ? R.drawable.btn_bg_white
                            : R.drawable.btn_bg_black);
                    mBtnBindTencent.setTextColor(mBindTencent ? black : white);
                    mBtnBindQzone.setBackgroundResource(mBindQzone ? R.drawable.btn_bg_white
                            : R.drawable.btn_bg_black);
                    mBtnBindQzone.setText(mBindQzone ? R.string.already_bind : R.string.bind);
                    mBtnBindQzone.setTextColor(mBindQzone ? black : white);
                    mBtnBindRenren.setText(mBindRenren ? R.string.already_bind : R.string.bind);
                    mBtnBindRenren.setBackgroundResource(mBindRenren ? R.drawable.btn_bg_white
                            : R.drawable.btn_bg_black);
                    mBtnBindRenren.setTextColor(mBindRenren ? black : white);
                } catch (Exception e) {
                    pg.dismiss();
                    e.printStackTrace();
                }
            }
        });
        // A null task means no request was started, which is handled like a failed request, and
        // the progress dialog is never shown.
        if (getBinded == null) {
            if (pg != null) {
                pg.dismiss();
            }
            onUpdateBindStatusFail(failAbort);
        } else {
            // Only cancels the task; the callback's onCancelled then dismisses the dialog and
            // applies failAbort.
            pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getBinded.cancel(true);
                }
            });
            if (show) {
                pg.show();
            }
        }
    }

    void onUpdateBindStatusFail(boolean abort) {
        // In abort mode both the OK button and a dialog cancel finish the activity, so the user
        // cannot stay on this screen; otherwise only a toast is shown.
        if (abort) {
            new AlertDialog.Builder(this).setTitle("绑定微博").setMessage("更新绑定信息失败")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create().show();
        } else {
            Prompt.toast(this, "更新绑定信息失败");
        }
    }

    void onOk() {
        // Finishes without calling setResult.
        finish();
    }

    void bindByUser() {
        View layoutDlg = LayoutInflater.from(this).inflate(R.layout.dialog_account_edit, null);
        final EditText editAccount = (EditText) layoutDlg.findViewById(R.id.edit_account);
        final EditText editPassword = (EditText) layoutDlg.findViewById(R.id.edit_password);
        new AlertDialog.Builder(this).setView(layoutDlg).setTitle("绑定微博")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String account = editAccount.getEditableText().toString().trim();
                        String password = editPassword.getEditableText().toString().trim();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The buttons restyled by updateBindStatus, one per site.
     */
    Button mBtnBindSina;
    Button mBtnBindTencent;
    Button mBtnBindQzone;
    Button mBtnBindRenren;
    /**
     * The last bind state the server reported for each site; only a successful updateBindStatus
     * changes them.
     */
    boolean mBindSina = false;
    boolean mBindTencent = false;
    boolean mBindQzone = false;
    boolean mBindRenren = false;
}
