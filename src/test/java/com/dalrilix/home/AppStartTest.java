package com.dalrilix.home;

import static com.dalrilix.home.TestSupport.PASSWORD;
import static com.dalrilix.home.TestSupport.app;
import static com.dalrilix.home.TestSupport.saveHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appCreatesChannelsWithSounds() {
        assertTrue(app() instanceof App);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        for (String id : new String[]{"alerts", "doorbell"}) {
            NotificationChannel channel = nm.getNotificationChannel(id);
            assertEquals("android.resource://com.dalrilix.home/raw/" + id, channel.getSound().toString());
        }
        assertNotNull(nm.getNotificationChannel("default_channel"));
    }

    @Test
    public void mainListsSavedHubsAddsAndLeaves() {
        saveHub(0, "Home", "127.0.0.1:9", "127.0.0.2:9", PASSWORD, "remote.test");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("no_autologin", true)).setup();
        MainActivity main = controller.get();
        ViewGroup list = main.findViewById(R.id.serverList);
        assertEquals(1, list.getChildCount());
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertTrue(row.getChildAt(1) instanceof ImageButton);
        assertEquals("Home\n127.0.0.1:9\n127.0.0.2:9\nremote.test", ((TextView) row.getChildAt(2)).getText().toString());

        main.findViewById(R.id.addServerButton).performClick();
        assertEquals(SearchServerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        saveHub(1, "Cabin", "127.0.0.3:9", "", PASSWORD, "");
        controller.newIntent(new Intent(app(), MainActivity.class));
        assertEquals(2, list.getChildCount());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
