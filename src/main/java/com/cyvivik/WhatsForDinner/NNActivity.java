/*
 * Base Activity for the app's screens: it records the most recently created and resumed instances
 * in static fields, so dialogs appear on whichever screen is current, and it keeps a counted
 * progress dialog. onResume marks the activity live and calls initSettings, which shows progress,
 * loads the shared Settings (asynchronously the first time), then calls init() and stopProgress().
 * onPause clears all progress and marks the activity dead, so a late Settings result is ignored.
 * Feature switches are read from string resources, and ad setup is posted to a Handler so it runs
 * after initAd returns.
 */
package com.cyvivik.WhatsForDinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.AdView;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////
//
//  NNActivity
//
//  The base Activity class for this app.
//
////////////////////////////////////////////////////////////////////////////////
public class NNActivity extends Activity {
    public static final int VAR_AD_POSITION_BOTTOM = 1;
    public static final int VAR_AD_POSITION_LIST   = 2;

    /**
     * Set by init(); while it stays false, every onResume reruns initSettings and shows its
     * loading dialog again.
     */
    protected boolean  mInit        = false;
    protected Settings mSettings    = null;
    protected boolean  mAdFailed    = false;
    /**
     * Number of startProgress calls not yet matched by stopProgress; the dialog stays up while
     * this is above zero.
     */
    int                mProgCount   = 0;
    /**
     * True from onPause until the next onResume; the Settings load callback does nothing while
     * this is set.
     */
    private boolean    mDead        = false;
    private static HashMap<Class, Activity> mActive = new HashMap<Class, Activity>();
    /**
     * Static and shared by all instances: getLastSelected prefers the last resumed activity and
     * falls back to the last created one, and the dialogs below are built on that activity rather
     * than on this one.
     */
    private static NNActivity mLastCreated  = null;
    private static NNActivity mLastSelected = null;
    /**
     * Most recent alert from showAlert on any activity, kept so the next alert can replace it.
     */
    private static AlertDialog mLastDlg     = null;

    private ProgressDialog mProgDlg;
    /**
     * Finishes the activity whose onCreate built it, even when the alert is shown on another
     * activity via getLastSelected.
     */
    private DialogInterface.OnClickListener mQuitListener;
    private AdView  mAdView;
    /**
     * Reset to the bottom position in onCreate; fillBottomAdPosition and fillListAdPosition
     * compare against it.
     */
    private int     mAdPosition = VAR_AD_POSITION_BOTTOM;
    
    private Handler mAdHandler     = new Handler();
    /**
     * Posted by initAd; runs initAdInternal on the thread that created mAdHandler.
     */
    private Runnable mAdRunInit    = new Runnable() { public void run() { initAdInternal(); } };
    
    /**
     * Last text dialog result: the typed text on OK, an empty string on Cancel, null before any
     * text dialog has closed.
     */
    private String mTextInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this before content is added, so subclasses must call super.onCreate
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mAdPosition = VAR_AD_POSITION_BOTTOM;
        
        // Locks the class object, the same lock the static synchronized getters use.
        synchronized(NNActivity.class) { mLastCreated = this; }
        
        mQuitListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dlg, int which) {
                finish();
            }
        };
    }
    
    public void onStart() {
        super.onStart();

        // An empty title_font resource keeps the default typeface; otherwise assets/fonts/<name>
        // is loaded on every start and applied to main_title if the layout has that view.
        String titleFont = getString(R.string.title_font);
        if(titleFont.length() > 0) {
            TextView mainTitle = (TextView) findViewById(R.id.main_title);
            if(mainTitle != null) {
                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + titleFont);
                mainTitle.setTypeface(face);
            }
        }
    }

    public void onResume() {
        // Marks the activity live before initSettings, whose load callback ignores results while
        // the activity is dead.
        setDead(false);        
        
        Log.i("NNAcivity.onResume", "superclass inits");
        synchronized(NNActivity.class) { mLastSelected = this; }
        // Does nothing once init() has set mInit.
        initSettings();
        super.onResume();
        
		// Ads resume only after initAdInternal has found the view and the view reports itself
		// initialised.
		if(mAdView != null && mAdView.isInit()) mAdView.resumeAds();
    }
    
    public void onPause() {
        Log.i("NNAcivity.onPause", "superclass cleanup");
        // Drops every nested progress level at once, so a later stopProgress finds a zero count
        // and does nothing.
        clearProgress();

        setDead(true);
        
		if(mAdView != null && mAdView.isInit()) mAdView.pauseAds();
        
        System.gc();

        super.onPause();
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        
        // Back always opens NoticeNewsActivity and finishes this screen instead of returning along
        // the back stack; all other keys go to Activity.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true; 
        }
        else ret = super.onKeyDown(keyCode, event);
        
        return ret;
    }
    
    public void goBack() {
        Intent i = new Intent(this, NoticeNewsActivity.class);
        startActivity(i);
        finish();
    }
    
    /**
     * Uses the instance lock, which the progress methods and the Settings callback block also
     * take.
     */
    public synchronized void setDead(boolean dead) { mDead = dead; }
    public synchronized boolean isDead() { return mDead; }
    
    /**
     * Example: if screen A is created and resumed, and then B is created but not yet resumed, this
     * returns A; before any resume it returns B.
     */
    public static synchronized NNActivity getLastSelected() { return (mLastSelected != null)? mLastSelected : mLastCreated; }
    public static synchronized NNActivity getLastCreated() { return mLastCreated; }
    
    public synchronized void startProgress(String title, String msg) { startProgress(title, msg, false); }
    
    /**
     * Nested calls share one dialog: the first creates an indeterminate dialog, later ones only
     * change its title and message. Two starts and one stop leave the count at 1 and the dialog
     * showing the second caller's text; the second stop cancels it.
     */
    public synchronized void startProgress(String title, String msg, boolean cancelable) {
        if(mProgDlg != null) {
            mProgDlg.setTitle(title);
            mProgDlg.setMessage(msg);
        }
        else mProgDlg = ProgressDialog.show(this, title, msg, true, cancelable);        
        
        mProgCount++;
    }
    
    /**
     * A stop at zero is ignored, so the count never goes negative.
     */
    public synchronized void stopProgress() {
        if(mProgCount > 0) mProgCount--;
        if(mProgCount == 0 && mProgDlg != null) { 
            mProgDlg.cancel();
            mProgDlg = null;
        }
    }

    public synchronized void clearProgress() {
        mProgCount = 0;
        if(mProgDlg != null) mProgDlg.cancel();
        mProgDlg = null;
    }
    
    public synchronized boolean inProgress() { return mProgCount > 0; }
    
    /**
     * With nothing in progress the listener fires at once with a null dialog; otherwise it
     * replaces any dismiss listener on the current dialog and fires when stopProgress or
     * clearProgress cancels it.
     */
    public synchronized void addProgressListener(DialogInterface.OnDismissListener l) {
        if(mProgCount == 0) l.onDismiss(null);
        else mProgDlg.setOnDismissListener(l);
    }
    
    /**
     * Ends all progress, not just one level: the dialog is cancelled and the count forced to zero.
     */
    public void showAlert(String title, String message, DialogInterface.OnClickListener retry) {
        synchronized(this) {
            clearProgress();
            
            // Built on the last resumed activity, which may not be this one; Quit is always added,
            // and Retry only when a retry listener is given.
            AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(getResources().getString(R.string.alert_quit), mQuitListener);
            
            if(retry != null) dlg.setPositiveButton(getResources().getString(R.string.alert_retry), retry);
                
            AlertDialog d = dlg.create();
            
            // Only one alert is shown at a time across activities: a still-visible previous alert
            // is cancelled before the new one takes its place.
            if(mLastDlg != null && mLastDlg.isShowing()) mLastDlg.cancel();
            mLastDlg = d;
            d.show();            
        }
    }
    
    public void showConnectionAlert(DialogInterface.OnClickListener retry) {
        showAlert(getResources().getString(R.string.error_connection), 
                  "There seems to be a problem connecting to the Server.", 
                  retry);
    }
    
    public void showDialog(String title, String msg) { showDialog(title, msg, null); }
    
    /**
     * The single button carries the button_ok label in the negative slot; with a null listener a
     * press just closes the dialog.
     */
    public void showDialog(String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
        .setTitle(title)
        .setMessage(msg)
        .setNegativeButton(getResources().getString(R.string.button_ok), listener);
            
        dlg.show();
    }
    
    public String getTextInput() { return mTextInput; }
    
    public void showTextInputDlg(String title, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Captured by the OK wrapper, which reads the text only when the button is pressed.
        final EditText textInput    = new EditText(this);
        final DialogInterface.OnClickListener ol = okListener;
        final DialogInterface.OnClickListener cl = cancelListener;        
        
        DialogInterface.OnClickListener innerOKListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                mTextInput = textInput.getText().toString();
                if(ol != null) ol.onClick(dialog, which);
            }
        };
        
        DialogInterface.OnClickListener innerCancelListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                mTextInput = "";
                if(cl != null) cl.onClick(dialog, which);
            }
        };        
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
        .setTitle("Authorize Twitter")
        .setMessage("Please enter the PIN from Twitter")
        .setView(textInput)
        .setCancelable(false)
        .setPositiveButton("OK", innerOKListener)
        .setNegativeButton("Cancel", innerCancelListener);
        
        dlg.show();
    }
    

    /**
     * Flags are string resources compared with the exact text "true"; any other value, including
     * "True", counts as off.
     */
    public boolean isAdFeaturePresent()        { return getResources().getString(R.string.show_ads).equals("true"); }
    public boolean fillStandardAdPosition()    { return isAdFeaturePresent() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;  } 
    /**
     * Filled in portrait only, when the position is bottom or the news_tab resource is "menu".
     */
    public boolean fillBottomAdPosition()      { return isAdFeaturePresent() && ((mAdPosition == VAR_AD_POSITION_BOTTOM) || getResources().getString(R.string.news_tab).equals("menu")) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;  } 
    /**
     * Unlike the bottom slot, this one has no orientation check; it needs the list position and
     * news_tab set to "default".
     */
    public boolean fillListAdPosition()        { return isAdFeaturePresent() && mAdPosition == VAR_AD_POSITION_LIST && getResources().getString(R.string.news_tab).equals("default") && getResources().getString(R.string.news_tab).equals("default");  } 
    public boolean isThumbnailFeaturePresent() { return getResources().getString(R.string.show_thumbnails).equals("true"); }
    public boolean isRelatedFeaturePresent()   { return getResources().getString(R.string.related_feature).equals("true");       }    
    public boolean isShareFeaturePresent()     { return getResources().getString(R.string.share_feature).equals("true");         }         
    public boolean isReaderTitlePresent()      { return getResources().getString(R.string.reader_title).equals("true");          }     
    public boolean areReaderWebControlsPresent() { return getResources().getString(R.string.reader_web_controls).equals("true"); }
        
    /**
     * Each call while uninitialised adds one progress level; the matching stopProgress comes
     * either right away (Settings already loaded) or from the load callback.
     */
    public void initSettings() {
        if(!mInit) {
            startProgress(getResources().getString(R.string.label_loading), null);
            
            if(!Settings.isInit()) {
                mSettings = Settings.initSettings(getApplicationContext(), 
                                                  new Handler() { 
                                                      public void handleMessage(Message m) { 
                                                        // Runs under this activity's lock. A paused activity
                                                        // ignores the result entirely, because onPause has
                                                        // already cleared the progress. On failure, Retry
                                                        // calls initSettings again, which starts a fresh
                                                        // progress level.
                                                        synchronized(NNActivity.this) {
                                                          if(!isDead()) {
                                                              // 0 signals that the settings loaded successfully
                                                              if(m.what == NoticeServer.RESULT_SUCCESS) init();
                                                              else showConnectionAlert(new DialogInterface.OnClickListener() {
                                                                                           public void onClick(DialogInterface arg0, int arg1) { 
                                                                                               Log.i("NNActivity.initSettings", "**** Retrying initSettings ****");
                                                                                               initSettings(); 
                                                                                           }
                                                                                       });
                                                                
                                                              // After a failure, showAlert has already zeroed the
                                                              // count, so this stop matters only on success.
                                                              stopProgress();
                                                          }
                                                        }
                                                      } 
                                                  });
            }
            else { 
                // Settings is already loaded, so init and the stop that balances the startProgress
                // above run synchronously.
                mSettings = Settings.instance(); 
                init();
                stopProgress(); 
            }
        }
    }
    
    /**
     * Subclasses override this to set up their screens; an override that skips super leaves mInit
     * false, so Settings loading repeats on every resume.
     */
    protected void init() { mInit = true; }
    
    protected void initAd() { 
        // Posted with a 1 ms delay, so the view lookup runs after the caller returns; nothing
        // happens when ads are off.
        if(isAdFeaturePresent()) mAdHandler.postDelayed(mAdRunInit, 1);
    } 
    
    private void initAdInternal() { 
        // The layout must contain an AdView with id advertisement by the time the posted runnable
        // runs.
        mAdView = (AdView) findViewById(R.id.advertisement);
        mAdView.initAd(this);
    } 
}
