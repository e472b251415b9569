/*
 * Robolectric tests pin down the rules behind the news app's helpers: section order and its
 * persistence in Settings, the category tree, font scaling, preview parsing and caching in
 * NewsData, topic ranking, NoticeServer result codes, NoticeAd validity, alert posting and the tab
 * bar. Most tests first call startNews from the JobTest base, so the news screen is up and
 * settings are loaded from the test server. Private methods are reached through the call helper,
 * and static state is reset by reflection so a test can replay a step such as a fresh settings
 * load.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.ArticlePreview;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeAd;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.PreviewData;
import com.cyvivik.WhatsForDinner.support.SectionList;
import com.cyvivik.WhatsForDinner.support.Settings;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that the jobs rest on. */
public class RulesTest extends JobTest {

    /**
     * Looks the method up by the exact runtime class of the argument. A private method taking
     * JSONObject or String is found, but one declared with a supertype parameter or inherited from
     * a parent class is not. setAccessible lets private methods run, and an exception thrown
     * inside surfaces wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name, Object arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, arg.getClass());
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    @Test
    public void sectionsAreEnabledFirstAndASavedOrderIsKeptOnTheNextLoad() throws Exception {
        startNews();
        Settings settings = Settings.instance();
        // The default list holds six sections, and Business, which comes last, is off, so disabled
        // sections sort after the enabled ones.
        assertEquals(Arrays.asList("US", "World", "Tech", "Football", "Baseball", "Business"),
                Arrays.asList(settings.getSections()));
        assertFalse(settings.getSectionEnabled("Business"));

        // Moving Tech to index 0 should be saved. Clearing the static mInit flag by reflection
        // lets initSettings run again, so the reload below exercises reading the saved order back.
        settings.moveSection("Tech", 0);
        Field init = Settings.class.getDeclaredField("mInit");
        init.setAccessible(true);
        init.set(null, false);
        Settings.initSettings(RuntimeEnvironment.getApplication(), new Handler());
        // The load runs on the loader thread, and join waits up to ten seconds for it. Only then
        // is the order read, which must show Tech first with the rest in their earlier relative
        // order.
        settings.getLoader().join(10000);
        assertEquals(Arrays.asList("Tech", "US", "World", "Football", "Baseball", "Business"),
                Arrays.asList(settings.getSections()));
    }

    @Test
    public void theCategoryTreeKeepsGroupsAndDropsEmptyOnes() throws Exception {
        startNews();
        Settings settings = Settings.instance();
        // Strings in the array become sections and one-key objects become named groups. The Empty
        // group has no children and is dropped, so the flat list is A, G, D, and index 1 is a
        // group holding B and C rather than a section.
        SectionList root = settings.buildGroupTree(
                new JSONObject("{\"Categories\": [\"A\", {\"G\": [\"B\", \"C\"]}, {\"Empty\": []}, \"D\"]}"));
        assertEquals("Categories", root.getName());
        assertEquals(Arrays.asList("A", "G", "D"), root.getFlatChildList());
        assertFalse(root.isChildSection(1));
        assertEquals(Arrays.asList("B", "C"), ((SectionList) root.getChild(1)).getFlatChildList());

        // getSectionGroup searches the tree loaded from the test server: Sports holds Football and
        // Baseball under the Categories root, and a name with no group gives null.
        SectionList sports = settings.getSectionGroup("Sports");
        assertEquals(Arrays.asList("Football", "Baseball"), sports.getFlatChildList());
        assertEquals("Categories", sports.getParent().getName());
        assertNull(settings.getSectionGroup("Weather"));
    }

    @Test
    public void aMalformedCategoryReplyKeepsTheDefaultSections() throws Exception {
        // the server answers every request with a story page, not JSON
        NoticeServer.BASE_URL = server.baseUrl() + "StoryBody?id=101&request=";
        // With this prefix each request path lands after request= in the story query, so the
        // category load receives the story body for id 101. The assertion shows the failed parse
        // leaves the three built-in sections US, World and Tech rather than clearing them.
        Robolectric.buildActivity(NoticeNewsActivity.class).setup();
        Settings.instance().getLoader().join(10000);
        assertEquals(Arrays.asList("US", "World", "Tech"), Arrays.asList(Settings.instance().getSections()));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theFontMultiplierGrowsWithTheSizeAndShrinksOnDenseScreens() throws Exception {
        // On an xhdpi screen the default multiplier is 0.75. The first section's first headline
        // and its see-more label are both their layout size times 0.75. Raising the font size to
        // 13 gives 1.05 and a thumbnail width of 200.
        NoticeNewsActivity news = startNews();
        Settings settings = Settings.instance();
        assertEquals(0.75f, settings.getFontMultiplier(), 0.001f);
        View section = ((ViewGroup) news.findViewById(R.id.headline_list)).getChildAt(0);
        View row = ((ViewGroup) section.findViewById(R.id.article_list)).getChildAt(0);
        assertEquals(textSize(news, R.layout.article_preview, R.id.article_headline) * 0.75f,
                ((TextView) row.findViewById(R.id.article_headline)).getTextSize(), 0.01f);
        assertEquals(textSize(news, R.layout.news_section_list, R.id.see_more) * 0.75f,
                ((TextView) section.findViewById(R.id.see_more)).getTextSize(), 0.01f);
        settings.setFontSize(13);
        assertEquals(1.05f, settings.getFontMultiplier(), 0.001f);
        assertEquals(200, settings.getThumbWidth());
    }

    /**
     * Inflating with a null parent gives the size set in the layout XML, untouched by the font
     * multiplier, as the base for the comparisons.
     */
    private static float textSize(Activity a, int layout, int id) {
        return ((TextView) a.getLayoutInflater().inflate(layout, null).findViewById(id)).getTextSize();
    }

