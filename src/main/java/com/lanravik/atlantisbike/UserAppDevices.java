/*
 * Plain data holder for one device record of the app user, with six fields that are set together
 * by the full constructor or one at a time through setters after the empty constructor; no method
 * does more than read or write a single field.
 */
package com.lanravik.atlantisbike;

public class UserAppDevices {

	String deviceDesc;
	String deviceToken;
	int idIdioma;
	int platformId;
	boolean pushReception;
	int userAppDeviceId;


	/**
	 * pushReception comes in as a Boolean object and is unboxed into the primitive field, so
	 * passing null throws NullPointerException.
	 */
	public UserAppDevices(String deviceDesc, String deviceToken, int idIdioma,
    int platformId,Boolean pushReception, int userAppDeviceId) {

		this.deviceDesc=deviceDesc;
		this.deviceToken=deviceToken;
		this.idIdioma=idIdioma;
		this.platformId=platformId;
		this.pushReception=pushReception;
		this.userAppDeviceId=userAppDeviceId;
	}

	/**
	 * Leaves the strings null, the ints zero and pushReception false until the setters fill them.
	 */
	public UserAppDevices() {
	}


	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public int getIdIdioma() {
		return idIdioma;
	}

	public void setIdIdioma(int idIdioma) {
		this.idIdioma = idIdioma;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public boolean isPushReception() {
		return pushReception;
	}

	public void setPushReception(boolean pushReception) {
		this.pushReception = pushReception;
	}


	public int getUserAppDeviceId() {
		return userAppDeviceId;
	}

	public void setUserAppDeviceId(int userAppDeviceId) {
		this.userAppDeviceId = userAppDeviceId;
	}




}
