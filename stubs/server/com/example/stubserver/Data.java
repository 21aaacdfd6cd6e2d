/*
 * Server stand-in (stubs/server; not the app's real server, which cannot be had): the data the
 * stand-in keeps in memory, loaded from its seed file (stubs/server/seed.json). Only the server's
 * endpoints change it; tests read it through StubServer.data() (and may set the version the update
 * check offers).
 */
package com.example.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Data {

	/** A row of the regions table (the same rows as the app's bundled database). */
	static class Region {
		final String code, parentId, name, leve;

		Region(String code, String parentId, String name, String leve) {
			this.code = code;
			this.parentId = parentId;
			this.name = name;
			this.leve = leve;
		}
	}

	static class School {
		final String schoolid, schoolname, streetcode;
		final List<SchoolClass> classes = new ArrayList<SchoolClass>();

		School(String schoolid, String schoolname, String streetcode) {
			this.schoolid = schoolid;
			this.schoolname = schoolname;
			this.streetcode = streetcode;
		}
	}

	static class SchoolClass {
		final String classid, classname, schoolid;

		SchoolClass(String classid, String classname, String schoolid) {
			this.classid = classid;
			this.classname = classname;
			this.schoolid = schoolid;
		}
	}

	/**
	 * An account, its profile details and its school binding (schoolid null: no binding; status
	 * "1" pending, "2" passed, "3" refused; usertype "1" parent, "2" teacher, "3" admin).
	 */
	public static class Account {
		final String openid, mobilephone;
		String password;
		final Map<String, String> details = new LinkedHashMap<String, String>();
		String schoolid, classid, usertype, name, status;
		String device;

		Account(String openid, String mobilephone, String password) {
			this.openid = openid;
			this.mobilephone = mobilephone;
			this.password = password;
		}

		public String getOpenid() { return openid; }
		public String getPassword() { return password; }
		/** A profile detail (nikename, realname, email, invitecode, image, birthday, ...) or null. */
		public String getDetail(String key) { return details.get(key); }
		public String getSchoolid() { return schoolid; }
		public String getClassid() { return classid; }
		public String getUsertype() { return usertype; }
		public String getName() { return name; }
		public String getStatus() { return status; }
		/** The push channel id bound to this account, or null. */
		public String getDevice() { return device; }
	}

	/** A school notice (kind "school") or class notice (kind "class"). */
	public static class Notice {
		final String id, kind, schoolid, classid, title, text, createtime;
		final Set<String> readers = new LinkedHashSet<String>();
		final List<Comment> comments = new ArrayList<Comment>();

		Notice(String id, String kind, String schoolid, String classid, String title,
				String text, String createtime) {
			this.id = id;
			this.kind = kind;
			this.schoolid = schoolid;
			this.classid = classid;
			this.title = title;
			this.text = text;
			this.createtime = createtime;
		}

		public String getId() { return id; }
		public String getKind() { return kind; }
		public String getSchoolid() { return schoolid; }
		public String getClassid() { return classid; }
		public String getTitle() { return title; }
		public String getText() { return text; }
		public String getCreatetime() { return createtime; }
		/** The openids that have read the notice (posted a comment, maybe empty). */
		public Set<String> getReaders() { return Collections.unmodifiableSet(readers); }
		public List<Comment> getComments() { return Collections.unmodifiableList(comments); }
	}

	public static class Comment {
		final String openid, content;

		Comment(String openid, String content) {
			this.openid = openid;
			this.content = content;
		}

		public String getOpenid() { return openid; }
		public String getContent() { return content; }
	}

	/** A ring post: kind "school" (园所圈) or "class" (班级圈). */
	public static class Post {
		final String kind, schoolid, classid, openid, title, content, createtime;

		Post(String kind, String schoolid, String classid, String openid, String title, String content,
				String createtime) {
			this.kind = kind;
			this.schoolid = schoolid;
			this.classid = classid;
			this.openid = openid;
			this.title = title;
			this.content = content;
			this.createtime = createtime;
		}

		public String getKind() { return kind; }
		public String getSchoolid() { return schoolid; }
		public String getClassid() { return classid; }
		public String getOpenid() { return openid; }
		public String getTitle() { return title; }
		public String getContent() { return content; }
	}

	/** A file the server serves at /&lt;app&gt;/files/&lt;name&gt;. */
	public static class StoredFile {
		final String contentType;
		final byte[] bytes;

		StoredFile(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}

		public byte[] getBytes() { return bytes.clone(); }
	}

	final Map<String, Region> regions = new LinkedHashMap<String, Region>();
	final Map<String, School> schools = new LinkedHashMap<String, School>();
	final Map<String, SchoolClass> classes = new LinkedHashMap<String, SchoolClass>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** The last SMS code made for each phone. */
	final Map<String, String> codes = new LinkedHashMap<String, String>();
	/** Devices added for push, by channel id. */
	final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Post> posts = new ArrayList<Post>();
	/** Published courses and recipes by "kind|classid|day" (kind course or recipe), as HTML. */
	final Map<String, String> releases = new LinkedHashMap<String, String>();
	/** Served files by "app/name". */
	final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	final JSONArray schoolSms, classSms, news, videos;
	int versionCode;
	final String versionName, apk;
	private int nextNotice = 1;
	final Random random = new Random();

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	Data(String seedPath) throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		JSONArray a = seed.getJSONArray("regions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject r = a.getJSONObject(i);
			regions.put(r.getString("code"), new Region(r.getString("code"), r.getString("parentId"),
					r.getString("name"), r.getString("leve")));
		}
		a = seed.getJSONArray("schools");
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			School school = new School(s.getString("schoolid"), s.getString("schoolname"), s.getString("streetcode"));
			JSONArray cs = s.getJSONArray("classes");
			for (int k = 0; k < cs.length(); k++) {
				JSONObject c = cs.getJSONObject(k);
				SchoolClass sc = new SchoolClass(c.getString("classid"), c.getString("classname"), school.schoolid);
				school.classes.add(sc);
				classes.put(sc.classid, sc);
			}
			schools.put(school.schoolid, school);
		}
		a = seed.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			Account acc = new Account(s.getString("openid"), s.getString("mobilephone"), s.getString("password"));
			JSONObject det = s.optJSONObject("details");
			if (det != null) {
				JSONArray names = det.names();
				for (int k = 0; names != null && k < names.length(); k++) {
					acc.details.put(names.getString(k), det.getString(names.getString(k)));
				}
			}
			JSONObject b = s.optJSONObject("binding");
			if (b != null) {
				acc.schoolid = b.getString("schoolid");
				acc.classid = b.optString("classid", "");
				acc.usertype = b.getString("usertype");
				acc.name = b.getString("name");
				acc.status = b.getString("status");
			}
			accounts.put(acc.openid, acc);
		}
		schoolSms = seed.getJSONObject("sms").getJSONArray("school");
		classSms = seed.getJSONObject("sms").getJSONArray("class");
		a = seed.getJSONArray("notices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject n = a.getJSONObject(i);
			notices.add(new Notice(String.valueOf(nextNotice++), n.getString("kind"), n.getString("schoolid"),
					n.optString("classid", ""), n.getString("title"), n.getString("text"),
					n.getString("createtime")));
		}
		news = seed.getJSONArray("news");
		videos = seed.getJSONArray("videos");
		JSONObject v = seed.getJSONObject("version");
		versionCode = v.getInt("versionCode");
		versionName = v.getString("versionName");
		apk = v.getString("apk");
		// 安装包的替身：内容是编造的
		files.put("qzqceducenter/" + apk, new StoredFile("application/vnd.android.package-archive",
				("stand-in package " + apk + " version " + versionName).getBytes(StandardCharsets.UTF_8)));
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	Notice addNotice(String kind, String schoolid, String classid, String title, String text) {
		Notice n = new Notice(String.valueOf(nextNotice++), kind, schoolid, classid, title, text, now());
		notices.add(n);
		return n;
	}

	Account byPhone(String phone) {
		for (Account a : accounts.values()) {
			if (a.mobilephone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	/** The codes from the street (or any level) up to the province: the code itself first. */
	List<Region> chain(String code) {
		List<Region> list = new ArrayList<Region>();
		Region r = regions.get(code);
		while (r != null) {
			list.add(r);
			r = regions.get(r.parentId);
		}
		return list;
	}

	// ---- read access for tests ----

	public synchronized Account account(String mobilephone) {
		return byPhone(mobilephone);
	}

	/** The last code phone_message made for the phone, or null. */
	public synchronized String code(String phone) {
		return codes.get(phone);
	}

	public synchronized List<Notice> notices() {
		return new ArrayList<Notice>(notices);
	}

	public synchronized List<Post> posts() {
		return new ArrayList<Post>(posts);
	}

	/** The HTML published by course_release (kind "course") or recipe_release ("recipe"), or null. */
	public synchronized String release(String kind, String classid, String day) {
		return releases.get(kind + "|" + classid + "|" + day);
	}

	/** A served file by its URL (http://127.0.0.1:7070/&lt;app&gt;/files/&lt;name&gt;), or null. */
	public synchronized StoredFile file(String url) {
		String prefix = StubServer.BASE + "/";
		if (url == null || !url.startsWith(prefix)) {
			return null;
		}
		String rest = url.substring(prefix.length());
		return files.get(rest.replace("/files/", "/"));
	}

	/** Sets the version code the update check offers. */
	public synchronized void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
