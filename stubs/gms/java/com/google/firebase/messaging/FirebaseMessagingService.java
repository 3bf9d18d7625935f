/*
 * Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessagingService, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain Service; a push is delivered by calling onMessageReceived(new RemoteMessage(...)) on a
 * created instance. The base implementations do nothing.
 */
public abstract class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
