/*
 * Collects a user's profile details and submits them: names, gender, birthday, QQ, email, invite
 * code, postcode, address and a province/city/district/street choice. On creation it fills the
 * form from values cached in the shared preferences sp. It fills the region spinners from a local
 * SQLite table, where picking one level reloads the levels below it by parent code. A submit click
 * caches the gender, shows a progress dialog and starts HttpThread, which runs httpServer off the
 * UI thread and reports back through handler. handler closes the dialog and shows a toast or
 * showDialog, which either refreshes the cache from the server and opens FirstActivity, or opens
 * LoginActivity.
 */
package com.example.qzqcapp.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.activity.ActivitySupport;
import com.example.database.DBManager;
import com.example.mode.MyAdapter;
import com.example.mode.MyListItem;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*****
 *  完善个人资料界面
 *
 */
public class RegisterInfoActivity extends ActivitySupport{

	private TextView p_title;//标题
	private TextView b_return;/*返回按钮*/
	private TextView p_transform;//完成按钮
	private Button info_perfect;//完善按钮
	private EditText info_realname;//真实姓名
	private EditText info_address;//家庭住址
	private EditText info_birth;//生日
	private EditText info_QQ;//QQ
	private EditText info_email;//email
	private EditText info_expand;//邀请码
	private EditText info_nikename;//昵称
	private EditText info_code;//邮编
	
	/////////////省市区街道数据
	private DBManager dbm;
	/**
	 * dbm and db are replaced by every initspinner_* call and closed at the end of that call, so
	 * neither holds an open database between loads.
	 */
	private SQLiteDatabase db;
	private Spinner spinner_province = null;
	private Spinner spinner_city = null;
	private Spinner spinner_area = null;
	private Spinner spinner_street = null;
	private Spinner spinner_gender = null;
	/**
	 * The names and codes of the current region picks are written by the spinner listeners on the
	 * UI thread and read by httpServer on the submit thread. Each stays null until its spinner
	 * reports a selection, and a placeholder pick carries the code "0".
	 */
	private  String province = null;//省
	private  String city = null;//市
	private  String area = null;//区
	private  String street = null;//街道
	private  String pcode_province = null;//省代码
	private  String pcode_city = null;//市代码
	private  String pcode_area = null;//区代码
	private  String pcode_street = null;//街道代码
	/**
	 * The gender pick from spinner_gender is written to the preferences as
	 * childgender/childgendercod on a submit click, and httpServer reads it from there.
	 */
	private String gender=null;
	private String pcode_gender=null;
	
	private LinearLayout info_if_expand;//邀请码区域
	
	private static final String DEBUG_TAG = null;
	/**
	 * These are passed to HttpConnectionParams in getHttpClient: 5000 ms to connect, and 10000 ms
	 * of silence while reading before the request fails.
	 */
	private static final int REQUEST_TIMEOUT = 5*1000;//设置请求超时5秒钟 
	private static final int SO_TIMEOUT = 10*1000; //设置等待数据超时时间10秒钟 
	/**
	 * httpServer sets this to the cleaned server reply, and HttpThread compares it with "error"
	 * after httpServer returns, on the same thread.
	 */
	private String responseMsg = "";
	/**
	 * Codes carried in msg.what from HttpThread to handler: 0 means saved, SUBMIT_ERROR means the
	 * server replied error, and 2 means no 200 reply or an exception.
	 */
	private static final int SUBMIT_ERROR = 1;
	/**
	 * A new dialog is created by each submit click before the worker starts, so handler can cancel
	 * it whatever the outcome.
	 */
	private ProgressDialog mDialog;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMIT_ERROR:// 信息完善失败
				mDialog.cancel();
				DisplayToast("信息完善失败！");
				break;
			case 0:// 信息完善成功
				mDialog.cancel();
				// On success, showDialog() chooses between refreshing the profile and going to
				// login.
				showDialog();
				break;
			case 2:// 网络异常
				mDialog.cancel();
				Toast.makeText(getApplicationContext(), "URL验证失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onPause(){
		// The screen stays while paused (a submission's dialog still shows when the user is back);
		// it is left only through its own buttons and Back.
		super.onPause();
		System.out.println("55555555555___onPause");
	}
	
