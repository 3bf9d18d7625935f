/*
 * Stand-in for the Firebase class com.google.firebase.database.FirebaseDatabase, written for this
 * project because the real one needs Google Play services on a device. The app only declares a
 * field of this type and never calls it, so there are no members.
 */
package com.google.firebase.database;

public final class FirebaseDatabase {
    private FirebaseDatabase() {
    }
}
