package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.CatPreview;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.SectionData;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * NewsMenuActivity - The news menu activity.  It shows a list with a preview item for
 * each enabled section.
 */
public class NewsMenuActivity extends NNActivity {
    // The adapter for the list view that shows each category preview
    private CatAdapter mCatAdapter;

    // The category list
    private ListView mCatList;

    // A Vector of category
    private Vector<SectionData> mCatVector = new Vector<SectionData>();

    // The handler used to run events in the UI thread
    private Handler mHandler = new Handler();

    // The date used to check if the settings have been updated
    private Date mLastSettingsModified = new Date();

    // The layout inflater
    private LayoutInflater mInflater;

    // The number of loading items currently being shown
    private int mLoadingCount = 0;

    private SimpleDateFormat mUpdateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa");
    private View mLoadingBkg;
    private ProgressBar mLoadingSpinner;
    private NewsData mNewsData;

    /**
     * The onCreate() event handler for the activity
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list container is looked up before setContentView(), so articleView can only come
        // from a layout set earlier by the base class; it is not used afterwards.
        super.onCreate(savedInstanceState);

        // Get the list container view
        RelativeLayout articleView = (RelativeLayout) findViewById(R.id.list_container);

        // CatPreview is initialised before the layout is inflated, so any CatPreview views created
        // by news_menu find it ready.
        CatPreview.init(this);

        // Get the layout for this activity
        setContentView(R.layout.news_menu);

        // The header image replaces the text title only when the use_header_img string resource is
        // exactly "true".
        if (getResources().getString(R.string.use_header_img).equals("true")) {
            ImageView img;
            img = (ImageView) findViewById(R.id.main_title_img);
            img.setVisibility(View.VISIBLE);

            TextView text;
            text = (TextView) findViewById(R.id.main_title);
            text.setVisibility(View.GONE);

        }

        mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_prog);
        mLoadingBkg = findViewById(R.id.loading_bkg);
        // Swallow clicks on the loading background
        mLoadingBkg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Reset the loading flag
        mLoadingCount = 0;

        // Get the layout inflater
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The onDestory() event handler for the activity
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The onStart() event handler for the activity
     *
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * The onResume() event handler for the activity
     *
     */
    @Override
    public void onResume() {
        // Each resume starts with the spinner hidden and the count at zero, so a load left
        // unfinished by an earlier pause cannot keep the screen blocked.
        super.onResume();
        mLoadingSpinner.setVisibility(View.GONE);
        mLoadingBkg.setVisibility(View.GONE);
        mLoadingCount = 0;

        // Set the selected tab in the menu bar to "News Menu"
        TabMenuBar menu = (TabMenuBar) findViewById(R.id.news_menu_bar);

        menu.setChecked(TabMenuBar.Tabs.NEWS_MENU_TAB);


    }

    @Override
    public void goBack() {
        finish();
    }


    /**
     * This method will show the loading spinner.  It uses a reference counting
     * method to ensure that multiple operations needing to show the spinner can do so properly.  For
     * each call to startLoading(), stopLoading() must be called before the spinner goes away.
     * It simply increases the reference count
     */
    public synchronized void startLoading() {
        // The spinner is shown on every call, but only the matching stopLoading() calls can hide
        // it again.
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mLoadingBkg.setVisibility(View.VISIBLE);
        mLoadingCount++;
    }

    /**
     * This method will hide the loading spinner.  It uses a reference counting
     * method to ensure that multiple operations needing to show the spinner can do so properly.  For
     * each call to startLoading(), stopLoading() must be called before the spinner goes away.
     * It simply decreases the reference count by 1 and only when it reaches 0 does the spinner go away.
     */
    public synchronized void stopLoading() {
        // Extra stopLoading() calls clamp the count at zero rather than going negative, so a later
        // single startLoading() still needs only one stopLoading().
        mLoadingCount--;
        if (mLoadingCount < 0) {
            mLoadingCount = 0;
        }
        if (mLoadingCount == 0) {
            mLoadingSpinner.setVisibility(View.GONE);
            mLoadingBkg.setVisibility(View.GONE);
        }
    }

