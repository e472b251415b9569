/*
 * Turns alert data into status-bar notifications and a toast. When C2DM is in use, each start
 * carries one alert as JSON, which is processed at once before the service stops. Otherwise each
 * start asks NoticeServer for the device's alerts, and the reply arrives on mHandler, which
 * processes a successful result and then sets the next wake-up alarm. Processing stores the array
 * in mAlertList, records its first entry as the last story, and then posts notifications.
 */
package com.cyvivik.WhatsForDinner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertService extends Service
{
	public static final String ALERT_PAYLOAD_EXTRA = "alert_payload";

	// interval in seconds
	private int mAlertIntervalSec = 600;
	
	private static final int FIRST_ALERT_TIME = 20;
	
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmIntent;
	
	private Handler mHandler;
	private SharedPreferences mPrefs;
	private JSONArray mAlertList = null;

	@Override
	public void onCreate() {
		mPrefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
		// Replaces the 600-second default with the alert_interval_sec resource; a non-numeric
		// value makes parseInt throw here.
		mAlertIntervalSec = Integer.parseInt(getResources().getString(R.string.alert_interval_sec));
		mHandler = new Handler() {		
	   		public void handleMessage(Message msg) {
	   			super.handleMessage(msg);
	   			Bundle bundle = msg.getData();
	   			int resultCode = bundle.getInt("result_code");
	   			String results = bundle.getString("data");
	   			// The rescheduling below runs whether or not the fetch succeeded, so a failed
	   			// request still leads to another attempt one interval later.
	   			if (resultCode == NoticeServer.RESULT_SUCCESS) {
	   				processAlertList(results);
	   			}
				// reschedule next alert
	   			scheduleAlert(mAlertIntervalSec);
	   		}
		};
		
		
		mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		String alarmAction = getResources().getString(R.string.alert_alarm);
		Intent updateIntent = new Intent(alarmAction);
		mAlarmIntent = PendingIntent.getBroadcast(this, 0, updateIntent, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startID)
	{
		Log.e("AlertService.onStart", "\n\n\n");
		if (Settings.useC2DM())
		{
			if (intent == null) stopSelf();
			else
			{
				String alertData = intent.getStringExtra(ALERT_PAYLOAD_EXTRA);
				if (alertData == null)
				{
					Log.e("AlertService.start", "\n\n\nNO ALERT DATA TO PROCESS\n\n\n");
				}
				else
				{
					try
					{
						// A single pushed alert is wrapped into the same {"alerts": [...]} shape
						// that the server fetch returns, so both paths share processAlertList.
						JSONArray list = new JSONArray();
						list.put(new JSONObject(alertData));
						JSONObject wrapper = new JSONObject();
						wrapper.put("alerts", list);

						processAlertList(wrapper.toString());
					}
					catch (Exception x) {
						Log.e("AlertService.start", "\n\n\nPROBLEM PROCESSING C2DM ALERT DATA\n\n\n", x);
					}
					
					stopSelf();
				}
			}
		}
		else
		{
			fetchAlerts();
		}
	}

	@Override
	public void onDestroy() {
		Log.e("AlertService.onDestroy", "\n\n\n");
		super.onDestroy();
	}
	
	private void processAlertList(String alertData)
	{
		Log.i("AlertService.processAlertList", "\n\n" + alertData + "\n\n");
		try {
			// Any parse failure leaves mAlertList null, so no notification is sent for this batch.
			mAlertList = (new JSONObject (alertData)).getJSONArray("alerts");
			setLastStory();
			sendAlert();
		} catch (Exception e) {
			Log.e("alert handler", "Error unpacking alerts");
			mAlertList = null;
		}
	}
	
	private void scheduleAlert(int seconds) {
		// Counts from elapsed time since boot and wakes the device; with the 600-second default,
		// the alarm is set 600000 ms ahead. Each call replaces the earlier alarm held for the same
		// PendingIntent.
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			SystemClock.elapsedRealtime() + seconds*1000, mAlarmIntent);
	}

	private void setLastStory() {
		if (mAlertList == null || mAlertList.length() == 0)
			return;
		
		long storyID = -1;
		String headline = "Loading...";
		try {
			// If story_id parses but alert does not, the real id is saved with the Loading...
			// headline; if both fail, -1 is saved.
			storyID = mAlertList.getJSONObject(0).getLong("story_id");
			headline = mAlertList.getJSONObject(0).getString("alert");
		} catch (Exception x) {
			Log.e("AlertService.setLastStory", "Problem parsing json");
		}
		
		NNApplication.setLastStory(getApplicationContext(), storyID, headline);
	}

	private void sendAlert() {
		// Notifications need the alerts_enabled preference to be true; an absent preference counts
		// as off.
		if (mPrefs == null ||
			!mPrefs.getBoolean("alerts_enabled", false) 
			|| mAlertList == null || mAlertList.length() == 0)
			return;
		
	    try {
			NotificationManager nm = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
		  	Context context = getApplicationContext();
		  	final String alertTitle = getResources().getString(R.string.alert_title);
	    	
			// show a maximum of 5 alerts at one time
			int last = mAlertList.length();
			// Only the last five entries are posted: with eight alerts, first is 3, so indexes 3
			// to 7 are shown.
			int first = Math.max(0, last-5);
		
			for (int i = first; i < last; i++) {
		  		JSONObject alert = mAlertList.getJSONObject(i);
		  		final String msg = alert.getString("alert");
		  		long storyID = alert.getLong("story_id");
		  		alert.getString("url");

		  		// create the notification and play an alert sound for only the first alert
		  		Notification n = new Notification(R.drawable.icon, alertTitle, System.currentTimeMillis());
		  		// Sound and vibration go with the first alert posted.
		  		if (i == first)
			  		n.defaults = Notification.DEFAULT_ALL;

			  	// launch the reader view page with a unique uri per notification
		  		Intent readerActivity = new Intent(context, ReaderActivity.class);
		  		// A fresh data URI per notification keeps the PendingIntents distinct. Intents
		  		// that differ only in their extras would otherwise share one PendingIntent and
		  		// carry the same story_id.
		  		readerActivity.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		  		readerActivity.putExtra("story_id", storyID);
		  		PendingIntent p = PendingIntent.getActivity(context, 0, readerActivity, 0);

		  		// The story id, cast to int, is used as the notification id, so a later alert for
		  		// the same story replaces the earlier one.
		  		n.setLatestEventInfo(context, alertTitle, msg, p);

				// use the storyID as the notification id so we can have multiple notifications
		  		nm.notify((int)storyID, n);
		  	}
			 	
		  	// display a text alert for the first alert in the list
		  	final String toastText = mAlertList.getJSONObject(0).getString("alert");
			// The toast uses entry 0, which is not among the posted notifications when there are
			// more than five alerts. It is posted through mHandler, so it shows on that handler's
			// thread.
			mHandler.post(new Runnable() {
		  		public void run() {
			  		Toast t = Toast.makeText(getApplicationContext(), alertTitle + "\n" + toastText, Toast.LENGTH_LONG);
			  		t.setGravity(Gravity.CENTER, 0, 0);
			  		t.show();
		  		}
		  	});	
		  		
		} catch (Exception x) {
	  		Log.e("sendAlert", "exception firing alert", x);
	  	}
	}
	
	private void fetchAlerts() { 	
		String request = "GetAlerts?device=" + Settings.getDeviceToken(this);
		NoticeServer.instance(getApplicationContext()).sendRequestAsync(request, mHandler);		
	}
}
