/*
 * Shows the playback history stored in the t_videolog table as a swipeable list, and every exit
 * from it leads to VideoWebViewActivity. init reads the non-blank rows into list items for a
 * PublicAdapter. A tap looks up that title's URL and opens it. A swipe in either direction blanks
 * that title's rows, then calls init again to rebuild the list. Each step opens its own DBManager
 * and closes it afterwards, reusing the shared dbm and db fields.
 */
package com.example.qzqcapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.database.DBManager;
import com.example.mode.PublicAdapter;
import com.example.mode.PublicListItem;
import com.example.mode.SlideCutListView;
import com.example.util.DbUtil;
import com.example.util.L;

import java.util.ArrayList;
import java.util.List;

public class History extends ActivitySupport implements SlideCutListView.RemoveListener {

	/**
	 * Scratch fields overwritten for each row read in init; after the loop they hold the last
	 * row's title and time.
	 */
	private String mHisvideo = null;
	private String mHistime = null;
	private DBManager dbm;
	private SQLiteDatabase db;
	private TextView p_back, p_title;
	private PublicAdapter myAdapter;
	private SlideCutListView slideCutListView;
	/**
	 * The intent that launched this screen, reused on a tap so its other extras travel on to the
	 * player along with urlStr.
	 */
	private Intent mIntent = null;

	@Override
	public void onPause() {
		// Leaving this screen in any way ends it, so coming back always runs onCreate and the
		// query again.
		finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_adapter);

		mIntent = getIntent();
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_title.setText("播放记录");
		init();
		p_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = getString(R.string.videofirst)
							+ getString(R.string.video_home)
							+ sp.getString("openid", "");
					Intent in = new Intent();
					// Stops a second tap from starting a second activity before finish takes
					// effect.
					p_back.setClickable(false);
					in.setClass(History.this, VideoWebViewActivity.class);
					in.putExtra("urlStr", url);
					startActivity(in);
					finish();
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime and sp come from the superclass; a back press more than 2000 ms after the
			// last recorded one goes to the home page, while a quicker second press calls isExit
			// instead.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {

				String url = getString(R.string.videofirst)
						+ getString(R.string.video_home)
						+ sp.getString("openid", "");
				Intent in = new Intent();
				in.setClass(this, VideoWebViewActivity.class);

				in.putExtra("urlStr", url);
				startActivity(in);
				finish();
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	private void init() {
		slideCutListView = (SlideCutListView) findViewById(R.id.slideCutListView);
		slideCutListView.setRemoveListener(this);
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<PublicListItem> list = new ArrayList<PublicListItem>();
		// Any query failure is swallowed, leaving the list with the rows read before it, possibly
		// none.
		try {
			// The comparison is on text, and the blank string sorts below "0", so rows cleared by
			// removeItem drop out of the list.
			String sql = "select *  from t_videolog where videoid>\"0\"";
			Cursor cursor = db.rawQuery(sql, null);
			L.i(String.valueOf(cursor.getCount()));
			while (cursor.moveToNext()) {
				mHisvideo = cursor.getString(cursor
						.getColumnIndex("videotitle"));
				mHistime = cursor.getString(cursor
						.getColumnIndex("createtime"));
				list.add(new PublicListItem("video", "", mHisvideo, mHistime, "1"));
			}
			cursor.close();
		} catch (Exception e) {
		}
		// The adapter holds only the copied items, so the list's handle is closed here.
		dbm.closeDatabase();
		db.close();
		myAdapter = new PublicAdapter(this, list);
		myAdapter.notifyDataSetChanged();
		slideCutListView.setAdapter(myAdapter);

		slideCutListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {

						PublicListItem item = (PublicListItem) adapterView
								.getItemAtPosition(position);
						// The item's name is the title passed in init, which is the only key used
						// to find the row again.
						String title = item.getName();

						dbm = new DBManager(History.this);
						dbm.openDatabase();
						db = dbm.getDatabase();
						try {
							String sql = "select * from t_videolog where videotitle=?";
							Cursor cursor = db.rawQuery(sql, new String[] { title });
							L.i(String.valueOf(cursor.getCount()));
							// If several rows share the title, the last row's URL wins because
							// each putExtra overwrites; with no match, urlStr keeps whatever the
							// launching intent carried.
							while (cursor.moveToNext()) {
								String url = cursor.getString(cursor
										.getColumnIndex("videurl"));
								mIntent.putExtra("urlStr", url);
							}
							cursor.close();
						} catch (Exception e) {
						}
						dbm.closeDatabase();
						db.close();
						mIntent.setClass(History.this,
								VideoWebViewActivity.class);
						startActivity(mIntent);
						finish();
					}
				});
	}

	@Override
	public void removeItem(SlideCutListView.RemoveDirection direction, int position) {
		// Read before the database changes, since init afterwards replaces the adapter and its
		// positions.
		String name = myAdapter.getItemNameAtPosition(position);
		switch (direction) {
		// LEFT below runs the same steps, so the swipe direction does not change the result.
		case RIGHT:
			dbm = new DBManager(this);
			dbm.openDatabase();
			db = dbm.getDatabase();
			try {
				String sql = "select * from  t_videolog  where videotitle=?";
				Cursor cursor = db.rawQuery(sql, new String[] { name });
				L.i(String.valueOf(cursor.getCount()));
				while (cursor.moveToNext()) {
					String videotitle = cursor.getString(cursor
							.getColumnIndex("videotitle"));
					// The row is blanked rather than deleted; its empty videoid is what keeps it
					// out of the query in init.
					ContentValues cv = new ContentValues();
					cv.put("videoid", "");
					cv.put("videotitle", "");
					cv.put("videurl", "");
					cv.put("createtime", "");
					DbUtil.update(context, "t_videolog", cv, "videotitle=?",
							new String[] { videotitle });
				}
				cursor.close();
			} catch (Exception e) {
			}
			dbm.closeDatabase();
			db.close();
			// Rebuilds the list from the database so the cleared title disappears; this also
			// creates a new adapter and registers the listeners again.
			init();
			break;
		case LEFT:
			dbm = new DBManager(this);
			dbm.openDatabase();
			db = dbm.getDatabase();
			try {
				String sql = "select * from  t_videolog  where videotitle=?";
				Cursor cursor = db.rawQuery(sql, new String[] { name });
				L.i(String.valueOf(cursor.getCount()));
				while (cursor.moveToNext()) {
					String videotitle = cursor.getString(cursor
							.getColumnIndex("videotitle"));
					ContentValues cv = new ContentValues();
					cv.put("videoid", "");
					cv.put("videotitle", "");
					cv.put("videurl", "");
					cv.put("createtime", "");
					DbUtil.update(context, "t_videolog", cv, "videotitle=?",
							new String[] { videotitle });
				}
				cursor.close();
			} catch (Exception e) {
			}
			dbm.closeDatabase();
			db.close();
			init();
			break;
		default:
			break;
		}
	}

}
