/*
 * Robolectric tests for the home tab bar. They check which screen each tab hosts, which icon shows
 * as selected, the publishing popup behind tab 2 and its buttons for each user type, and the login
 * prompt shown to a guest. Because a popup button finishes the activity, each popup case runs on a
 * fresh FirstActivity started from the same home intent. The helpers read tab views, icon resource
 * ids, and the texts of the visible buttons.
 */
package com.example.qzqcapp.tabhost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.Friend;
import com.example.qzqcapp.OtherWebViewActivity;
import com.example.qzqcapp.QzqcFirstActivity;
import com.example.qzqcapp.R;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.edit.AuditReleaseActivity;
import com.example.qzqcapp.edit.ClassReleaseActivity;
import com.example.qzqcapp.edit.CourseReleaseActivity;
import com.example.qzqcapp.edit.PublishedActivity;
import com.example.qzqcapp.edit.RecipeReleaseActivity;
import com.example.qzqcapp.edit.SchoolReleaseActivity;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.login.RegisterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstActivityTest extends AppTest {

	/**
	 * Indexed by tab position: the icon resource each of the five tabs shows while it is the
	 * current tab.
	 */
	private static final int[] SELECTED = { R.drawable.home2, R.drawable.notification2, R.drawable.ad2, R.drawable.friends2, R.drawable.mine2 };

	@Test
	public void adminReachesEveryTabAndEveryPopupButtonFromTheTabBar() {
		server.data().setVersionCode(1);
		logIn("13800000001", "admin123");
		Intent home = nextStarted(5000);
		final FirstActivity first = launch(FirstActivity.class, home);
		assertEquals(0, first.getTabHost().getCurrentTab());

		// order and screens are paired by loop index k, not by tab number: tab 1 hosts
		// OtherWebViewActivity, tab 3 Friend, tab 4 UserActivity and tab 0 QzqcFirstActivity. Tab
		// 2 is left out because it opens the popup instead of switching tabs.
		int[] order = { 1, 3, 4, 0 };
		List<Class<?>> screens = Arrays.asList(OtherWebViewActivity.class, Friend.class, UserActivity.class, QzqcFirstActivity.class);
		for (int k = 0; k < order.length; k++) {
			final int tab = order[k];
			tab(first, tab).performClick();
			// The switch is awaited instead of asserted at once, because the tab may change only
			// after posted work has run.
			await(() -> first.getTabHost().getCurrentTab() == tab, 10000);
			assertEquals(SELECTED[tab], icon(first, tab));
			// Tab 2 keeps its unselected icon whichever tab is current.
			assertEquals(R.drawable.ad1, icon(first, 2));
			Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(
					((ShadowTabHost) Shadow.extract(first.getTabHost())).getCurrentTabSpec())).getContentAsIntent();
			assertEquals(screens.get(k).getName(), content.getComponent().getClassName());
		}

		int[] buttons = { R.id.more_announcement, R.id.more_notice, R.id.more_course, R.id.more_recipe, R.id.more_audit,
				R.id.more_class_ring, R.id.more_school_ring };
		List<Class<?>> targets = Arrays.asList(SchoolReleaseActivity.class, ClassReleaseActivity.class, CourseReleaseActivity.class,
				RecipeReleaseActivity.class, AuditReleaseActivity.class, PublishedActivity.class, PublishedActivity.class);
		for (int k = 0; k < buttons.length; k++) {
			// A new activity is needed on each pass because the previous one was finished by its
			// popup button click.
			FirstActivity more = launch(FirstActivity.class, home);
			tab(more, 2).performClick();
			assertTrue(more.popup.isShowing());
			assertEquals(R.drawable.ad2, icon(more, 2));
			// The admin account sees all 7 publishing buttons, and the last two both open
			// PublishedActivity.
			assertEquals(7, shownButtons(more.popup.getContentView()).size());
			more.popup.getContentView().findViewById(buttons[k]).performClick();
			Intent started = shadowOf(more).getNextStartedActivity();
			assertEquals(targets.get(k).getName(), started.getComponent().getClassName());
			assertFalse(more.popup.isShowing());
			assertEquals(R.drawable.ad1, icon(more, 2));
			assertTrue(more.isFinishing());
		}
	}

	@Test
	public void guestIsAskedToLogInOrRegisterOnMoreFriendsAndMine() {
		server.data().setVersionCode(1);
		Intent home = new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "1");
		for (int tab = 2; tab <= 4; tab++) {
			FirstActivity first = launch(FirstActivity.class, home);
			assertEquals(1, first.getTabHost().getCurrentTab());
			assertEquals(R.drawable.notification2, icon(first, 1));
			tab(first, tab).performClick();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您还没有登录，请问是否登录？", shadowOf(prompt).getMessage().toString());
			assertEquals(1, first.getTabHost().getCurrentTab());
			// For a guest, no popup is ever created and the current tab stays 1 while the login
			// prompt is up.
			assertNull(first.popup);
			// Tabs 2 and 4 confirm the prompt and expect LoginActivity; tab 3 declines it and
			// expects RegisterActivity. In both cases the home screen finishes.
			boolean login = tab != 3;
			prompt.getButton(login ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals((login ? LoginActivity.class : RegisterActivity.class).getName(),
					shadowOf(first).getNextStartedActivity().getComponent().getClassName());
			assertTrue(first.isFinishing());
		}
	}

	@Test
	public void morePopupShowsTheButtonsTheUserTypeMayUse() {
		server.data().setVersionCode(1);
		logIn("13800000003", "parent123");
		FirstActivity first = launch(FirstActivity.class, nextStarted(5000));
		tab(first, 2).performClick();
		// A parent account gets only the two posting buttons.
		assertEquals(Arrays.asList("发班级圈", "发园所圈"), shownButtons(first.popup.getContentView()));

		// not yet passed by the school: no popup on 更多 nor friends on 好友
		prefs().edit().clear().commit();
		logIn("13800000004", "parent123");
		first = launch(FirstActivity.class, nextStarted(5000));
		for (int tab = 2; tab <= 3; tab++) {
			tab(first, tab).performClick();
			assertEquals("此功能登录学校系统才能使用", ShadowToast.getTextOfLatestToast());
			// The refused tab leaves tab 0 current, and since no popup was built it stays null.
			assertEquals(0, first.getTabHost().getCurrentTab());
		}
		assertNull(first.popup);

		// passed by the school but no user type known yet: nothing to publish
		prefs().edit().putBoolean("certification", true).putString("usertype", "").commit();
		tab(first, 2).performClick();
		assertTrue(first.popup.isShowing());
		assertEquals(0, shownButtons(first.popup.getContentView()).size());
	}

	private static View tab(FirstActivity first, int index) {
		return first.getTabWidget().getChildAt(index);
	}

	/**
	 * Returns the resource id that the tab's icon drawable was created from, so icons can be
	 * compared as R.drawable ids.
	 */
	private static int icon(FirstActivity first, int index) {
		ImageView icon = (ImageView) tab(first, index).findViewById(R.id.tab_imageview_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** The texts of the buttons shown (their rows visible) under a view. */
	private static List<String> shownButtons(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof Button) {
			out.add(((Button) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(shownButtons(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
