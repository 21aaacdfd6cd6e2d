/*
 * Talks to the server for push registration and for the contact list. addDeviceAndUser posts the
 * stored push identifiers to one endpoint, and only inside that reply's callback posts openid plus
 * channel id to a second endpoint, so binding waits for the device request to answer. getfriend
 * posts the user's openid, then merges the reply's teacher and student arrays into t_friends.
 * Unknown contacts are inserted and known ones updated, and firstloadfirend is set when the table
 * holds rows for this user. The static dbm and db are reassigned on each getfriend reply.
 */
package com.example.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.database.DBManager;
import com.example.util.DbUtil;
import com.example.util.HttpURLTools;
import com.example.util.HttpURLTools.HttpPostCallback;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
	/**
	 * These are static and shared by all getfriend callbacks; each reply opens a fresh DBManager
	 * here and closes it before returning.
	 */
	private static DBManager dbm;
	private static SQLiteDatabase db;
/**
 * 设置云推送
 * @param context 上下文对象
 * @param adddeviceurl 添加设备的接口地址
 * @param deviceuserurl 绑定用户与设备的接口地址
 */
	public static void addDeviceAndUser(final Context context ,String adddeviceurl ,final String deviceuserurl){
		try {
			// The body carries the app credentials and the four bpush_ values read from the
			// "userdata" preferences.
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("bpush_appid", SPUtils.get("userdata", context, "bpush_appid", ""));
			ClientKey.put("bpush_userid", SPUtils.get("userdata", context, "bpush_userid", ""));
			ClientKey.put("bpush_channelid", SPUtils.get("userdata", context, "bpush_channelid", ""));
			ClientKey.put("bpush_drive", SPUtils.get("userdata", context, "bpush_drive", ""));

			// String.valueOf on the JSONObject yields its JSON text, which is sent as the "json"
			// parameter.
			String content = String.valueOf(ClientKey);
			HttpURLTools httppost = new HttpURLTools(context);
			httppost.HttpPost(adddeviceurl, "json", content, new HttpPostCallback() {
				@Override
				public void HttpPost(String responseMsg) {
					L.i(responseMsg);
					try {
						// This request is built inside the first callback, so binding is sent only
						// after the device request has replied; an exception here is caught and
						// logged without touching the outer call.
						JSONObject ClientKey = new JSONObject();
						ClientKey.put("appcode", "YOUR_APP_CODE");
						ClientKey.put("appsecret", "YOUR_APP_SECRET");
						ClientKey.put("openid", SPUtils.get("userdata", context, "openid", ""));
						ClientKey.put("bpush_channelid", SPUtils.get("userdata", context, "bpush_channelid", ""));
						String content = String.valueOf(ClientKey);
						HttpURLTools httppost = new HttpURLTools(context);
						httppost.HttpPost(deviceuserurl, "json", content, new HttpPostCallback() {
							@Override
							public void HttpPost(String responseMsg) {
								L.i(responseMsg);
							}
						});
					} catch (Exception e) {
						Log.e("", e.toString());
					}
				}
			});
		} catch (Exception e) {
			// An exception while building the first request skips both requests; nothing is
			// retried.
			Log.e("", e.toString());
		}
	}
	
	public static void ifschooluser(final Context context ,String ifschooluserurl){
	}
	
	
	
	/**
	 * 获取通讯录数据
	 * @param context 上下文对象
	 * @param getfriendurl 接口地址
	 */
	public static void getfriend(final Context context ,String getfriendurl){
		try {
			// The body carries the app credentials and the current user's openid.
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("openid", SPUtils.get("userdata", context, "openid", ""));
			
			String json = String.valueOf(ClientKey);
			L.i("userservice>>getfriend>"+getfriendurl+"&json="+json);
			HttpURLTools httppost = new HttpURLTools(context);
			httppost.HttpPost(getfriendurl, "json", json, new HttpPostCallback() {
			@Override
			public void HttpPost(String responseMsg) {
				
				//获得teacher的值，值是一个JSON的数组
				try {
					// Teachers and students are parsed in separate try blocks, so a missing or
					// malformed teacher array skips only that block and students are still merged.
					// A field missing from one entry throws JSONException and stops that array
					// there; rows already written stay.
					String responseMsg_teacher = JSONUtils.getString(responseMsg, "teacher", "");
					JSONArray jsonArray = new JSONArray(responseMsg_teacher);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ContentValues values = new ContentValues();
						 //查看 已存联系人 表中  是否 存在 此  openid(用户)的 好友 ，openid(用户id)
						 
						String sql = "select *  from t_friends where openid ='"+ (String) SPUtils.get("userdata", context, "openid", "")+"'";
						if (DbUtil.ischeck(context, sql, 1, jsonObject.getString("openid"))) { //判断  该联系人是否已存在
							 //如果 不存在，添加 联系人
							 values.put("classid", jsonObject.getString("classid"));
							 values.put("classname", jsonObject.getString("classname"));
							 values.put("devicecode", jsonObject.getString("devicecode"));
							 // In t_friends, openid holds the owner's id and friendopenid holds
							 // the contact's id.
							 values.put("openid", (String) SPUtils.get("userdata", context, "openid", "")); //open id 为 用户id
							 values.put("friendopenid", jsonObject.getString("openid"));
							 values.put("userimage", jsonObject.getString("userimage"));
							 values.put("schoolid", jsonObject.getString("schoolid"));
							 values.put("mobilephone", jsonObject.getString("mobilephone"));
							 values.put("childname", jsonObject.getString("childname"));
							 values.put("nikename", jsonObject.getString("nikename"));							
							 values.put("usertype", jsonObject.getString("usertype"));
							 values.put("schoolname", jsonObject.getString("schoolname"));
							 values.put("realname",jsonObject.getString("realname"));
							 DbUtil.Insert(context, "t_friends", values); //将联系人 插入 数据库
						} else {
							//如果 存在  更新 数据
						    String friendopenid = jsonObject.getString("openid");
						    values.put("classid", jsonObject.getString("classid"));
						    values.put("classname", jsonObject.getString("classname"));
						    values.put("devicecode", jsonObject.getString("devicecode"));
						    values.put("userimage", jsonObject.getString("userimage"));
						    values.put("schoolid", jsonObject.getString("schoolid"));
						    values.put("mobilephone", jsonObject.getString("mobilephone"));
						    values.put("childname", jsonObject.getString("childname"));
						    values.put("nikename", jsonObject.getString("nikename"));						
						    values.put("usertype", jsonObject.getString("usertype"));
						    values.put("schoolname", jsonObject.getString("schoolname"));
						    values.put("realname", jsonObject.getString("realname"));
						   DbUtil.update(context,"t_friends", values, "friendopenid=?",
						    		new String[]{friendopenid});
						    
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//获得student的值，值是一个JSON的数组
				try {
					String responseMsg_student = JSONUtils.getString(responseMsg, "student", "");
					JSONArray jsonArray = new JSONArray(	responseMsg_student);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ContentValues values = new ContentValues();
						String sql = "select *  from t_friends where openid ='"+ (String) SPUtils.get("userdata", context, "openid", "")+"'";
						 // Students go through the same check, insert and update as teachers, with
						 // the same columns.
						 if (DbUtil.ischeck(context, sql, 1, jsonObject.getString("openid"))) {
						 values.put("classid", jsonObject.getString("classid"));
						 values.put("classname", jsonObject.getString("classname"));
						 values.put("devicecode", jsonObject.getString("devicecode"));
						 values.put("openid", (String) SPUtils.get("userdata", context, "openid", "")); //open id 为 用户id
						 values.put("friendopenid", jsonObject.getString("openid"));						 
						 values.put("userimage", jsonObject.getString("userimage"));
						 values.put("schoolid", jsonObject.getString("schoolid"));
						 values.put("mobilephone", jsonObject.getString("mobilephone"));
						 values.put("childname", jsonObject.getString("childname"));
						 values.put("nikename", jsonObject.getString("nikename"));							
						 values.put("usertype", jsonObject.getString("usertype"));						 
						 values.put("schoolname", jsonObject.getString("schoolname"));
						 values.put("realname", jsonObject.getString("realname"));
						 DbUtil.Insert(context, "t_friends", values);
						 } else {
						 String friendopenid = jsonObject.getString("openid");
						 values.put("classid", jsonObject.getString("classid"));
						 values.put("classname", jsonObject.getString("classname"));
						 values.put("devicecode", jsonObject.getString("devicecode"));
						 values.put("userimage", jsonObject.getString("userimage"));
						 values.put("schoolid", jsonObject.getString("schoolid"));
						 values.put("mobilephone", jsonObject.getString("mobilephone"));
						 values.put("childname", jsonObject.getString("childname"));
						 values.put("nikename", jsonObject.getString("nikename"));							
						 values.put("usertype", jsonObject.getString("usertype"));
						 values.put("schoolname", jsonObject.getString("schoolname"));
						 values.put("realname", jsonObject.getString("realname"));
						 DbUtil.update(context,"t_friends", values, "friendopenid=?", new String[]{friendopenid});
						 	   }
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
				//查找数据库有没有数据
				dbm = new DBManager(context);
				dbm.openDatabase();
				db = dbm.getDatabase();
				String sql = "select * from t_friends where openid =?";
				Cursor cursor = db.rawQuery(sql, new String[]{(String) SPUtils.get("userdata", context, "openid", "")});
				// Any saved row for this user sets firstloadfirend to true; an empty result leaves
				// the flag as it was and never writes false.
				if(cursor.getCount() != 0){
					SPUtils.put("userdata", context, "firstloadfirend", true);
				}
				// Runs after both arrays have been processed. The cursor is closed before the
				// database is.
				cursor.close();
				dbm.closeDatabase();
				db.close();
			}
		});
			
		} catch (Exception e) {
			// An exception while building the body means the request is not sent.
			L.e(e.toString());
		}
	}
}
