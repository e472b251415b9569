/*
 * Receives C2DM callbacks. A new registration id is handed to C2DMRegisterService, and each pushed
 * message's payload extra is handed to AlertService, which reads it as one alert in JSON.
 * Unregistration and errors are only logged.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver
{	
public C2DMReceiver() {
	super("com.cyvivik.WhatsForDinner.C2DMReceiver");
}
@Override
public void onRegistrered(Context context, String registrationId)
{
   Log.w("***** C2DMReceiver-onRegistered", "registration id received");	
   Intent i = new Intent(this, C2DMRegisterService.class);
   i.putExtra(C2DMRegisterService.REG_ID_EXTRA, registrationId);
   startService(i);
}
@Override
public void onUnregistered(Context context)
{
   Log.w("***** C2DMReceiver-onUnregistered", "got here!");
}
@Override
public void onError(Context context, String errorId)
{
   Log.w("***** C2DMReceiver-onError", errorId);
}
@Override
protected void onMessage(Context context, Intent intent)
{
   Log.w("***** C2DMReceiver", "\n\n\n" + intent.getStringExtra("payload") + "\n\n\n");
   
   // The payload is passed on as read, even when it is absent; AlertService logs a missing payload
   // instead of processing it.
   String payload = intent.getStringExtra("payload");
   
   Intent i = new Intent(this, AlertService.class);
   i.putExtra(AlertService.ALERT_PAYLOAD_EXTRA, payload);
   startService(i);
}
}
