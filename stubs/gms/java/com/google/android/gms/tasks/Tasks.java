/*
 * Stand-in for the Google Play services class com.google.android.gms.tasks.Tasks, written for this
 * project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.tasks;

/** Makes finished Tasks; used by the other stand-ins. */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
