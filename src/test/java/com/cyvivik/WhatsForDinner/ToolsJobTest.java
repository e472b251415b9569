/*
 * End-to-end Robolectric tests drive the secondary screens (search, topics, customize, add
 * categories, about and report) against the test news server from JobTest. Each test brings up the
 * news screen first through start, then works the views with clicks, synthetic touches and dialog
 * buttons. waitFor polls until background loads change the UI. Assertions check both what the
 * views show and what the server recorded as requests or reports.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import noticeserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ToolsJobTest extends JobTest {

    /**
     * Runs startNews first so settings and news data are loaded, then takes the requested screen
     * through setup, which creates, starts and resumes it.
     */
    private static <T extends Activity> T start(Class<T> screen) throws Exception {
        startNews();
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String title(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsResultsPagesOnAndSaysWhenNothingMatches() throws Exception {
        final SearchActivity search = start(SearchActivity.class);
        // A second search screen with a section extra is built and dropped, so only its setup is
        // exercised.
        Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("section", "US")).setup();
        search.findViewById(R.id.search_button).performClick();
        // Clicking search with an empty box sends no SearchForIncident request to the server.
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("SearchForIncident")));

        ((EditText) search.findViewById(R.id.search_text)).setText("the");
        // A query for "the" matches 18 stories, and the first page shows 10. See-more asks for
        // count 10 at offset 10, after which the title covers 1-18 and the list holds all 18 rows.
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> title(search, R.id.news_section_title).equals("Results 1-10 of about 18"));
        search.findViewById(R.id.see_more).performClick();
        waitFor(() -> title(search, R.id.news_section_title).equals("Results 1-18 of about 18"));
        assertTrue(server.requests.contains("SearchForIncident?query=the&count=10&offset=10"));
        assertEquals(18, ((ViewGroup) search.findViewById(R.id.article_list)).getChildCount());

        ((EditText) search.findViewById(R.id.search_text)).setText("zebra");
        // A query with no hits replaces the title with No Matches.
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> title(search, R.id.news_section_title).equals("No Matches"));
    }

    @Test
    public void topicsAreSizedByRankAndATopicIsSearched() throws Exception {
        final TopicsActivity topics = start(TopicsActivity.class);
        final ViewGroup list = (ViewGroup) topics.findViewById(R.id.topic_list);
        // Waits until more than ten topics are listed. Climate comes first and is drawn larger
        // than the eleventh topic, showing that size follows rank.
        waitFor(() -> texts(list).size() > 10);
        assertEquals("climate", texts(list).get(0));
        TextView climate = findText(list, "climate");
        assertTrue(climate.getTextSize() > findText(list, texts(list).get(10)).getTextSize());

        // Clicking a topic opens a search screen for it, which finds four results.
        climate.performClick();
        final SearchActivity search = startNext(SearchActivity.class);
        waitFor(() -> title(search, R.id.news_section_title).equals("Results 1-4 of about 4"));
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * TextView whose text matches exactly, or null if none does.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds one touch event with down time and event time both set to now and no modifier keys.
     * The event goes straight to the view, so its own touch handling runs as it would for a
     * finger.
     */
    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void customizeSetsFontAndAlertsAndReordersAndRemovesSections() throws Exception {
        final CustomizeActivity customize = start(CustomizeActivity.class);
        ((SeekBar) customize.findViewById(R.id.font_slider)).setProgress(9);
        // Slider position 9 becomes font size 9 and a multiplier of 1.2, and one click on the
        // alerts box turns alerts on.
        assertEquals(9, Settings.instance().getFontSize());
        assertEquals(1.2f, Settings.instance().getFontMultiplier(), 0.001f);
        ((CheckBox) customize.findViewById(R.id.alerts_cb)).performClick();
        assertTrue(Settings.instance().getAlertsEnabled());

        final ListView rows = (ListView) customize.findViewById(R.id.cat_list);
        // One row appears per enabled section: US, World, Tech.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals(Arrays.asList("US", "World", "Tech"), Settings.instance().getEnabledSectionList());

        View handle = rows.getChildAt(0).findViewById(R.id.drag_handle);
        // Pressing one pixel inside the first row's drag handle and releasing over the third row's
        // top moves US from first to last.
        touch(rows, MotionEvent.ACTION_DOWN, handle.getLeft() + 1, rows.getChildAt(0).getTop() + 1);
        touch(rows, MotionEvent.ACTION_UP, handle.getLeft() + 1, rows.getChildAt(2).getTop() + 1);
        assertEquals(Arrays.asList("World", "Tech", "US"), Settings.instance().getEnabledSectionList());

        // Waits for the list to redraw with World at the top before pressing its delete button.
        // The confirm dialog must be accepted before World is turned off and the rows drop to two.
        waitFor(() -> texts(rows.getChildAt(0)).contains("World"));
        rows.getChildAt(0).findViewById(R.id.section_del_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Remove", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Settings.instance().getSectionEnabled("World"));
        waitFor(() -> rows.getChildCount() == 2);

        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) rows.getAdapter();
        // After the delete the adapter holds Tech and US, so adding Section 0 to Section 99 puts
        // Section 99 at position 101. getView must still bind a row that far past the visible
        // ones.
        for (int i = 0; i < 100; i++) {
            adapter.add("Section " + i);
        }
        assertTrue(texts(adapter.getView(101, null, rows)).contains("Section 99"));

        // The add button opens the add-categories screen.
        customize.findViewById(R.id.custom_cats_add_cat_button).performClick();
        startNext(AddCatActivity.class);
    }

    @Test
    public void addCategoriesBrowsesGroupsAndTurnsSectionsOn() throws Exception {
        AddCatActivity add = start(AddCatActivity.class);
        final ListView rows = (ListView) add.findViewById(R.id.cat_list);
        // The top level lists five entries, with the Sports group at position 2. Clicking it opens
        // another add screen with its two sections. Football, not yet on, shows the add icon;
        // clicking it enables the section and shows the check.
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals(Arrays.asList("US", "World", "Sports", "Tech", "Business"), texts(rows).subList(0, 5));

        rows.performItemClick(rows.getChildAt(2), 2, 2);
        AddCatActivity sports = startNext(AddCatActivity.class);
        final ListView sportsRows = (ListView) sports.findViewById(R.id.cat_list);
        waitFor(() -> sportsRows.getChildCount() == 2);
        View football = sportsRows.getChildAt(0);
        assertEquals(View.VISIBLE, football.findViewById(R.id.add).getVisibility());

        sportsRows.performItemClick(football, 0, 0);
        assertTrue(Settings.instance().getSectionEnabled("Football"));
        assertEquals(View.VISIBLE, football.findViewById(R.id.check).getVisibility());
    }

    @Test
    public void aboutShowsItsPageAndTheLinkOpensTheAboutUrl() throws Exception {
        NoticeNewsActivity news = startNews();
        // The about button opens AboutActivity, whose web view loads the bundled about.html asset,
        // and its link starts a view intent for the about URL.
        news.findViewById(R.id.about_button).performClick();
        AboutActivity about = startNext(AboutActivity.class);
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.about_view)).getLastLoadedUrl());

        about.findViewById(R.id.notice_url).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("http://news.example/about"), link.getData());
    }

    @Test
    public void aReportWithAPhotoReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        final ReportPickerActivity report = start(ReportPickerActivity.class);
        // Sending with an empty message is refused with a prompt.
        report.findViewById(R.id.send_button).performClick();
        assertEquals("Please write a message first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) report.findViewById(R.id.report_msg)).setText("Flooding on Main Street");
        // The gallery pick is answered through the shadow with a temporary five-byte JPEG, and the
        // attachments button then counts one file.
        report.findViewById(R.id.photo_button).performClick();
        report.findViewById(R.id.photo_gallery_button).performClick();
        File photo = File.createTempFile("flood", ".jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("Attachments (1)", ((Button) report.findViewById(R.id.attachments_button)).getText().toString());

        // Sending shows a dialog asking for the reader's email, and accepting it posts a multipart
        // report. Its fields carry the message and the email, and its part item0.jpg holds the
        // same five bytes. Success clears the message box.
        report.findViewById(R.id.send_button).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) info.findViewById(R.id.report_user_email)).setText("reader@mail.example");
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.size() > 0);
        NewsServer.Report received = server.reports.get(server.reports.size() - 1);
        assertEquals("Flooding on Main Street", received.fields.get("message"));
        assertEquals("reader@mail.example", received.fields.get("email"));
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3, 4, 5 }, received.parts.get("item0.jpg")));
        waitFor(() -> ((EditText) report.findViewById(R.id.report_msg)).getText().length() == 0);

        // the server fails on an ad image with no size
        NoticeServer.BASE_URL = server.baseUrl() + "AdImage?ad=0&request=";
        ((EditText) report.findViewById(R.id.report_msg)).setText("Road closed");
        // This prefix sends the report request into the ad-image query instead, so the error
        // dialog appears. String.valueOf turns a null message into "null", so the wait keeps
        // polling rather than throwing.
        report.findViewById(R.id.send_button).performClick();
        waitFor(() -> "The report could not be sent.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // The call button starts an activity with a tel URI.
        report.findViewById(R.id.call_button).performClick();
        assertEquals(Uri.parse("tel:5550100"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }
}
