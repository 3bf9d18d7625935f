/*
 * Holds one tracked device's identity (name, type id, IMEI, MSISDN, communication type), its last
 * reported position (altitude, GPS fix, GPS time, heading, latitude, longitude, speed) and its
 * status readings (odometer, motion status, battery, supply voltage and when it was updated), plus
 * Marca and Model. Values come in through the bulk-assignment method or the single setters and go
 * out through the getters, with no conversion, validation or derived values on the way. The fields
 * are package-private, so classes in this package can also read and write them directly.
 */
package com.lanravik.atlantisbike;

public class Device {

    String deviceName;
    int deviceTypeId;
    String imei;
    int lastPosAltitude ;
    int lastPosGpsFix;
    /**
     * Kept as the raw string it was given; nothing here parses it or handles time zones, and the
     * same holds for VoltageUpdateTime.
     */
    String lastPosGpsTime;
    int lastPosHeading;
    /**
     * Latitude, longitude and speed are floats, while altitude and heading are ints, so fractional
     * altitudes or headings cannot be stored here.
     */
    float lastPosLatitude;
    float lastPosLongitude;
    float lastPosSpeed ;
    String msisdn;
    int comType;
    int odom;
    int MotionStatus;
    double Battery;
    int SupplyVoltage;
    String VoltageUpdateTime;
    /**
     * Marca and Model are filled only by their own setters; the bulk-assignment method leaves them
     * untouched, so they are null on a fresh instance.
     */
    String Marca;
    String Model;

    /**
     * With its void return type this is an ordinary method, not a constructor; new Device() uses
     * the implicit no-argument constructor, and calling this method changes nothing.
     */
    public void Device(){

    }
    /**
     * Also an ordinary method, called on an existing instance: it copies each of its 17 arguments
     * into the field of the same name, nulls included, and returns nothing.
     */
    public void Device(String deviceName, int deviceTypeId, String imei, int lastPosAltitude, int lastPosGpsFix, String lastPosGpsTime, int lastPosHeading, float lastPosLatitude, float lastPosLongitude, float lastPosSpeed, String msisdn, int comType, int odom, int MotionStatus, double Battery, int SupplyVoltage, String VoltageUpdateTime) {
        this.deviceName = deviceName;
        this.deviceTypeId = deviceTypeId;
        this.imei = imei;
        this.lastPosAltitude = lastPosAltitude;
        this.lastPosGpsFix = lastPosGpsFix;
        this.lastPosGpsTime = lastPosGpsTime;
        this.lastPosHeading = lastPosHeading;
        this.lastPosLatitude = lastPosLatitude;
        this.lastPosLongitude = lastPosLongitude;
        this.lastPosSpeed = lastPosSpeed;
        this.msisdn = msisdn;
        this.comType=comType;
        this.odom = odom;
        this.MotionStatus = MotionStatus;
        this.Battery = Battery;
        this.SupplyVoltage = SupplyVoltage;
        this.VoltageUpdateTime = VoltageUpdateTime;
    }

    public String getVoltageUpdateTime() {
        return VoltageUpdateTime;
    }

    public void setVoltageUpdateTime(String voltageUpdateTime) {
        // The capitalised fields are assigned without this. because the lower-case parameter name
        // does not shadow them.
        VoltageUpdateTime = voltageUpdateTime;
    }

    public int getSupplyVoltage() {
        return SupplyVoltage;
    }

    public void setSupplyVoltage(int supplyVoltage) {
        SupplyVoltage = supplyVoltage;
    }

    public double getBattery() {
        return Battery;
    }

    public void setBattery(double battery) {
        Battery = battery;
    }

    public int getMotionStatus() {
        return MotionStatus;
    }

    public void setMotionStatus(int motionStatus) {
        MotionStatus = motionStatus;
    }

    public int getcomType() {
        return comType;
    }

    public void setcomType(int comType) {
        this.comType = comType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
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

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getMarca() {
        return Marca;
    }

    public void setMarca(String marca) {
        Marca = marca;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public int getOdom() {
        return odom;
    }

    public void setOdom(int odom) {
        this.odom = odom;
    }
}
