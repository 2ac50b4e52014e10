/*
 * Calls the messaging service directly, and through MainActivity, to check push handling. A data
 * message posts a notification only when the app is in the background and the payload is not
 * empty, on a channel picked by its type and under the ID runId.hashCode(). A new token is saved
 * in Prefs and posted to the paired gateway. A notification's tap intent, read back from its
 * PendingIntent, opens its session or switches to it. setUp's shadow NotificationManager is used
 * by both the assertions and tap().
 */
package com.melvoza.goclaw.notification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GoclawMessagingServiceTest {

    private GoclawMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        AppHost.prepare();
        // Robolectric builds and creates the service, so onMessageReceived and onNewToken can be
        // called on it directly.
        service = Robolectric.buildService(GoclawMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void backgroundPushPostsNotificationOnItsChannel() {
        // Robolectric's default process list counts the app as in the foreground, so this message
        // must be dropped.
        service.onMessageReceived(push("type", "chat.final", "runId", "r0"));
        assertEquals("nothing while in the foreground", 0, notifications.size());

        // With an empty process list the app has no foreground process, and the service treats it
        // as being in the background.
        shadowOf((ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        service.onMessageReceived(push());
        assertEquals("nothing for an empty payload", 0, notifications.size());
        service.onMessageReceived(push("type", "cron.event", "runId", "r1"));
        service.onMessageReceived(push("type", "chat.final", "runId", "r2"));
        // A cron.event lands on the reminders channel and a chat.final on the chat channel, each
        // under its runId's hash code.
        assertEquals(NotificationHelper.CHANNEL_REMINDERS, notifications.getNotification("r1".hashCode()).getChannelId());
        assertEquals(NotificationHelper.CHANNEL_CHAT, notifications.getNotification("r2".hashCode()).getChannelId());
    }

    @Test
    public void newTokenIsStoredAndRegisteredWhenPaired() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        Prefs prefs = AppHost.pair(gateway.url(), "tok");
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getFcmToken());
        // The Authorization value is the bare token with no scheme prefix, and the body holds only
        // the new token.
        RecordedRequest register = gateway.take("POST", "/api/v1/push/register");
        assertEquals("tok", register.getHeader("Authorization"));
        assertEquals("{\"fcmToken\":\"fcm-token-1\"}", register.getBody().readUtf8());
    }

    @Test
    public void notificationIntentSwitchesToItsSession() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        Prefs prefs = AppHost.pair(gateway.url(), "tok");
        // Launching with the tapped intent alone must show the notification's session and load its
        // runs.
        ActivityController<MainActivity> controller = AppHost.launch(tap("work", "r1"));
        assertEquals("work", sessionName(controller.get()));
        gateway.take("GET", "/api/v1/runs?session=work");

        // A second tap reaches the running activity through onNewIntent; idling the main looper
        // lets the switch finish before Prefs and the toolbar are read.
        controller.newIntent(tap("later", "r2"));
        shadowOf(getMainLooper()).idle();
        assertEquals("later", prefs.getCurrentSession());
        assertEquals("later", sessionName(controller.get()));
        gateway.take("GET", "/api/v1/runs?session=later");
    }

    private Intent tap(String session, String runId) {
        NotificationHelper.showNotification(AppHost.app(), "GoClaw", "reply", session, runId, "chat.final");
        // Returns the Intent inside the content PendingIntent, which is what a tap would deliver.
        return shadowOf(notifications.getNotification(runId.hashCode()).contentIntent).getSavedIntent();
    }

    private static String sessionName(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.session_name)).getText().toString();
    }

    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("gateway");
        // Arguments are read as key, value pairs; with none, the payload is empty.
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }
}