    /**
     * This method will do the initialization of the class and overrides the base NNActivity class's
     * init() method.
     *
     */
    @Override
    protected void init() {
        // Call the base class's init() method
        super.init();

        // The ad is set up only when the base class reports a standard ad slot to fill.
        if (fillStandardAdPosition()) {
            initAd();
        }

        // Get the news data singleton
        mNewsData = NewsData.instance();

        // Get a pointer to the category list and create the CatAdapter
        mCatList = (ListView) findViewById(R.id.cat_list);
        // The adapter shares mCatVector itself, so loadData() changes the list by editing that
        // vector and calling notifyDataSetChanged().
        mCatAdapter = new CatAdapter(this, mCatVector);
        mCatList.setAdapter(mCatAdapter);

        // Create the click handler to do the About box
        ImageButton button = (ImageButton) findViewById(R.id.about_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        // Create the click handler to do the "Refresh"
        button = (ImageButton) findViewById(R.id.refresh_main_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });

        // Check whether the settings have been changed and if so, go
        // ahead and reload data.
        if (!mSettings.getLastModified().equals(mLastSettingsModified)) {
            loadData();
        }

        // Request layout of the parent of the main display
        View newsMainView = findViewById(R.id.notice_news_main);
        newsMainView.getParent().requestLayout();

    }

    /**
     * This method loads the cached section previews into the category list, fetching them
     * first if they haven't been loaded yet.
     */
    private synchronized void loadData() {

        // Make sure the category list is showing
        mCatList.setVisibility(View.VISIBLE);

        // Store the lastSettingsModified timestamp so that we can check again later for new settings
        mLastSettingsModified = mSettings.getLastModified();

        // If we haven't fetched the latestNews previews do so now
        if (!mNewsData.getSectionPreviewsLoaded()) {
            // refreshData() fetches asynchronously and calls loadData() again on success, so this
            // pass goes on only with whatever is already cached.
            refreshData();
        }

        // Iterate through each section and add the previews of
        // each one that's not disabled at the user level
        if (mNewsData.getSectionPreviewsCached()) {
            // startLoading() and stopLoading() bracket the rebuild, including the early return
            // when the activity dies partway through.
            startLoading();

            mCatVector.clear();
            String[] sectionList = mSettings.getSections();
            for (int i = 0; i < sectionList.length; i++) {

                // Check if the activity has been finished and if so, return
                if (isDead()) {
                    stopLoading();
                    return;
                }

                // Sections keep the order of getSections(); disabled ones are left out, so adapter
                // positions do not match section indexes.
                if (mSettings.getSectionEnabled(sectionList[i])) {
                    mCatVector.add(mNewsData.getSectionPreviews(sectionList[i]));
                }
            }
            mCatAdapter.notifyDataSetChanged();
            stopLoading();

            // Check that first time alert checking has been performed (if required)
            checkForFirstTime();
        }

        View newsMainView;
        // isDead() is checked twice because refreshUpdateTime() must not touch views after the
        // activity finishes.
        if (!isDead()) {
            // Force the view to be recalculated just in case
            newsMainView = findViewById(R.id.notice_news_main);
            newsMainView.invalidate();

            if (!isDead()) {
                refreshUpdateTime();
            }
        }
    }

