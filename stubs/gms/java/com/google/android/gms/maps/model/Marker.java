/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker drawn on a GoogleMap stand-in. The public fields are stand-in state that a runner can
 * read; the app goes through the methods.
 */
public final class Marker {
    /** The map this marker was added to. */
    public final GoogleMap map;
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public Object tag;
    public boolean visible;
    public float zIndex;
    public float rotation;
    public float alpha;
    public float anchorU;
    public float anchorV;
    public boolean draggable;
    public boolean flat;
    /** True while this marker's info window is the one shown on the map. */
    public boolean infoWindowShown;
    /** The view the map's InfoWindowAdapter returned the last time the window was shown. */
    public View infoWindowView;
    /** True once remove() was called (or the map was cleared). */
    public boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set in MarkerOptions");
        }
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
        this.rotation = options.getRotation();
        this.alpha = options.getAlpha();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.draggable = options.isDraggable();
        this.flat = options.isFlat();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Takes the marker off its map. */
    public void remove() {
        removed = true;
        infoWindowShown = false;
        map.markers.remove(this);
    }

    /**
     * Shows this marker's info window (hiding any other). As on a device, the window is built by
     * the map's InfoWindowAdapter: getInfoWindow first, then getInfoContents if that gave null.
     * Without an adapter view, the default window shows only when there is a title or snippet.
     */
    public void showInfoWindow() {
        if (removed || !visible) {
            return;
        }
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        if (view == null && title == null && snippet == null) {
            return;
        }
        for (Marker other : map.markers) {
            if (other != this) {
                other.infoWindowShown = false;
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", snippet=" + snippet + ", position=" + position
                + ", icon=" + icon + ", tag=" + tag + ", visible=" + visible
                + ", infoWindowShown=" + infoWindowShown + "}";
    }
}
