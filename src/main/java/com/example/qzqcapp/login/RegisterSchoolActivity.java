/*
 * Lets a user bind to a kindergarten class. Cascading spinners pick province, city, area and
 * street from a local SQLite region table, and the school and class lists then come from server
 * posts keyed by the chosen code. Each spinner's selection listener stores its choice in fields
 * and reloads the spinners below it, so selections flow downward until the class code sits in
 * pcode_class. Submitting checks the name and class, shows a progress dialog and runs
 * RegisterThread off the UI thread, which posts the binding and reports to handler with what code
 * 0, 1 or 2. On success the handler either refreshes the saved profile from the server and opens
 * the main tab screen, or offers to continue with further registration.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSchoolActivity extends ActivitySupport  {
	
	/**
	 * Tag given to Log.e in the catch blocks of the click listeners and of the profile request.
	 */
	private static final String DEBUG_TAG = null;
	/**
	 * Connection timeout in milliseconds (5 * 1000 = 5000), set by getHttpClient.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;
	/**
	 * Socket read timeout in milliseconds (10 * 1000 = 10000), set by getHttpClient; a slower
	 * reply makes execute throw, so registerServer returns false.
	 */
	private static final int SO_TIMEOUT = 10 * 1000;

	/**
	 * The what code sent for a reply of "error"; handler also handles 0 for success and 2 when the
	 * request itself failed.
	 */
	private static final int SUBMIT_ERROR = 1;

	private Button school_perfect;
	private TextView p_title ;
	private ProgressDialog mDialog;

	private TextView b_return,p_transform;
	private EditText school_childname;
	/**
	 * Written by registerServer on the worker thread and read by RegisterThread on that same
	 * thread right after; holds the cleaned reply and stays "" until a 200 reply arrives.
	 */
	private String responseMsg = "";
	/**
	 * Reassigned by every region loader, each of which opens and closes its own connection, so no
	 * database stays open between calls.
	 */
	private SQLiteDatabase db ;
	private DBManager dbm;


	private Spinner spinner_province = null;
	private Spinner spinner_city = null;
	private Spinner spinner_area =null;
	private Spinner spinner_street =null;
	private Spinner spinner_school_usertypes = null;
	private Spinner spinner_school =null;
	private Spinner spinner_class =null;
	
	private TextView  name;

	/**
	 * Display names of the current region selections, set by the spinner listeners.
	 */
	private String province = null;
	private String city = null;
	private String area = null;
	private String street = null;
	private String types = null;

	/**
	 * Codes that registerServer sends as auth_type, classid and schoolid; null until the matching
	 * spinner reports a selection, and "0" while its placeholder row is selected.
	 */
	private String pcode_types = null;
	private String pcode_class = null;
	private String pcode_school = null;


	/**
	 * Chosen school and class names; the submit button treats a null classs or the class
	 * placeholder as no class chosen.
	 */
	private String school = null;
	private String classs = null;

	/**
	 * Back is always consumed. If more than 2000 ms have passed since mExitTime it navigates like
	 * the return button and records the time; otherwise isExit runs. Example: mExitTime 10000 and
	 * a press at 11500 gives 1500, not above 2000, so isExit is called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {

				if ((System.currentTimeMillis() - mExitTime) > 2000) {

					// A user counts as set up when usertype is non-empty or the firstdialog flag
					// is true; such users return to FirstActivity on tab "4", all others to
					// LoginActivity.
					if (sp.getString("usertype","")!=null&&(!sp.getString("usertype","").equals("")||sp.getBoolean("firstdialog", false))){
						Intent i = new Intent();
						i.setClass(context, FirstActivity.class);
						i.putExtra("CurrentTab","4");
						startActivity(i);
						finish();
					}else {
						Intent i = new Intent();
						i.setClass(RegisterSchoolActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
					}
					mExitTime = System.currentTimeMillis();
				} else {
					isExit();
				}
				return true;
			}


			return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.login_school_register);
		// Binds the views and fills the province and user-type spinners; the listeners set below
		// dereference those view fields, so this must run first.
		initSettings();


		b_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
						if (sp.getString("usertype","")!=null&&(!sp.getString("usertype","").equals("")||sp.getBoolean("firstdialog", false))){

							// Made unclickable before navigating so a repeated tap does not start
							// a second activity before finish takes effect.
							b_return.setClickable(false);

							Intent i = new Intent();
							i.setClass(context, FirstActivity.class);
							i.putExtra("CurrentTab","4");
							startActivity(i);
							finish();

						}else {

							b_return.setClickable(false);

							Intent i = new Intent();
							i.setClass(RegisterSchoolActivity.this, LoginActivity.class);
							startActivity(i);
							finish();

						}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
		});

		p_transform.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Only a user with a stored usertype skips straight to RegisterInfoActivity;
					// anyone else must first confirm a dialog warning that without a bound
					// kindergarten its services are unavailable.
					if (sp.getString("usertype","")!=null&&!sp.getString("usertype","").equals("")){

					  Intent intent = new Intent();
						intent.setClass(RegisterSchoolActivity.this, RegisterInfoActivity.class);
						startActivity(intent);
						finish();

					}else {

						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterSchoolActivity.this);
						builder.setTitle("提示");
						builder.setMessage("您还没有绑定幼儿园，将不能享受幼儿园服务，您确定要跳过？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										Intent intent = new Intent();
										intent.setClass(RegisterSchoolActivity.this, RegisterInfoActivity.class);
										startActivity(intent);
										finish();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();

					}
						
				} catch (Exception e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
		});

		school_perfect.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Checks run in order: an empty name is reported first, then a missing class,
					// and only when both pass is the request started.
					if (TextUtils.isEmpty(school_childname.getText().toString())) {
						DisplayToast("姓名为必填项目，请填写");	

					}else if(classs == null || classs.equals("请选择班级")){
						DisplayToast("请将详细的班级信息填全！");
					}else {

						// handler cancels mDialog for every result code, so the dialog must be
						// created and shown before the thread starts.
						mDialog = new ProgressDialog(RegisterSchoolActivity.this);
						mDialog.setTitle("提交");
						mDialog.setMessage("正在验证幼儿园，请稍后...");
						mDialog.show();

						// 启动线程来执行任务
						Thread loginThread = new Thread(new RegisterThread());
						// registerServer does blocking network I/O for up to the timeouts, so it
						// runs on a separate thread and its result comes back through handler.
						loginThread.start();
					}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
		});

	}            
	
	private void initSettings() {

		// Every view is looked up before initspinner_province runs, because loading provinces
		// attaches listeners that fill the other spinners.
		p_title = (TextView) findViewById(R.id.title);
    	p_title.setText("我的幼儿园");
    	
		b_return = (TextView) findViewById(R.id.back);
		p_transform = (TextView) findViewById(R.id.transform);
		p_transform.setText("跳过");
		school_perfect = (Button)findViewById(R.id.school_perfect);

		school_childname = (EditText) findViewById(R.id.school_childname);
		
		// 初始化个人信息
		if (sp.getString("childname", "") != null&&!sp.getString("childname", "").equals("")) {
			// The name field is prefilled from the saved childname, else the saved realname; it
			// stays empty if both are blank.
			school_childname.setText(sp.getString("childname", ""));
		}else if(sp.getString("realname", "") != null&&!sp.getString("realname", "").equals("")){
			school_childname.setText(sp.getString("realname", ""));
		}

		spinner_province = (Spinner) findViewById(R.id.province);
		spinner_city = (Spinner) findViewById(R.id.city);
		spinner_area = (Spinner) findViewById(R.id.area);
		spinner_street = (Spinner) findViewById(R.id.street);
		spinner_school_usertypes = (Spinner) findViewById(R.id.school_usertypes);
		spinner_school = (Spinner) findViewById(R.id.school);
		spinner_class = (Spinner) findViewById(R.id.classs);

		spinner_province.setPrompt("省");
		spinner_city.setPrompt("城市");
		spinner_area.setPrompt("地区");
		spinner_street.setPrompt("街道");
		spinner_school_usertypes.setPrompt("认证类型");
		spinner_school.setPrompt("幼儿园");
		spinner_class.setPrompt("班级");

		name = (TextView) findViewById(R.id.name);

		// Provinces come from the local database and user types are fixed, so both lists fill
		// here, while the school and class lists wait for a region selection.
		initspinner_province();
		initspinner_school_usertypes();
	}


	/**
	 *  关于spinner_school_usertypes逻辑
	 */
	public void initspinner_school_usertypes() {

		//初始化一个空的List队列用来存放数据
		List<MyListItem> spoList = new ArrayList<MyListItem>();

		// 当前用户类型优先显示
		if (sp.getString("usertype", "").equals("2")){
			// The first row is the current type: "2" teacher, "3" admin, anything else student
			// "1". Teacher and student always follow, so the current type appears twice unless it
			// is admin. Example: usertype "2" gives teacher, teacher, student; "3" gives admin,
			// teacher, student.
			spoList.add(new MyListItem("老师", "2",""));
		}else if (sp.getString("usertype", "").equals("3")){
			spoList.add(new MyListItem("管理员", "3", ""));
		}else {
			spoList.add(new MyListItem("学生", "1", ""));
		}

		spoList.add(new MyListItem("老师", "2", ""));
		spoList.add(new MyListItem("学生", "1", ""));

		MyAdapter usertypesAdapter = new MyAdapter(this, spoList);
		spinner_school_usertypes.setAdapter(usertypesAdapter);
		spinner_school_usertypes
				.setOnItemSelectedListener(new SpinnerOnSelectedListener_school_usertypes());
	}
	
	/**
	 * 关于spinner_province逻辑
	 */
	public void initspinner_province() {

		//打开地区数据库
		dbm = new DBManager(this);

		// Loads level-1 rows of tb_prov_city_area_street into the province spinner. The first row
		// is the saved province and code when one is saved (the text "NULL" counts as none),
		// otherwise a placeholder with code "0"; the spinner starts on that row.
		dbm.openDatabase();

		db = dbm.getDatabase();

		//初始化一个空的List队列用来存放数据
		List<MyListItem> spoList = new ArrayList<MyListItem>();

		//如果当前SharedPreferences的省份信息不为空
		if (sp.getString("province", "")!=null&&!sp.getString("province", "").equals("")&&!sp.getString("province", "").equals("NULL")) {
			//初始化默认值
			spoList.add(new MyListItem(sp.getString("province", ""), sp.getString("provincecode", ""), ""));
		}else {
			//初始化默认值
			spoList.add(new MyListItem("请选择省份", "0", ""));
		}

		try {
			//创建一个Cursor 通过query查询数据返回Cursor
			String sql = "select * from tb_prov_city_area_street where leve=\"1\"";
			Cursor procursor = db.rawQuery(sql, null);
			// The loop stops on the last row without reading it, so the read after the loop adds
			// that row. On an empty result the cursor has no row, the read throws, the catch
			// ignores it, and only the first row remains.
			procursor.moveToFirst();

			//当当前行不为最后一行，执行循环
			while (!procursor.isLast()){
			//获取当前行省份代码和名称
				String pcode = procursor.getString(procursor.getColumnIndex("code"));
				//中文转码
				byte[] b = procursor.getBlob(3);
				// Column 3 holds the name as bytes decoded as UTF-8, while the code is found by
				// column name.
				String pname =new String(b,"utf-8");
				//存储当前行的内容
				spoList.add(new MyListItem(pname, pcode,""));

				procursor.moveToNext();
			}
			//由于最后一行的问题故在此进行补偿
			String pcode = procursor.getString(procursor.getColumnIndex("code"));
			byte[] b = procursor.getBlob(3);
			String pname =new String(b,"utf-8");
			spoList.add(new MyListItem(pname, pcode,""));
			procursor.close();
		} catch (Exception e) {

		}

		//关闭连接
		dbm.closeDatabase();
		db.close();

		MyAdapter provinceSpinnerAdapter = new MyAdapter(this, spoList);
		spinner_province.setAdapter(provinceSpinnerAdapter);
		spinner_province
				.setOnItemSelectedListener(new SpinnerOnSelectedListener_province());
	}

	/**
	 * 关于spinner_city逻辑
     */
	public void initspinner_city(String pcode) {


		// Lists rows whose parentId equals pcode. The first row is the saved city only when a
		// province is saved, since the check reads the province key; otherwise it is a placeholder
		// with code "0". Reading and closing follow initspinner_province.
		dbm = new DBManager(this);

		dbm.openDatabase();

		db = dbm.getDatabase();
		
		List<MyListItem> spoList = new ArrayList<MyListItem>();

		if (sp.getString("province", "")!=null&&!sp.getString("province", "").equals("")&&!sp.getString("province", "").equals("NULL")) {
			spoList.add(new MyListItem(sp.getString("city", ""), sp.getString("citycode", ""), ""));
		}else {
			spoList.add(new MyListItem("请选择城市", "0", ""));
		}

		try {
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor procursor = db.rawQuery(sql, new String[] { pcode });
			procursor.moveToFirst();
			while (!procursor.isLast()){
				String pcodes = procursor.getString(procursor.getColumnIndex("code"));
				byte[] b = procursor.getBlob(3);
				String pname =new String(b,"utf-8");
				spoList.add(new MyListItem(pname, pcodes, ""));

				procursor.moveToNext();
			}

			String pcodes = procursor.getString(procursor.getColumnIndex("code"));
			byte[] b = procursor.getBlob(3);
			String pname =new String(b,"utf-8");
			spoList.add(new MyListItem(pname, pcodes, ""));
			procursor.close();
		} catch (Exception e) {

		}
		dbm.closeDatabase();

		db.close();


		MyAdapter cityAdapter = new MyAdapter(this, spoList);
		spinner_city.setAdapter(cityAdapter);
		spinner_city
				.setOnItemSelectedListener(new SpinnerOnSelectedListener_city());
	}

	/**
	 * 关于spinner_area逻辑
     */
	public void initspinner_area(String pcode) {


		// Called with the province code by the province listener and again with the city code by
		// the city listener, so until a city is chosen it lists the province's children. The first
		// row and the reading follow initspinner_city, using the saved area and areaid.
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();

		List<MyListItem> spoList = new ArrayList<MyListItem>();
		
		if (sp.getString("province", "")!=null&&!sp.getString("province", "").equals("")&&!sp.getString("province", "").equals("NULL")) {
			spoList.add(new MyListItem(sp.getString("area", ""), sp.getString("areaid", ""), ""));
		}else {
			spoList.add(new MyListItem("请选择区域", "0", ""));
		}

		try {
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor procursor = db.rawQuery(sql, new String[] { pcode });
			procursor.moveToFirst();
			while (!procursor.isLast()){
			String pcodes = procursor.getString(procursor.getColumnIndex("code"));
			byte[] b = procursor.getBlob(3);
			String pname =new String(b,"utf-8");
			spoList.add(new MyListItem(pname, pcodes, ""));

				procursor.moveToNext();
			}

			String pcodes = procursor.getString(procursor.getColumnIndex("code"));
			byte[] b = procursor.getBlob(3);
			String pname =new String(b,"utf-8");
			spoList.add(new MyListItem(pname, pcodes, ""));
			procursor.close();
		} catch (Exception e) {

		}
		dbm.closeDatabase();

		db.close();

		MyAdapter areasAdapter = new MyAdapter(this, spoList);
		spinner_area.setAdapter(areasAdapter);
		spinner_area
				.setOnItemSelectedListener(new SpinnerOnSelectedListener_area());
	}

	/**
	 * 关于spinner_street逻辑
     */
	public void initspinner_street(String pcode) {



		// Called with the code of whichever of province, city or area was chosen last, so its rows
		// are that code's children. The first row uses the saved street and streetcode when a
		// province is saved.
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();

		List<MyListItem> spoList = new ArrayList<MyListItem>();
		
		if (sp.getString("province", "")!=null&&!sp.getString("province", "").equals("")&&!sp.getString("province", "").equals("NULL")) {
			spoList.add(new MyListItem(sp.getString("street", ""), sp.getString("streetcode", ""), ""));
		}else {
			spoList.add(new MyListItem("请选择街道", "0", ""));
		}
		try {
			String sql = "select * from tb_prov_city_area_street where parentId = ?";
			Cursor procursor = db.rawQuery(sql, new String[] { pcode });
			procursor.moveToFirst();

			while (!procursor.isLast()){
			String pcodes = procursor.getString(procursor.getColumnIndex("code"));
				byte[] b = procursor.getBlob(3);
				String pname =new String(b,"utf-8");

			spoList.add(new MyListItem(pname, pcodes, ""));

				procursor.moveToNext();
			}
			String pcodes = procursor.getString(procursor.getColumnIndex("code"));
			byte[] b = procursor.getBlob(3);
			String pname =new String(b,"utf-8");
			spoList.add(new MyListItem(pname, pcodes, ""));
			procursor.close();

		} catch (Exception e) {

		}

		dbm.closeDatabase();
		db.close();

		MyAdapter streetAdapter = new MyAdapter(this, spoList);
		spinner_street.setAdapter(streetAdapter);
		spinner_street
				.setOnItemSelectedListener(new SpinnerOnSelectedListener_street());
	}



	/**
	 * 关于幼儿园逻辑
     */
	public void initspinner_school(final String pcode) {



		// Posts areaId=pcode and reads the reply's "msg" field as a JSON array of objects with
		// schoolname and schoolid. Every region listener calls this, so the school list follows
		// the latest region selection. The spinner is refilled inside the callback, after the
		// reply arrives.
		final String areaId_Url = getString(R.string.schoolfirst) + getString(R.string.get_school);

		HttpURLTools httppost = new HttpURLTools(RegisterSchoolActivity.this);

		httppost.HttpPost(areaId_Url, "areaId", pcode, new HttpURLTools.HttpPostCallback() {
			@Override
			public void HttpPost(String responseMsg) {
				L.i(responseMsg);
				//解析获取到的JSON解析字符串组
				String sd = JSONUtils.getString(responseMsg, "msg", "");
				List<MyListItem> spoList = new ArrayList<MyListItem>();
				//如果当前SharedPreferences的省份信息不为空
				if (sp.getString("province", "") != null && !sp.getString("province", "").equals("") && !sp.getString("province", "").equals("NULL")) {
					//初始化默认值
					spoList.add(new MyListItem(sp.getString("school", ""), sp.getString("schoolid", ""), ""));
				} else {
					spoList.add(new MyListItem("请选择幼儿园", "0", ""));
				}

				// A parse failure is caught and leaves only the first row, so the spinner still
				// gets an adapter.
				try {
					JSONArray jsonArray = new JSONArray(sd);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						//把获取到的名称和幼儿园ID传输给spoList适配器
						spoList.add(new MyListItem(jsonObject.getString("schoolname"), jsonObject.getString("schoolid"), ""));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyAdapter schoolAdapter = new MyAdapter(RegisterSchoolActivity.this, spoList);
				spinner_school.setAdapter(schoolAdapter);
				spinner_school.setOnItemSelectedListener(new SpinnerOnSelectedListener_school());
			}
		});



	}

	/**
	 * 关于班级逻辑
     */
	public void initspinner_class(String pcode) {

		// Same flow as initspinner_school, but posts schoolId=pcode and reads classname and
		// classid; called from the school listener with the chosen school's code.
		final String classUrl = getString(R.string.schoolfirst) + getString(R.string.get_class);
		L.i(classUrl);

		HttpURLTools httppost = new HttpURLTools(RegisterSchoolActivity.this);

		httppost.HttpPost(classUrl, "schoolId", pcode, new HttpURLTools.HttpPostCallback() {
			@Override
			public void HttpPost(String responseMsg) {

				L.i(responseMsg);
				//解析获取到的JSON解析字符串组
				String sd = JSONUtils.getString(responseMsg, "msg", "");
				List<MyListItem> spoList = new ArrayList<MyListItem>();
				//如果当前SharedPreferences的省份信息不为空
				if (sp.getString("province", "") != null && !sp.getString("province", "").equals("") && !sp.getString("province", "").equals("NULL")) {
					//初始化默认值
					spoList.add(new MyListItem(sp.getString("class", ""), sp.getString("classid", ""), ""));
				} else {
					spoList.add(new MyListItem("请选择班级", "0", ""));
				}

				try {
					JSONArray jsonArray = new JSONArray(sd);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						//把获取到的名称和班级ID传输给spoList适配器
						spoList.add(new MyListItem(jsonObject.getString("classname"), jsonObject.getString("classid"), ""));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyAdapter classAdapter = new MyAdapter(RegisterSchoolActivity.this, spoList);
				spinner_class.setAdapter(classAdapter);
				spinner_class.setOnItemSelectedListener(new SpinnerOnSelectedListener_class());
			}
		});

	}

	/**
	 * Builds a new client on each call, with a 5000 ms connection timeout and a 10000 ms read
	 * timeout.
	 */
	@Override
	public HttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();  

		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);  

		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);  
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}
	
    /**
     * Created with the default constructor while the activity is constructed on the main thread,
     * so handleMessage runs there and may touch the dialog and start activities.
     */
    Handler handler = new Handler() {  
        
    	@SuppressLint("HandlerLeak")
    	public void handleMessage(Message msg) {
            switch (msg.what) {  
            case SUBMIT_ERROR:  
            	mDialog.cancel(); 
				DisplayToast("绑定幼儿园失败！");

                break; 
            case 2:  
            	mDialog.cancel(); 

                Toast.makeText(getApplicationContext(), "URL验证失败！",  
                        Toast.LENGTH_SHORT).show();  
                break;  

            case 0:

				mDialog.cancel();

				// Certification is set false on every success, before either branch.
				sp.edit().putBoolean("certification", false).commit();


				if (sp.getString("usertype","")!=null&&(!sp.getString("usertype","").equals("")||sp.getBoolean("firstdialog", false))){

					// The saved location, school and class values are cleared first so stale
					// values do not remain; the profile reply below writes them again.
					SPUtils.put("userdata",context,"provincecode","");
					SPUtils.put("userdata",context,"province","");
					SPUtils.put("userdata",context,"citycode","");
					SPUtils.put("userdata",context,"city","");
					SPUtils.put("userdata",context,"area","");
					SPUtils.put("userdata",context,"areaid","");
					SPUtils.put("userdata",context,"streetcode","");
					SPUtils.put("userdata",context,"street","");
					SPUtils.put("userdata",context,"class","");
					SPUtils.put("userdata",context,"classid","");
					SPUtils.put("userdata",context,"schoolid","");
					SPUtils.put("userdata",context,"school","");

					SPUtils.put("userdata",context,"status","");

					L.i("classid","classid"+sp.getString("classid", ""));
					try {

						final String getInfoUrl = getString(R.string.schoolfirst) + getString(R.string.get_user_school);

						// The request body is this JSON sent as form field "json", identifying the
						// user by the saved openid.
						JSONObject ClientKey = new JSONObject();
						ClientKey.put("appcode", "YOUR_APP_CODE");
						ClientKey.put("appsecret", "YOUR_APP_SECRET");
						ClientKey.put("openid", sp.getString("openid",""));
						String key = String.valueOf(ClientKey);

                        HttpURLTools httppost= new HttpURLTools(RegisterSchoolActivity.this);
                        httppost.HttpPost(getInfoUrl, "json", key, new HttpURLTools.HttpPostCallback() {
                            @Override
                            public void HttpPost(String responseMsg) {

                                // Every [ and ] is removed, so an object wrapped in an array is
                                // read by JSONUtils as the object itself.
                                String reString = responseMsg.replace("[","");
                                String reString1 = reString.replace("]","");

                                L.i("responseMsg",reString1);

                                // The "msg" field holds the profile fields read below; a missing
                                // field is stored as "".
                                String sd = JSONUtils.getString(reString1, "msg", "");

                                SPUtils.put("userdata", context, "provincecode", JSONUtils.getString(sd, "provincecode", ""));
                                SPUtils.put("userdata",context,"province", JSONUtils.getString(sd, "province", ""));
                                SPUtils.put("userdata",context,"citycode", JSONUtils.getString(sd, "citycode", ""));
                                SPUtils.put("userdata",context,"city", JSONUtils.getString(sd, "city", ""));
                                SPUtils.put("userdata",context,"area", JSONUtils.getString(sd, "area", ""));
                                SPUtils.put("userdata",context,"areaid", JSONUtils.getString(sd, "areaid", ""));
                                SPUtils.put("userdata",context,"streetcode", JSONUtils.getString(sd, "streetcode", ""));
                                SPUtils.put("userdata",context,"street", JSONUtils.getString(sd, "street", ""));
                                SPUtils.put("userdata",context,"class", JSONUtils.getString(sd, "classname", ""));
                                SPUtils.put("userdata",context,"classid", JSONUtils.getString(sd, "classid", ""));
                                SPUtils.put("userdata",context,"schoolid", JSONUtils.getString(sd, "schoolid", ""));
                                SPUtils.put("userdata",context,"school", JSONUtils.getString(sd, "schoolname", ""));
                                SPUtils.put("userdata",context,"usertype", JSONUtils.getString(sd, "usertype", ""));
                                SPUtils.put("userdata",context,"status", JSONUtils.getString(sd, "status", ""));

                                // A status of "2" keeps the plain class name; any other status
                                // overwrites it with the "正在验证：" prefix.
                                if (sp.getString("status","").equals("2")){
                                    SPUtils.put("userdata",context,"class", JSONUtils.getString(sd, "classname", ""));
                                }else {
                                    SPUtils.put("userdata",context,"class", "正在验证："+JSONUtils.getString(sd, "classname", ""));
                                }

                                // For usertype "1" the name is saved as childname; any other type
                                // saves it as realname through sp.
                                if (JSONUtils.getString(sd, "usertype", "").equals("1")) {
                                    SPUtils.put("userdata", context, "childname", JSONUtils.getString(sd, "name", ""));
                                }else {
                                    sp.edit().putString("realname",  JSONUtils.getString(sd, "name", "")).commit();
                                }

                                // Navigation happens only inside the callback, after the profile
                                // has been stored.
                                Intent i = new Intent();
                                i.setClass(RegisterSchoolActivity.this, FirstActivity.class);
                                i.putExtra("CurrentTab","4");
                                startActivity(i);
                                finish();

                            }

                        });

					} catch (Exception e) {
						Log.e(DEBUG_TAG, e.toString());
					}

				}else {


					// Users with no usertype and no firstdialog flag get a dialog leading to
					// RegisterInfoActivity or back to LoginActivity.
					showDialog("幼儿园信息完善成功，请完善更多信息");

				}


            	break;
            default:
                break;

            }
        }  
    };
	
	/**
	 * Maps registerServer's result to a message: true with reply "error" sends SUBMIT_ERROR, true
	 * with any other reply sends 0, and false sends 2. Example: a reply {"msg":"error"} is cleaned
	 * to "error", so a binding failure is reported.
	 */
	class RegisterThread implements Runnable {  
        
        public void run() {  
            boolean registerValidate = registerServer(); 
            // Obtained from handler so the message is delivered to it.
            Message msg = handler.obtainMessage();
            if (registerValidate) {
            	
            	//返回error则绑定失败
    			if (responseMsg.equals("error")){
    				msg.what = SUBMIT_ERROR;
    				handler.sendMessage(msg);
                //否则绑定成功
    			}else {
    				msg.what = 0;
    				handler.sendMessage(msg);
    			}
            }else {
                msg.what = 2;  
                handler.sendMessage(msg); 
            }
        }
    }
	
	/**
	 * Returns true only once a 200 reply has been read into responseMsg; after any other outcome
	 * responseMsg keeps its earlier value ("" at first).
	 */
	private boolean registerServer() {

		// Stays false unless the 200 branch runs; a non-200 status or any exception keeps it
		// false.
		boolean loginValidate = false;
		// 创建HttpPost对象

		String urlPath =getString(R.string.schoolfirst)+getString(R.string.set_schoolmassage);


		HttpPost request = new HttpPost(urlPath);

		// 创建Post参数
		List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
		// The JSON carries the chosen type, school and class codes, the saved openid and the typed
		// name; the codes are null if their spinners never reported a selection.
		try {

			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("auth_type", pcode_types);
			ClientKey.put("schoolid", pcode_school);
			ClientKey.put("classid", pcode_class);
			ClientKey.put("openid", SPUtils.get("userdata",RegisterSchoolActivity.this,"openid",""));
			ClientKey.put("name", school_childname.getText().toString());

			String key = String.valueOf(ClientKey);

			paramsPost.add(new BasicNameValuePair("json", key));

			// 封装post参数并提交
			request.setEntity(new UrlEncodedFormEntity(paramsPost,
					HTTP.UTF_8));
			// Uses getHttpClient's timeouts; a timeout or connection error throws and is caught
			// below.
			HttpResponse response = getHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				responseMsg =  EntityUtils.toString(response.getEntity());
				// The cleanup removes brackets, braces and every double quote, then "msg:".
				// Example: {"msg":"error"} becomes "msg":"error", then msg:error, then error. Any
				// other cleaned text counts as success in RegisterThread.
				responseMsg = responseMsg.replace("[", "");
				responseMsg = responseMsg.replace("]", "");
				responseMsg = responseMsg.replace("{", "");
				responseMsg = responseMsg.replace("}", "");


				StringBuffer stringBuffer = new StringBuffer();
				for(int i = 0; i < responseMsg.length(); i++) {
					char c = responseMsg.charAt(i);
					if(c != '\"') {
						stringBuffer.append(c);
					}
				}

				responseMsg = stringBuffer.toString();
				responseMsg = responseMsg.replace("msg:", "");
				
				loginValidate = true;
				return loginValidate;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginValidate;
	}

	/**
	 * Selecting a province reloads city, area and street with its code and requests schools for
	 * it; a placeholder row's code "0" is passed on like any other.
	 */
	class SpinnerOnSelectedListener_province implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {


			
			province = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position))
					.getPcode();
			initspinner_city(pcode);
			initspinner_area(pcode);
			initspinner_street(pcode);
			initspinner_school(pcode);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}
	
	/**
	 * Selecting a city reloads area and street with the city code and requests schools for it; the
	 * province stays as chosen.
	 */
	class SpinnerOnSelectedListener_city implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			city = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position))
					.getPcode();
			initspinner_area(pcode);
			initspinner_street(pcode);
			initspinner_school(pcode);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Selecting an area reloads the streets with its code and requests schools for it.
	 */
	class SpinnerOnSelectedListener_area implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			area = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position))
					.getPcode();
			initspinner_street(pcode);
			initspinner_school(pcode);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Selecting a street only requests schools for it, after logging its code.
	 */
	class SpinnerOnSelectedListener_street implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			street = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position))
					.getPcode();
			Log.i("street>>>>>>>",pcode);
			initspinner_school(pcode);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}
	
	/**
	 * Stores the chosen school's name and code and requests its classes; the code is sent as
	 * schoolid on submit.
	 */
	class SpinnerOnSelectedListener_school implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			school = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			pcode_school = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();
			initspinner_class(pcode_school);
			L.i(pcode_school);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}
	
	/**
	 * Stores the type name and the code sent as auth_type, and relabels the name field; for
	 * example "老师" gives "老师姓名".
	 */
	class SpinnerOnSelectedListener_school_usertypes implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			types = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			 pcode_types = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();

			name.setText(types + "姓名");
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Sets the class name checked by the submit button and the code sent as classid.
	 */
	class SpinnerOnSelectedListener_class implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
								   int position, long id) {

			classs = ((MyListItem) adapterView.getItemAtPosition(position))
					.getName();
			pcode_class = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();
		}

		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}


	/**
	 * Confirm opens RegisterInfoActivity and cancel opens LoginActivity; both finish this screen.
	 */
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(RegisterSchoolActivity.this, RegisterInfoActivity.class);
						startActivity(intent);
						finish();

					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(RegisterSchoolActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}



	@Override
    public void onPause() { 

    // The screen stays while paused (a submission's dialog still shows when the user is back);
    // it is left only through its own buttons and Back.

     super.onPause(); 
     
     System.out.println("55555555555___onPause");

    }


}
