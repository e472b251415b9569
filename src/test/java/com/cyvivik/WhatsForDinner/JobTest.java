/*
 * Base class for the job tests: it runs the app under Robolectric against one NewsServer, which is
 * created on the first test and kept for the rest of the JVM. Before each test the app is pointed
 * at that server and the request log is emptied. After each test the app's static singletons are
 * reset by reflection, so the next test starts from a fresh state. The helpers pump the main
 * looper until a condition holds, pop the activities and services the app asked for, and collect
 * the visible texts of a view tree for assertions.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.SectionData;
import com.cyvivik.WhatsForDinner.support.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import noticeserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the news server replacement, one job a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Static, so every test class and instance shares one server; nothing here stops it.
     */
    protected static NewsServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            // Started on the first test, on port 0 instead of AppStart's fixed 8080; later tests
            // reuse it.
            server = NewsServer.start(0, "stubs/server/news.json");
        }
        server.pointClientsHere();
        NoticeServer.instance(RuntimeEnvironment.getApplication());
        // Set after the instance is created for this test's application, so the client sends to
        // this server's base URL.
        NoticeServer.BASE_URL = server.baseUrl();
        // Tests compare exact request strings, so only this test's requests may be in the log.
        server.requests.clear();
    }

    /** The app keeps its singletons in statics, which outlive one test's application. */
    @After
    public void forgetApp() throws Exception {
        Settings settings = Settings.instance();
        if (settings != null && settings.getLoader() != null) {
            // Waits up to 10 seconds for the settings loader to finish before its singleton is
            // cleared below.
            settings.getLoader().join(10000);
        }
        reset(Settings.class, "mInstance", null);
        reset(Settings.class, "mInit", false);
        reset(NewsData.class, "mInstance", null);
        reset(NoticeServer.class, "mInstance", null);
        reset(NNActivity.class, "mLastCreated", null);
        reset(NNActivity.class, "mLastSelected", null);
        reset(NNActivity.class, "mLastDlg", null);
        // Replaced with an empty map instead of null.
        reset(SectionData.class, "mList", new HashMap<String, SectionData>());
    }

    /**
     * Sets a static field by name, private ones included; the null target works only because the
     * field is static.
     */
    protected static void reset(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs 25 ms of main-looper time, then checks the condition, then sleeps 10 ms
        // of real time so background threads can deliver their results. After 400 rounds, 10
        // simulated seconds, the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /** Starts the launcher and waits for its headlines. */
    protected static NoticeNewsActivity startNews() throws Exception {
        final NoticeNewsActivity news = Robolectric.buildActivity(NoticeNewsActivity.class).setup().get();
        // 3 is the number of default sections; the other tests show US, World and Tech.
        waitFor(() -> ((ViewGroup) news.findViewById(R.id.headline_list)).getChildCount() == 3);
        return news;
    }

    /** Starts the activity that the app last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> expected) {
        // Popping the intent consumes it, so a second call returns the next started activity or
        // null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        // The activity is built with the app's own intent, so its extras, such as a story id,
        // reach it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The services started since the last call, by class name. */
    protected static List<String> startedServices() {
        // Draining the queue means a later call sees only services started after this one.
        return names(started(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
    }

    /** The activities started since the last call, by class name. */
    protected static List<String> startedActivities() {
        return names(started(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    /** The intents that the source hands out, until it has none left. */
    protected static List<Intent> started(Supplier<Intent> next) {
        List<Intent> intents = new ArrayList<Intent>();
        // The supplier must pop from its queue, or this loop never ends.
        for (Intent started = next.get(); started != null; started = next.get()) {
            intents.add(started);
        }
        return intents;
    }

    private static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<String>();
        for (Intent i : intents) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // Hidden TextViews are skipped, but the children of a hidden ViewGroup are still walked.
        // Buttons count too, since Button extends TextView.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
