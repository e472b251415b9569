/*
 * Application object created once per process. It keeps itself in a static field for the static
 * helpers, requests a C2DM registration when no id is stored, creates the Settings and NewsData
 * objects, and builds low-accuracy, low-power location criteria. The last-viewed story is kept in
 * shared preferences named by the prefs string resource: setLastStory writes it and refreshes the
 * widgets, and the two getters supply the widget provider with defaults. getLocation returns the
 * last known fix from the first provider that matches the criteria.
 */
package com.cyvivik.WhatsForDinner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.Settings;

import java.util.List;

public class NNApplication extends Application
{   
    public static final String PREF_LAST_STORY_ID       = "last_story_id";
    public static final String PREF_LAST_STORY_HEADLINE = "last_story_headline";
    
    /**
     * Set in onCreate; getLocation dereferences it, so it can't be used before the application is
     * created.
     */
    public static NNApplication mInstance;
    
    private Settings             mSettings;
    private NewsData             mNewsData;
    private Criteria             mLocCriteria;
    
    public void onCreate() { 
        mInstance = this; 
        super.onCreate();
        
        registerC2DM();
        
        mSettings     = Settings.create(this);
        mNewsData     = NewsData.create(this);
        mLocCriteria  = new Criteria();
        
        // Low accuracy and power, with no altitude, bearing or speed, and cost allowed, so any
        // cheap coarse provider can match.
        mLocCriteria.setAccuracy(Criteria.ACCURACY_LOW);
        mLocCriteria.setPowerRequirement(Criteria.POWER_LOW);
        mLocCriteria.setAltitudeRequired(false);
        mLocCriteria.setBearingRequired(false);
        mLocCriteria.setSpeedRequired(false);
        mLocCriteria.setCostAllowed(true);
    }
    
    public void onTerminate() {
        super.onTerminate();
    }
    
    public static void setLastStory(Context c, long id, String headline) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), 0);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putLong(PREF_LAST_STORY_ID, id);
        editor.putString(PREF_LAST_STORY_HEADLINE, headline);
     
        // commit writes synchronously, so refreshData below already reads the new id and headline.
        editor.commit();
        
        NNAppWidgetProvider.refreshData(c);
    }
    
    public static long getLastStoryID(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), 0);
      
        // Returns -1 when nothing is saved; refreshData treats -1 as no story.
        return prefs.getLong(PREF_LAST_STORY_ID, -1);
    }
    
    public static String getLastStoryHeadline(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), 0);
      
        // Returns "Loading..." when no headline has been saved.
        return prefs.getString(PREF_LAST_STORY_HEADLINE, "Loading..."); 
    }
    
    public static Location getLocation() {
        Location                loc = null;
        LocationManager         mgr = (LocationManager) mInstance.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly false, disabled providers are listed too; only the first name is used.
        List<String> providerNames  = mgr.getProviders(mInstance.mLocCriteria, false); 
        
        if(providerNames != null && providerNames.size() > 0) {
            // Null when that provider has no cached fix.
            loc = mgr.getLastKnownLocation(providerNames.get(0));
        }
        
        return loc;
    }
    
    private void registerC2DM() {
    	try {
            if(Settings.useC2DM()) {
	            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs), 0);
	            String c2dmID = prefs.getString("c2dm_id", null);

	            // Registration is requested only while no c2dm_id is stored; unregisterC2DM
	            // removes that id.
	            if(c2dmID == null) C2DMessaging.register(this, "sender@mail.example");
	        }
        } catch(Exception x) { Log.e("NNApplication.registerC2DM", "REGISTRATION FAILED", x ); }
    }
    
    private void unregisterC2DM() {
        try {
            if(Settings.useC2DM()) {
                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs), 0);
    
                // The stored id is removed before unregistering, so the next application start
                // registers again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("c2dm_id");
                editor.commit();            
                C2DMessaging.unregister(this);
            }
        } catch(Exception x) { Log.e("NNApplication.registerC2DM", "UNREGISTRATION FAILED", x ); }
    }
}
