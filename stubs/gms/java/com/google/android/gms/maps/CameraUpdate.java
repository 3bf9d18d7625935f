/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 * It records which kind of move it is and its arguments.
 */
public final class CameraUpdate {
    static final int NEW_LAT_LNG = 1;
    static final int NEW_LAT_LNG_ZOOM = 2;
    static final int NEW_LAT_LNG_BOUNDS = 3;
    static final int NEW_CAMERA_POSITION = 4;

    final int kind;
    final LatLng latLng;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;
    final CameraPosition position;

    CameraUpdate(int kind, LatLng latLng, float zoom, LatLngBounds bounds, int padding,
            CameraPosition position) {
        this.kind = kind;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
    }

    @Override
    public String toString() {
        switch (kind) {
            case NEW_LAT_LNG:
                return "newLatLng(" + latLng + ")";
            case NEW_LAT_LNG_ZOOM:
                return "newLatLngZoom(" + latLng + ", " + zoom + ")";
            case NEW_LAT_LNG_BOUNDS:
                return "newLatLngBounds(" + bounds + ", " + padding + ")";
            default:
                return "newCameraPosition(" + position + ")";
        }
    }
}
