/*
 * Holds app-wide settings: the version-check and upload endpoints, the folder under external
 * storage that receives downloaded APKs, and the minimum number of days between update checks.
 */
package com.example.comm;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 配置文件
 */

public class Constant {
	public static final String apkCheckUpdateUrl = "http://127.0.0.1:7070/qzqceducenter/Oauth2/push!getversion.do?";//apk更新接口
	public static final String apkSavepath = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/qzqcdown/")).getPath();//apk下载地址
	public static final int defaultMinUpdateDay = 1;//检查更新的最小间隔
	public static final String upfile="http://203.0.113.10:7070/qzqceduresource/Oauth2/upload!upload.do?";
}
