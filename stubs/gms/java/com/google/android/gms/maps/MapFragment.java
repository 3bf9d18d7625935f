/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.MapFragment, written
 * for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A framework Fragment whose view is an empty FrameLayout standing where the map would be drawn,
 * so a layout {@code <fragment android:name="com.google.android.gms.maps.MapFragment">} inflates.
 * It owns one GoogleMap stand-in, made the first time getMapAsync delivers it.
 */
public class MapFragment extends Fragment {
    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands this fragment's GoogleMap to the callback. As on a device, the callback runs later on
     * the main thread (posted to the main looper), never inside this call.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    Activity activity = getActivity();
                    map = new GoogleMap(activity, getView());
                }
                callback.onMapReady(map);
            }
        });
    }
}
