/*
 * Stand-in for the Google Play services interface com.google.android.gms.tasks.OnSuccessListener,
 * written for this project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
