/*
 * Pushes two system messages and one class message, opens the home screen on tab 0, and checks
 * that the badge on the notice tab (index 1) counts only the 2 unread system messages. Tapping
 * that tab selects it, hides the badge, and the system message rows then end in 1.
 */
package com.example.qzqcapp.tabhost;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.example.baidupush.PushMessageReceiverTest.push;
import static org.junit.Assert.assertEquals;

public class FirstActivityBadgeTest extends AppTest {

	@Test
	public void theNoticeTabCountsUnreadSystemMessagesAndClearsWhenTapped() {
		push("system", "1", "系统维护", "今晚维护", "2024-09-01 20:00:00");
		push("system", "2", "新版本", "请更新", "2024-09-02 20:00:00");
		push("class", "3", "家长会", "周五", "2024-09-02 16:30:00");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class);
		in.putExtra("CurrentTab", "0");
		FirstActivity home = launch(FirstActivity.class, in);
		View tab = home.getTabWidget().getChildAt(1);
		TextView badge = (TextView) tab.findViewById(R.id.tab_text_remind);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		tab.performClick();
		assertEquals(1, home.getTabHost().getCurrentTab());
		assertEquals(View.GONE, badge.getVisibility());
		// Each row is shown as id|title|last field, and the last field is 1 for both system
		// messages after the tap.
		assertEquals("[1|系统维护|1, 2|新版本|1]", messages("t_systemmessage").toString());
	}
}
