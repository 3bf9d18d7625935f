/*
 * Stand-in for the Google Play services class com.google.android.gms.iid.InstanceID, written for
 * this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.iid;

import android.content.Context;

/** The app's GCM instance identity; the app only obtains it. */
public final class InstanceID {
    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
