/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Circle, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A circle drawn on a GoogleMap stand-in. Public fields are stand-in state for runners. */
public final class Circle {
    public final GoogleMap map;
    public LatLng center;
    /** Radius in metres. */
    public double radius;
    public float strokeWidth;
    public int strokeColor;
    public int fillColor;
    public boolean visible = true;
    public boolean removed;

    /** Made by GoogleMap.addCircle. */
    public Circle(GoogleMap map, CircleOptions options) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center set in CircleOptions");
        }
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
        map.circles.remove(this);
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + "m, strokeColor=#"
                + String.format("%08X", strokeColor) + ", fillColor=#"
                + String.format("%08X", fillColor) + ", visible=" + visible + "}";
    }
}
