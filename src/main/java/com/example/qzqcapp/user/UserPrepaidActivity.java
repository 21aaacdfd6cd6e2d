/*
 * Shows the account top-up screen: onCreate inflates a title-less layout, then initSettings wires
 * three purchase buttons and a back label and loads a face image from external storage if one is
 * there. Each purchase button builds a web address from string resources plus the stored openid,
 * passes it with a screen title to OtherWebViewActivity, then finishes this screen. The back label
 * and the back key both return to FirstActivity with the CurrentTab extra set to "4". The key only
 * does so when more than 2000 ms have passed since mExitTime.
 */
package com.example.qzqcapp.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.OtherWebViewActivity;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.L;

import java.io.File;

/***
 * 
* @ClassName: UserPrepaidActivity
* @Description: 账户充值页面
*
 */
public class UserPrepaidActivity extends ActivitySupport implements OnClickListener{
	private TextView p_back;
	private TextView p_title;
	private TextView p_transform;
	private ImageView usericon;
	private Button prepaid_time;
	private Button prepaid_card;
	private Button prepaid_money;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*---window Type 无标题 ---*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_prepaid); // 该语句要放在设置标题属性语句的后面
		// initSettings must run after setContentView because every findViewById call in it needs
		// the inflated layout.
		initSettings();
	}
	@Override
	public void onPause()
	{
		// Finishing on every pause removes this screen from the back stack as soon as any other
		// activity covers it, including the web view it starts.
		this.finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}
	/**拦截系统返回键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed by returning true; every other key goes to the
		// superclass.
		boolean flag = false;
		  if(keyCode == KeyEvent.KEYCODE_BACK) {
				// Example: with mExitTime at 0 the first press is far past 2000 ms, so it opens
				// tab "4" and records the press time; a second press within 2000 ms calls isExit()
				// instead.
				if((System.currentTimeMillis() - mExitTime) > 2000){
					Intent intent = new Intent();
					intent.setClass(context, FirstActivity.class);
					intent.putExtra("CurrentTab", "4");
					startActivity(intent);
					this.finish();
					mExitTime = System.currentTimeMillis();
				} else {
					isExit();
				}
				flag = true;
          } else {
					flag = super.onKeyDown(keyCode, event);
          }
				return flag;
	}
	private void initSettings() {
		
		p_back  = (TextView)findViewById(R.id.back);
		p_title  = (TextView)findViewById(R.id.title);
		p_transform  = (TextView)findViewById(R.id.transform);

		
		prepaid_time  = (Button)findViewById(R.id.prepaid_time);
		prepaid_card  = (Button)findViewById(R.id.prepaid_card);
		prepaid_money  = (Button)findViewById(R.id.prepaid_money);
		prepaid_time.setOnClickListener(this);
		prepaid_card.setOnClickListener(this);
		prepaid_money.setOnClickListener(this);
		
		
		usericon = (ImageView) this.findViewById(R.id.usericon);
		// The face image is read from a fixed file name in the root of external storage; when the
		// file is absent the layout's default image stays.
		File tempFile = new File(Environment.getExternalStorageDirectory() + "/faceImage.jpg");
		if (tempFile.exists()) {
			usericon.setImageDrawable(Drawable
					.createFromPath(Uri.fromFile(tempFile).getPath()));
		} 
		
		p_title.setText("账户充值");
		
		p_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// Disabling the label first stops a quick second tap from starting
					// FirstActivity twice.
					p_back.setClickable(false);
					Intent  intent = new Intent();
					intent.setClass(context, FirstActivity.class);
					intent.putExtra("CurrentTab", "4");
					startActivity(intent);
					UserPrepaidActivity.this.finish();
				}catch (Exception e) {
					L.e(e.toString());
				}
				
			}
		});

		
	}
	@Override
	public void onClick(View v) {
		String url = null;
		Intent in = new Intent();
		switch (v.getId()) {
		case R.id.prepaid_time:
			// Only the time-package address wraps the openid in single quotes; the card and
			// balance addresses append it bare.
			url = getString(R.string.videofirst)+getString(R.string.video_prepaid_time)+"'"+sp.getString("openid", "")+"'";
			in.setClass(this, OtherWebViewActivity.class);
			in.putExtra("urlStr", url);
			in.putExtra("title", "包时服务购买");
			startActivity(in);
			finish();
			break;
		case R.id.prepaid_card:
			url = getString(R.string.videofirst)+getString(R.string.video_prepaid_card)+sp.getString("openid", "");
			in.setClass(this, OtherWebViewActivity.class);
			in.putExtra("urlStr", url);
			in.putExtra("title", "点卡兑换");
			startActivity(in);
			finish();
			break;
		case R.id.prepaid_money:
			url = getString(R.string.videofirst)+getString(R.string.video_prepaid_money)+sp.getString("openid", "");
			in.setClass(this, OtherWebViewActivity.class);
			in.putExtra("urlStr", url);
			in.putExtra("title", "账户余额充值");
			startActivity(in);
			finish();
			break;
		// Clicks from any other view build nothing and leave the screen open.
		default:
			break;
		}
		
	}
}
