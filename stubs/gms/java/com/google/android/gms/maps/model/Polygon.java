/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Polygon, written
 * for this project because the real one needs Google Play services on a device. Only the members
 * that android-maps-utils' KML renderer calls are here.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** A polygon drawn on a GoogleMap stand-in. Public fields are stand-in state for runners. */
public final class Polygon {
    public final GoogleMap map;
    public final List<LatLng> points;
    public final List<List<LatLng>> holes;
    public float strokeWidth;
    public int strokeColor;
    public int fillColor;
    public float zIndex;
    public boolean visible;
    public boolean clickable;
    public boolean removed;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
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
        map.polygons.remove(this);
    }

    @Override
    public String toString() {
        return "Polygon{points=" + points.size() + ", holes=" + holes.size() + ", strokeColor=#"
                + String.format("%08X", strokeColor) + ", fillColor=#"
                + String.format("%08X", fillColor) + ", visible=" + visible + "}";
    }
}
