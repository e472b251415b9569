/*
 * Robolectric tests for push registration, pushed alerts, the boot and alarm triggers and the
 * home-screen widget, each run against the shared NewsServer set up by JobTest. Robolectric only
 * records the services the app starts, so runService waits until an intent for the wanted class
 * appears and then creates and starts that service itself. The first test follows a registration
 * through both C2DM services and checks the server's requests. It then feeds one of the server's
 * alerts back in as a push and checks the toast, the notification and the intent that opens the
 * reader.
 */
package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.Settings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AlertsJobTest extends JobTest {

    /** Waits for the app to start the service, then runs it as Android would. */
    private static Intent runService(final Class<? extends Service> service) throws Exception {
        final AtomicReference<Intent> started = new AtomicReference<Intent>();
        waitFor(() -> {
            for (Intent i : started(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
                if (i.getComponent().getClassName().equals(service.getName())) {
                    started.set(i);
                }
            }
            return started.get() != null;
        });
        // Flags 0 and start id 1 are passed to the service's onStartCommand.
        Robolectric.buildService(service, started.get()).create().startCommand(0, 1);
        return started.get();
    }

    @Test
    public void aPushRegistrationIsSentAndAPushedAlertBecomesANotification() throws Exception {
        startNews();
        Settings.instance().setAlertsEnabled(true);

        // The registration id is read from the intent that the app used to start C2DMReceiver.
        String regId = runService(C2DMReceiver.class).getStringExtra("registration_id");
        runService(C2DMRegisterService.class);
        // both the saved id and the reset after it register with the new id
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("RegisterAlerts?type=3&device=" + regId + "&cat=US%2CWorld%2CTech")).count() >= 2);
        assertEquals(regId, Settings.instance().getC2DMID());
        // Drives the register service once more, through onStart with a null intent and start id
        // 2.
        Robolectric.buildService(C2DMRegisterService.class).create().get().onStart(null, 2);

        String alerts;
        // Asks the server for its alerts for this device, so that the pushed payload below is one
        // the server itself produced.
        try (InputStream in = new URL(server.baseUrl() + "GetAlerts?device=" + regId).openStream()) {
            alerts = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject alert = new JSONObject(alerts).getJSONArray("alerts").getJSONObject(0);
        Application app = RuntimeEnvironment.getApplication();
        // The push broadcast is limited to the app's package, carries the package name as its
        // category and holds the first alert's JSON in "payload".
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("payload", alert.toString()));
        runService(C2DMReceiver.class);
        runService(AlertService.class);

        long storyId = alert.getLong("story_id");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the story id cast to int.
        Notification n = shadowOf(nm).getNotification((int) storyId);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("News Alert\n" + alert.getString("alert"), ShadowToast.getTextOfLatestToast());
        assertEquals(storyId, NNApplication.getLastStoryID(app));

        // The notification's PendingIntent must open ReaderActivity on the same story.
        Intent reader = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(storyId, reader.getLongExtra(ReaderActivity.STORY_ID_EXTRA, -1));
    }

    @Test
    public void bootAndTheAlarmStartTheAlertService() throws Exception {
        startNews();
        Settings.instance().setAlertsEnabled(true);
        // Drains the services already started, so each wait below sees only starts caused by the
        // broadcast before it.
        startedServices();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        waitFor(() -> startedServices().contains(AlertService.class.getName()));
        app.sendBroadcast(new Intent(app.getString(R.string.alert_alarm)).setPackage(app.getPackageName()));
        waitFor(() -> startedServices().contains(AlertService.class.getName()));
    }

    @Test
    public void theWidgetShowsTheLatestStoryAndOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is created before startNews, and its view is read only after the headlines
        // have loaded.
        int widget = shadowOf(widgets).createWidget(NNAppWidgetProvider.class, R.layout.nn_appwidget);
        startNews();

        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("City council approves new river park",
                ((TextView) view.findViewById(R.id.widget_headline)).getText().toString());
        view.findViewById(R.id.widget).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // 101 is the id of the first stubbed headline, the same story that ReaderJobTest opens
        // from row 0.
        assertEquals(101, reader.getLongExtra(ReaderActivity.STORY_ID_EXTRA, -1));
    }
}
