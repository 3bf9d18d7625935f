/*
 * Stand-in for the Firebase class com.google.firebase.iid.FirebaseInstanceId, written for this
 * project because the real one needs Google Play services on a device.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * The push token of this installation. Instead of asking Firebase servers, the token is made on
 * the machine: a random UUID stored in the app's SharedPreferences file "stub_firebase" (key
 * "token"), so it stays the same across runs that keep app data.
 */
public final class FirebaseInstanceId {
    static final String PREFS = "stub_firebase";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Needs FirebaseApp.initializeApp first (IllegalStateException otherwise, as the real one). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The token (made and stored on first use). */
    @Deprecated
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /**
     * Host side: the push service issues a new token, which getToken() returns from now on; the
     * host then hands it to the messaging service's onNewToken, as Firebase does.
     */
    public void issue(String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit();
    }

    /** A finished task whose result carries the same token as getToken(). */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
