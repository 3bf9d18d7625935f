/*
 * Stand-in for the Firebase class com.google.firebase.FirebaseApp, written for this project because
 * the real one needs Google Play services on a device.
 */
package com.google.firebase;

import android.content.Context;

/** The default Firebase app of the process; it only remembers the application context. */
public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app on the first call; later calls return the same one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            defaultApp = new FirebaseApp(app != null ? app : context);
        }
        return defaultApp;
    }

    /** The application context of the default app; used by the other Firebase stand-ins. */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The default app, or IllegalStateException if initializeApp was never called. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this "
                    + "process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }
}
