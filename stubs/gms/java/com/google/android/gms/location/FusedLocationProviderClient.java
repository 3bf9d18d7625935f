/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.location.FusedLocationProviderClient, written for this project because
 * the real one needs Google Play services on a device.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The Task-based location API, served by android.location.LocationManager. */
public final class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * A task with the last known location (GPS, else network; null if there is none). Without
     * location permission the task fails, so success listeners are not called.
     */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(LocationServices.lastKnown(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
