/*
 * Hosts one WebView that shows a server's web app. Its start URL comes from the launching intent
 * or from saved preferences, with an android_token query parameter appended. A notification launch
 * first trades a stored device token for a fresh android token over HTTP on a background thread,
 * then loads the base URL with that token. After each page load it may ask for notification
 * permission, sends the Firebase messaging token to the server once, and passes any stored
 * notification payload to the page's JavaScript. A static instance field, set in onResume and
 * cleared in onPause and onDestroy, lets other code push live notifications and sounds into the
 * visible activity, and two JavaScript bridges let the page drive back navigation, favorites
 * storage and logout.
 */
package com.dalrilix.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "ServerPrefs";
    private static final String TAG = "WEBVIEW";
    private static final String TAG_FCM = "FCM";

    /**
     * Refers to the activity only while it is resumed. onPause and onDestroy clear it only if it
     * still points to this object, so an older activity shutting down does not wipe a newer one's
     * reference. It is null whenever no instance is in the foreground.
     */
    public static WebViewActivity instance;

    private WebView webView;
    private String currentUrl;
    private String baseUrl;
    private String androidToken;
    private String deviceToken;

    /**
     * Set by page JavaScript through NavBridge. When true, the back button goes to the page
     * instead of the two-press exit logic.
     */
    private boolean canGoBackInWeb = false;
    /**
     * Time in milliseconds of the back press that last showed the exit toast; a second press
     * within 2000 ms of it finishes the activity.
     */
    private long lastBackPressed = 0;
    /**
     * Limits the FCM token upload to the first finished page load of this activity object; later
     * loads and new intents skip it.
     */
    private boolean fcmSent = false;
    /**
     * Decides whether the token is appended to the URL directly or whether the URL is rebuilt
     * after fetching a fresh token.
     */
    private boolean openedFromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs right after setContentView because it looks up rootLayout in the inflated layout.
        applyInsets();

        webView = findViewById(R.id.webview);

        // Must run before the WebView is set up and loaded, so currentUrl, baseUrl and both tokens
        // are filled in; it also sets the server name label.
        applyIntentData(getIntent());

        setupUi();
        setupWebView();

        if (openedFromNotification) {
            loadFromNotificationFlow();
        } else {
            loadCurrentUrl();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onPause() {
        if (instance == this) {
            instance = null;
        }
        super.onPause();
    }

    /**
     * Each value comes from the intent first, with the ServerPrefs entry as fallback when the
     * extra is missing or empty; deviceToken comes only from preferences. Both onCreate and
     * onNewIntent call this, so every field it touches is overwritten on each launch.
     */
    private void applyIntentData(Intent intent) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        openedFromNotification = intent.getBooleanExtra("open_from_notification", false);

        currentUrl = intent.getStringExtra("url");
        if (currentUrl == null || currentUrl.isEmpty()) {
            currentUrl = prefs.getString("url", null);
        }

        baseUrl = intent.getStringExtra("baseUrl");
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = prefs.getString("baseUrl", null);
        }

        androidToken = intent.getStringExtra("androidToken");
        if (androidToken == null || androidToken.isEmpty()) {
            androidToken = prefs.getString("android_token", null);
        }

        deviceToken = prefs.getString("device_token", null);

        String serverName = intent.getStringExtra("serverName");
        if (serverName == null || serverName.isEmpty()) {
            serverName = prefs.getString("serverName", null);
        }

        // With no URL but a base URL, the base URL ending in exactly one added slash becomes the
        // start page, e.g. base "srv" gives "srv/" and "srv/" stays as is.
        if ((currentUrl == null || currentUrl.isEmpty()) && baseUrl != null && !baseUrl.isEmpty()) {
            currentUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        }

        // Notification opens skip this because loadFromNotificationFlow builds its own URL with a
        // fresh token. On that flow's fallbacks, currentUrl loads without the stored token
        // appended.
        if (!openedFromNotification) {
            currentUrl = appendAndroidTokenIfNeeded(currentUrl, androidToken);
        }

        TextView serverNameView = findViewById(R.id.serverName);
        if (serverNameView != null && serverName != null) {
            serverNameView.setText(serverName);
        }

        Log.d(TAG, "applyIntentData openedFromNotification=" + openedFromNotification);
        Log.d(TAG, "applyIntentData url=" + redactToken(currentUrl));
        Log.d(TAG, "applyIntentData baseUrl=" + baseUrl);
        Log.d(TAG, "applyIntentData serverName=" + serverName);
        Log.d(TAG, "applyIntentData androidTokenExists=" + (androidToken != null && !androidToken.isEmpty()));
        Log.d(TAG, "applyIntentData deviceTokenExists=" + (deviceToken != null && !deviceToken.isEmpty()));
    }

    /**
     * Falls back to whatever currentUrl holds when either the base URL or the device token is
     * missing, because the token exchange needs both.
     */
    private void loadFromNotificationFlow() {
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, "Notification open failed: baseUrl is null");
            loadCurrentUrl();
            return;
        }

        if (deviceToken == null || deviceToken.isEmpty()) {
            Log.e(TAG, "Notification open failed: device_token missing");
            loadCurrentUrl();
            return;
        }

        requestFreshAndroidTokenAndLoad();
    }

    /**
     * Leaves the WebView untouched when neither the intent nor the preferences supplied a URL.
     */
    private void loadCurrentUrl() {
        if (currentUrl == null || currentUrl.isEmpty()) {
            Log.e(TAG, "No URL available, WebView will stay blank");
            return;
        }

        Log.d(TAG, "Loading URL: " + redactToken(currentUrl));
        webView.loadUrl(currentUrl);
    }

    /**
     * The HTTP call runs on a new thread because network access on the main thread is refused;
     * every WebView call goes back through runOnUiThread. A non-2xx status, a missing token or any
     * exception ends in loadCurrentUrl with the URL that applyIntentData set.
     */
    private void requestFreshAndroidTokenAndLoad() {
        new Thread(() -> {
            HttpURLConnection conn = null;

            try {
                String endpoint = baseUrl + "/fapi/android_token/";
                Log.d(TAG, "Requesting fresh android token from: " + endpoint);

                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setDoOutput(true);
                // Connect and read are each capped at five seconds, so an unreachable server soon
                // falls through to the fallback load.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                String body = "device_token=" + URLEncoder.encode(deviceToken, "UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();

                int code = conn.getResponseCode();
                Log.d(TAG, "Fresh token response code=" + code);

                // Error statuses carry their body on the error stream. getErrorStream may return
                // null, which readStream turns into an empty string.
                InputStream is = (code >= 200 && code < 300)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                String response = readStream(is);
                Log.d(TAG, "Fresh token response length=" + response.length());

                if (code < 200 || code >= 300) {
                    runOnUiThread(this::loadCurrentUrl);
                    return;
                }

                // Expects a body shaped like {"value":{"token":"..."}}. A non-JSON body throws
                // into the catch, while a missing value object or token reaches the check below.
                JSONObject json = new JSONObject(response);
                JSONObject value = json.optJSONObject("value");
                String freshToken = value != null ? value.optString("token", null) : null;

                if (freshToken == null || freshToken.isEmpty()) {
                    Log.e(TAG, "Fresh android token missing in response");
                    runOnUiThread(this::loadCurrentUrl);
                    return;
                }

                // The new token replaces both the field and the stored android_token, so later
                // launches without a token extra reuse it.
                androidToken = freshToken;

                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                prefs.edit().putString("android_token", freshToken).apply();

                // Notification opens always land on the base URL root, not on the url extra, e.g.
                // base "srv" and token "t" give "srv/?android_token=t".
                String urlToLoad = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
                currentUrl = appendAndroidTokenIfNeeded(urlToLoad, freshToken);

                // currentUrl is written on the worker thread and read here on the UI thread.
                runOnUiThread(() -> {
                    Log.d(TAG, "Loading notification URL with fresh token: " + redactToken(currentUrl));
                    webView.loadUrl(currentUrl);
                });

            } catch (Exception e) {
                Log.e(TAG, "Failed to refresh android token", e);
                runOnUiThread(this::loadCurrentUrl);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Public so other code can reach it through the static instance field. The JSON text is
     * inserted as is as the argument of window.AndroidNotification, and the && guard makes the
     * script do nothing when the page has not defined that function.
     */
    public void handleIncomingNotification(String jsonPayload) {
        runOnUiThread(() -> {
            if (webView == null) return;

            Log.d(TAG_FCM, "Sending live payload to active WebView: " + jsonPayload);

            String js = "window.AndroidNotification && window.AndroidNotification(" + jsonPayload + ")";

            webView.evaluateJavascript(js, value -> {
                Log.d(TAG_FCM, "live evaluateJavascript result=" + value);
            });
        });
    }

    /**
     * Joins lines without their line breaks, which is enough for a JSON body, since whitespace
     * between JSON tokens carries no meaning. A null stream yields "".
     */
    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Returns the URL unchanged when either argument is null or empty, or when android_token=
     * already appears, so repeated calls do not add a second token. Otherwise it uses & or ?
     * depending on whether a query already exists: "a?x=1" with "t" gives "a?x=1&android_token=t",
     * and "a/" gives "a/?android_token=t". The token is appended without URL encoding.
     */
    private String appendAndroidTokenIfNeeded(String url, String token) {
        if (url == null || url.isEmpty()) return url;
        if (token == null || token.isEmpty()) return url;
        if (url.contains("android_token=")) return url;

        if (url.contains("?")) {
            return url + "&android_token=" + token;
        }

        return url + "?android_token=" + token;
    }

    // Hides the android_token value so it does not end up in logs
    private static String redactToken(String url) {
        if (url == null) return null;
        // The pattern stops at the next &, so other parameters stay readable:
        // "a?android_token=abc&x=1" is logged as "a?android_token=***&x=1".
        return url.replaceAll("android_token=[^&]*", "android_token=***");
    }

    /**
     * Hides the overlay, makes the navigation bar black, and pads the content view's bottom by the
     * system bar height so the page does not sit under the navigation bar.
     */
    private void setupUi() {
        LinearLayout overlay = findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }

        getWindow().setNavigationBarColor(0xFF000000);

        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            // A value of 0 with this flag as the mask clears only the light-navigation appearance,
            // giving light icons on the black bar.
            controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            );
        }

        View root = findViewById(android.R.id.content);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            v.setPadding(0, 0, 0, bottom);
            return insets;
        });
    }

    /**
     * JavaScript, DOM storage and cookies, including third-party cookies, are turned on so the web
     * app can keep its session. Two bridge objects are exposed under the names that page scripts
     * call.
     */
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.addJavascriptInterface(new NavBridge(), "AndroidNavBridge");

        webView.addJavascriptInterface(new WebAppBridge(this), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d(TAG, "onPageFinished url=" + redactToken(url));

                // Runs on every finished page load. The dialog shows again on later loads until
                // one of its buttons is pressed, because only the buttons record the answer.
                onServerPageLoaded();

                // fcmSent is set even when sendFcmTokenIfNeeded returns early for a missing
                // baseUrl, so the upload is not retried by this activity.
                if (!fcmSent) {
                    sendFcmTokenIfNeeded();
                    fcmSent = true;
                }

                // Each finished load retries delivery of a payload stored under pending_ui.
                sendPendingNotificationToWeb();
            }
        });
    }

    /**
     * Passes a payload stored in the pending_ui preferences to window.AndroidNotification. The
     * entry is removed when the script's callback fires, whatever its result, so a page without
     * the handler still uses up the payload.
     */
    private void sendPendingNotificationToWeb() {
        SharedPreferences prefs = getSharedPreferences("pending_ui", MODE_PRIVATE);
        String json = prefs.getString("pending_notification", null);

        if (json == null || json.isEmpty()) {
            return;
        }

        Log.d(TAG_FCM, "Sending payload to WebView: " + json);

        String js = "window.AndroidNotification && window.AndroidNotification(" + json + ")";

        webView.evaluateJavascript(js, value -> {
            Log.d(TAG_FCM, "evaluateJavascript result=" + value);
            prefs.edit().remove("pending_notification").apply();
        });
    }

    /**
     * setIntent keeps getIntent in step with the newest launch. A non-notification intent reloads
     * only when its URL differs from the loaded one; when they match, only the pending payload is
     * pushed and the current page stays.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntentData(intent);

        if (openedFromNotification) {
            loadFromNotificationFlow();
            return;
        }

        Log.d(TAG, "onNewIntent newUrl=" + redactToken(currentUrl));
        Log.d(TAG, "onNewIntent currentWebViewUrl=" + redactToken(webView.getUrl()));

        if (currentUrl == null || currentUrl.isEmpty()) {
            return;
        }

        String loadedUrl = webView.getUrl();
        // This is exact string equality, so the same page with another query or trailing slash
        // counts as different and reloads.
        if (loadedUrl != null && loadedUrl.equals(currentUrl)) {
            sendPendingNotificationToWeb();
        } else {
            webView.loadUrl(currentUrl);
        }
    }

    /**
     * Asks only on Android 13 and newer, where posting notifications needs a runtime permission.
     * It asks only while notifications are off and only if the explanation dialog has not been
     * answered (notif_asked in the "app" preferences).
     */
    private void onServerPageLoaded() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        if (nm.areNotificationsEnabled()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        boolean asked = prefs.getBoolean("notif_asked", false);

        if (asked) {
            return;
        }

        showNotificationExplainDialog();
    }

    /**
     * Both buttons mark the question as asked, so the dialog does not return after either choice;
     * the positive button first starts the system permission request.
     */
    private void showNotificationExplainDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Upozornenia")
                .setMessage("Chceš dostávať upozornenia na alarmy a udalosti zo systému?")
                .setPositiveButton("Zapnúť", (d, w) -> {
                    requestNotificationPermission();
                    saveAsked();
                })
                .setNegativeButton("Teraz nie", (d, w) -> saveAsked())
                .show();
    }

    private void requestNotificationPermission() {
        // The POST_NOTIFICATIONS runtime request applies only from Android 13, hence the version
        // guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, 1001);
        }
    }

    private void saveAsked() {
        getSharedPreferences("app", MODE_PRIVATE)
                .edit()
                .putBoolean("notif_asked", true)
                .apply();
    }

    /**
     * Gets the Firebase token asynchronously and, on success, posts it with ANDROID_ID and the
     * platform name to baseUrl plus /api/fcm/token from a new thread. The response code and any
     * failure are only logged; nothing is retried.
     */
    private void sendFcmTokenIfNeeded() {
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.w(TAG_FCM, "baseUrl is null, token not sent");
            return;
        }

        @SuppressLint("HardwareIds")
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> new Thread(() -> {
                    HttpURLConnection conn = null;

                    try {
                        URL url = new URL(baseUrl + "/api/fcm/token");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);

                        // Built by string concatenation, so the values go in unescaped; e.g.
                        // device "d" and token "t" give
                        // {"device":"d","token":"t","platform":"android"}.
                        String json = "{" +
                                "\"device\":\"" + deviceId + "\"," +
                                "\"token\":\"" + token + "\"," +
                                "\"platform\":\"android\"" +
                                "}";

                        OutputStream os = conn.getOutputStream();
                        os.write(json.getBytes(StandardCharsets.UTF_8));
                        os.close();

                        int code = conn.getResponseCode();
                        Log.d(TAG_FCM, "Token sent, response code=" + code);
                    } catch (Exception e) {
                        Log.e(TAG_FCM, "FCM send failed", e);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }).start())
                .addOnFailureListener(e -> Log.e(TAG_FCM, "Failed to get FCM token", e));
    }

    /**
     * When the page reports it can go back, the press goes to page script and the activity stays.
     * Otherwise the first press shows a toast and records the time, and a second press within 2000
     * ms finishes the activity. Presses at 10000 and 11500 ms exit; at 10000 and 12500 ms the
     * second press only restarts the timer.
     */
    @Override
    public void onBackPressed() {
        if (canGoBackInWeb) {
            // The && guard makes this do nothing when goBackFromAndroid is not defined under
            // window.AndroidNavBridge.
            webView.evaluateJavascript(
                    "window.AndroidNavBridge.goBackFromAndroid && AndroidNavBridge.goBackFromAndroid()",
                    null
            );
            return;
        }

        long now = System.currentTimeMillis();

        if (now - lastBackPressed < 2000) {
            finish();
        } else {
            lastBackPressed = now;
            Toast.makeText(this, "Stlačte ešte raz pre návrat", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Channel "doorbell" gets the doorbell sound; any other id, null included, gets alerts, at
     * quarter volume with notification usage. Each player releases itself on completion or error,
     * so no reference is kept.
     */
    public void playForegroundNotificationSound(String channelId) {
        runOnUiThread(() -> {
            try {
                int soundRes = "doorbell".equals(channelId)
                        ? R.raw.doorbell
                        : R.raw.alerts;

                MediaPlayer player = MediaPlayer.create(this, soundRes);

                if (player == null) {
                    return;
                }

                player.setVolume(0.25f, 0.25f);

                player.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );

                player.setOnCompletionListener(mp -> mp.release());
                player.setOnErrorListener((mp, what, extra) -> {
                    mp.release();
                    return true;
                });

                player.start();

            } catch (Exception e) {
                Log.e(TAG_FCM, "Foreground sound failed", e);
            }
        });
    }

    /**
     * Adds the system bar top inset to the root layout's original top padding. The padding is
     * captured once, so repeated inset passes do not stack: an initial top of 8 and a bar of 24
     * give 32 every time. The bottom inset is handled by setupUi's listener on the content view.
     */
    private void applyInsets() {
        View root = findViewById(R.id.rootLayout);
        if (root == null) {
            return;
        }

        final int initialLeft = root.getPaddingLeft();
        final int initialTop = root.getPaddingTop();
        final int initialRight = root.getPaddingRight();
        final int initialBottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());

            v.setPadding(
                    initialLeft,
                    initialTop + bars.top,
                    initialRight,
                    initialBottom
            );

            return insets;
        });

        // Asks for a fresh inset pass so the listener runs even if insets were already sent.
        root.requestApplyInsets();
    }

    /**
     * Clears the static reference if it still points here, and destroys the WebView to release it
     * before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Page JavaScript calls this on a WebView background thread, not the UI thread; it only writes
     * the flag that onBackPressed reads.
     */
    class NavBridge {
        @JavascriptInterface
        public void setCanGoBack(boolean value) {
            canGoBackInWeb = value;
            Log.d("NAV", "canGoBackInWeb = " + value);
        }
    }

    /**
     * Stores the favorites order as an uninterpreted string in the "dalrilix" preferences, and
     * loading returns "[]" when nothing is saved. logoutToMain moves to the UI thread because
     * bridge calls arrive on another thread, and CLEAR_TOP with SINGLE_TOP reuses a MainActivity
     * already in the task before this activity finishes.
     */
    public class WebAppBridge {
        private final SharedPreferences prefs;

        WebAppBridge(Context ctx) {
            prefs = ctx.getSharedPreferences("dalrilix", MODE_PRIVATE);
        }

        @JavascriptInterface
        public void saveFavoritesOrder(String jsonArray) {
            prefs.edit().putString("favoritesOrder", jsonArray).apply();
        }

        @JavascriptInterface
        public String loadFavoritesOrder() {
            return prefs.getString("favoritesOrder", "[]");
        }

        @JavascriptInterface
        public void logoutToMain() {
            runOnUiThread(() -> {
                Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        }
    }
}
