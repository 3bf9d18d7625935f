/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.maps.model.BitmapDescriptorFactory, written for this project because the
 * real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes BitmapDescriptors that remember their source. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource", resourceId, null, Float.NaN);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor("bitmap", 0, image, Float.NaN);
    }

    /** Hue in [0, 360), as the real API documents. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker", 0, null, hue);
    }
}
