/*
 * Stand-in for the Google Play services interface com.google.android.gms.location.LocationListener,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
