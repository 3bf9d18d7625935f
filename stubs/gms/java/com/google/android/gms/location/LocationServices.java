/*
 * Stand-in for the Google Play services class com.google.android.gms.location.LocationServices,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Entry points of the fused location provider, backed by android.location.LocationManager. */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new ManagerBackedApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /** Last known location: GPS provider first, then network. Null when neither has one. */
    static Location lastKnown(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        List<String> providers = lm.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * FusedLocationApi: requires a connected client (IllegalStateException otherwise, as on a
     * device) and location permission (LocationManager's SecurityException passes through);
     * updates come from LocationManager's GPS and network providers on the main looper.
     */
    private static final class ManagerBackedApi implements FusedLocationProviderApi {
        private final Map<LocationListener, List<android.location.LocationListener>> registered =
                new IdentityHashMap<>();

        private static void checkConnected(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            return lastKnown(client.getContext());
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            checkConnected(client);
            removeLocationUpdates(client, listener);
            LocationManager lm = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            List<android.location.LocationListener> bridges = new ArrayList<>();
            List<String> providers = lm.getAllProviders();
            // When both the GPS and network providers exist, the listener gets fixes from each of
            // them separately, not one fused stream, so updates from the two sources can arrive
            // interleaved.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                if (!providers.contains(provider)) {
                    continue;
                }
                android.location.LocationListener bridge = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String p, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String p) {
                    }

                    @Override
                    public void onProviderDisabled(String p) {
                    }
                };
                // Only request.interval is passed on, with a minimum distance of 0. The fastest
                // interval and the priority on the LocationRequest are ignored here, while the
                // Play services provider uses them to choose its sources and throttle updates.
                // Updates always arrive on the main looper, whereas the real API calls back on the
                // calling thread's looper.
                lm.requestLocationUpdates(provider, request.interval, 0f, bridge,
                        Looper.getMainLooper());
                bridges.add(bridge);
            }
            synchronized (registered) {
                registered.put(listener, bridges);
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            List<android.location.LocationListener> bridges;
            synchronized (registered) {
                bridges = registered.remove(listener);
            }
            if (bridges == null) {
                return;
            }
            LocationManager lm = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            for (android.location.LocationListener bridge : bridges) {
                lm.removeUpdates(bridge);
            }
        }
    }
}
