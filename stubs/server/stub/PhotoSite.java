package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The photo upload and the photo host img<n>.photohost.example.
 *
 * Upload: POST http://tuita.example/upload/photo, multipart with the text parts sdid, consumer, ts
 * and token (= ts + md5(consumer + consumer key + sdid + ts)) and the file part "file". The sdid
 * must be an account the stub knows. The answer is a query string in ASCII:
 * Result=0&Info=<dir>&Type=<ext>&ImageID=<id>&ServerIndex=<n> on success, Result=<code>&Info=<reason>
 * on failure. A stored photo is served at http://img<n>.photohost.example/<Info>/<sdid>-<ImageID>.<Type>.
 *
 * Post/create with post_type=photoset (checked here for SocialApi, which stores it): post_content is a
 * JSON array of {"photo_url": "<Info>/<sdid>-<ImageID>", "photo_type", "photo_text"}, each naming a photo
 * this account uploaded; the post's extra "photos" gets their full addresses.
 *
 * Admin route for tests: GET http://img0.photohost.example/_stub/photos[?sdid=N] lists the stored photos,
 * oldest first: [{"sdid","url","fileName","type","size"}].
 */
class PhotoSite {

	/** TuitaApplication.getUploadPhotoConsumerId() and getUploadPhotoConsumerKey() */
	static final String CONSUMER = "tuita_android";
	static final String CONSUMER_KEY = "TUITA_UPLOAD_CONSUMER_KEY";
	static final int SERVERS = 5;

	static final String ERR_BAD_REQUEST = "1";
	static final String ERR_BAD_TOKEN = "2";

	static class Photo {
		String sdid;
		String info;
		long imageId;
		String type;
		int serverIndex;
		String fileName;
		byte[] data;

		String path() {
			return "/" + info + "/" + sdid + "-" + imageId + "." + type;
		}

		String url() {
			return "http://img" + serverIndex + ".photohost.example" + path();
		}
	}

	private final Accounts mAccounts;
	private final List<Photo> mPhotos = new ArrayList<Photo>();
	private long mNextId = 1;

	PhotoSite(StubServer server) {
		mAccounts = server.accounts;
		server.route(TuitaSite.HOST, "/upload/photo", this::upload);
		server.route("*.photohost.example", "/_stub/photos", this::adminPhotos);
		server.route("*.photohost.example", "/*", this::serve);
		SocialApi.postType("photoset", this::checkPhotoset);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** The file's type from its name's extension, "jpg" when it has none. */
	static String typeOf(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
		if (ext.equals("jpeg"))
			return "jpg";
		return ext.matches("[a-z0-9]+") ? ext : "jpg";
	}

	private void upload(Call call) throws Exception {
		String sdid = call.param("sdid", "");
		String consumer = call.param("consumer", "");
		String ts = call.param("ts", "");
		String token = call.param("token", "");
		byte[] data = call.files.get("file");
		if (data == null || data.length == 0 || mAccounts.bySdid(sdid) == null) {
			call.text("Result=" + ERR_BAD_REQUEST + "&Info=bad+request");
			return;
		}
		if (!CONSUMER.equals(consumer) || ts.isEmpty()
				|| !token.equals(ts + md5(consumer + CONSUMER_KEY + sdid + ts))) {
			call.text("Result=" + ERR_BAD_TOKEN + "&Info=bad+token");
			return;
		}
		Photo p = new Photo();
		p.sdid = sdid;
		p.info = "photo/" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		p.fileName = call.fileNames.get("file");
		p.type = typeOf(p.fileName);
		p.data = data;
		synchronized (this) {
			p.imageId = mNextId++;
			p.serverIndex = (int) (p.imageId % SERVERS);
			mPhotos.add(p);
		}
		call.text("Result=0&Info=" + p.info + "&Type=" + p.type + "&ImageID=" + p.imageId + "&ServerIndex="
				+ p.serverIndex);
	}

	private void serve(Call call) throws Exception {
		Photo found = null;
		synchronized (this) {
			for (Photo p : mPhotos)
				if (call.path.equals(p.path()) && call.host.equals("img" + p.serverIndex + ".photohost.example"))
					found = p;
		}
		if (found == null)
			call.status(404, "no such photo " + call.host + call.path);
		else
			call.file(found.data, found.type.equals("jpg") ? "image/jpeg" : "image/" + found.type);
	}

	/** The uploaded photo of the account at "<Info>/<sdid>-<ImageID>" with that type, or null. */
	private synchronized Photo find(String sdid, String photoUrl, String type) {
		for (Photo p : mPhotos)
			if (p.sdid.equals(sdid) && p.path().equals("/" + photoUrl + "." + type))
				return p;
		return null;
	}

	private String checkPhotoset(Call call, Accounts.Account a, SocialApi.Post post) {
		Object content = Json.parse(post.content);
		if (!(content instanceof List) || ((List<?>) content).isEmpty())
			return "没有图片";
		List<Object> urls = new ArrayList<Object>();
		for (Object o : (List<?>) content) {
			Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : null;
			Photo p = m == null ? null : find(a.sdid, String.valueOf(m.get("photo_url")), String.valueOf(m.get("photo_type")));
			if (p == null)
				return "图片不存在";
			urls.add(p.url());
		}
		post.extra.put("photos", urls);
		return null;
	}

	private synchronized void adminPhotos(Call call) throws Exception {
		String sdid = call.param("sdid");
		List<Object> list = new ArrayList<Object>();
		for (Photo p : mPhotos)
			if (sdid == null || sdid.equals(p.sdid))
				list.add(Json.obj("sdid", p.sdid, "url", p.url(), "fileName", p.fileName, "type", p.type,
						"size", p.data.length));
		call.json(list);
	}
}
