/*
 * Server stand-in (stubs/server; not the app's real server): the plain HTML pages the app opens in
 * its WebViews, built from the in-memory Data. The prepaid pages are a billing stand-in: every
 * account is unpaid and there is no way to pay.
 */
package com.example.stubserver;

import com.example.stubserver.Data.Account;
import com.example.stubserver.Data.Comment;
import com.example.stubserver.Data.Notice;
import com.example.stubserver.Data.Post;
import com.example.stubserver.Data.Region;
import com.example.stubserver.Data.School;
import com.example.stubserver.Data.SchoolClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

final class Pages {

	private static final List<String> DAYS = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday");
	private static final List<String> DAY_NAMES = Arrays.asList("周一", "周二", "周三", "周四", "周五");
	private static final String VIDEO = StubServer.BASE + "/qzqceduvideo/Oauth2/";

	private Pages() {
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static StubServer.Res page(String title, StringBuilder body) {
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n<h1>"
				+ esc(title) + "</h1>\n" + body + "</body></html>\n";
		return StubServer.Res.of(200, "text/html; charset=UTF-8", html);
	}

	private static String who(Account a) {
		if (a == null) {
			return "游客";
		}
		String nick = a.details.get("nikename");
		return nick == null || nick.isEmpty() ? a.mobilephone : nick;
	}

	private static String region(Data d, String code) {
		StringBuilder sb = new StringBuilder();
		for (Region r : d.chain(code)) {
			sb.insert(0, r.name);
		}
		return sb.toString();
	}

	// 首页：幼儿园、视频与资讯
	static StubServer.Res home(Data d) throws JSONException {
		StringBuilder b = new StringBuilder("<h2>幼儿园</h2>\n<ul>\n");
		for (School s : d.schools.values()) {
			b.append("<li>").append(esc(s.schoolname)).append("（").append(esc(region(d, s.streetcode))).append("）：");
			for (SchoolClass c : s.classes) {
				b.append(esc(c.classname)).append(' ');
			}
			b.append("</li>\n");
		}
		b.append("</ul>\n<p><a href=\"").append(StubServer.BASE).append("/qzqceduschool/Oauth2/page!school_ring.do?\">园所</a></p>\n");
		b.append("<h2>在线视频</h2>\n<ul>\n");
		for (int i = 0; i < d.videos.length(); i++) {
			JSONObject v = d.videos.getJSONObject(i);
			b.append("<li><a href=\"").append(VIDEO).append("page!video_play.do?videoid=").append(esc(v.getString("videoid")))
					.append("\">").append(esc(v.getString("title"))).append("</a></li>\n");
		}
		b.append("</ul>\n<h2>资讯</h2>\n<ul>\n");
		for (int i = 0; i < d.news.length(); i++) {
			b.append("<li>").append(esc(d.news.getJSONObject(i).getString("title"))).append("</li>\n");
		}
		b.append("</ul>\n");
		return page("首页", b);
	}

	// 资讯
	static StubServer.Res information(Data d) throws JSONException {
		StringBuilder b = new StringBuilder();
		JSONArray news = d.news;
		for (int i = 0; i < news.length(); i++) {
			JSONObject n = news.getJSONObject(i);
			b.append("<div class=\"news\"><h2>").append(esc(n.getString("title"))).append("</h2><p>")
					.append(esc(n.getString("text"))).append("</p><p>").append(esc(n.getString("date"))).append("</p></div>\n");
		}
		return page("资讯", b);
	}

	// 只看用户所在的幼儿园（地址带openid时），否则全部
	private static boolean shown(Account a, String schoolid) {
		return a == null || a.schoolid == null || a.schoolid.equals(schoolid);
	}

	// 园所圈与班级圈的帖子
	static StubServer.Res schoolRing(Data d, Account a) {
		StringBuilder b = new StringBuilder();
		for (School s : d.schools.values()) {
			if (!shown(a, s.schoolid)) {
				continue;
			}
			b.append("<h2>").append(esc(s.schoolname)).append("</h2>\n");
			int count = 0;
			for (int i = d.posts.size() - 1; i >= 0; i--) {
				Post p = d.posts.get(i);
				if (!p.schoolid.equals(s.schoolid)) {
					continue;
				}
				Account author = d.accounts.get(p.openid);
				String where = p.kind.equals("school") ? "园所圈" : "班级圈·" + d.classes.get(p.classid).classname;
				b.append("<div class=\"post\"><h3>").append(esc(p.title)).append("</h3><p>").append(esc(p.content))
						.append("</p><p>").append(esc(where)).append(" ").append(esc(who(author))).append(" ")
						.append(esc(p.createtime)).append("</p></div>\n");
				count++;
			}
			if (count == 0) {
				b.append("<p>还没有帖子</p>\n");
			}
		}
		return page("园所圈", b);
	}

	// 园所公告（kind school）或班级通知（kind class，附本周课程和食谱）
	static StubServer.Res notices(Data d, String kind, Account a) {
		StringBuilder b = new StringBuilder();
		for (School s : d.schools.values()) {
			if (!shown(a, s.schoolid)) {
				continue;
			}
			b.append("<h2>").append(esc(s.schoolname)).append("</h2>\n");
			if (kind.equals("school")) {
				appendNotices(b, d, kind, s.schoolid, "");
			} else {
				for (SchoolClass c : s.classes) {
					if (a != null && a.classid != null && !a.classid.isEmpty() && !a.classid.equals(c.classid)) {
						continue;
					}
					b.append("<h3>").append(esc(c.classname)).append("</h3>\n");
					appendNotices(b, d, kind, s.schoolid, c.classid);
					appendReleases(b, d, "course", "本周课程", c.classid);
					appendReleases(b, d, "recipe", "本周食谱", c.classid);
				}
			}
		}
		return page(kind.equals("school") ? "园所公告" : "班级通知", b);
	}

	private static void appendNotices(StringBuilder b, Data d, String kind, String schoolid, String classid) {
		int count = 0;
		for (int i = d.notices.size() - 1; i >= 0; i--) {
			Notice n = d.notices.get(i);
			if (!n.kind.equals(kind) || !n.schoolid.equals(schoolid) || !n.classid.equals(classid)) {
				continue;
			}
			b.append("<div class=\"notice\"><h4>").append(esc(n.title)).append("</h4><p>").append(esc(n.text))
					.append("</p><p>").append(esc(n.createtime)).append(" 已阅 ").append(n.readers.size()).append("</p>");
			for (Comment c : n.comments) {
				b.append("<p class=\"comment\">").append(esc(who(d.accounts.get(c.openid)))).append("：")
						.append(esc(c.content)).append("</p>");
			}
			b.append("</div>\n");
			count++;
		}
		if (count == 0) {
			b.append("<p>还没有").append(kind.equals("school") ? "公告" : "通知").append("</p>\n");
		}
	}

	// 课程/食谱是发布时的HTML片段（应用已转义文字）
	private static void appendReleases(StringBuilder b, Data d, String kind, String title, String classid) {
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < DAYS.size(); i++) {
			String html = d.releases.get(kind + "|" + classid + "|" + DAYS.get(i));
			if (html != null) {
				days.append("<h5>").append(DAY_NAMES.get(i)).append("</h5>").append(html).append("\n");
			}
		}
		if (days.length() > 0) {
			b.append("<div class=\"").append(kind).append("\"><h4>").append(title).append("</h4>\n").append(days).append("</div>\n");
		}
	}

