/*
 * Holds one operator's APN settings: state, operator name, APN name, credentials, a custom-APN
 * flag and an id, with plain getters and setters.
 */
package com.lanravik.atlantisbike;

public class Operador {
	String stateApn;
	String operatorName;
	String apnName;
	String userName;
	String password;
	int isCustomApn;
	int idApn;

	/**
	 * The last two int arguments are easy to swap: idcApn goes to isCustomApn and idapn goes to
	 * idApn.
	 */
	public Operador (String stApn, String opName, String apnnme, String user, String pass, int idcApn, int idapn){
		stateApn = stApn;
		operatorName = opName;
		apnName = apnnme;
		userName = user;
		password = pass;
		isCustomApn = idcApn;
		idApn = idapn;
	}

	public int getidApn (){
		return idApn;
	}
	
	public void setidApn (int id){
		idApn = id;
	}

	public String getstateApn (){
		return stateApn;
	}
	
	public void setstateApn (String state){
		stateApn = state;
	}
	
	public String getoperatorName (){
		return operatorName;
	}
	
	public void setoperatorName (String opname){
		operatorName = opname;
	}

	public String getapnName (){
		return apnName;
	}
	
	public void setapnName (String apn){
		apnName = apn;
	}
	
	public String getuserName (){
		return userName;
	}
	
	public void setuserName (String name){
		userName = name;
	}
	
	public String getpassword (){
		return password;
	}
	
	public void setpassword (String pas){
		password = pas;
	}	
	
	public int getisCustomApn (){
		return isCustomApn;
	}
	
	public void setisCustomApn (int is){
		isCustomApn = is;
	}
	

}
