/*
 * Builds parameter objects for the server API and sends them through RPC.request. Most methods
 * fill a JSONObject and call request(service, api, ...), which targets
 * TuitaApplication.getServerApiUrl(). The analytics and SMS calls instead use the full-URL
 * overload with their own URL. Both overloads read the shared static mTimeout on each call, so
 * setTimeout affects every request started afterwards. Most wrappers catch any exception while
 * building parameters, print it and return null, so callers must handle a null RPCTask.
 */
package com.quararex.tuita.controller;

import android.text.TextUtils;

import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.RPC.RPCTask;
import com.quararex.util.StringUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuitaAPI {
	
	/**
	 * Read once from TuitaApplication when the class loads, then changed only by setTimeout. Both
	 * request overloads pass the current value.
	 */
	static protected int mTimeout = TuitaApplication.getApiTimeout();
	/**
	 * These values are meant for the "site" parameter of getSyncUrl and cancelSync.
	 */
	public static String SITE_SINA = "sina";
	public static String SITE_TENCENT = "tencent";
	public static String SITE_RENREN = "renren";
	public static String SITE_KAIXIN = "kaixin";
	public static String SITE_DOUBAN = "douban";
	public static String SITE_QZONE = "qzone";
	/**
	 * the method to set rpc timeout.
	 * @param timeout int of the timeout.
	 */
	static public void setTimeout(int timeout){
		// Not validated, and it applies only to requests started after the assignment, not to
		// tasks already returned.
		mTimeout = timeout;
	}
	
	/**
	 * sends a request to a full api url, with or without the access token, as POST or GET.
	 */
	static public RPCTask request(String apiFullURL,boolean useToken, boolean isPost,JSONObject params,final RPC.Callback callback){
		// The flag passed is the negation of isPost, so isPost == true gives false in that
		// position and isPost == false gives true.
		return RPC.request(apiFullURL, params,mTimeout, useToken, !isPost,callback);
	}
	
	static public RPCTask request(String service, String api, JSONObject params,final RPC.Callback callback){
		// The service and api pair names the remote method, e.g. ("Post","create"). The base URL
		// always comes from TuitaApplication.getServerApiUrl().
		return RPC.request(TuitaApplication.getServerApiUrl(),service, api, params, mTimeout,callback);
	}
	
	/**
	 * Appends the configured extra tags to the caller's tags. For example, "cat" becomes
	 * "cat,<extra tags>". A null or empty sourceTag returns the extra tags alone, so no leading
	 * comma appears.
	 */
	static public String addAddtionalTags(String sourceTag){
		if(TextUtils.isEmpty(sourceTag))
			return TuitaApplication.getAddtionalPostTags();
		else
			return sourceTag + "," + TuitaApplication.getAddtionalPostTags();
	}
	 

	// posts a pure tuita, simple text
	static public RPCTask postTuita(String content,String tag, final RPC.Callback callback){
		// Stays null if building the parameters throws, and the caller then receives null.
		RPCTask task = null;
		try {
			JSONObject p = new JSONObject();
			p.put("post_type", "tuita");
			JSONObject j = new JSONObject();
			j.put("body", content);
			// post_content carries the JSON text, such as {"body":"hi"}, not a nested object.
			p.put("post_content",j.toString());
			p.put("post_tag", addAddtionalTags(tag));
			task = request("Post","create",p,callback);
					
					
		} catch (Exception e ){
			e.printStackTrace();
		}
		
		return task;
	}
	
	// posts a blog with title and text
		static public RPCTask postBlog(String title,String content,String tag, final RPC.Callback callback){
			// Same shape as postTuita plus a post_title, with post_type "blog".
			RPCTask task = null;
			try {
				JSONObject p = new JSONObject();
				p.put("post_type", "blog");
				p.put("post_title", title);
				p.put("post_tag", addAddtionalTags(tag));
				JSONObject j = new JSONObject();
				j.put("body", content);
				p.put("post_content",j.toString());
				task = request("Post","create",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			
			return task;
		}
		
		/**
		 * Sends "stat" and "q" to the analytics URL without the access token and as a POST (isPost
		 * = true).
		 */
		static public RPCTask postAnalLog(String stats,String content, final RPC.Callback callback){
			RPCTask task = null;
			try {
				JSONObject p = new JSONObject();
				p.put("stat", stats);
				p.put("q", content);
				task = request(TuitaApplication.getServerAnalLogSendUrl(),false,true,p,callback);
				
			} catch (Exception e ){
				e.printStackTrace();;
			}
			
			return task;
		}
		/**
		 * Sends the message to the SMS URL with the access token and with isPost = false. The
		 * mobis string goes into "mobi" unchanged.
		 */
		static public RPCTask SmsSend(String mobis,String msg, final RPC.Callback callback){
			RPCTask task = null;
			try {
				JSONObject p = new JSONObject();
				p.put("msg", msg);
				p.put("mobi", mobis);
				task = request(TuitaApplication.getServerSmsUrl(),true,false,p,callback);
				
			} catch (Exception e ){
				e.printStackTrace();;
			}
			
			return task;
		}
		/**
		 * Routed to the "sys" service's "msgreport" method. usage becomes "msgtype".
		 */
		static public RPCTask postErroLog(String usage, String content, final RPC.Callback callback){
			RPCTask task = null;
			try {
				JSONObject p = new JSONObject();
				p.put("msgtype", usage);
				p.put("content", content);
				task = request("sys","msgreport",p,callback);
				
			} catch (Exception e ){
				e.printStackTrace();;
			}
			
			return task;
		}
		
		/**
		 * Picks the post kind. With both title and body non-empty, it posts a blog with that
		 * title. Otherwise the text is the body, or the title if the title is non-empty, or "" if
		 * both are missing. Under 300 bytes it becomes a tuita. At 300 or more it becomes a blog
		 * titled StringUtil.ellipsis(body, 10, "..."). Example: title "Hi", body "" posts tuita
		 * "Hi". Title null, body of 400 bytes posts a blog.
		 */
		static public RPCTask postText(String title, String body, String tag,final RPC.Callback callback){
			if(title == null || title.equals("") || body == null || body.equals(""))
			{
				if(title != null && !title.equals(""))
				{
					// Runs only when the title is present and the body is empty or null. A
					// non-empty body with an empty title is left as is.
					body = title;
				}
				// Reached only when both title and body were missing, so an empty tuita is posted.
				if(body == null)
				{
					body = "";
				}
				// The limit counts bytes from StringUtil.getBytesLength, not characters.
				if(StringUtil.getBytesLength(body)<300)
				{
					return postTuita(body, tag, callback);
				}
				else
				{
					return postBlog(StringUtil.ellipsis(body, 10,"..."), body, tag, callback);
				}
				
			}
			else
			{
				return postBlog(title, body, tag, callback);
			}
		}
		
		/**
		 * Wraps a single photo object in a JSON array, then stores the array's text as
		 * post_content.
		 */
		static public RPCTask postPhoto (String url, String type, String title,String desc,String tags, final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("post_type", "photoset");
				p.put("post_tag", addAddtionalTags(tags));
				p.put("post_title", title);
				JSONObject j = new JSONObject();
				j.put("photo_url", url);
				j.put("photo_type", type);
				// When desc is null, photo_text is omitted entirely rather than sent empty.
				if(desc != null)
					j.put("photo_text", desc);
				JSONArray a = new JSONArray();
				a.put(j);
				p.put("post_content",a.toString());
				task = request("Post","create",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Builds a "record" post. Content has dlUrl, PlayerFlashVar and a nested audio_info
		 * holding the description and an album_logo that is always "".
		 */
		static public RPCTask postAudio (String dlUrl,String playerFlashVar, String title,String desc,String tags, final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("post_type", "record");
				p.put("post_tag", addAddtionalTags(tags));
				p.put("post_title", title);
				JSONObject j = new JSONObject();
				j.put("dlUrl", dlUrl);
				j.put("PlayerFlashVar", playerFlashVar);
				JSONObject jInner = new JSONObject();
				jInner.put("description", desc);
				jInner.put("album_logo", "");
				j.put("audio_info", jInner);
				// Unlike the other post builders, post_content here is put as a JSONObject, not as
				// its toString() text.
				p.put("post_content",j);
				task = request("Post","create",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * No parameters. The empty object is still sent as params.
		 */
		static public RPCTask getFeed(final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Feed","get",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		static public RPCTask getRecommend(final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Recommend","get",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * tag and count are passed through unchanged as "tag" and "count".
		 */
		static public RPCTask getRecommendByTag(String tag,final int count,final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("tag", tag);
				p.put("count", count);
				task = request("Recommend","getByTag",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Paging values start and count are passed unchanged. This method does not check or
		 * compute the range.
		 */
		static public RPCTask getFollow(final int start,final int count,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("start", start);
				p.put("count",count);
				task = request("Friend","getFollow",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
	
		/**
		 * Calls Blog.check with empty parameters.
		 */
		static public RPCTask checkBlog(final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Blog","check",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Sends only the nickname to Blog.update.
		 */
		static public RPCTask updateBlog(String nickname,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("nickname", nickname);
				task = request("Blog","update",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Activates with a nickname only. The overload below also sends an sdid to the same
		 * Blog.activate method.
		 */
		static public RPCTask activateBlog(String nickname,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("nickname", nickname);
				task = request("Blog","activate",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		static public RPCTask activateBlog(String sdid, String nickname,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("sdid", sdid);
				p.put("nickname", nickname);
				task = request("Blog","activate",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		/**
		 * Asks Blog.isActivated for the given sdid.
		 */
		static public RPCTask isBlogActivated(String sdid, final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("sdid", sdid);
				
				task = request("Blog","isActivated",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Expects target ids already joined into one string. judgeFriends builds such a string
		 * itself from an array.
		 */
		static public RPCTask followFriend(String sdidListString,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("target_sdid", sdidListString);
				task = request("Friend","follow",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			
			return task;
		}
		
		/**
		 * Mirror of followFriend, calling Friend.unfollow with the same target_sdid parameter.
		 */
		static public RPCTask unfollowFriend(String sdidListString,final RPC.Callback callback) {
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("target_sdid", sdidListString);
				task = request("Friend","unfollow",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		static public RPCTask judgeFriends(String[] sdids,final RPC.Callback callback) {
			RPCTask task = null;
			// An empty array returns null before any request is made.
			if(sdids.length <= 0)
				return null;
			try{
				JSONObject p = new JSONObject();
				StringBuilder s = new StringBuilder();
				// Stops one short of the end so the last id is appended without a trailing comma.
				// For example, ["a","b","c"] gives "a,b,c".
				for(int ii = 0 ; ii < sdids.length -1; ii++){
					s.append(sdids[ii]).append(",");
				}
				s.append(sdids[sdids.length-1]);
				p.put("target_sdid", s.toString());
				task = request("Friend","judge",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Each contact field is sent as a separate string parameter under its own key, for example
		 * "orgnizations" spelled as the server key expects. With org.json, putting a null value
		 * leaves that key out.
		 */
		public static RPCTask syncContact(String sdid,String id, String name,String emails,
				String events,String groups, String ims,String names,String nicknames, 
				String notes, String orgnizations, String phones, String photos,
				String postals, String relations, String sips,String websites,final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("sdid", sdid);
				p.put("id", id);
				p.put("name", name);
				p.put("emails", emails);
				p.put("events", events);
				p.put("groups", groups);
				p.put("ims", ims);
				p.put("names", names);
				p.put("nicknames", nicknames);
				p.put("notes", notes);
				p.put("orgnizations", orgnizations);
				p.put("phones", phones);
				p.put("photos", photos);
				p.put("postals", postals);
				p.put("relations", relations);
				p.put("sips", sips);
				p.put("websites", websites);
				task = request("Contact","sync",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		} 
		
		/**
		 * Keys and values are copied as given, so the caller decides the parameter names. Any
		 * exception while building or sending makes this return null.
		 */
		public static RPCTask syncContact(Map<String,String> keyvalues,final RPC.Callback callback){
			try{
				JSONObject p = new JSONObject();
				for(Map.Entry<String,String> kv : keyvalues.entrySet() ){
					p.put(kv.getKey(),kv.getValue());
				}
				return request("Contact","sync",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return null;
		}
		
		public static RPCTask getContact(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Contact","get",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		public static RPCTask getNewReplyCount(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Reply","getNew",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * time is sent as a long under "time" to Reply.getCountByTime.
		 */
		public static RPCTask getNewReplyCountByTime(long time,final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("time", time);
				task = request("Reply","getCountByTime",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Marks replies read through Reply.setRead with no parameters.
		 */
		public static RPCTask setReadReply(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Reply","setRead",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Sends the same Reply.getNew call as getNewReplyCount.
		 */
		public static RPCTask getNewTuitaCount(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Reply","getNew",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}

		/**
		 * Asks the Message service's getCount method, with no parameters.
		 */
		public static RPCTask getNewMessageCount(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();		
				task = request("Message","getCount",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Sends the same Reply.setRead call as setReadReply.
		 */
		public static RPCTask setReadTuita(final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Reply","setRead",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * site is usually one of the SITE_ constants above.
		 */
		public static RPCTask getSyncUrl(String site,final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("site", site);
				task = request("Sync","getUrl",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * Uses the same "site" parameter as getSyncUrl, calling Sync.cancel.
		 */
		public static RPCTask cancelSync(String site,final RPC.Callback callback){
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("site", site);
				task = request("Sync","cancel",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
		/**
		 * 同步设置获取已经绑定的网站列表
		 */
		public static RPCTask getSyncBinded(final RPC.Callback callback){
			// Calls Sync.getBinded with empty parameters.
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				task = request("Sync","getBinded",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
		
        /***
         * 发送私信消息
         */
		public static RPCTask SendMessage(String sdid,String text ,final RPC.Callback callback){
			// The target sdid goes under "sdid" and the text under "content" for
			// Message.addMessage.
			RPCTask task = null;
			try{
				JSONObject p = new JSONObject();
				p.put("sdid", sdid);
				p.put("content", text);
				task = request("Message","addMessage",p,callback);
			} catch (Exception e ){
				e.printStackTrace();
			}
			return task;
		}
	}
