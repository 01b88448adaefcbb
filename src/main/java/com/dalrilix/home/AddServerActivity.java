/*
 * Shows a server handed over in the launching intent (name, address, local address and an optional
 * remote host), collects login details and appends the server as a new indexed record in the
 * "ServerPrefs" preferences. onCreate reads the extras into fields and wires the apply button.
 * addServer then validates the input, rejects duplicates, writes the record and returns to
 * MainActivity. applyInsets keeps the layout below the system bars.
 */
package com.dalrilix.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AddServerActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "ServerPrefs";

    /**
     * Set once in onCreate from the intent extras and read later by addServer. Any of them is null
     * when its extra is absent; serverIP is checked before saving, and localIp only takes part in
     * the duplicate check when it is non-empty.
     */
    private String serverName;
    private String serverIP;
    private String localIp;

    private TextView nameServer, ipServer;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText remoteCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run after setContentView, because it looks up rootLayout in the inflated layout.
        applyInsets();

        serverName = getIntent().getStringExtra("name");
        serverIP = getIntent().getStringExtra("ip_address");
        localIp = getIntent().getStringExtra("local_ip");

        nameServer = findViewById(R.id.nameServer);
        ipServer = findViewById(R.id.IpServer);

        nameServer.setText(serverName);
        ipServer.setText(serverIP);

        // Formulár
        usernameInput = findViewById(R.id.inputUsername);
        passwordInput = findViewById(R.id.inputPassword);
        remoteCodeInput = findViewById(R.id.inputRemote);
        // Predvyplnenie remote hostu, ak bol odovzdaný
        String suggestedRemoteHost = getIntent().getStringExtra("remote_host");
        // Prefilled only when the extra exists; otherwise the field stays empty for the user to
        // type.
        if (suggestedRemoteHost != null) remoteCodeInput.setText(suggestedRemoteHost);

        Button addButton = findViewById(R.id.applyButton);
        addButton.setOnClickListener(v -> addServer());
    }

    private void addServer() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String remoteHost = remoteCodeInput.getText().toString().trim();

        // Values are trimmed first, so a field holding only spaces counts as empty.
        if (username.isEmpty() || password.isEmpty() || remoteHost.isEmpty()) {
            toast("Vyplň všetky polia");
            return;
        }
        if (serverIP == null || serverIP.isEmpty()) {
            toast("Neplatná lokálna adresa servera");
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Records are stored as keys with an index suffix from 0 to serverCount-1, so serverCount
        // is both the number of records and the next free index.
        int serverCount = sharedPreferences.getInt("serverCount", 0);

        // duplicitná kontrola
        for (int i = 0; i < serverCount; i++) {
            String savedHost = sharedPreferences.getString("serverIP" + i, "");
            String savedIp = sharedPreferences.getString("serverLocalIp" + i, "");
            // A server is a duplicate if its address equals any saved serverIP, or if a non-empty
            // localIp equals a saved serverLocalIp. A null or empty localIp never matches, so only
            // the address is compared then.
            if (serverIP.equals(savedHost) || (localIp != null && !localIp.isEmpty() && localIp.equals(savedIp))) {
                toast("Server už existuje");
                return;
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // With serverCount 2, this writes serverName2 through remoteCode2 and sets serverCount to
        // 3. One editor holds all the writes, and apply() commits them together in the background.
        editor.putString("serverName" + serverCount, serverName);
        editor.putString("serverIP" + serverCount, serverIP);
        editor.putString("serverLocalIp" + serverCount, localIp);
        editor.putString("username" + serverCount, username);
        // The stored value is the result of PasswordCipher.encrypt, not the typed text.
        editor.putString("password" + serverCount, PasswordCipher.encrypt(password));
        editor.putString("remoteCode" + serverCount, remoteHost);      // remote host zadaný užívateľom
        editor.putInt("serverCount", serverCount + 1);
        editor.apply();

        toast("Server pridaný");


        setResult(RESULT_OK);
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring back an existing MainActivity and drop the activities above it.
        // finish() then removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void applyInsets() {
        View root = findViewById(R.id.rootLayout);
        if (root == null) return;

        // The padding is read once, outside the listener, so repeated inset dispatches don't stack
        // up. With a top padding of 16 and a bar inset of 24, the top padding stays 40 each time.
        int initialLeft = root.getPaddingLeft();
        int initialTop = root.getPaddingTop();
        int initialRight = root.getPaddingRight();
        int initialBottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // Only the top edge gets the system-bar inset; the other sides keep their layout
            // padding.
            v.setPadding(initialLeft, initialTop + bars.top, initialRight, initialBottom);
            return insets;
        });

        // Asks for a dispatch so the listener runs for the current insets.
        root.requestApplyInsets();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
