/*
 * Builds a four-tab screen on TabActivity in which every tab hosts SchoolFirstActivity, each given
 * a page URL made from the schoolfirst string resource plus a section resource, and a title. Tab 1
 * is selected at start. Clicking tab 0 leaves for FirstActivity instead of showing its content.
 * Every tab change runs through OnTabChangedListener into updateTab, which uses resetTab and then
 * swaps the current tab's icon to its "1" drawable. The indicator views view1 to view4 are shared
 * by onCreate, resetTab and updateTab.
 */
package com.example.qzqcapp.tabhost;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.example.qzqcapp.R;
import com.example.qzqcapp.SchoolFirstActivity;

public class SchoolActivity extends TabActivity {
	private TabHost tabHost;
	private RadioGroup mainbtGroup;
	private View view1, view2, view3, view4;

	private SharedPreferences sp;

	private final static String BACK = "返回";
	private final static String HOME = "主页";
	private final static String ANNOUNCEMENT = "公告" ;
	private final static String NOTICE = "通知";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉程序的标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_tabhost);

		sp = this.getSharedPreferences("userdata", MODE_PRIVATE);

		
		tabHost = getTabHost();

		Intent in1 = new Intent(this, SchoolFirstActivity.class);
		// Tabs 0 and 1 load the same school_ring page with the same "first" title.
		in1.putExtra("urlStr",getString(R.string.schoolfirst)+getString(R.string.school_ring));
		in1.putExtra("title", "first");
		view1 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view1.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_return1);
		// The tag passed to newTabSpec is the tabId that onTabChanged later receives.
		TabSpec spec1 = tabHost.newTabSpec(BACK).setIndicator(view1)
				.setContent(in1);
		tabHost.addTab(spec1);

		Intent in2 = new Intent(this, SchoolFirstActivity.class);
		in2.putExtra("urlStr",getString(R.string.schoolfirst)+getString(R.string.school_ring));
		in2.putExtra("title", "first");
		view2 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view2.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_home0);
		TabSpec spec2 = tabHost.newTabSpec(HOME).setIndicator(view2)
				.setContent(in2);
		tabHost.addTab(spec2);

		Intent in3 = new Intent(this, SchoolFirstActivity.class);
		in3.putExtra("urlStr",getString(R.string.schoolfirst)+getString(R.string.school_inform));
		in3.putExtra("title", "园所公告");
		view3 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view3.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_screen0);
		TabSpec spec3 = tabHost.newTabSpec(ANNOUNCEMENT).setIndicator(view3)
				.setContent(in3);
		tabHost.addTab(spec3);

		Intent in4 = new Intent(this, SchoolFirstActivity.class);
		in4.putExtra("urlStr",getString(R.string.schoolfirst)+getString(R.string.class_inform));
		in4.putExtra("title", "班级通知");
		view4 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view4.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_message0);
		TabSpec spec4 = tabHost.newTabSpec(NOTICE).setIndicator(view4)
				.setContent(in4);
		tabHost
				.addTab(spec4);
		// The listener is registered before setCurrentTab(1) so that moving off tab 0, which
		// addTab made current, fires updateTab and highlights the home icon instead of the return
		// icon set above.
		tabHost.setOnTabChangedListener(new OnTabChangedListener());

		tabHost.setCurrentTab(1);

		/** 监听TabWidget的状态 */
		getTabWidget().getChildAt(0).setOnClickListener(
				new OnClickListener() {

					// Setting a click listener on an indicator replaces the widget's own tab
					// switching, so tab 0 never becomes current by a click. It opens FirstActivity
					// on tab "0" and finishes this screen.
					@Override
					public void onClick(View v) {
						Intent in = new Intent(SchoolActivity.this,
								FirstActivity.class);
						in.putExtra("CurrentTab", "0");
						startActivity(in);
						SchoolActivity.this.finish();
					}
				});
		getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tabs 1 to 3 must switch tabs themselves because their indicators' default click
				// handling has been replaced.
				tabHost.setCurrentTab(1);
			}
		});
		getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(2);
			}
		});
		getTabWidget().getChildAt(3).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(3);
			}
		});
	}

	class OnTabChangedListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			// The tab named by tabId is already current when this fires, so setting it again by
			// tag leaves the selection as it is.
			tabHost.setCurrentTabByTag(tabId);

			System.out.println("tabid " + tabId);

			System.out
					.println("curreny after: " + tabHost.getCurrentTabTag());

			updateTab(tabHost);

		}
	}

	/** 返回键直接退出，菜单键被拦截 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// A first back press with no key repeat ends the whole process rather than just this
			// activity. Menu presses are consumed, and every other key returns false unhandled.
			System.exit(0);
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Puts all four indicators on their unselected "0" icon, so that updateTab can highlight
	 * exactly one.
	 */
	private void resetTab() {
		((ImageView) view1.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_return0);
		((ImageView) view2.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_home0);
		((ImageView) view3.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_screen0);
		((ImageView) view4.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_message0);
	}

	private void updateTab(final TabHost tabHost) {
		// The loop body depends only on the current tab, so each of the widget's children repeats
		// the same reset and highlight. For example, with tab 2 current every pass sets all icons
		// to "0" and then view3 to tab_screen1.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if (tabHost.getCurrentTab() == 0) {
				resetTab();
				((ImageView) view1.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.tab_return1);
			} else if (tabHost.getCurrentTab() == 1) {
				resetTab();
				((ImageView) view2.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.tab_home1);
			} else if (tabHost.getCurrentTab() == 2) {
				resetTab();
				((ImageView) view3.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.tab_screen1);
			} else if (tabHost.getCurrentTab() == 3) {
				resetTab();
				((ImageView) view4.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.tab_message1);
			}
		}
	}
}
