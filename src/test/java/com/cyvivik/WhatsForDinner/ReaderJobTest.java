/*
 * Robolectric job tests for reading a story: opening it from a headline or by id, the related
 * panel, sharing by email, Twitter and Facebook, video playback and the video ad. Stories are
 * opened through the launcher, whose rows start ReaderActivity, or by building the reader directly
 * with a story id extra. Page loads are checked through the URL last loaded into the reader's
 * WebView. Server-side effects are checked in the server's request and tweet logs.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.cyvivik.WhatsForDinner.support.Settings;
import com.elmelia.client.android.VDOActivity;
import com.facebook.android.Facebook;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReaderJobTest extends JobTest {

    /** Taps a headline of the first section on the launcher. */
    private static ReaderActivity openStory(int row) throws Exception {
        NoticeNewsActivity news = startNews();
        ViewGroup articles = (ViewGroup) ((ViewGroup) news.findViewById(R.id.headline_list)).getChildAt(0)
                .findViewById(R.id.article_list);
        articles.getChildAt(row).performClick();
        return startNext(ReaderActivity.class);
    }

    /**
     * Builds the reader directly with a story id, without the launcher, so the story has not been
     * loaded beforehand.
     */
    private static ReaderActivity openStoryById(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        i.putExtra(ReaderActivity.STORY_ID_EXTRA, id);
        return Robolectric.buildActivity(ReaderActivity.class, i).setup().get();
    }

    private static String loadedUrl(ReaderActivity reader) throws Exception {
        ViewGroup main = (ViewGroup) reader.findViewById(R.id.main_view);
        // The story's WebView is the last child of main_view; the wait holds until a URL has been
        // loaded into it.
        final WebView web = (WebView) main.getChildAt(main.getChildCount() - 1);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aHeadlineOpensItsStoryInTheReader() throws Exception {
        ReaderActivity reader = openStory(0);
        // The body URL carries the story id, a font size of 12 and the device token.
        assertEquals(server.baseUrl() + "StoryBody?id=101&font_size=12&deviceToken=" + Settings.getDeviceToken(reader),
                loadedUrl(reader));

        // The first menu item opens the story in a browser with ACTION_VIEW.
        shadowOf(reader).clickMenuItem(0);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void aStoryThatIsNotCachedIsFetchedById() throws Exception {
        ReaderActivity reader = openStoryById(204);
        assertTrue(loadedUrl(reader).startsWith(server.baseUrl() + "StoryBody?id=204&font_size="));
        // Story 204 was not loaded beforehand, so the reader fetches it with StoryByID before
        // loading its body.
        assertTrue(server.requests.contains("StoryByID?id=204"));

        // the open reader is handed a url, as from a notification
        reader.onNewIntent(new Intent().putExtra("url", server.baseUrl() + "StoryBody?id=101"));
        // onResume is called after onNewIntent, as Android does when bringing the reader back; the
        // url from the intent must then be the page loaded.
        reader.onResume();
        assertEquals(server.baseUrl() + "StoryBody?id=101", loadedUrl(reader));
    }

    @Test
    public void anUnknownStoryShowsTheNotFoundPage() throws Exception {
        // An id the server does not know loads the bundled not-found page.
        assertEquals("file:///android_asset/not_found.html", loadedUrl(openStoryById(999)));
    }

    @Test
    public void theRelatedPanelShowsTheIncidentsOtherStories() throws Exception {
        final ReaderActivity reader = openStory(0);
        final ViewGroup related = (ViewGroup) reader.findViewById(R.id.related_view).findViewById(R.id.article_list);
        // The related panel fills in with the incident's two other stories.
        waitFor(() -> related.getChildCount() == 2);
        assertTrue(texts(related).contains("Builders eye contracts for river park"));

        reader.findViewById(R.id.related_button).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.related_view).getVisibility());
        related.getChildAt(0).performClick();
        ReaderActivity next = startNext(ReaderActivity.class);
        // Tapping the first related story opens a new reader on story 102.
        assertEquals(102, next.getIntent().getLongExtra(ReaderActivity.STORY_ID_EXTRA, -1));
    }

    @Test
    public void shareByEmailSendsTheHeadlineLink() throws Exception {
        ReaderActivity reader = openStory(0);
        reader.findViewById(R.id.share_button).performClick();
        reader.findViewById(R.id.email_share_button).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("City council approves new river park"));
    }

    /**
     * Shared steps for the Twitter tests: opens the share screen, checks that the text starts with
     * the headline, fills in the account and presses update without waiting for the result.
     */
    private static TwitterActivity tweet(String name, String password) throws Exception {
        ReaderActivity reader = openStory(0);
        reader.findViewById(R.id.share_button).performClick();
        reader.findViewById(R.id.twitter_share_button).performClick();
        TwitterActivity twitter = startNext(TwitterActivity.class);
        assertTrue(((EditText) twitter.findViewById(R.id.twitter_text)).getText().toString()
                .startsWith("City council approves new river park"));
        ((EditText) twitter.findViewById(R.id.twitter_name)).setText(name);
        ((EditText) twitter.findViewById(R.id.twitter_pwd)).setText(password);
        twitter.findViewById(R.id.update_button).performClick();
        return twitter;
    }

    @Test
    public void aTweetIsPostedWithTheAccountGiven() throws Exception {
        final TwitterActivity twitter = tweet("newsfan", "readall");
        waitFor(() -> twitter.isFinishing());
        // The server logs each tweet as the account name, a colon and the text; the newest one is
        // checked.
        assertTrue(server.tweets.get(server.tweets.size() - 1).startsWith("newsfan: City council approves new river park"));
    }

    @Test
    public void aWrongTwitterPasswordGivesTheCredentialsAlert() throws Exception {
        tweet("newsfan", "guess");
        // The server rejects the password "guess", and the app shows the credentials alert.
        waitFor(() -> "Wrong Twitter name or password.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void facebookLogsInThenPostsTheStory() throws Exception {
        ReaderActivity reader = openStory(0);
        reader.findViewById(R.id.share_button).performClick();
        reader.findViewById(R.id.facebook_share_button).performClick();
        // The posted text is the headline, a space and the story's body URL.
        assertTrue(Facebook.POSTS.containsValue("City council approves new river park "
                + server.baseUrl() + "StoryBody?id=101"));
    }

    @Test
    public void aStoryVideoPlaysAndIsDownloadedWhenItCannotStream() throws Exception {
        ReaderActivity reader = openStory(1);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.video_panel).getVisibility());
        reader.findViewById(R.id.video_button).performClick();
        VideoActivity video = startNext(VideoActivity.class);
        final VideoView player = (VideoView) video.findViewById(R.id.video_view);
        assertEquals(server.baseUrl() + "movies/storm.3gp", shadowOf(player).getVideoURIString());

        // Creates the download folder under external storage, so the fallback download has a place
        // to write.
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
        // An error that rules out progressive playback makes the app download the file and play
        // the local copy.
        video.onError(null, MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
        waitFor(() -> shadowOf(player).getVideoURIString().endsWith("download/storm.3gp"));

        // Any other error gives the alert titled "Video".
        video.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theVideoAdFallsBackOnceAndRunsAtMostOncePerInterval() throws Exception {
        ReaderActivity reader = openStory(0);
        // Opening the first story starts VDOActivity, which finishes at once.
        VDOActivity ad = startNext(VDOActivity.class);
        assertTrue(ad.isFinishing());

        reader.findViewById(R.id.back_button).performClick();
        startNext(NoticeNewsActivity.class);
        openStoryById(102);
        // Opening another story right after does not start the ad again; startedActivities drains
        // the queue while checking.
        assertFalse(startedActivities().contains(VDOActivity.class.getName()));
    }
}
