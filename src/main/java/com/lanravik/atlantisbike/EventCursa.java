/*
 * Describes one event as a serializable value object: its ids, type and type code, name and info
 * text, publication and start/end dates kept as strings, track, legal-text link, company, logo,
 * registration flag and code, a location-share flag, an icon URL and a list of POIs. It only
 * stores and returns values through plain getters and setters, with no checks or derived fields.
 * Because it implements Serializable, Java serialization writes the POIs list with the rest, so
 * every element in it must be serializable too.
 */
package com.lanravik.atlantisbike;

import java.io.Serializable;
import java.util.ArrayList;

public class EventCursa implements Serializable {
    int idEvent;
    String nameEvent;
    int idTypeEvent;
    int idTypeCode;
    String infoEvent;
    String startPublicationDate;
    String endPublicationDate;
    String startDate;
    String endDate;
    String track;
    String urlLegalText;
    int companyId;
    String logoEvent;
    int RegisterEvent;
    String CodeRegister;
    /**
     * Starts at 0 and is not among the constructor's arguments, so only setLocationShare changes
     * it.
     */
    int locationShare = 0;
    String iconUrl = "";

    /**
     * The field has the same name as its element type; Java resolves the two separately, so POIs
     * in an expression here means this list. It starts empty, so getPOIs returns an empty list
     * rather than null unless setPOIs is given null.
     */
    ArrayList<POIs> POIs = new ArrayList<POIs>();

    public EventCursa(){

    }
    /**
     * Assigns each of the 15 arguments to its field, with registerEvent going to RegisterEvent;
     * locationShare, iconUrl and POIs keep their initial values.
     */
    public EventCursa(int idEvent, String nameEvent, int idTypeEvent, int idTypeCode, String infoEvent, String startPublicationDate, String endPublicationDate, String startDate, String endDate, String track, String urlLegalText, int companyId, String logoEvent, int registerEvent, String CodeRegister) {
        this.idEvent = idEvent;
        this.nameEvent = nameEvent;
        this.idTypeEvent = idTypeEvent;
        this.idTypeCode = idTypeCode;
        this.infoEvent = infoEvent;
        this.startPublicationDate = startPublicationDate;
        this.endPublicationDate = endPublicationDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.track = track;
        this.urlLegalText = urlLegalText;
        this.companyId = companyId;
        this.logoEvent = logoEvent;
        this.RegisterEvent = registerEvent;
        this.CodeRegister = CodeRegister;
    }

    public int getidEvent() {
        return idEvent;
    }

    public void setidEvent(int idEvent) {
        this.idEvent = idEvent;
    }

    public String getnameEvent() {
        return nameEvent;
    }

    public void setnameEvent(String nameEvent) {
        this.nameEvent = nameEvent;
    }

    public int getidTypeEvent() {
        return idTypeEvent;
    }

    public void setidTypeEvent(int idTypeEvent) {
        this.idTypeEvent = idTypeEvent;
    }

    public int getidTypeCode() {
        return idTypeCode;
    }

    public void setidTypeCode(int idTypeCode) {
        this.idTypeCode = idTypeCode;
    }

    public String getinfoEvent() {
        return infoEvent;
    }

    public void setinfoEvent(String infoEvent) {
        this.infoEvent = infoEvent;
    }

    public String getstartPublicationDate() {
        return startPublicationDate;
    }

    public void setstartPublicationDate(String startPublicationDate) {
        this.startPublicationDate = startPublicationDate;
    }

    public String getendPublicationDate() {
        return endPublicationDate;
    }

    public void setendPublicationDate(String endPublicationDate) {
        this.endPublicationDate = endPublicationDate;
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

    public String gettrack() {
        return track;
    }

    public void settrack(String track) {
        this.track = track;
    }

    public String geturlLegalText() {
        return urlLegalText;
    }

    public void seturlLegalText(String urlLegalText) {
        this.urlLegalText = urlLegalText;
    }

    public int getcompanyId() {
        return companyId;
    }

    public void setcompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getlogoEvent() {
        return logoEvent;
    }

    public void setlogoEvent(String logoEvent) {
        this.logoEvent = logoEvent;
    }

    public int getRegisterEvent() {
        return RegisterEvent;
    }

    public void setRegisterEvent(int registerEvent) {
        RegisterEvent = registerEvent;
    }

    public String getCodeRegister() {
        return CodeRegister;
    }

    public void setCodeRegister(String codeRegister) {
        CodeRegister = codeRegister;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this event's POIs.
     */
    public ArrayList<POIs> getPOIs() {
        return POIs;
    }

    /**
     * Replaces the list reference, so later changes to the caller's list show up here too.
     */
    public void setPOIs(ArrayList<POIs> POIs) {
        this.POIs = POIs;
    }

    public int getLocationShare() {
        return locationShare;
    }

    public void setLocationShare(int locationShare) {
        this.locationShare = locationShare;
    }
}
