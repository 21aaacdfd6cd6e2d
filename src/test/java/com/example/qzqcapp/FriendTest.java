package com.example.qzqcapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.database.DBManager;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class FriendTest extends AppTest {

	@Test
	public void teacherSeesHerClassOpensAParentAndCallsOrTexts() {
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		nextStarted(1000);
		Friend friend = launch(Friend.class, new Intent(RuntimeEnvironment.getApplication(), Friend.class).putExtra("title", "好友"));
		assertEquals("好友", ((TextView) friend.findViewById(R.id.title)).getText().toString());
		assertEquals("[[], [张小明]]", names(friend).toString());

		openChild(friend, 1, 0);
		assertEquals(View.VISIBLE, friend.findViewById(R.id.adapter_details).getVisibility());
		assertEquals("[姓名, 张丽, 孩子, 张小明, 身份, 学生, 幼儿园, 阳光幼儿园, 班级, 大一班, 手机, 13800000003]",
				texts(friend.findViewById(R.id.adapter_details)).subList(0, 12).toString());
		click(friend, R.id.datails_callphone);
		Intent call = nextStarted(1000);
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
		assertEquals("[张丽]", friends("realname", "oid13800000003").toString());

		HttpURLTools.HttpPostServer("http://127.0.0.1:7070/qzqceducenter/Oauth2/user!user_detailed.do?", "json",
				"{\"openid\":\"oid13800000003\",\"realname\":\"张丽丽\"}");
		launch(Friend.class, new Intent(RuntimeEnvironment.getApplication(), Friend.class));
		await(() -> friends("realname", "oid13800000003").toString().equals("[张丽丽]"), 10000);
	}

	@Test
	public void homeFriendsTabLoadsTheContactsOnItsFirstOpen() {
		prefs().edit().putBoolean("firstdialog", true).putBoolean("certification", true)
				.putString("openid", "oid13800000003").commit();
		FirstActivity home = launch(FirstActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "0"));
		home.getTabWidget().getChildAt(3).performClick();
		await(() -> home.getTabHost().getCurrentTab() == 3, 10000);
		assertEquals(true, prefs().getBoolean("firstloadfirend", false));
		assertEquals("[李静]", friends("realname", "oid13800000002").toString());
	}

	/** The given column of the t_friends rows of a contact. */
	static List<String> friends(String column, String friendopenid) {
		DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery("select " + column + " from t_friends where friendopenid=?", new String[] { friendopenid });
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		dbm.closeDatabase();
		return out;
	}

	public static List<List<String>> names(Friend friend) {
		ExpandableListAdapter a = friend.getExpandableListAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			List<String> children = new ArrayList<String>();
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				children.add(String.valueOf(((java.util.Map<?, ?>) a.getChild(g, c)).get("child")));
			}
			out.add(children);
		}
		return out;
	}

	static void openChild(Friend friend, int group, int child) {
		ExpandableListView list = friend.getExpandableListView();
		list.expandGroup(group);
		settle(50);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
		settle(50);
	}
}
