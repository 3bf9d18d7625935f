/*
 * Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.common;

/** The outcome of connecting to Play services; the stand-in always succeeds. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
