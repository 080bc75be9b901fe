package stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Posts, friends, private letters, replies, recommendations and the pages' calls of the Tuita API,
 * kept in memory for the life of the server process. Times are epoch seconds of the server.
 *
 * Service API (POST /api/{Service}/{api}, form fields and token):
 * - Post/create (post_type, post_title, post_content = JSON text, post_tag = comma list): a tuita
 *   needs a non-empty "body", a blog a title and a body; photoset and record are stored after the
 *   check their stand-in adds with postType(...). data {"id"}.
 * - Post/list (type = home | user | tag, sdid, tag, start = 0, count = 20): newest first. home is
 *   my posts and those of whom I follow. data {"total", "list": [post]}, a post being {"id", "sdid",
 *   "blog_title", "avatar", "type", "title", "content" (the JSON sent), "tags", "time", "replies"}
 *   plus the "extra" fields a post type's check added.
 * - Reply/add (post_id, content); Reply/list (start, count): replies of others to my posts, newest
 *   first, {"id", "post_id", "post_title", "sdid", "blog_title", "avatar", "content", "time"};
 *   Reply/getCountByTime (time): how many of those came after time.
 * - Message/addMessage (sdid, content); Message/list: the letters to and from me, newest first,
 *   {"id", "from", "from_title", "to", "to_title", "avatar", "content", "time", "read"}, which marks
 *   those to me read; Message/getCount: my unread letters.
 * - Friend/getFollow (start, count = 9): data {"total", "list": [{avatar_thumb_big, sdid,
 *   blog_title}]} in the order followed; Friend/follow and Friend/unfollow (target_sdid, a comma
 *   list): data is the array of the sdids followed (unfollowed); Accounts.Account.follows changes.
 * - Recommend/getByTag (tag, count = 6): other activated accounts, by their number of posts of the
 *   tag, then by their latest post: [{avatar, blog_id, blog_title, blog_desc (HTML escaped),
 *   following: 0|1}].
 * - Blog/info (sdid): {"sdid", "blog_title", "blog_desc", "avatar", "following", "follows",
 *   "followers", "posts"}.
 * Avatars: GET /avatar/{sdid}.png, a small PNG in a colour of the sdid.
 * Analytics: GET or POST /anal/log (stat, q) is recorded with its method; errno 0.
 *
 * Admin routes for tests, on the Tuita host: GET /_stub/posts?sdid=N lists an account's posts,
 * oldest first, as Post/list shows them; GET /_stub/letters?sdid=N lists the letters to and from it;
 * GET /_stub/follows?sdid=N lists whom it follows; POST /_stub/blogdesc (sdid, desc) sets a blog
 * description; GET /_stub/anal lists the analytics calls, {"method", "stat", "q"}.
 */
class SocialApi {

	/** One post. Other stand-ins may put fields for the pages into extra (e.g. photo addresses). */
	public static class Post {
		public long id;
		public String sdid;
		public String type;
		public String title;
		/** The post_content JSON text as the app sent it. */
		public String content;
		public final List<String> tags = new ArrayList<String>();
		public long time;
		public final Map<String, Object> extra = new LinkedHashMap<String, Object>();
	}

	/** Checks a post of a type before it is stored; answers an error text, or null to accept it. */
	public interface PostType {
		String check(Call call, Accounts.Account account, Post post) throws Exception;
	}

	static class Reply {
		long id;
		long postId;
		String sdid;
		String content;
		long time;
	}

	static class Letter {
		long id;
		String from;
		String to;
		String content;
		long time;
		boolean read;
	}

	private static final List<Post> sPosts = new ArrayList<Post>();
	private static final Map<String, PostType> sPostTypes = new HashMap<String, PostType>();
	private static long sNextId = 1;

	private final Accounts mAccounts;
	private final List<Reply> mReplies = new ArrayList<Reply>();
	private final List<Letter> mLetters = new ArrayList<Letter>();
	private final Map<String, String> mDescs = new HashMap<String, String>();
	private final List<Object> mAnal = new ArrayList<Object>();

