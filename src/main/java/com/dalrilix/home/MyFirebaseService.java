/*
 * Turns each incoming push message's data map into an in-app handoff and a system notification.
 * onMessageReceived fills in a default channel, title and body, then serializes the map to JSON.
 * When a WebViewActivity instance is live, that activity receives the payload and plays a sound,
 * and nothing else is shown. Otherwise the payload is stored in preferences for later pickup, and
 * showNotification posts a notification. showNotification first makes sure the channel exists,
 * then builds a tap intent from the saved server preferences that reopens WebViewActivity.
 */
package com.dalrilix.home;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    /* ===========================================
       DEFAULT CHANNEL (FALLBACK / HARD GUARANTEE)
       =========================================== */
    private static final String DEFAULT_CHANNEL_ID = "default_channel";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d(TAG, "FCM RECEIVED");

        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "DATA: " + data);

        // A message without a data payload is dropped entirely: there is no handoff, no stored
        // payload and no notification.
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "Empty data payload");
            return;
        }

        String channelId = data.get("channelId");
        String title = data.get("title");
        String body = data.get("body");

        /* ===========================================
           SANITIZE INPUT (NO NULL, NO EMPTY)
           =========================================== */
        if (channelId == null || channelId.isEmpty()) {
            // Each missing or empty field gets a default, so the channel lookup and the
            // notification builder below never receive null or empty text.
            channelId = DEFAULT_CHANNEL_ID;
        }

        if (title == null || title.isEmpty()) {
            title = "Dalrilix";
        }

        if (body == null || body.isEmpty()) {
            body = "Nová udalosť";
        }

        /* ===========================================
           DELIVER TO ACTIVE WebView, OTHERWISE
           PERSIST FOR JS
           =========================================== */
        try {
            // The JSON is built from the raw map, not from the defaulted values, so a message with
            // no title key still has no title in the payload.
            JSONObject json = new JSONObject(data);
            String payload = json.toString();

            if (WebViewActivity.instance != null) {
                Log.d(TAG, "WebViewActivity is active, sending payload directly");

                // The live activity handles the message itself, and the return below skips the
                // system notification for it.
                WebViewActivity.instance.handleIncomingNotification(payload);
                WebViewActivity.instance.playForegroundNotificationSound(channelId);
                return;

            } else {

                SharedPreferences prefs =
                        getSharedPreferences("pending_ui", MODE_PRIVATE);

                // One fixed key holds the pending payload, so a second message that arrives before
                // the first is read replaces it.
                prefs.edit()
                        .putString("pending_notification", payload)
                        .apply();

                Log.d(TAG, "Pending notification saved: " + payload);
            }

        } catch (Exception e) {
            // A failure here is only logged, and control still falls through to show the
            // notification.
            Log.e(TAG, "Payload save error", e);
        }

        /* ===========================================
           SHOW NOTIFICATION
           =========================================== */
        showNotification(channelId, title, body);
    }

    /* ===========================================
       SHOW NOTIFICATION (CHANNEL GUARANTEED)
       =========================================== */
    private void showNotification(String channelId, String title, String body) {

        // This runs before the enabled check, so the channel exists even when the notification
        // itself is then skipped.
        createFallbackChannelIfNeeded(channelId);

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled by user");
            return;
        }

        SharedPreferences prefs =
                getSharedPreferences("ServerPrefs", MODE_PRIVATE);

        String url = prefs.getString("url", null);
        String baseUrl = prefs.getString("baseUrl", null);
        String serverName = prefs.getString("serverName", null);
        String androidToken = prefs.getString("android_token", null);

        if ((url == null || url.isEmpty()) && baseUrl != null && !baseUrl.isEmpty()) {
            url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        }

        Log.d(TAG, "Notification click will open:");
        Log.d(TAG, "url=" + url);
        Log.d(TAG, "baseUrl=" + baseUrl);
        Log.d(TAG, "serverName=" + serverName);
        Log.d(TAG, "androidToken exists=" + (androidToken != null && !androidToken.isEmpty()));

        Intent openIntent = new Intent(this, WebViewActivity.class);

        openIntent.putExtra("url", url);
        openIntent.putExtra("baseUrl", baseUrl);
        openIntent.putExtra("serverName", serverName);
        openIntent.putExtra("androidToken", androidToken);
        openIntent.putExtra("open_from_notification", true);

        // CLEAR_TOP with SINGLE_TOP reuses an existing WebViewActivity at the top of the task
        // instead of stacking a new one. NEW_TASK lets the activity start from outside an activity
        // context.
        openIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        // The fixed request code 1001 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are overwritten by the latest call. Tapping an older
        // notification therefore opens with the newest server settings. FLAG_IMMUTABLE is required
        // for PendingIntents from Android 12.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        1001,
                        openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        Notification notification =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .build();

        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant; without it the
        // built notification is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted");
                return;
            }
        }

        // The ID is the millisecond clock cut to its low 32 bits, so successive notifications get
        // different IDs and sit side by side instead of replacing one another.
        NotificationManagerCompat.from(this)
                .notify((int) System.currentTimeMillis(), notification);
    }

    /* ===========================================
       HARD GUARANTEE CHANNEL
       =========================================== */
    private void createFallbackChannelIfNeeded(String channelId) {

        NotificationManager manager =
                getSystemService(NotificationManager.class);

        if (manager == null) return;

        // An existing channel is left as it is, so its name and importance are never overwritten
        // here. Only an unknown ID gets a new high-importance channel named after it, for example
        // "Dalrilix (alarm)".
        if (manager.getNotificationChannel(channelId) != null) return;

        Log.w(TAG, "Channel not found, creating fallback: " + channelId);

        NotificationChannel channel =
                new NotificationChannel(
                        channelId,
                        "Dalrilix (" + channelId + ")",
                        NotificationManager.IMPORTANCE_HIGH
                );

        channel.setDescription("Automaticky vytvorený kanál");

        manager.createNotificationChannel(channel);
    }
}
