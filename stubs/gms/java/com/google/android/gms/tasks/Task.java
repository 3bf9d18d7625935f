/*
 * Stand-in for the Google Play services class com.google.android.gms.tasks.Task, written for this
 * project because the real one needs Google Play services on a device.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * An already finished task (made by {@link Tasks}). As with the real one, success listeners are
 * called on the main thread: each is posted to the main looper, never run inside
 * addOnSuccessListener. A failed task never calls them.
 */
public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
