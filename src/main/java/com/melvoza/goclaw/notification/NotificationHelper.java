package com.melvoza.goclaw.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;

/**
 * Helper for creating and showing local push notifications on Android.
 */
public class NotificationHelper {

    public static final String CHANNEL_CHAT = "chat_messages";
    public static final String CHANNEL_REMINDERS = "reminders";
    public static final String CHANNEL_STANDBY = "ptt_standby";

    /**
     * NotificationChannel needs API 26+. Re-creating an existing channel keeps the user's
     * importance setting, so this can run on every start.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        NotificationChannel chatChannel = new NotificationChannel(
                CHANNEL_CHAT,
                "Chat Messages",
                NotificationManager.IMPORTANCE_HIGH);
        chatChannel.setDescription("Notifications for new chat messages from OpenClaw");
        manager.createNotificationChannel(chatChannel);

        NotificationChannel reminderChannel = new NotificationChannel(
                CHANNEL_REMINDERS,
                "Reminders",
                NotificationManager.IMPORTANCE_HIGH);
        reminderChannel.setDescription("Notifications for scheduled reminders and cron jobs");
        manager.createNotificationChannel(reminderChannel);

        NotificationChannel standbyChannel = new NotificationChannel(
                CHANNEL_STANDBY,
                "Push-to-talk Standby",
                NotificationManager.IMPORTANCE_LOW);
        standbyChannel.setDescription("Shown while push-to-talk stays ready in the background");
        manager.createNotificationChannel(standbyChannel);
    }

    public static void showNotification(Context context, String title, String body, String session, String runId, String eventType) {
        String channelId = CHANNEL_CHAT;
        // Only cron.event pushes go to the reminders channel; any other or null type uses the chat
        // channel.
        if ("cron.event".equals(eventType)) {
            channelId = CHANNEL_REMINDERS;
        }

        // Open MainActivity on click and pass session
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets these extras through
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (session != null && !session.isEmpty()) {
            intent.putExtra("session", session);
        }
        if (runId != null && !runId.isEmpty()) {
            intent.putExtra("runId", runId);
        }

        // Use runId hashCode (or the session's) as the pending intent request code
        int requestCode = runId != null ? runId.hashCode() : java.util.Objects.hashCode(session);
        // With FLAG_UPDATE_CURRENT, notifications sharing a request code share one PendingIntent,
        // and the newest extras replace older ones. Pushes without a runId share it only within
        // one session, whose extras are the same.
        // FLAG_IMMUTABLE is required on API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        
        // Show notification (wrapped in try-catch in case of missing POST_NOTIFICATIONS permission on API 33+)
        try {
            // Reusing the runId's id makes a later push for the same run replace the earlier
            // notification. Without a runId, a time-based id shows each push on its own.
            int notificationId = runId != null ? runId.hashCode() : (int) System.currentTimeMillis();
            manager.notify(notificationId, builder.build());
        } catch (SecurityException e) {
        }
    }
}
