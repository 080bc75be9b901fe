package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bindings of outside microblog accounts (Sync/*) and the SMS invite, per account.
 *
 * Sync/getUrl (site) answers the address of a binding page on this host,
 * /bind/{site}?key=K, where K stands for the account and the site. The page (GET) shows a form
 * for the outside account's name; submitting it (POST) records the binding, and the page it
 * answers calls the app's bridge jsUse.doClose(1). Sync/getBinded answers the four sites with
 * 1 for bound, Sync/cancel (site) unbinds.
 *
 * The SMS invite, POST or GET /sms/send (token, msg, mobi = comma-separated numbers), records
 * one message to every number (also readable through the sign-in server's /_stub/sms).
 *
 * Admin routes for tests, on the Tuita host:
 * GET /_stub/bindings?sdid=N gives {site: outside account name} of the bound sites;
 * GET /_stub/invites?sdid=N lists {"mobi","msg","time"} of the invites the account sent.
 */
class SettingsApi {
	static final List<String> SITES = Arrays.asList("sina", "tencent", "qzone", "renren");

	private final Accounts mAccounts;
	/** sdid to (site to outside account name). */
	private final Map<String, Map<String, String>> mBindings = new HashMap<String, Map<String, String>>();
	/** Key of a binding page to {sdid, site}. */
	private final Map<String, String[]> mBindKeys = new HashMap<String, String[]>();
	/** sdid to the invites it sent. */
	private final Map<String, List<Object>> mInvites = new HashMap<String, List<Object>>();

	SettingsApi(StubServer server) {
		mAccounts = server.accounts;
		TuitaSite site = TuitaSite.of(server);
		site.api("Sync/getUrl", this::getUrl);
		site.api("Sync/getBinded", this::getBinded);
		site.api("Sync/cancel", this::cancel);
		server.route(TuitaSite.HOST, "/bind/*", this::bindPage);
		server.route(TuitaSite.HOST, "/sms/send", this::smsSend);
		server.route(TuitaSite.HOST, "/_stub/bindings", this::adminBindings);
		server.route(TuitaSite.HOST, "/_stub/invites", this::adminInvites);
	}

	private Map<String, String> bindingsOf(String sdid) {
		Map<String, String> m = mBindings.get(sdid);
		if (m == null)
			mBindings.put(sdid, m = new LinkedHashMap<String, String>());
		return m;
	}

	/* ------------- Sync/* ------------- */

	private void getUrl(Call call, Accounts.Account a) throws Exception {
		String site = call.param("site", "");
		if (!SITES.contains(site)) {
			call.fail(TuitaSite.ERR_FAILED, "不支持的网站：" + site);
			return;
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			mBindKeys.put(key, new String[] { a.sdid, site });
		}
		call.ok("http://" + TuitaSite.HOST + "/bind/" + site + "?key=" + key);
	}

	private synchronized void getBinded(Call call, Accounts.Account a) throws Exception {
		Map<String, String> bound = bindingsOf(a.sdid);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String site : SITES)
			data.put(site, bound.containsKey(site) ? 1 : 0);
		call.ok(data);
	}

	private synchronized void cancel(Call call, Accounts.Account a) throws Exception {
		if (bindingsOf(a.sdid).remove(call.param("site", "")) == null)
			call.fail(TuitaSite.ERR_FAILED, "该网站未绑定");
		else
			call.ok(null);
	}

	/** The binding page: a form on GET, the binding on POST. */
	private void bindPage(Call call) throws Exception {
		String site = call.path.substring("/bind/".length());
		String key = call.param("key", "");
		String[] owner;
		synchronized (this) {
			owner = mBindKeys.get(key);
		}
		if (owner == null || !owner[1].equals(site)) {
			call.html("<html><body><p>绑定链接已失效</p></body></html>");
			return;
		}
		String name = call.param("account", "").trim();
		if (!"POST".equals(call.method) || name.isEmpty()) {
			call.html("<html><body><form method=\"post\" action=\"/bind/" + site + "?key=" + key + "\">"
					+ "<p>授权推他使用你的" + site + "账号</p><input name=\"account\"/>"
					+ "<input type=\"submit\" value=\"授权\"/></form></body></html>");
			return;
		}
		synchronized (this) {
			mBindKeys.remove(key);
			bindingsOf(owner[0]).put(site, name);
		}
		call.html("<html><body><p>绑定成功</p><script>if (window.jsUse) jsUse.doClose(1);</script></body></html>");
	}

	/* ------------- SMS invite ------------- */

	private void smsSend(Call call) throws Exception {
		Accounts.Account a = mAccounts.byToken(call.param("token"));
		if (a == null) {
			call.fail(TuitaSite.ERR_NEED_LOGIN, "登录已失效，请重新登录");
			return;
		}
		String msg = call.param("msg", "");
		List<String> numbers = new ArrayList<String>();
		for (String n : call.param("mobi", "").split(","))
			if (!n.trim().isEmpty())
				numbers.add(n.trim());
		if (msg.isEmpty() || numbers.isEmpty()) {
			call.fail(TuitaSite.ERR_FAILED, "短信内容或号码为空");
			return;
		}
		for (String n : numbers)
			mAccounts.sendSms(a.mobile == null ? a.sdid : a.mobile, n, msg);
		synchronized (this) {
			List<Object> list = mInvites.get(a.sdid);
			if (list == null)
				mInvites.put(a.sdid, list = new ArrayList<Object>());
			list.add(Json.obj("mobi", String.join(",", numbers), "msg", msg, "time", System.currentTimeMillis()));
		}
		call.ok(null);
	}

	/* ------------- admin routes for tests ------------- */

	private synchronized void adminBindings(Call call) throws Exception {
		call.json(new LinkedHashMap<String, Object>(bindingsOf(call.param("sdid", ""))));
	}

	private synchronized void adminInvites(Call call) throws Exception {
		List<Object> list = mInvites.get(call.param("sdid", ""));
		call.json(list == null ? new ArrayList<Object>() : new ArrayList<Object>(list));
	}
}
