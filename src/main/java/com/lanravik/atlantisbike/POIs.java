/*
 * Holds one point of interest for the map: its name, text, coordinates, icon, and image, blog and
 * video links, plus the map Marker it is drawn with. Strings start empty and numbers start at
 * zero, so the getters return no null until a setter passes one in. The marker is a public field
 * with no accessor and stays null until assigned.
 */
package com.lanravik.atlantisbike;

import com.google.android.gms.maps.model.Marker;

public class POIs implements java.io.Serializable {

	private String blogURL = "";
	private int idPoi = 0;
	private String infoTxt = "";
	private String imageURL = "";
	private int idIcon = 0;
	private String nameIcon = "";
	private String urlIcon = "";
	private double latitude = 0;
	private double longitude = 0;
	private String namePOI = "";
	public transient Marker marker;
	private String videoPOI = "";
	
	public String getBlogURL() {
		return blogURL;
	}
	public void setBlogURL(String blogURL) {
		this.blogURL = blogURL;
	}
	public int getIdPoi() {
		return idPoi;
	}
	public void setIdPoi(int idPoi) {
		this.idPoi = idPoi;
	}
	public String getInfoTxt() {
		return infoTxt;
	}
	public void setInfoTxt(String infoTxt) {
		this.infoTxt = infoTxt;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public int getIdIcon() {
		return idIcon;
	}
	public void setIdIcon(int idIcon) {
		this.idIcon = idIcon;
	}
	public String getNameIcon() {
		return nameIcon;
	}
	public void setNameIcon(String nameIcon) {
		this.nameIcon = nameIcon;
	}
	public String getUrlIcon() {
		return urlIcon;
	}
	public void setUrlIcon(String urlIcon) {
		this.urlIcon = urlIcon;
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
	public String getNamePOI() {
		return namePOI;
	}
	public void setNamePOI(String namePOI) {
		this.namePOI = namePOI;
	}
	public String getVideoPOI() {
		return videoPOI;
	}
	public void setVideoPOI(String videoPOI) {
		this.videoPOI = videoPOI;
	}
	
}
