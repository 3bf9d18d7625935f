/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Polyline, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** A polyline drawn on a GoogleMap stand-in. Public fields are stand-in state for runners. */
public final class Polyline {
    public final GoogleMap map;
    public final List<LatLng> points;
    public int color;
    public float width;
    public float zIndex;
    public boolean visible;
    public boolean clickable;
    public boolean geodesic;
    public boolean removed;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
        this.geodesic = options.isGeodesic();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        removed = true;
        map.polylines.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points.size()
                + (points.isEmpty() ? "" : ", first=" + points.get(0)
                        + ", last=" + points.get(points.size() - 1))
                + ", color=#" + String.format("%08X", color) + ", width=" + width
                + ", visible=" + visible + "}";
    }
}