	/** Adds the check of a post type, e.g. "photoset" by the photo stand-in. */
	public static synchronized void postType(String type, PostType check) {
		sPostTypes.put(type, check);
	}

	/** Stores a post; tags is the post_tag text (comma list). */
	public static synchronized Post addPost(String sdid, String type, String title, String content, String tags) {
		Post p = new Post();
		p.id = sNextId++;
		p.sdid = sdid;
		p.type = type;
		p.title = title == null ? "" : title;
		p.content = content;
		for (String t : (tags == null ? "" : tags).split(","))
			if (!t.trim().isEmpty() && !p.tags.contains(t.trim()))
				p.tags.add(t.trim());
		p.time = now();
		sPosts.add(p);
		return p;
	}

	/** A copy of all posts, oldest first. */
	public static synchronized List<Post> posts() {
		return new ArrayList<Post>(sPosts);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	SocialApi(StubServer server) {
		mAccounts = server.accounts;
		TuitaSite site = TuitaSite.of(server);
		site.api("Post/create", this::create);
		site.api("Post/list", this::list);
		site.api("Reply/add", this::addReply);
		site.api("Reply/list", this::listReplies);
		site.api("Reply/getCountByTime", this::replyCount);
		site.api("Message/addMessage", this::addLetter);
		site.api("Message/list", this::listLetters);
		site.api("Message/getCount", this::letterCount);
		site.api("Friend/getFollow", this::getFollow);
		site.api("Friend/follow", (call, a) -> follow(call, a, true));
		site.api("Friend/unfollow", (call, a) -> follow(call, a, false));
		site.api("Recommend/getByTag", this::recommend);
		site.api("Blog/info", this::blogInfo);
		server.route(TuitaSite.HOST, "/avatar/*", this::avatar);
		server.route(TuitaSite.HOST, "/anal/log", this::analLog);
		server.route(TuitaSite.HOST, "/_stub/anal", this::adminAnal);
		server.route(TuitaSite.HOST, "/_stub/posts", this::adminPosts);
		server.route(TuitaSite.HOST, "/_stub/letters", this::adminLetters);
		server.route(TuitaSite.HOST, "/_stub/follows", this::adminFollows);
		server.route(TuitaSite.HOST, "/_stub/blogdesc", this::adminBlogDesc);
	}

	private static int intParam(Call call, String name, int def) {
		try {
			return Integer.parseInt(call.param(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String avatar(String sdid) {
		return "http://" + TuitaSite.HOST + "/avatar/" + sdid + ".png";
	}

	/** The page [start, start + count) of a list. */
	private static <T> List<T> page(List<T> all, Call call, int defCount) {
		int start = Math.max(0, intParam(call, "start", 0));
		int count = Math.max(0, intParam(call, "count", defCount));
		return new ArrayList<T>(all.subList(Math.min(start, all.size()), Math.min(start + count, all.size())));
	}

	private String titleOf(String sdid) {
		Accounts.Account a = mAccounts.bySdid(sdid);
		return a == null ? "" : a.nickname;
	}

	/* ------------- posts ------------- */

	/** The text of a JSON object's "body", or null when there is none. */
	private static String body(Object content) {
		Object body = content instanceof Map ? ((Map<?, ?>) content).get("body") : null;
		return body == null ? null : body.toString().trim();
	}

	private void create(Call call, Accounts.Account a) throws Exception {
		String type = call.param("post_type", "");
		String title = call.param("post_title", "").trim();
		String content = call.param("post_content", "");
		Object parsed;
		try {
			parsed = Json.parse(content);
		} catch (RuntimeException e) {
			call.fail(TuitaSite.ERR_FAILED, "内容格式错误");
			return;
		}
		Post p = new Post();
		p.sdid = a.sdid;
		p.type = type;
		p.title = title;
		p.content = content;
		String error = null;
		if (type.equals("tuita") || type.equals("blog")) {
			String body = body(parsed);
			if (body == null || body.isEmpty())
				error = "内容不能为空";
			else if (type.equals("blog") && title.isEmpty())
				error = "标题不能为空";
		} else if (!type.equals("photoset") && !type.equals("record")) {
			error = "不支持的类型：" + type;
		}
		PostType check;
		synchronized (SocialApi.class) {
			check = sPostTypes.get(type);
		}
		if (error == null && check != null)
			error = check.check(call, a, p);
		if (error != null) {
			call.fail(TuitaSite.ERR_FAILED, error);
			return;
		}
		Post stored = addPost(a.sdid, type, title, content, call.param("post_tag", ""));
		stored.extra.putAll(p.extra);
		call.ok(Json.obj("id", stored.id));
	}

	private synchronized int replyCountOf(long postId) {
		int n = 0;
		for (Reply r : mReplies)
			if (r.postId == postId)
				n++;
		return n;
	}

	private Map<String, Object> postJson(Post p) {
		Object content;
		try {
			Json.parse(p.content);
			content = new Json.Raw(p.content);
		} catch (RuntimeException e) {
			content = p.content;
		}
		Map<String, Object> m = Json.obj("id", p.id, "sdid", p.sdid, "blog_title", titleOf(p.sdid), "avatar",
				avatar(p.sdid), "type", p.type, "title", p.title, "content", content, "tags",
				new ArrayList<Object>(p.tags), "time", p.time, "replies", replyCountOf(p.id));
		m.putAll(p.extra);
		return m;
	}

	private void list(Call call, Accounts.Account a) throws Exception {
		String type = call.param("type", "home");
		String sdid = call.param("sdid", a.sdid);
		String tag = call.param("tag", "").trim();
		List<String> home = new ArrayList<String>();
		synchronized (mAccounts) {
			home.addAll(a.follows);
		}
		home.add(a.sdid);
		List<Post> found = new ArrayList<Post>();
		for (Post p : posts()) {
			boolean in = type.equals("user") ? p.sdid.equals(sdid)
					: type.equals("tag") ? p.tags.contains(tag) : home.contains(p.sdid);
			if (in)
				found.add(0, p);
		}
		List<Object> list = new ArrayList<Object>();
		for (Post p : page(found, call, 20))
			list.add(postJson(p));
		call.ok(Json.obj("total", found.size(), "list", list));
	}

	private static Post post(long id) {
		for (Post p : posts())
			if (p.id == id)
				return p;
		return null;
	}

	/* ------------- replies ------------- */

	private void addReply(Call call, Accounts.Account a) throws Exception {
		Post p = post(intParam(call, "post_id", -1));
		String content = call.param("content", "").trim();
		if (p == null) {
			call.fail(TuitaSite.ERR_FAILED, "推他不存在");
			return;
		}
		if (content.isEmpty()) {
			call.fail(TuitaSite.ERR_FAILED, "内容不能为空");
			return;
		}
		Reply r = new Reply();
		r.postId = p.id;
		r.sdid = a.sdid;
		r.content = content;
		r.time = now();
		synchronized (this) {
			r.id = mReplies.size() + 1;
			mReplies.add(r);
		}
		call.ok(Json.obj("id", r.id));
	}

	/** Replies of others to the account's posts, newest first. */
	private synchronized List<Reply> repliesTo(String sdid) {
		List<Reply> list = new ArrayList<Reply>();
		for (Reply r : mReplies) {
			Post p = post(r.postId);
			if (p.sdid.equals(sdid) && !r.sdid.equals(sdid))
				list.add(0, r);
		}
		return list;
	}

	private void listReplies(Call call, Accounts.Account a) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Reply r : page(repliesTo(a.sdid), call, 20)) {
			Post p = post(r.postId);
			String body = body(Json.parse(p.content));
			String title = !p.title.isEmpty() ? p.title : body != null ? body : "";
			list.add(Json.obj("id", r.id, "post_id", r.postId, "post_title", title, "sdid", r.sdid, "blog_title",
					titleOf(r.sdid), "avatar", avatar(r.sdid), "content", r.content, "time", r.time));
		}
		call.ok(Json.obj("total", repliesTo(a.sdid).size(), "list", list));
	}

	private void replyCount(Call call, Accounts.Account a) throws Exception {
		long time;
		try {
			time = Long.parseLong(call.param("time", "0").trim());
		} catch (NumberFormatException e) {
			call.fail(TuitaSite.ERR_FAILED, "时间格式错误");
			return;
		}
		int n = 0;
		for (Reply r : repliesTo(a.sdid))
			if (r.time > time)
				n++;
		call.ok(n);
	}

	/* ------------- private letters ------------- */

	private void addLetter(Call call, Accounts.Account a) throws Exception {
		Accounts.Account to = mAccounts.bySdid(call.param("sdid", ""));
		String content = call.param("content", "").trim();
		if (to == null) {
			call.fail(TuitaSite.ERR_FAILED, "收信人不存在");
			return;
		}
		if (content.isEmpty()) {
			call.fail(TuitaSite.ERR_FAILED, "内容不能为空");
			return;
		}
		Letter l = new Letter();
		l.from = a.sdid;
		l.to = to.sdid;
		l.content = content;
		l.time = now();
		synchronized (this) {
			l.id = mLetters.size() + 1;
			mLetters.add(l);
		}
		call.ok(Json.obj("id", l.id));
	}

	private Map<String, Object> letterJson(Letter l) {
		return Json.obj("id", l.id, "from", l.from, "from_title", titleOf(l.from), "to", l.to, "to_title",
				titleOf(l.to), "avatar", avatar(l.from), "content", l.content, "time", l.time, "read", l.read ? 1 : 0);
	}

	private void listLetters(Call call, Accounts.Account a) throws Exception {
		List<Object> list = new ArrayList<Object>();
		synchronized (this) {
			for (Letter l : mLetters) {
				if (l.from.equals(a.sdid) || l.to.equals(a.sdid))
					list.add(0, letterJson(l));
				if (l.to.equals(a.sdid))
					l.read = true;
			}
		}
		call.ok(Json.obj("total", list.size(), "list", page(list, call, 20)));
	}

	private synchronized void letterCount(Call call, Accounts.Account a) throws Exception {
		int n = 0;
		for (Letter l : mLetters)
			if (l.to.equals(a.sdid) && !l.read)
				n++;
		call.ok(n);
	}

	/* ------------- friends ------------- */

	private void getFollow(Call call, Accounts.Account a) throws Exception {
		List<String> follows;
		synchronized (mAccounts) {
			follows = new ArrayList<String>(a.follows);
		}
		List<Object> list = new ArrayList<Object>();
		for (String sdid : page(follows, call, 9))
			list.add(Json.obj("avatar_thumb_big", avatar(sdid), "sdid", sdid, "blog_title", titleOf(sdid)));
		call.ok(Json.obj("total", follows.size(), "list", list));
	}

	private void follow(Call call, Accounts.Account a, boolean follow) throws Exception {
		List<Object> changed = new ArrayList<Object>();
		synchronized (mAccounts) {
			for (String sdid : call.param("target_sdid", "").split(",")) {
				sdid = sdid.trim();
				Accounts.Account other = mAccounts.bySdid(sdid);
				if (other == null || other == a)
					continue;
				if (follow && !a.follows.contains(sdid))
					a.follows.add(sdid);
				if (follow || a.follows.remove(sdid))
					changed.add(sdid);
			}
		}
		call.ok(changed);
	}

	/* ------------- recommendations and blogs ------------- */

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void recommend(Call call, Accounts.Account a) throws Exception {
		final String tag = call.param("tag", "").trim();
		final Map<String, long[]> score = new HashMap<String, long[]>(); // sdid to {tagged posts, latest time}
		List<Accounts.Account> users = new ArrayList<Accounts.Account>();
		for (Accounts.Account u : mAccounts.all()) {
			if (u != a && !u.nickname.isEmpty()) {
				users.add(u);
				score.put(u.sdid, new long[2]);
			}
		}
		for (Post p : posts()) {
			long[] s = score.get(p.sdid);
			if (s != null) {
				s[0] += p.tags.contains(tag) ? 1 : 0;
				s[1] = p.time;
			}
		}
		Collections.sort(users, (x, y) -> {
			long[] sx = score.get(x.sdid);
			long[] sy = score.get(y.sdid);
			return sx[0] != sy[0] ? Long.compare(sy[0], sx[0]) : Long.compare(sy[1], sx[1]);
		});
		List<Object> list = new ArrayList<Object>();
		for (Accounts.Account u : users.subList(0, Math.min(users.size(), Math.max(0, intParam(call, "count", 6))))) {
			boolean following;
			synchronized (mAccounts) {
				following = a.follows.contains(u.sdid);
			}
			list.add(Json.obj("avatar", avatar(u.sdid), "blog_id", u.sdid, "blog_title", u.nickname, "blog_desc",
					escapeHtml(desc(u.sdid)), "following", following ? 1 : 0));
		}
		call.ok(list);
	}

	private synchronized String desc(String sdid) {
		String d = mDescs.get(sdid);
		return d == null ? "" : d;
	}

	private void blogInfo(Call call, Accounts.Account a) throws Exception {
		Accounts.Account u = mAccounts.bySdid(call.param("sdid", ""));
		if (u == null) {
			call.fail(TuitaSite.ERR_FAILED, "用户不存在");
			return;
		}
		int followers = 0;
		int posts = 0;
		boolean following;
		synchronized (mAccounts) {
			for (Accounts.Account o : mAccounts.all())
				if (o.follows.contains(u.sdid))
					followers++;
			following = a.follows.contains(u.sdid);
		}
		for (Post p : posts())
			if (p.sdid.equals(u.sdid))
				posts++;
		call.ok(Json.obj("sdid", u.sdid, "blog_title", u.nickname, "blog_desc", desc(u.sdid), "avatar", avatar(u.sdid),
				"following", following ? 1 : 0, "follows", u.follows.size(), "followers", followers, "posts", posts));
	}

	private void avatar(Call call) throws Exception {
		String name = call.path.substring("/avatar/".length());
		Accounts.Account u = name.endsWith(".png") ? mAccounts.bySdid(name.substring(0, name.length() - 4)) : null;
		if (u == null) {
			call.status(404, "no such avatar " + call.path);
			return;
		}
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(u.sdid.hashCode() & 0xffffff));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		call.send(200, "image/png", out.toByteArray());
	}

	private synchronized void analLog(Call call) throws Exception {
		mAnal.add(Json.obj("method", call.method, "stat", call.param("stat", ""), "q", call.param("q", "")));
		call.ok(null);
	}

	/* ------------- admin routes ------------- */

	private synchronized void adminAnal(Call call) throws Exception {
		call.json(new ArrayList<Object>(mAnal));
	}

	private void adminPosts(Call call) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Post p : posts())
			if (p.sdid.equals(call.param("sdid")))
				list.add(postJson(p));
		call.json(list);
	}

	private synchronized void adminLetters(Call call) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Letter l : mLetters)
			if (l.from.equals(call.param("sdid")) || l.to.equals(call.param("sdid")))
				list.add(letterJson(l));
		call.json(list);
	}

	private void adminFollows(Call call) throws Exception {
		Accounts.Account a = mAccounts.bySdid(call.param("sdid", ""));
		synchronized (mAccounts) {
			call.json(a == null ? new ArrayList<Object>() : new ArrayList<Object>(a.follows));
		}
	}

	private synchronized void adminBlogDesc(Call call) throws Exception {
		mDescs.put(call.param("sdid", ""), call.param("desc", ""));
		call.json(Json.obj("ok", true));
	}
}
