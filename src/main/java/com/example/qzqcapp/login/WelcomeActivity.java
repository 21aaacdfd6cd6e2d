/*
 * Shows a splash screen that starts MessageService, makes sure a "qzqcdown" folder exists on
 * external storage and opens then closes the database, then either continues or calls
 * CheckNetworkState when offline. With a network, run asks SchoolService for school and class
 * notices, opens FirstActivity on tab "0" after three seconds, and, when "firstdialog" is set but
 * no "usertype" is stored, fetches the user's school profile by openid and copies its fields into
 * preferences. The delayed start and the profile request run independently, so FirstActivity can
 * open before the profile arrives.
 */
package com.example.qzqcapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.example.activity.ActivitySupport;
import com.example.database.DBManager;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.service.MessageService;
import com.example.service.SchoolService;
import com.example.service.dwonload.DownloadMore;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.NetUtils;
import com.example.util.SPUtils;

import java.io.File;

import org.json.JSONObject;

public class WelcomeActivity extends ActivitySupport{

	private DBManager dbm; 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_welcome);
		// Fixed at true, so MessageService is started on every launch of this screen.
		boolean ismessagepush = true;
		
		/*是否推送消息*/
		if(ismessagepush){
			Intent intentser = new Intent(this, MessageService.class);
			startService(intentser);
		}

		//创建
		String dir = Environment.getExternalStorageDirectory()+"/qzqcdown/";
		File dirFile = new File(dir);
		//判断目录是否存在
		if(!dirFile.exists()) {
			// mkdir creates only the last directory level, not missing parents.
			dirFile.mkdir();
		}		
		
		dbm = new DBManager(this);
		// The database is opened and closed at once; dbm has no other use in this class.
		dbm.openDatabase();
		dbm.closeDatabase();	
		
		/*判断网络是否可用*/
		if(NetUtils.isConnected(context)) {
			run();
		} else {
			CheckNetworkState();
		}
		
	}
	
	/**
	 * Called from onCreate only when the network is connected.
	 */
	public void run() {
		String url_school_inform_sms = getString(R.string.schoolfirst) + getString(R.string.get_school_inform_sms);
		String url_class_inform_sms = getString(R.string.schoolfirst) + getString(R.string.get_class_inform_sms);
		SchoolService.getinform_sms(context, url_school_inform_sms, url_class_inform_sms);
		final Intent intent = new Intent(this, FirstActivity.class);
		intent.putExtra("CurrentTab", "0");
		// NEW_TASK is required because the activity is started from the application context rather
		// than from this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Sleeping on a worker thread keeps the splash up three seconds without
					// blocking the UI; finish then removes it from the back stack, and an
					// interrupt skips both steps.
					Thread.sleep(3000);
					getApplicationContext().startActivity(intent);
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
		}).start();
		// The profile is fetched only when "firstdialog" is true and usertype is empty, meaning no
		// profile is cached yet.
		if(sp.getBoolean("firstdialog", false) && (sp.getString("usertype", "").equals("") || sp.getString("usertype", "") == null)) {
			try {
				String url = getString(R.string.schoolfirst) + getString(R.string.get_user_school);
				JSONObject ClientKey = new JSONObject();
				ClientKey.put("appcode", "YOUR_APP_CODE");
				ClientKey.put("appsecret", "YOUR_APP_SECRET");
				ClientKey.put("openid", sp.getString("openid", ""));
				String content = String.valueOf(ClientKey);
			    HttpURLTools httppost = new HttpURLTools(context);
    			httppost.HttpPost(url, "json", content, new HttpURLTools.HttpPostCallback() {
    					
    				@Override
    				public void HttpPost(String responseMsg) {
    					// A literal "null" reply is skipped, leaving every stored field unchanged.
    					if(!responseMsg.equals("null")) {
	    					String msg = JSONUtils.getString(responseMsg.replace("[", "").replace("]", ""), "msg","");
	    					L.i(msg);
	    					SPUtils.put("userdata", context, "provincecode", JSONUtils.getString(msg, "provincecode" , ""));
	    					SPUtils.put("userdata", context, "province", JSONUtils.getString(msg, "province" , ""));
	    					SPUtils.put("userdata", context, "citycode", JSONUtils.getString(msg, "citycode" , ""));
	    					SPUtils.put("userdata", context, "city", JSONUtils.getString(msg, "city" , ""));
	    					SPUtils.put("userdata", context, "area", JSONUtils.getString(msg, "area" , ""));
	    					SPUtils.put("userdata", context, "areaid", JSONUtils.getString(msg, "areaid" , ""));
	    					SPUtils.put("userdata", context, "streetcode", JSONUtils.getString(msg, "streetcode" , ""));
	    					SPUtils.put("userdata", context, "street", JSONUtils.getString(msg, "street" , ""));
	    					SPUtils.put("userdata", context, "class", JSONUtils.getString(msg, "classname" , ""));
	    					SPUtils.put("userdata", context, "classid", JSONUtils.getString(msg, "classid" , ""));
	    					SPUtils.put("userdata", context, "schoolid", JSONUtils.getString(msg, "schoolid" , ""));
	    					SPUtils.put("userdata", context, "school", JSONUtils.getString(msg, "schoolname" , ""));
	    					SPUtils.put("userdata", context, "usertype", JSONUtils.getString(msg, "usertype" , ""));
	    					// For usertype "1" the name is kept as childname; any other type
	    					// stores it as realname.
	    					if(JSONUtils.getString(msg, "usertype" , "").equals("1")) {
		    					SPUtils.put("userdata", context, "childname", JSONUtils.getString(msg, "name" , ""));
			    				} else {
			    					sp.edit().putString("realname", JSONUtils.getString(msg, "name" , "")).commit();
			    				}
	    					sp.edit().putString("birth", JSONUtils.getString(msg, "birthday" , "")).commit();
	    					sp.edit().putBoolean("ifextend", JSONUtils.getBoolean(msg, "ifextend", false)).commit();
	    					sp.edit().putString("email", JSONUtils.getString(msg, "email" , "")).commit();
	    					sp.edit().putString("home_province", JSONUtils.getString(msg, "resideprovince" , "")).commit(); 
	    					sp.edit().putString("home_city", JSONUtils.getString(msg, "residecity" , "")).commit(); 
	    					sp.edit().putString("home_area", JSONUtils.getString(msg, "residedist" , "")).commit(); 
	    					sp.edit().putString("home_street", JSONUtils.getString(msg, "residestreet" , "")).commit();
	    					sp.edit().putString("home_provincecode", JSONUtils.getString(msg, "resideprovincecode" , "")).commit(); 
	    					sp.edit().putString("home_citycode", JSONUtils.getString(msg, "residecitycode" , "")).commit(); 
	    					sp.edit().putString("home_areaid", JSONUtils.getString(msg, "residedistcode" , "")).commit(); 
	    					sp.edit().putString("home_streetcode", JSONUtils.getString(msg, "residestreetcode" , "")).commit();
	    					sp.edit().putString("address", JSONUtils.getString(msg, "address" , "")).commit();
	    					sp.edit().putString("QQ", JSONUtils.getString(msg, "userqq" , "")).commit();
	    					sp.edit().putString("code", JSONUtils.getString(msg, "postcode" , "")).commit();
	    					sp.edit().putString("status", JSONUtils.getString(msg, "status" , "")).commit();
	    					// The nickname is copied only when the server value is not the string
	    					// "NULL" and sp holds a non-empty usertype.
	    					if(!JSONUtils.getString(msg, "nikename", "").equals("NULL") && !sp.getString("usertype", "").equals("") && sp.getString("usertype", "") != null) {
	    						sp.edit().putString("nikename", JSONUtils.getString(msg, "nikename", "")).commit();
	    					}
	    					// An image value of "NULL" means no picture; otherwise it is
	    					// downloaded into the qzqcdown folder as faceImage.JPEG.
	    					if(!JSONUtils.getString(msg, "image" , "").equals("NULL")) {
	    						DownloadMore download = new DownloadMore();
	    						download.downloadmore(Environment.getExternalStorageDirectory() + "/qzqcdown/", 
	    	 							JSONUtils.getString(msg, "image" , ""), "faceImage.JPEG", 1);
	    					}
    					}
    				}
    			});
			} catch(Exception e) {    						
				Log.e("", e.toString());
			}
		}
	}
}
