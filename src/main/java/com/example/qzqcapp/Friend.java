/*
 * Shows the user's contacts as a two-group expandable list, teachers then students, read from the
 * t_friends table of the local database, plus a details panel for one contact. onCreate fills the
 * list from the database first, then asks UserService to fetch friends from a URL built from two
 * string resources, then binds the views. Clicking a child looks the contact up again by
 * friendopenid, fills the details panel and hides the list. The on-screen back control uses
 * ifsecond to return to the list; otherwise it and the hardware back key open FirstActivity on tab
 * "0".
 */
package com.example.qzqcapp;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.example.database.DBManager;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.service.UserService;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Friend extends ExpandableListActivity  {

	/**
	 * gruops.get(i) holds the "group" label and childs.get(i) holds that group's rows, so both
	 * lists must be filled in the same order.
	 */
	List<Map<String,String>> gruops = new ArrayList<Map<String,String>>();
	List<List<Map<String,String>>> childs = new ArrayList<List<Map<String,String>>>();
	private DBManager dbm;
	private SQLiteDatabase db;
	private TextView p_back,p_title,datails_mobilephone,datails_classname,datails_schoolname,datails_realname,datails_childname,datails_usertype;
	private LinearLayout adapter_list,adapter_details,datails_callphone,datails_sendSMS,datails_sendmessage;
	private String mobilephone;
	private long mExitTime;
	/**
	 * True while the details panel is visible; set by onChildClick and cleared by the back
	 * control.
	 */
	private boolean ifsecond = false;
	/**
	 * The launching intent, reused when leaving so its extras, such as "title", travel on to
	 * FirstActivity.
	 */
	private Intent mIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qzqc_friend_adapter);
		setListData();
		String getfriendurl = getString(R.string.schoolfirst) + getString(R.string.get_friend);
		UserService.getfriend(this,getfriendurl);
		
		mIntent = getIntent();
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		datails_childname = (TextView) findViewById(R.id.datails_childname);
		datails_realname = (TextView) findViewById(R.id.datails_realname);
		datails_usertype = (TextView) findViewById(R.id.datails_usertype);
		datails_schoolname = (TextView) findViewById(R.id.datails_schoolname);
		datails_classname = (TextView) findViewById(R.id.datails_classname);
		datails_mobilephone = (TextView) findViewById(R.id.datails_mobilephone);
		adapter_list = (LinearLayout) findViewById(R.id.adapter_list);
		adapter_details =(LinearLayout) findViewById(R.id.adapter_details);
		datails_callphone =(LinearLayout) findViewById(R.id.datails_callphone);
		datails_sendSMS =(LinearLayout) findViewById(R.id.datails_sendSMS);
		datails_sendmessage =(LinearLayout) findViewById(R.id.datails_sendmessage);
		p_title.setText(getIntent().getStringExtra("title"));
		
		
		p_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// When the details panel is up, back returns to the list instead of leaving
					// the screen.
					if(ifsecond){
						ifsecond = false;
						adapter_list.setVisibility(LinearLayout.VISIBLE);
						adapter_details.setVisibility(LinearLayout.GONE);
					}else{
						// Disabling the control first keeps a second tap from starting
						// FirstActivity again before finish takes effect.
						p_back.setClickable(false);
						mIntent.setClass(Friend.this, FirstActivity.class);
						mIntent.putExtra("CurrentTab", "0");
						startActivity(mIntent);
						finish();
					}
				} catch (Exception e) {
					L.e(e.toString());
				}
				
			}
		});
		
		datails_callphone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// ACTION_CALL dials at once and needs the call-phone permission; without it
					// startActivity throws a SecurityException, which is caught and logged here.
					// mobilephone holds the number of the contact last opened in onChildClick.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobilephone));
					startActivity(intent); 
				} catch (Exception e) {
					L.e(e.toString());
				}
				
			}
		});
		
		
datails_sendSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// smsto opens an SMS composer addressed to the same number without sending
					// anything.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobilephone));
					startActivity(intent); 
				} catch (Exception e) {
					L.e(e.toString());
				}
				
			}
		});


	
