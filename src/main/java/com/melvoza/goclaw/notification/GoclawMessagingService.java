package com.melvoza.goclaw.notification;

import android.app.ActivityManager;
import android.util.Log;

import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.util.Prefs;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Service to handle FCM (Firebase Cloud Messaging) tokens and incoming push
 * notifications.
 *
 * New tokens are saved to Prefs and registered with the server when the app
 * is already paired. Incoming pushes are shown as notifications only while
 * the app is not in the foreground.
 */
public class GoclawMessagingService extends FirebaseMessagingService {
    private static final String TAG = "GoclawFCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only the first 8 characters of the token are logged.
        Log.i(TAG, "New FCM token: " + token.substring(0, 8) + "...");

        // Save token locally
        Prefs prefs = new Prefs(this);
        // Saved before registering, so the token is kept even when not paired yet or when
        // registration fails.
        prefs.setFcmToken(token);

        // Register token immediately with the server if already paired
        registerTokenWithServer(prefs, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Find data payload
        Map<String, String> data = remoteMessage.getData();

        // Ignore messages without a data payload
        if (data.isEmpty()) {
            Log.i(TAG, "Received empty push message, ignoring");
            return;
        }

        // Every key is optional, and a missing key gives null.
        String type = data.get("type");
        String title = data.get("title");
        String body = data.get("body");
        String session = data.get("session");
        String runId = data.get("runId");

        Log.i(TAG, "Push received: type=" + type + " title=" + title + " foreground=" + isAppInForeground());

        // Ensure title & body are set
        if (title == null || title.isEmpty()) {
            title = "GoClaw";
        }
        if (body == null || body.isEmpty()) {
            body = "New notification";
        }

        // Display notification only if app is NOT in the foreground
        if (!isAppInForeground()) {
            NotificationHelper.showNotification(this, title, body, session, runId, type);
        }
    }

    /**
     * True only if a process named after this package is at IMPORTANCE_FOREGROUND. A null process
     * list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null)
            return false;

        String pkg = getPackageName();
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            if (proc.processName.equals(pkg) &&
                    proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a non-empty server URL and a non-empty auth token. The outcome reaches the
     * callback and is only logged, with no retry.
     */
    private void registerTokenWithServer(Prefs prefs, String fcmToken) {
        String serverUrl = prefs.getServerUrl();
        String authToken = prefs.getToken();

        if (serverUrl.isEmpty() || authToken.isEmpty()) {
            Log.i(TAG, "Not paired yet, skipping token registration");
            return;
        }

        // Register using ClawdioClient
        ClawdioClient client = new ClawdioClient(serverUrl, authToken);
        client.registerPushToken(fcmToken, new ClawdioClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "FCM token registered with server");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "FCM token registration failed: " + error);
            }
        });
    }
}
