package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Stand-in for FirebaseInstallations of firebase-installations 17.0.0, replacing that class as a
 * whole (stubs/ is compiled over the unpacked AAR classes). The library registers the installation
 * id with Google's installations server; this machine has no Google services, so the id stays on the
 * device: made once per app installation from random bytes and kept in the app's preferences.
 * Only the members the project calls.
 */
public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    /** The installations of the default FirebaseApp; throws like the library when Firebase is not initialised. */
    public static synchronized FirebaseInstallations getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstallations(app);
        }
        return instance;
    }

    public synchronized Task<String> getId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase-installations-standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString("id", id).commit();
        }
        return Tasks.forResult(id);
    }
}
