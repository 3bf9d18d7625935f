/*
 * Turns a numeric device-type code into the literal command text that a tracker of that type
 * accepts, one static builder per feature. Each builder first maps the code to a DeviceType
 * through getDeviceType, then switches on that constant and fills a fixed template with
 * String.format. Most builders return the literal "UNSUPPORTED" when no template exists for the
 * type, so callers must check for that string before sending. No builder keeps state, and no call
 * depends on another, so they can be called in any order.
 */
package com.lanravik.atlantisbike;

/**
 * Holds only static methods and the nested enum, and is never used through an instance.
 */
public class ATLProtocol {

    /**
     * The number passed to each constant is the integer code that callers send in as deviceType.
     * VT10, OPENAPP and PROMO have codes but no builder case, so for those types every builder
     * that switches on the type reaches its default branch.
     */
    public enum DeviceType {
        VT10(13),
        GMT100 (39),
        GMT200 (45),  
        CONCOX  (54),  
        OPENAPP  (56),
        PROMO  (59),
        ATL100(82),
        UNSUPPORTED (9999);

        /**
         * Stored by the constructor, but getDeviceType does not read it, so the code-to-constant
         * mapping exists twice and both places must be updated together.
         */
        private final int deviceTypeID;
        DeviceType( int deviceTypeID) {
            this.deviceTypeID = deviceTypeID;
        }
    }

    /**
     * Maps a raw code to its constant through a hard-coded switch that repeats the enum's numbers,
     * for example 54 gives CONCOX. Any code not listed, including 0 and negative values, gives
     * UNSUPPORTED rather than null, so the callers' enum switches never see null.
     */
    public static DeviceType getDeviceType( int deviceTypeID ) {
        DeviceType out;
        switch (deviceTypeID) {
            case 39:
                out = DeviceType.GMT100;
                break;
            case 45:
                out = DeviceType.GMT200;
                break;
            case 82:
                out = DeviceType.ATL100;
                break;
            case 54:
                out = DeviceType.CONCOX;
                break;
            case 13:
                out = DeviceType.VT10;
                break;
            case 56:
                out = DeviceType.OPENAPP;
                break;
            case 59:
                out = DeviceType.PROMO;
                break;
            default:
                out = DeviceType.UNSUPPORTED;
                break;
        }
        return out;
    }

