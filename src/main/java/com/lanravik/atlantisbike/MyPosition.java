package com.lanravik.atlantisbike;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Clase encargada de obtener la localización del dispositivo GPS o localización de red
 */

public class MyPosition implements LocationListener {

    Context mContext;
    Location location;

    // Flag set when at least one location provider is enabled
    Boolean canGetLocation = false;

    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0L;

    /**
     * Shared by every instance; set from the GPS provider state in getLocation and updated through
     * provider enable and disable callbacks.
     */
    public static boolean statusGPS;

    /**
     * Registering for updates here needs a Looper on the calling thread and location permission;
     * failures are caught in getLocation.
     */
    public MyPosition(Context context) {
        this.mContext = context;
        getLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            statusGPS = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            statusGPS = true;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
    }

    /**
     * Returns null when no provider is enabled or no last known position exists; updates stay
     * registered on this listener afterwards.
     */
    public Location getLocation() {
        try {
            LocationManager locMan = (LocationManager) mContext.getSystemService(
                    Context.LOCATION_SERVICE);

            Boolean isGPSEnabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
            statusGPS = isGPSEnabled;

            Boolean isNetworkEnabled = locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no location provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Zero time and distance ask for updates as often as the provider can deliver
                    // them.
                    locMan.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locMan != null) {
                        location = locMan
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            location.getLatitude();
                            location.getLongitude();
                        }
                    }
                }
                // If there is still no location, try the GPS provider
                if (isGPSEnabled && location == null) {
                        locMan.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locMan != null) {
                            location = locMan
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                    location.getLatitude();
                                    location.getLongitude();
                            }
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }
}
