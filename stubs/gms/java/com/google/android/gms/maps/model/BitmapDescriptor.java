/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker or overlay image. The stand-in keeps what it was made from: a drawable resource id, a
 * Bitmap, or a default-marker hue. Fields are stand-in state for runners to read.
 */
public final class BitmapDescriptor {
    /** "resource", "bitmap" or "defaultMarker". */
    public final String kind;
    /** The resource id for kind "resource", otherwise 0. */
    public final int resourceId;
    /** The bitmap for kind "bitmap", otherwise null. */
    public final Bitmap bitmap;
    /** The hue for kind "defaultMarker" (NaN for the plain default marker), otherwise NaN. */
    public final float hue;

    BitmapDescriptor(String kind, int resourceId, Bitmap bitmap, float hue) {
        this.kind = kind;
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        switch (kind) {
            case "resource":
                return "resource 0x" + Integer.toHexString(resourceId);
            case "bitmap":
                return bitmap == null ? "bitmap null"
                        : "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
            default:
                return "defaultMarker(hue=" + hue + ")";
        }
    }
}