    /**
     * Builds the position request for the four types that have one. Code 82, for example, gives
     * "GETPOSITION?", and code 13 (VT10) falls through to "UNSUPPORTED".
     */
    public static String getLocateDeviceCommand(int deviceType){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = "AT+GTRTO=gmt100,1,,,,,,FFFF$";
                break;
            case GMT200:
                out = "AT+GTRTO=gmt200,1,,,,,,FFFF$";
                break;
            case ATL100:
                out = "GETPOSITION?";
                break;
            case CONCOX:
                out = "WHERE#";
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Gives a second locate command for CONCOX only.
     */
    public static String getLocateDeviceCommand2(int deviceType){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                out = "GPSON,5#";
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Puts the seconds value into the type's template unchanged, so 30 for a CONCOX code gives
     * "MILEAGE,ON,30#". The value is not range-checked, and a negative number is written with its
     * minus sign.
     */
    public static String getLowRegisterCommand(int deviceType, int seconds){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTCFG=%1$s,,,1,%2$s,,,,,,,,,,,,,,,,,FFFF$","gmt100",seconds);
                break;
            case GMT200:
                out = String.format("AT+GTCFG=%1$s,,,1,%2$s,,,,,,,,,,,,,,,,,FFFF$","gmt200",seconds);
                break;
            case ATL100:
                out = String.format("SETMILEAGE,%1$s#", seconds);
                break;
            case CONCOX:
                out = String.format("MILEAGE,ON,%1$s#", seconds);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Produces the same text as the CONCOX branch of getLowRegisterCommand but rejects every other
     * type.
     */
    public static String getLowRegisterCommandConc(int deviceType, int seconds){
        String out;
        switch (getDeviceType(deviceType)){
            case CONCOX:
                out = String.format("MILEAGE,ON,%1$s#", seconds);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Writes the APN, user and third credential into the network-setup template. The default
     * branch comes before the CONCOX case here, but each case ends in break, so the order of cases
     * has no effect.
     */
    public static String getLowRegister2Command(int deviceType, String apn, String user, String gprs) {
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTBSI=%1$s,%2$s,%3$s,%4$s,,,,,FFFF$","gmt100",apn,user,gprs);
                break;
            case GMT200:
                out = String.format("AT+GTBSI=%1$s,%2$s,%3$s,%4$s,,,,,FFFF$","gmt200",apn,user,gprs);
                break;
            case ATL100:
                out = String.format("SETAPN,%1$s,%2$s,%3$s", apn,user,gprs);
                break;
            default:
                out = "UNSUPPORTED";
                break;
            case CONCOX:
                // CONCOX gets the short one-field form only when both user and gprs are exactly
                // empty. A null user or gprs reaching this line throws NullPointerException, and
                // whitespace-only values choose the long form.
                if (user.equals("") && gprs.equals("") ) {
                    out = String.format("APN,%1$s#",apn);
                } else {
                    out = String.format("APN,%1$s,%2$s,%3$s#",apn,user,gprs);
                }
                break;
        }
        return out;
    }

    /**
     * Produces the same text as the CONCOX branch of getLowRegister2Command, with the same null
     * rule, but only for CONCOX codes.
     */
    public static String getLowRegister2CommandConc(int deviceType, String apn, String user, String gprs) {
        String out;
        switch (getDeviceType(deviceType)){
            case CONCOX:
                if (user.equals("") && gprs.equals("") ) {
                    out = String.format("APN,%1$s#",apn);
                } else {
                    out = String.format("APN,%1$s,%2$s,%3$s#",apn,user,gprs);
                }
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The enabled flag becomes "1" or "0" in the seventh comma field of the GTDIS template. Only
     * the GMT100 and GMT200 types are handled.
     */
    public static String getDigitalInput1SetCommand(int deviceType, boolean enabled){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                if (enabled) out = String.format("AT+GTDIS=%1$s,,,,,,%2$s,,,,,,,,FFFF$","gmt100","1");
                else out = String.format("AT+GTDIS=%1$s,,,,,,%2$s,,,,,,,,FFFF$","gmt100","0");
                break;
            case GMT200:
                if (enabled) out = String.format("AT+GTDIS=%1$s,,,,,,%2$s,,,,,,,,FFFF$","gmt200","1");
                else out = String.format("AT+GTDIS=%1$s,,,,,,%2$s,,,,,,,,FFFF$","gmt200","0");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Each type encodes the output switch its own way. The two GMT types use a second field of 1
     * or 0. ATL100 writes output number 1 and then the state, for example "SETOUT,1,0" when
     * disabled. CONCOX uses "RELAY,1#" or "RELAY,0#".
     */
    public static String getDigitalOutput1SetCommand(int deviceType, boolean enabled){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                if(enabled) out = String.format("AT+GTOUT=%1$s,%2$s,,,,,,,,,,,,,FFFF$","gmt100","1");
                else out = String.format("AT+GTOUT=%1$s,%2$s,,,,,,,,,,,,,FFFF$","gmt100","0");
                break;
            case GMT200:
                if(enabled) out = String.format("AT+GTOUT=%1$s,%2$s,,,,,,,,,,,,,FFFF$","gmt200","1");
                else out = String.format("AT+GTOUT=%1$s,%2$s,,,,,,,,,,,,,FFFF$","gmt200","0");
                break;
            case ATL100:
                if(enabled) out = String.format("SETOUT,%1$s,%2$s","1","1");
                else out = String.format("SETOUT,%1$s,%2$s","1","0");
                break;
            case CONCOX:
                if(enabled) out = String.format("RELAY,1#");
                else out = String.format("RELAY,0#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The vibration flag becomes "1" or "0" once and is reused. In the GMT templates it fills two
     * adjacent fields.
     */
    public static String getUnauthorizedMovementSetCommand(int deviceType, boolean enabled, String parameter, boolean vibration, String phone){
        String out;
        String vibrationStr;
        if(vibration)vibrationStr = "1";
        else vibrationStr = "0";
        switch (getDeviceType(deviceType)) {
            case GMT100:
                // For the GMT types, enabled only changes the second field. The vibration flags,
                // parameter and phone are written in both branches.
                if(enabled) out = String.format("AT+GTTOW=%1$s,%2$s,,,,%3$s,%4$s,,,%5$s,,%6$s,,,,,,,,,FFFF$","gmt100","1",vibrationStr,vibrationStr,parameter,phone);
                else out = String.format("AT+GTTOW=%1$s,%2$s,,,,%3$s,%4$s,,,%5$s,,%6$s,,,,,,,,,FFFF$","gmt100","0",vibrationStr,vibrationStr,parameter,phone);
                break;
            case GMT200:
                if(enabled) out = String.format("AT+GTTOW=%1$s,%2$s,,,,%3$s,%4$s,,,%5$s,,%6$s,,,,,,,,,FFFF$","gmt200","1",vibrationStr,vibrationStr,parameter,phone);
                else out = String.format("AT+GTTOW=%1$s,%2$s,,,,%3$s,%4$s,,,%5$s,,%6$s,,,,,,,,,FFFF$","gmt200","0",vibrationStr,vibrationStr,parameter,phone);
                break;
            case ATL100:
                // ATL100 field order is the state, "2", phone, "10", the vibration flag, "1", then
                // parameter. For example, enabled with phone "555" and parameter "5" and no
                // vibration gives "SETMOVING,ON,2,555,10,0,1,5".
                if(enabled) out = String.format("SETMOVING,%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s","ON","2",phone,"10",vibrationStr,"1",parameter);
                else out = String.format("SETMOVING,%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s","OFF","2",phone,"10",vibrationStr,"1",parameter);
                break;
            case CONCOX:
                // CONCOX writes fixed text, so for this type the parameter, vibration and phone
                // arguments do not change the output.
                if(enabled) out = String.format("SENALM,ON,0#");
                else out = String.format("SENALM,OFF#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Writes clicks directly into "LEVEL,<clicks>#" for CONCOX. The enabled flag does not change
     * the text.
     */
    public static String getSensibilitySetCommandCONCOX(int deviceType, boolean enabled, String clicks){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                out = String.format("LEVEL,%1$s#",clicks);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * For the GMT types, enabled selects mode "2" and disabled selects "0", and kph is written in
     * both cases. For example, GMT200 enabled with "90" gives "AT+GTSPD=gmt200,2,0,90,...". CONCOX
     * writes kph only when enabled.
     */
    public static String getVelocityAlertCommand(int deviceType, boolean enabled, String kph){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                if(enabled) out = String.format("AT+GTSPD=%1$s,%2$s,0,%3$s,,,,,,,,,,,,,,,,,,FFFF$","gmt100","2",kph);
                else out = String.format("AT+GTSPD=%1$s,%2$s,0,%3$s,,,,,,,,,,,,,,,,,,FFFF$","gmt100","0",kph);
                break;
            case GMT200:
                if(enabled) out = String.format("AT+GTSPD=%1$s,%2$s,0,%3$s,,,,,,,,,,,,,,,,,,FFFF$","gmt200","2",kph);
                else out = String.format("AT+GTSPD=%1$s,%2$s,0,%3$s,,,,,,,,,,,,,,,,,,FFFF$","gmt200","0",kph);
                break;
            case CONCOX:
                if(enabled) out = String.format("SPEED,ON,20,%1$s,0#",kph);
                else out = String.format("SPEED,OFF#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Each type places the millivolt threshold in a different field. For the GMT types, disabling
     * also writes an empty string in place of "1" in the later flag field.
     */
    public static String getLowVehicleBatteryCommand(int deviceType, boolean enabled, String time, String millivolts){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                if(enabled) out = String.format("AT+GTEPS=%1$s,%2$s,,%3$s,,,,,,,%4$s,,,,FFFF$","gmt100","1",millivolts,"1");
                else out = String.format("AT+GTEPS=%1$s,%2$s,,%3$s,,,,,,,%4$s,,,,FFFF$","gmt100","0",millivolts,"");
                break;
            case GMT200:
                if(enabled) out = String.format("AT+GTEPS=%1$s,%2$s,,%3$s,,,,,,,%4$s,,,,FFFF$","gmt200","1",millivolts,"1");
                else out = String.format("AT+GTEPS=%1$s,%2$s,,%3$s,,,,,,,%4$s,,,,FFFF$","gmt200","0",millivolts,"");
                break;
            case CONCOX:
                // CONCOX writes millivolts before time. For example, "11500" and "60" give
                // "EXBATALM,ON,0,11500,60,10#".
                if(enabled) out = String.format("EXBATALM,ON,0,%1$s,%2$s,10#",millivolts, time);
                else out = String.format("EXBATALM,OFF#");
                break;
            case ATL100:
                // ATL100 parses millivolts as an int and adds 10, so "3600" becomes "3610". Both
                // the ON and the OFF branch do this parse, so a non-numeric or null millivolts
                // throws NumberFormatException even when disabling.
                if(enabled) out = String.format("SETLOWPOWALM,ON,%1$s,125,10",String.format("%d",Long.valueOf(Integer.parseInt(millivolts)+10)));
                else out = String.format("SETLOWPOWALM,OFF,%1$s,125,10",String.format("%d",Long.valueOf(Integer.parseInt(millivolts)+10)));
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Returns a fixed power-alarm on or off text, and only for CONCOX.
     */
    public static String getSabotageBatCommandConcox(int deviceType, boolean enabled){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                if (enabled) out = String.format("POWERALM,ON,0,5,1,0#");
                else out = String.format("POWERALM,OFF#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Despite the name, ATL100 is also handled here. Its OFF text keeps the trailing ",5" that the
     * ON text has.
     */
    public static String getLowInternalCommandConcox(int deviceType, boolean enabled){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                if(enabled) out = String.format("BATALM,ON,0#");
                else out = String.format("BATALM,OFF#");
                break;
            case ATL100:
                if(enabled) out = String.format("SETPOWERALM,ON,5");
                else out = String.format("SETPOWERALM,OFF,5");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * When enabled, the same seconds string fills both TIMER fields, so "30" gives "TIMER,30,30#".
     * Disabling writes a fixed "TIMER,20,0#" instead.
     */
    public static String getTrackCommandConcox(int deviceType, boolean enabled, String seconds){
        String out;
        switch (getDeviceType(deviceType)){
            case CONCOX:
                if(enabled){
                    out = String.format("TIMER,%1$s,%2$s#",seconds,seconds);
                } else {
                    out = String.format("TIMER,20,0#");
                }
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    public static String getTrackCommandConcox2(int deviceType, boolean enabled, String seconds){
        return "GPSON,60#";
    }

    /**
     * Each true flag becomes the digit 8 and each false flag becomes 0. The four digits are joined
     * with no separator in the order gps, hotpoint, sensitive, enabled. For example, gps and
     * sensitive true with the others false gives "8080" in the eleventh field.
     */
    public static String getExtraAlertsCommand(int deviceType, boolean enabled, boolean sensitive, boolean high, boolean gps, boolean hotpoint){
        int gpsAlert;
        int hotpointAlert;
        int sensitiveAlert;
        int enabledAlert;
        if (gps) { gpsAlert = 8; } else { gpsAlert = 0; }
        if (hotpoint) { hotpointAlert = 8; } else { hotpointAlert = 0; }
        if (sensitive) { sensitiveAlert = 8; } else { sensitiveAlert = 0; }
        if (enabled) { enabledAlert = 8; } else { enabledAlert = 0; }
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTCFG=%1$s,,,,,,,,,,%2$s%3$s%4$s%5$s,,,,,,,,,,,FFFF$","gmt100",gpsAlert, hotpointAlert, sensitiveAlert, enabledAlert);
                break;
            case GMT200:
                out = String.format("AT+GTCFG=%1$s,,,,,,,,,,%2$s%3$s%4$s%5$s,,,,,,,,,,,FFFF$","gmt200",gpsAlert, hotpointAlert, sensitiveAlert, enabledAlert);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The GMT types write mode "2" when enabled and "0" when disabled, and start and end are
     * written either way. ATL100 uses a fixed on or off text without start or end.
     */
    public static String getInhibitionCommand(int deviceType, boolean enabled, String start, String end, boolean vibration){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                if(enabled) out = String.format("AT+GTJDC=%1$s,%2$s,%3$s,,%4$s,10,10,,0,0,,,,FFFF$","gmt100","2",start,end);
                else out = String.format("AT+GTJDC=%1$s,%2$s,%3$s,,%4$s,10,10,,0,0,,,,FFFF$","gmt100","0",start,end);
                break;
            case GMT200:
                if(enabled) out = String.format("AT+GTJDC=%1$s,%2$s,%3$s,,%4$s,10,10,,0,0,,,,FFFF$","gmt200","2",start,end);
                else out = String.format("AT+GTJDC=%1$s,%2$s,%3$s,,%4$s,10,10,,0,0,,,,FFFF$","gmt200","0",start,end);
                break;
            case ATL100:
                if(enabled) out = "SETJAMALM,ON";
                else out = "SETJAMALM,OFF";
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The enable flag becomes "1" or "0" in the second field. GMT100 and GMT200 use different
     * field layouts after it, so the two templates cannot be merged by swapping only the model
     * name.
     */
    public static String getInhibitionCommand2(int deviceType, boolean enabled){
        String out;
        String en;
        if(enabled) en = "1";
        else en = "0";
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTJBS=%1$s,%2$s,,60,30,1,,30,30,1,1,60,,,,FFFF$","gmt100",en);
                break;
            case GMT200:
                out = String.format("AT+GTJBS=%1$s,%2$s,,60,30,1,1,900,,,,FFFF$","gmt200",en);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The sixth field depends on zone: zone "0" leaves it empty and any other zone writes "30". A
     * null zone throws NullPointerException here for every device type, including unsupported
     * ones.
     */
    public static String getSecurityZoneCommand(int deviceType, String zone, String lat, String lon, String radius){
        String out;
        String wh = null;
        if(zone.equals("0"))wh = "";
        else wh = "30";
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTGEO=%1$s,0,%2$s,%3$s,%4$s,%5$s,%6$s,,,,,,,,,FFFF$","gmt100",zone,lat,lon,radius,wh);
                break;
            case GMT200:
                out = String.format("AT+GTGEO=%1$s,0,%2$s,%3$s,%4$s,%5$s,%6$s,,,,,,,,,FFFF$","gmt200",zone,lat,lon,radius,wh);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * The parameters arrive as zone, lon, lat, radius, but the CONCOX text is written as lat, lon,
     * radius, zone. Callers must pass values in the signature's order.
     */
    public static String getSecZoneCommandConcox(int deviceType, boolean enabled, String zone, String lon, String lat, String radius){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                if(enabled) out = String.format("FENCE,ON,0,%1$s,%2$s,%3$s,%4$s,0#",lat,lon, radius, zone);
                else out = String.format("FENCE,OFF#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * In the GMT template the %3$s index appears twice, so interval fills two consecutive fields.
     * The on value and time are written as plain decimal ints.
     */
    public static String getEmergencyTrackCommand(int deviceType, int on, String interval, String seconds, int time){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTFRI=%1$s,%2$s,0,,0,0000,0000,%3$s,%3$s,%4$s,1000,,40,%5$s,,,,,FFFF$","gmt100",on,interval,time,seconds);
                break;
            case GMT200:
                out = String.format("AT+GTFRI=%1$s,%2$s,0,,0,0000,0000,%3$s,%3$s,%4$s,1000,,40,%5$s,,,,,FFFF$","gmt200",on,interval,time,seconds);
                break;
            case ATL100:
                // For ATL100, any non-zero on gives a fixed SETTRACK text, and zero gives an empty
                // string rather than "UNSUPPORTED". Callers must handle both results.
                if(on != 0) out = "SETTRACK,20,20,200,30,3";
                else out = "";
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Returns fixed text for the two GMT types, and "UNSUPPORTED" for every other type.
     */
    public static String getEmergencyTrackCommandDesc(int deviceType, int on, String interval, String seconds, int time){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT100:
                out = String.format("AT+GTFRI=gmt200,4,0,,0,0000,0000,30,30,200,1000,,20,83000,,,,,FFFF$","gmt100",on,interval,time,seconds);
                break;
            case GMT200:
                out = "AT+GTFRI=gmt200,4,0,,0,0000,0000,30,30,200,1000,,20,83000,,,,,FFFF$";
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * CONCOX writes speed only in the ON form. ATL100 writes speed in both the ON and the OFF
     * forms.
     */
    public static String getDesNoAutCommandConcox(int deviceType, boolean enabled, String speed){
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                if(enabled) out = String.format("MOVING,ON,%1$s,0#", speed);
                else out = String.format("MOVING,OFF#");
                break;
            case ATL100:
                if(enabled) out = String.format("SETDISPALM,ON,%1$s",speed);
                else out = String.format("SETDISPALM,OFF,%1$s",speed);
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Only a time of exactly 0 selects mode "2". Any other value, including a negative one,
     * selects "1".
     */
    public static String getModeCargaCommand(int deviceType, int time){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT200:;
                if (time == 0) out = String.format("AT+GTCFG=%1$s,,,,,,,,,,,,,,,,,%2$s,,,,FFFF$", "gmt200", "2");
                else out = String.format("AT+GTCFG=%1$s,,,,,,,,,,,,,,,,,%2$s,,,,FFFF$", "gmt200", "1");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Returns a fixed report request for GMT200 only.
     */
    public static String getLevelBatteryCommand(int deviceType){
        String out;
        switch (getDeviceType(deviceType)) {
            case GMT200:;
                out = String.format("AT+GTRTO=gmt200,9,,,,,,FFFF$");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Turns the CONCOX ADT feature on with a fixed value of 3600, or off.
     */
    public static String getMotionStatusCommand (int deviceType, boolean enabled) {
        String out;
        switch (getDeviceType(deviceType)) {
            case CONCOX:
                if (enabled) out = String.format("ADT,ON,3600#");
                else out = String.format("ADT,OFF#");
                break;
            default:
                out = "UNSUPPORTED";
        }
        return out;
    }

    /**
     * Takes a mode number instead of a device type and always produces GMT200 text. Mode 1 gives
     * the form with an extra "1" field, and mode 2 gives the shorter form. Any other mode returns
     * the empty string from the initializer, not "UNSUPPORTED".
     */
    public static String getSaveModeCommand(int mode){
        String out = "";
        switch (mode){
            case 1:
                out = String.format("AT+GTSRI=gmt200,3,,,,,,,,5,1,,1,,,FFFF$");
                break;
            case 2:
                out = String.format("AT+GTSRI=gmt200,2,,,,,,,,5,1,,,,,FFFF$");
                break;
        }
        return out;
    }

}
