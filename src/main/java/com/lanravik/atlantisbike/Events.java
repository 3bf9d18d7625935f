/*
 * Holds one reported event from a device: its code, altitude, GPS fix, GPS time string, heading,
 * latitude, longitude, speed, odometer and a kms value. Every field has an initial value (zeros
 * and an empty time string), so a default-built instance has no null fields. EventsArrayAdapter
 * reads gpsTime, latitude, longitude and gpsFix straight from the fields when a row is clicked.
 */
package com.lanravik.atlantisbike;

import java.io.Serializable;

public class Events implements Serializable{
    int eventCode=0;
    int altitude=0;
    int gpsFix=0;
    String gpsTime="";
    int heading=0;
    float latitude=0;
    float longitude=0;
    /**
     * Speed and odometer are doubles, while latitude, longitude and kms are floats.
     */
    double speed=0;
    double odometer= 0;
    /**
     * Set by neither constructor; only setKms gives it a value other than 0.
     */
    float kms = 0;

    public Events(){

    }
    /**
     * Leaves odometer and kms at 0; the nine-argument form is the one that takes an odometer
     * reading.
     */
    public Events(int eventCode, int altitude, int gpsFix, String gpsTime
            , int heading, float latitude, float longitude, double speed) {
        this.eventCode = eventCode;
        this.altitude = altitude;
        this.gpsFix = gpsFix;
        this.gpsTime = gpsTime;
        this.heading = heading;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }
    /**
     * Same as the eight-argument form, plus the odometer reading.
     */
    public Events(int eventCode, int altitude, int gpsFix, String gpsTime
            , int heading, float latitude, float longitude, double speed, double odometer) {
        this.eventCode = eventCode;
        this.altitude = altitude;
        this.gpsFix = gpsFix;
        this.gpsTime = gpsTime;
        this.heading = heading;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.odometer = odometer
        ;
    }

    public int getEventCode() {
        return eventCode;
    }
    public float getKms() {
        return kms;
    }

    public void setKms(float kms) {
        this.kms = kms;
    }
    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public int getGpsFix() {
        return gpsFix;
    }

    public void setGpsFix(int gpsFix) {
        this.gpsFix = gpsFix;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