datails_sendmessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		
	}
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean jumpflag = false; 
    	// Back is always consumed. mExitTime starts at 0, so the first press always navigates. A
    	// press within 2000 ms of the last navigation does nothing, which keeps quick repeat
    	// presses from opening FirstActivity twice.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
		{     
			if((System.currentTimeMillis()-mExitTime) > 2000)
	          { 
			   Intent intent = new Intent();
			   intent.setClass(Friend.this,FirstActivity.class);
			   intent.putExtra("CurrentTab", "0");
			   startActivity(intent);
	           finish();
	           mExitTime = System.currentTimeMillis(); 
	         }
		  jumpflag = true; 
		}  else{
		  jumpflag = super.onKeyDown(keyCode, event);
		}
		return jumpflag;
    }
   
	/**
	 * Builds both groups, reads their children from t_friends, closes the database and installs
	 * the adapter. If the database could not be opened, the queries fail inside their try blocks
	 * and the groups stay empty.
	 */
	public void setListData(){
		//设置组视图的显示数据
		Map<String,String> title_1 = new HashMap<String,String>();
		Map<String,String> title_2 = new HashMap<String,String>();
		title_1.put("group", "老师");
		title_2.put("group","学生");
		gruops.add(title_1);
		gruops.add(title_2);
		//设置子视图的显示数据
		dbm = new DBManager(Friend.this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<Map<String,String>> childs_1 = new ArrayList<Map<String,String>>();
		try {
			// Teachers are rows with usertype "2" and are labelled by realname; students, queried
			// below, are usertype "1" and labelled by childname.
			String sql = "select *  from t_friends where usertype=\"2\"";
			Cursor cursor = db.rawQuery(sql, null);
			L.i(String.valueOf(cursor.getCount()));
			while(cursor.moveToNext())
			{
				String realname = cursor.getString(cursor.getColumnIndex("realname"));
				String friendopenid = cursor.getString(cursor.getColumnIndex("friendopenid"));
				// Each row is built from a "child:<name>,friendopenid:<id>" string. The adapter
				// shows the "child" value, and onChildClick later reads friendopenid back.
				childs_1.add(MapUtils.parseKeyAndValueToMap("child:" + realname + ",friendopenid:" + friendopenid, "", "", true));
				 
			}
			cursor.close();
		} catch (Exception e) {
			L.e(e.toString());
		}
	
		//设置子视图的显示数据
		List<Map<String,String>> childs_2 = new ArrayList<Map<String,String>>();
		try {
			String sql = "select *  from t_friends where usertype=\"1\"";
			Cursor cursor = db.rawQuery(sql, null);
			L.i(String.valueOf(cursor.getCount()));
			while(cursor.moveToNext())
			{
				String childname = cursor.getString(cursor.getColumnIndex("childname"));
				String friendopenid = cursor.getString(cursor.getColumnIndex("friendopenid"));
				childs_2.add(MapUtils.parseKeyAndValueToMap("child:" + childname + ",friendopenid:" + friendopenid, "", "", true));
				 
			}
			cursor.close();
		} catch (Exception e) {
			L.e(e.toString());
		}
		// Both queries have finished here, so closing is safe. The cursors are read fully and
		// closed before this point. db is null when the database could not be opened.
		dbm.closeDatabase();
		if (db != null) {
			db.close();
		}
		// Order must match gruops: index 0 is teachers and index 1 is students.
		childs.add(childs_1);
		childs.add(childs_2);
		
		// Group rows show each map's "group" value in textGroup, and child rows show "child" in
		// textChild.
		SimpleExpandableListAdapter sela = new SimpleExpandableListAdapter(
				this,gruops,
				R.drawable.groups,
				new String[] {"group"},
				new int[] {R.id.textGroup},
				childs,
				R.drawable.childs, 
				new String[] {"child"},
				new int[] {R.id.textChild});
		//setListAdapter为ExpandableListActivity 设置适配器的方法
		setListAdapter(sela);
		
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Puts the expand indicator in the rightmost 60 pixels; on a 1080-pixel-wide screen it
		// spans 1020 to 1080.
		getExpandableListView().setIndicatorBounds(dm.widthPixels - 60, dm.widthPixels);
	}
	
	// 设置子视图的监听方法
	
	@Override
	public boolean onChildClick(ExpandableListView parent,View v,int groupPosition,int childPosition,long id) {
		// Reopens the database on each click, since setListData closed it after building the list.
		dbm = new DBManager(Friend.this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		// 把 Map.toString() 的结果改写成 JSON 后取出 friendopenid
		String friendopenid = JSONUtils.getString(childs.get(groupPosition).get(childPosition).toString().replace("friendopenid=", "\"friendopenid\":\"").replace("child=", "\"child\":\"").replace("child=", "\"child\":\"").replace(",", "\",").replace("}", "\"}"), "friendopenid","");
		try {
			String sql = "select * from t_friends where friendopenid=?";
			// The ID is bound as a query argument rather than pasted into the SQL text.
			Cursor cursor = db.rawQuery(sql, new String[] {friendopenid});
			L.i(String.valueOf(cursor.getCount()));
			while(cursor.moveToNext())
			{
				String childname = cursor.getString(cursor.getColumnIndex("childname"));
				String realname = cursor.getString(cursor.getColumnIndex("realname"));
				String usertype = cursor.getString(cursor.getColumnIndex("usertype"));
				// usertype "1" and "2" map to the same student and teacher labels as the two
				// groups; any other value leaves the previous label.
				if(usertype.equals("1")){
					datails_usertype.setText("学生");
				}else if(usertype.equals("2")){
					datails_usertype.setText("老师");
				}
				String schoolname = cursor.getString(cursor.getColumnIndex("schoolname"));
				String classname = cursor.getString(cursor.getColumnIndex("classname"));
				mobilephone = cursor.getString(cursor.getColumnIndex("mobilephone"));
				datails_childname.setText(childname);
				datails_realname.setText(realname);
				datails_schoolname.setText(schoolname);
				datails_classname.setText(classname);
				datails_mobilephone.setText(mobilephone);
				// Set once per matching row; if no row matches, the list stays visible and the
				// details keep their earlier values.
				ifsecond = true;
				adapter_list.setVisibility(LinearLayout.GONE);
				adapter_details.setVisibility(LinearLayout.VISIBLE);
				 
			}
			cursor.close();
		} catch (Exception e) {
			L.e(e.toString());
		}
		
		dbm.closeDatabase();
		db.close();
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	@Override
	public boolean setSelectedChild(int groupPosition,int childPosition,boolean shouldExpandGroup) {
		return super.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
		
	}
	
	@Override
	public void setSelectedGroup(int groupPosition) {
		super.setSelectedGroup(groupPosition);
		
	}

	/**
	 * The lifecycle overrides below only add a console trace after the superclass call.
	 */
	@Override
	public void onStart() {
		super.onStart();
		System.out.println("333333333333333____onStart");
	}
 
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("333333333333333____onResume");
	}
 
	@Override
	public void onPause() {
		super.onPause();
		System.out.println("333333333333333____onPause");
	}
 
	@Override
	public void onStop() {
		super.onStop();
		System.out.println("333333333333333____onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("333333333333333____onDestroy");
	}
}
