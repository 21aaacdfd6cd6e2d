/*
 * Robolectric tests for binding an account to a kindergarten class: cascading spinners from
 * province down to class are filled from the stub server, and then the child's name is submitted.
 * The static helpers are shared: bind fills the whole form through choose, choose waits until a
 * spinner's adapter holds a named item, and press confirms the latest dialog. The tests check the
 * account fields on the server, the preferences written for a pending class, the order of the
 * form's checks, and the confirmation before skipping.
 */
package com.example.qzqcapp.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.mode.MyListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterSchoolActivityTest extends AppTest {

	@Test
	public void loggedInUserBindsToAClassAndIsShownPending() {
		newAccount("13900000001", "pw123456");
		logIn("13900000001", "pw123456");
		nextStarted(5000);
		// The controller lets the test stop and restart the activity while the bind request is
		// pending; the screen must stay alive and deliver the home intent afterwards.
		ActivityController<RegisterSchoolActivity> c = Robolectric.buildActivity(RegisterSchoolActivity.class).setup();
		bind(c.get(), "小一班", "陈小宝");
		// the user leaves while it is sent: the screen stays for the answer
		c.pause().stop();
		assertFalse(c.get().isFinishing());
		c.restart().start().resume();

		Intent home = nextStarted(10000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("4", home.getStringExtra("CurrentTab"));
		Data.Account acc = server.data().account("13900000001");
		// The school id, class id, user type, name and status are joined into one string so a
		// single assertion reports every field; here that is 1001, 100102, type 1, the child's
		// name and status 1.
		assertEquals("[1001, 100102, 1, 陈小宝, 1]", "[" + acc.getSchoolid() + ", " + acc.getClassid() + ", "
				+ acc.getUsertype() + ", " + acc.getName() + ", " + acc.getStatus() + "]");
		// The class preference is stored with the "正在验证：" prefix, because the binding still waits
		// for the school to approve it.
		assertEquals("正在验证：小一班", prefs().getString("class", ""));
		assertEquals("东华门街道", prefs().getString("street", ""));
		assertEquals("陈小宝", prefs().getString("childname", ""));
	}

	@Test
	public void missingNameOrClassIsRefusedAndSkipAsksFirst() {
		RegisterSchoolActivity a = launch(RegisterSchoolActivity.class);
		// With the class spinner left on its placeholder and no name typed, the name is reported
		// first; once a name is present, the incomplete class is reported.
		choose(a, R.id.classs, "请选择班级");
		click(a, R.id.school_perfect);
		assertEquals("姓名为必填项目，请填写", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.school_childname)).setText("陈小宝");
		click(a, R.id.school_perfect);
		assertEquals("请将详细的班级信息填全！", ShadowToast.getTextOfLatestToast());

		// The skip button asks for confirmation first; confirming it opens the details screen and
		// finishes this one.
		click(a, R.id.transform);
		assertEquals("您还没有绑定幼儿园，将不能享受幼儿园服务，您确定要跳过？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterInfoActivity.class.getName(), nextStarted(2000).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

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
		// The found index is kept in a one-element array because the lambda passed to await can
		// only capture effectively final variables yet has to hand the index back.
		int[] at = { -1 };
		// The settle before waiting lets a request started by the previous selection land first,
		// and the settle after the selection lets this pick's own request start.
		settle(300);
		// The condition is evaluated again on each check, so the index is taken from whatever
		// adapter the spinner holds at that moment; a name never found makes await give up after
		// 10000 ms.
		await(() -> (at[0] = indexOf(s.getAdapter(), name)) >= 0, 10000);
		s.setSelection(at[0]);
		settle(300);
	}

	/**
	 * Returns the first position whose MyListItem name equals the given name exactly, or -1 when
	 * none matches or the spinner has no adapter yet.
	 */
	static int indexOf(Adapter adapter, String name) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (((MyListItem) adapter.getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clicks a button of the most recent AlertDialog and settles briefly so that any activity
	 * start it triggers is recorded.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle(50);
	}
}
