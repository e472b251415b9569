/*
 * Home-screen widget provider that shows the headline of the last story and opens that story in
 * ReaderActivity when tapped. refreshData reads the story id and headline saved by
 * NNApplication.setLastStory and pushes a RemoteViews update to every placed widget of this
 * provider. It runs on each widget update and after each setLastStory. When the widget is enabled
 * or disabled, the state is recorded in Settings once Settings loading reports success.
 */
package com.cyvivik.WhatsForDinner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

public class NNAppWidgetProvider extends AppWidgetProvider 
{   
    private static final String TAG = "NNAppWidgetProvider";    
    
    /**
     * Set by the constructor to the most recently constructed provider.
     */
    public static NNAppWidgetProvider mInstance;    
     
    private int mTestCount = 0;
    
    public NNAppWidgetProvider() { mInstance = this; }
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
        refreshData(context);
    }
    
    public void onDeleted(Context context, int[] appWidgetIds) 
    {
    }
    
    public void onEnabled(final Context context) 
    {
        // The flag is set on this Settings instance from the load callback; a failed load leaves
        // it unchanged.
        final Settings s = Settings.create(context);
        Settings.initSettings(context, new Handler() { public void handleMessage(Message m) { if(m.what == NoticeServer.RESULT_SUCCESS) s.setWidgetEnabled(true); } });
    }
    
    public void onDisabled(Context context) 
    {
        final Settings s = Settings.create(context);
        Settings.initSettings(context, new Handler() { public void handleMessage(Message m) { if(m.what == NoticeServer.RESULT_SUCCESS) s.setWidgetEnabled(false); } });
    }
    
    static void refreshData(Context context)
    {
        ComponentName provider = new ComponentName(context, NNAppWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Ids of every placed widget of this provider; with none placed the loop below does
        // nothing.
        int[] appWidgetIds = manager.getAppWidgetIds(provider);
        
        long storyID = NNApplication.getLastStoryID(context);
        String headline = NNApplication.getLastStoryHeadline(context);
        
        // With no saved story (id -1), the widgets keep whatever they currently show.
        if(storyID  != -1 && headline != null)
        {
            final int N = appWidgetIds.length;
            for (int i=0; i<N; i++) 
            {
                int appWidgetId = appWidgetIds[i];
                Intent readerActivity = new Intent(context, ReaderActivity.class);
                
                // unique data so each widget gets its own PendingIntent
                readerActivity.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
                readerActivity.putExtra("story_id", storyID);        
                readerActivity.putExtra("source_id_extra", 400);
                
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, readerActivity, 0);
                
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nn_appwidget);
                views.setOnClickPendingIntent(R.id.widget, pendingIntent);
                views.setTextViewText(R.id.widget_headline, headline);
                
                manager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
