package com.lanravik.atlantisbike;

import java.io.Serializable;

/**
 * Start or end position of a trip: coordinates, the "|"-separated address, the GPS time as
 * yyyyMMddHHmmss and the GPS fix flag (0 means the position is not valid). Serializable because
 * it travels inside a Trip passed through Intent extras.
 */
public class TripPosition implements Serializable {

    private double latitude = 0;
    private double longitude = 0;
    private String address = "";
    private String gpsTime = "";
    private int posValida = 0;

    public TripPosition() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public int getPosValida() {
        return posValida;
    }

    public void setPosValida(int posValida) {
        this.posValida = posValida;
    }
}
