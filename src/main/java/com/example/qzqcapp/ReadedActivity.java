/*
 * Shows who has and has not read one message, as a two-group expandable list, and opens a contact
 * panel when a person is tapped. The read list comes from the "msg" JSON array stored in the
 * "userdata" preferences under the message id, and people are looked up in the SQLite table
 * t_friends. setListData builds both groups once in onCreate. onChildClick fills the detail views
 * and swaps the list panel for the detail panel. The ifsecond flag lets the on-screen back button
 * swap the list back in before closing.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.example.database.DBManager;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.MapUtils;
import com.example.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadedActivity extends ExpandableListActivity {
	private TextView p_back;
	private TextView p_title;
	private LinearLayout adapter_list;
	private LinearLayout adapter_details;
	/**
	 * Key into the "userdata" preferences under which this message's read list is stored; taken
	 * from the launching intent.
	 */
	private String messageid;
	private String title;
	/**
	 * Group headers for the adapter: index 0 is the read group and index 1 the unread group.
	 */
	List<Map<String,String>>gruops=new ArrayList<Map<String,String>>();
	/**
	 * Parallel to gruops, so childs.get(0) holds the readers and childs.get(1) the non-readers;
	 * onChildClick indexes into it with the clicked positions.
	 */
	List<List<Map<String,String>>>childs=new ArrayList<List<Map<String,String>>>();
	private DBManager dbm;
	private SQLiteDatabase db;
	private TextView datails_childname;
	private TextView datails_realname;
	private TextView datails_usertype;
	private TextView datails_schoolname;
	private TextView datails_classname;
	private TextView datails_mobilephone;
	private LinearLayout datails_callphone;
	private LinearLayout datails_sendSMS;
	private LinearLayout datails_sendmessage;
	/**
	 * Number of the person last opened in the detail panel; the call and SMS handlers read it, so
	 * it stays null until onChildClick finds a row.
	 */
	private String mobilephone;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qzqc_friend_adapter);
		messageid=getIntent().getStringExtra("messageid");
		title=getIntent().getStringExtra("title");
		p_back=(TextView) findViewById(R.id.back);
		p_title=(TextView) findViewById(R.id.title);
		datails_childname=(TextView) findViewById(R.id.datails_childname);
		datails_realname=(TextView) findViewById(R.id.datails_realname);
		datails_usertype=(TextView) findViewById(R.id.datails_usertype);
		datails_schoolname=(TextView)findViewById(R.id.datails_schoolname);
		datails_classname=(TextView) findViewById(R.id.datails_classname);
		datails_mobilephone=(TextView) findViewById(R.id.datails_mobilephone);
		adapter_list=(LinearLayout) findViewById(R.id.adapter_list);
		adapter_details=(LinearLayout) findViewById(R.id.adapter_details);
		datails_callphone=(LinearLayout) findViewById(R.id.datails_callphone);
		datails_sendSMS=(LinearLayout) findViewById(R.id.datails_sendSMS);
		datails_sendmessage=(LinearLayout) findViewById(R.id.datails_sendmessage);
        p_title.setText(title+"阅览表");
        // Runs before the listeners are attached, so the list is filled when the screen first
        // appears.
        setListData();
        p_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// While the detail panel is showing, the first tap only returns to the list; a
					// tap from the list closes the activity.
					if(ifsecond){
						ifsecond=false;
						adapter_list.setVisibility(View.VISIBLE);
						adapter_details.setVisibility(View.GONE);
					}else{
					// Turned off before finish so further taps are ignored while the activity
					// closes.
					p_back.setClickable(false);
					finish();}}
				catch(Exception e){
					L.e(e.toString());
				}
			}
		});
        datails_callphone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
				// Dials directly rather than opening the dialer; any failure to start the call,
				// such as a refused permission, is only logged.
				Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mobilephone));
				startActivity(intent);}
		    	catch(Exception e){
				L.e(e.toString());}		
			}
		});
        datails_sendSMS.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
				Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+mobilephone));
				startActivity(intent);}
		    	catch(Exception e){
				L.e(e.toString());}		
			}
		});
        datails_sendmessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
			}
		});
      
	}

	
	@Override
    public void onPause() {
        // Leaving the screen for any reason ends the activity, so returning always rebuilds the
        // lists from storage.
        finish();
        super.onPause();
        System.out.println("55555555555___onPause");
    }
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    			// mExitTime starts at 0, so the first back press always finishes. The hardware
    			// back key is always consumed and never returns from the detail panel to the list,
    			// unlike the on-screen back button.
    			if ((System.currentTimeMillis() - mExitTime) > 2000) {
    				finish();
    				mExitTime = System.currentTimeMillis();									
    		} 
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
	/**
	 * True only while the detail panel is visible; set in onChildClick and cleared by the back
	 * button.
	 */
	private boolean ifsecond=false;
	/**
	 * Builds both child groups, then attaches the adapter. Any exception inside a group's loop
	 * stops that group with the entries gathered so far.
	 */
	public void setListData(){
		Map<String,String>title_1=new HashMap<String,String>();
		Map<String,String>title_2=new HashMap<String,String>();
		title_1.put("group", "已阅");
		title_2.put("group", "未阅");
		gruops.add(title_1);
		gruops.add(title_2);
	
		dbm=new DBManager(ReadedActivity.this);
		dbm.openDatabase();
		db=dbm.getDatabase();
		List<Map<String, String>> childs_1=new ArrayList<Map<String, String>>();
			try {
				// The default here is "", which JSONArray cannot parse, so with no stored read
				// list the read group stays empty.
				String data = JSONUtils.getString((String) SPUtils.get("userdata", ReadedActivity.this, messageid, ""),"msg", "");
				JSONArray  jsonArray=new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
			    	JSONObject jsonObject = jsonArray.getJSONObject(i);
			    	String sql = "select *  from t_friends where friendopenid=?";
		    		// Each reader is looked up by openid, so a reader missing from t_friends is
		    		// left out of the read group.
		    		Cursor cursor = db.rawQuery(sql, new String[]{jsonObject.getString("useropenid")});
					 while(cursor.moveToNext()){
						 String usertype=cursor.getString(cursor.getColumnIndex("usertype"));
						 String displayname;
						 // Type "1" is labelled with the child's name and any other type with the
						 // person's real name.
						 if(usertype.equals("1")){
							 displayname="家长:"+cursor.getString(cursor.getColumnIndex("childname"));
						 }else{
							 displayname="老师:"+cursor.getString(cursor.getColumnIndex("realname"));
						 }
						 String friendopenid=cursor.getString(cursor.getColumnIndex("friendopenid"));
						 L.i(">>>>>>>已阅》》》》》》》"+friendopenid);
						 childs_1.add(MapUtils.parseKeyAndValueToMap("child:"+displayname
									+",friendopenid:"+friendopenid,"", "",true));
				    	 } 
					 cursor.close();
					 }
				}
			 catch (Exception e) {

				}
		
		List<Map<String, String>> childs_2=new ArrayList<Map<String, String>>();
			try {
				// Lists every friend of the signed-in user, whose openid is also read from the
				// "userdata" preferences.
				String sql = "select *  from t_friends where openid=?";
				String data = JSONUtils.getString((String) SPUtils.get("userdata", ReadedActivity.this, messageid, ""),"msg", "[]");
				 Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(SPUtils.get("userdata", ReadedActivity.this,"openid", ""))});
				// "[]" means nobody has read the message (or no read list is stored), so every friend
				// goes in the unread group without checking each one against the list.
				if(!data.equals("[]")){
				 while(cursor.moveToNext()){
					 String friendopenid=cursor.getString(cursor.getColumnIndex("friendopenid"));
					 String usertype=cursor.getString(cursor.getColumnIndex("usertype"));
					 String displayname;
					 if(usertype.equals("1")){
						 displayname="家长:"+cursor.getString(cursor.getColumnIndex("childname"));
					 }else{
						 displayname="老师:"+cursor.getString(cursor.getColumnIndex("realname"));
					 }
					 // isunread parses the stored read list again for every friend, so the cost
					 // grows with friends times readers.
					 if(isunread(friendopenid)){
					 childs_2.add(MapUtils.parseKeyAndValueToMap("child:"+displayname
							 				 +",friendopenid:"+friendopenid,"", "",true));}
				 			 	} 
				}else{
					 while(cursor.moveToNext()){
						 String friendopenid=cursor.getString(cursor.getColumnIndex("friendopenid"));
						 String usertype=cursor.getString(cursor.getColumnIndex("usertype"));
						 String displayname;
						 if(usertype.equals("1")){
							 displayname="家长:"+cursor.getString(cursor.getColumnIndex("childname"));
						 }else{
							 displayname="老师:"+cursor.getString(cursor.getColumnIndex("realname"));
						 }
						 childs_2.add(MapUtils.parseKeyAndValueToMap("child:"+displayname
								 +",friendopenid:"+friendopenid,"", "",true));
				 	} 
				}
				cursor.close();
			} catch (Exception e) {

			}
		// Each method opens its own DBManager and closes it before returning, so no connection is
		// kept between calls.
		dbm.closeDatabase();
		db.close();
		childs.add(childs_1);
		childs.add(childs_2);
        SimpleExpandableListAdapter sela=new SimpleExpandableListAdapter(
        		ReadedActivity.this, 
				gruops,
				R.drawable.groups,
				new String[]{"group"}, 
				new int[]{R.id.textGroup},
				childs,
				R.drawable.childs,
				new String[]{"child"},
				new int[]{R.id.textChild}
        		);
        setListAdapter(sela);
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Puts the group expand indicator in the rightmost 60 pixels of the screen width.
        getExpandableListView().setIndicatorBounds(dm.widthPixels-60, dm.widthPixels);
        
	}
	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		dbm=new DBManager(ReadedActivity.this);
		dbm.openDatabase();
		db=dbm.getDatabase();
		// Rewrites the child map's text form into JSON to read friendopenid out. For example,
		// {friendopenid=abc, child=x} becomes {"friendopenid":"abc", "child":"x"}. A comma inside
		// the display name would split its value.
		String friendopenid=JSONUtils.getString(childs.get(
				groupPosition).get(childPosition).toString()
				.replace("friendopenid=", "\"friendopenid\":\"")
				.replace("child=", "\"child\":\"").replace("child=", "\"child\":\"")
				.replace(",", "\",").replace("}", "\"}"),"friendopenid", "");
		try {
    	String sql = "select * from t_friends where friendopenid=?";
    	Cursor cursor = db.rawQuery(sql, new String[]{friendopenid});
    	L.i(String.valueOf(cursor.getCount()));
			 // If several rows match, the last one sets the views. If none match, the list stays
			 // on screen and mobilephone keeps its old value.
			 while(cursor.moveToNext()){
			    	String childname=cursor.getString(cursor.getColumnIndex("childname"));
			    	String realname=cursor.getString(cursor.getColumnIndex("realname"));
			    	String usertype=cursor.getString(cursor.getColumnIndex("usertype"));
			    	if(usertype.equals("1")){
			    		// The labels differ from the list: type "1" shows as a student here. A
			    		// type other than "1" or "2" leaves the previous label in place.
			    		datails_usertype.setText("学生");
			    	}else if(usertype.equals("2")){
			    		datails_usertype.setText("老师");
			    	}
			    	String schoolname=cursor.getString(cursor.getColumnIndex("schoolname"));
			    	String classname=cursor.getString(cursor.getColumnIndex("classname"));
			    	mobilephone=cursor.getString(cursor.getColumnIndex("mobilephone"));
			    	datails_childname.setText(childname);
			    	datails_realname.setText(realname);
			    	datails_schoolname.setText(schoolname);
			    	datails_classname.setText(classname);
			    	datails_mobilephone.setText(mobilephone);
			    	// The panel swap happens inside the loop, so it occurs only when a matching
			    	// row exists.
			    	ifsecond=true;
			    	adapter_list.setVisibility(View.GONE);
					adapter_details.setVisibility(View.VISIBLE);
		    	 	} 
			 cursor.close();
		 } catch (Exception e) {

			}
		dbm.closeDatabase();
		db.close();

		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	@Override
	public void setSelectedGroup(int groupPosition) {

		super.setSelectedGroup(groupPosition);
	}
	@Override
	public boolean setSelectedChild(int groupPosition, int childPosition,
			boolean shouldExpandGroup) {
		
		return super.setSelectedChild(groupPosition, childPosition,
				shouldExpandGroup);
	}
	// Returns true when the friend is not in the message's read list.
	public boolean isunread(String friendopenid)throws JSONException{
		// The default is "", which makes JSONArray throw. setListData's catch then ends the unread
		// group, so this is only reached with a non-"[]" list.
		String data = JSONUtils.getString((String) SPUtils.get("userdata", ReadedActivity.this, messageid, ""),"msg", "");
		 JSONArray  jsonArray=new JSONArray(data);
	    for (int i = 0; i < jsonArray.length(); i++) {
	    	JSONObject jsonObject = jsonArray.getJSONObject(i);
	    	String useropenid=jsonObject.getString("useropenid");
	    	if(friendopenid.equals(useropenid)){
	    		return false;
	    	}
	    }
		return true;
		
	}
	
}
