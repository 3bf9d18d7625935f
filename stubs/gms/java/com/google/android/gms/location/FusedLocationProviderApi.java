/*
 * Stand-in for the Google Play services interface
 * com.google.android.gms.location.FusedLocationProviderApi, written for this project because the
 * real one needs Google Play services on a device.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The GoogleApiClient-based location API, served by android.location.LocationManager. The real
 * update methods return a PendingResult that the app never reads; here they return nothing.
 */
public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