	/*****
	 *  返回键处理
	 *
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed here. More than 2000 ms after the last recorded press, it leaves for
		// LoginActivity or FirstActivity by the same rule as b_return and records the time. A
		// second press within 2000 ms calls isExit() instead. Other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				// getString with the default "" yields "" for an absent key. Example: no usertype
				// stored and firstdialog false gives LoginActivity, while usertype "1" gives
				// FirstActivity.
				if(sp.getString("usertype", "")==null||(sp.getString("usertype", "").equals("")&&!sp.getBoolean("firstdialog", false))){
					Intent intent = new Intent();
		        	intent.setClass(RegisterInfoActivity.this, LoginActivity.class);
		        	startActivity(intent);
		        	finish();
				}else{
					/*跳转到首页*/
					Intent intent1 = new Intent().setClass(context, FirstActivity.class);
                	// The tab is passed as the string extra "CurrentTab" with the value "4", not
                	// as an int.
                	Bundle bundle = new Bundle();
            		bundle.putString("CurrentTab", "4");
            		intent1.putExtras(bundle);
                	startActivity(intent1);
                	finish();
				}

				// The time is recorded after starting the next screen, so a second Back within
				// 2000 ms reaches isExit().
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_infor_register);
		
		// initSettings binds the views, and the listeners below use b_return, p_transform and
		// info_perfect, so it must run first.
		initSettings();/*初始化各种设置*/
		
		/*不保存并且返回*/
		b_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					if(sp.getString("usertype", "")==null||(sp.getString("usertype", "").equals("")&&!sp.getBoolean("firstdialog", false))){
						// Disabling the button before navigating keeps a second tap from starting
						// another screen while this one finishes.
						b_return.setClickable(false);
						Intent intent = new Intent();
			        	intent.setClass(RegisterInfoActivity.this, LoginActivity.class);
		        		startActivity(intent);
		        		finish();
					}else{
						b_return.setClickable(false);
						/*跳转到首页*/
						Intent intent1 = new Intent().setClass(context, FirstActivity.class);
	                	Bundle bundle = new Bundle();
	            		bundle.putString("CurrentTab", "4");
	            		intent1.putExtras(bundle);
	                	startActivity(intent1);
	                	finish();
					}
				}catch(Exception e){
					Log.e(DEBUG_TAG, e.toString());
				}
				
			}
		});
		
		/*点击完成*/
		p_transform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					if(!TextUtils.isEmpty(info_email.getText().toString())&&!Patterns.EMAIL_ADDRESS.matcher(info_email.getText().toString()).matches()){
						DisplayToast("请输入正确email");
					}else{
						// Gender is committed before the thread starts because httpServer reads
						// childgender from the preferences, not from the spinner field.
						sp.edit().putString("childgender", gender).commit();
						sp.edit().putString("childgendercod", pcode_gender).commit();
						// The dialog must exist before the worker starts, since handler cancels it
						// for each reply code it handles.
						mDialog = new ProgressDialog(RegisterInfoActivity.this);
		    	        mDialog.setTitle("提示");
		    	        mDialog.setMessage("正在提交详细信息，请稍等……");
		    	        mDialog.show();
		    			// Network I/O runs on this thread, and results come back only as handler
		    			// messages.
		    			Thread login = new Thread(new HttpThread());
		    			login.start();
					}
				}catch (Exception e) {
					Log.e(DEBUG_TAG, e.toString());
				}
				
			}
		});
		
		/*保存信息*/
		info_perfect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// This uses the same validation and submit sequence as the p_transform
					// listener, so both buttons send the same request.
					if(!TextUtils.isEmpty(info_email.getText().toString())&&!Patterns.EMAIL_ADDRESS.matcher(info_email.getText().toString()).matches()){
						DisplayToast("请输入正确email");
					}else{
						sp.edit().putString("childgender", gender).commit();
						sp.edit().putString("childgendercod", pcode_gender).commit();
						mDialog = new ProgressDialog(RegisterInfoActivity.this);
		    	        mDialog.setTitle("提示");
		    	        mDialog.setMessage("正在提交详细信息，请稍等……");
		    	        mDialog.show();
		    			Thread login = new Thread(new HttpThread());
		    			login.start();
					}
				}catch (Exception e) {
					Log.e(DEBUG_TAG, e.toString());
				}
				
			}
		});

	}
	
	/*****
	 *  初始化 gender选择
	 */
	public void initspinner_gender(){
		// A saved gender, if any, goes first, so the spinner opens on it with the saved
		// childgendercod as its code. It is listed in addition to the two fixed entries. Example:
		// picking the fixed entry 公主 sets gender to 公主 and pcode_gender to 女.
		List<MyListItem> data_list;
		MyAdapter arr_adapter;
		data_list = new ArrayList<MyListItem>();
		if(sp.getString("childgender", "")==null||sp.getString("childgender", "").equals("")){
			
		}else{
			data_list.add(new MyListItem(sp.getString("childgender", ""),sp.getString("childgendercod", ""),""));
		}
		
		data_list.add(new MyListItem("王子","男",""));
		data_list.add(new MyListItem("公主","女",""));

	    arr_adapter = new MyAdapter(this, data_list);
		/* 将adapter添加到spinner中 */
		spinner_gender.setAdapter(arr_adapter);
		/*添加事件 Spinner事件 */
		spinner_gender.setOnItemSelectedListener(new SpinnerOnSelectedListener_gender());
	}
	
	/******
	 *  定义Gender 选择框
	 *
	 */
	class SpinnerOnSelectedListener_gender implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Both fields come from the MyListItem at the picked position: getName gives the label
			// and getPcode gives the code.
			gender = ((MyListItem)parent.getItemAtPosition(position)).getName();
			pcode_gender = ((MyListItem)parent.getItemAtPosition(position)).getPcode();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		    //nothing
		}
	}
	
	
	/******
	 *  初始化设置
	 */
	private void initSettings() {

		// This binds the views and fills them from the cached profile in sp; a stored "" or the
		// literal string "NULL" leaves a field empty. It must run before initspinner_province,
		// which needs spinner_province bound.
		p_title = (TextView) findViewById(R.id.title);
		p_title.setText("我的资料");
		b_return = (TextView) findViewById(R.id.back);
		
		p_transform = (TextView) findViewById(R.id.transform);
		p_transform.setText("完成");
		
		TextView info_username = (TextView) findViewById(R.id.info_username);
		LinearLayout info_login = (LinearLayout) findViewById(R.id.info_login);
		// The username row is visible only when firstdialog is true.
		if(sp.getBoolean("firstdialog", false)){
			info_login.setVisibility(View.VISIBLE);
			info_username.setText(sp.getString("username", ""));
		}else{
			info_login.setVisibility(View.GONE);
		}

		/*初始化 省市区街道*/
		spinner_province = (Spinner) findViewById(R.id.province);
		spinner_city = (Spinner) findViewById(R.id.city);
		spinner_area = (Spinner) findViewById(R.id.area);
		spinner_street = (Spinner) findViewById(R.id.street);
		/*初始化 gender*/
		spinner_gender = (Spinner) findViewById(R.id.info_gender);
		
		spinner_province.setPrompt("省");
		spinner_city.setPrompt("城市");
		spinner_area.setPrompt("地区");
		spinner_street.setPrompt("街道");
		
		info_realname = (EditText) findViewById(R.id.info_realname);
		// Example: a realname stored as "NULL" leaves the field blank, while "Li" fills it.
		if(sp.getString("realname", "")==null||sp.getString("realname", "").equals("NULL")||sp.getString("realname", "").equals("")){
			
		}else{
			info_realname.setText(sp.getString("realname", ""));
		}
		
		info_address = (EditText) findViewById(R.id.info_address);
		if(sp.getString("address", "")==null||sp.getString("address", "").equals("NULL")||sp.getString("address", "").equals("")){
			
		}else{
			info_address.setText(sp.getString("address", ""));
		}
		
		info_birth = (EditText) findViewById(R.id.info_birth);
		if(sp.getString("birth", "")==null||sp.getString("birth", "").equals("NULL")||sp.getString("birth", "").equals("")){
			
		}else{
			info_birth.setText(sp.getString("birth", ""));
		}
		
		info_perfect = (Button) findViewById(R.id.info_perfect);
		
		info_QQ = (EditText) findViewById(R.id.info_QQ);
		if(sp.getString("QQ", "")==null||sp.getString("QQ", "").equals("NULL")||sp.getString("QQ", "").equals("")){
			
		}else{
			info_QQ.setText(sp.getString("QQ", ""));
		}
		
		info_email = (EditText) findViewById(R.id.info_email);
		if(sp.getString("email", "")==null||sp.getString("email", "").equals("NULL")||sp.getString("email", "").equals("")){
			
		}else{
			info_email.setText(sp.getString("email", ""));
		}
		
		info_expand = (EditText) findViewById(R.id.info_expand);

		info_if_expand = (LinearLayout) findViewById(R.id.info_if_expand);
		// The invite code row is hidden once ifextend is true. httpServer still reads the field
		// and sends it as invitecode, empty if untouched.
		if(sp.getBoolean("ifextend", false)){
			info_if_expand.setVisibility(View.GONE);
		}else{
			info_if_expand.setVisibility(View.VISIBLE);
		}
		
		info_nikename = (EditText) findViewById(R.id.info_nikename);
		if(sp.getString("nikename", "")==null||sp.getString("nikename", "").equals("NULL")||sp.getString("nikename", "").equals("")){
			
		}else{
			info_nikename.setText(sp.getString("nikename", ""));
		}
		
		info_code = (EditText) findViewById(R.id.info_code);
		if(sp.getString("code", "")==null||sp.getString("code", "").equals("NULL")||sp.getString("code", "").equals("")){
			
		}else{
			info_code.setText(sp.getString("code", ""));
		}
		
		// Province is loaded first because its listener cascades to city, area and street; gender
		// is loaded after it.
		initspinner_province();
		
		initspinner_gender();
		
		
	}
	
	
	
	/*****
	 *  初始化 省选择
	 */
	public void initspinner_province(){
		// This opens the region database through DBManager for this load only and closes both
		// handles after the query, even if the query failed.
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<MyListItem> data_list;
		MyAdapter arr_adapter;
		data_list = new ArrayList<MyListItem>();
		// The first entry is the cached home province with its code. If none is cached, or it is
		// "NULL", a placeholder with code "0" is used instead. A Spinner starts on position 0, so
		// this entry is the initial pick.
		if(sp.getString("home_province", "")==null||sp.getString("home_province", "").equals("")||sp.getString("home_province", "").equals("NULL")){
			data_list.add(new MyListItem("请选择省份","0",""));
		}else{
			data_list.add(new MyListItem(sp.getString("home_province", ""),sp.getString("home_provincecode", ""),""));
		}
		
		try{
			/*这里省份是level为1*/
			String sql = "select * from tb_prov_city_area_street where leve=\"1\"";
			Cursor mgetcitydata = db.rawQuery(sql, null);
			// The loop stops on the last row without reading it, so that row is read after the
			// loop; with one row the loop body is skipped. On an empty result the first read
			// throws, the empty catch swallows it, and the list keeps just its first entry.
			mgetcitydata.moveToFirst();
			while(!mgetcitydata.isLast())
			{
				String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			    // The name is read from column 3 as UTF-8 bytes, while the code is read by column
			    // name.
			    byte[] bytes=mgetcitydata.getBlob(3);
				String name = new String(bytes, "utf-8");
				data_list.add(new MyListItem(name,code,""));	
				mgetcitydata.moveToNext();
			}
			/*最后一行在循环外读取*/
			String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			byte[] bytes=mgetcitydata.getBlob(3);
			String name = new String(bytes, "utf-8");
			data_list.add(new MyListItem(name,code,""));	
			mgetcitydata.close();
		}catch(Exception e){
			
		}
		dbm.closeDatabase();
		db.close();
	    // A new MyAdapter replaces any earlier list on the spinner.
	    arr_adapter = new MyAdapter(this, data_list);
		/* 将adapter添加到spinner中 */
		spinner_province.setAdapter(arr_adapter);
		/*添加事件 Spinner事件 */
		spinner_province.setOnItemSelectedListener(new SpinnerOnSelectedListener_province());
	}
	
	/*****
	 *  初始化 市选择
	 */
	public void initspinner_city(String pcode){
		// This follows the same load pattern as initspinner_province, but lists the rows whose
		// parentId equals pcode. The first entry is the cached home_city with home_citycode. It is
		// a "0" placeholder instead when the cached province is empty or the cached city is
		// "NULL".
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<MyListItem> data_list;
		MyAdapter arr_adapter;
		data_list = new ArrayList<MyListItem>();
		if(sp.getString("home_province", "")==null||sp.getString("home_province", "").equals("")||sp.getString("home_city", "").equals("NULL")){
			data_list.add(new MyListItem("请选择城市","0",""));
		}else{
			data_list.add(new MyListItem(sp.getString("home_city", ""),sp.getString("home_citycode", ""),""));
		}
		
		try{
			/*按上级代码查询*/
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor mgetcitydata = db.rawQuery(sql, new String[]{String.valueOf(pcode)});
			mgetcitydata.moveToFirst();
			while(!mgetcitydata.isLast())
			{
				String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			    byte[] bytes=mgetcitydata.getBlob(3);
				String name = new String(bytes, "utf-8");
				data_list.add(new MyListItem(name,code,""));	
				mgetcitydata.moveToNext();
			}
			/*最后一行在循环外读取*/
			String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			byte[] bytes=mgetcitydata.getBlob(3);
			String name = new String(bytes, "utf-8");
			data_list.add(new MyListItem(name,code,""));	
			mgetcitydata.close();
		}catch(Exception e){
			
		}
		dbm.closeDatabase();
		db.close();
	    arr_adapter = new MyAdapter(this, data_list);
		/* 将adapter添加到spinner中 */
		spinner_city.setAdapter(arr_adapter);
		/*添加事件 Spinner事件 */
		spinner_city.setOnItemSelectedListener(new SpinnerOnSelectedListener_city());
	}
	
	/*****
	 *  初始化 区选择
	 */
	public void initspinner_area(String pcode){
		// This matches initspinner_city but fills spinner_area. The cached entry takes home_areaid
		// as its code, and the placeholder test checks home_area for "NULL".
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<MyListItem> data_list;
		MyAdapter arr_adapter;
		data_list = new ArrayList<MyListItem>();
		if(sp.getString("home_province", "")==null||sp.getString("home_province", "").equals("")||sp.getString("home_area", "").equals("NULL")){
			data_list.add(new MyListItem("请选择区域","0",""));
		}else{
			data_list.add(new MyListItem(sp.getString("home_area", ""),sp.getString("home_areaid", ""),""));
		}
		
		try{
			/*按上级代码查询*/
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor mgetcitydata = db.rawQuery(sql, new String[]{String.valueOf(pcode)});
			mgetcitydata.moveToFirst();
			while(!mgetcitydata.isLast())
			{
				String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			    byte[] bytes=mgetcitydata.getBlob(3);
				String name = new String(bytes, "utf-8");
				data_list.add(new MyListItem(name,code,""));	
				mgetcitydata.moveToNext();
			}
			/*最后一行在循环外读取*/
			String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			byte[] bytes=mgetcitydata.getBlob(3);
			String name = new String(bytes, "utf-8");
			data_list.add(new MyListItem(name,code,""));	
			mgetcitydata.close();
		}catch(Exception e){
			
		}
		dbm.closeDatabase();
		db.close();
	    arr_adapter = new MyAdapter(this, data_list);
		/* 将adapter添加到spinner中 */
		spinner_area.setAdapter(arr_adapter);
		/*添加事件 Spinner事件 */
		spinner_area.setOnItemSelectedListener(new SpinnerOnSelectedListener_area());
	}
	
	/*****
	 *  初始化 街道选择
	 */
	public void initspinner_street(String pcode){
		// This uses the same pattern for spinner_street, with home_street and home_streetcode. Its
		// listener loads nothing further.
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<MyListItem> data_list;
		MyAdapter arr_adapter;
		data_list = new ArrayList<MyListItem>();
		if(sp.getString("home_province", "")==null||sp.getString("home_province", "").equals("")||sp.getString("home_street", "").equals("NULL")){
			data_list.add(new MyListItem("请选择街道","0",""));
		}else{
			data_list.add(new MyListItem(sp.getString("home_street", ""),sp.getString("home_streetcode", ""),""));
		}
		
		try{
			/*按上级代码查询*/
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor mgetcitydata = db.rawQuery(sql, new String[]{String.valueOf(pcode)});
			mgetcitydata.moveToFirst();
			while(!mgetcitydata.isLast())
			{
				String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			    byte[] bytes=mgetcitydata.getBlob(3);
				String name = new String(bytes, "utf-8");
				data_list.add(new MyListItem(name,code,""));	
				mgetcitydata.moveToNext();
			}
			/*最后一行在循环外读取*/
			String code = mgetcitydata.getString(mgetcitydata.getColumnIndex("code"));
			byte[] bytes=mgetcitydata.getBlob(3);
			String name = new String(bytes, "utf-8");
			data_list.add(new MyListItem(name,code,""));	
			mgetcitydata.close();
		}catch(Exception e){
			
		}
		dbm.closeDatabase();
		db.close();
	    arr_adapter = new MyAdapter(this, data_list);
		/* 将adapter添加到spinner中 */
		spinner_street.setAdapter(arr_adapter);
		/*添加事件 Spinner事件 */
		spinner_street.setOnItemSelectedListener(new SpinnerOnSelectedListener_street());
	}
	
	/******
	 *  定义province 选择框
	 *
	 */
	class SpinnerOnSelectedListener_province implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This records the pick and rebuilds the city, area and street spinners with the
			// province code. Each rebuild reopens and closes the database. A later city or area
			// pick rebuilds the lower lists again with its own code.
			province = ((MyListItem)parent.getItemAtPosition(position)).getName();
			pcode_province = ((MyListItem)parent.getItemAtPosition(position)).getPcode();
			initspinner_city(pcode_province);
			initspinner_area(pcode_province);
			initspinner_street(pcode_province);
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		    //nothing
		}
	}

	/******
	 *  定义City 选择框
	 *
	 */
	class SpinnerOnSelectedListener_city implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This rebuilds area and street from the city code, leaving the province fields as
			// they were.
			city = ((MyListItem)parent.getItemAtPosition(position)).getName();
			pcode_city = ((MyListItem)parent.getItemAtPosition(position)).getPcode();
			initspinner_area(pcode_city);
			initspinner_street(pcode_city);
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		    //nothing
		}
	}
	
	/******
	 *  定义area 选择框
	 *
	 */
	class SpinnerOnSelectedListener_area implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This rebuilds only the street list, keyed by the area code.
			area = ((MyListItem)parent.getItemAtPosition(position)).getName();
			pcode_area = ((MyListItem)parent.getItemAtPosition(position)).getPcode();
			initspinner_street(pcode_area);
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		    //nothing
		}
	}
	
	/******
	 *  定义street 选择框
	 *
	 */
	class SpinnerOnSelectedListener_street implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This stores the street pick for httpServer and ends the cascade.
			street = ((MyListItem)parent.getItemAtPosition(position)).getName();
			pcode_street = ((MyListItem)parent.getItemAtPosition(position)).getPcode();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		    //nothing
		}
	}
	
	/*****
	 *  设置超时时间
	 * @return
	 */
	@Override
	public HttpClient getHttpClient() {
		// A new DefaultHttpClient is built on each call with both timeouts; httpServer calls it
		// once per submission.
		BasicHttpParams httpParams = new BasicHttpParams(); 
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT); 
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT); 
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}
	
	/******
	 *  线程
	 *
	 */
	class HttpThread implements Runnable {
		/**
		 * This maps httpServer's outcome to a message code: true with responseMsg "error" gives
		 * SUBMIT_ERROR, true with any other reply gives 0, and false gives 2. Example: the body
		 * [{"msg":"error"}] is cleaned to error, so SUBMIT_ERROR is sent.
		 */
		public void run() {
			boolean registerValidate = httpServer();
			// obtainMessage returns a pooled Message already targeted at handler.
			Message msg = handler.obtainMessage();
			if (registerValidate) {
				if (responseMsg.equals("error")) {
					msg.what = SUBMIT_ERROR;
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
	
	/******
	 *  向服务器提交注册信息
	 *
	 * @return
	 */
	private boolean httpServer() {
		// This sends two POSTs in order. First the email and invite code go as JSON to the
		// user_best address through HttpURLTools.HttpPostServer, whose result is not checked. Then
		// the main profile JSON goes as the form field "json" to user_detailed. The return value
		// and responseMsg reflect only the second request.
		boolean loginValidate = false;

		// The address is the centerfirst string resource followed by user_detailed.
		String urlStr = new StringBuilder().append(getString(R.string.centerfirst))
				.append(getString(R.string.user_detailed)).toString();
	
		HttpPost request = new HttpPost(urlStr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {

			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			// The openid from the cached login identifies the user in both payloads.
			ClientKey.put("openid", sp.getString("openid", ""));
			ClientKey.put("nikename", info_nikename.getText().toString());
			ClientKey.put("realname", info_realname.getText().toString());
			// The gender was committed to the preferences by the click listener just before this
			// thread started.
			ClientKey.put("childgender", sp.getString("childgender", ""));
			String birth = info_birth.getText().toString();
			// The birthday is sent only in "year-month-day" form; left blank or in another form it is
			// not sent (the server keeps the one it has) and the other details are still submitted.
			String[] birthParts= birth.split("-");
			// Example: "2010-5-1" sends birthyear 2010, birthmonth 5 and birthday 1, while
			// "2010/5/1" splits into one part and sends none of them.
			if (birthParts.length >= 3) {
				ClientKey.put("birthyear", birthParts[0]);
				ClientKey.put("birthmonth", birthParts[1]);
				ClientKey.put("birthday", birthParts[2]);
			}
			// Region values are whatever the listeners last stored. org.json's put with a null
			// value removes the key, so a level never selected is left out rather than sent as
			// null.
			ClientKey.put("resideprovincecode", pcode_province);
			ClientKey.put("resideprovince", province);
			ClientKey.put("residecitycode", pcode_city);
			ClientKey.put("residecity", city);
			ClientKey.put("residedistcode", pcode_area);
			ClientKey.put("residedist", area);
			ClientKey.put("residestreetcode", pcode_street);
			ClientKey.put("residestreet", street);
			ClientKey.put("userqq", info_QQ.getText().toString());
			ClientKey.put("address", info_address.getText().toString());
			ClientKey.put("postcode", info_code.getText().toString());
			
			// String concatenation calls JSONObject.toString(), giving compact JSON text.
			String content = ClientKey + "";
			JSONObject ClientKey_email = new JSONObject();
			ClientKey_email.put("appcode", "YOUR_APP_CODE");
			ClientKey_email.put("appsecret", "YOUR_APP_SECRET");
			ClientKey_email.put("openid", sp.getString("openid", ""));
			ClientKey_email.put("email", info_email.getText().toString());
			ClientKey_email.put("invitecode", info_expand.getText().toString());
			
			String content_email = ClientKey_email + "";
			com.example.util.L.i(new StringBuilder().append(getString(R.string.centerfirst)).append(getString(R.string.user_best)).toString(), content_email);
			HttpURLTools.HttpPostServer(new StringBuilder().append(getString(R.string.centerfirst)).append(getString(R.string.user_best)).toString(), "json", content_email);
			params.add(new BasicNameValuePair("json", content));
			// The JSON travels as a URL-encoded form field named json, encoded as UTF-8 so
			// non-ASCII names are carried intact.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// This blocks the worker thread up to the timeouts from getHttpClient; a timeout
			// throws into the catch, so the method returns false.
			HttpResponse response = getHttpClient().execute(request);

			// loginValidate becomes true only once a 200 reply has been read. Any other status, or
			// an exception, leaves it false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Example: the body [{"msg":"ok"}] loses its brackets and braces to become
				// "msg":"ok", then its quotes to become msg:ok, then the msg: prefix to become ok,
				// which HttpThread treats as success. Brackets and braces are removed anywhere in
				// the reply, including inside values.
				responseMsg = EntityUtils.toString(response.getEntity());
				responseMsg = responseMsg.replace("[", "");
				responseMsg = responseMsg.replace("]", "");
				responseMsg = responseMsg.replace("{", "");
				responseMsg = responseMsg.replace("}", "");
				
				/*去掉所有双引号*/
				StringBuffer result = new StringBuffer();
				// This removes every double quote, including any inside values.
				for(int i = 0; i < responseMsg.length(); i++) {
					char ch = responseMsg.charAt(i);
					if (ch != '"') {
						result.append(ch);					
					}
				}
				responseMsg = result.toString();
				// replace drops every occurrence of msg:, not only a leading one.
				responseMsg = responseMsg.replace("msg:", "");
				Log.i("responseMsg", responseMsg);
				loginValidate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  loginValidate;
	}

	
	/*********
	 *  弹出信息完善成功的对话框
	 *
	 */
	private void showDialog() {
	
		// With firstdialog true, confirming clears the cached profile, asks the server for the
		// user's current record, rewrites the cache from it and opens FirstActivity on tab "4".
		// Otherwise confirming opens LoginActivity. The cleared keys stay empty until the callback
		// writes them back.
		if(sp.getBoolean("firstdialog", false)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("恭喜您，已经完善信息，您将的到我们更好的服务！");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
				    /*清空保存信息*/
					sp.edit().putString("birth", "").commit();
					// nikename and realname are not cleared here; the callback overwrites
					// nikename, and realname for users whose usertype is not "1".
					sp.edit().putString("email", "").commit();
					sp.edit().putString("home_province", "").commit();
					sp.edit().putString("home_city", "").commit();
					sp.edit().putString("home_area", "").commit();
					sp.edit().putString("home_street", "").commit();
					sp.edit().putString("home_provincecode", "").commit();
					sp.edit().putString("home_citycode", "").commit();
					sp.edit().putString("home_areaid", "").commit();
					sp.edit().putString("home_streetcode", "").commit();
					sp.edit().putString("address", "").commit();
					sp.edit().putString("QQ", "").commit();
					sp.edit().putString("code", "").commit();
					/*重新获取服务器数据*/
					dialog.dismiss();
					
					try{
						
						// The refresh request goes to schoolfirst followed by get_user_school,
						// with the same appcode, appsecret and openid fields as the submit.
						String url = new StringBuilder().append(getString(R.string.schoolfirst)).append(getString(R.string.get_user_school)).toString();
						JSONObject ClientKey = new JSONObject();
						ClientKey.put("appcode", "YOUR_APP_CODE");
						ClientKey.put("appsecret", "YOUR_APP_SECRET");
						ClientKey.put("openid",sp.getString("openid", ""));
						String content = ClientKey + "";
						L.i(url, content);
						HttpURLTools httppost = new HttpURLTools(RegisterInfoActivity.this);
						httppost.HttpPost(url, "json", content,
								new HttpURLTools.HttpPostCallback() {
		
									@Override
									public void HttpPost(String result) {
										// Square brackets are stripped so a reply wrapped in an
										// array reads as a single object; the user record is its
										// msg member.
										result = result.replace("[", "");
										result = result.replace("]", "");
										// 得到用户的数据
		
										String data=JSONUtils.getString(result, "msg", "");
										// For usertype "1" the name is stored through SPUtils.put
										// with "userdata" as childname; any other type stores it
										// as realname in sp.
										if(JSONUtils.getString(data, "usertype", "").equals("1")){
											SPUtils.put("userdata", context, "childname", JSONUtils.getString(data, "name", ""));
										}else{
											sp.edit().putString("realname", JSONUtils.getString(data, "name", "")).commit();
										}
										sp.edit().putString("birth", JSONUtils.getString(data, "birthday", "")).commit();
										sp.edit().putString("email", JSONUtils.getString(data, "email", "")).commit();
										// ifextend from the server decides, on the next visit,
										// whether the invite code row is shown.
										sp.edit().putBoolean("ifextend", JSONUtils.getBoolean(data, "ifextend", false)).commit();
										sp.edit().putString("home_province", JSONUtils.getString(data, "resideprovince", "")).commit();
										sp.edit().putString("home_city", JSONUtils.getString(data, "residecity", "")).commit();
										sp.edit().putString("home_area", JSONUtils.getString(data, "residedist", "")).commit();
										sp.edit().putString("home_street", JSONUtils.getString(data, "residestreet", "")).commit();
										sp.edit().putString("home_provincecode", JSONUtils.getString(data, "resideprovincecode", "")).commit();
										sp.edit().putString("home_citycode", JSONUtils.getString(data, "residecitycode", "")).commit();
										sp.edit().putString("home_areaid", JSONUtils.getString(data, "residedistcode", "")).commit();
										sp.edit().putString("home_streetcode", JSONUtils.getString(data, "residestreetcode", "")).commit();
										sp.edit().putString("address", JSONUtils.getString(data, "address", "")).commit();
										sp.edit().putString("QQ", JSONUtils.getString(data, "userqq", "")).commit();
										sp.edit().putString("code", JSONUtils.getString(data, "postcode", "")).commit();
										sp.edit().putString("nikename", JSONUtils.getString(data, "nikename", "")).commit();
										
										/*跳转到首页*/
										//转换成首页并且传递值
										Intent intent = new Intent().setClass(context, FirstActivity.class);
			                        	Bundle bundle = new Bundle();
			                    		bundle.putString("CurrentTab", "4");
			                    		intent.putExtras(bundle);
			                        	startActivity(intent);
			                        	finish();
									}
								});
					}catch(Exception e){
						Log.e(DEBUG_TAG, e.toString());
					}
				
					
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("恭喜您，已经完善信息，请登陆");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Without firstdialog, the user is sent back to LoginActivity and this screen
					// finishes.
					dialog.dismiss();
					Intent intent = new Intent();
		        	intent.setClass(RegisterInfoActivity.this, LoginActivity.class);
		        	startActivity(intent);
		        	finish();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * This shows str in a confirm dialog whose button opens FirstActivity with CurrentTab "0", set
	 * directly on the intent, and finishes this screen.
	 */
	private void showDialog(String str) {
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(str);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				/*跳转到首页*/
				Intent intent = new Intent();
	        	intent.setClass(RegisterInfoActivity.this, FirstActivity.class);
	        	intent.putExtra("CurrentTab", "0");
	        	startActivity(intent);
	        	finish();
				
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
}
