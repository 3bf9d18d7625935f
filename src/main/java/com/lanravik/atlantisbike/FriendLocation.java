/*
 * Plain mutable holder that pairs a Friends entry with that friend's last reported position:
 * altitude, GPS fix, time, heading, latitude, longitude and speed. The constructor and setters
 * store values as given, with no range checks, and the getters return them unchanged.
 */
package com.lanravik.atlantisbike;

public class FriendLocation {
    Friends friend;
    int lastPosAltitude;
    int lastPosGpsFix;
    /**
     * The GPS time is kept as the raw string, with no parsing or format check.
     */
    String lastPosGpsTime;
    int lastPosHeading;
    /**
     * A float carries about seven significant digits. Near 41 degrees its step is 2^-18 ≈ 3.8e-6
     * degrees, which is about 0.4 m of latitude.
     */
    float lastPosLatitude;
    float lastPosLongitude;
    float lastPosSpeed;

    /**
     * Copies the arguments in the order shown. Three ints and three floats sit side by side, so
     * swapped positions compile without error. A null friend is accepted.
     */
    public FriendLocation (Friends friend, int LastPosAltitude, int LastPosGpsFix, String LastPosGpsTime, int LastPosHeading,
                           float LastPosLatitude, float LastPosLongitude, float LastPosSpeed) {
        this.friend = friend;
        this.lastPosAltitude = LastPosAltitude;
        this.lastPosGpsFix = LastPosGpsFix;
        this.lastPosGpsTime = LastPosGpsTime;
        this.lastPosHeading = LastPosHeading;
        this.lastPosLatitude = LastPosLatitude;
        this.lastPosLongitude = LastPosLongitude;
        this.lastPosSpeed = LastPosSpeed;
    }

    public Friends getfriend() {
        return friend;
    }

    public void setfriend(Friends friend) {
        this.friend = friend;
    }

    public int getLastPosAltitude() {
        return lastPosAltitude;
    }

    public void setLastPosAltitude(int lastPosAltitude) {
        this.lastPosAltitude = lastPosAltitude;
    }

    public int getLastPosGpsFix() {
        return lastPosGpsFix;
    }

    public void setLastPosGpsFix(int lastPosGpsFix) {
        this.lastPosGpsFix = lastPosGpsFix;
    }

    public String getLastPosGpsTime() {
        return lastPosGpsTime;
    }

    public void setLastPosGpsTime(String lastPosGpsTime) {
        this.lastPosGpsTime = lastPosGpsTime;
    }

    public int getLastPosHeading() {
        return lastPosHeading;
    }

    public void setLastPosHeading(int lastPosHeading) {
        this.lastPosHeading = lastPosHeading;
    }

    public float getLastPosLatitude() {
        return lastPosLatitude;
    }

    public void setLastPosLatitude(float lastPosLatitude) {
        this.lastPosLatitude = lastPosLatitude;
    }

    public float getLastPosLongitude() {
        return lastPosLongitude;
    }

    public void setLastPosLongitude(float lastPosLongitude) {
        this.lastPosLongitude = lastPosLongitude;
    }

    public float getLastPosSpeed() {
        return lastPosSpeed;
    }

    public void setLastPosSpeed(float lastPosSpeed) {
        this.lastPosSpeed = lastPosSpeed;
    }
}
