/*
 * Shows the school tab's web page. When the "title" extra is "first", the title bar shows the
 * school name stored in the "school" preference.
 */
package com.example.qzqcapp;

import android.os.Bundle;

/**
 * 园所TAB的网页；主页（extra "title" 为 "first"）的标题显示学校名称。
 */
public class SchoolFirstActivity extends OtherWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("first".equals(getIntent().getStringExtra("title"))) {
			String school = sp.getString("school", "");
			// An unset or empty stored name falls back to "园所主页".
			p_title.setText(school.equals("") ? "园所主页" : school);
		}
	}
}
