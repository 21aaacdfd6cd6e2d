/*
 * Tests the audit screen on which staff decide on pending registrations, here parent 13800000004.
 * A teacher passes the parent, and the account's status on the stub server becomes 2. An admin's
 * reject fails while the server is down, which a toast reports. After a restart the reject
 * succeeds and the status becomes 3. In both cases the row then leaves the list. decide() taps a
 * row and presses one button of the dialog that opens.
 */
package com.example.qzqcapp.edit;

import android.content.DialogInterface;
import android.widget.ListView;

import com.example.mode.PublicListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class AuditReleaseActivityTest extends AppTest {

	@Test
	public void teacherPassesAPendingParentOfHerClass() {
		logIn("13800000002", "teacher123");
		AuditReleaseActivity audit = launch(AuditReleaseActivity.class);
		ListView list = (ListView) audit.findViewById(R.id.slideCutListView);
		// The pending list fills asynchronously, so the test waits for the adapter to hold one
		// row.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
		PublicListItem row = (PublicListItem) list.getAdapter().getItem(0);
		assertEquals("刘小红", row.getName());
		assertEquals("大一班", row.getPcode());

		// The neutral button passes the registration.
		decide(list, 0, DialogInterface.BUTTON_NEUTRAL);
		await(() -> "2".equals(server.data().account("13800000004").getStatus()), 10000);
		await(() -> list.getAdapter().getCount() == 0, 10000);
	}

	@Test
	public void adminRejectsAndAFailedRejectIsSaid() throws Exception {
		logIn("13800000001", "admin123");
		AuditReleaseActivity audit = launch(AuditReleaseActivity.class);
		ListView list = (ListView) audit.findViewById(R.id.slideCutListView);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);

		// With the server stopped, the reject cannot reach it.
		server.stop();
		decide(list, 0, DialogInterface.BUTTON_NEGATIVE);
		await(() -> "不通过审核失败！".equals(ShadowToast.getTextOfLatestToast()), 20000);

		// Assigns the new server to the field so the later data checks read from it.
		server = StubServer.start();
		decide(list, 0, DialogInterface.BUTTON_NEGATIVE);
		await(() -> "3".equals(server.data().account("13800000004").getStatus()), 10000);
		await(() -> list.getAdapter().getCount() == 0, 10000);
	}

	static void decide(ListView list, int position, int button) {
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets work posted by the click run before the caller checks the result.
		settle(50);
	}
}
