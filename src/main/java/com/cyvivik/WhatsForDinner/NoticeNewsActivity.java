package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.AdView;
import com.cyvivik.WhatsForDinner.support.ArticlePreview;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.PreviewData;
import com.cyvivik.WhatsForDinner.support.SectionData;
import com.cyvivik.WhatsForDinner.support.Selectable;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * NoticeNewsActivity - The news activity showing the article headlines of each enabled section.
 * It switches to the NewsMenuActivity when the app is configured to use the news menu.
 */
public class NoticeNewsActivity extends NNActivity {
    private LinearLayout mHeadlineList;
    private NewsData mNewsData;

    // The section map which maps each of the linear layouts with lists of articles
    // to a section name so that we know which section each view represents.  That
    // allows the "See More" link choose the right category to be shown.
    private HashMap<View, String> mSectionMap = new HashMap<View, String>();
    /**
     * Zero means no refresh yet; the 15-minute check in onResume() only runs after mInit is set.
     */
    private long mLastRefreshed = 0;

    // The handler used to run events in the UI thread
    private Handler mHandler = new Handler();

    // The last setting modification timestamp.  Used to determine if any of the settings have been
    // modified.  When this timestamp is old, we know to load all data again because they have changed
    private Date mLastSettingsModified = new Date();

    private SimpleDateFormat mUpdateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa");
    /**
     * The onCreate() event handler for the activity
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the layout for this activity and set the content to that layout
        setContentView(R.layout.notice_news);
        if (getResources().getString(R.string.use_header_img).equals("true")) {
            ImageView img;
            img = (ImageView) findViewById(R.id.main_title_img);
            img.setVisibility(View.VISIBLE);

            TextView text;
            text = (TextView) findViewById(R.id.main_title);
            text.setVisibility(View.GONE);

        }
    }


    /**
     * The onPause() event handler for the activity
     * Save the scroll position when backgrounded
     *
     */
    @Override
    public void onPause() {
        // The scroll position is saved before the pause so that restoreScrollPos() can bring it
        // back when the activity returns.
        saveScrollPos();
        super.onPause();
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

        super.onResume();
        // When news_tab is "menu" this activity hands over to NewsMenuActivity and finishes,
        // skipping all loading.
        if (getResources().getString(R.string.news_tab, "default").equals("menu")) {
            Intent i = new Intent(this, NewsMenuActivity.class);
            startActivity(i);
            finish();
        } else {

            // Set the selected tab in the menu bar to "News"
            TabMenuBar menu = (TabMenuBar) findViewById(R.id.news_menu_bar);
            menu.setChecked(TabMenuBar.Tabs.NEWS_TAB);


            // Check whether the settings have been changed and if so, go
            // ahead and reload data.
            if (mInit && !mSettings.getLastModified().equals(mLastSettingsModified)) {
                loadData();
            }


            long refreshInterval = new Date().getTime() - mLastRefreshed;

            // If we're due for a refresh (15 minutes since the last content
            // refresh) then refresh now
            if (mInit && refreshInterval > 900000) {
                refreshData();
            }
        }
    }

    /**
     * Implementation of NNActivity's goBack() method
     */
    @Override
    public void goBack() {
        finish();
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

        // Here the ad uses the bottom slot, unlike the menu screen, which uses the standard slot.
        if (fillBottomAdPosition()) {
            initAd();
        }

        // Get the news data singleton
        mNewsData = NewsData.instance();

        // Initialize the category article preview class
        ArticlePreview.init(getApplicationContext());

        // Get the article list
        mHeadlineList = (LinearLayout) findViewById(R.id.headline_list);

        // Create the click handler to do the About box
        ImageButton button = (ImageButton) findViewById(R.id.about_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        // Create a click handler to do the "Refresh"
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
            // This call also runs restoreScrollPos(), and the call just below restores it once
            // more after the layout request.
            loadData();
        }

        // Request layout of the parent of the main display
        View newsMainView = findViewById(R.id.notice_news_main);
        newsMainView.getParent().requestLayout();

        // Restore the saved scroll position of the activity
        restoreScrollPos();
    }

