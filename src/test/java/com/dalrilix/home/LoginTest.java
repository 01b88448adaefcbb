package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.PASSWORD;
import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.await;
import static com.dalrilix.home.TestSupport.awaitWebView;
import static com.dalrilix.home.TestSupport.network;
import static com.dalrilix.home.TestSupport.prefs;
import static com.dalrilix.home.TestSupport.saveHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import hubstandin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private HubStandIn hub;
    private String address;

    // Started for each test, inside the sandbox whose TLS provider the phone's side uses.
    @Before
    public void startHub() throws Exception {
        hub = TestSupport.startHub(null);
        address = "127.0.0.1:" + hub.httpPort();
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    private static MainActivity start(boolean autologin) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("no_autologin", !autologin);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void tapHub(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.serverList)).getChildAt(0).performClick();
    }

    @Test
    public void tapOnWifiLogsInAndOpensWebView() throws Exception {
        network(true);
        saveHub(0, "Test Hub", address, address, PASSWORD, "");
        MainActivity main = start(false);
        tapHub(main);
        Intent web = awaitWebView(main);

        String base = "http://" + address;
        String token = prefs().getString("android_token", null);
        assertEquals(base + "/?android_token=" + token, web.getStringExtra("url"));
        assertEquals(base, prefs().getString("baseUrl", null));
        assertNotNull(prefs().getString("device_token", null));
        assertEquals(0, prefs().getInt("defaultServer", -1));
        assertFalse(prefs().getString("password0", null).contains(PASSWORD));
        assertTrue(CookieManager.getInstance().getCookie(base).contains("session="));
        HttpURLConnection page = (HttpURLConnection) new URL(web.getStringExtra("url")).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void singleHubLogsInAtStartThroughLocalIpWhenHostIsDown() throws Exception {
        network(true);
        saveHub(0, "Test Hub", "127.0.0.1:" + TestSupport.freePort(), address, PASSWORD, "");
        Intent web = awaitWebView(start(true));
        assertEquals("http://" + address, web.getStringExtra("baseUrl"));
    }

    @Test
    public void offWifiLogsInThroughRemoteHostOverTls() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(hub.clientTrust().getSocketFactory());
        try {
            network(false);
            saveHub(0, "Test Hub", address, address, PASSWORD, " localhost:" + hub.httpsPort() + " ");
            MainActivity main = start(false);
            tapHub(main);
            assertEquals("https://localhost:" + hub.httpsPort(), awaitWebView(main).getStringExtra("baseUrl"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    @Test
    public void offWifiWithoutRemoteHostSaysSo() throws Exception {
        network(false);
        saveHub(0, "Test Hub", address, address, PASSWORD, "");
        tapHub(start(false));
        assertEquals("Chýba vzdialená adresa servera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsLoginFailedDialog() throws Exception {
        network(true);
        saveHub(0, "Test Hub", address, address, "wrong", "");
        MainActivity main = start(false);
        tapHub(main);
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Prihlásenie zlyhalo",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("wrong", details.getStringExtra("password"));
    }

    @Test
    public void replyWithoutTokenOrWithBadJsonShowsToast() throws Exception {
        String[] reply = {"{\"value\":{}}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            network(true);
            String host = "127.0.0.1:" + server.getAddress().getPort();
            saveHub(0, "Odd Hub", host, host, PASSWORD, "");
            MainActivity main = start(false);
            tapHub(main);
            await(() -> "Login failed (no token)".equals(ShadowToast.getTextOfLatestToast()));
            reply[0] = "not json";
            tapHub(main);
            await(() -> "Chyba odpovede servera".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
