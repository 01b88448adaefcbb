/*
 * Registers the app's three notification channels when the process starts, before any activity
 * runs, so notifications can use the IDs "alerts", "doorbell" and "default_channel". Both
 * high-importance channels play bundled raw sounds with shared notification audio attributes.
 */
package com.dalrilix.home;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
    }

    private void createNotificationChannels() {

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a notification manager, no channels are created.
        if (nm == null) return;



        // AUDIO ATTRIBUTES
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // ALARMS
        Uri alertsSound = Uri.parse("android.resource://" + getPackageName() + "/raw/alerts");
        // This runs on every start. Android keeps the sound and importance of a channel that
        // already exists, so changing them here does not alter a channel already installed.
        NotificationChannel alerts = new NotificationChannel(
                "alerts",
                "Alarmy",
                NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Alarmy a kritické udalosti");
        // The URI points to the raw resource named alerts in this package.
        alerts.setSound(alertsSound, attrs);
        alerts.enableVibration(true);
        alerts.enableLights(true);
        // Public visibility shows the full notification content on the lock screen.
        alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(alerts);

        // DOORBELL
        Uri doorbellSound = Uri.parse("android.resource://" + getPackageName() + "/raw/doorbell");
        NotificationChannel doorbell = new NotificationChannel(
                "doorbell",
                "Zvonček",
                NotificationManager.IMPORTANCE_HIGH
        );
        doorbell.setDescription("Zvonček pri dverách");
        doorbell.setSound(doorbellSound, attrs);
        doorbell.enableVibration(true);
        doorbell.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(doorbell);

        // DEFAULT
        NotificationChannel def = new NotificationChannel(
                "default_channel",
                "Všeobecné",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        // No sound is set here, so this channel plays the system default.
        def.setDescription("Bežné upozornenia");
        nm.createNotificationChannel(def);
    }
}
