package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.PASSWORD;
import static com.dalrilix.home.TestSupport.USER;
import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.network;
import static com.dalrilix.home.TestSupport.prefs;
import static com.dalrilix.home.TestSupport.saveHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import hubstandin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    private HubStandIn hub;
    private String address;
    private ActivityController<MainActivity> main;

    @Before
    public void startHub() throws Exception {
        hub = TestSupport.startHub(null);
        address = "127.0.0.1:" + hub.httpPort();
        network(true);
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    private ViewGroup list() {
        return main.get().findViewById(R.id.serverList);
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("no_autologin", true)).setup();
    }

    /** Taps the info button of a hub's row and passes the biometric prompt when asked to. */
    private ServerDetailsActivity openDetails(int row, boolean authenticate) {
        ((ViewGroup) list().getChildAt(row)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!authenticate) {
            ShadowBiometricPrompt.cancelCurrentSession();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(main.get()).getNextStartedActivity());
            return null;
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ServerDetailsActivity.class, details).setup().get();
    }

    @Test
    public void editedPasswordIsUsedForTheNextLogin() throws Exception {
        saveHub(0, "Test Hub", address, address, "old", "remote.test");
        startMain();
        openDetails(0, false);
        ServerDetailsActivity details = openDetails(0, true);
        assertEquals("Test Hub", ((TextView) details.findViewById(R.id.nameServer)).getText().toString());
        assertEquals("old", ((EditText) details.findViewById(R.id.inputPassword)).getText().toString());

        ((EditText) details.findViewById(R.id.inputPassword)).setText(PASSWORD);
        details.findViewById(R.id.applyButton).performClick();
        assertFalse(prefs().getString("password0", null).contains(PASSWORD));
        main.newIntent(shadowOf(details).getNextStartedActivity());

        list().getChildAt(0).performClick();
        TestSupport.awaitWebView(main.get());
    }

    @Test
    public void emptyFieldOrCancelSavesNothing() {
        saveHub(0, "Test Hub", address, address, PASSWORD, "remote.test");
        startMain();
        ServerDetailsActivity details = openDetails(0, true);
        ((EditText) details.findViewById(R.id.inputUsername)).setText("  ");
        ((EditText) details.findViewById(R.id.inputPassword)).setText("new");
        details.findViewById(R.id.applyButton).performClick();
        assertEquals("Vyplň všetky polia", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.cancelButton).performClick();
        assertTrue(details.isFinishing());
        assertEquals(USER, prefs().getString("username0", null));
        assertEquals(PASSWORD, prefs().getString("password0", null));
    }

    @Test
    public void deleteMovesLaterHubsDownAndListDropsIt() {
        saveHub(0, "First", "127.0.0.1:1", "", PASSWORD, "");
        saveHub(1, "Second", "127.0.0.1:2", "", PASSWORD, "");
        saveHub(2, "Third", "127.0.0.1:3", "", PASSWORD, "");
        startMain();
        ServerDetailsActivity details = openDetails(0, true);
        details.findViewById(R.id.deleteButton).performClick();
        assertEquals(2, prefs().getInt("serverCount", 0));
        assertEquals("Second", prefs().getString("serverName0", null));
        assertEquals("127.0.0.1:3", prefs().getString("serverIP1", null));
        assertNull(prefs().getString("serverName2", null));
        main.newIntent(shadowOf(details).getNextStartedActivity());
        assertEquals(2, list().getChildCount());

        // The list shrank since this screen was opened for the last slot.
        Intent stale = new Intent(app(), ServerDetailsActivity.class).putExtra("server", 2);
        details = Robolectric.buildActivity(ServerDetailsActivity.class, stale).setup().get();
        details.findViewById(R.id.deleteButton).performClick();
        assertEquals("Chyba pri mazaní", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getInt("serverCount", 0));
    }
}
