/*
 * Tests the History screen, which lists the video pages a parent has opened. Two links are opened
 * through the video page first. A tap on a row reopens that link in VideoWebViewActivity and
 * finishes History. A swipe in either direction deletes a row together with its t_videolog entry.
 * Back returns to the video home with the parent's openid appended.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static com.example.qzqcapp.VideoWebViewActivityTest.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {

	@Test
	public void historyListsOpensSwipesAwayAndGoesBackToTheVideoHome() throws Exception {
		logIn("13800000003", "parent123");
		// Picks 0 and then 1, so links holds the two opened URLs in the order they were opened.
		List<String> links = VideoWebViewActivityTest.open(launch(VideoWebViewActivity.class, VideoWebViewActivityTest.home()), 0, 1);

		History history = launch(History.class);
		ListView list = (ListView) history.findViewById(R.id.slideCutListView);
		assertEquals(2, list.getCount());
		// The tap on position 1 must carry link 1 as the urlStr extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent opened = shadowOf(history).getNextStartedActivity();
		assertEquals(VideoWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(links.get(1), opened.getStringExtra("urlStr"));
		assertTrue(history.isFinishing());

		history = launch(History.class);
		list = (ListView) history.findViewById(R.id.slideCutListView);
		// A left-to-right swipe on row 0 removes link 0 and leaves link 1, so the rows follow the
		// order of the log.
		swipe(list, 0, list.getWidth() * 0.1f, list.getWidth() * 0.9f);
		assertEquals(1, ((ListView) history.findViewById(R.id.slideCutListView)).getCount());
		assertEquals(Arrays.asList(links.get(1)), urls());
		list = (ListView) history.findViewById(R.id.slideCutListView);
		// A right-to-left swipe removes the last row as well.
		swipe(list, 0, list.getWidth() * 0.9f, list.getWidth() * 0.1f);
		assertEquals(0, ((ListView) history.findViewById(R.id.slideCutListView)).getCount());
		assertEquals(Collections.emptyList(), urls());

		click(history, R.id.back);
		Intent back = shadowOf(history).getNextStartedActivity();
		assertEquals(VideoWebViewActivity.class.getName(), back.getComponent().getClassName());
		// Unlike VideoWebViewActivityTest.home(), the back URL ends with the logged-in parent's
		// openid.
		assertEquals(history.getString(R.string.videofirst) + history.getString(R.string.video_home) + "oid13800000003",
				back.getStringExtra("urlStr"));
	}
}
