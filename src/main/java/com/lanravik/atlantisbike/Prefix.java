/*
 * Holds one country dialling-prefix record: an id, the state name, two- and three-letter ISO codes
 * and the phone prefix. It offers plain getters and setters.
 */
package com.lanravik.atlantisbike;

public class Prefix {
	
	int idPrefix;
	String nameState;
	String iso2;
	String iso3;
	String phone;
	
	/**
	 * The id is stored as idPrefix, and name is stored as nameState.
	 */
	public Prefix (int Id, String name, String iso2, String iso3, String phone){
		idPrefix = Id;
		nameState = name;
		this.iso2 = iso2;
		this.iso3 = iso3;
		this.phone = phone;
	}
	
	public int getidPrefix (){
		return idPrefix;
	}
	
	public void setidPrefix (int id){
		idPrefix = id;
	}

	public String getnameState (){
		return nameState;
	}
	
	public void setnameState (String name){
		nameState = name;
	}

	public String getiso2 (){
		return iso2;
	}
	
	public void setiso2 (String iso2){
		this.iso2 = iso2;
	}
	
	public String getiso3 (){
		return iso3;
	}
	
	public void setiso3 (String iso3){
		this.iso3 = iso3;
	}

	public String getphone (){
		return phone;
	}
	
	public void setphone (String phon){
		phone = phon;
	}
}
