/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.CircleOptions,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

/** Settings for a circle to be added with GoogleMap.addCircle. Defaults match the real class. */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    LatLng getCenter() {
        return center;
    }

    double getRadius() {
        return radius;
    }

    float getStrokeWidth() {
        return strokeWidth;
    }

    int getStrokeColor() {
        return strokeColor;
    }

    int getFillColor() {
        return fillColor;
    }
}
