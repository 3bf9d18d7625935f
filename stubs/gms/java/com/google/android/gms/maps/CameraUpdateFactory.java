/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes CameraUpdates; GoogleMap applies them. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the camera target, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG, latLng, 0f, null, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_ZOOM, latLng, zoom, null, 0, null);
    }

    /** Centres on the bounds and picks the largest zoom that fits them, leaving padding pixels. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_BOUNDS, null, 0f, bounds, padding, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(CameraUpdate.NEW_CAMERA_POSITION, null, 0f, null, 0,
                cameraPosition);
    }
}
