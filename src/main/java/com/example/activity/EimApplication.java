/*
 * Keeps every activity passed to addActivity in one list, so that exit can finish them all at once
 * and then empty the list.
 */
package com.example.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序对象：记录打开过的Activity，退出时逐个关闭。
 */
public class EimApplication extends Application {

	private List<Activity> activityList = new ArrayList<Activity>();

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 遍历所有Activity并finish
	public void exit() {
		for (Activity activity : activityList) {
			// Activities already on their way out are skipped, so finish is not called on them a
			// second time.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing the list drops the references, so finished activities are no longer held by the
		// application object.
		activityList.clear();
	}
}
