/*
 * Lets a teacher or school administrator write one weekday's course schedule as a list of item
 * rows and publish it as HTML. Each row has a title, a body and at most one picture. The day
 * buttons switch from the chooser panel to the editor and record the weekday, and administrators
 * (user type "3") must first pick a class from a spinner filled from the server. A picture comes
 * from the gallery or the camera, is compressed and previewed, and its path is kept in the row's
 * path field. Publishing uploads each row's picture on a thread pool and waits for it, writes the
 * returned addresses as img tags into the row's html field, then joins all rows into one ul list
 * and posts it with the weekday and class code.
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
import android.util.Log;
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

/** 编辑课程表*/
@SuppressLint("InflateParams")
public class CourseReleaseActivity extends ActivitySupport
{
	private TextView p_back;// 顶部-退出
	private TextView p_title;// 标题
	private TextView public_text;
	private TextView p_transform;// 顶部-转换
	private Button public_monday,public_tuesday,public_wednesday,public_thursday,public_friday;
	private Button btnAdd;// 全部保存  
	private LinearLayout linearLayout;
	private RelativeLayout pubilc_add,pubilc_choose;
	/**
	 * Weekday key ("monday" to "friday") set by the day buttons and sent as the date parameter
	 * when publishing.
	 */
	private String week;
	/**
	 * Class id of the spinner selection; it stays empty until an administrator picks a real class,
	 * and the day buttons check it for that case.
	 */
	private String pcode_classid = "";
	
	private View.OnClickListener l;
	private ProgressDialog mDialog;
	private String[] items = new String[] { "选择本地图片", "拍照" };
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * Name of the camera photo file, a millisecond timestamp plus ".jpg"; onActivityResult
     * rebuilds the photo path from it, so it must survive recreation.
     */
    private String IMAGE_FILE_NAME;
    /**
     * Row view whose add-picture image was last tapped; the picked picture is placed into this
     * row.
     */
    private View viewid;

