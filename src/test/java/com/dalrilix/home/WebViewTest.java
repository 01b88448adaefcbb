/*
 * Drives WebViewActivity under Robolectric against a local HubStandIn. Each test starts the hub,
 * opens the activity with the intent from login(hub), and checks what the activity loads, what its
 * two JavaScript bridges do and how back presses behave. Robolectric's WebView loads nothing, so a
 * finished page is simulated by pageFinished, which must run before any check on the push-token
 * upload or the notification dialog.
 */
package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.await;
import static com.dalrilix.home.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import hubstandin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private HubStandIn hub;
    private WebViewActivity web;
    private WebView webView;

    @Before
    public void openWebView() throws Exception {
        // The static field outlives a single test in this JVM, so it is cleared before a new
        // activity is built.
        WebViewActivity.instance = null;
        hub = TestSupport.startHub(null);
        web = Robolectric.buildActivity(WebViewActivity.class, login(hub)).setup().get();
        webView = web.findViewById(R.id.webview);
    }

    @After
    public void stopHub() {
        // Closes the hub's sockets so the next test's hub can bind its ports again.
        hub.stop();
    }

    private void pageFinished() {
        ShadowWebView shadow = shadowOf(webView);
        // Calls the activity's WebViewClient directly with the last loaded URL, as if that load
        // had finished, then idles the main looper so that work the callback posted, such as a
        // dialog or an upload, starts before the test looks.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsHubPageWithTokenAndNameAndBridgesWork() {
        String token = TestSupport.prefs().getString("android_token", null);
        // The hub page is opened over plain HTTP on loopback, with the token saved in preferences
        // passed as the android_token query parameter.
        assertEquals("http://127.0.0.1:" + hub.httpPort() + "/?android_token=" + token,
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("Test Hub", ((TextView) web.findViewById(R.id.serverName)).getText().toString());

        WebViewActivity.WebAppBridge bridge = (WebViewActivity.WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
        // The favourites order starts as an empty JSON array and then returns exactly the string
        // last saved.
        assertEquals("[]", bridge.loadFavoritesOrder());
        bridge.saveFavoritesOrder("[3,1]");
        assertEquals("[3,1]", bridge.loadFavoritesOrder());

        ((WebViewActivity.NavBridge) shadowOf(webView).getJavascriptInterface("AndroidNavBridge")).setCanGoBack(true);
        web.onBackPressed();
        // Once the page reports that it can go back, a back press is handed to the page's
        // goBackFromAndroid script instead of closing the activity.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("goBackFromAndroid"));
        assertFalse(web.isFinishing());

        bridge.logoutToMain();
        // Idled so that the logout work posted to the main thread has started MainActivity before
        // the intent is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(web).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void backWithNothingToGoBackToNeedsSecondPress() {
        // With no page history, the first press only shows a toast and the second one finishes the
        // activity.
        web.onBackPressed();
        assertEquals("Stlačte ešte raz pre návrat", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void finishedPageSendsPushTokenOnce() throws Exception {
        // Fixes the device id that the registration should carry.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        pageFinished();
        await(() -> !hub.pushRegistrations().isEmpty());
        pageFinished();
        // The pause gives a second upload time to arrive, so a size of one shows that the repeated
        // page finish did not send the token again.
        Thread.sleep(500);
        assertEquals(1, hub.pushRegistrations().size());
        Map<String, String> sent = hub.pushRegistrations().get(0);
        assertEquals("phone-1", sent.get("device"));
        assertEquals("android", sent.get("platform"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), sent.get("token"));
    }

    @Test
    public void notificationPermissionIsAskedOnceWhenNotificationsAreOff() {
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        pageFinished();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog leads to a request for POST_NOTIFICATIONS.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);

        // Clearing the remembered dialog makes the null below prove that a second finished page
        // asks nothing.
        ShadowDialog.reset();
        pageFinished();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
