/*
 * Shows one table of locally stored notices as a swipe-to-remove list and, on a tap, as a detail
 * pane, with comment and read-list actions for class and school notices. The table name and title
 * come from the launching intent. onCreate wires the header and comment buttons by title, then
 * init() loads the list from the database, newest first, and installs the item click handler. A
 * tap fills the detail pane, stores the item's msgid in a field that the comment and read-list
 * handlers later send, sets the row's status to 1 and reloads the list. The boolean ifsecond
 * records which pane is showing, and both the back button and the back key check it before
 * deciding where to go.
 */
package com.example.qzqcapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.database.DBManager;
import com.example.mode.PublicAdapter;
import com.example.mode.PublicListItem;
import com.example.mode.SlideCutListView;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.DbUtil;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the list's RemoveListener in init(), so swipe gestures on the list arrive in
 * removeItem.
 */
public class Info extends ActivitySupport  implements SlideCutListView.RemoveListener   {

    /**
     * Static, so it is shared by every Info instance. Each onCreate overwrites it from the
     * "tablename" extra, and every query and update here concatenates it into the SQL.
     */
    private static String  tablename;
    private TextView p_back;
    private TextView p_title;
    private TextView p_transform;
    private LinearLayout comments;
    private EditText comments_edit;
    private Button comments_send;
    private SlideCutListView slideCutListView;
    private  TextView  datails_title;
    private  TextView  datails_body;
    private  TextView  datails_time;
    private  LinearLayout adapter_list;
    private  RelativeLayout adapter_details;
    private  PublicAdapter  myAdapter;
    /**
     * Holds the launching intent itself. It is later retargeted with setClass and reused to start
     * FirstActivity or ReadedActivity, so its original extras such as "tablename" travel along
     * unless overwritten, as "title" is for ReadedActivity.
     */
    private   Intent   mIntent = null;
    /**
     * msgid of the notice open in the detail pane. It is set by the item click and read by the
     * comment send and read-list handlers, so it is null until the first tap.
     */
    private   String   msgid= null;
    /**
     * Key built from a prefix plus msgid. The read-list response is stored under it in sp, and it
     * is passed to ReadedActivity as the "messageid" extra.
     */
    private   String   messageid= null;
    /**
     * True while the detail pane replaces the list. It is set at the end of an item click and
     * cleared by the back button.
     */
    private  boolean ifsecond= false;
    /**
     * Reassigned by init() and by removeItem, each of which opens and closes its own handle before
     * returning.
     */
    private DBManager dbm;
    private SQLiteDatabase db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_adapter);
        mIntent= this.getIntent();
         tablename = this.getIntent().getStringExtra("tablename");
        p_back=(TextView) findViewById(R.id.back);
        p_title=(TextView) findViewById(R.id.title);
        p_transform=(TextView) findViewById(R.id.transform);
        comments=(LinearLayout) findViewById(R.id.comments);
        comments_edit=(EditText) findViewById(R.id.comments_edit);
        comments_send=(Button) findViewById(R.id.comments_send);
        datails_title=(TextView) findViewById(R.id.datails_title);
        datails_body=(TextView) findViewById(R.id.datails_body);
        datails_time=(TextView) findViewById(R.id.datails_time);
        adapter_list=(LinearLayout) findViewById(R.id.adapter_list);
        adapter_details=(RelativeLayout)findViewById(R.id.adapter_details);
        p_title.setText(getIntent().getStringExtra("title"));
        // The "title" extra picks the mode. Only "班级通知" and "园所公告" get a comment send handler, and
        // in all three branches the comment bar starts hidden until an item is opened.
        if (getIntent().getStringExtra("title").equals("班级通知")) {
            comments.setVisibility(View.GONE);
            /**
             * 班级评论
             */
            comments_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The comment is posted as a JSON body holding the openid from sp, the
                        // open notice's msgid as classnoticeid, and the typed text.
                        String url1 = getString(R.string.schoolfirst) + getString(R.string.class_inform_comment);
                        JSONObject ClientKey = new JSONObject();
                        ClientKey.put("openid", sp.getString("openid", ""));
                        ClientKey.put("classnoticeid", msgid);
                        ClientKey.put("content", comments_edit.getText().toString());
                        String content= String.valueOf(ClientKey);

                        HttpURLTools httppost = new HttpURLTools(Info.this);
                        httppost.HttpPost(url1, "json", content, new HttpURLTools.HttpPostCallback() {

                                    @Override
                                    public void HttpPost(String responseMsg) {
                                        // Brackets are stripped so that an array reply parses as
                                        // one object; for example [{"msg":"success"}] becomes
                                        // {"msg":"success"}. Any msg other than "success" or
                                        // "error" gets no feedback.
                                        String msg = JSONUtils.getString(responseMsg.replace("[", "")
                                                        .replace("]", ""), "msg", "");
                                        if (msg.equals("success")) {
                                            DisplayToast("回帖成功！");
                                            comments_edit.setText("");
                                            // On success the text is cleared, the soft keyboard is
                                            // hidden through the edit box's window token, and the
                                            // comment bar is hidden again. Another comment needs
                                            // the notice to be reopened from the list.
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(comments_edit.getWindowToken(), 0);
                                            comments.setVisibility(View.GONE);
                                        } else if (msg.equals("error")) {
                                            DisplayToast("回帖失败！请重试");
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {

                        L.e(e.toString());
                    }

                }

            });

        }else if (getIntent().getStringExtra("title").equals("园所公告")){
            comments.setVisibility(View.GONE);
            comments_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same flow as the class branch, but it posts to school_inform_comment,
                        // sends the id as schoolnoticeid and also logs the raw response.
                        String url2 = getString(R.string.schoolfirst) + getString(R.string.school_inform_comment);
                        JSONObject ClientKey = new JSONObject();
                        ClientKey.put("openid", sp.getString("openid", ""));
                        ClientKey.put("schoolnoticeid", msgid);
                        ClientKey.put("content", comments_edit.getText().toString());
                        String content=String.valueOf(ClientKey);

                        HttpURLTools httppost = new HttpURLTools(Info.this);
                        httppost.HttpPost(url2, "json", content, new HttpURLTools.HttpPostCallback() {

                                    @Override
                                    public void HttpPost(String responseMsg) {
                                        L.i(responseMsg);
                                        String msg = JSONUtils.getString(responseMsg.replace("[", "")
                                                        .replace("]", ""), "msg", "");
                                        if (msg.equals("success")) {
                                            DisplayToast("回帖成功！");
                                            comments_edit.setText("");
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(comments_edit.getWindowToken(), 0);
                                            comments.setVisibility(View.GONE);
                                        } else if (msg.equals("error")) {
                                            DisplayToast("回帖失败！请重试");
                                        }
                                    }
                                }
                        );


                    } catch (Exception e) {

                        L.e(e.toString());
                    }
                }
            });
        }else{
            comments.setVisibility(View.GONE);
        }

        p_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // With details open, back only swaps the panes and clears the read-list label.
                    // The list is not reloaded here, because the item click already did that.
                    if(ifsecond == true){
                    ifsecond =false;
                        p_transform.setText("");
                    adapter_list.setVisibility(View.VISIBLE);
                    adapter_details.setVisibility(View.GONE);
                }
                else{
                        // The button is disabled before leaving so that a second tap cannot start
                        // FirstActivity twice. The reused intent asks for tab "0".
                        p_back.setClickable(false);
                    mIntent.setClass(Info.this,FirstActivity.class);
                    mIntent.putExtra("CurrentTab", "0");
                    startActivity(mIntent);
                    finish();
                     }
                } catch (Exception e) {
                    L.e(e.toString());
                }
            }
        });


        // init() must run after the view lookups above, because the click handler it installs
        // writes to those fields.
        init();
    }
    /****
     * 再按一次退出
     * 通过记录时间的方式来实现
     ***/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the detail pane open, back returns to the list as the back button does. Otherwise
            // a back press more than 2000 ms after mExitTime leaves for FirstActivity and records
            // the time. A second press within 2000 ms goes to isExit() instead.
            if (ifsecond) {
                p_back.performClick();
            } else if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mIntent.setClass(Info.this,FirstActivity.class);
                mIntent.putExtra("CurrentTab", "0");
                startActivity(mIntent);
                finish();
                mExitTime = System.currentTimeMillis();
            } else {
                isExit();
            }
        } else {
            // Keys other than back get the default handling. The back key itself always returns
            // true, which consumes the event.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Opens the database, copies every listed row of tablename into PublicListItem objects, closes
     * the handle and installs a fresh adapter and click listener. Calling it again after a tap or
     * a swipe therefore rebuilds the whole list from disk.
     */
    private void init() {
        slideCutListView = (SlideCutListView) findViewById(R.id.slideCutListView);
        slideCutListView.setRemoveListener(this);
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        List<PublicListItem> list = new ArrayList<PublicListItem>();
        try {
            // Only rows whose msgid compares greater than "0" are listed, newest createtime first.
            // removeItem blanks rows rather than deleting them, and this filter is the only
            // condition on which rows appear.
            String sql = "select *  from  " + tablename + "  where msgid>\"0\" order by createtime desc";
            Cursor cursor = db.rawQuery(sql, null);
            L.i(String.valueOf(cursor.getCount()));
            while (cursor.moveToNext()) {
                String msgid = cursor.getString(cursor.getColumnIndex("msgid"));
                String msgtitle = cursor.getString(cursor.getColumnIndex("msgtitle"));
                // The fourth column is read as raw bytes and decoded as UTF-8 for the time text.
                // The detail view instead reads createtime by name as a string.
                byte[] b = cursor.getBlob(3);
                String createtime = new String(b, "utf-8");//中文
                String status = Integer.toString(cursor.getInt(cursor.getColumnIndex("status")));
                // status is an integer column, but it is handed to the item as its decimal string,
                // so 0 becomes "0".
                list.add(new PublicListItem("notice", msgid, msgtitle, createtime, status));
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
        // Each init() call replaces both the adapter and this listener.
        slideCutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

             @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item's msgid is the key for the detail lookup. The row is read again
                // because PublicListItem is built without the message text.
                String itemmsgid = ((PublicListItem) parent.getItemAtPosition(position)).getMsgid();
                // A fresh database handle is opened for each click. It is kept in locals, so the
                // init() call below cannot replace it, and it is closed at the end of this handler.
                DBManager dbm = new DBManager(Info.this);
                dbm.openDatabase();
                SQLiteDatabase db = dbm.getDatabase();
                try {
                    String sql = "select * from  " + tablename + "  where msgid=?";
                    Cursor cursor = db.rawQuery(sql, new String[] {itemmsgid});
                    L.i(String.valueOf(cursor.getCount()));
                    while (cursor.moveToNext()) {
                        String msgtitle = cursor.getString(cursor.getColumnIndex("msgtitle"));
                        String msgtext = cursor.getString(cursor.getColumnIndex("msgtext"));
                        String createtime = cursor.getString(cursor.getColumnIndex("createtime"));
                        datails_title.setText(msgtitle);
                        datails_body.setText(msgtext);
                        datails_time.setText(createtime);
                        // Storing msgid in the field here is what the comment send and read-list
                        // handlers depend on.
                        msgid=itemmsgid;
                            if (getIntent().getStringExtra("title").equals("班级通知")) {
                                comments.setVisibility(View.VISIBLE);

                                // Only usertype "2" or "3" gets the read-list label and its click
                                // handler in the header.
                                if (sp.getString("usertype", "").equals("2") || sp.getString("usertype", "").equals("3")) {
                                    p_transform.setText("查看已阅");
                                    p_transform.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                           // Stays disabled until the read-list response arrives
                                           // (or the no-friend-list toast), which prevents
                                           // duplicate requests.
                                           p_transform.setClickable(false);

                                           // The read list is requested only once the
                                           // "firstloadfirend" flag in sp is true. Otherwise the
                                           // label is re-enabled at once and a toast is shown
                                           // instead.
                                           if(sp.getBoolean("firstloadfirend", false)){
                                               try {
                                                   String url1 = getString(R.string.schoolfirst) + getString(R.string.class_inform_readed);
                                                   // Unlike the comment post, the second argument here
                                                   // is "classnoticeid" with the bare msgid, not "json"
                                                   // with a JSON object.
                                                   String content="" + msgid;
                                                       HttpURLTools httppost = new HttpURLTools(Info.this);
                                                       httppost.HttpPost(url1, "classnoticeid", content, new HttpURLTools.HttpPostCallback() {
                                                           @Override
                                                           public void HttpPost(String responseMsg) {
                                                               L.i("responseMsg", responseMsg);
                                                               /**
                                                                *
                                                                *内容没处理
                                                                **/
                                                               messageid = "classmessage" + msgid;
                                                               // The raw response is saved under "classmessage"
                                                               // plus the msgid, for example "classmessage42" for
                                                               // msgid 42. ReadedActivity is given only that key
                                                               // through the reused intent.
                                                               sp.edit().putString(messageid, responseMsg).commit();
                                                               p_transform.setClickable(true);
                                                               mIntent.setClass(Info.this, ReadedActivity.class);
                                                               mIntent.putExtra("title", "班级通知");
                                                               mIntent.putExtra("messageid", messageid);
                                                               startActivity(mIntent);
                                                           }
                                                          }
                                                       );
                                               } catch (Exception e) {
                                                   L.e(e.toString());
                                               }
                                           }else{
                                               p_transform.setClickable(true);
                                               DisplayToast("您还没有获取好友列表，请获取后在进入");
                                           }
                                        }
                                     });

                                  }
                                // A row still at status 0 triggers an empty-content post to the
                                // same comment endpoint, and its response is only logged. The
                                // status update further down keeps later opens of that row from
                                // repeating it.
                                int status = cursor.getInt(cursor.getColumnIndex("status"));
                                if (status == 0) {
                                    try {
                                        String url1 = getString(R.string.schoolfirst) + getString(R.string.class_inform_comment);
                                        JSONObject ClientKey = new JSONObject();
                                        ClientKey.put("openid", sp.getString("openid", ""));
                                        ClientKey.put("classnoticeid", msgid);
                                        ClientKey.put("content", "");
                                        String content= String.valueOf(ClientKey);
                                                HttpURLTools httppost = new HttpURLTools(Info.this);
                                                httppost.HttpPost(url1, "json", content, new HttpURLTools.HttpPostCallback() {
                                                @Override
                                                public void HttpPost(String responseMsg) {
                                                    L.i("responseMsg", responseMsg);
                                                 }
                                                }
                                        );
                                    } catch (Exception e) {

                                        L.e(e.toString());
                                    }
                                    }
                                }else if (getIntent().getStringExtra("title").equals("园所公告")){
                                 // Mirror of the class branch, with the school endpoints, the
                                 // schoolnoticeid key and the "schoolmessage" prefix.
                                 comments.setVisibility(View.VISIBLE);

                                 if(sp.getString("usertype", "").equals("2")||sp.getString("usertype", "").equals("3") ){
                                     p_transform.setText("查看已阅");
                                       p_transform.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                             // As in the class branch, the label stays disabled
                                             // until the response or the toast branch re-enables
                                             // it.
                                             p_transform.setClickable(false);

                                             if(sp.getBoolean("firstloadfirend", false)){
                                                     try {
                                                         String url2 = getString(R.string.schoolfirst) + getString(R.string.school_inform_readed);
                                                         String content="" + msgid;
                                                         L.i(url2,content);
                                                        HttpURLTools httppost = new HttpURLTools(Info.this);
                                                        httppost.HttpPost(url2, "schoolnoticeid", content, new HttpURLTools.HttpPostCallback() {
                                                            @Override
                                                            public void HttpPost(String responseMsg) {
                                                                L.i("responseMsg", responseMsg);
                                                                    /**
                                                                     *
                                                                     *内容没处理
                                                                     **/
                                                                messageid = "schoolmessage" + msgid;
                                                                sp.edit().putString(messageid, responseMsg).commit();
                                                                p_transform.setClickable(true);
                                                                mIntent.setClass(context, ReadedActivity.class);
                                                                mIntent.putExtra("title", "园所公告");
                                                                mIntent.putExtra("messageid", messageid);
                                                                startActivity(mIntent);
                                                            }
                                                         }
                                                        );
                                                }catch (Exception e) {
                                                        L.e(e.toString());
                                                    }
                                               }else{
                                                  p_transform.setClickable(true);
                                                  DisplayToast("您还没有获取好友列表，请获取后在进入");
                                               }
                                            }
                                       });

                                   }
                                  // Same first-open empty post as the class branch, sent as
                                  // schoolnoticeid to school_inform_comment.
                                  int status = cursor.getInt(cursor.getColumnIndex("status"));
                                  if (status == 0) {
                                       try {
                                          String url2 = getString(R.string.schoolfirst) + getString(R.string.school_inform_comment);
                                          JSONObject ClientKey = new JSONObject();
                                          ClientKey.put("openid", sp.getString("openid", ""));
                                          ClientKey.put("schoolnoticeid", msgid);
                                         ClientKey.put("content", "");
                                         String content= String.valueOf(ClientKey);

                                         HttpURLTools httppost = new HttpURLTools(Info.this);
                                         httppost.HttpPost(url2, "json", content, new HttpURLTools.HttpPostCallback() {
                                              @Override
                                              public void HttpPost(String responseMsg) {
                                                   L.i("responseMsg", responseMsg);
                                              }
                                          }
                                          );
                                      } catch (Exception e) {

                                          L.e(e.toString());
                                       }
                                 }
                           }

                     // Every opened row, whatever the title, gets status 1 by msgid. init() then
                     // rebuilds the list so the change shows. This runs inside the cursor loop,
                     // once per matching row.
                     ContentValues values = new ContentValues();
                     values.put("status", 1);
                     DbUtil.update(context, tablename, values, "msgid=?", new String[] {itemmsgid});
                     init();
                    // The panes swap last, so an exception anywhere above is swallowed and leaves
                    // the list showing.
                    ifsecond=true;
                     adapter_list.setVisibility(View.GONE);
                     adapter_details.setVisibility(View.VISIBLE);
                   }
                    cursor.close();
                }catch(Exception e){

              }
             dbm.closeDatabase();
             db.close();
          }
        });


    }

    /**
     * SlideCutListView calls this with the swipe direction and the item position. The position is
     * turned into a msgid through the adapter before any database work, and both directions then
     * do the same thing.
     */
    @Override
    public void removeItem(SlideCutListView.RemoveDirection direction, int position) {
        String itemmsgid = myAdapter.getItemMsgidAtPosition(position);
        switch (direction) {
            case RIGHT:
                // The dbm and db fields are reused here. init() reassigns them right after they
                // are closed below.
                dbm = new DBManager(this);
                dbm.openDatabase();
                db = dbm.getDatabase();
                try {
                    String sql = "select * from  " + tablename + "  where msgid=?";
                    Cursor cursor = db.rawQuery(sql, new String[] {itemmsgid});
                    while (cursor.moveToNext()) {
                        // Every row matching the msgid has its msgid, msgtitle, msgtext,
                        // createtime and status overwritten with empty strings in place. No row is
                        // deleted.
                        String whereArgs[] = {cursor.getString(cursor.getColumnIndex("msgid"))};
                        ContentValues cValue = new ContentValues();
                                cValue.put("msgid", "");
                                cValue.put("msgtitle", "");
                                cValue.put("msgtext", "");
                                cValue.put("createtime", "");
                                cValue.put("status", "");
                        DbUtil.update(context, tablename, cValue, "msgid=?", whereArgs);
                    }
                    cursor.close();
                } catch (Exception e) {

                }
                dbm.closeDatabase();
                db.close();
                // Reloading rebuilds the adapter, so the swiped item disappears only if the
                // blanked row no longer passes init()'s msgid filter.
                init();
                break;
            // LEFT repeats RIGHT step for step and differs only in logging the match count.
            case LEFT:
                dbm = new DBManager(this);
                dbm.openDatabase();
                db = dbm.getDatabase();
                try {
                    String sql = "select * from  " + tablename + "  where msgid=?";
                    Cursor cursor = db.rawQuery(sql, new String[] {itemmsgid});
                    L.i(String.valueOf(cursor.getCount()));
                    while (cursor.moveToNext()) {
                        String whereArgs[] = {cursor.getString(cursor.getColumnIndex("msgid"))};
                        ContentValues cValue = new ContentValues();
                                cValue.put("msgid","");
                                cValue.put("msgtitle","");
                                cValue.put("msgtext", "");
                                cValue.put("createtime", "");
                                cValue.put("status", "");
                        DbUtil.update(context, tablename, cValue, "msgid=?", whereArgs);
                    }
                    cursor.close();
                } catch (Exception e) {

                }
                dbm.closeDatabase();
                db.close();
                init();
                break;
        }
    }

    /**
     * These lifecycle overrides only call super and print a trace line to standard output.
     */
    @Override
    public void onStart(){
        super.onStart();
        System.out.println("55555555555____onStart");
    }
    @Override
    public void onResume(){
        super.onResume();
        System.out.println("55555555555555___onResume");
    }
    @Override
    public void onPause(){
        super.onPause();
        System.out.println("55555555555___onPause");
    }
    @Override
    public void onStop(){
        super.onStop();
        System.out.println("555555555____onStop");
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
       System.out.println("55555555555555554____onDestroy");
    }

}
