// Stand-in for Google's C2DM service: registering hands a new registration id back, and
// unregistering drops it, the way Google's service does, as a REGISTRATION intent broadcast to
// the app, whose C2DMBroadcastReceiver passes it to the app's .C2DMReceiver service.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

	public static void register(Context context, String senderId) {
		Intent registration = new Intent(REQUEST_REGISTRATION_INTENT);
		registration.putExtra("registration_id", UUID.randomUUID().toString());
		send(context, registration);
	}

	public static void unregister(Context context) {
		Intent registration = new Intent(REQUEST_REGISTRATION_INTENT);
		registration.putExtra("unregistered", context.getPackageName());
		send(context, registration);
	}

	private static void send(Context context, Intent registration) {
		registration.setPackage(context.getPackageName());
		registration.addCategory(context.getPackageName());
		context.sendBroadcast(registration);
	}
}
