/*
 * On boot, starts AlertService when alerts or the widget are enabled in settings, so alert
 * fetching resumes without opening the app.
 */
package com.cyvivik.WhatsForDinner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvivik.WhatsForDinner.support.Settings;

public class BootReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent bootintent) {
   if (Settings.getAlertsOrWidgetEnabled(context)) {
   	   Intent serviceIntent = new Intent(context, AlertService.class);
   	   context.startService(serviceIntent);
   }
}
}
