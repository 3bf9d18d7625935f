/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GcmListenerService,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A plain Service; a GCM message is delivered by calling onMessageReceived(from, data) on a
 * created instance. The base implementation ignores the message.
 */
public abstract class GcmListenerService extends Service {
    public GcmListenerService() {
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
