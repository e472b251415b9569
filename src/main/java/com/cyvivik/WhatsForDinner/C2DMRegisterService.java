/*
 * Saves a newly issued C2DM registration id. After Settings.initSettings reports back through its
 * handler, the id is stored and alerts are reset on success only, and the service stops itself
 * whatever the result.
 */
package com.cyvivik.WhatsForDinner;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

public class C2DMRegisterService extends Service
{
   public static final String REG_ID_EXTRA = "reg_id";

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }

   @Override
   public void onStart(Intent intent, int startID)
   {
      // A restart by the system brings a null intent, which carries no id.
      final String regID = intent == null ? null : intent.getStringExtra(REG_ID_EXTRA);

      if (regID != null)
      {
         // Created before initSettings and captured by the handler, which writes the id and resets
         // alerts only on RESULT_SUCCESS.
         final Settings settings = Settings.create(getApplicationContext());
         Settings.initSettings(getApplicationContext(), new Handler() {
            public void handleMessage(Message msg){
               if (msg.what == NoticeServer.RESULT_SUCCESS)
               {
                  Log.e("C2DMRegisterService", "\n\n\n\nREG SAVED\n\n\n");

                  // save registration id in settings
                  settings.setC2DMID(regID);

                  settings.resetAlerts();
               }

               stopSelf();      
            }
      });
      }
   }
}
