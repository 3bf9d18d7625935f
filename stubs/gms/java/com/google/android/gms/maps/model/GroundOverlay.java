/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.GroundOverlay,
 * written for this project because the real one needs Google Play services on a device. Only the
 * members that android-maps-utils' KML renderer calls are here.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** An image laid on a GoogleMap stand-in. Public fields are stand-in state for runners. */
public final class GroundOverlay {
    public final GoogleMap map;
    public final BitmapDescriptor image;
    public final LatLngBounds bounds;
    public float bearing;
    public float zIndex;
    public boolean visible;
    public boolean removed;

    /** Made by GoogleMap.addGroundOverlay. */
    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getBounds() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.map = map;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.bearing = options.getBearing();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
        map.groundOverlays.remove(this);
    }

    @Override
    public String toString() {
        return "GroundOverlay{bounds=" + bounds + ", image=" + image + ", bearing=" + bearing
                + ", visible=" + visible + "}";
    }
}
