/*
 * Runs password login, mobile-number login, auto-login, logout and session refresh for the app
 * through one static LoginProcess, which every public static method of LoginController forwards
 * to. A password or auto-login first goes to OpenAPI. Its outcome reaches WOALoginCallBack, which
 * reads the account fields from the reply and then starts TuitaLoginAsyncTask against the app
 * server; the mobile-number flows instead ask OpenAPI.queryUserInfo for the account number and
 * start their own tasks. Every login outcome ends in LoginCallbackAgent, which resets the shared
 * mLogining, mLogined and mCancelled flags, fills the shared UserInfo and notifies the registered
 * observers. Only one login may run at a time, and init should run first, because a successful
 * login uses the stored Context to start a service.
 */
package com.quararex.tuita.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.AppAnal.AnalyzeAgent;
import com.quararex.http.HttpClient;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.callback.CallBack;
import com.quararex.sdw.woa.callback.LoginCallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.service.UpdateSessionService;
import com.quararex.util.CryptUtil;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.NetUtil;
import com.quararex.util.Pair;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LoginController {
	public static class Parama {
		public static final String COUNTRY_CODE = "contrynum";
		public static final String PHONE_NUM = "phonenum";
	}

	public static class ErroType
	{
		public static final String RELOGIN_ERRO = "relogin";
		public static final String CRASH_ERRO = "CrashError";
		
	}
	/**
	 * Empty default bodies let callers override only the events they need. The int constants are
	 * the phases passed to onProgress, paired as start and end: 0 and 1 for the OpenAPI step, 10
	 * and 11 for the server step.
	 */
	public abstract static class Callback {
		public static final int START_LOGIN_WOA = 0;
		public static final int END_LOGIN_WOA = 1;
		public static final int START_LOGIN_TUITA = 10;
		public static final int END_LOGIN_TUITA = 11;

		public void onProgress(int phase) {
		};

		public void onSuccess(String sdid, String token) {
		};

		public void onFailure(String msg) {
		};

		public void onCancelled() {
		};
	}

	/**
	 * Listener told about every login and logout start and end, whichever Callback the caller
	 * passed; start events are posted to the handler, while end events fire wherever the agent
	 * finishes.
	 */
	public abstract static class Observer {
		public void onLoginStart() {
		};

		public void onLoginEnd(boolean suc) {
		};

		public void onLogoutStart() {
		};

		public void onLogoutEnd(boolean suc) {
		};
	}

	/**
	 * Holds all login state; the single instance lives in the static mProcess field, so its flags
	 * and mUserInfo are shared by every caller of LoginController.
	 */
	static class LoginProcess {
		private Context mCtx = null;
		private String mLoginUrl = null;
		private String mLogoutUrl = null;
		/**
		 * When true, the login, activation and activation-check requests use GET, otherwise POST;
		 * the session refresh always uses GET whatever this is set to.
		 */
		private boolean mGet = false;
		/**
		 * Guards against overlapping logins: each login entry point sets it, and only
		 * LoginCallbackAgent's onSuccess, onFailure or onCancelled clear it, so a flow that never
		 * reaches the agent leaves every later login returning false.
		 */
		private boolean mLogining = false;
		private boolean mLogined = false;
		/**
		 * Set by cancel(). Callbacks and task results check it so that a late reply ends as
		 * onCancelled instead of a success, and the agents reset it to false.
		 */
		private boolean mCancelled = false;
		/**
		 * Raw JSON of the last OpenAPI login reply; TuitaLoginAsyncTask reads NumAccount back from
		 * it on success, and login failure or cancel clears it.
		 */
		private String mWOAResult = null;
		/**
		 * One UserInfo mutated in place: cleared at each login start and filled as the flow
		 * proceeds. getUserInfo hands out this same object, so callers see later changes.
		 */
		UserInfo mUserInfo = new UserInfo();

		private Set<Observer> mObservers = new HashSet<Observer>();

		/**
		 * Built in the constructor, so it binds to the Looper of the thread that creates mProcess.
		 * Posted Runnables deliver start events and early failures after the entry method has
		 * returned.
		 */
		private Handler mHandler = null;

		/**
		 * Only the server task of the password and auto-login path is kept here, so that cancel()
		 * can reach it; the mobile-number tasks are not stored.
		 */
		private TuitaLoginAsyncTask mAsyncTaskLoginTuita = null;
		LoginCallbackAgent mCbLoginAgent = new LoginCallbackAgent();
		
		private UpdateSessionCallbackAgent mCbUpdateAgent = new UpdateSessionCallbackAgent();

		private TuitaLogoutAsyncTask mAsyncTaskLogoutTuita = null;
		private LogoutCallbackAgent mCbLogoutAgent = new LogoutCallbackAgent();

		/**
		 * Fallback message put in a task result when any exception happens during a request or
		 * while parsing its reply.
		 */
		public String HTTPERRO = "网络请求失败";

		/**
		 * The login and logout URLs are read once here; setLoginUrl can replace the login URL
		 * later.
		 */
		public LoginProcess() {
			mLoginUrl = TuitaApplication.getServerLoginUrl();
			mLogoutUrl = TuitaApplication.getServerLogoutUrl();
			mHandler = new Handler();
		}

		/**
		 * Stores the Context used for device-id lookups and for starting UpdateSessionService
		 * after a successful login; it always returns true.
		 */
		public boolean init(Context ctx) {
			mCtx = ctx;
			return true;
		}

		/* update the login url */
		public void setLoginUrl(String url) {
			mLoginUrl = url;
		}

		/* choose GET or POST for the login requests */
		public void setMethod(boolean bGet) {
			mGet = bGet;
		}
		
		/**
		 * The agent keeps this callback for every later updateSession call until it is replaced.
		 */
		public void setUpdateSessionCallback(Callback cb)
		{
			mCbUpdateAgent.setCallback(cb);
		}

		/* Get the token of this session */
		public String getToken() {
			return mUserInfo.getToken();
		}

		/* Get some saved info about user */
		public UserInfo getUserInfo() {
			return mUserInfo;
		}

		/* check if the user is logining now */
		public boolean isLogining() {
			return mLogining;
		}

		/* check if the user is logined */
		public boolean isLogined() {
			return mLogined;
		}

		/* check if user has cancelled the login process */
		public boolean isCancelled() {
			return mCancelled;
		}

		/* check if there's an saved account */
		public boolean isAutoLogin(Context ctx) {
			return OpenAPI.isAutoLogin(ctx);
		}

		/* login with a certain account and password */
		public boolean login(final String account, final String password,
				final boolean autoLogin, final Context ctx, Callback cb) {
			if (mLogining) {
				return false;
			}

			mLogining = true;
			// mUserInfo is refilled before any network call. After a failed attempt the account
			// and password stay set, while the failure agent nulls the sdid and token.
			mUserInfo.clear();
			mUserInfo.setAccount(account);
			// The account is recorded as the last login account before the attempt is known to
			// succeed.
			AppInfoManager.setLastLoginCount(account);
			mUserInfo.setPassword(password);
			mUserInfo.setSdid(null);
			mUserInfo.setAutoLogin(autoLogin);
			// cb is wrapped rather than passed on, so the agent can update the shared state before
			// forwarding; the next login replaces it.
			mCbLoginAgent.setCallback(cb);

			// Posted rather than called, so observers hear onLoginStart after this method returns
			// and before the failure posted below, because a Handler runs its posts in order.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoginStart();
				}
			});
			// The offline check comes after the start post, so observers always see a matching
			// onLoginEnd(false).
			if (!NetUtil.isMobileConnected(ctx)
					&& !NetUtil.isWifiConnected(ctx)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "请检查你的网络连接后再次尝试"));
					}
				});
				return true;
			}
			// The outcome of OpenAPI.login reaches WOALoginCallBack, which continues with
			// loginTuita on success.
			loginWOA(account, password, autoLogin, ctx, mCbLoginAgent);
			return true;
		}
		/*用于激活后登录*/
		public boolean loginByActivate(final String mobile,
				final String blogTitle, final Context ctx, final Callback cb) {
			if (mLogining) {
				return false;
			}
			mLogining = true;
			mUserInfo.clear();
			mUserInfo.setAccount(mobile);
			AppInfoManager.setLastLoginCount(mobile);
			mUserInfo.setSdid(null);

			mCbLoginAgent.setCallback(cb);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoginStart();
				}
			});

			// An invalid number still ends through the agent, so mLogining is cleared and
			// observers get onLoginEnd(false).
			if (!StringUtil.isMobile(mobile)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "非手机账号"));
					}
				});
				return true;
			}

			if (!NetUtil.isMobileConnected(ctx)
					&& !NetUtil.isWifiConnected(ctx)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "请检查你的网络连接后再次尝试"));
					}
				});
				return true;
			}

			// Every non-success branch of queryUserInfo maps to the same failure message and ends
			// the login through the agent.
			OpenAPI.queryUserInfo(mobile, ctx, new CallBack() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						// getString throws if NumAccount is absent, and the catch turns that into
						// a failure instead of leaving mLogining set.
						String sdid = obj.getString("NumAccount");
						// The sdid is stored before the server call; the agent's onSuccess sets it
						// again from the task's value.
						mUserInfo.setSdid(sdid);
						TuitaLoginByActivateAsyncTask task = new TuitaLoginByActivateAsyncTask(
								mobile, sdid, OpenAPI.getProductID(), blogTitle);
						task.execute();
					} catch (Exception e) {
						mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
						e.printStackTrace();
					}
				}

				public void onFailure(String response) {
					super.onFailure(response);
					mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onHTTPException(String response) {
					super.onHTTPException(response);
					mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnLogin(String response) {
					super.onUnLogin(response);
					mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnSIM(String response) {
					super.onUnSIM(response);
					mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onWhiteListFinished(String response) {
					super.onWhiteListFinished(response);
					mCbLoginAgent.onFailure(JavaScriptUtil.encodeJsonObject("Message", "获取激活信息失败"));
				}
			});

			return true;
		}

		/**
		 * Same flow as loginByActivate but with no nickname; its task sends the encrypted account
		 * number, mobile and device id to the mobile login URL.
		 */
		public boolean loginByMobileIMEI(final String mobile,
				final Context ctx, final Callback cb) {
			if (mLogining) {
				return false;
			}
			mLogining = true;
			mUserInfo.clear();
			mUserInfo.setAccount(mobile);
			AppInfoManager.setLastLoginCount(mobile);
			mUserInfo.setSdid(null);

			mCbLoginAgent.setCallback(cb);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoginStart();
				}
			});

			if (!StringUtil.isMobile(mobile)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "非手机账号"));
					}
				});
				return true;
			}

			if (!NetUtil.isMobileConnected(ctx)
					&& !NetUtil.isWifiConnected(ctx)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "请检查你的网络连接后再次尝试"));
					}
				});
				return true;
			}

			OpenAPI.queryUserInfo(mobile, ctx, new CallBack() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						String sdid = obj.getString("NumAccount");
						mUserInfo.setSdid(sdid);
						TuitaLoginByMobileIMEIAsyncTask task = new TuitaLoginByMobileIMEIAsyncTask(
								mobile, sdid, OpenAPI.getProductID());
						task.execute();
					} catch (Exception e) {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
						e.printStackTrace();
					}
				}

				public void onFailure(String response) {
					super.onFailure(response);
					mCbLoginAgent.onFailure(JavaScriptUtil
							.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onHTTPException(String response) {
					super.onHTTPException(response);
					mCbLoginAgent.onFailure(JavaScriptUtil
							.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnLogin(String response) {
					super.onUnLogin(response);
					mCbLoginAgent.onFailure(JavaScriptUtil
							.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnSIM(String response) {
					super.onUnSIM(response);
					mCbLoginAgent.onFailure(JavaScriptUtil
							.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onWhiteListFinished(String response) {
					super.onWhiteListFinished(response);
					mCbLoginAgent.onFailure(JavaScriptUtil
							.encodeJsonObject("Message", "获取激活信息失败"));
				}
			});

			return true;
		}
		/*判断该手机是否激活*/
		public boolean isActivated(final String mobile, final Context ctx,
				final Callback cb) {
			OpenAPI.queryUserInfo(mobile, ctx, new CallBack() {
				public void onSuccess(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						TuitaIsActivateAsyncTask task = new TuitaIsActivateAsyncTask(
								obj.getString("NumAccount"), cb);
						task.execute();
					} catch (Exception e) {
						if(cb!=null)
							cb.onFailure(JavaScriptUtil
									.encodeJsonObject("Message", "获取激活信息失败"));
						e.printStackTrace();
					}
				}

				public void onFailure(String response) {
					super.onFailure(response);
					if(cb!=null)
						cb.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onHTTPException(String response) {
					super.onHTTPException(response);
					if(cb!=null)
						cb.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnLogin(String response) {
					super.onUnLogin(response);
					if(cb!=null)
						cb.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onUnSIM(String response) {
					super.onUnSIM(response);
					if(cb!=null)
						cb.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
				}

				public void onWhiteListFinished(String response) {
					super.onWhiteListFinished(response);
					if(cb!=null)
						cb.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "获取激活信息失败"));
				}
			});

			return true;
		}

		/*自动登录*/
		public boolean autoLogin(final Context ctx, final Callback cb) {
			if (mLogining) {
				return false;
			}

			mLogining = true;
			mUserInfo.clear();
			if (!TextUtils.isEmpty(OpenAPI.getLoginName(ctx))) {
				mUserInfo.setAccount(OpenAPI.getLoginName(ctx));
			} else {
				mUserInfo.setAccount(AppInfoManager.getLastLoginCount());
			}
			mUserInfo.setSdid(null);

			mCbLoginAgent.setCallback(cb);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoginStart();
				}
			});

			// The store is queried by account only. A hit is used only if its token has not
			// expired and it is activated, and then its stored sdid and token are reused with no
			// server contact.
			UserInfo cond = new UserInfo();
			cond.setAccount(mUserInfo.getAccount());
			final UserInfo savedInfo = TuitaApplication.getStorage().query(cond);
			if (savedInfo != null && !savedInfo.isTokenExpired() && savedInfo.isActivated()) {
				// The saved password and blog title are restored inside the posted Runnable, so
				// this runs after onLoginStart; the agent then finishes the login as it would a
				// network login.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mUserInfo.setPassword(savedInfo.getPassword());
						mUserInfo.setBlogTitle(savedInfo.getBlogTitle());
						UserSettingManager.load();
						UserSettingManager.setFriendCount(UserSettingManager.getFriendCount());
						mUserInfo.setAutoLogin(true);
						mCbLoginAgent.onSuccess(savedInfo.getSdid(),
								savedInfo.getToken());
					}
				});
				return true;
			}

			// Reached only when no usable stored session exists.
			if (!NetUtil.isMobileConnected(ctx)
					&& !NetUtil.isWifiConnected(ctx)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject("Message", "请检查你的网络连接后再次尝试"));
					}
				});
				return true;
			}

			autoLoginWOA(ctx, mCbLoginAgent);
			return true;
		}

		/* logout */
		public boolean logout(Context ctx, Callback cb) {
			if (mLogining) {
				return false;
			}
			if (!mLogined) {
				return false;
			}

			mCbLogoutAgent.setCallback(cb);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLogoutStart();
				}
			});

			logoutTuita();

			// Because the flag clears here, a second logout call made before the task finishes
			// returns false.
			mLogined = false;
			return true;
		}

		/* cancel the login process */
		public boolean cancel() {
			if (!mLogining) {
				return false;
			}
			if (mCancelled) {
				return true;
			}

			mCancelled = true;
			if (mAsyncTaskLoginTuita != null) {
				return mAsyncTaskLoginTuita.cancel(true);
			}
			return true;
		}

		/* save the user info */
		public boolean saveUserInfo() {
			try {
				long id = TuitaApplication.getStorage().replace(mUserInfo);
				return id >= 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/* update session */
		public boolean updateSession() {
			if (!mLogined) {
				return false;
			}

			if (!NetUtil.isAvailable(mCtx)) {
				return false;
			}

			TuitaUpdateSessionAsyncTask task = new TuitaUpdateSessionAsyncTask(TuitaApplication.getServerSessionUpdateUrl(), 
					mCbUpdateAgent);
			task.execute();

			return true;
		}

		/**
		 * Backed by a HashSet, so adding the same observer twice returns false and it is notified
		 * once.
		 */
		public boolean addObserver(Observer o) {
			return mObservers.add(o);
		}

		public boolean removeObserver(Observer o) {
			return mObservers.remove(o);
		}

		/* On login start */
		protected void onLoginStart() {
			for (Observer o : mObservers) {
				if (o != null) {
					o.onLoginStart();
				}
			}
		}

		/* On login end */
		protected void onLoginEnd(boolean suc) {
			for (Observer o : mObservers) {
				if (o != null) {
					o.onLoginEnd(suc);
				}
			}
		}

		/* On logout start */
		protected void onLogoutStart() {
			for (Observer o : mObservers) {
				if (o != null) {
					o.onLogoutStart();
				}
			}
		}

		/* On logout end */
		protected void onLogoutEnd(boolean suc) {
			for (Observer o : mObservers) {
				if (o != null) {
					o.onLogoutEnd(suc);
				}
			}
		}

		/* Login by oa */
		protected void loginWOA(String account, String password,
				boolean autoLogin, Context ctx, Callback cb) {
			LoginCallBack callback = new WOALoginCallBack(ctx, cb);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCbLoginAgent != null) {
						mCbLoginAgent.onProgress(Callback.START_LOGIN_WOA);
					}
				}
			});
			OpenAPI.login(account, password, autoLogin, ctx, callback);
		}

		/**
		 * Same as loginWOA, but OpenAPI uses its own saved credentials.
		 */
		protected void autoLoginWOA(Context ctx, Callback cb) {
			LoginCallBack callback = new WOALoginCallBack(ctx, cb);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCbLoginAgent != null) {
						mCbLoginAgent.onProgress(Callback.START_LOGIN_WOA);
					}
				}
			});
			OpenAPI.autoLogin(ctx, callback);
		}

		

		/**
		 * Second stage after OpenAPI. The task is stored so cancel() can reach it,
		 * START_LOGIN_TUITA is posted, and the task starts; its execute arguments are ignored
		 * because it reads its constructor fields.
		 */
		protected void loginTuita(String account, String sdid,
				String productId, String authId) {
			mAsyncTaskLoginTuita = new TuitaLoginAsyncTask(account, sdid,
					productId, authId);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCbLoginAgent != null) {
						mCbLoginAgent.onProgress(Callback.START_LOGIN_TUITA);
					}
				}
			});
			mAsyncTaskLoginTuita.execute(sdid, productId, authId);
		}

		protected void logoutWOA(Context ctx) {
			OpenAPI.logOut(ctx);
		}

		/**
		 * The token is captured when the task is built.
		 */
		protected void logoutTuita() {
			mAsyncTaskLogoutTuita = new TuitaLogoutAsyncTask(
					mUserInfo.getToken());
			mAsyncTaskLogoutTuita.execute();
		}

		/**
		 * Receives every OpenAPI login outcome. Each handler first reports END_LOGIN_WOA and
		 * checks for a cancel, then either goes on to the server login (success, or a security
		 * check whose lookup succeeds) or turns the outcome into onFailure with a Message field.
		 */
		class WOALoginCallBack extends LoginCallBack {
			private Context mCtx = null;
			Callback mCb = null;

			public WOALoginCallBack(Context ctx, Callback cb) {
				mCb = cb;
				mCtx = ctx;
			}

			/**
			 * Returns true after sending onCancelled when cancel() ran during the OpenAPI step;
			 * callers must return at once, so that no failure or second stage follows.
			 */
			protected boolean updateProgressAndcheckCancelled() {
				if (mCb != null) {
					mCb.onProgress(Callback.END_LOGIN_WOA);
				}
				if (!LoginProcess.this.isCancelled()) {
					return false;
				}
				if (mCb != null) {
					mCb.onCancelled();
				}
				return true;
			}

			/**
			 * Merges the queryUserInfo reply into msg and adds ProductID and LoginName, then
			 * replays the merged JSON through onSuccess. For example, msg {"Message":"m"} plus a
			 * reply {"NumAccount":"7"} becomes
			 * {"Message":"m","NumAccount":"7","ProductID":…,"LoginName":…}. Keys from the reply
			 * overwrite keys of the same name, and because onSuccess runs the cancel check again,
			 * END_LOGIN_WOA is reported twice on this path.
			 */
			protected void onSecurityCheck(final String msg) {
				OpenAPI.queryUserInfo(getUserInfo().getAccount(), mCtx,
						new CallBack() {
							public void onSuccess(String response) {
								try {
									JSONObject objArg = new JSONObject(response);
									JSONObject objMsg = new JSONObject(msg);

									Iterator<String> iter = objArg.keys();
									while (iter.hasNext()) {
										String key = iter.next();
										objMsg.put(key, objArg.get(key));
									}
									objMsg.put("ProductID",
											OpenAPI.getProductID());
									objMsg.put("LoginName",
											getUserInfo().getAccount());
									WOALoginCallBack.this.onSuccess(objMsg
											.toString());
								} catch (Exception e) {
									e.printStackTrace();
									if (mCb != null) {
										mCb
												.onFailure(JavaScriptUtil
														.putJsonString(response,
																"Message",
																"安全登录出错"));
									}
								}
							}

							public void onFailure(String response) {
								super.onFailure(response);
								if (mCb != null) {
									mCb.onFailure(JavaScriptUtil
											.putJsonString(response, "Message",
													"安全登录出错"));
								}
							}
							
							public void onHTTPException(String response) {
								super.onHTTPException(response);
								if (mCb != null) {
									mCb.onFailure(JavaScriptUtil
											.putJsonString(response, "Message",
													"安全登录出错"));
								}
							}

							public void onUnLogin(String response) {
								super.onUnLogin(response);
								if (mCb != null) {
									mCb.onFailure(JavaScriptUtil
											.putJsonString(response, "Message",
													"安全登录出错"));
								}
							}
							
							public void onUnSIM(String response) {
								super.onUnSIM(response);
								if (mCb != null) {
									mCb.onFailure(JavaScriptUtil
											.putJsonString(response, "Message",
													"安全登录出错"));
								}
							}

							public void onWhiteListFinished(String response) {
								super.onWhiteListFinished(response);
								if (mCb != null) {
									mCb.onFailure(JavaScriptUtil
											.putJsonString(response, "Message",
													"安全登录出错"));
								}
							}
						});
			}

			public void onSuccess(final String response) {
				if (updateProgressAndcheckCancelled()) {
					return;
				}

				// Kept on the process so that TuitaLoginAsyncTask can read NumAccount back after
				// the server call.
				mWOAResult = response;

				try {
					JSONObject jsonObj = new JSONObject(mWOAResult);
					// get throws JSONException for any missing key, AuthenticID included, which
					// sends the flow to the catch and a failure.
					String sdid = jsonObj.get("NumAccount").toString();
					String productId = jsonObj.get("ProductID")
							.toString();
					String authId = jsonObj
							.get("AuthenticID").toString();
					String account = jsonObj
							.getString("LoginName");

					// The account is overwritten with the name OpenAPI returned, which may differ
					// from the one typed.
					mUserInfo.setAccount(account);
					AppInfoManager.setLastLoginCount(account);
					loginTuita(account, sdid, productId, authId);
				} catch (Exception e) {
					e.printStackTrace();
					if (mCb != null) {
						mCb.onFailure(JavaScriptUtil.encodeJsonObject(
								"Message", "登录返回错误"));
					}
				}
			}

			public void onCardChanged(String response) {
				super.onCardChanged(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "密码卡更换"));
				}
			}

			public void onSecurityA8(final String response) {
				super.onSecurityA8(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}

				onSecurityCheck(response);
			}

			public void onSecurityCard(final String response) {
				super.onSecurityCard(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				onSecurityCheck(response);
			}

			public void onSecurityCommon(final String response) {
				super.onSecurityCommon(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				onSecurityCheck(response);
			}

			public void onValidSessionKey(String response) {
				super.onValidSessionKey(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "会话验证错误"));
				}
			}

			/**
			 * Rewrites the Message field: an all-ASCII message becomes a fixed timeout text, and
			 * one longer than 200 characters becomes a fixed network-error text, the second check
			 * winning. For example, a 250-character ASCII message ends with the network-error
			 * text, because both checks read the original msg.
			 */
			public void onFailure(String response) {
				super.onFailure(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				String msg = JavaScriptUtil.getJsonString(response, "Message");
				if (StringUtil.isASCII(msg)) {
					response = JavaScriptUtil.putJsonString(response, "Message", "登录超时");
				}
				if (msg != null && msg.length() > 200) {
					response = JavaScriptUtil.putJsonString(response, "Message", "网络错误");
				}

				if (mCb != null) {
					mCb.onFailure(response);
				}
			}

			public void onHTTPException(String response) {
				super.onHTTPException(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "请检查你的网络连接后再次尝试"));
				}
			}

			public void onUnLogin(String response) {
				super.onUnLogin(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "登出"));
				}
			}

			public void onUnSIM(String response) {
				super.onUnSIM(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "SIM卡错误"));
				}
			}

			public void onWhiteListFinished(String response) {
				super.onWhiteListFinished(response);
				if (updateProgressAndcheckCancelled()) {
					return;
				}
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.putJsonString(response,
							"Message", "白名单完成"));
				}
			}
		}

		/**
		 * Asks the server whether an account number is activated. The only parameter is an encrypt
		 * field: the sdid and a fixed operation word joined by '|', triple-DES encrypted with the
		 * activate key.
		 */
		class TuitaIsActivateAsyncTask extends
				AsyncTask<Object, Object, Object> {
			String mSdid = null;
			Callback mCb = null;
			
			public TuitaIsActivateAsyncTask(String sdid, Callback cb)
			{
				mSdid = sdid;
				mCb = cb;
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Slot 0 holds the success flag, and slot 1 holds the data value or an error text.
				Object[] result = new Object[2];
				boolean res0 = false;
				Object res1 = 0;
				String res = "";

				try {
					HttpClient httpClient = new HttpClient();
					httpClient.setConnectTimeout(TuitaApplication
							.getLoginTimeout());
					httpClient.setSocketTimeout(TuitaApplication
							.getLoginTimeout());
					String info = mSdid + "|" + "judgeActivate";

					info = CryptUtil.tripleDesString(info, TuitaApplication.getActivateKey());
					httpClient.addParam("encrypt", info);

					@SuppressWarnings({ "unchecked", "unused" })
					Map<String, Object> response = null;
					
					if (mGet) {
						response = httpClient
								.doGetRequest(TuitaApplication.getServerMobileIsActivateUrl());
					} else {
						response = httpClient
								.doPostRequest(TuitaApplication.getServerMobileIsActivateUrl());
					}
					// res keeps the raw body for the log line in the catch.
					res = (String) response.get("content");

					String content = JavaScriptUtil
							.trimJsonObject((String) response.get("content"));

					JSONObject jsObj = new JSONObject(content);
					// A non-zero errno puts the server's error text in slot 1 and leaves success
					// false. Zero requires an integer data field, or the parse error lands in the
					// catch with HTTPERRO.
					int errno = jsObj.getInt("errno");
					if (errno != 0) {
						res1 = StringUtil.toString(jsObj.get("error"));
					} else {
						int isActivated = jsObj.getInt("data");
						res0 = true;
						res1 = isActivated;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res1 = HTTPERRO;
					Log.e("TuitaLogin", StringUtil.toString(res));
				}

				result[0] = res0;
				result[1] = res1;

				return result;
			}

			protected void onCancelled() {
				super.onCancelled();
				if (mCb != null) {
					mCb.onCancelled();
				}
			};

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				Object[] result = (Object[]) res;
				// Slot 0 is always a Boolean, set at the end of doInBackground whatever happened.
				Boolean success = (Boolean) (result[0]);
				if (!success) {
					if (mCb != null) {
						mCb.onFailure(JavaScriptUtil.encodeJsonObject(
								new Pair<String, Object>("Message", result[1]
										.toString())));
					}
				} else {
					try {
						JSONObject obj = new JSONObject();
						obj.put("data", result[1]);
						if (mCb != null) {
							// The activation value is passed as a string in the sdid slot, with
							// the token null; data 1 arrives as onSuccess("1", null).
							mCb.onSuccess(result[1].toString(), null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (mCb != null) {
							mCb.onFailure(JavaScriptUtil.encodeJsonObject(
									new Pair<String, Object>("Message",
											"Error")));
						}
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
		}

		/* AsyncTask for tuita login */
		class TuitaLoginAsyncTask extends
				AsyncTask<Object, Object, Object> {
			private String mAccount = null;
			private String mSdid = null;
			private String mProductId = null;
			private String mAuthId = null;

			public TuitaLoginAsyncTask(String account, String sdid,
					String productId, String authId) {
				mAccount = account;
				mSdid = sdid;
				mProductId = productId;
				mAuthId = authId;
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Four slots: success flag, token or error text, nickname, friend count. Slots 2
				// and 3 stay null on failure, and onPostExecute reads them only on success.
				Object[] result = new Object[4];
				boolean res0 = false;
				Object res1 = 0;
				String res = "";

				try {
					HttpClient httpClient = new HttpClient();
					httpClient.setConnectTimeout(TuitaApplication
							.getLoginTimeout());
					httpClient.setSocketTimeout(TuitaApplication
							.getLoginTimeout());
					httpClient.addParam("productid", mProductId);
					httpClient.addParam("authId", mAuthId);
					httpClient.addParam("appid", TuitaApplication
							.getAppId());
					httpClient.addParam("version", TuitaApplication
							.getVersion());
					httpClient.addParam("client", TuitaApplication
							.getAndroidVersion());
					httpClient.addParam("sdid", mSdid);
					httpClient.addParam("apiVersion", TuitaApplication
							.getApiVersion());
					httpClient.addParam("account", mAccount);
					httpClient.addParam("channel", TuitaApplication
							.getChannel());								
					httpClient.addParam("deviceId", PhoneUtil.getDeviceId(mCtx));

					@SuppressWarnings({ "unchecked", "unused" })
					Map<String, Object> response = null;
					if (mGet) {
						response = httpClient.doGetRequest(mLoginUrl);
					} else {
						response = httpClient.doPostRequest(mLoginUrl);
					}
					res = (String) response.get("content");

					String content = JavaScriptUtil
							.trimJsonObject((String) response.get("content"));

					JSONObject jsObj = new JSONObject(content);
					int errno = jsObj.getInt("errno");
					if (errno != 0) {
						res1 = StringUtil.toString(jsObj.get("error"));
					} else {
						JSONObject jsData = jsObj.getJSONObject("data");
						String token = jsData.getString("token");
						String nickname = "";
						int friendCount = 0;
						// A missing or JSON-null blog_title leaves the nickname empty, and
						// friendCount falls back to 0; a friendCount that is not an Integer makes
						// the cast throw, and the whole login fails with HTTPERRO.
						if (jsData.has("blog_title")
								&& jsData.get("blog_title") != JSONObject.NULL) {
							nickname = (String) jsData.get("blog_title");
						}

						if (jsData.has("friendCount")
								&& jsData.get("friendCount") != JSONObject.NULL) {
							friendCount = (Integer) jsData.get("friendCount");
						}
						res0 = true;
						res1 = token;
						result[2] = nickname;
						result[3] = friendCount;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res1 = HTTPERRO;
					Log.e("TuitaLogin", StringUtil.toString(res));
				}

				result[0] = res0;
				result[1] = res1;
				return result;
			}

			/**
			 * Runs instead of onPostExecute after cancel(true) and ends the login through the
			 * agent.
			 */
			@Override
			protected void onCancelled() {
				super.onCancelled();
				mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
				mCbLoginAgent.onCancelled();
			}

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				// A cancel() that arrives after the task has already finished its background work
				// still turns this result into onCancelled.
				if (LoginProcess.this.isCancelled()) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent.onCancelled();
					return;
				}
				Object[] result = (Object[]) res;
				Boolean success = (Boolean) (result[0]);
				if (!success) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent
							.onFailure(JavaScriptUtil
									.encodeJsonObject(new Pair<String, Object>(
											"Message", result[1].toString())));
				} else {
					try {
						String token = (String) result[1];
						// The sdid comes from the stored OpenAPI reply, not from the server's
						// reply.
						String sdid = new JSONObject(mWOAResult).get(
								"NumAccount").toString();
						mUserInfo.setBlogTitle((String) result[2]);

						UserSettingManager.load();
						UserSettingManager.setFriendCount((Integer)result[3]);						

						// In every branch END_LOGIN_TUITA is reported before the final outcome, so
						// the caller can close its progress display first.
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onSuccess(sdid, token);
					} catch (Exception e) {
						e.printStackTrace();
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject(new Pair<String, Object>(
										"Message", "Login Protocol Error")));
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
		}

		/**
		 * The sdid, mobile and device id are joined with '|' and triple-DES encrypted with the
		 * activate key into one encrypt parameter; for example sdid 42, account A and device D
		 * become "42|A|D" before encryption. The reply is handled as in TuitaLoginAsyncTask,
		 * except that success reports the sdid given to the constructor.
		 */
		class TuitaLoginByActivateAsyncTask extends
				AsyncTask<Object, Object, Object> {
			String mAccount = null;
			String mSdid = null;
			String mProductId = null;
			String mBlogTitle = null;

			public TuitaLoginByActivateAsyncTask(String account, String sdid,
					String productId, String blogTitle) {
				mAccount = account;
				mSdid = sdid;
				mProductId = productId;
				mBlogTitle = blogTitle;
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object[] result = new Object[4];
				boolean res0 = false;
				Object res1 = 0;
				String res = "";
				try {
					HttpClient httpClient = new HttpClient();
					httpClient.setConnectTimeout(TuitaApplication
							.getLoginTimeout());
					httpClient.setSocketTimeout(TuitaApplication
							.getLoginTimeout());
					String activate_info = mSdid + "|" + mAccount + "|"
							+ PhoneUtil.getDeviceId(mCtx);
					activate_info = CryptUtil.tripleDesString(activate_info,
							TuitaApplication.getActivateKey());
					httpClient.addParam("encrypt", activate_info);
					httpClient.addParam("nickname", mBlogTitle);
					httpClient.addParam("productid", mProductId);
					httpClient.addParam("appid", TuitaApplication
							.getAppId());
					httpClient.addParam("version", TuitaApplication
							.getVersion());
					httpClient.addParam("client", TuitaApplication
							.getAndroidVersion());
					httpClient.addParam("apiVersion", TuitaApplication
							.getApiVersion());
					httpClient.addParam("channel", TuitaApplication
							.getChannel());

					@SuppressWarnings({ "unchecked", "unused" })
					Map<String, Object> response = null;
					if (mGet) {
						response = httpClient
								.doGetRequest(TuitaApplication.getServerMobileActivateUrl());
					} else {
						response = httpClient
								.doPostRequest(TuitaApplication.getServerMobileActivateUrl());
					}
					res = (String) response.get("content");
					String content = JavaScriptUtil
							.trimJsonObject((String) response.get("content"));

					JSONObject jsObj = new JSONObject(content);
					int errno = jsObj.getInt("errno");
					if (errno != 0) {
						res1 = StringUtil.toString(jsObj.get("error"));
					} else {
						JSONObject jsData = jsObj.getJSONObject("data");
						String token = jsData.getString("token");
						String nickname = "";
						int friendCount = 0;
						if (jsData.has("blog_title")
								&& jsData.get("blog_title") != JSONObject.NULL) {
							nickname = (String) jsData.get("blog_title");
						}

						if (jsData.has("friendCount")
								&& jsData.get("friendCount") != JSONObject.NULL) {
							friendCount = (Integer) jsData.get("friendCount");
						}
						res0 = true;
						res1 = token;
						result[2] = nickname;
						result[3] = friendCount;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res1 = HTTPERRO;
					Log.e("TuitaLogin", StringUtil.toString(res));
				}

				result[0] = res0;
				result[1] = res1;
				return result;
			}

			protected void onCancelled() {
				super.onCancelled();
				mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
				mCbLoginAgent.onCancelled();
			};

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				// This task is not stored for cancel(), so the cancel flag checked here is the
				// only way a cancel reaches it.
				if (LoginProcess.this.isCancelled()) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent.onCancelled();
					return;
				}

				Object[] result = (Object[]) res;
				Boolean success = (Boolean) (result[0]);
				if (!success) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent
							.onFailure(JavaScriptUtil
									.encodeJsonObject(new Pair<String, Object>(
											"Message", result[1].toString())));
				} else {
					try {
						String token = (String) result[1];
						mUserInfo.setBlogTitle((String) result[2]);
						UserSettingManager.load();
						UserSettingManager.setFriendCount((Integer)result[3]);	
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onSuccess(mSdid, token);
					} catch (Exception e) {
						e.printStackTrace();
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject(new Pair<String, Object>(
										"Message", "Login Protocol Error")));
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
		}

		/**
		 * Like the activation task, but with no nickname, and posted to the mobile login URL.
		 */
		class TuitaLoginByMobileIMEIAsyncTask extends
				AsyncTask<Object, Object, Object> {
			String mAccount = null;
			String mSdid = null;
			String mProductId = null;

			public TuitaLoginByMobileIMEIAsyncTask(String account, String sdid,
					String productId) {
				mAccount = account;
				mSdid = sdid;
				mProductId = productId;
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object[] result = new Object[4];
				boolean res0 = false;
				Object res1 = 0;
				String res = "";
				try {
					HttpClient httpClient = new HttpClient();
					httpClient.setConnectTimeout(TuitaApplication
							.getLoginTimeout());
					httpClient.setSocketTimeout(TuitaApplication
							.getLoginTimeout());
					String login_info = mSdid + "|" + mAccount + "|"
							+ PhoneUtil.getDeviceId(mCtx);
					login_info = CryptUtil.tripleDesString(login_info,
							TuitaApplication.getActivateKey());
					httpClient.addParam("encrypt", login_info);
					httpClient.addParam("productid", mProductId);
					httpClient.addParam("appid", TuitaApplication
							.getAppId());
					httpClient.addParam("version", TuitaApplication
							.getVersion());
					httpClient.addParam("client", TuitaApplication
							.getAndroidVersion());
					httpClient.addParam("apiVersion", TuitaApplication
							.getApiVersion());
					httpClient.addParam("channel", TuitaApplication
							.getChannel());

					@SuppressWarnings({ "unchecked", "unused" })
					Map<String, Object> response = null;
					if (mGet) {
						response = httpClient
								.doGetRequest(TuitaApplication.getServerMobileLoginUrl());
					} else {
						response = httpClient
								.doPostRequest(TuitaApplication.getServerMobileLoginUrl());
					}
					res = (String) response.get("content");
					String content = JavaScriptUtil
							.trimJsonObject((String) response.get("content"));

					JSONObject jsObj = new JSONObject(content);
					int errno = jsObj.getInt("errno");
					if (errno != 0) {
						res1 = StringUtil.toString(jsObj.get("error"));
					} else {
						JSONObject jsData = jsObj.getJSONObject("data");
						String token = jsData.getString("token");
						String nickname = "";
						int friendCount = 0;
						if (jsData.has("blog_title")
								&& jsData.get("blog_title") != JSONObject.NULL) {
							nickname = (String) jsData.get("blog_title");
						}

						if (jsData.has("friendCount")
								&& jsData.get("friendCount") != JSONObject.NULL) {
							friendCount = (Integer) jsData.get("friendCount");
						}
						res0 = true;
						res1 = token;
						result[2] = nickname;
						result[3] = friendCount;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res1 = HTTPERRO;
					Log.e("TuitaLogin", StringUtil.toString(res));
				}

				result[0] = res0;
				result[1] = res1;
				return result;
			}

			protected void onCancelled() {
				super.onCancelled();
				mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
				mCbLoginAgent.onCancelled();
			};

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				if (LoginProcess.this.isCancelled()) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent.onCancelled();
					return;
				}

				Object[] result = (Object[]) res;
				Boolean success = (Boolean) (result[0]);
				if (!success) {
					mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
					mCbLoginAgent
							.onFailure(JavaScriptUtil
									.encodeJsonObject(new Pair<String, Object>(
											"Message", result[1].toString())));
				} else {
					try {
						String token = (String) result[1];
						mUserInfo.setBlogTitle((String) result[2]);
						UserSettingManager.load();
						UserSettingManager.setFriendCount((Integer)result[3]);	
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onSuccess(mSdid, token);
					} catch (Exception e) {
						e.printStackTrace();
						mCbLoginAgent.onProgress(Callback.END_LOGIN_TUITA);
						mCbLoginAgent.onFailure(JavaScriptUtil
								.encodeJsonObject(new Pair<String, Object>(
										"Message", "Login Protocol Error")));
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}

		}

		/* AsyncTask for tuita logout */
		class TuitaLogoutAsyncTask extends
				AsyncTask<Object, Object, Object> {
			private String mToken = null;

			public TuitaLogoutAsyncTask(String token) {
				mToken = token;
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object[] result = new Object[2];
				boolean res0 = false;
				Object res1 = 0;

				res0 = true;
				res1 = "OK";
				result[0] = res0;
				result[1] = res1;

				return result;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mCbLogoutAgent.onCancelled();
			}

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				// mCancelled belongs to the login flow; if it is still set when this runs, the
				// logout ends as cancelled.
				if (LoginProcess.this.isCancelled()) {
					mCbLogoutAgent.onCancelled();
					return;
				}

				Object[] result = (Object[]) res;
				Boolean success = (Boolean) (result[0]);
				if (!success) {
					mCbLogoutAgent.onFailure(JavaScriptUtil.encodeJsonObject(
							"Message", result[1].toString()));
				} else {
					// The sdid and token are read when this runs. The agent nulls the sdid only
					// after the values have been passed as arguments, so the callback still gets
					// both.
					mCbLogoutAgent.onSuccess(getUserInfo().getSdid(),
							getToken());
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
		}
		
		/**
		 * Sends the current token with GET to the given URL and ignores mGet.
		 */
		class TuitaUpdateSessionAsyncTask extends
				AsyncTask<Object, Object, Object> {
			private String mUrl = null;
			private Callback mCb = null;

			public TuitaUpdateSessionAsyncTask(String url, Callback cb) {
				mUrl = url;
				mCb = cb;
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object[] result = new Object[2];
				boolean res0 = false;
				Object res1 = 0;
				String res = "";

				try {
					HttpClient httpClient = new HttpClient();
					httpClient.addParam("token", mUserInfo.getToken());

					@SuppressWarnings("unchecked")
					Map<String, Object> response = httpClient
							.doGetRequest(mUrl);
					res = (String) response.get("content");

					String content = JavaScriptUtil
							.trimJsonObject((String) response.get("content"));
					JSONObject jsObj = new JSONObject(content);
					// A missing errno counts as 0, so {"data":{}} succeeds and
					// {"errno":3,"error":"x"} fails with Message x.
					if (jsObj.optInt("errno", 0) != 0) {
						res1 = StringUtil.toString(jsObj.opt("error"));
					} else {
						res0 = true;
						res1 = content;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res1 = HTTPERRO;
					Log.e("TuitaUpdateSession", StringUtil.toString(res));
				}

				result[0] = res0;
				result[1] = res1;

				return result;
			}

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);

				try {
					Object[] result = (Object[]) res;
					boolean suc = (Boolean) result[0];
					if (!suc) {
						if (mCb != null) {
							mCb.onFailure(JavaScriptUtil.encodeJsonObject(
									"Message", result[1].toString()));
						}
					}
					else
					{
						// Success forwards the current sdid and token, not the reply body kept in
						// slot 1.
						mCb.onSuccess(getUserInfo().getSdid(), getToken());
					}		
				} catch (Exception e) {
					e.printStackTrace();
					if (mCb != null) {
						mCb.onFailure(JavaScriptUtil.encodeJsonObject(
								"Message", e.getMessage()));
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			/**
			 * A cancel is reported as a failure whose Message is "Cancelled", not through
			 * onCancelled.
			 */
			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (mCb != null) {
					mCb.onFailure(JavaScriptUtil.encodeJsonObject(
							"Message", "Cancelled"));
				}
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
		}

		/* Agent for login based on WOA and Tuita */
		class LoginCallbackAgent extends Callback {
			Callback mCb = null;

			void setCallback(Callback cb) {
				mCb = cb;
			}

			@Override
			public void onProgress(int phase) {
				if (mCb != null) {
					mCb.onProgress(phase);
				}
			}

			@Override
			public void onSuccess(String sdid, String token) {
				// mLogining clears first, so the caller may start another login from inside its
				// own callback.
				mLogining = false;
				mLogined = true;
				mCancelled = false;
				mAsyncTaskLoginTuita = null;

				mUserInfo.setSdid(sdid);
				mUserInfo.setToken(token);
				mUserInfo.setUpdateTime(System.currentTimeMillis());
				// 分析
				AnalyzeAgent.init(sdid);

				// 后台更新
				mCtx.startService(new Intent(mCtx, UpdateSessionService.class));

				
				// Only an activated user is written to the store through saveUserInfo.
				if (mUserInfo.isActivated()) {
					saveUserInfo();
				}

				UserCacheManager.load();

				// 推荐SDK
				RecommendAPI.init(mCtx, TuitaApplication.getAppId(),
						TuitaApplication.getChannel());
				RecommendAPI.setSdid(getUserInfo().getSdid());
				RecommendAPI.setFromPos(mCtx, 0);

				RPC.setToken(getToken());
				TuitaCommand.posLog(mCtx);
				
				// Updates the static last account, which getLastLoginAccount prefers over
				// OpenAPI's saved name.
				LoginController.setLastLoginAccount(mUserInfo.getAccount());

				if (mCb != null) {
					mCb.onSuccess(sdid, token);
				}
				// The callback is dropped after one outcome, so a stray later event reaches no
				// caller.
				mCb = null;
				onLoginEnd(true);
			}

			@Override
			public void onCancelled() {
				// Cancel and failure clear the sdid, token and mWOAResult but keep the account and
				// password in mUserInfo.
				mLogining = false;
				mLogined = false;
				mCancelled = false;
				mWOAResult = null;

				mUserInfo.setSdid(null);
				mUserInfo.setToken(null);

				if (mCb != null) {
					mCb.onCancelled();
				}
				mCb = null;
				onLoginEnd(false);
			}

			@Override
			public void onFailure(String msg) {
				mLogining = false;
				mLogined = false;
				mCancelled = false;
				mWOAResult = null;

				mUserInfo.setSdid(null);
				mUserInfo.setToken(null);

				if (mCb != null) {
					mCb.onFailure(msg);
				}
				mCb = null;
				onLoginEnd(false);
			}
		}

		/* Agent for Logout based on WOA and Tuita */
		class LogoutCallbackAgent extends Callback {
			Callback mCb = null;

			void setCallback(Callback cb) {
				mCb = cb;
			}

			@Override
			public void onProgress(int phase) {
				if (mCb != null) {
					mCb.onProgress(phase);
				}
			}

			@Override
			public void onSuccess(String sdid, String sessionId) {
				mLogined = false;
				mCancelled = false;
				mAsyncTaskLogoutTuita = null;

				mUserInfo.setSdid(null);
				
				if (mCb != null) {
					mCb.onSuccess(sdid, sessionId);
				}
				mCb = null;
				onLogoutEnd(true);
			}

			@Override
			public void onCancelled() {
				mLogined = false;
				mCancelled = false;
				mAsyncTaskLogoutTuita = null;

				// 清空数据
				mUserInfo.setSdid(null);
				mUserInfo.setBlogTitle(null);
				if (mCb != null) {
					mCb.onCancelled();
				}
				mCb = null;
				onLogoutEnd(false);
			}

			@Override
			public void onFailure(String msg) {
				mLogined = false;
				mCancelled = false;
				mAsyncTaskLogoutTuita = null;

				// 清空数据
				mUserInfo.setSdid(null);
				mUserInfo.setBlogTitle(null);

				if (mCb != null) {
					mCb.onFailure(msg);
				}
				mCb = null;
				onLogoutEnd(false);
			}
		}

		/**
		 * Forwards without touching any state, so a session refresh never changes the login flags.
		 * Tasks hold this agent rather than the caller's callback, so a callback set later still
		 * gets the results of tasks started earlier.
		 */
		class UpdateSessionCallbackAgent extends Callback {
			Callback mCb = null;

			void setCallback(Callback cb) {
				mCb = cb;
			}

			@Override
			public void onProgress(int phase) {
				if (mCb != null) {
					mCb.onProgress(phase);
				}
			}

			@Override
			public void onSuccess(String sdid, String sessionId) {
				if (mCb != null) {
					mCb.onSuccess(sdid, sessionId);
				}
			}

			@Override
			public void onCancelled() {
				if (mCb != null) {
					mCb.onCancelled();
				}
			}

			@Override
			public void onFailure(String msg) {
				if (mCb != null) {
					mCb.onFailure(msg);
				}
			}
		}
	}

	/**
	 * One process for the whole app, built when LoginController loads; every static method below
	 * forwards to it.
	 */
	private static LoginProcess mProcess = new LoginProcess();
	/**
	 * Null until the first successful login in this process run.
	 */
	private static String mLastAccount = null;

	/**
	 * Starts OpenAPI with version "1.0" and a callback that only logs each outcome, then stores
	 * ctx in the process; it always returns true.
	 */
	public static boolean init(Context ctx) {	
		OpenAPI.startOA("1.0", ctx, new CallBack(){
			public void onSuccess(String response){
				Log.d("OpenAPI", response);
			}
			public void onFailure(String response){
				super.onFailure(response);
				Log.d("OpenAPI", response);
			}
			public void onHTTPException(String response){
				super.onHTTPException(response);
				Log.d("OpenAPI", response);
			}
			public void onUnLogin(String response){
				super.onUnLogin(response);
				Log.d("OpenAPI", response);
			}
			public void onUnSIM(String response){
				super.onUnSIM(response);
				Log.d("OpenAPI", response);
			}
			public void onWhiteListFinished(String response){
				super.onWhiteListFinished(response);
				Log.d("OpenAPI", response);
			}
		});
		return mProcess.init(ctx);
	}

	public static void setLoginUrl(String url) {
		mProcess.setLoginUrl(url);
	}

	public static void setMethod(boolean bGet) {
		mProcess.setMethod(bGet);
	}
	
	public static void setUpdateSessionCallback(Callback cb) {
		mProcess.setUpdateSessionCallback(cb);
	}

	/**
	 * Prefers the account of the last successful login in this process run, and falls back to
	 * OpenAPI's saved login name.
	 */
	public static String getLastLoginAccount(Context ctx) { // 取最近一次登录帐号
		if(mLastAccount != null)
			return mLastAccount;
		return OpenAPI.getLoginName(ctx);
	}
	
	/* 登录结束使用 */
	public static void setLastLoginAccount(String mLastLoginAccount) {
		mLastAccount = mLastLoginAccount;
	}

	public static boolean isLogining() {
		return mProcess.isLogining();
	}

	public static boolean isLogined() {
		return mProcess.isLogined();
	}

	public static boolean isCancelled() {
		return mProcess.isCancelled();
	}

	public static boolean isAutoLogin(Context ctx) {
		return mProcess.isAutoLogin(ctx);
	}

	public static String getToken() {
		return mProcess.getToken();
	}

	public static UserInfo getUserInfo() {
		return mProcess.getUserInfo();
	}

	public static boolean saveUserInfo() {
		return mProcess.saveUserInfo();
	}

	public static boolean cancel() {
		return mProcess.cancel();
	}

	public static boolean login(final String account, final String password,
			final boolean autoLogin, final Context ctx, Callback cb) {
		return mProcess.login(account, password, autoLogin, ctx, cb);
	}
	
	public static boolean loginByActivate(final String mobile,
			final String blogTitle, final Context ctx, final Callback cb) {
		return mProcess.loginByActivate(mobile, blogTitle, ctx, cb);
	}
	
	public static boolean loginByMobileIMEI(final String mobile,
			final Context ctx, final Callback cb) {
		return mProcess.loginByMobileIMEI(mobile, ctx, cb);
	}

	public static boolean isActivated(final String mobile, final Context ctx,
			final Callback cb) {
		return mProcess.isActivated(mobile, ctx, cb);
	}

	public static boolean autoLogin(final Context ctx, final Callback cb) {
		return mProcess.autoLogin(ctx, cb);
	}

	public static boolean logout(Context ctx, Callback cb) {
		return mProcess.logout(ctx, cb);
	}
	
	public static boolean updateSession() {
		return mProcess.updateSession();
	}

	public static boolean addObserver(Observer o) {
		return mProcess.addObserver(o);
	}

	public static boolean removeObserver(Observer o) {
		return mProcess.removeObserver(o);
	}
}
