/*
 * Finds servers on the local Wi‑Fi network by UDP broadcast and lists each one as a button that
 * leads to AddServerActivity. onCreate starts discoverServersUDP on a background thread. That
 * thread sends one probe to the subnet broadcast address from getBroadcastAddress and collects
 * replies for a short window. Each reply goes through handleDiscoveryResponse, which filters by
 * type, derives local and remote host names, drops duplicates and posts createServerButton to the
 * UI thread. applyInsets pads the root below the system bars.
 */
package com.dalrilix.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class SearchServerActivity extends AppCompatActivity {

    private LinearLayout buttonContainer;

    /**
     * Holds the keys of servers already shown, in the form "host.local|ip". Only the discovery
     * thread reads and writes it.
     */
    private final Set<String> discoveredServers = new HashSet<>();

    private static final int DISCOVERY_PORT = 41234;
    /**
     * Total listening window in milliseconds, separate from the 800 ms per-receive timeout set on
     * the socket.
     */
    private static final int SOCKET_TIMEOUT = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_server);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        applyInsets();

        buttonContainer = findViewById(R.id.buttonContainer);

        discoverServersUDP();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /* ================= UDP DISCOVERY ================= */

    private void discoverServersUDP() {

        new Thread(() -> {

            DatagramSocket socket = null;

            try {

                socket = new DatagramSocket();
                socket.setBroadcast(true);
                // Each receive waits at most 800 ms. A gap that long with no reply ends the
                // collection early.
                socket.setSoTimeout(800);

                InetAddress broadcast = getBroadcastAddress();
                // Without a Wi‑Fi manager there is nowhere to broadcast, and the finally block
                // still closes the socket.
                if (broadcast == null) return;

                byte[] sendData = "DALRILIX_DISCOVERY".getBytes();

                DatagramPacket sendPacket =
                        new DatagramPacket(sendData, sendData.length, broadcast, DISCOVERY_PORT);

                socket.send(sendPacket);

                long startTime = System.currentTimeMillis();

                // The window is checked only between receives, so collection can run past 2500 ms
                // by up to one 800 ms wait.
                while (System.currentTimeMillis() - startTime < SOCKET_TIMEOUT) {

                    try {

                        // A reply longer than 512 bytes is cut to that length before parsing.
                        byte[] recvBuf = new byte[512];
                        DatagramPacket packet =
                                new DatagramPacket(recvBuf, recvBuf.length);

                        socket.receive(packet);

                        String response =
                                new String(packet.getData(), 0, packet.getLength());

                        // Runs on the discovery thread, not the UI thread.
                        handleDiscoveryResponse(response);

                    } catch (SocketTimeoutException ignored) {
                        break;
                    }
                }

            } catch (Exception e) {
                Log.e("UDP", "Discovery error", e);

            } finally {
                if (socket != null) socket.close();
            }

        }).start();
    }

    private void handleDiscoveryResponse(String response) {

        try {

            JSONObject json = new JSONObject(response);

            // Replies that are not JSON, or that lack this exact type, are ignored, which also
            // filters out unrelated broadcast traffic.
            if (!"DALRILIX Server".equals(json.optString("type"))) return;

            String name = json.optString("name", "");
            String hostname = json.optString("hostname", "");
            String ipAddress = json.optString("ipAddress", "");

            // A hostname is preferred: "hub" gives local "hub.local" and remote
            // "hub.dalrilix.com". With no hostname, the IP becomes the local host and there is no
            // remote host.
            String localHost =
                    !hostname.isEmpty()
                            ? hostname + ".local"
                            : ipAddress;

            String remoteHost =
                    !hostname.isEmpty()
                            ? hostname + ".dalrilix.com"
                            : "";

            // Reached only when both the hostname and the IP are empty.
            if (localHost.isEmpty()) return;

            String key = localHost + "|" + ipAddress;

            if (discoveredServers.contains(key)) return;

            discoveredServers.add(key);

            // Views may only be changed on the UI thread, so the button is posted there; the key
            // is already recorded by this point.
            runOnUiThread(() ->
                    createServerButton(
                            name,
                            localHost,
                            ipAddress,
                            remoteHost,
                            R.mipmap.house_foreground
                    )
            );

        } catch (Exception ignored) {}
    }

    /* ================= BUTTON ================= */

    private void createServerButton(String serverName,
                                    String localHost,
                                    String localIp,
                                    String remoteHost,
                                    int iconResId) {

        Button btn = new Button(this);

        Typeface typeface =
                ResourcesCompat.getFont(this, R.font.neythal_regular);

        // The button text stacks the name and the local host, then the IP and the remote host when
        // present, one per line.
        String subtitle = localHost;

        if (localIp != null && !localIp.isEmpty())
            subtitle += "\n" + localIp;

        if (remoteHost != null && !remoteHost.isEmpty())
            subtitle += "\n" + remoteHost;

        btn.setText(serverName + "\n" + subtitle);
        btn.setTypeface(typeface);
        btn.setTextColor(Color.parseColor("#F8F8F8"));
        btn.setBackgroundResource(R.drawable.rounded_button);

        Drawable icon = resizeIcon(iconResId, 140, 140);
        btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        btn.setCompoundDrawablePadding(16);
        btn.setPadding(50, 20, 20, 20);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 10, 0, 10);
        btn.setLayoutParams(lp);

        btn.setOnClickListener(v -> {

            Intent i = new Intent(SearchServerActivity.this, AddServerActivity.class);

            // The local host name travels under "ip_address", while the raw IP goes under
            // "local_ip".
            i.putExtra("ip_address", localHost);
            i.putExtra("local_ip", localIp);
            i.putExtra("remote_host", remoteHost);
            i.putExtra("name", serverName);

            startActivity(i);
        });

        buttonContainer.addView(btn);
    }

    /* ================= NETWORK ================= */

    private InetAddress getBroadcastAddress() throws Exception {

        WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifi == null) return null;

        int ip = wifi.getConnectionInfo().getIpAddress();
        int mask = wifi.getDhcpInfo().netmask;

        int broadcast = ip & mask | ~mask;

        byte[] quads = new byte[4];

        // Taking the low byte first turns 0xFF01A8C0 back into 192.168.1.255.
        for (int i = 0; i < 4; i++)
            quads[i] = (byte) ((broadcast >> (i * 8)) & 0xFF);

        return InetAddress.getByAddress(quads);
    }

    /* ================= UI ================= */

    private void applyInsets() {

        View root = findViewById(R.id.rootLayout);
        if (root == null) return;

        // The padding from the layout is captured once, so repeated inset dispatches add the bar
        // height to the original value instead of piling up.
        final int initialLeft = root.getPaddingLeft();
        final int initialTop = root.getPaddingTop();
        final int initialRight = root.getPaddingRight();
        final int initialBottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((v, insets) -> {

            Insets bars =
                    insets.getInsets(WindowInsets.Type.systemBars());

            // Only the top bar inset is applied; the sides and bottom keep their layout padding.
            v.setPadding(
                    initialLeft,
                    initialTop + bars.top,
                    initialRight,
                    initialBottom
            );

            return insets;
        });

        // Asks the system to dispatch insets now, so the listener runs even if insets were already
        // delivered.
        root.requestApplyInsets();
    }

    private Drawable resizeIcon(int resId, int w, int h) {

        // Decodes the resource to a bitmap and scales it with filtering to exactly w by h pixels,
        // which is 140 by 140 here.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);

        return new BitmapDrawable(
                getResources(),
                Bitmap.createScaledBitmap(bmp, w, h, true)
        );
    }
}
