package com.example.qzqcapp.tabhost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.database.DBManager;
import com.example.qzqcapp.Friend;
import com.example.qzqcapp.OtherWebViewActivity;
import com.example.qzqcapp.QzqcFirstActivity;
import com.example.qzqcapp.R;
import com.example.qzqcapp.ReadedActivity;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.edit.AuditReleaseActivity;
import com.example.qzqcapp.edit.ClassReleaseActivity;
import com.example.qzqcapp.edit.CourseReleaseActivity;
import com.example.qzqcapp.edit.PublishedActivity;
import com.example.qzqcapp.edit.RecipeReleaseActivity;
import com.example.qzqcapp.edit.SchoolReleaseActivity;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.login.RegisterActivity;
import com.example.updataapk.DownloadManager;
import com.example.util.DbUtil;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;
import com.example.util.T;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP首页主要TAB标签
 *
 */
public class FirstActivity extends TabActivity {
	private static final String HOME = "首页";
	private static final String NOTICE = "通知";
	private static final String MINE = "我的";
	private static final String FRIEND = "好友";
	private View view1;
	private View view2;
	private View view3;
	private View view4;
	private View view5;
	private SQLiteDatabase db;
	private DBManager dbm;
	private int currentTab = 0;
	private TabHost tabHost;
	private RadioGroup mainbtGroup;
	PopupWindow popup;//弹出窗
	private SharedPreferences sp;// 用户相关数据存储
	private ProgressDialog mDialog;
	@Override
	public void onPause() {
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_tabhost);
		sp = this.getSharedPreferences("userdata", MODE_PRIVATE);//获取用户相关数据存储。
		//升级管理
		DownloadManager downManger = new DownloadManager(this, false);
		downManger.checkDownload();
		