	/**
	 * Number of uploads started for the row now being processed; ifempty checks only the Url slots
	 * below this count.
	 */
	private int count;
	/**
	 * Upload results by slot: null while an upload is pending, then an address or an empty string
	 * once it ends.
	 */
	String[] Url = new String[6];
	/**
	 * Runs picture uploads off the calling thread; shut down in onDestroy.
	 */
	private ExecutorService service = Executors.newFixedThreadPool(9);
	private Future<?> upload;// 最近提交的上传，postingimage等它结束
	/**
	 * Item rows in display order; addView and removeView keep it in step with linearLayout, and
	 * both state saving and publishing walk it.
	 */
	private ArrayList<View> editViews = new ArrayList<View>();
	/**
	 * True while the editor panel is shown instead of the day chooser; the top back button uses it
	 * to choose between returning to the chooser and leaving.
	 */
	private boolean ifsecond=false;
	private LinearLayout public_spinner;
	private Spinner spinner_classid=null;
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_edit_add);
		l = new BtnLisener();
		initWedget();
		this.addView();
		if (savedInstanceState != null)
		{
			// 拍照或选图时界面被系统回收重建：恢复条目数、发起的条目和照片文件名
			IMAGE_FILE_NAME = savedInstanceState.getString("IMAGE_FILE_NAME");
			// The loop starts at 1 because onCreate has already added one row, so a saved count of
			// 3 adds two more.
			for (int i = 1; i < savedInstanceState.getInt("rows"); i++)
				this.addView();
			int row = savedInstanceState.getInt("viewid");
			viewid = row < 0 ? null : editViews.get(row);
		}
		public_spinner=(LinearLayout)findViewById(R.id.public_spinner);
		spinner_classid=(Spinner)findViewById(R.id.public_classsid);
		// Only administrators see the class spinner; for teachers the class comes from the stored
		// classid when publishing.
		if(SPUtils.get("userdata", this, "usertype", "").equals("3"))
		{
			public_spinner.setVisibility(View.VISIBLE);
			initspinner_classid();
		}
		initspinner_classid();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("IMAGE_FILE_NAME", IMAGE_FILE_NAME);
		outState.putInt("rows", editViews.size());
		// indexOf yields -1 when viewid is null or no longer a row, and onCreate turns that back
		// into null.
		outState.putInt("viewid", editViews.indexOf(viewid));
	}

	@Override
	protected void onDestroy()
	{
		// Stops the pool from accepting new uploads once the activity is gone.
		service.shutdown();
		super.onDestroy();
	}
	/**
	 * Fetches the school's classes with the stored openid and fills the class spinner, with a
	 * "please choose" placeholder at position 0.
	 */
	public void initspinner_classid()
	{
		/*
		 * 学校获取班级接口
		 */
		String url=getString(R.string.schoolfirst)+getString(R.string.get_allclass);
		HttpURLTools httppost =new HttpURLTools(this);
		httppost.HttpPost(url, "openid", (String) SPUtils.get("userdata", this, "openid", ""), new HttpURLTools.HttpPostCallback()
		{
			
			@Override
			public void HttpPost(String responseMsg)
			{
				L.i(responseMsg);
				// The class list arrives as a JSON array string in the response's msg field.
				String values=JSONUtils.getString(responseMsg, "msg", "");
				List<MyListItem> list = new ArrayList<MyListItem>();
				list.add(new MyListItem("请选择班级", "", ""));
				JSONArray jsonArray;
				try
				{
					jsonArray = new JSONArray(values);
					for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					list.add(new MyListItem(jsonObject.getString("classname"), jsonObject.getString("classid"), ""));
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// If msg is not a valid array, the adapter still gets set with the placeholder
				// alone, so no class can be chosen.
				MyAdapter myAdapter = new MyAdapter(CourseReleaseActivity.this, list);
				spinner_classid.setAdapter(myAdapter);
				spinner_classid.setOnItemSelectedListener(new SpinnerOnSelectedListener_class());
			}
		});
	}
	
	class SpinnerOnSelectedListener_class implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Position 0 is the placeholder built from empty strings, so choosing it sets
			// pcode_classid back to empty and the day buttons refuse administrators again.
			pcode_classid = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();
			Log.i("spinner_province>>>>>>>", pcode_classid);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
	}
	
	/**
	 * Offers gallery or camera; each starts an activity whose result returns to onActivityResult
	 * under IMAGE_REQUEST_CODE or CAMERA_REQUEST_CODE.
	 */
	private void showDialog()
	{
		new AlertDialog.Builder(this).setTitle("上传图片").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,
							IMAGE_REQUEST_CODE);
					break;
				case 1:
					IMAGE_FILE_NAME = String.valueOf(System.currentTimeMillis())+".jpg";
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					
					StringBuffer sDir = new StringBuffer();
	                // The photo folder is MyPicture under external storage when the SD card is
	                // available, else under the system root directory; onActivityResult builds the
	                // same folder to find the file.
	                if(SDCardUtils.isSDCardEnable())
	                {
	                	sDir.append(Environment.getExternalStorageDirectory()+"/MyPicture/");
	                }
	                else
	                {
	                	String dataPath = Environment.getRootDirectory().getPath();
	                	sDir.append(dataPath+"/MyPicture/");
	                }
	                File fileDir = new File(sDir.toString());
	                if(!fileDir.exists())
	                {
	                	fileDir.mkdirs();
	                }
	                File file = new File(fileDir, IMAGE_FILE_NAME);
					// EXTRA_OUTPUT asks the camera app to write the full picture to this file
					// instead of returning a thumbnail in the result intent.
					Uri imageUri = Uri.fromFile(file);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							imageUri);
					startActivityForResult(intentFromCapture,
							CAMERA_REQUEST_CODE);
					break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	@SuppressLint("NewApi")
	@Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		// 判断是否选择了图片
		if (resultCode != RESULT_CANCELED) {
			// A cancelled pick leaves the row unchanged; any other result code is treated as a
			// picture.
			switch (requestCode)
			{
				case IMAGE_REQUEST_CODE:
					Uri uri = data.getData();
	                // Turns the content Uri returned by the gallery into a file path that the
	                // compression step can read.
	                path = FilePathResolver.getPath(context, uri);
					getImageToView(path,viewid);
					
					
					break;
				case CAMERA_REQUEST_CODE:
					StringBuffer sDir = new StringBuffer();
	                if(SDCardUtils.isSDCardEnable())
	                {
	                	sDir.append(Environment.getExternalStorageDirectory()+"/MyPicture/");
	                }
	                else
	                {
	                	String dataPath = Environment.getRootDirectory().getPath();
	                	sDir.append(dataPath+"/MyPicture/");
	                }
	                File fileDir = new File(sDir.toString());
	                if(!fileDir.exists())
	                {
	                	fileDir.mkdirs();
	                }
	                // The camera result carries no path of its own, so the file is found again
	                // from the folder and IMAGE_FILE_NAME chosen when the capture started.
	                File tempFile = new File(fileDir, IMAGE_FILE_NAME);
	                
	                path = Uri.fromFile(tempFile).getPath();
	                getImageToView(path,viewid);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Compresses the picked file, then records the compressed path in the given row and shows the
	 * preview there, ready for uploading.
	 */
	private void getImageToView(String fromFile,View viewid) {
		// For a path ending in "IMG_1.jpg" this yields "IMG_1", which names the compressed copy.
		String FILE_NAME=FileUtils.getFileNameWithoutExtension(fromFile);
		System.out.println(">>>>>>>>>>>>>>>"+FILE_NAME);
		
		try {
			Bitmap bm=Bimp.revitionImageSize(fromFile);
			FileUtilForImage.saveBitmap(bm,FILE_NAME);
			
		} catch (Exception e) {
			// 读不出或压缩不了：不记录不存在的压缩文件
			e.printStackTrace();
			return;
		}			
		
		// 压缩后的图片路径
		final String newfromFile=Environment.getExternalStorageDirectory()+"/formats/" + FILE_NAME + ".JPEG";
		
        // The path follows the pattern external storage + "/formats/" + name + ".JPEG", so IMG_1
        // becomes .../formats/IMG_1.JPEG; this path, not the original, is what gets uploaded.
        final File tempFile = new File(newfromFile);
        Drawable drawable = Drawable.createFromPath(Uri.fromFile(tempFile).getPath());
        
        ImageView preview = (ImageView) viewid.findViewById(R.id.photo2);
        EditText photo1_e = (EditText) viewid.findViewById(R.id.photo1_e);
	    // The preview is only filled while it is still hidden, so each row takes
	    // one image and later picks are ignored.
		if (preview.getVisibility() == View.GONE)
		{
		   // photo1_e is the row's path field that postingimage reads when publishing.
		   photo1_e.setText(newfromFile);
	       preview.setImageDrawable(drawable);
	       preview.setVisibility(View.VISIBLE);
		}
			
	}	
	

	// 是否还有图片未上传完成
	private boolean ifempty()
	{
		// Example: count 1 with Url[0] null returns true; once the upload writes Url[0] it returns
		// false; with count 0 it returns false at once.
		for (int i = 0; i < count; i++)
		{
			if (Url[i] == null)
				return true;
		}
		return false;
	}

	/************************************** 发送照片 **************************************/
	private void postingimage(int size)
	{

		// Rows are handled one by one: start the row's upload if it has a path, block until its
		// slot is filled, then write the img markup into that row's html field.
		for (int i = 0; i < size ; i++)
		{
			// Counter and slots are reset for each row, so every row uses slot 0, and earlier
			// results are already kept in their own html fields.
			count = 0;
			for (int y = 0; y < Url.length; y++)
				Url[y] = null;
	
			EditText photo1_e = (EditText) editViews.get(i).findViewById(R.id.photo1_e);
			
			try
			{
				Map<String, String> params = new HashMap<String, String>(); // 参数
				JSONObject ClientKey = new JSONObject();
				ClientKey.put("appcode", "YOUR_APP_CODE");
				ClientKey.put("appsecret", "YOUR_APP_SECRET");
				ClientKey.put("typecode", "SYSTEM_IMAGE");
				String content = String.valueOf(ClientKey);
				// The upload request carries this JSON of app keys and type code as the form field
				// json, alongside the file.
				params.put("json", content);
				
				// A row without a picture leaves count at 0, so the wait below is skipped and
				// upload.get is not called for it.
				if (!TextUtils.isEmpty(photo1_e.getText()))
				{
					String filePath = photo1_e.getText().toString();
					String filename = FileUtils.getFileName(filePath);
					File uploadFile = new File(filePath);
					count++;
					FormFile formfile = new FormFile(filename, uploadFile,
							"Resource", null);
					loadImagesByExecutors(params, formfile, 0);

				}

				// 等待上传完成
				while (ifempty())
				{
					// get blocks until the latest submitted upload has finished; that task fills
					// its slot before it ends, so one pass normally ends the loop.
					upload.get();
				}

				// 组合图片html
				String image = "";
				for (int x = 0; x < count; x++)
				{
					image = image + "<img src=\"" + Url[x] + "\" />";
				}
				// Example: one address U gives <li><p><img src="U" /></p></li>; a row with no
				// picture gets <li><p></p></li>.
				image = "<li><p>" + image + "</p></li>";

				// 传给界面
				EditText public_html_edit = (EditText) editViews.get(i).findViewById(R.id.public_html);
				// Replaces whatever the field held, so publishing again does not stack image tags.
				public_html_edit.setText(image); // 发布文件的html
	            
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/************************************** 发送课表 **************************************/
	private void posting(String html)
	{
		try
		{
			String classid=null;
			// User type "2" publishes to the class stored for the user, type "3" to the spinner
			// choice; other types leave classid null.
			if (sp.getString("usertype", "").equals("2"))
			{
				//老师
				classid = sp.getString("classid", "");
			} else if (sp.getString("usertype", "").equals("3"))
			{
				classid = pcode_classid;
			}
			
			// Weekday and class code travel in the query string, while the page HTML goes in the
			// text form field.
			String url=getString(R.string.schoolfirst)+getString(R.string.course_release)+"&date="+week+"&classcode="+classid;
			L.i(url,html);	
			HttpURLTools httppost =new HttpURLTools(context);
			httppost.HttpPost(url, "text", html, new HttpURLTools.HttpPostCallback()
			{
				
				@Override
				public void HttpPost(String responseMsg)
				{
					L.i(responseMsg);
					// The compressed-picture folder is deleted as soon as any response arrives,
					// whatever its outcome.
					FileUtilForImage.deleteDir();
					
					// Brackets are stripped so that a response wrapped in a JSON array can be read
					// as a single object for its msg field.
					String values=responseMsg.replace("[", "").replace("]", "");
					String msg=JSONUtils.getString(values, "msg", "");
					if (msg.equals("success"))
					{
						// Every branch closes the progress dialog and re-enables the transform
						// button that the publish click disabled.
						mDialog.cancel();
						p_transform.setClickable(true);
						new AlertDialog.Builder(context).setTitle("课程发布成功")
								.setNeutralButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setClass(context, FirstActivity.class);
										intent.putExtra("CurrentTab", "0");
										CourseReleaseActivity.this.startActivity(intent);
										finish();
										dialog.cancel();
									}
								}).show();

					}
					else if (values.equals("pasttime"))
					{
						// This branch runs only when the whole stripped response equals
						// "pasttime", not its msg field.
						mDialog.cancel();
						p_transform.setClickable(true);
						DisplayToast("服务器连接超时！请稍后再试");
					} else
					{
						mDialog.cancel();
						p_transform.setClickable(true);
						DisplayToast("课程发布失败！");
					}
					
					
				}
			});
			
		} catch (Exception e)
		{
			L.e(e.toString());
		}
	}

	/**
	 * Submits one multipart upload of formfile to the picture server and keeps its Future in
	 * upload, replacing the previous one; i chooses which Url slot the result fills.
	 */
	private void loadImagesByExecutors(final Map<String, String> params,final FormFile formfile,final int i)
	{
		upload = service.submit(new Runnable()
		{
			public void run()
			{
				String urlPath = getString(R.string.resourcefirst) + getString(R.string.update_image);
				String responseMsg;
				try
				{
					responseMsg = SocketHttpRequester.post(urlPath, params, formfile);
					// The upload runs on the pool thread and writes its response into the shared
					// array. postingimage waits on this task's Future and then reads that slot.
					Url[i] = responseMsg;  // 图片服务器地址

				} catch (Exception e)
				{
					// A failed upload fills the slot with an empty address, so the wait ends.
					Url[i] = "";
					e.printStackTrace();
				}	
				
			}
		});

	}

	/************************************** 初始化控件 **************************************/
	private void initWedget()
	{
		/** 第一页 */
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		public_text= (TextView) findViewById(R.id.public_text);
		p_transform = (TextView) findViewById(R.id.transform);

		p_title.setText("发布课程");
		public_text.setText("本\n周\n课\n程");
		p_transform.setText("");

		// pubilc_add is the editor panel and pubilc_choose the day chooser; the day buttons and
		// the top back button toggle between them.
		pubilc_add = (RelativeLayout) findViewById(R.id.pubilc_add);
		pubilc_choose = (RelativeLayout) findViewById(R.id.pubilc_choose);
		
		p_back.setOnClickListener(l);
		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		
		public_monday=(Button)findViewById(R.id.public_monday);
		public_tuesday=(Button)findViewById(R.id.public_tuesday);
		public_wednesday=(Button)findViewById(R.id.public_wednesday);
		public_thursday=(Button)findViewById(R.id.public_thursday);
		public_friday=(Button)findViewById(R.id.public_friday);
		
		public_monday.setText("编辑周一课程");
		public_tuesday.setText("编辑周二课程");
		public_wednesday.setText("编辑周三课程");
		public_thursday.setText("编辑周四课程");
		public_friday.setText("编辑周五课程");
		
		btnAdd = (Button) findViewById(R.id.btn_add);

		public_monday.setOnClickListener(l);
		public_tuesday.setOnClickListener(l);
		public_wednesday.setOnClickListener(l);
		public_thursday.setOnClickListener(l);
		public_friday.setOnClickListener(l);

		btnAdd.setOnClickListener(l);
		p_transform.setOnClickListener(l);
	}

	/************************************** 动态添加View **************************************/
	private void addView()
	{
		// Inflates one item row, then appends it both to the list layout and to editViews.
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.public_edit_item, null);
		Button btnDel = (Button) view.findViewById(R.id.btn_del);
		
		EditText public_title=(EditText)view.findViewById(R.id.public_title);
		EditText public_body=(EditText)view.findViewById(R.id.public_body);
		EditText public_html=(EditText)view.findViewById(R.id.public_html);
		EditText photo1_e=(EditText)view.findViewById(R.id.photo1_e); // 路径
		
		/** 图片 */
		ImageView photo1 = (ImageView) view.findViewById(R.id.photo1); // 添加图片
		ImageView photo2 = (ImageView) view.findViewById(R.id.photo2); // 显示图片
		
		// The row view is stored as the tag of its add-picture image and its delete button, so the
		// shared listener knows which row was tapped.
		photo1.setTag(view);
		photo1.setOnClickListener(l);

		btnDel.setTag(view);
		btnDel.setOnClickListener(l);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(view, lp);
		editViews.add(view);
	}

	/************************************** 退出程序 **************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The hardware back key ignores ifsecond: if more than 2000 ms have passed since
			// mExitTime it clears the compressed-picture folder, opens tab 0 of FirstActivity and
			// finishes; a press within 2000 ms calls isExit instead.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{

				// 删除压缩缓存文件夹
				FileUtilForImage.deleteDir();
				
				Intent intent = new Intent();
				intent.setClass(context, FirstActivity.class);
				intent.putExtra("CurrentTab", "0");
				startActivity(intent);
				finish();

				mExitTime = System.currentTimeMillis();
			} else
			{
				this.isExit();
			}
			// The back key is consumed here; every other key goes to the default handling.
			flag = true;
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/************************************** 动态删除View **************************************/
	private void removeView(View view)
	{
		// Removing from both keeps the visible rows and editViews matching, which decides what
		// gets saved and published.
		this.linearLayout.removeView(view);
		this.editViews.remove(view);
	}

	/**
	 * One listener serves the top bar, the day buttons, the add button and each row's picture and
	 * delete controls, told apart by view id.
	 */
	class BtnLisener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Only row controls carry a tag; for the others view is null and goes unused.
			View view = (View) v.getTag();
			switch (v.getId())
			{
			case R.id.btn_add:
				CourseReleaseActivity.this.addView();
				break;
			case R.id.public_monday:
				// An administrator without a chosen class stays on the chooser; anyone else opens
				// the editor for that day, with the transform button showing the publish text.
				if (pcode_classid.equals("")
						&& (SPUtils.get("userdata", context, "usertype", "").equals("3")))
				{
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				} else
				{
					pubilc_add.setVisibility(View.VISIBLE); // 显示添加界面
					pubilc_choose.setVisibility(View.GONE);
					week="monday";
					ifsecond=true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_tuesday:
				if (pcode_classid.equals("")
						&& (SPUtils.get("userdata", context, "usertype", "").equals("3")))
				{
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				} else
				{
					pubilc_add.setVisibility(View.VISIBLE); // 显示添加界面
					pubilc_choose.setVisibility(View.GONE);
					week="tuesday";
					ifsecond=true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_wednesday:
				if (pcode_classid.equals("")
						&& (SPUtils.get("userdata", context, "usertype", "").equals("3")))
				{
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				} else
				{
					pubilc_add.setVisibility(View.VISIBLE); // 显示添加界面
					pubilc_choose.setVisibility(View.GONE);
					week="wednesday";
					ifsecond=true;
					p_transform.setText("发布");
				}
				break;
			case R.id.public_thursday:
				if (pcode_classid.equals("")
						&& (SPUtils.get("userdata", context, "usertype", "").equals("3")))
				{
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				} else
				{
					pubilc_add.setVisibility(View.VISIBLE); // 显示添加界面
					pubilc_choose.setVisibility(View.GONE);
					week="thursday";
					p_transform.setText("发布");
					ifsecond=true;
				}
				break;
			case R.id.public_friday:
				if (pcode_classid.equals("")
						&& (SPUtils.get("userdata", context, "usertype", "").equals("3")))
				{
					DisplayToast("您为学校管理员，请选择要要发布的班级");
				} else
				{
					pubilc_add.setVisibility(View.VISIBLE); // 显示添加界面
					pubilc_choose.setVisibility(View.GONE);
					week="friday";
					p_transform.setText("发布");
					ifsecond=true;
				}
				break;
			// 加载图片
			case R.id.photo1:
				// viewid remembers the row so that onActivityResult can place the picture there.
				viewid = view;
				showDialog();
				break;
			case R.id.btn_del:
				CourseReleaseActivity.this.removeView(view);
				break;
			// 顶部-退出
			case R.id.back:
				try
				{
					// The first back press from the editor returns to the day chooser, where the
					// items and their pictures stay. A back press from the chooser opens tab 0 of
					// FirstActivity and finishes this activity.
					if(ifsecond)
					{
						ifsecond=false;
						pubilc_add.setVisibility(View.GONE);
						pubilc_choose.setVisibility(View.VISIBLE);
						p_transform.setText("");
					}
					else
					{
						// 删除压缩缓存文件夹
						FileUtilForImage.deleteDir();
						p_back.setClickable(false);
						Intent intent = new Intent();
						intent.setClass(context,
								FirstActivity.class);
						intent.putExtra("CurrentTab", "0");
						startActivity(intent);
						finish();
					}
					
				} catch (Exception e)
				{
					L.e(e.toString());
				}
				break;
			// 顶部-发送
			case R.id.transform:
				mDialog = new ProgressDialog(context);
				mDialog.setMessage("正在发送消息，请稍后...");
				mDialog.show();
				// Stays disabled until the server answers, so a second tap cannot start another
				// publish.
				p_transform.setClickable(false);
				
				/** 提交图片 */
				postingimage(editViews.size());
				
				// postingimage returns only after each row's upload has ended, so the html fields
				// read below already hold the img markup.
				String html="";
				String itemHtml="";
				for(int i=0;i<editViews.size();i++)
				{
					EditText public_title=(EditText)editViews.get(i).findViewById(R.id.public_title);
					EditText public_body=(EditText)editViews.get(i).findViewById(R.id.public_body);
					EditText public_html=(EditText)editViews.get(i).findViewById(R.id.public_html);
					// Title and body are HTML-escaped, so "A&B" becomes "A&amp;B", while the html
					// field is appended as is because it holds markup built by postingimage.
					itemHtml="<li><h5>"+TextUtils.htmlEncode(public_title.getText().toString())+"</h5></li><li><p>"+TextUtils.htmlEncode(public_body.getText().toString())+"</p></li>"+public_html.getText().toString();
					html=html+itemHtml;
				}
				// The result is <ul class="publishtext"> followed by each row's title li, body li
				// and image li, in row order.
				html="<ul class=\"publishtext\">"+html+"</ul>";
				posting(html);
				break;
			}
		}

	}

}
