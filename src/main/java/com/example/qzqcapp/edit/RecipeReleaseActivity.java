/*
 * Lets a user build a weekday recipe as HTML and post it to the server. The user first picks a
 * weekday and, for usertype "3", a class from a spinner filled from the server, then edits item
 * rows that each hold a title, a body and one picture from the gallery or camera. A picked picture
 * is compressed, and its path is stored in the row's hidden photo1_e field and shown as a preview.
 * On publish, each row's picture is uploaded on the thread pool and the caller waits for the reply
 * in Url, the returned address goes into the row's public_html field as an img fragment, and all
 * rows are joined into one ul that is posted with the weekday and class code. viewid links a
 * camera or gallery result back to its row and survives recreation through the saved instance
 * state.
 */
package com.example.qzqcapp.edit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.mode.FormFile;
import com.example.mode.MyAdapter;
import com.example.mode.MyListItem;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.FilePathResolver;
import com.example.util.FileUtils;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SDCardUtils;
import com.example.util.SPUtils;
import com.example.util.SocketHttpRequester;
import com.example.util.edit.pic.Bimp;
import com.example.util.edit.pic.FileUtilForImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RecipeReleaseActivity extends ActivitySupport {
	private TextView p_back, p_title, p_transform, public_text;
	private Button  public_monday, public_tuesday, public_wednesday, public_thursday,
			public_friday, btnAdd;
	/**
	 * week is set by the weekday buttons and sent as the date parameter. pcode_classid is set by
	 * the class spinner and stays empty until a class is chosen; while it is empty, usertype "3"
	 * cannot open the editor.
	 */
	private String week, pcode_classid = "";
	/**
	 * Row whose picture button was tapped last; onActivityResult puts the picked picture into this
	 * row.
	 */
	private View viewid;
	private RelativeLayout pubilc_add, pubilc_choose;
	private View.OnClickListener l;
	private LinearLayout linearLayout,public_spinner;
	/**
	 * The order must match the switch in showDialog: index 0 opens the gallery and index 1 opens
	 * the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };;
	/**
	 * Request codes that tell gallery results from camera results in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private ProgressDialog mDialog;
	/**
	 * Name made just before the camera opens and read again in onActivityResult to find the photo.
	 * It goes into the saved state because the activity can be recreated while the camera runs.
	 */
	private String IMAGE_FILE_NAME;
	/**
	 * Reply slots written by the pool thread: null means no reply yet, "" means the upload threw,
	 * and anything else is the server reply. postingimage only ever passes index 0.
	 */
	String[] Url = new String[6];
	private ExecutorService service = Executors.newFixedThreadPool(9);
	/**
	 * Future of the last submitted upload. Each submit replaces it, so only the latest upload can
	 * be waited on.
	 */
	private Future<?> upload;// 最近提交的上传，postingimage等它结束
	/**
	 * Rows in the order they were added; the publish HTML follows this order, and saved state
	 * stores positions in it.
	 */
	private ArrayList<View> editViews = new ArrayList<View>();
	/**
	 * True while the day editor is shown; the back button uses it to pick between closing the
	 * editor and leaving the screen.
	 */
	private boolean ifsecond = false;
	private Spinner spinner_classid = null;
	/** 计数 */
	private int count;

	@Override
	public void onPause() {
		super.onPause();

	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_edit_add);
		// l must exist before initWedget and addView, because both attach it to buttons.
		l = new BtnLisener();
		initWedget(); 
		addView();
		if (savedInstanceState != null) {
			// 拍照或选图时界面被系统回收重建：恢复条目数、发起的条目和照片文件名
			IMAGE_FILE_NAME = savedInstanceState.getString("IMAGE_FILE_NAME");
			// Starts at 1 because addView above already made one row; e.g. rows = 3 adds two more.
			for (int i = 1; i < savedInstanceState.getInt("rows"); i++)
				addView();
			int row = savedInstanceState.getInt("viewid");
			// A saved -1 means no row had been picked, and it maps back to null.
			viewid = row < 0 ? null : editViews.get(row);
		}
		public_spinner = (LinearLayout) findViewById(R.id.public_spinner);//班级选择
		spinner_classid = (Spinner) findViewById(R.id.public_classsid);//班级选择
		// SPUtils.get returns the stored value, which is compared with "3" through equals; only
		// that user type sees the class spinner.
		if(SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
			public_spinner.setVisibility(View.VISIBLE);
			initspinner_classid();	
		}
		// Loads the class list for every user type; the spinner row stays hidden unless it was
		// shown above.
		initspinner_classid();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("IMAGE_FILE_NAME", IMAGE_FILE_NAME);
		outState.putInt("rows", editViews.size());
		// indexOf gives -1 when viewid is null or no longer one of the rows.
		outState.putInt("viewid", editViews.indexOf(viewid));
	}

	@Override
	protected void onDestroy() {
		// After shutdown, an upload that is already running still finishes, but the pool accepts
		// no new tasks.
		service.shutdown();
		super.onDestroy();
	}


	/**
	 * Consumes the back key. When more than 2000 ms have passed since mExitTime, it deletes the
	 * compressed images and returns to FirstActivity on tab "0"; otherwise it calls isExit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				FileUtilForImage.deleteDir();
				Intent intent = new Intent();
				intent.setClass(RecipeReleaseActivity.this, FirstActivity.class);
				intent.putExtra("CurrentTab", "0");
				startActivity(intent);
				finish();
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Posts the stored openid and reads the reply's "msg" field as a JSON array of objects with
	 * classname and classid. A placeholder with an empty id always comes first. If parsing fails
	 * partway, the spinner keeps whatever items were added before the error.
	 */
	public void initspinner_classid() {
		String url = getString(R.string.schoolfirst) + getString(R.string.get_allclass);
		HttpURLTools httppost = new HttpURLTools(RecipeReleaseActivity.this);
		httppost.HttpPost(url, "openid",
				(String) SPUtils.get("userdata",RecipeReleaseActivity.this, "openid", ""),new HttpURLTools.HttpPostCallback() {
					@Override
					public void HttpPost(String responseMsg) {
						L.i(responseMsg);
							String msg = JSONUtils.getString(responseMsg,"msg", "");
							List<MyListItem> list = new ArrayList<MyListItem>();
							list.add(new MyListItem("请选择班级", "", ""));
							try {
								JSONArray jsonArray = new JSONArray(msg);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
										list.add(new MyListItem(jsonObject.getString("classname"),jsonObject.getString("classid"), ""));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							MyAdapter myAdapter = new MyAdapter( RecipeReleaseActivity.this, list); 
							spinner_classid.setAdapter(myAdapter);
							spinner_classid
									.setOnItemSelectedListener(new SpinnerOnSelectedListener_class());		
					}
				});
	}
	/**
	 * Offers a choice of picture source: the gallery through ACTION_GET_CONTENT, or the camera
	 * writing into a MyPicture folder.
	 */
	private void showDialog() {
		new AlertDialog.Builder(context)
				.setTitle("上传图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:
							// The name is the current milliseconds plus ".jpg", so each capture
							// gets a new file.
							IMAGE_FILE_NAME = (String.valueOf(System.currentTimeMillis()) + ".jpg");
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							StringBuffer sDir = new StringBuffer();
							// Uses external storage when SDCardUtils reports it usable and the
							// system root directory otherwise; onActivityResult rebuilds exactly
							// the same folder, so the two must stay in step.
							if (SDCardUtils.isSDCardEnable()) {
								sDir.append(Environment
										.getExternalStorageDirectory()
										+ "/MyPicture/");
							} else {
								String dataPath = Environment
										.getRootDirectory().getPath();
								sDir.append(dataPath + "/MyPicture/");
							}
							File fileDir = new File(sDir.toString());
							if (!fileDir.exists()) {
								fileDir.mkdirs();
							}
							File file = new File(fileDir, IMAGE_FILE_NAME);
							// EXTRA_OUTPUT makes the camera write the full image to this file, so
							// the camera branch in onActivityResult finds the photo by path and
							// never reads data.
							Uri imageUri = Uri.fromFile(file);
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT, imageUri);
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);// 用户点击了从照相机获取
							break;
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}}).show();
		}

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // A cancelled pick or capture changes nothing. Both success branches pass the resolved
		 // file path and the row in viewid to getImageToView.
		 if (resultCode == RESULT_CANCELED) {  
			 } else {  
				String path = "";
				switch (requestCode) {
				case IMAGE_REQUEST_CODE:
					Uri uri = data.getData();
					// The gallery result carries a content Uri, which FilePathResolver turns into
					// a file path.
					path = FilePathResolver.getPath(context, uri); // path即为绝对路径
					getImageToView(path, viewid);// 调用更改图片大小
					break;
				case CAMERA_REQUEST_CODE:
					StringBuffer sDir = new StringBuffer();
					if (SDCardUtils.isSDCardEnable()) {
						sDir.append(Environment.getExternalStorageDirectory()
								+ "/MyPicture/");
					} else {
						String dataPath = Environment
								.getRootDirectory().getPath();
						sDir.append(dataPath + "/MyPicture/");
					}
					File fileDir = new File(sDir.toString());
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					// The camera result is found again from the saved IMAGE_FILE_NAME, e.g.
					// 123.jpg inside the same MyPicture folder.
					File tempFile = new File(fileDir, IMAGE_FILE_NAME);
					path = Uri.fromFile(tempFile).getPath();
					getImageToView(path, viewid);// 调用更改图片大小
					break;
				}
		 }
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * 压缩图片并显示到当前条目中
	 * 
	 */
	private void getImageToView(String fromFile, View viewid) {
		// The source name without its extension becomes the compressed file's name; e.g.
		// /x/MyPicture/123.jpg gives 123, which is read back below as formats/123.JPEG.
		String FILE_NAME = FileUtils.getFileNameWithoutExtension(fromFile);
		try {
			Bitmap bm = Bimp.revitionImageSize(fromFile);
			FileUtilForImage.saveBitmap(bm, FILE_NAME);
		} catch (Exception e) {
			// 读不出或压缩不了：不记录不存在的压缩文件
			e.printStackTrace();
			return;
		}
		// This path is built here and not taken from saveBitmap, so it must match the place where
		// saveBitmap writes.
		String newfromFile = Environment.getExternalStorageDirectory()
				+ "/formats/" + FILE_NAME + ".JPEG";
		File tempFile = new File(newfromFile);// 传入压缩图片
		Drawable drawable = Drawable.createFromPath(Uri.fromFile(tempFile)
				.getPath());
		ImageView preview = (ImageView) viewid.findViewById(R.id.photo2);
		EditText photo1_e = (EditText) viewid.findViewById(R.id.photo1_e);
		// Only the first picture chosen for an item is accepted.
		// Later picks are ignored while the preview is visible.
		if (preview.getVisibility() == View.GONE) {
			// photo1_e keeps the compressed path, and postingimage later uploads the file named
			// there.
			photo1_e.setText(newfromFile);
			preview.setImageDrawable(drawable);
			preview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true while any slot below count is still null. When count is 0 the loop never runs,
	 * so a row without a picture does not wait.
	 */
	private boolean ifempty() {
		boolean empty = false;
		for (int a = 0; a < count; a++) {
			if ((Url[a] == null)) {
				empty = true;
				break;
			}
		}
		return empty;
	}
	
	/**
	 * Handles the rows one at a time and blocks until each row's upload has replied, on whichever
	 * thread calls it; the publish button calls it from the click handler.
	 */
	private void postingimage(int size) {
		for (int a = 0; a < size; a++) {
			// Resetting count and every slot keeps the previous row's reply from being reused for
			// this row.
			count = 0;
			for (int al = 0; al < Url.length; al++)
				Url[al] = null;
			EditText photo1_e = (EditText) editViews.get(a).findViewById(
					R.id.photo1_e);
			try {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject ClientKey = new JSONObject();  
	            ClientKey.put("appcode", "YOUR_APP_CODE");  
	            ClientKey.put("appsecret", "YOUR_APP_SECRET");  
	            ClientKey.put("typecode", "SYSTEM_IMAGE"); 
                String content = String.valueOf(ClientKey);  
	            // The client key object goes to the upload as the form field "json".
	            params.put("json", content);  
				if (!TextUtils.isEmpty(photo1_e.getText())) {
					String filePath = photo1_e.getText().toString();
					String filename = FileUtils.getFileName(filePath);
					File uploadFile = new File(filePath);
					// count is raised before the submit so that ifempty waits on slot 0.
					count++;
					FormFile formfile = new FormFile(filename, uploadFile,
							"Resource", null);
					// Index 0, because each row carries at most one picture.
					loadImagesByExecutors(params, formfile, 0);
				}
				// Waits on the upload's Future until the pool thread has stored the server reply (or
				// the empty address of a failed upload) for every slot counted above.
				while (ifempty()) {
					upload.get();
				}
				// E.g. count 1 with the reply a.jpg gives <li><p><img src="a.jpg"/></p></li>;
				// count 0 gives <li><p></p></li>.
				String body = "";
				for (int i = 0; i < count; i++)
					body += "<img src=\"" + Url[i] + "\"/>";
				body = "<li><p>" + body + "</p></li>";
				EditText public_html_edit = (EditText) editViews.get(a).findViewById(
						R.id.public_html);
				// The fragment is stored in the row's public_html field, which the publish loop
				// reads after this method returns.
				public_html_edit.setText(body);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * classid comes from preferences for usertype "2" and from the spinner for "3". For any other
	 * type it stays null, and string joining writes "null" into the URL.
	 */
	private void posting(final String html) {
		try {
			String classid = null;
			if(sp.getString("usertype", "").equals("2")){
				classid = sp.getString("classid", "");
			}else if(sp.getString("usertype", "").equals("3")){
				classid = pcode_classid;
			} 
			String url = getString(R.string.schoolfirst)
					+ getString(R.string.recipe_release) + "&date=" + week
					+ "&classcode=" + classid;
			L.i(url, html);
			HttpURLTools httppost = new HttpURLTools(context);
			httppost.HttpPost(url, "text", html,new HttpURLTools.HttpPostCallback() {
						@Override
						public void HttpPost(String responseMsg) {
							L.i(responseMsg);
							// The compressed images are deleted whatever the reply is.
							FileUtilForImage.deleteDir();
							// Strips every bracket so a one-element array reply can be read as an
							// object; e.g. [{"msg":"success"}] becomes {"msg":"success"}.
							String s = responseMsg.replace("[", "").replace("]", "");
							// Each branch closes the progress dialog and makes publish clickable
							// again. "success" in msg leads to the confirmation and FirstActivity,
							// a whole reply of "pasttime" shows the timeout toast, and anything
							// else shows the failure toast.
							if (JSONUtils.getString(s, "msg", "").equals("success")) {
									mDialog.cancel();
									p_transform.setClickable(true);
									new AlertDialog.Builder(context)
											.setTitle("食谱发布成功")
											.setNeutralButton("确定",new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent();
															intent.setClass(
																	context,
																	FirstActivity.class);
															intent.putExtra(
																	"CurrentTab",
																	"0");
															startActivity(intent);
															finish();
															dialog.cancel();
														}
													}).show();
								} else if (s.equals("pasttime")) {
									mDialog.cancel();
									p_transform.setClickable(true);
									DisplayToast("服务器连接超时！请稍后再试");
								} else {
									mDialog.cancel();
									p_transform.setClickable(true);
									DisplayToast("食谱发布失败！");
								}	
						}						});
		} catch (Exception e) {
			// An exception thrown before the request is sent is only logged.
			L.e(e.toString());
		}
	}

	/**
	 * Runs the upload on the shared pool and stores the reply in Url[i]. If the post throws, the
	 * slot gets an empty address, so the wait in postingimage ends.
	 */
	private void loadImagesByExecutors(final Map<String, String> params,
			final FormFile formfile, final int i) {
		upload = service.submit(new Runnable() {
			@Override
			public void run() {
				// The URL is built on the pool thread from two string resources.
				String urlPath = getString(R.string.resourcefirst)
						+ getString(R.string.update_image);
				try {
					String responseMsg = SocketHttpRequester.post(urlPath,params, formfile);
					Url[i] = responseMsg;
				} catch (Exception e) {
					Url[i] = "";
					e.printStackTrace();
				}
			}

		});
	}
	


	/**
	 * Finds the views, sets the fixed labels and attaches the shared listener l. The publish label
	 * starts empty and is set when a weekday is chosen.
	 */
	private void initWedget() {
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		public_text = (TextView) findViewById(R.id.public_text);
		p_transform = (TextView) findViewById(R.id.transform);
		p_title.setText("发布食谱");
		public_text.setText("本\n周\n食\n谱");
		p_transform.setText("");
		pubilc_add = (RelativeLayout) findViewById(R.id.pubilc_add);
		pubilc_choose = (RelativeLayout) findViewById(R.id.pubilc_choose);

		p_back.setOnClickListener(l);
		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		public_monday = (Button) findViewById(R.id.public_monday);
		public_tuesday = (Button) findViewById(R.id.public_tuesday);
		public_wednesday = (Button) findViewById(R.id.public_wednesday);
		public_thursday = (Button) findViewById(R.id.public_thursday);
		public_friday = (Button) findViewById(R.id.public_friday);
		public_monday.setText("编辑周一食谱");
		public_tuesday.setText("编辑周二食谱");
		public_wednesday.setText("编辑周三食谱");
		public_thursday.setText("编辑周四食谱");
		public_friday.setText("编辑周五食谱");
		btnAdd = (Button) findViewById(R.id.btn_add);
		public_monday.setOnClickListener(l);
		public_tuesday.setOnClickListener(l);
		public_wednesday.setOnClickListener(l);
		public_thursday.setOnClickListener(l);
		public_friday.setOnClickListener(l);
		btnAdd.setOnClickListener(l);
		p_transform.setOnClickListener(l);

	}

	private void addView() {
		// Inflated with no parent, which is why the layout params are supplied when the row is
		// added below.
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.public_edit_item, null);
		Button btnDel = (Button) view.findViewById(R.id.btn_del);
		EditText public_title = (EditText) view.findViewById(R.id.public_title);
		EditText public_body = (EditText) view.findViewById(R.id.public_body);
		EditText public_html = (EditText) view.findViewById(R.id.public_html);
		EditText photo1_e = (EditText) view.findViewById(R.id.photo1_e);
		ImageView photo1 = (ImageView) view.findViewById(R.id.photo1);
		ImageView photo2 = (ImageView) view.findViewById(R.id.photo2);
		// The row itself is used as the tag, so BtnLisener knows which row a picture or delete tap
		// belongs to.
		photo1.setTag(view);
		photo1.setOnClickListener(l);
		btnDel.setTag(view);
		btnDel.setOnClickListener(l);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The layout and editViews are updated together so their orders stay the same.
		linearLayout.addView(view, params);
		editViews.add(view);
	}

	private void removeView(View v) {
		linearLayout.removeView(v);
		// The row is removed from the list as well, so publishing skips it.
		editViews.remove(v);
	}

	/**
	 * One listener serves every button. Only photo1 and btn_del carry a row as their tag, so view
	 * is null for all other buttons.
	 */
	class BtnLisener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			View view = (View) v.getTag();
			switch (v.getId()) {
			case R.id.btn_add:
				addView();
				break;
			case R.id.public_monday:
				// Every weekday button follows the same rule: usertype "3" with no class chosen
				// gets a toast, and otherwise the editor opens and the weekday is recorded. The
				// rows are shared by all weekdays, because editViews is never cleared.
				if(pcode_classid.equals("")&&SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				}else{
					pubilc_add.setVisibility(View.VISIBLE);
					pubilc_choose.setVisibility(View.GONE);
					week = "monday";
					ifsecond = true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_tuesday:
				if(pcode_classid.equals("")&&SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				}else{
					pubilc_add.setVisibility(View.VISIBLE);
					pubilc_choose.setVisibility(View.GONE);
					week = "tuesday";
					ifsecond = true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_wednesday:
				if(pcode_classid.equals("")&&SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				}else{
					pubilc_add.setVisibility(View.VISIBLE);
					pubilc_choose.setVisibility(View.GONE);
					week = "wednesday";
					ifsecond = true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_thursday:
				if(pcode_classid.equals("")&&SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				}else{
					pubilc_add.setVisibility(View.VISIBLE);
					pubilc_choose.setVisibility(View.GONE);
					week = "thursday";
					p_transform.setText("发布");
					ifsecond = true;
				}
				break;
			case R.id.public_friday:
				if(pcode_classid.equals("")&&SPUtils.get("userdata", RecipeReleaseActivity.this, "usertype","").equals("3")){
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				}else{
					pubilc_add.setVisibility(View.VISIBLE);
					pubilc_choose.setVisibility(View.GONE);
					week = "friday";
					p_transform.setText("发布");
					ifsecond = true;
				}
				break;
			case R.id.photo1:
				// Remembers the row so the later activity result puts the picture into it.
				viewid = view;
				showDialog();
				break;
			case R.id.btn_del:
				removeView(view);
				break;
			case R.id.back:
					try {
						// Inside the day editor, back returns to the weekday chooser, where the items
						// and their pictures stay. Outside it, back leaves the screen and clears the
						// saved images.
						if (ifsecond == true) {
							ifsecond = false;
							pubilc_add.setVisibility(View.GONE);
							pubilc_choose.setVisibility(View.VISIBLE);
							p_transform.setText("");
						} else {
							FileUtilForImage.deleteDir();
							p_back.setClickable(false);
							Intent intent = new Intent();
							intent.setClass(context, FirstActivity.class);
							intent.putExtra("CurrentTab", "0");
							startActivity(intent);
							finish();
						}
					} catch (Exception e) {
						L.e(e.toString());
					}
				break;
			case R.id.transform:
					mDialog = new ProgressDialog(context);
					mDialog.setMessage("正在发送消息，请稍后...");
					mDialog.show();
					p_transform.setClickable(false);
					// Must finish before the loop below, because it fills each row's public_html
					// field. Title and body are HTML-escaped, while the img fragment goes in
					// unchanged; e.g. the title Rice & Soup becomes <li><h5>Rice &amp;
					// Soup</h5></li>.
					postingimage(editViews.size());
					String html = "";
					for (int i = 0; i < editViews.size(); i++) {
						EditText public_title = (EditText) editViews.get(i).findViewById(R.id.public_title);
						EditText public_body = (EditText) editViews.get(i).findViewById(R.id.public_body);
						EditText public_html = (EditText) editViews.get(i).findViewById(R.id.public_html);
						String itemHtml = "<li><h5>" + TextUtils.htmlEncode(public_title.getText().toString())+ "</h5></li>" + "<li><p>" + TextUtils.htmlEncode(public_body.getText().toString())+ "</p></li>"+ public_html.getText().toString();
						html = html + itemHtml;
					}
					// All rows are wrapped in one list with the publishtext class before posting.
					html = "<ul class=\"publishtext\">" + html + "</ul>";
					posting(html);
				break;
			}
		}
	}
	//班级选择监听
	class SpinnerOnSelectedListener_class implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
				long id) {
			// Stores the selected item's pcode; picking the placeholder makes it empty again, and
			// the weekday buttons check it for emptiness.
			MyListItem item = (MyListItem) parent.getItemAtPosition(pos);
			pcode_classid = item.getPcode();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

}
