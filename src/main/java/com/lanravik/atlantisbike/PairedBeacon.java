/*
 * Tracks the state of one paired Bluetooth LE beacon: its name and address, whether it is
 * connected, and when and where it was last seen. It also keeps the GATT connection, the services
 * it found, the alarm and button services, and the disconnection timeout owned by the background
 * service. Callers read and change this state only through the getters and setters, plus the
 * public connectTried flag.
 */
package com.lanravik.atlantisbike;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.location.Location;

import java.util.List;

public class PairedBeacon {
    private String name;
    private BluetoothBackgroundService.DisconnectionTimeout timoutDisc;
    private String address;
    private Boolean connected;
    private Long lastSeen;
    private double lastDistance;
    private Location lastLocation;
    public Boolean connectTried;
    /**
     * Defaults to the hash of the address, so notices for the same beacon reuse one id; two
     * addresses with equal hashes would share an id.
     */
    private int notificationId;
    private BluetoothGatt gatt;
    /**
     * gatt, services and timoutDisc start null until a setter provides them, while the boxed flags
     * and lastSeen start non-null.
     */
    private List<BluetoothGattService> services;
    private BluetoothGattService gattServiceAlarm;
    private Boolean HasAlarm;
    private Boolean buttonService;
    private Boolean ringEnabled;
    private BluetoothGattService gattServiceButton;



    /**
     * Defaults are set first, then name and address are overwritten by the arguments, so "Casco"
     * never survives construction. A null address throws NullPointerException at hashCode.
     */
    public PairedBeacon(String add, String n)
    {
        connected = false;
        name = "Casco";
        address = "";
        lastSeen = 0L;
        lastDistance = 0.0;
        lastLocation = null;
        connectTried = false;
        notificationId = 1;
        gattServiceAlarm = null;
        gattServiceButton = null;
        HasAlarm = false;
        buttonService = false;
        ringEnabled = false;
        address = add;
        name = n;
        // Computed only here, so setAddress later leaves the id tied to the original address.
        notificationId = address.hashCode();
    }

    public Boolean getRingEnabled() {
        return ringEnabled;
    }

    public void setRingEnabled(Boolean ringEnabled) {
        this.ringEnabled = ringEnabled;
    }

    public BluetoothGattService getGattServiceButton() {
        return gattServiceButton;
    }

    public void setGattServiceButton(BluetoothGattService gattServiceButton) {
        this.gattServiceButton = gattServiceButton;
    }

    public Boolean getButtonService() {
        return buttonService;
    }

    public void setButtonService(Boolean buttonService) {
        this.buttonService = buttonService;
    }

    /**
     * Returns whatever was last set, or null if nothing was.
     */
    public BluetoothBackgroundService.DisconnectionTimeout getTimeout()
    {
        return timoutDisc;
    }

    public void setTimeout(BluetoothBackgroundService.DisconnectionTimeout t)
    {
        timoutDisc = t;
    }

    public Boolean getHasAlarm() {
        return HasAlarm;
    }

    public void setHasAlarm(Boolean b) {
        this.HasAlarm = b;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    public void setServices(List<BluetoothGattService> services) {
        this.services = services;
    }

    public BluetoothGattService getGattServiceAlarm() {
        return gattServiceAlarm;
    }

    public void setGattServiceAlarm(BluetoothGattService g) {
        this.gattServiceAlarm = g;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public double getLastDistance() {
        return lastDistance;
    }

    public void setLastDistance(double lastDistance) {
        this.lastDistance = lastDistance;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Does not update notificationId.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