	// 视频首页：视频列表，链接到各视频页
	static StubServer.Res videoHome(Data d, Account a) throws JSONException {
		StringBuilder b = new StringBuilder("<p>").append(esc(who(a))).append("，欢迎观看</p>\n<ul>\n");
		for (int i = 0; i < d.videos.length(); i++) {
			JSONObject v = d.videos.getJSONObject(i);
			b.append("<li><a href=\"").append(VIDEO).append("page!video_play.do?videoid=").append(esc(v.getString("videoid")));
			if (a != null) {
				b.append("&amp;openid=").append(esc(a.openid));
			}
			b.append("\">").append(esc(v.getString("title"))).append("</a></li>\n");
		}
		b.append("</ul>\n");
		return page("视频首页", b);
	}

	// 视频页：播放须包时服务，计费替身一律未付费
	static StubServer.Res videoPlay(Data d, String videoid, Account a) throws JSONException {
		for (int i = 0; i < d.videos.length(); i++) {
			JSONObject v = d.videos.getJSONObject(i);
			if (v.getString("videoid").equals(videoid)) {
				StringBuilder b = new StringBuilder("<p>").append(esc(v.getString("text"))).append("</p>\n");
				b.append("<p class=\"unpaid\">").append(esc(who(a))).append("：本账号未付费，未开通包时服务，暂不能播放。</p>\n");
				return page(v.getString("title"), b);
			}
		}
		return StubServer.Res.of(404, "text/html; charset=UTF-8", "<html><body>no such video</body></html>");
	}

	// 充值页（计费替身）：未付费，无法付费
	static StubServer.Res prepaid(String title, Account a) {
		StringBuilder b = new StringBuilder();
		if (a == null) {
			b.append("<p>请先登录</p>\n");
		} else {
			b.append("<p>账户：").append(esc(a.mobilephone)).append("</p>\n");
			b.append("<p class=\"unpaid\">状态：未付费（未开通包时服务，余额 0.00 元）</p>\n");
		}
		b.append("<p>在线支付暂未开通，无法付费。</p>\n");
		return page(title, b);
	}
}
