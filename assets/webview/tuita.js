/*
 * The pages' shared script. A page asks the app for its data through the bridge jsUse
 * (JSInterface): jsUse.request(service, api, paramsJson, data, callbackName) answers
 * callbackName(data, replyJson) on success and callbackName(data) on failure. It also defines
 * what the app calls on every page: tuita.page.theme.background(color), savePower() and
 * defaultMode(), and the reply box callback tuita.inputDone(ok, id, text).
 */
var tuita = {
	calls: {},
	next: 0,
	/* The voice posts shown, by id, for their buttons (tuita.page.voice). */
	voices: {},

	/* Service/api with the params object; fn(data, reply) on success, fn(null) on failure. */
	request: function (service, api, params, fn) {
		var id = "c" + (++tuita.next);
		tuita.calls[id] = fn;
		jsUse.request(service, api, JSON.stringify(params || {}), id, "tuita.answer");
	},

	answer: function (id, reply) {
		var fn = tuita.calls[id];
		delete tuita.calls[id];
		if (fn) {
			var r = reply ? JSON.parse(reply) : null;
			fn(r ? r.data : null, r);
		}
	},

	esc: function (s) {
		return String(s == null ? "" : s).replace(/&/g, "&amp;").replace(/</g, "&lt;")
			.replace(/>/g, "&gt;").replace(/"/g, "&quot;").replace(/\n/g, "<br>");
	},

	time: function (t) {
		var d = new Date(t * 1000);
		return (d.getMonth() + 1) + "-" + d.getDate() + " " + d.getHours() + ":" + ("0" + d.getMinutes()).slice(-2);
	},

	/* The author line of an item: avatar and nickname, both opening the author's blog. */
	who: function (sdid, title, avatar, time) {
		return '<a class="who" href="blog.html#blog-' + sdid + '"><img src="' + tuita.esc(avatar) + '">'
			+ tuita.esc(title) + '</a> <span class="time">' + tuita.time(time) + '</span>';
	},

	/* The body of a post of any type (Post/list). */
	content: function (p) {
		var c = p.content || {}, h = "", i;
		if (p.title) {
			h += '<h3>' + tuita.esc(p.title) + '</h3>';
		}
		if (p.type == "photoset") {
			for (i = 0; i < c.length; i++) {
				if (p.photos && p.photos[i]) {
					h += '<img class="photo" src="' + tuita.esc(p.photos[i]) + '">';
				}
				h += '<p>' + tuita.esc(c[i].photo_text) + '</p>';
			}
		} else if (p.type == "record") {
			tuita.voices[p.id] = p;
			h += '<p>' + tuita.esc(c.audio_info ? c.audio_info.description : "") + '</p>' + tuita.page.voice(p.id);
		} else {
			h += '<p>' + tuita.esc(c.body) + '</p>';
		}
		return h;
	},

	/* One post; withInput adds reply and repost (pages whose screen passes the input box back). */
	postHtml: function (p, withInput) {
		return '<div class="item">' + tuita.who(p.sdid, p.blog_title, p.avatar, p.time) + tuita.content(p)
			+ '<div class="tags">' + tuita.esc(p.tags.join(" ")) + ' · 回复 ' + p.replies + '</div>'
			+ (withInput ? '<button onclick="tuita.input(\'anwear\', ' + p.id + ')">回复</button>'
				+ '<button onclick="tuita.input(\'TurnPush\', ' + p.id + ')">转推</button>' : '') + '</div>';
	},

	/* Fills the element with the posts of Post/list; cacheKey keeps the last list in the app. */
	showPosts: function (elId, params, cacheKey, withInput) {
		var el = document.getElementById(elId);
		var show = function (list) {
			var h = "", i;
			for (i = 0; i < list.length; i++) {
				h += tuita.postHtml(list[i], withInput);
			}
			el.innerHTML = h || '<p class="note">还没有推他</p>';
		};
		var cached = cacheKey && !jsUse.isRefresh() ? jsUse.getUserCache(cacheKey) : "";
		if (cached) {
			show(JSON.parse(cached));
		}
		tuita.request("Post", "list", params, function (data) {
			if (!data) {
				if (!cached) {
					el.innerHTML = '<p class="note">加载失败，请刷新</p>';
				}
				return;
			}
			if (cacheKey) {
				jsUse.setUserCache(cacheKey, JSON.stringify(data.list));
			}
			show(data.list);
		});
	},

	/* Reply ("anwear") and repost ("TurnPush") use the app's input box. */
	input: function (kind, postId) {
		jsUse.doInput("tuita.inputDone", kind + "_" + postId);
	},

	inputDone: function (ok, id, text) {
		var part = id.split("_");
		if (!ok) {
			return;
		}
		var done = function (data) {
			jsUse.doToast(data ? "发送成功" : "发送失败", 0);
			tuita.page.reload();
		};
		if (part[0] == "anwear") {
			tuita.request("Reply", "add", { post_id: part[1], content: text }, done);
		} else {
			tuita.request("Post", "create", { post_type: "tuita", post_tag: "",
				post_content: JSON.stringify({ body: text, repost_id: part[1] }) }, done);
		}
	},

	page: {
		/* Each page sets how it loads its data. */
		reload: function () {
		},

		/*
		 * The buttons of a voice post: the tab screen's pages play it with the bridge's own player;
		 * blog.html (in WebPageActivity, which binds the player service) sets its own.
		 */
		voice: function (id) {
			return '<button onclick="jsUse.playMusic(tuita.voices[' + id + '].content.dlUrl)">播放</button>'
				+ '<button onclick="jsUse.stopMusic()">停止</button>';
		},

		theme: {
			color: "",

			background: function (color) {
				tuita.page.theme.color = color;
				if (document.body.className != "save-power") {
					document.body.style.backgroundColor = color;
				}
			},

			/* Dark, without pictures. */
			savePower: function () {
				document.body.className = "save-power";
				document.body.style.backgroundColor = "#000000";
			},

			defaultMode: function () {
				document.body.className = "";
				document.body.style.backgroundColor = tuita.page.theme.color;
			}
		}
	}
};
