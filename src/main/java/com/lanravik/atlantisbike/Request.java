/*
 * Holds one request entry: the alias and profile id it concerns, a request date kept as text, and
 * an int state. The constructor sets all four, and each has a getter and setter.
 */
package com.lanravik.atlantisbike;

public class Request {
	String Alias;
	int idProfile;
    /**
     * The date is stored as text and is never parsed here, so its format is up to the caller.
     */
    String RequestDate;
    /**
     * State is a plain int, and this class does not check which values are allowed.
     */
    int State;
 
    public Request(String Alias, int idProfile, String RequestDate, int State) {
        this.Alias = Alias;
        this.idProfile = idProfile;
        this.RequestDate = RequestDate;
        this.State = State;
    }
 
    public String getAlias() {
        return this.Alias;
    }
 
    public void setAlias(String Alias) {
        this.Alias = Alias;
    }
 
    public int getidProfile() {
        return this.idProfile;
    }
 
    public void setidProfile(int idProfile) {
        this.idProfile = idProfile;
    }
 
    public String getRequestDate() {
        return this.RequestDate;
    }
 
    public void setRequestDate(String RequestDate) {
        this.RequestDate = RequestDate;
    }

 
    public int getState() {
        return this.State;
    }
 
    public void setState(int State) {
        this.State = State;
    }
}
