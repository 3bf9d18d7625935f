/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.maps.model.GroundOverlayOptions, written for this project because the
 * real one needs Google Play services on a device. Only the members that android-maps-utils' KML
 * renderer calls are here.
 */
package com.google.android.gms.maps.model;

/** Settings for an image laid on the map with GoogleMap.addGroundOverlay. */
public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float bearing;
    private float zIndex;
    private boolean visible = true;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        if (imageDescriptor == null) {
            throw new NullPointerException("imageDescriptor must not be null");
        }
        this.image = imageDescriptor;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = ((bearing % 360.0f) + 360.0f) % 360.0f;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    BitmapDescriptor getImage() {
        return image;
    }

    LatLngBounds getBounds() {
        return bounds;
    }

    float getBearing() {
        return bearing;
    }

    float getZIndex() {
        return zIndex;
    }

    boolean isVisible() {
        return visible;
    }
}
