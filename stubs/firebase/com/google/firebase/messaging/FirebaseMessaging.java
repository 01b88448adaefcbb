/*
 * Stand-in for the push-messaging client's FirebaseMessaging, which cannot be had here (neither
 * its servers nor Google Play services on the phone). It hands out this install's push token,
 * made once at random and kept in the app's own preferences, through a Task of the real
 * play-services-tasks package.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "push_stand_in";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(currentApplication());
    }

    public Task<String> getToken() {
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No application context"));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    // The real client learns the application from a content provider that its library's manifest
    // adds; the stand-in asks the platform for the running application instead.
    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
