/*
 * Shows one news story or a bare web URL inside an embedded WebView, with its own back and
 * forward, refresh-or-cancel, related-articles and share controls. onResume reads the intent
 * extras and sends a url extra to loadOrphanURL or a story id to loadArticle; loadArticle fetches
 * the story's preview from NewsData asynchronously when it is not cached, then loads the story's
 * URL. A WebViewClient keeps the nav buttons and progress bar in step with page events and decides
 * which clicked links go to other apps. Browser history is saved into static fields on pause,
 * restored when the same URL is asked for again, and cleared when the user leaves through goBack.
 */
package com.cyvivik.WhatsForDinner;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.ArticlePreview;
import com.cyvivik.WhatsForDinner.support.FacebookPoster;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.PreviewData;
import com.cyvivik.WhatsForDinner.support.Settings;
import com.cyvivik.WhatsForDinner.support.VideoAd;

import java.lang.reflect.Method;

///////////////////////////
// ReaderActivity
// The activity used to show webpage news article
///////////////////////////
public class ReaderActivity extends NNActivity
{
   /**
    * The SOURCE_ID_* values travel in this extra; goBack uses them to pick the screen to return
    * to, and loadRelated hands them on to ArticlePreview.makePreview.
    */
   public static final String SOURCE_ID_EXTRA        = "source_id_extra"; // bundle param used to distinguish between how the activity was started
   public static final String STORY_ID_EXTRA         = "story_id";
   public static final int    SOURCE_ID_UNKNOWN      = 0;
   public static final int    SOURCE_ID_MAIN         = 100;
   public static final int    SOURCE_ID_CAT          = 200;
   public static final int    SOURCE_ID_SEARCH       = 300;
   public static final int    SOURCE_ID_WIDGET       = 400;
   public static final int    SOURCE_ID_ALERT        = 500;


   // member variables -----

   private NewsData       mNewsData;
   /**
    * -1 means no story; loadArticle does nothing for a negative id apart from setting the
    * orientation.
    */
   private long           mStoryID             = -1;
   private ImageButton    mPrevButton;
   private ImageButton    mNextButton;
   private ImageButton    mRefreshButton;
   private WebView        mWebView;
   private WebViewClient  mWebClient;
   /**
    * Defaults to SOURCE_ID_UNKNOWN when the intent carries no source, and goBack then returns to
    * NoticeNewsActivity.
    */
   private int            mSourceID            = SOURCE_ID_UNKNOWN;
   private LinearLayout   mShadeView;
   private LinearLayout   mRelatedView;
   private Animation      mMenuInAnim;
   private Animation      mMenuOutAnim;
   private VideoAd        mVideoAd;
   private ProgressBar    mWebProg;

   private FacebookPoster mFacebookPoster;

   /**
    * True from onPageStarted until the page finishes, fails or is cancelled; it is read and
    * written under this activity's monitor, which the refresh listener and the synchronized
    * progress methods share.
    */
   private boolean        mWebInProgress       = false;

   /**
    * The scaled video thumbnail this activity owns; loadArticle recycles the previous one before
    * it builds a new one.
    */
   private Bitmap         mVideoBitmap         = null;

   /**
    * Stays empty until loadArticle finds a preview with a movie URL, so playVideo sends an empty
    * string before then.
    */
   private String         mVideoURL            = "";
   
   // browser state
   private static String  mOrigUrl;
   /**
    * Both fields are static, so they are shared by every instance of this activity and outlive it
    * while the process lives; saveBrowserState fills them, restoreBrowserState reads them and
    * clearBrowserState empties them.
    */
   private static Bundle  mWebState;


   // lifecycle methods -----