    /**
     * This method loads the cached section previews into the headline list, fetching them
     * first if they haven't been loaded yet.
     */
    private synchronized void loadData() {
        // Store the lastSettingsModified timestamp so that we can check again later for new settings
        mLastSettingsModified = mSettings.getLastModified();

        // If we haven't fetched the latestNews previews do so now
        if (!mNewsData.getSectionPreviewsLoaded()) {
            refreshData();
        }

        // Iterate through each section and display
        // each one that's not disabled at the user level
        if (mNewsData.getSectionPreviewsCached()) {
            startProgress(getResources().getString(R.string.label_loading), null);
            mHeadlineList.removeAllViews();
            mSectionMap.clear();

            PreviewData p;
            boolean anySectionsEnabled = false;
            boolean latestStorySet = false;
            final String[] sectionList = mSettings.getSections();

            Log.i("---Section lis length--", Integer.toString(sectionList.length));
            for (int si = 0; si < sectionList.length; si++) {
                final int i = si;

                // Check if the activity has been finished and if so, return
                if (isDead()) {
                    stopProgress();
                    return;
                }

                if (mSettings.getSectionEnabled(sectionList[i])) {
                    // Remember the first article of the first enabled section as the latest story
                    if (!latestStorySet) {
                        try {
                            p = mNewsData.getSectionPreviews(sectionList[i]).articlePreviews.get(0);
                            NNApplication.setLastStory(this, p.storyID, p.headline);
                            latestStorySet = true;
                        } catch (Exception e) {
                        }
                    }

                    anySectionsEnabled = true;
                    // Each section is built in its own delayed post, so sections appear one by
                    // one. The startProgress() call is matched by one stopProgress() per enabled
                    // section, or by the one below if no section is enabled.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // i is copied into a final local so that each Runnable keeps its own
                            // index.
                            View sectionView = loadSection(sectionList[i]);
                            mSectionMap.put(sectionView, sectionList[i]);
                            mHeadlineList.addView(sectionView);
                            stopProgress();
                        }
                    }, 10);
                }
            }

            if (!anySectionsEnabled) {
                stopProgress();
            }
            checkAlerts();
        }

        if (!isDead()) {
            // Force the view to be recalculated just in case
            View newsMainView = findViewById(R.id.notice_news_main);
            newsMainView.invalidate();

            if (!isDead()) {
                refreshUpdateTime();
                // Restore the saved scroll position of the activity
                restoreScrollPos();
            }
        }
    }

    /**
     * This method fetches the news previews and then calls loadData() to show them.  If no
     * category is enabled, it offers the user to pick categories instead.
     */
    private synchronized void refreshData() {

        // Set the last refresh timestamp for this content type
        mLastRefreshed = new Date().getTime();

        // Check if there are no categories shown, or grouped categories without defaults on
        // the first run, and if so bring up the customize UI
        boolean noCats = mSettings.getEnabledSections().length == 0;
        // A section style of 1 means grouped sections; on the first run with an empty default_cats
        // resource the user is sent to pick categories.
        boolean groupedCats = (mSettings.getSectionStyle() == 1);
        boolean firstTime = mSettings.getFirstTime();
        boolean noDefaultCats = getResources().getString(R.string.default_cats).length() == 0;

        if (noCats || (groupedCats && firstTime && noDefaultCats)) {
            // Make sure first time flag is NOT set
            mSettings.setFirstTime(false);

            // Check for customize activity
            showDialog(getResources().getString(R.string.no_cat_title), getResources().getString(R.string.no_cat_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            if (getResources().getString(R.string.cat_style).equals("list")) {
                                intent = new Intent(NoticeNewsActivity.this, CustomizeActivity.class);
                            } else {
                                intent = new Intent(NoticeNewsActivity.this, AddCatActivity.class);
                            }
                            startActivity(intent);
                        }
                    });
        } else {
            // Make sure first time flag is NOT set
            mSettings.setFirstTime(false);

            // Set the loading flag
            startProgress(getResources().getString(R.string.label_loading), null);

            // Clear the current scroll position
            clearScrollPos();

            mNewsData.loadPreviews(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (NoticeNewsActivity.this) {
                        if (isDead()) {
                            return;
                        }

                        // Let the parent class's handler deal with the message
                        super.handleMessage(msg);

                        // Check if we were successful
                        switch (msg.what) {
                            case NoticeServer.RESULT_SUCCESS:
                                // We were successful, refresh our local data now
                                loadData();
                                break;
                            // No data retries initSettings() instead of the fetch and returns
                            // without stopProgress(), so the progress indicator stays up.
                            case NoticeServer.RESULT_FAILURE_NO_DATA:
                                // Offer to retry by initializing the settings again
                                showConnectionAlert(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.i("NoticeNewsActivity.refreshData->loadPreviews Handler",
                                                "**** Retrying initSettings ****");
                                        initSettings();
                                    }
                                });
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
                        stopProgress();
                    }
                }
            });
        }
    }

    private View loadSection(String section) {
        SectionData sectionData = mNewsData.getSectionPreviews(section);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout newsSectionList = (LinearLayout) inflater.inflate(R.layout.news_section_list, mHeadlineList, false);

        // Set the title for the section
        TextView txt;
        txt = (TextView) newsSectionList.findViewById(R.id.news_section_title);
        // In single-section mode both the title and the "See More" link are hidden.
        if (!mSettings.isSingleSection()) {
            txt.setText(sectionData.section);

            String fontName = getString(R.string.section_font);
            if (fontName.length() > 0) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                txt.setTypeface(tf);
            }
        } else {
            txt.setVisibility(View.GONE);
            txt = (TextView) newsSectionList.findViewById(R.id.see_more);
            txt.setVisibility(View.GONE);
        }

        LinearLayout articleList = (LinearLayout) newsSectionList.findViewById(R.id.article_list);

        // Create all of the article previews for the section
        View v;
        int sectionLen = sectionData.articlePreviews.size();

        for (int i = 0; i < sectionData.articlePreviews.size(); i++) {
            v = loadArticlePreview(sectionData, i);

            // The list ad goes before the fourth article (index 3), and that article's top
            // separator is shown beneath the ad. Sections with 3 or fewer articles get no ad.
            if ((i == 3) && fillListAdPosition()) {
                // Add the AdView for the news section
                AdView ad = (AdView) inflater.inflate(R.layout.ad_view, articleList, false);
                articleList.addView(ad);
                ad.initAd(this);

                View topline = v.findViewById(R.id.top_separator);
                if (topline != null) {
                    topline.setVisibility(View.VISIBLE);
                }
            }
            articleList.addView(v);
        }

        float textScale = mSettings.getFontMultiplier();

        // Create the "See More" link to open the section's category
        if (!mSettings.isSingleSection()) {
            txt = (TextView) newsSectionList.findViewById(R.id.see_more);
            txt.setText(getResources().getString(R.string.label_more_articles_in) + " '" + sectionData.section + "'...");
            // getTextSize() returns pixels, so the scaled size is set back in pixels.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt.getTextSize() * textScale);
            txt.setClickable(true);
            new Selectable(txt) {
                @Override
                public void clickView(View view) {
                    seeMore(view);
                }
            };

        }
        return newsSectionList;
    }

    /**
     * isDead() is checked between steps so the rebuild stops as soon as the activity finishes.
     */
    private void loadSectionMore(String section, LinearLayout newsSectionList) {
        if (!isDead()) {
            SectionData sectionData = mNewsData.getSectionPreviews(section);

            if (!isDead()) {
                LinearLayout articleList = (LinearLayout) newsSectionList.findViewById(R.id.article_list);

                if (!isDead()) {
                    articleList.removeAllViews();
                    for (int i = 0; (i < sectionData.articlePreviews.size()) && !isDead(); i++) {
                        View v = loadArticlePreview(sectionData, i);
                        articleList.addView(v);
                    }
                }
            }
        }
    }

    private void seeMore(View seeMoreView) {
        // Get the section name from the mSectionMap
        LinearLayout sectionView = (LinearLayout) seeMoreView.getParent();
        String cat = mSectionMap.get(sectionView);

        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("Category", cat);
        startActivity(intent);
    }

    private View loadArticlePreview(SectionData sectionData, int articlePosition) {
        // Get the article (independent of layout used)
        PreviewData previewData = sectionData.articlePreviews.get(articlePosition);
        // The preview records its own index within the section.
        previewData.pos = articlePosition;

        // Load one article preview to the list (thumbnail, title & text)
        ArticlePreview articlePreview = ArticlePreview.makePreview(previewData, sectionData.section, mHeadlineList, 100);
        return articlePreview;
    }

    private void saveScrollPos() {
        if (mNewsData != null) {
            final ScrollView sv = (ScrollView) findViewById(R.id.headline_scroller);
            // This first stored value is overwritten right away by r.top below.
            mNewsData.setNewsScroll(sv.getScrollY());

            // Now get the visible rectangle of the first child in the scroll view
            final Rect r = new Rect();
            final Point p = new Point(0, 0);
            final View c = sv.getChildAt(0);
            sv.getChildVisibleRect(c, r, p);

            // The stored value is the child's visible-rect top, which is at or below zero when
            // scrolled down; restoreScrollPos() negates it.
            mNewsData.setNewsScroll(r.top);
        }
    }

    private void restoreScrollPos() {
        // A stored zero means there is nothing to restore, which is also how clearScrollPos()
        // turns restoring off.
        if (mNewsData.getNewsScroll() != 0) {
            final ScrollView sv = (ScrollView) findViewById(R.id.headline_scroller);

            // The 100 ms delay lets the sections posted by loadData() lay out before the rectangle
            // is requested. Example: a stored value of -500 requests rect top 500 of the headline
            // list.
            sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout hv = (LinearLayout) findViewById(R.id.headline_list);
                    int top = -mNewsData.getNewsScroll();
                    sv.requestChildRectangleOnScreen(hv, new Rect(0, top, 1, sv.getHeight() + top), true);
                }
            }, 100);
        }
    }

    private void clearScrollPos() {
        if (mNewsData != null) {

            mNewsData.setNewsScroll(0);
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
    private void checkAlerts() {
        // Check if alerts are turned on first and that the user hasn't enabled push
        getApplicationContext();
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
}
