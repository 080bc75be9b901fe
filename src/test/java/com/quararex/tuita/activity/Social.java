package com.quararex.tuita.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.service.TuitaPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Test support for the social screens: other users acting through the server's API with their own
 * token, the stub's admin lists, and a page's bridge call as the page's script makes it.
 */
class Social {

	/** A user logged in once; token lets it act through the API while another user is logged in. */
	static class User {
		String sdid;
		String name;
		String token;
	}

	/** Makes and logs in a user (it stays the logged-in one until the next login). */
	static User user(String prefix) throws Exception {
		Session.login(Session.newAccount(prefix, true), Session.PASSWORD);
		return userFromLogin();
	}

	/** The user logged in now. */
	static User userFromLogin() {
		User u = new User();
		u.name = LoginController.getUserInfo().getAccount();
		u.sdid = LoginController.getUserInfo().getSdid();
		u.token = LoginController.getToken();
		return u;
	}

	/** A new activated account that never logs in (named from the prefix); answers its sdid. */
	static String account(String prefix, String nickname) throws Exception {
		String name = prefix + System.nanoTime() % 1000000000L;
		return new JSONObject(Stub.http("http://oa-server.example/_stub/account", "name", name, "password",
				Session.PASSWORD, "nickname", nickname == null ? name : nickname)).getString("sdid");
	}

	/** A service call of the user, e.g. api(bob, "Post/create", "post_type", "tuita", ...). */
	static JSONObject api(User u, String serviceApi, String... kv) throws Exception {
		String[] form = new String[kv.length + 2];
		form[0] = "token";
		form[1] = u.token;
		System.arraycopy(kv, 0, form, 2, kv.length);
		JSONObject reply = new JSONObject(Stub.http("http://tuita.example/api/" + serviceApi, form));
		assertTrue(reply.toString(), reply.getInt("errno") == 0);
		return reply;
	}

	/** A text post of the user with tags; answers its id. */
	static long post(User u, String text, String tags) throws Exception {
		return api(u, "Post/create", "post_type", "tuita", "post_content", new JSONObject().put("body", text).toString(),
				"post_tag", tags).getJSONObject("data").getLong("id");
	}

	/** An admin list of the stub, e.g. admin("posts", sdid). */
	static JSONArray admin(String what, String sdid) throws Exception {
		return new JSONArray(Stub.http("http://tuita.example/_stub/" + what + "?sdid=" + sdid));
	}

	/**
	 * Calls jsUse.request on the page's bridge as tuita.js does, and waits for the answer the app
	 * loads into the page; answers the reply JSON, or null for a failure.
	 */
	static JSONObject page(final WebView web, String service, String api, String params) throws Exception {
		final String id = "t" + System.nanoTime();
		((JSInterface) shadowOf(web).getJavascriptInterface("jsUse")).request(service, api, params, id, "tuita.answer");
		final String head = "javascript:tuita.answer(\"" + id + "\"";
		Stub.waitFor(service + "/" + api + " answer", 20000, new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(web).getLastLoadedUrl();
				return url != null && url.startsWith(head);
			}
		});
		String url = shadowOf(web).getLastLoadedUrl().substring(head.length());
		if (url.equals(")"))
			return null;
		// the reply is the second argument, a JS string literal
		String literal = url.substring(url.indexOf('"'), url.lastIndexOf('"') + 1);
		return new JSONObject((String) new JSONArray("[" + literal + "]").get(0));
	}

	/**
	 * The in-app browser on a page. Robolectric binds no service by itself, so the player service
	 * the browser binds to is given here, as Android would give it.
	 */
	static WebPageActivity browser(String url) {
		givePlayer();
		return Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	/** The bound service; its binder holds it only weakly. */
	private static TuitaPlayerService sPlayer;

	private static void givePlayer() {
		sPlayer = Robolectric.buildService(TuitaPlayerService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TuitaPlayerService.class), sPlayer.onBind(null));
	}

	/** The next activity the app started (from any screen), built and set up. */
	static <T extends android.app.Activity> T next(Class<T> cls) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no " + cls.getSimpleName() + " started", i != null && cls.getName().equals(i.getComponent().getClassName()));
		if (cls == WebPageActivity.class)
			givePlayer();
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
