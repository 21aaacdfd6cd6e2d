/*
 * Contract for the base activity's shared helpers: context and preference access, cache cleanup,
 * network prompt, exit, logout, login gating, toasts and the application object.
 */
package com.example.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public interface IActivitySupport {
	public Context getContext();

	public SharedPreferences getLoginUserSharedPre();

	/**
	 * 清除文件夹
	 */
	public int clearCacheFolder(File dir, long numDays);

	/**
	 * 检测当前的网络状态
	 */
	public void CheckNetworkState();

	/**
	 * 显示无网络连接的提示信息
	 */
	public void showTips();

	public void isExit();

	public void isunlogin();

	public boolean iflogin();

	void DisplayToast(String text);

	public EimApplication getEimApplication();
}
