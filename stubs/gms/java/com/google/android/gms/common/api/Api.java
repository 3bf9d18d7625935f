/*
 * Stand-in for the Google Play services class com.google.android.gms.common.api.Api, written for
 * this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.common.api;

/** A named Play services API that a GoogleApiClient can be built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
