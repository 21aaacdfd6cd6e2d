/*
 * Runs as a started, unbound service that keeps one background thread polling once a minute. On
 * each pass the thread checks connectivity and, when no network is connected, opens FirstActivity
 * on tab "0" in a new task. It then asks getServerMessage for text and, if the text is non-empty,
 * posts a sound notification that opens WelcomeActivity. onStartCommand sets up the notification
 * manager and pending intent the thread uses before it starts the thread. onDestroy ends the loop
 * by clearing isRunning and interrupting the sleep.
 */
package com.example.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.example.qzqcapp.R;
import com.example.qzqcapp.login.WelcomeActivity;
import com.example.qzqcapp.tabhost.FirstActivity;

public class MessageService extends Service {

	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	private String result = null;
	
	/**
	 * Each posted notification takes a new ID counting up from 1000, so later messages add entries
	 * instead of replacing earlier ones.
	 */
	private int messageNotificationID = 1000;

	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on every start request, so each one rebuilds these fields; the
		// polling thread is started only once.
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.icon;
		messageNotification.tickerText = "新消息";
		messageNotification.defaults = Notification.DEFAULT_SOUND;

		// 获取系统通知管理器
		messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		messageIntent = new Intent(MessageService.this, WelcomeActivity.class);
		// The pending intent opens WelcomeActivity when a posted notification is tapped.
		messagePendingIntent = PendingIntent.getActivity(MessageService.this, 0,
				messageIntent, 0);
		if (messageThread == null) {
			messageThread = new MessageThread();
			messageThread.isRunning = true;
			messageThread.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stops the polling thread when the system destroys the service.
	 */
	@Override
	public void onDestroy(){
		messageThread.isRunning = false;
		// Interrupting wakes the thread from its 60-second sleep; the caught InterruptedException
		// returns control to the loop test, which sees isRunning already false, so the thread
		// ends.
		messageThread.interrupt();
		super.onDestroy();
	}
	public String getServerMessage() {
		return null;
	}

	class MessageThread extends Thread {
		public boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				try {
					// Sleeping first means the first check comes one minute after the thread
					// starts.
					Thread.sleep(1000*60);
					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					  if (manager != null){
					    NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                  if (networkinfo == null || !networkinfo.isConnected()){
                        Intent intent = new Intent();
        				intent.setClass(MessageService.this, FirstActivity.class);
        				intent.putExtra("CurrentTab", "0");
        				// FLAG_ACTIVITY_NEW_TASK is required because a service has no task of its
        				// own to start an activity in.
        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				startActivity(intent);
                      } else{
                        if (networkinfo.getState() != NetworkInfo.State.CONNECTED){
                        	 Intent intent = new Intent();
                 			intent.setClass(MessageService.this, FirstActivity.class);
                 			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 			intent.putExtra("CurrentTab", "0");
                 			startActivity(intent);
                        }
                  }
             }
					String result = getServerMessage();
					// Null and empty replies both skip posting; a non-empty reply becomes the
					// notification's content text.
					if (result != null && !"".equals(result)) {
						messageNotification = new Notification.Builder(MessageService.this)
								.setSmallIcon(R.drawable.icon).setTicker("新消息").setDefaults(Notification.DEFAULT_SOUND)
								.setContentTitle("新消息").setContentText(result)
								.setContentIntent(messagePendingIntent).build();
						messageNotificationManager.notify(
								messageNotificationID,
								messageNotification);
						messageNotificationID++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
