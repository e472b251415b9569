/*
 * Robolectric job tests for the launcher, the news menu, categories, ad rotation and the tab bar,
 * all run against JobTest's stub server. Each test starts from the launcher or an activity it
 * builds, acts through clicks and then checks the views, the started activities or the exact
 * requests the server logged. Failure paths set NoticeServer.BASE_URL to an address where the
 * connection fails and check for the "Connection Error" alert. Timed behaviour, such as ad
 * rotation, is driven by advancing the main looper instead of waiting in real time.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.cyvivik.WhatsForDinner.support.AdView;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NewsJobTest extends JobTest {

    @Test
    public void launcherShowsTheHeadlinesOfTheDefaultSections() throws Exception {
        NoticeNewsActivity news = startNews();
        ViewGroup list = (ViewGroup) news.findViewById(R.id.headline_list);

        assertEquals("US", ((TextView) list.getChildAt(0).findViewById(R.id.news_section_title)).getText().toString());
        assertTrue(texts(list).contains("City council approves new river park"));
        assertTrue(texts(list).contains("Leaders meet to sign ocean protection pact"));
        assertTrue(texts(list).contains("New phone battery lasts a full week"));
        assertTrue(((TextView) news.findViewById(R.id.sub_title)).getText().toString().startsWith("Updated - "));
        final ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.article_thumbnail);
        // Waits until the first thumbnail has arrived at the width given by Settings.
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == Settings.instance().getThumbWidth());
    }

    @Test
    public void serverDownGivesTheConnectionAlertAndRetryLoads() throws Exception {
        // A connection to port 1 on localhost fails, which makes the launcher's load fail.
        NoticeServer.BASE_URL = "http://localhost:1/";
        NoticeNewsActivity news = Robolectric.buildActivity(NoticeNewsActivity.class).setup().get();
        waitFor(() -> connectionAlertShown());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

        // Restored before the retry button is pressed, so the retry reaches the server and the
        // three sections load.
        NoticeServer.BASE_URL = server.baseUrl();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ViewGroup) news.findViewById(R.id.headline_list)).getChildCount() == 3);

        // an alert ends nested progress too
        news.startProgress("Loading", null);
        // A second start nests within the first.
        news.startProgress("Loading", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        news.showConnectionAlert(null);
        // One connection alert closes the progress dialog even after two starts.
        assertFalse(progress.isShowing());
    }

    private static boolean connectionAlertShown() {
        // The latest alert is matched by its title only.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && "Connection Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void firstRunOffersAlertsAndEnableTurnsThemOn() throws Exception {
        startNews();
        // On the first run the welcome dialog is the latest alert once the headlines are shown.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to News Reader!", shadowOf(welcome).getTitle().toString());

        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Settings.instance().getAlertsEnabled());
        assertTrue(startedServices().contains(AlertService.class.getName()));
        // The registration lists the default sections, with each comma encoded as %2C:
        // US,World,Tech.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("RegisterAlerts") && r.contains("&cat=US%2CWorld%2CTech")));
    }

    @Test
    public void newsMenuShowsARowPerSectionAndARowOpensItsCategory() throws Exception {
        final NewsMenuActivity menu = Robolectric.buildActivity(NewsMenuActivity.class).setup().get();
        final ListView rows = (ListView) menu.findViewById(R.id.cat_list);
        // The rows are counted only once the adapter is set and all three sections are shown.
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 3);
        assertTrue(texts(rows.getChildAt(1)).contains("World"));

        NoticeServer.BASE_URL = "http://localhost:1/";
        menu.findViewById(R.id.refresh_main_button).performClick();
        waitFor(() -> connectionAlertShown());
        // A failed refresh still leaves the section rows visible.
        assertEquals(View.VISIBLE, rows.getVisibility());

        // Row 1 is the World section, so the category it opens has World as its title.
        rows.getChildAt(1).performClick();
        CategoryActivity category = startNext(CategoryActivity.class);
        assertEquals("World", ((TextView) category.findViewById(R.id.cat_title)).getText().toString());
    }

    @Test
    public void seeMoreOpensTheCategoryWhichAsksForTenMore() throws Exception {
        NoticeNewsActivity news = startNews();
        ViewGroup list = (ViewGroup) news.findViewById(R.id.headline_list);
        list.getChildAt(0).findViewById(R.id.see_more).performClick();

        final CategoryActivity category = startNext(CategoryActivity.class);
        final ViewGroup articles = (ViewGroup) category.findViewById(R.id.article_list);
        // The category starts with 6 stories.
        waitFor(() -> articles.getChildCount() == 6);
        assertTrue(texts(articles).contains("School board adds free breakfast"));

        category.findViewById(R.id.see_more).performClick();
        // See more asks for 10 more than are shown: 6 plus 10 gives count=16.
        waitFor(() -> server.requests.contains("IncidentsForCategory?cat=US&count=16"));
        category.findViewById(R.id.refresh_button).performClick();
        // Refresh asks again for the 6 stories the category starts with.
        waitFor(() -> server.requests.contains("IncidentsForCategory?cat=US&count=6"));

        category.findViewById(R.id.back_button).performClick();
        // Back finishes the category and starts the launcher again.
        assertTrue(category.isFinishing());
        startNext(NoticeNewsActivity.class);
    }

    @Test
    public void adRotationShowsTheServersHouseAdsInTurn() throws Exception {
        NoticeNewsActivity news = startNews();
        final AdView ad = (AdView) news.findViewById(R.id.advertisement);
        assertEquals(View.GONE, ad.findViewById(R.id.default_ad).getVisibility());
        // The AdWhirl layout is the AdView's last child, and it replaces the default ad.
        View adWhirl = ad.getChildAt(ad.getChildCount() - 1);
        assertTrue(adWhirl instanceof AdWhirlLayout);
        assertEquals(View.VISIBLE, adWhirl.getVisibility());

        server.requests.clear();
        // 30 seconds of looper time moves the rotation on to the server's image ad, which is then
        // scaled to the screen width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        final ImageView image = (ImageView) ad.findViewById(R.id.notice_image_ad);
        DisplayMetrics screen = Settings.instance().getMetrics();
        waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == screen.widthPixels);
        image.performClick();
        // Tapping the image ad opens the ad's link.
        assertEquals("http://shop.example/umbrellas", shadowOf(news).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        waitFor(() -> texts(ad).contains("Storm radio, half price"));
        String siteAd = "SiteAd?android=yes&height=" + screen.heightPixels + "&width=" + screen.widthPixels;
        // The log was cleared before the rotation, so exactly two SiteAd requests, both carrying
        // the screen's height and width, must have been sent during the 330 seconds.
        assertEquals(Arrays.asList(siteAd, siteAd),
                server.requests.stream().filter(r -> r.startsWith("SiteAd")).collect(Collectors.toList()));
    }

    @Test
    public void tabsSwitchScreens() throws Exception {
        NoticeNewsActivity news = startNews();
        ViewGroup tabs = (ViewGroup) news.findViewById(R.id.news_menu_bar);
        // Tabs are in this order: 0 news, 1 search, 2 topics, 3 report and 4 customize. Each
        // screen's bar is walked to the next tab, and the last step returns to the launcher.
        assertEquals(5, tabs.getChildCount());

        tabs.getChildAt(1).performClick();
        // Switching tabs finishes the current screen instead of keeping it behind the new one.
        assertTrue(news.isFinishing());
        SearchActivity search = startNext(SearchActivity.class);
        ((ViewGroup) search.findViewById(R.id.search_menu_bar)).getChildAt(2).performClick();
        TopicsActivity topics = startNext(TopicsActivity.class);
        ((ViewGroup) topics.findViewById(R.id.topics_menu_bar)).getChildAt(3).performClick();
        ReportPickerActivity report = startNext(ReportPickerActivity.class);
        ((ViewGroup) report.findViewById(R.id.tab_bar)).getChildAt(4).performClick();
        CustomizeActivity customize = startNext(CustomizeActivity.class);
        ((ViewGroup) customize.findViewById(R.id.customize_menu_bar)).getChildAt(0).performClick();
        assertNotNull(startNext(NoticeNewsActivity.class));
    }
}
