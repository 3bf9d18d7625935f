/*
 * Holds one trip's figures as text (day, time interval, minutes, gas and money cost, kilometres,
 * velocity, start and end times) plus optional start and end TripPosition objects. These are
 * filled either through one of several constructors or through setters. Every figure is kept as a
 * String, so callers format and parse values themselves; two constructors take velocity as a
 * Double and turn it into text on construction.
 */
package com.lanravik.atlantisbike;

import java.io.Serializable;

/**
 * Serializable, so a Trip can be passed whole as serialized data; with positions set, serializing
 * also needs TripPosition to be serializable, or Java throws NotSerializableException.
 */
public class Trip  implements Serializable {
    private String day;
    private String timeInterval;
    private String minutes;
    private String gasCost;
    private String kmsTraveled;
    private String moneyCost;

    private String velocity;
    private TripPosition startPosition ;
    private TripPosition endPosition ;

    public String getVelocity() {
        return velocity;
    }

    public void setVelocity(String velocity) {
        this.velocity = velocity;
    }

    public TripPosition getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(TripPosition start_position) {
        this.startPosition = start_position;
    }

    public TripPosition getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(TripPosition end_position) {
        this.endPosition = end_position;
    }

    /**
     * Leaves every field null until the setters fill it.
     */
    public Trip () {}

    public Trip (String minutes, String gasCost, String kmsTraveled, String moneyCost,
                 Double velocity, TripPosition start_position, TripPosition end_position) {
        this.minutes = minutes;
        this.gasCost = gasCost;
        this.kmsTraveled = kmsTraveled;
        this.moneyCost = moneyCost;
        this.startPosition = start_position;
        this.endPosition = end_position;
        // String.valueOf turns 12.5 into "12.5"; a null Double becomes the text "null" instead of
        // a null field.
        this.velocity = String.valueOf(velocity);


    }

    /**
     * Leaves velocity, both positions, timeStart and timeEnd null.
     */
    public Trip(String day, String timeInterval, String startLatitude, String endLatitude,String minutes, String gasCost, String kmsTraveled, String moneyCost) {
        this.day = day;
        this.timeInterval = timeInterval;
        this.minutes = minutes;
        this.gasCost = gasCost;
        this.kmsTraveled = kmsTraveled;
        this.moneyCost = moneyCost;
    }
    /**
     * Stores the start and end times in their own fields, next to the day and the cost and
     * distance figures.
     */
    public Trip(String day,String timeStart, String timeEnd, String startLatitude, String endLatitude,String minutes, String gasCost, String kmsTraveled, String moneyCost) {
        this.day = day;
        this.timeInterval = timeInterval;
        this.minutes = minutes;
        this.gasCost = gasCost;
        this.kmsTraveled = kmsTraveled;
        this.moneyCost = moneyCost;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;

    }

    /**
     * Same as the constructor with positions, minus the positions, which stay null; velocity is
     * turned into text the same way.
     */
    public Trip(String minutes, String gasCost, String kmsTraveled, String moneyCost, Double velocity) {
        this.minutes = minutes;
        this.gasCost = gasCost;
        this.kmsTraveled = kmsTraveled;
        this.moneyCost = moneyCost;
        this.velocity = String.valueOf(velocity);
    }

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * Declared after the constructors that set them; Java creates fields before any constructor
     * body runs, so their place in the class has no effect.
     */
    private String timeStart;
    private String timeEnd;

    public String getDay() {
        return day;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getGasCost() {
        return gasCost;
    }

    public String getKmsTraveled() {
        return kmsTraveled;
    }

    public String getMoneyCost() {
        return moneyCost;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setTimeInterval(String time_interval) {
        this.timeInterval = time_interval;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public void setGasCost(String gas_cost) {
        this.gasCost = gas_cost;
    }

    public void setKmsTraveled(String kms_traveled) {
        this.kmsTraveled = kms_traveled;
    }

    public void setMoneyCost(String money_cost) {
        this.moneyCost = money_cost;
    }
}
