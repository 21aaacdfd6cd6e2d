/*
 * Runs MessageService under Robolectric and checks its polling threads. The first test takes the
 * start intent sent by the welcome screen and runs the service with no active network. It expects
 * a second launch of the home tab from outside an activity. The second test checks that two start
 * commands leave one poller and that destroying the service ends it.
 */
package com.example.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.login.WelcomeActivity;
import com.example.qzqcapp.tabhost.FirstActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageServiceTest extends AppTest {

	/** The loop sleeps a minute before its first check, so this test waits about a minute once. */
	@Test
	public void serviceStartedByTheWelcomeScreenBringsTheHomeUpWhenOffline() {
		launch(WelcomeActivity.class);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, start).create();
		// A null active network makes the service see the device as offline.
		shadowOf((ConnectivityManager) service.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.startCommand(0, 1);
		try {
			// Within 6 s the first launch is the welcome screen's own; only the next one, up to 75
			// s later, is the one under test.
			assertEquals(FirstActivity.class.getName(), nextStarted(6000).getComponent().getClassName()); // the welcome's own
			Intent home = nextStarted(75000);
			assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
			assertEquals("0", home.getStringExtra("CurrentTab"));
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		} finally {
			// The threads are stopped even when an assertion fails, so no poller outlives this
			// test.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof MessageService.MessageThread) {
					((MessageService.MessageThread) t).isRunning = false;
					t.interrupt();
				}
			}
		}
	}

	/** The polling threads that still run. */
	private static List<MessageService.MessageThread> pollers() {
		List<MessageService.MessageThread> out = new ArrayList<MessageService.MessageThread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts only threads that are alive and still flagged as running; stopped threads
			// left from other tests are not counted.
			if (t instanceof MessageService.MessageThread && t.isAlive() && ((MessageService.MessageThread) t).isRunning) {
				out.add((MessageService.MessageThread) t);
			}
		}
		return out;
	}

	@Test
	public void aSecondStartKeepsOnePollerAndStoppingTheServiceEndsIt() throws InterruptedException {
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		try {
			// Start ids 1 and 2 mimic two startService calls on one instance.
			service.startCommand(0, 1).startCommand(0, 2);
			List<MessageService.MessageThread> pollers = pollers();
			assertEquals(1, pollers.size());
			service.destroy();
			// The thread gets up to 2 s to leave its loop after destroy.
			pollers.get(0).join(2000);
			assertFalse(pollers.get(0).isAlive());
		} finally {
			for (MessageService.MessageThread t : pollers()) {
				t.isRunning = false;
				t.interrupt();
			}
		}
	}
}