    @Test
    public void aPreviewRowThatIsNoLongerShownIsFreed() throws Exception {
        startNews();
        PreviewData data = new PreviewData();
        data.headline = "h";
        data.source = "s";
        data.teaser = "t";
        // Only a weak reference to the row is kept. The loop requests garbage collection up to 100
        // times with 10 ms pauses, about a second at most, and the assertion fails if anything the
        // preview code keeps still holds the row strongly.
        WeakReference<View> row = new WeakReference<View>(ArticlePreview.makePreview(data, null, null, 0));
        for (int i = 0; i < 100 && row.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(row.get());
    }

    @Test
    public void aPreviewTakesItsIdFromTheFirstKeyPresentAndCountsItsRelatedStories() throws Exception {
        startNews();
        NewsData data = NewsData.instance();
        String rest = "\"name\": \"h\", \"source\": \"s\", \"timestamp\": 0, \"count\": 4, \"summary\": \"t\", \"url\": \"u\"";
        PreviewData latest = (PreviewData) call(data, "unpackPreviewData",
                new JSONObject("{\"latest_id\": 1, \"story_id\": 2, \"id\": 3, \"image\": true, \"image_story_id\": 9, " + rest + "}"));
        PreviewData story = (PreviewData) call(data, "unpackPreviewData",
                new JSONObject("{\"story_id\": 2, \"id\": 3, \"image\": false, \"image_story_id\": 9, " + rest + "}"));
        PreviewData plain = (PreviewData) call(data, "unpackPreviewData",
                new JSONObject("{\"id\": 3, \"image\": false, " + rest + "}"));
        // The id comes from latest_id when present, then story_id, then id: 1, 2 and 3 here.
        // relatedCount is count minus one, so 4 gives 3. imageID takes image_story_id only when
        // image is true, so the second preview gets -1 despite carrying 9. Each unpacked preview
        // is cached under its id, so id 2 returns the story preview.
        assertEquals(1, latest.storyID);
        assertEquals(2, story.storyID);
        assertEquals(3, plain.storyID);
        assertEquals(3, latest.relatedCount);
        assertEquals(9, latest.imageID);
        assertEquals(-1, story.imageID);
        assertEquals(story, data.getCachedPreview(2));
    }

    @Test
    public void topicsAreRankedHighestFirstKeepingTiesAndDroppingRepeats() throws Exception {
        startNews();
        NewsData data = NewsData.instance();
        // Topics are ordered by percent, highest first: c at 90 leads, b and a tie at 50 and keep
        // their input order, and the second a is dropped as a repeat, giving c, b, a.
        call(data, "setTopicsData", "{\"tagcloud\": [{\"tag\": \"b\", \"percent\": 50}, {\"tag\": \"a\", \"percent\": 50},"
                + " {\"tag\": \"c\", \"percent\": 90}, {\"tag\": \"a\", \"percent\": 50}]}");
        assertEquals(Arrays.asList("c", "b", "a"), data.getTopics());
    }

    @Test
    public void aMissingAnswerIsCodeOneAndNoServerIsCodeTwo() throws Exception {
        // Clearing the static singleton forces instance to build a new server, after which
        // BASE_URL holds its default until it is pointed at the test server.
        reset(NoticeServer.class, "mInstance", null);
        NoticeServer ns = NoticeServer.instance(RuntimeEnvironment.getApplication());
        assertEquals("https://localhost:8080/", NoticeServer.BASE_URL);
        NoticeServer.BASE_URL = server.baseUrl();
        assertEquals(NoticeServer.RESULT_SUCCESS, ns.sendRequest("StoryByID?id=101").resultCode);
        // A story id the test server lacks gives the failure-response code with an empty jsonData
        // string. Port 1 on localhost refuses connections, which gives the connection-failure
        // code.
        NoticeServer.ServerResults missing = ns.sendRequest("StoryByID?id=999");
        assertEquals(NoticeServer.RESULT_FAILURE_RESPONSE, missing.resultCode);
        assertEquals("", missing.jsonData);
        NoticeServer.BASE_URL = "http://localhost:1/";
        assertEquals(NoticeServer.RESULT_FAILURE_CONNECTION, ns.sendRequest("StoryByID?id=101").resultCode);
    }

    @Test
    public void aNoticeAdIsValidOnlyWithAUrlAndTheFieldsOfItsType() {
        // An ad with url, image and icon is an image ad, and it stays TYPE_IMAGE when a title is
        // added. Without an image, url, icon and a non-empty title make it valid. An empty url, a
        // missing title or text that isn't JSON make isValid false rather than throwing.
        assertTrue(new NoticeAd("{\"url\": \"u\", \"image\": \"i\", \"icon\": \"c\"}").isValid());
        assertEquals(NoticeAd.TYPE_IMAGE, new NoticeAd("{\"url\": \"u\", \"image\": \"i\", \"icon\": \"c\", \"title\": \"t\"}").getType());
        assertTrue(new NoticeAd("{\"url\": \"u\", \"icon\": \"c\", \"title\": \"t\"}").isValid());
        assertFalse(new NoticeAd("{\"url\": \"u\", \"icon\": \"c\", \"title\": \"\"}").isValid());
        assertFalse(new NoticeAd("{\"url\": \"\", \"image\": \"i\"}").isValid());
        assertFalse(new NoticeAd("{\"url\": \"u\", \"icon\": \"c\"}").isValid());
        assertFalse(new NoticeAd("not json").isValid());
    }

    @Test
    public void onlyTheLastFiveAlertsArePostedAndTheFirstIsTheLatestStory() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Alerts are posted only when alerts_enabled is true in the app's preferences, and commit
        // writes synchronously so the service created next sees it.
        app.getSharedPreferences(app.getString(R.string.prefs), 0).edit().putBoolean("alerts_enabled", true).commit();
        AlertService service = Robolectric.buildService(AlertService.class).create().get();
        JSONArray alerts = new JSONArray();
        // Builds eight alerts with story ids 1 to 8. processAlertList takes the JSON as a String,
        // matching the call helper's exact-type lookup.
        for (int i = 1; i <= 8; i++) {
            alerts.put(new JSONObject().put("story_id", i).put("alert", "Alert " + i).put("url", "u"));
        }
        call(service, "processAlertList", new JSONObject().put("alerts", alerts).toString());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Five notifications are kept, each under its story id: 3 is absent while 4 and 8 are
        // present. The first alert in the list, id 1, is recorded as the last story along with its
        // headline.
        assertEquals(5, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(3));
        assertTrue(shadowOf(nm).getNotification(4) != null && shadowOf(nm).getNotification(8) != null);
        assertEquals(1, NNApplication.getLastStoryID(app));
        assertEquals("Alert 1", NNApplication.getLastStoryHeadline(app));
    }

    @Test
    public void theTabBarHoldsTheConfiguredTabsAndCheckingTheShownOneStaysPut() throws Exception {
        NoticeNewsActivity news = startNews();
        TabMenuBar tabs = (TabMenuBar) news.findViewById(R.id.news_menu_bar);
        // The result is discarded so the later call reports only activities started after this
        // point. Checking the news menu tab and then the news tab, the screen already shown,
        // starts nothing and leaves the screen running.
        startedActivities();
        tabs.setChecked(TabMenuBar.Tabs.NEWS_MENU_TAB);
        tabs.setChecked(TabMenuBar.Tabs.NEWS_TAB);
        assertTrue(startedActivities().isEmpty());
        assertFalse(news.isFinishing());

        // Checking the topics tab starts TopicsActivity, and the bar's first radio button ends
        // unchecked.
        tabs.setChecked(TabMenuBar.Tabs.TOPICS_TAB);
        assertEquals(Arrays.asList(TopicsActivity.class.getName()), startedActivities());
        assertFalse(((android.widget.RadioButton) ((ViewGroup) tabs).getChildAt(0)).isChecked());
    }
}
