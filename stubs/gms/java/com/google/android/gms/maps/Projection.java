/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.Projection, written for
 * this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between map coordinates and pixel positions inside the map view, using the Web
 * Mercator projection, 256 dp tiles, and the camera (target, zoom, bearing) at the moment
 * getProjection was called. Camera tilt is not modelled: the view is treated as seen from above.
 */
public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;
    private final double cos;
    private final double sin;

    Projection(LatLng target, float zoom, float bearing, int widthPx, int heightPx,
            float density) {
        this.target = target;
        this.cos = Math.cos(Math.toRadians(bearing));
        this.sin = Math.sin(Math.toRadians(bearing));
        this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
        this.width = widthPx;
        this.height = heightPx;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(target.longitude);
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        double dy = worldY(location.latitude) - worldY(target.latitude);
        // Turn so that the bearing direction points up the screen.
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + sx * worldSize),
                (int) Math.round(height / 2.0 + sy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = (point.x - width / 2.0) / worldSize;
        double sy = (point.y - height / 2.0) / worldSize;
        double x = worldX(target.longitude) + sx * cos - sy * sin;
        double y = worldY(target.latitude) + sx * sin + sy * cos;
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
