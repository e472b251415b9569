/*
 * Handles any broadcast it receives by starting AlertService with a new intent, without forwarding
 * the incoming intent's action or extras.
 */
package com.cyvivik.WhatsForDinner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoticeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alertService = new Intent(context, AlertService.class);
        context.startService(alertService);
    }
}
