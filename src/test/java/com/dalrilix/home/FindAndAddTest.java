package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.PASSWORD;
import static com.dalrilix.home.TestSupport.USER;
import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.await;
import static com.dalrilix.home.TestSupport.network;
import static com.dalrilix.home.TestSupport.prefs;
import static com.dalrilix.home.TestSupport.saveHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import hubstandin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class FindAndAddTest {

    private static HubStandIn hub;
    private static HubStandIn sameHubAgain;
    private static String address;

    @BeforeClass
    public static void startHub() throws Exception {
        address = "127.0.0.1:" + TestSupport.freePort();
        hub = TestSupport.startHub(address);
        // A second answer from the same hub, as when its reply comes twice.
        sameHubAgain = TestSupport.startHub(address);
    }

    @AfterClass
    public static void stopHub() {
        hub.stop();
        sameHubAgain.stop();
    }

    @Test
    public void searchFindsHubOnceAndAddsIt() throws Exception {
        network(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SearchServerActivity search = Robolectric.buildActivity(SearchServerActivity.class).setup().get();
        ViewGroup buttons = search.findViewById(R.id.buttonContainer);
        await(() -> buttons.getChildCount() > 0);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, buttons.getChildCount());
        Button button = (Button) buttons.getChildAt(0);
        assertEquals("Test Hub\n" + address + "\n" + address, button.getText().toString());

        button.performClick();
        Intent toAdd = shadowOf(search).getNextStartedActivity();
        AddServerActivity add = Robolectric.buildActivity(AddServerActivity.class, toAdd).setup().get();
        assertEquals("Test Hub", ((TextView) add.findViewById(R.id.nameServer)).getText().toString());
        assertEquals(address, ((TextView) add.findViewById(R.id.IpServer)).getText().toString());
        fill(add, USER, PASSWORD, "localhost:8443");
        add.findViewById(R.id.applyButton).performClick();

        assertEquals(1, prefs().getInt("serverCount", 0));
        assertEquals(address, prefs().getString("serverLocalIp0", null));
        assertEquals("localhost:8443", prefs().getString("remoteCode0", null));
        assertFalse(prefs().getString("password0", null).contains(PASSWORD));
        assertTrue(add.isFinishing());
        main.newIntent(shadowOf(add).getNextStartedActivity());
        assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.serverList)).getChildCount());
    }

    @Test
    public void addRefusesEmptyFieldsMissingAddressAndDuplicate() {
        Intent found = new Intent(app(), AddServerActivity.class)
                .putExtra("name", "Hub").putExtra("ip_address", "127.0.0.1:9").putExtra("local_ip", "127.0.0.1:9");

        AddServerActivity add = Robolectric.buildActivity(AddServerActivity.class, found).setup().get();
        fill(add, USER, "   ", "remote.test");
        add.findViewById(R.id.applyButton).performClick();
        assertEquals("Vyplň všetky polia", ShadowToast.getTextOfLatestToast());

        add = Robolectric.buildActivity(AddServerActivity.class,
                new Intent(app(), AddServerActivity.class).putExtra("name", "Hub")).setup().get();
        fill(add, USER, PASSWORD, "remote.test");
        add.findViewById(R.id.applyButton).performClick();
        assertEquals("Neplatná lokálna adresa servera", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("serverCount", 0));

        saveHub(0, "Hub", "127.0.0.1:9", "", PASSWORD, "remote.test");
        add = Robolectric.buildActivity(AddServerActivity.class, found).setup().get();
        fill(add, USER, PASSWORD, "remote.test");
        add.findViewById(R.id.applyButton).performClick();
        assertEquals("Server už existuje", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("serverCount", 0));
    }

    private static void fill(AddServerActivity add, String user, String password, String remote) {
        ((EditText) add.findViewById(R.id.inputUsername)).setText(user);
        ((EditText) add.findViewById(R.id.inputPassword)).setText(password);
        ((EditText) add.findViewById(R.id.inputRemote)).setText(remote);
    }
}
