/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap, written for
 * this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map that draws nothing but keeps everything put on it: markers, polylines, circles, polygons,
 * ground overlays, the map type, the camera, and the listeners set on it. The public fields are
 * stand-in state for a runner to read (or to fire a listener from); the app uses the methods.
 * {@link #last()} gives the most recently created map and {@link #describe()} a text summary.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * These zoom limits are fixed and are used by apply for every map type. On a device, the
     * limits come from getMinZoomLevel and getMaxZoomLevel and depend on the map type and the
     * location.
     */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    /** Map view size assumed while the fragment's view has not been laid out (a phone screen). */
    static final int DEFAULT_WIDTH_PX = 1080;
    static final int DEFAULT_HEIGHT_PX = 1920;

    private static volatile GoogleMap lastMap;

    /** The most recently created map (the one the last MapFragment handed out), or null. */
    public static GoogleMap last() {
        return lastMap;
    }

    private final Context context;
    private final View view;
    private CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();

    public final List<Marker> markers = new CopyOnWriteArrayList<>();
    public final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    public final List<Circle> circles = new CopyOnWriteArrayList<>();
    public final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    public final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();

    public volatile int mapType = MAP_TYPE_NORMAL;
    public volatile boolean myLocationEnabled;
    public volatile boolean trafficEnabled;
    public volatile boolean buildingsEnabled = true;
    public volatile boolean indoorEnabled = true;
    /** How many times moveCamera/animateCamera were applied. */
    public volatile int cameraMoves;

    public volatile InfoWindowAdapter infoWindowAdapter;
    public volatile OnMarkerClickListener markerClickListener;
    public volatile OnInfoWindowClickListener infoWindowClickListener;
    public volatile OnInfoWindowLongClickListener infoWindowLongClickListener;
    public volatile OnMarkerDragListener markerDragListener;
    public volatile OnMapClickListener mapClickListener;
    public volatile OnMapLoadedCallback mapLoadedCallback;
    public volatile OnMyLocationButtonClickListener myLocationButtonClickListener;
    public volatile OnCircleClickListener circleClickListener;
    public volatile OnPolygonClickListener polygonClickListener;
    public volatile OnPolylineClickListener polylineClickListener;
    public volatile OnGroundOverlayClickListener groundOverlayClickListener;

    /** Made by MapFragment; context and view may be null. */
    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
        lastMap = this;
    }

    // ---- drawing -------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polyline, circle, polygon and ground overlay. */
    public void clear() {
        for (Marker marker : markers) {
            marker.removed = true;
            marker.infoWindowShown = false;
        }
        for (Polyline polyline : polylines) {
            polyline.removed = true;
        }
        for (Circle circle : circles) {
            circle.removed = true;
        }
        for (Polygon polygon : polygons) {
            polygon.removed = true;
        }
        for (GroundOverlay overlay : groundOverlays) {
            overlay.removed = true;
        }
        markers.clear();
        polylines.clear();
        circles.clear();
        polygons.clear();
        groundOverlays.clear();
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        this.buildingsEnabled = enabled;
    }

    /**
     * This always reports success. The real method returns false when indoor maps could not be
     * enabled, for example because another map already has them.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        this.indoorEnabled = enabled;
        return true;
    }

    // ---- my location ---------------------------------------------------------------------

    /**
     * As on a device, enabling the my-location layer needs ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION, else SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Without a context, no permission is checked and the layer is simply switched on.
        if (enabled && context != null
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException(
                    "my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        this.myLocationEnabled = enabled;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With the my-location layer on, the device's last known location from LocationManager (GPS,
     * else network); otherwise null.
     */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled || context == null) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gps != null) {
                return gps;
            }
            return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---- camera --------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** The stand-in does not animate: the camera jumps to where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, cameraPosition.bearing,
                widthPx(), heightPx(), density());
    }

    /**
     * newLatLng keeps zoom, tilt and bearing; newLatLngZoom keeps tilt and bearing;
     * newLatLngBounds centres on the bounds with tilt and bearing 0; newCameraPosition takes all.
     * Zoom is kept within [2, 21].
     */
    private void apply(CameraUpdate update) {
        LatLng target;
        float zoom;
        float tilt = cameraPosition.tilt;
        float bearing = cameraPosition.bearing;
        switch (update.kind) {
            case CameraUpdate.NEW_LAT_LNG:
                target = update.latLng;
                zoom = cameraPosition.zoom;
                break;
            case CameraUpdate.NEW_LAT_LNG_ZOOM:
                target = update.latLng;
                zoom = update.zoom;
                break;
            case CameraUpdate.NEW_LAT_LNG_BOUNDS:
                target = centre(update.bounds);
                // Before layout, this uses the assumed 1080x1920 size. The real
                // newLatLngBounds(bounds, padding) throws IllegalStateException while the map view
                // still has size 0.
                zoom = zoomToFit(update.bounds, update.padding);
                tilt = 0f;
                bearing = 0f;
                break;
            default:
                target = update.position.target;
                zoom = update.position.zoom;
                tilt = update.position.tilt;
                bearing = update.position.bearing;
                break;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        cameraPosition = new CameraPosition.Builder().target(target).zoom(zoom).tilt(tilt)
                .bearing(bearing).build();
        cameraMoves++;
    }

    private static LatLng centre(LatLngBounds bounds) {
        double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2.0;
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (east < west) {
            east += 360.0;
        }
        return new LatLng(lat, (west + east) / 2.0);
    }

    /** The largest zoom at which the bounds fit in the map view less the padding on each side. */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        double tile = 256.0 * density();
        double availableW = Math.max(1, widthPx() - 2 * padding);
        double availableH = Math.max(1, heightPx() - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double fractionX = lngSpan / 360.0;
        double fractionY = Projection.worldY(bounds.southwest.latitude)
                - Projection.worldY(bounds.northeast.latitude);
        double zoomX = fractionX > 0 ? log2(availableW / (tile * fractionX)) : MAX_ZOOM;
        double zoomY = fractionY > 0 ? log2(availableH / (tile * fractionY)) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    private int widthPx() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH_PX;
    }

    private int heightPx() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT_PX;
    }

    private float density() {
        return context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
    }

    // ---- listeners -----------------------------------------------------------------------

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        this.infoWindowLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.markerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.myLocationButtonClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        this.circleClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        this.polygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.polylineClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        this.groundOverlayClickListener = listener;
    }

    /**
     * The map stand-in has nothing to render, so it counts as loaded at once: the callback is
     * posted to the main looper and runs once, unless replaced before then.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        this.mapLoadedCallback = callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    // ---- stand-in summary ----------------------------------------------------------------

    /** A multi-line text of everything this map holds, for a runner to print. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("GoogleMap map type: ").append(mapTypeName(mapType)).append('\n');
        sb.append("camera: target=").append(cameraPosition.target)
                .append(" zoom=").append(cameraPosition.zoom)
                .append(" tilt=").append(cameraPosition.tilt)
                .append(" bearing=").append(cameraPosition.bearing)
                .append(" (moves applied: ").append(cameraMoves).append(")\n");
        sb.append("myLocationEnabled=").append(myLocationEnabled)
                .append(" trafficEnabled=").append(trafficEnabled)
                .append(" buildingsEnabled=").append(buildingsEnabled)
                .append(" indoorEnabled=").append(indoorEnabled).append('\n');
        sb.append("markers (").append(markers.size()).append("):\n");
        for (Marker marker : markers) {
            sb.append("  ").append(marker).append('\n');
        }
        sb.append("polylines (").append(polylines.size()).append("):\n");
        for (Polyline polyline : polylines) {
            sb.append("  ").append(polyline).append('\n');
        }
        sb.append("circles (").append(circles.size()).append("):\n");
        for (Circle circle : circles) {
            sb.append("  ").append(circle).append('\n');
        }
        if (!polygons.isEmpty()) {
            sb.append("polygons (").append(polygons.size()).append("):\n");
            for (Polygon polygon : polygons) {
                sb.append("  ").append(polygon).append('\n');
            }
        }
        if (!groundOverlays.isEmpty()) {
            sb.append("ground overlays (").append(groundOverlays.size()).append("):\n");
            for (GroundOverlay overlay : groundOverlays) {
                sb.append("  ").append(overlay).append('\n');
            }
        }
        sb.append("listeners:");
        appendListener(sb, "infoWindowAdapter", infoWindowAdapter);
        appendListener(sb, "markerClick", markerClickListener);
        appendListener(sb, "infoWindowClick", infoWindowClickListener);
        appendListener(sb, "mapClick", mapClickListener);
        appendListener(sb, "myLocationButtonClick", myLocationButtonClickListener);
        appendListener(sb, "mapLoaded(pending)", mapLoadedCallback);
        appendListener(sb, "infoWindowLongClick", infoWindowLongClickListener);
        appendListener(sb, "markerDrag", markerDragListener);
        appendListener(sb, "polylineClick", polylineClickListener);
        appendListener(sb, "polygonClick", polygonClickListener);
        appendListener(sb, "circleClick", circleClickListener);
        appendListener(sb, "groundOverlayClick", groundOverlayClickListener);
        sb.append('\n');
        return sb.toString();
    }

    private static void appendListener(StringBuilder sb, String name, Object listener) {
        if (listener != null) {
            sb.append(' ').append(name);
        }
    }

    private static String mapTypeName(int type) {
        switch (type) {
            case MAP_TYPE_NONE:
                return "NONE";
            case MAP_TYPE_NORMAL:
                return "NORMAL";
            case MAP_TYPE_SATELLITE:
                return "SATELLITE";
            case MAP_TYPE_TERRAIN:
                return "TERRAIN";
            case MAP_TYPE_HYBRID:
                return "HYBRID";
            default:
                return "unknown(" + type + ")";
        }
    }

    // ---- listener interfaces -------------------------------------------------------------

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }
}
