package com.dalrilix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appCreatesChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel doorbell = nm.getNotificationChannel("doorbell");
        assertNotNull(doorbell);
        assertTrue(doorbell.getSound().toString().endsWith("/raw/doorbell"));
        assertNotNull(nm.getNotificationChannel("alerts"));
        assertNotNull(nm.getNotificationChannel("default_channel"));
    }

    @Test
    public void mainListsHubs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = main.findViewById(R.id.serverList);
        assertEquals(0, list.getChildCount());
    }
}
