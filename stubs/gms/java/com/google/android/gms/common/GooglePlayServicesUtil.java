/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.common.GooglePlayServicesUtil, written for this project because the real
 * one needs Google Play services on a device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** The stand-ins are always present, so Play services always count as available. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * True for the codes a user can fix: SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED
     * (2), SERVICE_DISABLED (3) and SERVICE_INVALID (9).
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** A plain dialog naming the error code (never shown, since the check always succeeds). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
