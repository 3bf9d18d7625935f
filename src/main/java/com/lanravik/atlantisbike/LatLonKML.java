/*
 * Serializable holder for one recorded track. It keeps a key, untyped lists of coordinates and GPS
 * timestamps, start and end date strings, summary strings for minutes, kms, cost, fuel and speed,
 * and integer currency and unit codes. The accessors read and write the fields directly, with no
 * checks.
 */
package com.lanravik.atlantisbike;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization writes every field, so the elements placed in both ArrayLists need to be
 * Serializable too, or writing the object throws NotSerializableException.
 */
public class LatLonKML implements Serializable {

    int key;
    /**
     * Raw ArrayLists, so element types are not checked. The constructor replaces these empty lists
     * with the caller's list objects by reference, not by copy.
     */
    ArrayList lstcoordenadaskey = new ArrayList();
    ArrayList fechagps = new ArrayList();
    String startDate;
    String endDate;

    /**
     * The "" and 0 defaults never last, because the constructor assigns every field, possibly with
     * null.
     */
    String minutes = "";
    String kms = "";
    String cost = "";
    String fuel = "";
    String vel = "";
    int currency = 0;
    int unit = 0;


    /**
     * Takes fechagps as its second list argument but assigns it last; the order of assignments has
     * no effect, since each one sets a different field.
     */
    public LatLonKML(int k, ArrayList lstcoordenadaskey, ArrayList fechagps, String startDate, String endDate,
    String minutes, String kms, String cost, String fuel,
    String vel, int currency, int unit) {

        key=k;
        this.lstcoordenadaskey = lstcoordenadaskey;
        this.startDate = startDate;
        this.endDate = endDate;
        this.minutes = minutes;
        this.kms = kms;
        this.cost = cost;
        this.fuel = fuel;
        this.vel = vel;
        this.currency = currency;
        this.unit = unit;
        this.fechagps = fechagps;
    }


    public int getkey() {
        return key;
    }

    public void setkey(int key) {
        this.key = key;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this object's data.
     */
    public ArrayList getlstcoordenadaskey() {
        return lstcoordenadaskey;
    }

    public void setlstcoordenadaskey(ArrayList lstcoordenadaskey) {
        this.lstcoordenadaskey = lstcoordenadaskey;
    }

    /**
     * Like getlstcoordenadaskey, returns the live list rather than a copy.
     */
    public ArrayList getfechagps() {
        return fechagps;
    }

    public void setfechagps(ArrayList fechagps) {
        this.fechagps = fechagps;
    }

    public String getstartDate() {
        return startDate;
    }

    public void setstartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getendDate() {
        return endDate;
    }

    public void setendDate(String endDate) {
        this.endDate = endDate;
    }

    public String getminutes() {
        return minutes;
    }

    public void setminutes(String minutes) {
        this.minutes = minutes;
    }

    public String getkms() {
        return kms;
    }

    public void setkms(String kms) {
        this.kms = kms;
    }

    public String getcost() {
        return cost;
    }

    public void setcost(String cost) {
        this.cost = cost;
    }

    public String getfuel() {
        return fuel;
    }

    public void setfuel(String fuel) {
        this.fuel = fuel;
    }

    public String getvel() {
        return vel;
    }

    public void setvel(String vel) {
        this.vel = vel;
    }

    /**
     * currency and unit are plain integer codes; nothing in this class interprets them.
     */
    public int getcurrency() {
        return currency;
    }

    public void setcurrency(int currency) {
        this.currency = currency;
    }

    public int getunit() {
        return unit;
    }

    public void setunit(int unit) {
        this.unit = unit;
    }

}
