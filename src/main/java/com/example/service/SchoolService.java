/*
 * Requests the school and class SMS notices from two endpoints with empty POST parameters. The
 * "msg" field of each reply is stored in the "userdata" preferences, under school_inform_sms and
 * class_inform_sms. Each request has its own HttpURLTools instance and callback, and neither reads
 * the other's result.
 */
package com.example.service;

import android.content.Context;

import com.example.util.HttpURLTools;
import com.example.util.HttpURLTools.HttpPostCallback;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;

public class SchoolService {
	/**
	 * 获取学校和班级 短信 
	 * @param context 上下文对象
	 * @param url_school_inform_sms 学校短信 接口地址
	 * @param url_class_inform_sms 班级短信 接口地址
	 * 
	 */
	public static void getinform_sms(final Context context ,String url_school_inform_sms , String url_class_inform_sms){
		
		HttpURLTools httppost_school_inform_sms = new HttpURLTools(context);
		httppost_school_inform_sms.HttpPost(url_school_inform_sms, "", "", new HttpPostCallback(){
			@Override
			public void HttpPost(String responseMsg) {

				L.i(responseMsg);
				
				String msg = JSONUtils.getString(responseMsg, "msg", "");
				SPUtils.put("userdata", context, "school_inform_sms", msg);
			}	
		});
		HttpURLTools httppost_class_inform_sms = new HttpURLTools(context);
		httppost_class_inform_sms.HttpPost(url_class_inform_sms, "", "", new HttpPostCallback(){
			@Override
			public void HttpPost(String responseMsg) {

				L.i(responseMsg);
				
				String msg = JSONUtils.getString(responseMsg, "msg", "");
				SPUtils.put("userdata", context, "class_inform_sms", msg);
			}	
		});
	}
	
}
