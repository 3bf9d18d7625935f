/*
 * Stand-in for the Firebase interface com.google.firebase.iid.InstanceIdResult, written for this
 * project because the real one needs Google Play services on a device.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
