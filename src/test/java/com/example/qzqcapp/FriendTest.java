/*
 * Robolectric tests of the Friend contacts screen and the local t_friends table behind it. The
 * first test covers a teacher's grouped contacts, the details pane and the call and SMS intents.
 * The second shows that a name changed on the stub server replaces the stored contact row instead
 * of adding a new one. The third shows that opening the home's fourth tab loads the contacts for a
 * parent. The logged-in tests wait for the firstloadfirend preference before they read contacts,
 * and friends() reads one column of t_friends for a given friend openid.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.view.View;

import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class FriendTest extends AppTest {

	@Test
	public void teacherSeesHerClassOpensAParentAndCallsOrTexts() {
		logIn("13800000002", "teacher123");
		// Waits until the contacts are loaded, which is marked by the firstloadfirend preference,
		// so that the groups asserted below are in place when the screen opens.
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		// Takes the activity started after login off the queue, so the later nextStarted calls
		// return the call and SMS intents.
		nextStarted(1000);
		Friend friend = launch(Friend.class, new Intent(RuntimeEnvironment.getApplication(), Friend.class).putExtra("title", "好友"));
		assertEquals("好友", title(friend));
		// The teacher group is empty and the student group lists the child's name, not the
		// parent's.
		assertEquals("[老师[], 学生[张小明]]", groups(friend.getExpandableListAdapter()).toString());

		// Opens child 0 of group 1, the student entry, which fills the details pane.
		openChild(friend.getExpandableListView(), 1, 0);
		assertEquals(View.VISIBLE, friend.findViewById(R.id.adapter_details).getVisibility());
		// The details text alternates label and value; only the first twelve texts, six pairs, are
		// checked.
		assertEquals("[姓名, 张丽, 孩子, 张小明, 身份, 学生, 幼儿园, 阳光幼儿园, 班级, 大一班, 手机, 13800000003]",
				texts(friend.findViewById(R.id.adapter_details)).subList(0, 12).toString());
		click(friend, R.id.datails_callphone);
		Intent call = nextStarted(1000);
		// The call button dials at once with ACTION_CALL on a tel: URI built from the shown phone
		// number.
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13800000003", call.getDataString());
		click(friend, R.id.datails_sendSMS);
		Intent sms = nextStarted(1000);
		assertEquals("android.intent.action.SENDTO", sms.getAction());
		assertEquals("smsto:13800000003", sms.getDataString());
	}

	@Test
	public void aKnownContactIsUpdatedInPlace() {
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		// Before the update, exactly one row holds this openid.
		assertEquals("[张丽]", friends("realname", "oid13800000003").toString());

		// Changes the contact's realname directly on the stub server's user-detail endpoint.
		HttpURLTools.HttpPostServer("http://127.0.0.1:7070/qzqceducenter/Oauth2/user!user_detailed.do?", "json",
				"{\"openid\":\"oid13800000003\",\"realname\":\"张丽丽\"}");
		// Opening Friend again refreshes the contacts from the server.
		launch(Friend.class, new Intent(RuntimeEnvironment.getApplication(), Friend.class));
		// A one-element list with the new name shows that the row was updated in place; a
		// duplicate row would make the list longer.
		await(() -> friends("realname", "oid13800000003").toString().equals("[张丽丽]"), 10000);
	}

	@Test
	public void homeFriendsTabLoadsTheContactsOnItsFirstOpen() {
		// Skips the first dialog and acts as a certified user whose openid is the parent's.
		prefs().edit().putBoolean("firstdialog", true).putBoolean("certification", true)
				.putString("openid", "oid13800000003").commit();
		FirstActivity home = launch(FirstActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "0"));
		// Tab 3 is the friends tab; the tap reaches it through the indicator listener that
		// TabHostShadow installs.
		home.getTabWidget().getChildAt(3).performClick();
		await(() -> home.getTabHost().getCurrentTab() == 3, 10000);
		assertEquals(true, prefs().getBoolean("firstloadfirend", false));
		// The parent's contacts include the teacher, stored under her openid.
		assertEquals("[李静]", friends("realname", "oid13800000002").toString());
	}

	/**
	 * The column name is pasted into the SQL text, so it must be a plain column name; only the
	 * openid is bound as a parameter.
	 */
	static List<String> friends(String column, String friendopenid) {
		return rows("select " + column + " from t_friends where friendopenid=?", friendopenid);
	}
}
