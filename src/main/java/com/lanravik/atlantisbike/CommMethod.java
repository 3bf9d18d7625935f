/*
 * Holds five integer communication settings and a "not ask again" flag as plain mutable fields,
 * each read and written through its own getter and setter with no range checks. The no-argument
 * constructor starts every integer at 1 and the flag at false. The full constructor copies its
 * arguments in declaration order and passes the boolean straight into notAskAgain. The fields are
 * package-private, so classes in this package can skip the accessors.
 */
package com.lanravik.atlantisbike;

public class CommMethod {

	int comType;
	boolean notAskAgain;
	int positionRequest;
	int digitalOutputs;
	int emergencyTrack;
	int otherConfigs;

	public CommMethod() {
		comType = 1;
		notAskAgain = false;
		positionRequest = 1;
		digitalOutputs = 1;
		emergencyTrack = 1;
		otherConfigs = 1;
	}

	public CommMethod(int _comType,boolean _ask, int _positionRequest, int _digitalOutputs,
			int _emergencyTrack, int _otherConfigs){
		comType=_comType;
		notAskAgain = _ask;
		positionRequest = _positionRequest;
		digitalOutputs = _digitalOutputs;
		emergencyTrack = _emergencyTrack;
		otherConfigs = _otherConfigs;
	}

	public int getComType(){
		return comType;
	}

	public void setComType(int newValue){
		comType = newValue;
	}

	public boolean getNotAskAgain ()
	{
		return notAskAgain;
	}
	
	public void setNotAskAgain (boolean newValue)
	{
		notAskAgain = newValue;
	}
	
	public int getPositionRequest(){
		return positionRequest;
	}

	public void setPositionRequest(int newValue){
		positionRequest = newValue;
	}

	public int getDigitalOutputs(){
		return digitalOutputs;
	}

	public void setDigitalOutputs(int newValue){
		digitalOutputs = newValue;
	}

	public int getEmergencyTrack(){
		return emergencyTrack;
	}

	public void setEmergencyTrack(int newValue){
		emergencyTrack = newValue;
	}

	public int getOtherConfigs() {
		return otherConfigs;
	}

	public void setOtherConfigs(int otherConfigs) {
		this.otherConfigs = otherConfigs;
	}




}
