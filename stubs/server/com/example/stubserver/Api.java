/*
 * Server stand-in (stubs/server; not the app's real server): the endpoints. Each one does its work
 * on the in-memory Data and answers in the shape its caller in the app parses. A stored notice is
 * pushed through the push stand-in (stubs/push).
 */
package com.example.stubserver;

import com.example.stubserver.Data.Account;
import com.example.stubserver.Data.Notice;
import com.example.stubserver.Data.Post;
import com.example.stubserver.Data.Region;
import com.example.stubserver.Data.School;
import com.example.stubserver.Data.SchoolClass;
import com.example.stubserver.Data.StoredFile;

import com.baidu.android.pushservice.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Api {

	private static final List<String> DAYS = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday");
	private static final String NULL = "NULL";

	private final Data d;

	Api(Data d) {
		this.d = d;
	}

	/** app: qzqceducenter / qzqceduschool / qzqceduresource / qzqceduvideo; name: e.g. user!login. */
	StubServer.Res handle(String app, String name, StubServer.Req q) throws JSONException {
		synchronized (d) {
			switch (app + "/" + name) {
			// ---- centerfirst ----
			case "qzqceducenter/user!login":
				// 首页TAB以GET打开此地址；登录用POST
				return q.method.equals("POST") ? login(q.json()) : Pages.home(d);
			case "qzqceducenter/user!register":
				return register(q.json());
			case "qzqceducenter/user!phone_message":
				return phoneMessage(q.json());
			case "qzqceducenter/user!update_password":
				return updatePassword(q.json());
			case "qzqceducenter/user!user_detailed":
				return userDetailed(q.json());
			case "qzqceducenter/user!user_best":
				return userBest(q.json());
			case "qzqceducenter/user!add_device":
				return addDevice(q.json());
			case "qzqceducenter/user!drive_user":
				return driveUser(q.json());
			case "qzqceducenter/user!unbundling_drive_user":
				return unbindDevice(q.json());
			case "qzqceducenter/page!information":
				return Pages.information(d);
			case "qzqceducenter/push!getversion":
				return version();
			// ---- schoolfirst ----
			case "qzqceduschool/school!get_user_school":
				return userSchool(q.json());
			case "qzqceduschool/school!school":
				return schoolCheck(q.json());
			case "qzqceduschool/school!get_school":
				return schoolsOf(q.param("areaId"));
			case "qzqceduschool/school!get_class":
				return classesOf(d.schools.get(q.param("schoolId")));
			case "qzqceduschool/school!set_schoolmassage":
				return bind(q.json());
			case "qzqceduschool/school!school_pass":
				return pending(q.json());
			case "qzqceduschool/school!school_pass_true":
				return decide(q.param("openid"), "2", "true");
			case "qzqceduschool/school!school_pass_false":
				return decide(q.param("openid"), "3", "false");
			case "qzqceduschool/school!get_allclass": {
				Account a = d.accounts.get(q.param("openid"));
				return classesOf(a == null || a.schoolid == null ? null : d.schools.get(a.schoolid));
			}
			case "qzqceduschool/school!get_friend":
				return friends(q.json());
			case "qzqceduschool/school!get_school_inform_sms":
				return json(new JSONObject().put("msg", d.schoolSms));
			case "qzqceduschool/school!get_class_inform_sms":
				return json(new JSONObject().put("msg", d.classSms));
			case "qzqceduschool/inform!add_school_inform1":
				return addNotice("school", q.json());
			case "qzqceduschool/inform!add_class_inform1":
				return addNotice("class", q.json());
			case "qzqceduschool/inform!class_inform_comment":
				return comment("class", q.json().optString("classnoticeid"), q.json());
			case "qzqceduschool/inform!school_inform_comment":
				return comment("school", q.json().optString("schoolnoticeid"), q.json());
			case "qzqceduschool/inform!class_inform_readed":
				return readers("class", q.param("classnoticeid"));
			case "qzqceduschool/inform!school_inform_readed":
				return readers("school", q.param("schoolnoticeid"));
			case "qzqceduschool/release!course_release":
				return release("course", q);
			case "qzqceduschool/release!recipe_release":
				return release("recipe", q);
			case "qzqceduschool/ring!classposting":
				return post("class", q.json());
			case "qzqceduschool/ring!schoolposting":
				return post("school", q.json());
			case "qzqceduschool/page!school_ring":
				return Pages.schoolRing(d, d.accounts.get(q.param("openid")));
			case "qzqceduschool/page!school_inform":
				return Pages.notices(d, "school", d.accounts.get(q.param("openid")));
			case "qzqceduschool/page!class_inform":
				return Pages.notices(d, "class", d.accounts.get(q.param("openid")));
			// ---- resourcefirst ----
			case "qzqceduresource/upload!update_image":
				return upload(q);
			// ---- videofirst ----
			case "qzqceduvideo/page!video_home":
				return Pages.videoHome(d, account(q.param("openid")));
			case "qzqceduvideo/page!video_play":
				return Pages.videoPlay(d, q.param("videoid"), account(q.param("openid")));
			case "qzqceduvideo/page!video_prepaid_time":
				return Pages.prepaid("包时服务购买", account(q.param("openid")));
			case "qzqceduvideo/page!video_prepaid_card":
				return Pages.prepaid("点卡兑换", account(q.param("openid")));
			case "qzqceduvideo/page!video_prepaid_money":
				return Pages.prepaid("账户余额充值", account(q.param("openid")));
			default:
				return null;
			}
		}
	}

	// 包时服务的地址把openid放在单引号里
	private Account account(String openid) {
		return d.accounts.get(openid.replace("'", ""));
	}

	static StubServer.Res json(Object o) {
		return StubServer.Res.of(200, "application/json; charset=UTF-8", o.toString());
	}

	static StubServer.Res msg(Object value) throws JSONException {
		return json(new JSONObject().put("msg", value));
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String orNull(String s) {
		return empty(s) ? NULL : s;
	}

	private boolean verified(Account a) {
		return a != null && a.schoolid != null && "2".equals(a.status);
	}

	private boolean staff(Account a) {
		return verified(a) && ("2".equals(a.usertype) || "3".equals(a.usertype));
	}

	private String className(String classid) {
		SchoolClass c = empty(classid) ? null : d.classes.get(classid);
		return c == null ? null : c.classname;
	}

	// ---------------------------------------------------------------- accounts

	private StubServer.Res login(JSONObject j) throws JSONException {
		String phone = j.optString("mobilephone", j.optString("username"));
		Account a = d.byPhone(phone);
		if (a == null || empty(phone) || !a.password.equals(j.optString("password"))) {
			return msg("error");
		}
		return msg(a.openid);
	}

	// 注册：须带上最近发给该手机号的验证码（auth_code）
	private StubServer.Res register(JSONObject j) throws JSONException {
		String phone = j.optString("mobilephone", j.optString("username"));
		String password = j.optString("password");
		if (empty(phone) || empty(password) || d.byPhone(phone) != null || !j.optString("auth_code").equals(d.codes.get(phone))) {
			return msg("error");
		}
		String openid;
		do {
			openid = "oid" + Long.toHexString(d.random.nextLong() & Long.MAX_VALUE);
		} while (d.accounts.containsKey(openid));
		Account a = new Account(openid, phone, password);
		if (!empty(j.optString("email"))) {
			a.details.put("email", j.optString("email"));
		}
		if (!empty(j.optString("invitecode"))) {
			a.details.put("invitecode", j.optString("invitecode"));
		}
		d.accounts.put(openid, a);
		return msg(openid);
	}

	private StubServer.Res phoneMessage(JSONObject j) throws JSONException {
		String phone = j.optString("phone");
		if (empty(phone)) {
			return msg("error");
		}
		String code = String.format("%06d", d.random.nextInt(1000000));
		d.codes.put(phone, code);
		// 没有短信网关：验证码回复给应用（应用先自行核对，注册和改密码时再交回核对）
		return msg(new JSONObject().put("rand_code", code));
	}

	private StubServer.Res updatePassword(JSONObject j) throws JSONException {
		String phone = j.optString("mobilephone");
		Account a = d.byPhone(phone);
		String password = j.optString("password");
		// 须带上最近发给该手机号的验证码（auth_code）
		if (a == null || empty(password) || !j.optString("auth_code").equals(d.codes.get(phone))) {
			return msg("error");
		}
		a.password = password;
		return msg("success");
	}

	private static final String[] DETAILS = { "nikename", "realname", "childgender", "userqq", "address", "postcode" };
	private static final String[][] RESIDE = { { "resideprovincecode", "resideprovince" },
			{ "residecitycode", "residecity" }, { "residedistcode", "residedist" }, { "residestreetcode", "residestreet" } };

	private StubServer.Res userDetailed(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		if (a == null) {
			return msg("error");
		}
		for (String k : DETAILS) {
			if (j.has(k)) {
				a.details.put(k, j.optString(k));
			}
		}
		// 老师/管理员的姓名即绑定时的姓名
		if (a.schoolid != null && !"1".equals(a.usertype) && !empty(j.optString("realname"))) {
			a.name = j.optString("realname");
		}
		String y = j.optString("birthyear"), m = j.optString("birthmonth"), day = j.optString("birthday");
		if (!empty(y) && !empty(m) && !empty(day)) {
			a.details.put("birthday", y + "-" + m + "-" + day);
		}
		// 未选的地区（代码为"0"）不保存
		for (String[] r : RESIDE) {
			String code = j.optString(r[0]);
			if (d.regions.containsKey(code)) {
				a.details.put(r[0], code);
				a.details.put(r[1], d.regions.get(code).name);
			}
		}
		return msg("success");
	}

	// 邮箱/邀请码（资料页）或头像地址（我的页）
	private StubServer.Res userBest(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		if (a == null) {
			return msg("error");
		}
		if (j.has("email")) {
			a.details.put("email", j.optString("email"));
		}
		if (!empty(j.optString("invitecode"))) {
			a.details.put("invitecode", j.optString("invitecode"));
		}
		if (!empty(j.optString("image"))) {
			a.details.put("image", j.optString("image"));
		}
		return msg("success");
	}

	private StubServer.Res addDevice(JSONObject j) throws JSONException {
		String channel = j.optString("bpush_channelid");
		if (empty(channel)) {
			return msg("error");
		}
		d.devices.put(channel, j);
		return msg("success");
	}

	private StubServer.Res driveUser(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		String channel = j.optString("bpush_channelid");
		if (a == null || !d.devices.containsKey(channel)) {
			return msg("error");
		}
		a.device = channel;
		return msg("success");
	}

	private StubServer.Res unbindDevice(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		if (a == null || a.device == null || !a.device.equals(j.optString("bpush_channelid"))) {
			return msg("error");
		}
		a.device = null;
		return msg("success");
	}

	private StubServer.Res version() throws JSONException {
		JSONObject v = new JSONObject();
		v.put("versionCode", d.versionCode);
		v.put("versionName", d.versionName);
		v.put("url", StubServer.BASE + "/qzqceducenter/files/" + d.apk);
		return json(v);
	}

	// ---------------------------------------------------------------- school

	/**
	 * The user's school profile: the text null for an account with neither binding nor details,
	 * else {"msg":{...}} with every unset field as "NULL".
	 */
	private StubServer.Res userSchool(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		if (a == null || (a.schoolid == null && a.details.isEmpty())) {
			return StubServer.Res.of(200, "text/plain; charset=UTF-8", "null");
		}
		JSONObject m = new JSONObject();
		School s = a.schoolid == null ? null : d.schools.get(a.schoolid);
		String[][] levels = { { "provincecode", "province" }, { "citycode", "city" }, { "areaid", "area" },
				{ "streetcode", "street" } };
		for (String[] l : levels) {
			m.put(l[0], NULL);
			m.put(l[1], NULL);
		}
		if (s != null) {
			for (Region r : d.chain(s.streetcode)) {
				int level = Integer.parseInt(r.leve) - 1;
				m.put(levels[level][0], r.code);
				m.put(levels[level][1], r.name);
			}
		}
		m.put("schoolid", s == null ? NULL : s.schoolid);
		m.put("schoolname", s == null ? NULL : s.schoolname);
		m.put("classid", s == null ? NULL : orNull(a.classid));
		m.put("classname", s == null ? NULL : orNull(className(a.classid)));
		m.put("usertype", s == null ? NULL : a.usertype);
		m.put("status", s == null ? NULL : a.status);
		// 绑定时所填姓名（家长为孩子的姓名）；未绑定时为本人姓名
		m.put("name", orNull(s != null ? a.name : a.details.get("realname")));
		for (String k : new String[] { "nikename", "email", "userqq", "address", "postcode", "image", "childgender",
				"birthday" }) {
			m.put(k, orNull(a.details.get(k)));
		}
		for (String[] r : RESIDE) {
			m.put(r[0], orNull(a.details.get(r[0])));
			m.put(r[1], orNull(a.details.get(r[1])));
		}
		m.put("ifextend", !empty(a.details.get("invitecode")));
		return msg(m);
	}

	// true 已通过, false 未绑定, check 待审核, refuse 被驳回
	private StubServer.Res schoolCheck(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		if (a == null || a.schoolid == null) {
			return msg("false");
		}
		return msg("2".equals(a.status) ? "true" : "3".equals(a.status) ? "refuse" : "check");
	}

	// 任一级地区代码（省、市、区、街道）下的幼儿园
	private StubServer.Res schoolsOf(String code) throws JSONException {
		JSONArray list = new JSONArray();
		for (School s : d.schools.values()) {
			for (Region r : d.chain(s.streetcode)) {
				if (r.code.equals(code)) {
					list.put(new JSONObject().put("schoolid", s.schoolid).put("schoolname", s.schoolname));
					break;
				}
			}
		}
		return msg(list);
	}

	private StubServer.Res classesOf(School s) throws JSONException {
		JSONArray list = new JSONArray();
		if (s != null) {
			for (SchoolClass c : s.classes) {
				list.put(new JSONObject().put("classid", c.classid).put("classname", c.classname));
			}
		}
		return msg(list);
	}

	// 绑定幼儿园：待审核
	private StubServer.Res bind(JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		School s = d.schools.get(j.optString("schoolid"));
		String type = j.optString("auth_type");
		SchoolClass c = d.classes.get(j.optString("classid"));
		String name = j.optString("name");
		boolean admin = "3".equals(type);
		if (a == null || s == null || empty(name) || !Arrays.asList("1", "2", "3").contains(type)
				|| (!admin && (c == null || !c.schoolid.equals(s.schoolid)))) {
			return msg("error");
		}
		a.schoolid = s.schoolid;
		a.classid = admin ? "" : c.classid;
		a.usertype = type;
		a.name = name;
		a.status = "1";
		return msg("success");
	}

	// 待审核名单：管理员看全园，老师看本班的家长
	private StubServer.Res pending(JSONObject j) throws JSONException {
		Account auditor = d.accounts.get(j.optString("openid"));
		JSONArray list = new JSONArray();
		if (staff(auditor)) {
			boolean admin = "3".equals(auditor.usertype);
			for (Account a : d.accounts.values()) {
				if (auditor.schoolid.equals(a.schoolid) && "1".equals(a.status)
						&& (admin || ("1".equals(a.usertype) && auditor.classid.equals(a.classid)))) {
					String cn = className(a.classid);
					list.put(new JSONObject().put("studentname", a.name).put("classname", cn == null ? "" : cn)
							.put("openid", a.openid));
				}
			}
		}
		return json(new JSONObject().put("student", list));
	}

	private StubServer.Res decide(String openid, String status, String answer) throws JSONException {
		Account a = d.accounts.get(openid);
		if (a == null || a.schoolid == null || !"1".equals(a.status)) {
			return msg("error");
		}
		a.status = status;
		return msg(answer);
	}

	// 通讯录：同班（管理员为全园）已通过验证的成员，老师与学生分开
	private StubServer.Res friends(JSONObject j) throws JSONException {
		Account me = d.accounts.get(j.optString("openid"));
		JSONArray teachers = new JSONArray(), students = new JSONArray();
		if (verified(me)) {
			boolean admin = "3".equals(me.usertype);
			School s = d.schools.get(me.schoolid);
			for (Account a : d.accounts.values()) {
				if (a == me || !verified(a) || !me.schoolid.equals(a.schoolid)) {
					continue;
				}
				if (!admin && !"3".equals(a.usertype) && !me.classid.equals(a.classid)) {
					continue;
				}
				boolean parent = "1".equals(a.usertype);
				JSONObject f = new JSONObject();
				f.put("openid", a.openid);
				f.put("classid", orNull(a.classid));
				f.put("classname", orNull(className(a.classid)));
				f.put("schoolid", s.schoolid);
				f.put("schoolname", s.schoolname);
				f.put("devicecode", orNull(a.device));
				f.put("userimage", orNull(a.details.get("image")));
				f.put("mobilephone", a.mobilephone);
				f.put("nikename", orNull(a.details.get("nikename")));
				f.put("usertype", a.usertype);
				f.put("childname", parent ? a.name : NULL);
				f.put("realname", parent ? orNull(a.details.get("realname")) : a.name);
				(parent ? students : teachers).put(f);
			}
		}
		return json(new JSONObject().put("teacher", teachers).put("student", students));
	}

	private JSONObject template(JSONArray list, String id) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	// 发布公告/通知：模板中的datetime和context换成所填内容
	private StubServer.Res addNotice(String kind, JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		JSONObject t = template(kind.equals("school") ? d.schoolSms : d.classSms, j.optString("smsid"));
		String datetime = j.optString("datetime"), context = j.optString("context");
		if (!staff(a) || t == null || empty(datetime) || empty(context)) {
			return msg("error");
		}
		String classid = "";
		if (kind.equals("class")) {
			classid = j.optString("classid");
			SchoolClass c = d.classes.get(classid);
			if (c == null || !c.schoolid.equals(a.schoolid) || ("2".equals(a.usertype) && !classid.equals(a.classid))) {
				return msg("error");
			}
		}
		String text = t.getString("sms").replace("datetime", datetime).replace("context", context);
		Notice n = d.addNotice(kind, a.schoolid, classid, t.getString("type"), text);
		push(n);
		return msg("success");
	}

	// 推送给该园（园所公告）或该班（班级通知）已通过验证、绑定了设备的成员，每个通道一次
	private void push(Notice n) throws JSONException {
		String message = new JSONObject().put("type", n.kind).put("msgid", n.id).put("title", n.title)
				.put("text", n.text).put("time", n.createtime).toString();
		Set<String> channels = new LinkedHashSet<String>();
		for (Account m : d.accounts.values()) {
			if (verified(m) && m.device != null && m.schoolid.equals(n.schoolid)
					&& (n.kind.equals("school") || n.classid.equals(m.classid))) {
				channels.add(m.device);
			}
		}
		for (String channel : channels) {
			PushManager.push(channel, message);
		}
	}

	private Notice notice(String kind, String id) {
		for (Notice n : d.notices) {
			if (n.kind.equals(kind) && n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	// 回帖；空的回帖表示该用户已阅
	private StubServer.Res comment(String kind, String id, JSONObject j) throws JSONException {
		Notice n = notice(kind, id);
		Account a = d.accounts.get(j.optString("openid"));
		if (n == null || a == null) {
			return msg("error");
		}
		n.readers.add(a.openid);
		String content = j.optString("content");
		if (!empty(content)) {
			n.comments.add(new Data.Comment(a.openid, content));
		}
		return msg("success");
	}

	private StubServer.Res readers(String kind, String id) throws JSONException {
		Notice n = notice(kind, id);
		JSONArray list = new JSONArray();
		if (n != null) {
			for (String openid : n.readers) {
				list.put(new JSONObject().put("useropenid", openid));
			}
		}
		return msg(list);
	}

	// 课程/食谱：地址带 &date=星期&classcode=班级，正文为表单字段text
	private StubServer.Res release(String kind, StubServer.Req q) throws JSONException {
		String day = q.param("date"), classid = q.param("classcode"), html = q.param("text");
		if (!DAYS.contains(day) || !d.classes.containsKey(classid) || empty(html)) {
			return msg("error");
		}
		d.releases.put(kind + "|" + classid + "|" + day, html);
		return msg("success");
	}

	// 班级圈/园所圈发帖
	private StubServer.Res post(String kind, JSONObject j) throws JSONException {
		Account a = d.accounts.get(j.optString("openid"));
		String title = j.optString("title"), content = j.optString("content");
		if (!verified(a) || empty(title) || empty(content)) {
			return msg("error");
		}
		String classid = "";
		if (kind.equals("class")) {
			classid = empty(a.classid) ? j.optString("classid") : a.classid;
			SchoolClass c = d.classes.get(classid);
			if (c == null || !c.schoolid.equals(a.schoolid)) {
				return msg("error");
			}
		}
		d.posts.add(new Post(kind, a.schoolid, classid, a.openid, title, content, Data.now()));
		return msg("success");
	}

	// ---------------------------------------------------------------- resource

	// 上传图片（multipart），保存后回复其地址（纯文本）
	private StubServer.Res upload(StubServer.Req q) {
		if (q.files.isEmpty()) {
			return StubServer.Res.of(400, "text/plain; charset=UTF-8", "error");
		}
		StubServer.Part p = q.files.get(0);
		String ext = p.filename.lastIndexOf('.') >= 0 ? p.filename.substring(p.filename.lastIndexOf('.')) : "";
		ext = ext.replaceAll("[^A-Za-z0-9.]", "");
		String name;
		do {
			name = Long.toHexString(d.random.nextLong() & Long.MAX_VALUE) + ext;
		} while (d.files.containsKey("qzqceduresource/" + name));
		String type = p.contentType == null || p.contentType.equals("null")
				|| p.contentType.equals("application/octet-stream") ? guessType(name) : p.contentType;
		d.files.put("qzqceduresource/" + name, new StoredFile(type, p.bytes));
		return StubServer.Res.of(200, "text/plain; charset=UTF-8", StubServer.BASE + "/qzqceduresource/files/" + name);
	}

	static String guessType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	/** GET /&lt;app&gt;/files/&lt;name&gt;: a stored file. */
	StubServer.Res file(String app, String name) {
		synchronized (d) {
			StoredFile f = d.files.get(app + "/" + name);
			if (f == null) {
				return StubServer.Res.of(404, "text/plain; charset=UTF-8", "no such file");
			}
			StubServer.Res r = StubServer.Res.of(200, f.contentType, "");
			r.body = f.bytes;
			return r;
		}
	}
}
