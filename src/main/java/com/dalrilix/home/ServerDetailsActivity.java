/*
 * Edits or deletes one stored server in the "ServerPrefs" preferences. Each field is kept under a
 * key with the server index appended, such as "username2", and "serverCount" holds the number of
 * entries. onCreate fills the form from intent extras. applyChanges writes the credentials back,
 * and deleteServer removes the entry by shifting later entries down. Both finish through
 * returnToMain, which brings MainActivity back to the front.
 */
package com.dalrilix.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ServerDetailsActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "ServerPrefs";

    /**
     * Index used as the suffix of the numbered preference keys; it is -1 when the launching intent
     * gave none.
     */
    private int serverIndex;
    private String localIp;

    private TextView nameServer, ipServer;

    private EditText usernameInput, passwordInput, remoteCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        applyInsets();

        Intent intent = getIntent();

        serverIndex = intent.getIntExtra("server", -1);
        // May be null, in which case applyChanges leaves the stored local IP untouched.
        localIp = intent.getStringExtra("localIp");

        nameServer = findViewById(R.id.nameServer);
        ipServer = findViewById(R.id.IpServer);

        nameServer.setText(intent.getStringExtra("serverName"));
        ipServer.setText(intent.getStringExtra("serverIP"));

        usernameInput = findViewById(R.id.inputUsername);
        passwordInput = findViewById(R.id.inputPassword);
        remoteCodeInput = findViewById(R.id.inputRemote);

        usernameInput.setText(intent.getStringExtra("username"));
        passwordInput.setText(intent.getStringExtra("password"));
        remoteCodeInput.setText(intent.getStringExtra("remoteCode"));

        findViewById(R.id.applyButton).setOnClickListener(v -> applyChanges());

        findViewById(R.id.cancelButton)
                .setOnClickListener(v -> finish());

        findViewById(R.id.deleteButton)
                .setOnClickListener(v -> deleteServer());
    }

    /* =========================
       SAVE CHANGES
       ========================= */

    private void applyChanges() {

        // A missing index means there is no key suffix to write under.
        if (serverIndex < 0) {
            toast("Chyba servera");
            return;
        }

        String user = usernameInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();
        String code = remoteCodeInput.getText().toString().trim();

        // Values are trimmed first, so a field of only spaces counts as empty.
        if (user.isEmpty() || pass.isEmpty() || code.isEmpty()) {
            toast("Vyplň všetky polia");
            return;
        }

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username" + serverIndex, user);
        // Only the password goes through PasswordCipher.encrypt before it is stored; the username
        // and remote code are stored as typed.
        editor.putString("password" + serverIndex, PasswordCipher.encrypt(pass));
        editor.putString("remoteCode" + serverIndex, code);

        if (localIp != null)
            editor.putString("serverLocalIp" + serverIndex, localIp);

        editor.apply();

        toast("Zmeny uložené");

        // MainActivity lists the stored servers again in onNewIntent.
        returnToMain();
    }

    /* =========================
       DELETE SERVER
       ========================= */

    private void deleteServer() {

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        int count = prefs.getInt("serverCount", 0);

        // Guards against both a missing index and one past the stored count, for example index 4
        // when only four servers (0 to 3) exist.
        if (serverIndex < 0 || serverIndex >= count) {
            toast("Chyba pri mazaní");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // posun všetkých serverov hore
        for (int i = serverIndex; i < count - 1; i++) {

            // Reads come from prefs, which do not see the editor's pending writes, so each copy
            // takes the original value of the next entry. With count 4 and index 1, entries 2 and
            // 3 move to 1 and 2, then index 3 is removed and the count becomes 3. Deleting the
            // last entry skips this loop.
            editor.putString("serverName" + i,
                    prefs.getString("serverName" + (i + 1), null));

            editor.putString("serverIP" + i,
                    prefs.getString("serverIP" + (i + 1), null));

            editor.putString("serverLocalIp" + i,
                    prefs.getString("serverLocalIp" + (i + 1), null));

            editor.putString("username" + i,
                    prefs.getString("username" + (i + 1), null));

            editor.putString("password" + i,
                    prefs.getString("password" + (i + 1), null));

            editor.putString("remoteCode" + i,
                    prefs.getString("remoteCode" + (i + 1), null));
        }

        // vymažeme poslednú
        editor.remove("serverName" + (count - 1));
        editor.remove("serverIP" + (count - 1));
        editor.remove("serverLocalIp" + (count - 1));
        editor.remove("username" + (count - 1));
        editor.remove("password" + (count - 1));
        editor.remove("remoteCode" + (count - 1));

        // The new count matches the shifted entries, so the indices stay contiguous from 0.
        editor.putInt("serverCount", count - 1);

        editor.apply();

        toast("Server odstránený");

        returnToMain();
    }

    private void returnToMain() {
        // Tells a caller that started this screen for a result that something changed.
        setResult(RESULT_OK);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // hands it this intent, instead of creating a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /* =========================
       EDGE TO EDGE
       ========================= */

    private void applyInsets() {

        // Without the root layout no insets are applied. The padding is captured once so each
        // dispatch adds only the top bar height to the layout's own padding, without accumulating.
        View root = findViewById(R.id.rootLayout);
        if (root == null) return;

        final int initialLeft = root.getPaddingLeft();
        final int initialTop = root.getPaddingTop();
        final int initialRight = root.getPaddingRight();
        final int initialBottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((v, insets) -> {

            Insets bars =
                    insets.getInsets(WindowInsets.Type.systemBars());

            v.setPadding(
                    initialLeft,
                    initialTop + bars.top,
                    initialRight,
                    initialBottom
            );

            return insets;
        });

        root.requestApplyInsets();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