    /**
     * This method fetches the news previews and then calls loadData() to show them.  If no
     * category is enabled, it offers the user to pick categories instead.
     */
    private synchronized void refreshData() {

        // Make sure we still have at least one category enabled
        if (mSettings.getEnabledSections().length == 0) {
            showDialog(getResources().getString(R.string.no_cat_title), getResources().getString(R.string.no_cat_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            if (getResources().getString(R.string.cat_style).equals("list")) {
                                intent = new Intent(NewsMenuActivity.this, CustomizeActivity.class);
                            } else {
                                intent = new Intent(NewsMenuActivity.this, AddCatActivity.class);
                            }
                            startActivity(intent);
                        }
                    });
        } else {
            // Hide the category list while we load
            mCatList.setVisibility(View.GONE);

            // Set the loading flag
            startLoading();

            // Load the latest news previews
            mNewsData.loadPreviews(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Synchronising on the activity keeps the callback from running alongside
                    // loadData() or refreshData(), which lock the same monitor.
                    synchronized (NewsMenuActivity.this) {
                        if (isDead()) {
                            return;
                        }

                        // Let the parent class's handler deal with the message
                        super.handleMessage(msg);
                        // Whatever the result, the category list shows again
                        mCatList.setVisibility(View.VISIBLE);

                        // Check if we were successful
                        switch (msg.what) {
                            case NoticeServer.RESULT_SUCCESS:
                                // We were successful, refresh our local data now
                                loadData();
                                break;
                            // No data only releases the spinner and shows no alert; returning
                            // here skips the common stopLoading() below so it is not called twice.
                            case NoticeServer.RESULT_FAILURE_NO_DATA:
                                stopLoading();
                                return;
                            default:
                                // The fetch failed, display an alert and put up the
                                // retry/reload dialog
                                showConnectionAlert(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        refreshData();
                                    }
                                });
                                break;
                        }
                        stopLoading();
                    }
                }
            });
        }
    }

    private void refreshUpdateTime() {
        // Set the last update time
        TextView title = (TextView) findViewById(R.id.sub_title);
        Date d = new Date();
        String titleTxt = getResources().getString(R.string.label_updated) + " - " + mUpdateFormat.format(d);
        title.setText(titleTxt);

    }

    /**
     * This method will check if the current activity is running for the first time and if so, will
     * offer the user the ability to enable alerts for this app.
     *
     */
    private void checkForFirstTime() {
        // Check if alerts are turned on first and that the user hasn't enabled push
        Context context = getApplicationContext();
        // The question is asked once: alertsChecked is set before the dialog appears, so declining
        // or dismissing it does not bring it back.
        if (getResources().getString(R.string.show_alerts).equals("true") &&
                !mSettings.getAlertsChecked()) {
            if (!mSettings.getAlertsEnabled()) {
                // We haven't asked the user about alerts yet, ask now
                mSettings.setAlertsChecked(true);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // User said yes, enable alerts
                            mSettings.setAlertsEnabled(true);
                        }
                    }
                };

                // Show the dialog
                AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
                        .setTitle(getResources().getString(R.string.alert_welcome) + " " +
                                getResources().getString(R.string.app_name) + "!")
                        .setMessage(getResources().getString(R.string.alertonce_message))
                        .setPositiveButton(getResources().getString(R.string.alert_enable_alerts), onClick)
                        .setNegativeButton(getResources().getString(R.string.alert_later), onClick);
                dlg.show();
            }
        }
    }

    class CatAdapter extends ArrayAdapter<SectionData> {
        /**
         * The fixed array holds 100 slots, and getChildView() indexes it directly, so an index
         * outside 0..99 throws.
         */
        private View[] mChildViews = new View[100];

        public CatAdapter(Context context, List<SectionData> cats) {
            super(context, R.layout.cat_preview, cats);
        }

        public View getChildView(int i) {
            return mChildViews[i];
        }

        /**
         * Recycled views are reused as CatPreview; any exception is printed and then caught, so
         * this can return null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatPreview newView = null;

            try {
                if (convertView != null) {
                    newView = (CatPreview) convertView;
                } else {
                    // Inflating with attachToRoot false leaves adding the view to the ListView, as
                    // ArrayAdapter requires.
                    newView = (CatPreview) mInflater.inflate(R.layout.cat_preview, mCatList, false);
                }

                // Set a flag so that drawing is also done into a cached bitmap
                newView.setDrawingCacheEnabled(true);

                // Get the Section Data and load the section preview
                SectionData sd = mCatVector.get(position);
                newView.load(sd);
            } catch (Exception x) {
                x.printStackTrace();
            }

            return newView;
        }
    }
}
