/*
 * Holds one friend entry: an alias, a numeric profile id, a location-sharing flag and a short info
 * text. The constructor sets all four, and each one can be read or replaced through a getter and
 * setter pair.
 */
package com.lanravik.atlantisbike;

public class ProfileFriend {
	/**
	 * The fields have package access, so other classes in this package can read or change them
	 * directly without the accessors.
	 */
	String Alias;
	int idProfile;
    boolean ShareLocationEnabled;
    String ShortProfileInfo;
 
    public ProfileFriend(String Alias, int idProfile, boolean ShareLocationEnabled, String ShortProfileInfo) {
        this.Alias = Alias;
        this.idProfile = idProfile;
        this.ShareLocationEnabled = ShareLocationEnabled;
        this.ShortProfileInfo = ShortProfileInfo;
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
    
    public boolean getShareLocationEnabled() {
        return this.ShareLocationEnabled;
    }
 
    public void setShareLocationEnabled(boolean ShareLocationEnabled) {
        this.ShareLocationEnabled = ShareLocationEnabled;
    }
    
    public String getShortProfileInfo() {
        return this.ShortProfileInfo;
    }
 
    public void setShortProfileInfo(String ShortProfileInfo) {
        this.ShortProfileInfo = ShortProfileInfo;
    }
}
