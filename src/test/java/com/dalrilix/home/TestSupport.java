package com.dalrilix.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import hubstandin.HubStandIn;
import keystorestandin.AndroidKeyStoreStandIn;

/** Shared test set-up: the hub and keystore stand-ins, the phone's network, saved hubs, waiting. */
final class TestSupport {

    static final String USER = "admin";
    static final String PASSWORD = "secret";

    static {
        AndroidKeyStoreStandIn.install();
    }

    private TestSupport() {}

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static HubStandIn startHub(String address) throws Exception {
        Properties p = new Properties();
        p.setProperty("hub.httpPort", String.valueOf(freePort()));
        p.setProperty("hub.httpsPort", String.valueOf(freePort()));
        p.setProperty("hub.name", "Test Hub");
        if (address != null) p.setProperty("hub.address", address);
        p.setProperty("hub.accounts", USER + ":" + PASSWORD);
        HubStandIn hub = new HubStandIn(p);
        hub.start();
        return hub;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
    }

    /** The phone on Wi-Fi as 127.0.0.1/8, so its broadcast stays on loopback; or on mobile data. */
    static void network(boolean wifi) throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI
                : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        WifiManager wm = app().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFF;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    static void saveHub(int i, String name, String host, String ip, String password, String remote) {
        prefs().edit()
                .putString("serverName" + i, name)
                .putString("serverIP" + i, host)
                .putString("serverLocalIp" + i, ip)
                .putString("username" + i, USER)
                .putString("password" + i, password)
                .putString("remoteCode" + i, remote)
                .putInt("serverCount", i + 1)
                .commit();
    }

    /** Saves the hub as the only one; the list logs in by itself and returns what opens the web view. */
    static Intent login(HubStandIn hub) throws Exception {
        network(true);
        String address = "127.0.0.1:" + hub.httpPort();
        saveHub(0, "Test Hub", address, address, PASSWORD, "");
        return awaitWebView(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the login that the activity started to open the web view, and returns its intent. */
    static Intent awaitWebView(Activity from) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent web = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        return web;
    }

    /** Runs the main looper, where Volley and the app's threads deliver, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
