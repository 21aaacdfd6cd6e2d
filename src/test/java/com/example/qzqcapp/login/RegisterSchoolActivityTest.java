package com.example.qzqcapp.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.database.DBManager;
import com.example.mode.MyListItem;
import com.example.mode.PublicListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.Friend;
import com.example.qzqcapp.R;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.edit.AuditReleaseActivity;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.Data;
import com.example.util.HttpURLTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterSchoolActivityTest extends AppTest {

	@Test
	public void loggedInUserBindsToAClassAndIsShownPending() {
		HttpURLTools.HttpPostServer(CENTER + "user!phone_message.do?", "json", "{\"phone\":\"13900000001\"}");
		HttpURLTools.HttpPostServer(CENTER + "user!register.do?", "json",
				"{\"mobilephone\":\"13900000001\",\"password\":\"pw123456\"}");
		logIn("13900000001", "pw123456");
		nextStarted(5000);
		RegisterSchoolActivity a = launch(RegisterSchoolActivity.class);
		bind(a, "小一班", "陈小宝");

		Intent home = nextStarted(10000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("4", home.getStringExtra("CurrentTab"));
		Data.Account acc = server.data().account("13900000001");
		assertEquals("[1001, 100102, 1, 陈小宝, 1]", "[" + acc.getSchoolid() + ", " + acc.getClassid() + ", "
				+ acc.getUsertype() + ", " + acc.getName() + ", " + acc.getStatus() + "]");
		assertEquals("正在验证：小一班", prefs().getString("class", ""));
		assertEquals("东华门街道", prefs().getString("street", ""));
		assertEquals("陈小宝", prefs().getString("childname", ""));
	}

	@Test
	public void missingNameOrClassIsRefusedAndSkipAsksFirst() {
		RegisterSchoolActivity a = launch(RegisterSchoolActivity.class);
		choose(a, R.id.classs, "请选择班级");
		click(a, R.id.school_perfect);
		assertEquals("姓名为必填项目，请填写", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.school_childname)).setText("陈小宝");
		click(a, R.id.school_perfect);
		assertEquals("请将详细的班级信息填全！", ShadowToast.getTextOfLatestToast());

		click(a, R.id.transform);
		assertEquals("您还没有绑定幼儿园，将不能享受幼儿园服务，您确定要跳过？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterInfoActivity.class.getName(), nextStarted(2000).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** Issue 5's check: tried as a new user would, the parent's phone and the teacher's phone taking turns. */
	@Test
	public void newParentIsPassedByTheTeacherAndBothSeeEachOther() {
		RegisterActivity reg = launch(RegisterActivity.class);
		type(reg, R.id.newUser_input, "13900000002");
		click(reg, R.id.b_auth_code);
		await(() -> !prefs().getString("rand_code", "").isEmpty(), 10000);
		type(reg, R.id.auth_code, prefs().getString("rand_code", ""));
		type(reg, R.id.newPassword_input, "pw123456");
		type(reg, R.id.Confirm_input, "pw123456");
		click(reg, R.id.registerbtn);
		awaitDialog("注册成功，请完善更多信息");
		press(DialogInterface.BUTTON_POSITIVE);
		RegisterSchoolActivity school = launch(RegisterSchoolActivity.class, nextStarted(2000));
		bind(school, "大一班", "陈小宝");
		awaitDialog("幼儿园信息完善成功，请完善更多信息");
		assertEquals("1", server.data().account("13900000002").getStatus());

		logIn("13900000002", "pw123456");
		UserActivity me = launch(UserActivity.class);
		assertFalse(me.iflogin());
		awaitDialog("您还没有通过验证，请联系验证人？");

		// the teacher, on her phone
		Map<String, Object> parentPhone = otherPhone((Map<String, Object>) null);
		logIn("13800000002", "teacher123");
		AuditReleaseActivity audit = launch(AuditReleaseActivity.class);
		ListView pending = (ListView) audit.findViewById(R.id.slideCutListView);
		await(() -> pending.getAdapter() != null && pending.getAdapter().getCount() == 2, 10000);
		int row = ((PublicListItem) pending.getAdapter().getItem(0)).getName().equals("陈小宝") ? 0 : 1;
		pending.performItemClick(pending.getChildAt(row), row, row);
		press(DialogInterface.BUTTON_NEUTRAL);
		await(() -> pending.getAdapter().getCount() == 1, 10000);
		assertEquals("2", server.data().account("13900000002").getStatus());
		launch(Friend.class);
		await(() -> contacts().contains("陈小宝"), 10000);

		// the parent, on hers (once the syncs the teacher's contacts screens started have ended)
		settle(2000);
		otherPhone(parentPhone);
		me = launch(UserActivity.class);
		me.iflogin();
		await(() -> prefs().getBoolean("certification", false), 10000);
		assertEquals("学校验证通过！", ShadowToast.getTextOfLatestToast());
		FirstActivity home = launch(FirstActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "0"));
		home.getTabWidget().getChildAt(3).performClick();
		await(() -> home.getTabHost().getCurrentTab() == 3, 10000);
		assertEquals("[[李静], [张小明]]", contacts());
	}

	static final String CENTER = "http://127.0.0.1:7070/qzqceducenter/Oauth2/";

	/** Fills the school form down to the class and submits it. */
	static void bind(RegisterSchoolActivity a, String classname, String name) {
		choose(a, R.id.province, "北京市");
		choose(a, R.id.city, "北京市");
		choose(a, R.id.area, "东城区");
		choose(a, R.id.street, "东华门街道");
		choose(a, R.id.school, "阳光幼儿园");
		choose(a, R.id.classs, classname);
		type(a, R.id.school_childname, name);
		click(a, R.id.school_perfect);
	}

	/** Picks the item with the given name once the spinner holds it (earlier picks' lists landed first). */
	static void choose(RegisterSchoolActivity a, int id, String name) {
		Spinner s = (Spinner) a.findViewById(id);
		int[] at = { -1 };
		settle(300);
		await(() -> (at[0] = indexOf(s.getAdapter(), name)) >= 0, 10000);
		s.setSelection(at[0]);
		settle(300);
	}

	static int indexOf(Adapter adapter, String name) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (((MyListItem) adapter.getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle(50);
	}

	/** The names the contacts screen lists (teachers, students), as a fresh open shows them. */
	static String contacts() {
		Friend f = launch(Friend.class);
		return com.example.qzqcapp.FriendTest.names(f).toString();
	}

	/**
	 * Another phone: this one's prefs and data folder are put aside (and returned) and the given
	 * phone's put back (null: a phone fresh from install).
	 */
	static Map<String, Object> otherPhone(Map<String, Object> back) {
		SharedPreferences sp = prefs();
		Map<String, Object> aside = new HashMap<String, Object>(sp.getAll());
		File data = new File(DBManager.DB_PATH);
		File saved = new File(DBManager.DB_PATH + ".aside");
		File swap = new File(DBManager.DB_PATH + ".swap");
		delete(swap); // left by an earlier run
		if (back == null) {
			delete(saved);
		}
		assertTrue(data.renameTo(swap));
		if (back == null) {
			data.mkdirs();
		} else {
			assertTrue(saved.renameTo(data));
		}
		assertTrue(swap.renameTo(saved));
		SharedPreferences.Editor e = sp.edit().clear();
		for (Map.Entry<String, Object> v : (back == null ? new HashMap<String, Object>() : back).entrySet()) {
			if (v.getValue() instanceof Boolean) {
				e.putBoolean(v.getKey(), (Boolean) v.getValue());
			} else if (v.getValue() instanceof Long) {
				e.putLong(v.getKey(), (Long) v.getValue());
			} else if (v.getValue() instanceof Integer) {
				e.putInt(v.getKey(), (Integer) v.getValue());
			} else {
				e.putString(v.getKey(), String.valueOf(v.getValue()));
			}
		}
		e.commit();
		return aside;
	}
}