   ///////////////////////////
   // onCreate
   ///////////////////////////
   @Override public void /* NNActivity */ onCreate(Bundle savedInstanceState)
   {
      // setup display
      super.onCreate(savedInstanceState);
      setContentView(R.layout.reader);

      // perform any post-create initialization
      mWebView = new WebView(this);
      // The WebView is built in code rather than in the layout; weight 1 lets it take whatever
      // space the other children of main_view leave.
      LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
      wvParams.weight = 1;
      LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
      mainView.addView(mWebView, wvParams);
      mNewsData = NewsData.instance();
      ArticlePreview.init(getApplicationContext());
      mShadeView = (LinearLayout) findViewById(R.id.shade_view);
      // Tapping the dimmed shade behind the related list or the share menu closes whichever of
      // them is open.
      mShadeView.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View v) {
               hideSecondaryView();
            }
         }
      );

      // cache layout elements and setup event handlers as necessary
      Button backButton = (Button) findViewById(R.id.back_button);
      backButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               goBack();
            }
         }
      );
      // The related and share controls are wired up only when their feature checks pass;
      // hideSecondaryView repeats the same checks, so menus that were never set up are never
      // touched.
      if(isRelatedFeaturePresent())
         initRelatedView();
      if(isShareFeaturePresent())
         initShareMenu();

      LinearLayout webControls = (LinearLayout) findViewById(R.id.web_controls);
      if(areReaderWebControlsPresent())
         webControls.setVisibility(View.VISIBLE);
      else
         webControls.setVisibility(View.GONE);
      
      TextView mainTitle = (TextView) findViewById(R.id.main_title);
      ImageButton aboutIcon = (ImageButton) findViewById(R.id.about_button);
      if(isReaderTitlePresent()) {
         mainTitle.setVisibility(View.VISIBLE);
         aboutIcon.setVisibility(View.VISIBLE);
      }
      else {
         mainTitle.setVisibility(View.GONE);
         aboutIcon.setVisibility(View.GONE);
      }
      
      mPrevButton = (ImageButton) findViewById(R.id.prev_button);
      mNextButton = (ImageButton) findViewById(R.id.next_button);
      // The resource is compared with the exact text "true", so any other value, including "True",
      // hides the buttons.
      boolean showWebNav = getResources().getString(R.string.reader_show_web_nav,"").equals("true");
      mPrevButton.setVisibility(showWebNav ? View.VISIBLE : View.GONE);
      mNextButton.setVisibility(showWebNav ? View.VISIBLE : View.GONE);
      // Both buttons start disabled because a new WebView has no history; setNavState enables them
      // once pages exist behind or ahead.
      mPrevButton.setEnabled(false);
      mNextButton.setEnabled(false);
      mPrevButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               loadPrev();
            }
         }
      );
      mNextButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               loadNext();
            }
         }
      );

      // configure web view settings
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setPluginsEnabled(true);
      mWebView.getSettings().setSupportZoom(true);
      mWebView.getSettings().setBuiltInZoomControls(true);

      // setup the refresh/cancel button
      mRefreshButton = (ImageButton) findViewById(R.id.refresh_button);
      mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
      // The one button does two jobs: it reloads while idle and stops the load while a page is
      // loading, and its icon flips between refresh and x so the user can tell which.
      mRefreshButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               // This locks the same monitor as the synchronized startWebProgress and
               // stopWebProgress methods, so the flag check and the icon change happen together.
               synchronized(ReaderActivity.this) {
                  if(!mWebInProgress) {
                     Log.i("RefreshButton click listener","*** RELOAD ***");
                     mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.x_button));
                     mWebView.reload();
                  } else {
                     Log.i("RefreshButton click listener","*** CANCEL ***");
                     mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
                     mWebView.stopLoading();
                     // Stopping a load does not always reach onPageFinished, so the nav buttons
                     // and progress bar are reset here by hand.
                     setNavState();
                     stopWebProgress();
                  }
               }
            }
         }
      );

      // setup an overridden webview client to catch clicks
      mWebClient = new WebViewClient()
      {
         // called when page is fully downloaded
         @Override public void onPageFinished(WebView view, String url)
         {
            Log.i("onPageFinished","*** INSIDE WEBVIEWCLIENT ***");
            super.onPageFinished(view, url);
            setNavState();
            stopWebProgress();
            if(url.contains(".mp3"))   // hand audio off to an external player
               playAudio(url);
         }
         
         // called if page gets an error
         @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
         {
            Log.i("onReceivedError","*** INSIDE WEBVIEWCLIENT ***");
            setNavState();
            stopWebProgress();
            super.onReceivedError(view, errorCode, description, failingUrl);
         }

         // called when page starts attempting download
         @Override public void onPageStarted(WebView view, String url, Bitmap favicon)
         {
            Log.i("onPageStarted","*** INSIDE WEBVIEWCLIENT ***");
            super.onPageStarted(view, url, favicon);
            setNavState();
            synchronized(this) {
               startWebProgress();
            }
         }
         
         // called on each link click
         @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            // The method always returns true, so the WebView never follows a link by itself;
            // ordinary links are loaded by the mWebView.loadUrl call below, and links under the
            // built-in webkit asset path are dropped with nothing loaded.
            if(!url.startsWith("file:///android_asset/webkit/")) {
               try {
               // A link that contains "vnd.youtube" is caught here first, so the same test in the
               // later branch never takes such a link; the later branch still catches market and
               // rtsp links.
               if(url.contains("vnd.youtube")) {
                  // we'll intercept this
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               } else if(isVideoWebClicksEnabled() && (url.endsWith("mp4") || url.endsWith("3gp"))) {
                  playVideo();
               } else if(url.contains("market.android.com") || url.startsWith("market://") ||
                         url.startsWith("rtsp://")          || url.startsWith("vnd.youtube:")) {
                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  startActivity(i);
               } else
                  mWebView.loadUrl(url);
               } catch(ActivityNotFoundException e) {
                  Log.e("ReaderActivity", "No app for " + url);
               }
            }
            return true;
         }
      };
      mWebView.setWebViewClient(mWebClient);

      // play the video when clicking the video thumbnail or button
      ImageButton videoImage = (ImageButton) findViewById(R.id.video_image);
      Button videoButton = (Button) findViewById(R.id.video_button);
      View.OnClickListener videoClickListener = new View.OnClickListener() {
         @Override public void onClick(View v) {
            playVideo();
         }
      };
      videoImage.setOnClickListener(videoClickListener);
      videoButton.setOnClickListener(videoClickListener);

      // load animations
      mMenuInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_in_anim);
      mMenuOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_out_anim);

      // setup the facebook poster
      mFacebookPoster = new FacebookPoster(this);

      // The video ad object is created here and shown at the end of each onResume.
      mVideoAd = new VideoAd(this);
   }

   ///////////////////////////
   // onResume
   ///////////////////////////
   @Override public void /* NNActivity */ onResume()
   {
      // "unpause": allow flash, etc.
      callHiddenWebViewMethod("onResume");

      // push the ad up if it's being used
      if(getResources().getString(R.string.show_ads).equals("true") &&
         getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         // In portrait, with ads on, the bottom 48 pixels of the main view are padded so the ad
         // does not cover the page.
         findViewById(R.id.main_view).setPadding(0, 0, 0, 48);
      }
      
      View reader = findViewById(R.id.reader_view);
      IBinder token = reader.getWindowToken();
      InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // Hides any soft keyboard left open, using the reader view's window token.
      inputManager.hideSoftInputFromWindow(token , 0);
      findViewById(R.id.video_panel).setVisibility(View.GONE);
      mSettings = Settings.instance();

      getIntent().getExtras();
      mStoryID = getIntent().getLongExtra(STORY_ID_EXTRA, -1);
      // The extras are read on every resume, and onNewIntent swaps them, so a new intent delivered
      // to this running activity is picked up here.
      mSourceID = getIntent().getIntExtra(SOURCE_ID_EXTRA, SOURCE_ID_UNKNOWN);
      String url = getIntent().getStringExtra("url");
      if(url != null) {
         loadOrphanURL(url);
      } else {
         NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         // The notification id is taken to be the story id cut to an int, so opening a story from
         // an alert clears that alert.
         nm.cancel((int)mStoryID);
         // loadArticle runs here only once mInit is set; init below also calls loadArticle, with
         // the same mStoryID.
         if(mInit)
            loadArticle(mStoryID);
      }
      super.onResume();
      mVideoAd.showAd();
   }

   ///////////////////////////
   // onPause
   ///////////////////////////
   @Override public void /* NNActivity */ onPause()
   {
      // The progress state is reset first so that a load cut off by the pause does not leave the
      // bar or the cancel icon showing on return.
      stopWebProgress();
      // History is saved before the WebView is paused; restoreBrowserState brings it back if the
      // same URL is requested on the next resume.
      saveBrowserState();
      callHiddenWebViewMethod("onPause");
      hideSecondaryView();
      super.onPause();
   }

   ///////////////////////////
   // onDestroy
   ///////////////////////////
   @Override public void /* NNActivity */ onDestroy()
   {
      super.onDestroy();
      // JavaScript is turned off before destroy, so scripts stop running while the WebView is torn
      // down; System.gc only asks for a collection.
      mWebView.getSettings().setJavaScriptEnabled(false);
      mWebView.destroy();
      System.gc();
   }

   ///////////////////////////
   // onNewIntent
   ///////////////////////////
   @Override public void /* NNActivity */ onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      // The new intent's extras (story id, url, source, section) replace the old ones, so a new
      // intent without an id leaves no id behind. onResume then reads -1 and loads no article.
      getIntent().replaceExtras(intent);
   }


   // UI methods -----

   ///////////////////////////
   // onCreateOptionsMenu
   ///////////////////////////
   @Override public boolean /* NNActivity */ onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      // Item id 0 is the one onOptionsItemSelected handles; every other id goes to the superclass.
      menu.add(0, 0, 0, "View in System Browser");
      return true;
   }

   ///////////////////////////
   // onOptionsItemSelected
   ///////////////////////////
   @Override public boolean /* NNActivity */ onOptionsItemSelected(MenuItem item)
   {
      boolean ret;
      switch(item.getItemId()) {
         case 0: {
            // Opens whatever page the WebView currently shows, which may be a link followed from
            // the story rather than the story itself.
            Intent startSystemBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
            startActivity(startSystemBrowser);
            ret = true;
         }
         break;
         
         default:
            ret = super.onOptionsItemSelected(item);
      }
      return ret;
   }

   ///////////////////////////
   // onKeyDown
   ///////////////////////////
   @Override public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean ret = false;
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         // Back walks the WebView history first and leaves the reader only at its first page;
         // returning true stops the system from also finishing the activity.
         if(mWebView.canGoBack())
            loadPrev();
         else
            goBack();
         ret = true;
      } else
         ret = super.onKeyDown(keyCode, event);

      return ret;
   }

   ///////////////////////////
   // loadArticle
   // Loads article into the view.  This consists of multiple asynchronous steps(e.g. retrieve article + 
   // additional content only if article content is needed).
   ///////////////////////////
   public void loadArticle(long storyID)
   {
      // handle landscape sections
      String section = getIntent().getStringExtra("section");
      // Orientation follows the section extra: no section lets the sensor decide, a landscape or
      // portrait section locks it, and any other section keeps the current setting.
      if(section == null)
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      else if(mSettings.isLandscapeSection(section))
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      // handle portrait sections
      else if(mSettings.isPortraitSection(section))
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // load the story if we have a story to load
      if(storyID >= 0) {
         View videoPanel = findViewById(R.id.video_panel);
         videoPanel.setVisibility(View.GONE);

         PreviewData p = mNewsData.getCachedPreview(storyID);
         // With no cached preview, the story is fetched first; on success the Handler calls
         // loadArticle again, which now finds the preview and goes on to the else branch.
         if(p == null) {
            final long sid = storyID;
            // load the story
            mNewsData.loadStory(storyID, new Handler() {
               @Override public void handleMessage(Message msg) {
                  if(msg.what == NoticeServer.RESULT_SUCCESS)
                     loadArticle(sid);  // this will mean news data has the newly loaded article
                  else {
                     Log.e("ReaderActivity.loadArticle", "*** Failed to load story " + sid + " ***");
                     findViewById(R.id.video_panel).setVisibility(View.GONE);
                     // On failure the local not_found page is shown and the video panel stays
                     // hidden.
                     mWebView.loadUrl("file:///android_asset/not_found.html");
                  }
               }
            });
         } else {
            // figure out if we want the video panel
            if(p.movieUrl.length() > 0) {
               // Only the visibility of the panel depends on the show_video_panel flag; mVideoURL
               // is set below whatever the flag says.
               if(isVideoPanelUsed())        // are we supposed to get the video from here and not the url?
                  videoPanel.setVisibility(View.VISIBLE);

               // setup the autoplay video
               mVideoURL = p.movieUrl;
               ImageButton videoImg = (ImageButton) findViewById(R.id.video_image);
               // A story whose own URL is a video file, for example one ending in ".avi", starts
               // the player at once instead of showing a thumbnail.
               if(p.url.endsWith("mp4") || p.url.endsWith(".mkv") || p.url.endsWith(".h264") || p.url.endsWith(".avi"))
                  playVideo();
               else {
                  // get the appropriate video image
                  Bitmap b = null;
                  if(p.imageID > 0)
                     b = mNewsData.getBitmap(p.imageID);
                  if(b != null) {
                     // The old thumbnail is recycled before it is replaced, because mVideoBitmap
                     // is this activity's only reference to it.
                     if(mVideoBitmap != null)
                        mVideoBitmap.recycle();
                     // use a small package icon
                     Bitmap b2 = Bitmap.createScaledBitmap(b, 44, 44, true);
                     // createScaledBitmap may return an immutable bitmap, and a Canvas needs a
                     // mutable one, so a mutable copy is made and the 44x44 scaled bitmap is
                     // recycled once it has been copied.
                     mVideoBitmap = b2.copy(b2.getConfig(), true);
                     Canvas canvas = new Canvas(mVideoBitmap);
                     b2.recycle();
                     // and a video play overlay on top of it
                     BitmapDrawable mask = (BitmapDrawable) getResources().getDrawable(R.drawable.small_overlay);
                     // The play overlay is drawn at 0,0 onto the 44x44 thumbnail, so it lines up
                     // only when the overlay drawable is that size as well.
                     canvas.drawBitmap(mask.getBitmap(), 0, 0, null);
                     // and display it
                     videoImg.setVisibility(View.VISIBLE);
                     videoImg.setBackgroundDrawable(new BitmapDrawable(mVideoBitmap));
                  } else
                     videoImg.setVisibility(View.GONE);
               }
            } else
               videoPanel.setVisibility(View.GONE);

            // load the url referenced in the story
            String url = mNewsData.getURL(storyID);
            // A story with no URL sends the user to NoticeNewsActivity and closes the reader.
            if(url == null) {
               Intent i = new Intent(this, NoticeNewsActivity.class);
               startActivity(i);
               finish();
            } else {
               //  hack - change font size if it's a StoryBody article
               if(url.contains("StoryBody")) {
                  float fontSizeMultiplier = mSettings.getFontMultiplier();
                  // The font size is 12 times the user's multiplier cut to an int, so 1.5 gives
                  // font_size=18; the parameters are joined with "&", which expects the URL to
                  // have a query string already.
                  url += "&font_size=" + ((int)(12.0f * fontSizeMultiplier)) + "&deviceToken=" + Settings.getDeviceToken(this);
               }
               String currentUrl = mWebView.getUrl();
               Log.i("*** LOAD ARTICLE ***","url = " + url + ", currentUrl = " + currentUrl);
               setNavState();
               // Saved history is reused only when this URL equals the one loaded last time;
               // otherwise the URL is remembered as the new original and loaded fresh.
               if(!restoreBrowserState(url)) {
                  mOrigUrl = url;
                  mWebView.loadUrl(url);
               }
               if(isRelatedFeaturePresent()) {
                  Button relatedButton = (Button) findViewById(R.id.related_button);
                  int count = mNewsData.getCachedPreview(storyID).relatedCount;
                  // A related count above zero shows the related button and starts fetching
                  // previews at once, so the list is usually ready before the user opens it.
                  if(count > 0) {
                     count = Math.max(count, 10);
                     relatedButton.setVisibility(View.VISIBLE);
                     loadRelated();  // suck down the related article preview
                  } else
                     relatedButton.setVisibility(View.GONE);
               }
            }
         }
      }
   }
   
   ///////////////////////////
   // loadOrphanURL
   // Basically we have a notification point where we want to load a url reference in the view
   ///////////////////////////
   public void loadOrphanURL(String url)
   {
      String section = getIntent().getStringExtra("section");
      // Built-in zoom controls, switched on in onCreate, stay on here only for the "Weather"
      // section and are turned off for every other section.
      mWebView.getSettings().setBuiltInZoomControls("Weather".equals(section));
      String currentUrl = mWebView.getUrl();
      Log.i("*** LOAD ARTICLE ***","url = " + url + ", currentUrl = " + currentUrl);
      setNavState();
      // Only http and https URLs are loaded; anything else shows the local not_found page and does
      // not touch the saved history.
      if(!isWebUrl(url)) {
         Log.e("ReaderActivity.loadOrphanURL", "*** Unsupported url " + url + " ***");
         mWebView.loadUrl("file:///android_asset/not_found.html");
      } else if(!restoreBrowserState(url)) {
         mOrigUrl = url;
         mWebView.loadUrl(url);
      }
      if(isRelatedFeaturePresent()) {
         Button relatedButton = (Button) findViewById(R.id.related_button);
         // A bare URL has no story behind it, so the related button is hidden.
         relatedButton.setVisibility(View.GONE);
      }
   }

   ///////////////////////////
   // isWebUrl
   // Returns true if the url uses the http or https scheme
   ///////////////////////////
   private static boolean isWebUrl(String url)
   {
      String scheme = Uri.parse(url).getScheme();
      return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
   }

   ///////////////////////////
   // init
   // Finishes initialization and loads the current article
   ///////////////////////////
   protected void /* NNActivity*/  init()
   {
      super.init();
      // The standard ad is set up only when fillStandardAdPosition returns true, and the article
      // load follows either way.
      if(fillStandardAdPosition())
         initAd();
      loadArticle(mStoryID);
   }

   ///////////////////////////
   // callHiddenWebViewMethod
   // Allows us to call certain methods that are "hidden"(not intended for apps)
   ///////////////////////////
   private void callHiddenWebViewMethod(String name) 
   {
      if(mWebView != null) {
         try {
            // getMethod finds only public methods that take no parameters; a missing method or a
            // failed call is logged and ignored, so the activity lifecycle goes on.
            Method method = WebView.class.getMethod(name);
            method.invoke(mWebView);
         } catch (Exception e) {
            Log.e("ReaderActivity.callHiddenWebViewMethod", "Problem with param: " + name, e);
         }
      }
   }
   
   ///////////////////////////
   // goBack
   ///////////////////////////
   @Override public void goBack()
   {
      // switch back to wherever we need to go
      clearBrowserState();
      // Main, widget and alert sources return to NoticeNewsActivity, search to SearchActivity,
      // category to CategoryActivity, and an unknown source to NoticeNewsActivity; every branch
      // finishes this activity.
      if(mSourceID == SOURCE_ID_MAIN || mSourceID == SOURCE_ID_WIDGET || mSourceID == SOURCE_ID_ALERT) {
         Intent i = new Intent(this, NoticeNewsActivity.class);
         startActivity(i);
         finish();
      } else if(mSourceID == SOURCE_ID_SEARCH) {
         Intent i = new Intent(this, SearchActivity.class);
         startActivity(i);
         finish();
      } else if(mSourceID == SOURCE_ID_CAT) {
         Intent i = new Intent(this, CategoryActivity.class);
         startActivity(i);
         finish();
      } else {
         Intent i = new Intent(this, NoticeNewsActivity.class);
         startActivity(i);
         finish();
      }
   }

   ///////////////////////////
   // loadPrev
   // Loads the previous page in the stack.
   ///////////////////////////
   private void loadPrev()
   {
      mWebView.goBack();
      // The buttons are refreshed right away; onPageStarted and onPageFinished refresh them again
      // as the page loads.
      setNavState();
   }

   ///////////////////////////
   // loadNext
   // Loads the next page in the stack.
   ///////////////////////////
   private void loadNext()
   {
      mWebView.goForward();
      setNavState();
   }

   ///////////////////////////
   // saveBrowserState
   // Save the current browser state at a static level so that it can be recalled later when the
   // activity comes back into the foreground
   ///////////////////////////
   private void saveBrowserState()
   {
      // The bundle is created once and then reused, so each pause writes over the state from the
      // previous one.
      if(mWebState == null)
         mWebState = new Bundle();
      mWebView.saveState(mWebState);
   }
   
   ///////////////////////////
   // restoreBrowserState
   // Load in the saved, zombified browser state.  This saved state will be used if the url
   // that's requested is the saved state's url. 
   ///////////////////////////
   private boolean restoreBrowserState(String url)
   {
      boolean b = false;
      // The saved state is used only for the exact URL first loaded with it; a request for a
      // different story falls through to a fresh load.
      if(mWebState != null && mOrigUrl != null && url.equals(mOrigUrl)) {
         WebBackForwardList list = mWebView.restoreState(mWebState);
         // An empty or null history counts as a failed restore, so the caller loads the URL
         // itself.
         b = list != null && list.getSize() != 0;
      }
      return b;
   }

   ///////////////////////////
   // clearBrowserState
   // After the user exits the browser, should no longer save anything out
   ///////////////////////////
   private void clearBrowserState()
   {
      mOrigUrl = null;
      if(mWebState != null)
         mWebState.clear();
   }

   ///////////////////////////
   // setNavState
   // Set the nav buttons to be enabled or disabled based on if there's pages on the stack.
   ///////////////////////////
   private void setNavState()
   {
      // Each button is enabled only while the WebView has a page behind it or ahead of it.
      mPrevButton.setEnabled(mWebView.canGoBack());
      mNextButton.setEnabled(mWebView.canGoForward());
   }

   ///////////////////////////
   // hideSecondaryView
   ///////////////////////////
   private void hideSecondaryView()
   {
      mShadeView.setVisibility(View.GONE);
      // Called when either overlay closes; it undoes the shade and the title-bar lock that
      // showRelatedView and showShareMenu set.
      setTitleBarEnabled(true);
      if(isRelatedFeaturePresent())
         hideRelatedView();
      if(isShareFeaturePresent())
         hideShareMenu();
      setNavState();
   }

   ///////////////////////////
   // initRelatedView
   ///////////////////////////
   private void initRelatedView()
   {
      Button relatedButton = (Button) findViewById(R.id.related_button);
      relatedButton.setVisibility(View.VISIBLE);
      relatedButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               showRelatedView();
            }
         }
      );
      mRelatedView = (LinearLayout) findViewById(R.id.related_view);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRelatedView.getLayoutParams();
      // the related view takes half of the display height
      params.height = this.getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2;
      mRelatedView.setLayoutParams(params);
   }

   ///////////////////////////
   // loadRelated
   // Loads the related article previews into the related view
   ///////////////////////////
   private void loadRelated()
   {
      Handler h = new Handler() {
         @Override public void handleMessage(Message msg) {
            synchronized(ReaderActivity.this) {
               // A reply that arrives after the activity has died is dropped before it can touch
               // the views; that path returns without calling stopProgress.
               if(ReaderActivity.this.isDead())
                  return;
            }
            super.handleMessage(msg);
            if(msg.what == NoticeServer.RESULT_SUCCESS) {
               LinearLayout articleList = (LinearLayout) mRelatedView.findViewById(R.id.article_list);
               // The list is rebuilt from scratch on each success, so older previews are never
               // left beside new ones.
               articleList.removeAllViews();
               
               // add all cached previews
               for(int i = 0; i < mNewsData.getRelated().size(); i++) {
                  PreviewData p = (PreviewData) mNewsData.getRelated().get(i);
                  // Each preview is stamped with its index in the related list before its view is
                  // built.
                  p.pos = i;
                  View article = ArticlePreview.makePreview(p, null, mRelatedView, mSourceID);
                  articleList.addView(article);
               }
            } else {
               showConnectionAlert(new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface arg0, int arg1) {
                     // The connection alert retries by calling loadRelated again, which starts a
                     // fresh progress indicator and request.
                     loadRelated();
                  }
               });
            }
            stopProgress();
         }
      };
      startProgress(null, null);
      // Related articles are fetched for NewsData's current article, not for the mStoryID field.
      mNewsData.loadRelated(mNewsData.getCurrentArticle(), h);
   }

   ///////////////////////////
   // showRelatedView
   // Brings a list of related articles onto the screen.  Although all related articles are
   // requested up front, only previews are brought in since that's all that's displayed.
   ///////////////////////////
   private void showRelatedView()
   {
      mShadeView.setVisibility(View.VISIBLE);
      // The title bar is locked while the related panel is open; hideSecondaryView unlocks it.
      setTitleBarEnabled(false);
      LinearLayout relatedView = (LinearLayout) findViewById(R.id.related_view);
      relatedView.setVisibility(View.VISIBLE);
      relatedView.startAnimation(mMenuInAnim);
   }

   ///////////////////////////
   // hideRelatedView
   ///////////////////////////
   private void hideRelatedView()
   {
      LinearLayout relatedView = (LinearLayout) findViewById(R.id.related_view);
      // The out animation plays only for a visible panel, since hideSecondaryView calls this
      // whether the panel is open or not.
      if(relatedView.getVisibility() == View.VISIBLE) {
         relatedView.startAnimation(mMenuOutAnim);
         relatedView.setVisibility(View.GONE);
      }
   }

   ///////////////////////////
   // initShareMenu
   // Initializes the share menu(for emailing, twittering, etc.)
   ///////////////////////////
   private void initShareMenu()
   {
      Button shareButton = (Button) findViewById(R.id.share_button);
      shareButton.setVisibility(View.VISIBLE);
      shareButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View arg0) {
               showShareMenu();
            }
         }
      );
      LinearLayout layout = (LinearLayout) findViewById(R.id.share_menu);
      Button emailButton = (Button) findViewById(R.id.email_share_button);
      // Each share option closes the menu before it starts sharing, so the shade and the title-bar
      // lock are undone first.
      emailButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View v) {
               hideSecondaryView();
               shareByEmail();
            }
         }
      );
      Button twitterButton = (Button) findViewById(R.id.twitter_share_button);
      twitterButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View v) {
               hideSecondaryView();
               shareByTwitter();
            }
         }
      );
      Button facebookButton = (Button) findViewById(R.id.facebook_share_button);
      facebookButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View v) {
               hideSecondaryView();
               shareByFaceBook();
            }
         }
      );
      Button cancelButton = (Button) findViewById(R.id.cancel_share_button);
      cancelButton.setOnClickListener(
         new OnClickListener() {
            @Override public void onClick(View v) {
               hideSecondaryView();
            }
         }
      );
   }

   ///////////////////////////
   // showShareMenu
   // Shows the share menu in the middle of the screen with email, twitter, etc sharing options
   ///////////////////////////
   private void showShareMenu()
   {
      mShadeView.setVisibility(View.VISIBLE);
      setTitleBarEnabled(false);
      LinearLayout shareMenu = (LinearLayout) findViewById(R.id.share_menu);
      // The menu slides in with the same animation the related panel uses.
      shareMenu.setVisibility(View.VISIBLE);
      shareMenu.startAnimation(mMenuInAnim);
   }

   ///////////////////////////
   // hideShareMenu
   ///////////////////////////
   private void hideShareMenu()
   {
      LinearLayout shareMenu = (LinearLayout) findViewById(R.id.share_menu);
      // As with the related panel, the out animation plays only when the menu is actually visible.
      if(shareMenu.getVisibility() == View.VISIBLE) {
         shareMenu.startAnimation(mMenuOutAnim);
         shareMenu.setVisibility(View.GONE);
      }
   }

   ///////////////////////////
   // shareByEmail
   // Sends the article link via email
   ///////////////////////////
   private void shareByEmail()
   {
      // Any exception while building the share, including the one thrown when no preview is cached
      // for mStoryID, sends the user back out of the reader through goBack.
      try {
         Resources r = this.getResources();
         PreviewData preview = mNewsData.getCachedPreview(mStoryID);
         // The original URL is preferred when it is non-empty; otherwise the preview's own url is
         // shared.
         String s = (preview.origUrl != null &&  preview.origUrl.length() > 0) ? preview.origUrl : preview.url;
         SpannableString ss = new SpannableString(preview.headline);
         // The whole headline becomes one link to the chosen URL.
         ss.setSpan(new URLSpan(s), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
         SpannableStringBuilder  body = 
            new SpannableStringBuilder(r.getString(R.string.email_body_saw_this_on)).append("\n").append(ss);
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.putExtra(Intent.EXTRA_TEXT, body);
         sendIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.email_subject_saw_this_on));
         // The body is a styled CharSequence holding the intro line, a newline and the linked
         // headline, and the chooser lets the user pick the app to send it with.
         sendIntent.setType("text/html");
         startActivity(Intent.createChooser(sendIntent, "Email Sharing"));
      } catch(Exception e){
         goBack();
      }
   }

   ///////////////////////////
   // shareByTwitter
   // Sends the article link to twitter
   ///////////////////////////
   private void shareByTwitter()
   {
      try {
         PreviewData preview = mNewsData.getCachedPreview(mStoryID);
         String s = (preview.origUrl != null &&  preview.origUrl.length() > 0) ? preview.origUrl : preview.url;
         // Only the first 40 characters of the headline are used, so a 55-character headline is
         // cut to 40, then a space and the stripped URL follow.
         String text = preview.headline.substring(0, Math.min(preview.headline.length(), 40)) + " " + stripURL(s);
         String twitter_address = getResources().getString(R.string.twitter_address);
         // The " (via @name)" suffix is added only when the twitter_address string is not empty.
         if(twitter_address != null && !twitter_address.equals("")) {
            text += " (via @" + twitter_address + ")";
         }
         // The text is stored in mSettings before TwitterActivity starts, and not put in the
         // intent's extras.
         mSettings.setTwitterText(text);
         Intent twitterIntent = new Intent(this, TwitterActivity.class);
         startActivity(twitterIntent);
      } catch(Exception e){
         goBack();
      }
   }

   ///////////////////////////
   // shareByFaceBook
   ///////////////////////////
   private void shareByFaceBook()
   {
      try {
         PreviewData preview = mNewsData.getCachedPreview(mStoryID);
         String s = (preview.origUrl != null &&  preview.origUrl.length() > 0) ? preview.origUrl : preview.url;
         // Builds the same 40-character headline and stripped URL as the Twitter share, without
         // the via suffix.
         String text = preview.headline.substring(0, Math.min(preview.headline.length(), 40)) + " " + stripURL(s);
         mFacebookPoster.loginAndUpdateFacebook(text);
      } catch(Exception e){
         goBack();
      }
   }

   ///////////////////////////
   // shareBySMS
   // Send the article link via SMS
   ///////////////////////////
   private void shareBySMS()
   {
   }
   
   ///////////////////////////
   // stripURL
   // Returns the url starting at the second "http://", if there is one
   ///////////////////////////
   private String stripURL(String url)
   {
      int j = url.indexOf("http://");
      j = url.indexOf("http://", j + 1);
      if(j >= 0)
         url = url.substring(j);
      return url;
   }

   ///////////////////////////
   // setTitleBarEnabled
   ///////////////////////////
   private void setTitleBarEnabled(boolean enabled)
   {
      RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.main_title_bar);
      // Only the direct children of the title bar are switched, not views nested deeper inside
      // them.
      for(int i = 0; i < titleBar.getChildCount(); i++) {
         View child = titleBar.getChildAt(i);
         child.setEnabled(enabled);
      }
   }

   ///////////////////////////
   // startWebProgress
   ///////////////////////////
   private synchronized void startWebProgress()
   {
      mWebInProgress = true;
      // The progress bar is looked up again on each load, because stopWebProgress sets this field
      // back to null.
      if(mWebProg == null)
         mWebProg = (ProgressBar) findViewById(R.id.web_prog);
      mWebProg.setProgress(mWebView.getProgress());
      // The web bar is shown only when the activity's own progress indicator is not already
      // running.
      if(!inProgress())
         mWebProg.setVisibility(View.VISIBLE);
      // While a page loads, the refresh button shows the x icon and the next tap cancels the load.
      mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.x_button));
      mRefreshButton.invalidate();
   }

   ///////////////////////////
   // stopWebProgress
   ///////////////////////////
   private synchronized void stopWebProgress()
   {
      mWebInProgress = false;
      // mWebProg is non-null only between startWebProgress and the next stop, so the bar and the
      // icon are reset once per load.
      if(mWebProg != null) {
         mWebProg.setProgress(100);
         mWebProg.setVisibility(View.GONE);
         mWebProg = null;
         mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
         mRefreshButton.invalidate();
      }
   }

   ///////////////////////////
   // stopProgress
   ///////////////////////////
   @Override public synchronized void /*NNActivity*/ stopProgress()
   {
      // Ending the activity's own progress, for example after the related list loads, shows the
      // web bar again if a page load had started and not yet stopped.
      super.stopProgress();
      // keep the web progress bar shown while a page is still loading
      if(mWebProg != null)
         mWebProg.setVisibility(View.VISIBLE);
   }

   ///////////////////////////
   // playVideo
   ///////////////////////////
   private void playVideo()
   {
      Intent i = new Intent(this, VideoActivity.class);
      // Plays mVideoURL, the movie URL loadArticle last set, and this holds for video links caught
      // in the page as well.
      i.putExtra("movie_url", mVideoURL);
      startActivity(i);
   }
   
   ///////////////////////////
   // playAudio
   //////////////////////////////
   private void playAudio(String url)
   {
      Uri data = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      String mimetype = "audio/*";
      intent.setDataAndType(data, mimetype);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
   }

   ///////////////////////////
   // isVideoPanelUsed
   ///////////////////////////
   public boolean isVideoPanelUsed()
   {
      // Exact comparison with "true", so any other text turns the video panel off.
      return getResources().getString(R.string.show_video_panel).equals("true");
   }

   ///////////////////////////
   // isVideoWebClicksEnabled
   ///////////////////////////
   public boolean isVideoWebClicksEnabled()
   {
      // Same exact comparison as isVideoPanelUsed; shouldOverrideUrlLoading reads it on each mp4
      // or 3gp link.
      return getResources().getString(R.string.catch_video_web_clicks).equals("true");
   }

}
