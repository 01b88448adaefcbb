package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.await;
import static com.dalrilix.home.TestSupport.login;
import static com.dalrilix.home.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import hubstandin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HubStandIn hub;
    private ShadowNotificationManager notifications;

    @Before
    public void startHub() throws Exception {
        WebViewActivity.instance = null;
        hub = TestSupport.startHub(null);
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /** Delivers a push message as the platform does: an intent to the service with the data as extras. */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent(app(), MyFirebaseService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(MyFirebaseService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences pending() {
        return app().getSharedPreferences("pending_ui", Context.MODE_PRIVATE);
    }

    @Test
    public void messageGoesLiveToFrontWebViewWithSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login(hub)).setup().get();

        push("channelId", "doorbell", "title", "Zvonček", "body", "Niekto zvoní");

        String js = shadowOf((WebView) web.findViewById(R.id.webview)).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("window.AndroidNotification && window.AndroidNotification({"));
        JSONObject sent = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals("Niekto zvoní", sent.getString("body"));
        assertEquals(1, players.size());
        assertEquals(R.raw.doorbell, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0, notifications.size());
        assertNull(pending().getString("pending_notification", null));
    }

    @Test
    public void messageInBackgroundIsKeptNotifiedAndReachesNextPage() throws Exception {
        push("channelId", "garage", "event", "open");

        JSONObject kept = new JSONObject(pending().getString("pending_notification", null));
        assertEquals("open", kept.getString("event"));
        assertTrue(kept.isNull("title"));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("garage", n.getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("garage"));
        assertEquals("Dalrilix", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nová udalosť", n.extras.getString(Notification.EXTRA_TEXT));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login(hub)).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"event\":\"open\""));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(pending().getString("pending_notification", null));
    }

    @Test
    public void emptyOrBlockedMessagesPostNothing() {
        push();
        assertNull(pending().getString("pending_notification", null));
        assertEquals(0, notifications.size());

        notifications.setNotificationsEnabled(false);
        push("title", "A");
        assertEquals(0, notifications.size());

        notifications.setNotificationsEnabled(true);
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("title", "B");
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationOpensHubWithFreshToken() throws Exception {
        login(hub);
        String oldToken = prefs().getString("android_token", null);
        push("title", "Alarm");
        notifications.getAllNotifications().get(0).contentIntent.send();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("open_from_notification", false));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String token = prefs().getString("android_token", null);
        assertNotEquals(oldToken, token);
        assertEquals("http://127.0.0.1:" + hub.httpPort() + "/?android_token=" + token,
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("Test Hub", ((TextView) web.findViewById(R.id.serverName)).getText().toString());
    }

    @Test
    public void refusedOrMissingDeviceTokenLoadsStoredUrl() throws Exception {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, login(hub)).setup();
        WebView webView = web.get().findViewById(R.id.webview);
        String stored = "http://127.0.0.1:" + hub.httpPort() + "/";
        Intent fromNotification = new Intent(app(), WebViewActivity.class).putExtra("open_from_notification", true);

        prefs().edit().putString("device_token", "not-issued").commit();
        web.newIntent(fromNotification);
        await(() -> stored.equals(shadowOf(webView).getLastLoadedUrl()));

        web.pause().destroy();
        prefs().edit().remove("device_token").commit();
        WebView fresh = Robolectric.buildActivity(WebViewActivity.class, fromNotification).setup().get()
                .findViewById(R.id.webview);
        assertEquals(stored, shadowOf(fresh).getLastLoadedUrl());
    }
}
