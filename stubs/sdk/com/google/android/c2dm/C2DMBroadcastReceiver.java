// Stand-in for the C2DM library's broadcast receiver: it hands REGISTRATION and RECEIVE intents
// to the app's .C2DMReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(service);
	}
}
