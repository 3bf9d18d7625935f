/*
 * Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

/** Called by MapFragment.getMapAsync once the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
