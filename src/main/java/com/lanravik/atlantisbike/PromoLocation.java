/*
 * Pairs a PromoDetails with a last known position: altitude, fix value, a time string, heading,
 * latitude, longitude and speed. The constructor fills every field, and each field has a getter
 * and setter. Nothing here computes or checks the values, so callers must supply them already in
 * their final units and form.
 */
package com.lanravik.atlantisbike;

public class PromoLocation {
	/**
	 * The constructor and setter store the reference they are given, so later changes made through
	 * that PromoDetails object are visible through getpromoD.
	 */
	PromoDetails promoD;
	int lastPosAltitude;
	int lastPosGpsFix;
    /**
     * The time is kept as text and is never parsed here, so its format is whatever the caller
     * supplies.
     */
    String lastPosGpsTime;
    int lastPosHeading;
    /**
     * A float keeps about seven significant digits. A coordinate such as 41.387917 is therefore
     * held to roughly five decimal places.
     */
    float lastPosLatitude;
    float lastPosLongitude;
    float lastPosSpeed;

    
    /**
     * Latitude, longitude and speed are three adjacent floats, so passing them in the wrong order
     * compiles without any warning.
     */
    public PromoLocation(PromoDetails promoD, int lastPosAltitude, int lastPosGpsFix,
			String lastPosGpsTime, int lastPosHeading, float lastPosLatitude, float lastPosLongitude,
			float lastPosSpeed) {
		// This calls Object's constructor, which does nothing more.
		super();
		this.promoD = promoD;
		this.lastPosAltitude = lastPosAltitude;
		this.lastPosGpsFix = lastPosGpsFix;
		this.lastPosGpsTime = lastPosGpsTime;
		this.lastPosHeading = lastPosHeading;
		this.lastPosLatitude = lastPosLatitude;
		this.lastPosLongitude = lastPosLongitude;
		this.lastPosSpeed = lastPosSpeed;
	}
    
    public PromoDetails getpromoD() {
        return this.promoD;
    }
 
    public void setpromoD(PromoDetails promoD) {
        this.promoD = promoD;
    }

 
    public int getLastPosAltitude() {
        return this.lastPosAltitude;
    }
 
    public void setLastPosAltitude(int lastPosAltitude) {
        this.lastPosAltitude = lastPosAltitude;
    }
    
    public int getLastPosGpsFix() {
        return this.lastPosGpsFix;
    }
 
    public void setLastPosGpsFix(int lastPosGpsFix) {
        this.lastPosGpsFix = lastPosGpsFix;
    }
    
    public String getLastPosGpsTime() {
        return this.lastPosGpsTime;
    }
 
    public void setLastPosGpsTime(String lastPosGpsTime) {
        this.lastPosGpsTime = lastPosGpsTime;
    }

    public int getLastPosHeading() {
        return this.lastPosHeading;
    }
 
    public void setLastPosHeading(int lastPosHeading) {
        this.lastPosHeading = lastPosHeading;
    }

    public float getLastPosLatitude() {
        return this.lastPosLatitude;
    }
 
    public void setLastPosLatitude(float lastPosLatitude) {
        this.lastPosLatitude = lastPosLatitude;
    }

    public float getLastPosLongitude() {
        return this.lastPosLongitude;
    }
 
    public void setLastPosLongitude(float lastPosLongitude) {
        this.lastPosLongitude = lastPosLongitude;
    }

    public float getLastPosSpeed() {
        return this.lastPosSpeed;
    }
 
    public void setLastPosSpeed(float lastPosSpeed) {
        this.lastPosSpeed = lastPosSpeed;
    }
}
