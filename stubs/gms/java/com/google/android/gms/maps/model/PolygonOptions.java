/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.PolygonOptions,
 * written for this project because the real one needs Google Play services on a device. Only
 * the members that android-maps-utils' KML renderer calls are here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for a polygon to be added with GoogleMap.addPolygon. Defaults match the real class. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0;
    private float zIndex;
    private boolean visible = true;
    private boolean geodesic;
    private boolean clickable;
    private int strokeJointType;
    private List<Object> strokePattern;

    public PolygonOptions() {
    }

    /**
     * Only addAll adds outline points in this stub, one by one in iteration order. The real
     * PolygonOptions also offers add(LatLng) and add(LatLng...), which are absent here.
     */
    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolygonOptions strokeJointType(int jointType) {
        this.strokeJointType = jointType;
        return this;
    }

    /** The real element type is PatternItem; the descriptor is plain java.util.List either way. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PolygonOptions strokePattern(List pattern) {
        this.strokePattern = pattern;
        return this;
    }

    List<LatLng> getPoints() {
        // getPoints and getHoles are public in the real class but package-private in this stub.
        // Only code in this package, such as the Polygon constructor, can read them.
        return points;
    }

    List<List<LatLng>> getHoles() {
        return holes;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getStrokeJointType() {
        return strokeJointType;
    }

    @SuppressWarnings("rawtypes")
    public List getStrokePattern() {
        return strokePattern;
    }
}