		tabHost = getTabHost();
		currentTab = Integer.parseInt(getIntent().getStringExtra("CurrentTab"), 10);
		String urlStr=getString(R.string.centerfirst)+getString(R.string.login);
		Intent in1 = new Intent(FirstActivity.this, QzqcFirstActivity.class);
		in1.putExtra("urlStr", urlStr);
		in1.putExtra("title", "onlinePlay");
		view1 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view1.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.home2);
		TabHost.TabSpec spec1 = tabHost.newTabSpec(HOME)
				.setIndicator(view1).setContent(in1);
		tabHost.addTab(spec1);

		Intent in2 = new Intent(FirstActivity.this, OtherWebViewActivity.class);
		in2.putExtra("title","资讯");
		String url=getString(R.string.centerfirst)+getString(R.string.information);
		in2.putExtra("urlStr", url);
		view2 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view2.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.notification1);

		dbm = new DBManager(FirstActivity.this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		String sql = "select * from t_systemmessage where status=0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() != 0) {
			((TextView) view2.findViewById(R.id.tab_text_remind)).setVisibility(View.VISIBLE);
			((TextView) view2.findViewById(R.id.tab_text_remind)).setText(String.valueOf(cursor.getCount()));
		} else {
			((TextView) view2.findViewById(R.id.tab_text_remind)).setVisibility(View.GONE);
		}
		cursor.close();
		dbm.closeDatabase();
		db.close();
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec(NOTICE)
				.setIndicator(view2).setContent(in2);
		tabHost.addTab(spec2);

		Intent in3 = new Intent(FirstActivity.this, ReadedActivity.class);
		view3 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view3.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.ad1);
		TabHost.TabSpec spec3 = tabHost.newTabSpec("更多")
				.setIndicator(view3).setContent(in3);
		tabHost.addTab(spec3);

		Intent in4 = new Intent(FirstActivity.this, Friend.class);
		in4.putExtra("title", "好友");
		view4 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view4.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.friends1);
		TabHost.TabSpec spec4 = tabHost.newTabSpec(FRIEND)
				.setIndicator(view4).setContent(in4);
		tabHost.addTab(spec4);

		Intent in5 = new Intent(FirstActivity.this, UserActivity.class);
		view5 = View.inflate(this, R.layout.tabhost_textview_title, null);
		((ImageView) view5.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.mine1);
		TabHost.TabSpec spec5 = tabHost.newTabSpec(MINE)
				.setIndicator(view5).setContent(in5);
		tabHost.addTab(spec5);

		// 切换TAB时更新图标
		tabHost.setOnTabChangedListener(new OnTabChangedListener());
		tabHost.setCurrentTab(currentTab);
	///////////////点击事件
		// 通知：标记未读消息为已读
		getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dbm = new DBManager(FirstActivity.this);
				dbm.openDatabase();
				db = dbm.getDatabase();
				try {
					String sql = "select * from  t_systemmessage  where status=0";
					Cursor cursor = db.rawQuery(sql, null);
					L.i(String.valueOf(cursor.getCount()));
					while(cursor.moveToNext()){
						String msgtitle=cursor.getString(cursor.getColumnIndex("msgtitle"));
						ContentValues values=new ContentValues();
						values.put("status", 1);
						DbUtil.update(FirstActivity.this, "t_systemmessage", values, "msgtitle=?", new String[]{msgtitle});
						
					}
					cursor.close();
					cursor = db.rawQuery(sql, null);
					if (cursor.getCount() != 0) {
						((TextView) view2.findViewById(R.id.tab_text_remind)).setVisibility(View.VISIBLE);
						((TextView) view2.findViewById(R.id.tab_text_remind)).setText(String.valueOf(cursor.getCount()));
					} else {
						((TextView) view2.findViewById(R.id.tab_text_remind)).setVisibility(View.GONE);
					}
					cursor.close();
				} catch (Exception e) {
					L.e(e.toString());
				}
				dbm.closeDatabase();
				db.close();
				tabHost.setCurrentTab(1);
			}
		});

		// 更多
		getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (sp.getBoolean("firstdialog", false)) {
					if(sp.getBoolean("certification", false)){
						((ImageView) view3.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.ad2);
						showWindow(view3);
					}else{
						T.showShort(FirstActivity.this,"此功能登录学校系统才能使用");
					}
				} 
				else {
					// 未登录时提示登录
					iflogin();
				}
			}
		});

		// 好友
		getTabWidget().getChildAt(3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sp.getBoolean("firstdialog", false)){
					if(sp.getBoolean("certification", false)){
						//在登陆状况下，首先判断是否是第一次登陆，加载好友列表
						if (!sp.getBoolean("firstloadfirend", false)) { // 尚未加载过好友列表
							try {
								// 加载好友列表
								mDialog = new ProgressDialog(FirstActivity.this);
								mDialog.setMessage("首次登陆，\n正在加载好友列表，\n请稍后...");
								mDialog.show();

								String url = getString(R.string.schoolfirst)
										+ getString(R.string.get_friend);
								JSONObject ClientKey = new JSONObject();
								ClientKey.put("appcode", "YOUR_APP_CODE");
								ClientKey.put("appsecret", "YOUR_APP_SECRET");
								ClientKey.put("openid", sp.getString("openid", ""));
								String content = String.valueOf(ClientKey);
								L.i(url, content);
								HttpURLTools httppost = new HttpURLTools(
										FirstActivity.this);
								httppost.HttpPost(url, "json", content,
										new HttpURLTools.HttpPostCallback() {
											@Override
											public void HttpPost(String responseMsg) {
												String responseMsg_teacher = JSONUtils
														.getString(responseMsg,
																"teacher", "");
												try {
													JSONArray jsonArray = new JSONArray(
															responseMsg_teacher);
													for (int i = 0; i < jsonArray.length(); i++) {
														JSONObject jsonObject = jsonArray
																.getJSONObject(i);
														ContentValues values = new ContentValues();
														String sql = "select *  from t_friends where openid ='"
																+ (String) SPUtils.get("userdata",
																		FirstActivity.this,
																		"openid", "")
																+ "'";
														if (DbUtil.ischeck(
																FirstActivity.this, sql,
																1,
																jsonObject.getString("openid"))) {
															values.put("classid", jsonObject
																	.getString("classid"));
															values.put("classname", jsonObject
																	.getString("classname"));
															values.put("devicecode",
																	jsonObject.getString("devicecode"));
															values.put("openid", (String) SPUtils.get("userdata", FirstActivity.this, "openid", ""));
															values.put("friendopenid", jsonObject.getString("openid"));
															L.i(">>>>>friendopenid>>>>>>"+jsonObject.getString("openid"));
															values.put("userimage", jsonObject
																	.getString("userimage"));
															values.put("schoolid", jsonObject
																	.getString("schoolid"));
															values.put("mobilephone", jsonObject
																	.getString("mobilephone"));
															values.put("childname", jsonObject
																	.getString("childname"));
															values.put("nikename", jsonObject
																	.getString("nikename"));
															values.put("usertype", jsonObject
																	.getString("usertype"));
															values.put("schoolname",
																	jsonObject.getString("schoolname"));
															values.put("realname", jsonObject
																	.getString("realname"));
															DbUtil.Insert(FirstActivity.this,
																	"t_friends", values);
														}

													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												String responseMsg_student = JSONUtils
														.getString(responseMsg,
																"student", "");
												try {
													JSONArray jsonArray = new JSONArray(
															responseMsg_student);
													for (int i = 0; i < jsonArray.length(); i++) {
														JSONObject jsonObject = jsonArray
																.getJSONObject(i);
														ContentValues values = new ContentValues();
														String sql = "select *  from t_friends where openid ='"
																+ (String) SPUtils.get("userdata",
																		FirstActivity.this,
																		"openid", "")
																+ "'";
														if (DbUtil.ischeck(
																FirstActivity.this, sql,
																1,
																jsonObject.getString("openid"))) {
															values.put("classid", jsonObject
																	.getString("classid"));
															values.put("classname", jsonObject
																	.getString("classname"));
															values.put("devicecode",
																	jsonObject.getString("devicecode"));
															values.put("openid", (String) SPUtils.get("userdata", FirstActivity.this, "openid", ""));
															values.put("friendopenid", jsonObject.getString("openid"));
															values.put("userimage", jsonObject
																	.getString("userimage"));
															values.put("schoolid", jsonObject
																	.getString("schoolid"));
															values.put("mobilephone", jsonObject
																	.getString("mobilephone"));
															values.put("childname", jsonObject
																	.getString("childname"));
															values.put("nikename", jsonObject
																	.getString("nikename"));
															values.put("usertype", jsonObject
																	.getString("usertype"));
															values.put("schoolname",
																	jsonObject.getString("schoolname"));
															values.put("realname", jsonObject
																	.getString("realname"));
															DbUtil.Insert(FirstActivity.this,
																	"t_friends", values);
														}

													}
												} catch (JSONException e) {
													e.printStackTrace();
												}

												mDialog.cancel();
												tabHost.setCurrentTab(3);
												dbm = new DBManager(
														FirstActivity.this);
												dbm.openDatabase();
												db = dbm.getDatabase();
												String sql = "select * from t_friends where openid =?";
												Cursor cursor = db.rawQuery(sql,
														new String[]{sp.getString("openid", "")});
												if (cursor.getCount() != 0) {
													sp.edit()
															.putBoolean("firstloadfirend",
																	true).commit();
												}
												cursor.close();

												dbm.closeDatabase();
												db.close();
											}
										});

							} catch (Exception e) {
								L.e(e.toString());
							}
						} else {
							tabHost.setCurrentTab(3);
						}
						
					}else{
						T.showShort(FirstActivity.this,"此功能登录学校系统才能使用");
					}
					
				} else {
					iflogin();
				}
			}
		});

		// 我的
		getTabWidget().getChildAt(4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sp.getBoolean("firstdialog", false)) {
					tabHost.setCurrentTab(4);
				} else {
					// 未登录时提示登录
					iflogin();
				}
			}
		});
	}
	
	/**
	 * 弹出发布菜单
	 */
	@SuppressLint("InflateParams")
	private void showWindow(View parent) {
		
		if (popup == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
			View view = layoutInflater.inflate(R.layout.tabhost_write_tab, null);
			Button more_announcement,more_notice,more_course,more_recipe,more_audit,more_class_ring,more_school_ring;//公告,通告,课程,食谱,考核
			more_announcement = (Button) view.findViewById(R.id.more_announcement);
			more_notice = (Button) view.findViewById(R.id.more_notice);
			more_course = (Button) view.findViewById(R.id.more_course);
			more_recipe = (Button) view.findViewById(R.id.more_recipe);
			more_audit = (Button) view.findViewById(R.id.more_audit);
			more_class_ring = (Button) view.findViewById(R.id.more_class_ring);
			more_school_ring = (Button) view.findViewById(R.id.more_school_ring);
			
			LinearLayout l_announcement = (LinearLayout) view.findViewById(R.id.l_announcement);
			LinearLayout l_notice = (LinearLayout) view.findViewById(R.id.l_notice);
			LinearLayout l_course = (LinearLayout) view.findViewById(R.id.l_course);
			LinearLayout l_recipe = (LinearLayout) view.findViewById(R.id.l_recipe);
			LinearLayout l_audit = (LinearLayout) view.findViewById(R.id.l_audit);
			LinearLayout l_class_ring = (LinearLayout) view.findViewById(R.id.l_class_ring);
			LinearLayout l_school_ring = (LinearLayout) view.findViewById(R.id.l_school_ring);

			// usertype为1时隐藏管理类按钮，usertype为空时全部隐藏
			if(sp.getString("usertype", "").equals("1")){
				l_announcement.setVisibility(View.GONE);
				l_notice.setVisibility(View.GONE);
				l_course.setVisibility(View.GONE);
				l_recipe.setVisibility(View.GONE);
				l_audit.setVisibility(View.GONE);
			}else if(sp.getString("usertype", "").equals("")||sp.getString("usertype", "")==null){
				l_announcement.setVisibility(View.GONE);
				l_notice.setVisibility(View.GONE);
				l_course.setVisibility(View.GONE);
				l_recipe.setVisibility(View.GONE);
				l_audit.setVisibility(View.GONE);
				l_class_ring.setVisibility(View.GONE);
				l_school_ring.setVisibility(View.GONE);
			}
			more_announcement.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,SchoolReleaseActivity.class);
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}

				}
			});
			more_notice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,ClassReleaseActivity.class);
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			more_course.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,CourseReleaseActivity.class);
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			more_recipe.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,RecipeReleaseActivity.class);
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			more_audit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,AuditReleaseActivity.class);
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			more_class_ring.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,PublishedActivity.class);
						intent.putExtra("title", "班级圈");
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			more_school_ring.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(FirstActivity.this,PublishedActivity.class);
						intent.putExtra("title", "园所圈");
						startActivity(intent);
						popup.dismiss();
						finish();
					} catch (Exception e) {
					}
				}
			});
			
			DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);
			popup = new PopupWindow(view, LayoutParams.FILL_PARENT,
					dm.heightPixels - 250);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);// 设置外部点击关闭ppw窗口
			//设置PopupWindow点击其它关闭的回调
			popup.setOnDismissListener(new OnDismissListener(){
                	@Override
					public void onDismiss() {
                		((ImageView) view3.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.ad1);
					}
                });
			/* 设置背景和点击事件让popup消失 */
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setTouchInterceptor(new OnTouchListener() {
				
				@SuppressLint("ClickableViewAccessibility") @Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean consume=false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();// 消失
						((ImageView) view3.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.ad2);
						consume=true;
					} 
					return consume;
				}
			});
		}
		if(!popup.isShowing()){
			popup.showAsDropDown(parent, 0, 0);
		}
	}

	/**
	 * 单个按钮提示框
	 * 
	 * @param str
	 */
	private void showDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
		builder.setTitle("提示");
		builder.setMessage(str);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * 提示用户登录或注册
	 */
	private void iflogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				FirstActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提示：");
		builder.setMessage("您还没有登录，请问是否登录？");
		builder.setPositiveButton("登录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						enterlogin();
					}
				});
		builder.setNegativeButton("注册",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						enterregister();
					}
				});
		builder.create();
		builder.show();
	}

	// 进入注册页面
	public void enterregister() {
		Intent intent = new Intent();
		intent.setClass(FirstActivity.this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	// 进入登录页面
	public void enterlogin() {
		Intent intent = new Intent();
		intent.setClass(FirstActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * 按返回键，整个应用程序关闭。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume=false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			System.exit(0);
		} else if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0){
			consume=true;
		}
		return consume;
	}

	/**
	 * 恢复每个tab初始化状态
	 */
	private void resetTab() {
		((ImageView) view1.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.home1);
		((ImageView) view2.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.notification1);
		((ImageView) view3.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.ad1);
		((ImageView) view4.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.friends1);
		((ImageView) view5.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.mine1);
	}

	/**
	 * 每点击一个tab我们重新设置tab的界面
	 */
	class OnTabChangedListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			tabHost.setCurrentTabByTag(tabId);
			System.out.println("tabid " + tabId);
			System.out
					.println("curreny after: " + tabHost.getCurrentTabTag());
			updateTab(tabHost);
		}
	}

	private void updateTab(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) { 
			if (tabHost.getCurrentTab() == 0) {
				resetTab();// 重置
				((ImageView) view1.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.home2);
			} else if (tabHost.getCurrentTab() == 1) {
				resetTab();// 重置
				((ImageView) view2.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.notification2);
			} else if (tabHost.getCurrentTab() == 2) {
				resetTab();// 重置
				((ImageView) view3.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.ad2);
			} else if (tabHost.getCurrentTab() == 3) {
				resetTab();// 重置
				((ImageView) view4.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.friends2);
			} else if (tabHost.getCurrentTab() == 4) {
				resetTab();// 重置
				((ImageView) view5.findViewById(R.id.tab_imageview_icon))
						.setImageResource(R.drawable.mine2);
			}
		}
	}
}
