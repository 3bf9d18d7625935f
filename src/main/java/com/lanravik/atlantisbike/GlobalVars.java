/*
 * Application subclass that keeps process-wide state in static fields: login values, device
 * setting strings, alarm and security-zone settings, route filters, navigation flags and cache
 * strings. Screens read and write this state through static getters and setters. Many fields are
 * also public, so a field and its setter are two ways to change the same value. Nothing is locked,
 * and every value returns to its initializer when the process restarts.
 */
package com.lanravik.atlantisbike;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

public class GlobalVars extends MultiDexApplication {



    /**
     * Integer identifiers for activities; nothing in this class reads them.
     */
    public static final int ACTIVITY_MAIN = 1;
    public static final int ACTIVITY_LEGALNOTICE = 2;

    /**
     * HelpActivity.onRestart treats a value of 0 as the app coming back from the background.
     */
    private static int activities = 0;
    private static int value = 1;
    public static int Shared;
    private static Device dev;
    /**
     * Public and mutable, with an initial value of 4 and no accessor in this class.
     */
    public static int BBDD =4;
    /**
     * Starts as an empty string while password starts as null, so before any login getUserDB
     * returns "" and getPassDB returns null.
     */
    private static String user = "";
    private static String password;
    private static String dInLabel;
    private static String dOutLabel;

    private static String reset;
    private static String time;
    private static String AvisosS;
    private static String AvisosText;
    private static String kmh;
    private static String edtMax;
    public static String batsabotage;
    public static String batrecovery;
    public static String lowinternalbat;
    public static String contact;
    public static String simMani;
    public static String towOld;
    public static String motionStatus;
    /**
     * Starts as "" rather than null, so getdeviceToken returns a non-null string until someone
     * stores null through setdeviceToken.
     */
    public static String deviceToken ="";
    public static boolean ATL100;


    /**
     * Boxed Doubles that stay null until set; unboxing getLatitude() or getLongitudeDB() into a
     * double before that throws NullPointerException.
     */
    public static Double latitude;
    public static Double longitude;

    /**
     * setListPrefix replaces this reference rather than refilling the list, so code still holding
     * the previous list keeps the old contents.
     */
    public static List<Prefix> listPrefix = new ArrayList<>();
    public static String currentDevice_MSISDN;


    public static String Check;
    public static String Tow;
    public static String Sensi;
    public static String SensiInhi;
    public static String SensiInhi2;
    public static String CheckInhi;
    public static String radSecZone;
    public static String latSecZone;
    public static String lonSecZone;
    public static String modeSecZone;
    /**
     * Null until setShowInMapSecurityZone is called, and getShowInMapSecurityZone returns that
     * null unchanged.
     */
    public static Boolean showInMapSecurityZone;
    public static String intEmeState;
    /**
     * Defaults to 0 until setNumEv is called.
     */
    private static int NumEv;
    private static String SensibilitatDes;
    public static boolean Concox;
    /**
     * The four cache strings start empty, so readers get "" rather than null before the first
     * store.
     */
    private static String labelsCache="";
    private static String imagesEventsCache="";
    private static String initialImagesCache="";
    private static String initialLabelsCache="";


    /**
     * Public flags that start as false; the get/set pairs below touch the same fields.
     */
    public static boolean GUARDAFECHA = false;
    /**
     * Private and starts as "", so getFECHA returns an empty string until setFECHA stores a value.
     */
    private static String FECHA = "";
    public static boolean PROMO = false;
    public static boolean OPENAPP = false;

    /**
     * Starts at 4 and changes only through setVersionLast.
     */
    private static int versionLast = 4;

    public static String email;

    /**
     * Boxed flags that start as true. Their getters return a primitive boolean, so a null written
     * directly to the public field makes getOpendev, getOpenEv or getOpenSet throw
     * NullPointerException.
     */
    public static Boolean Opendev = true;
    public static Boolean OpenEv = true;
    public static Boolean OpenSet = true;

    private static String imei;

    /**
     * Null by default; no accessor in this class reads or writes it.
     */
    public static Boolean Mapa;

    /**
     * Route and race navigation flags start as false and are set only through their public fields.
     */
    public static Boolean routeUpdated = false;
    public static Boolean routeNavigator = false;
    public static Boolean raceNavigator = false;

    /**
     * A single EventCursa instance created when the class loads and shared by every reader until
     * the field is reassigned.
     */
    public static EventCursa eventCursa = new EventCursa();

    /**
     * Shared mutable lists; changes made by one caller are seen by every other caller holding the
     * same reference.
     */
    public static ArrayList<Events> routeNavigationsPostions = new ArrayList<>();

    public static List<Events> listEventsRoute = new ArrayList<>();

    /**
     * The own and explore filters are separate RouteFilter objects. initOwnFilter and
     * initExploreFilter each call iniRouteFilters on just one of them.
     */
    public static RouteFilter ownFilter = new RouteFilter();

    public static RouteFilter exploreFilter = new RouteFilter();


    public static void initExploreFilter(){
        exploreFilter.iniRouteFilters();
    }
    public static void initOwnFilter(){
        ownFilter.iniRouteFilters();
    }

    public static boolean getOpendev() {
        return Opendev;
    }
    public static void setOpendev(boolean Opendev2) {
        Opendev = Opendev2;
    }
    public static boolean getOpenEv() {
        return OpenEv;
    }
    public static void setOpenEv(boolean OpenEv2) {
        OpenEv = OpenEv2;
    }
    public static boolean getOpenSet() {
        return OpenSet;
    }
    public static void setOpenSet(boolean OpenSet2) {
        OpenSet = OpenSet2;
    }

    public static boolean getGUARDAFECHA() {
        return GUARDAFECHA;
    }
    public static void setGUARDAFECHA(boolean GUARDAFECHAD) {
        GUARDAFECHA = GUARDAFECHAD;
    }
    public static void setFECHA(String FECHAD) {
        FECHA = FECHAD;
    }
    public static String getFECHA() {
        return FECHA;
    }

    /**
     * Has no setter and nothing here assigns it, so getRefreshTime always returns 20.
     */
    private static int REFRESH_PERIOD = 20;

    /**
     * Starts at 10; unlike REFRESH_PERIOD, it can be changed through setRefreshPeriodRoute.
     */
    private static int REFRESH_PERIOD_ROUTE = 10;

    /**
     * Boxed Boolean read through getCarga, which unboxes it; a null written directly to the field
     * makes that getter throw.
     */
    public static Boolean Carga = false;

    /**
     * Returns the live shared list, not a copy, so callers that add or remove entries change it
     * for everyone.
     */
    public static List<Prefix> getListPrefix() {
        return listPrefix;
    }



    public static int getActivities() {
        return activities;
    }

    public static String getUserDB() {
        return user;
    }
    public static String getPassDB() {
        return password;
    }
    public static String getdInLabelDB() {
        return dInLabel;
    }
    public static String getdOutLabelDB() {
        return dOutLabel;
    }
    public static String getresetDB() {
        return reset;
    }
    public static String getbatsabotageDB() {
        return batsabotage;
    }
    public static String getbatrecoveryDB() {
        return batrecovery;
    }
    public static String getlowinternalbatDB() {
        return lowinternalbat;
    }
    public static String getContact() {
        return contact;
    }
    public static String getsimManiDB() {
        return simMani;
    }
    public static String getmotionStatusDB() {
        return motionStatus;
    }
    public static String getdeviceToken() {
        return deviceToken;
    }
    public static String getCheckDB() {
        return Check;
    }
    public static String getTowDB() {
        return Tow;
    }
    public static String getSensiDB() {
        return Sensi;
    }
    public static String getSensiInhiDB() {
        return SensiInhi;
    }
    public static String getSensiInhi2DB() {
        return SensiInhi2;
    }
    public static String getCheckInhiDB() {
        return CheckInhi;
    }
    public static String getRadSecZoneDB() {
        return radSecZone;
    }
    public static String getLatSecZoneDB() {
        return latSecZone;
    }
    public static String getLonSecZoneDB() {
        return lonSecZone;
    }
    public static String getModeSecZoneDB() {
        return modeSecZone;
    }
    public static String getIntEmeStateDB() {
        return intEmeState;
    }
    public static String getTowOldDB() {
        return towOld;
    }


    public static String gettimeDB() {
        return time;
    }
    public static String getkmhDB() {
        return kmh;
    }
    public static String getEdtMax() {
        return edtMax;
    }
    public static String getImeiDB() {
        return imei;
    }
    public static Double getLatitude() {
        return latitude;
    }
    public static Double getLongitudeDB() {
        return longitude;
    }
    public static String getEmail() {
        return email;
    }
    public static String getcurrentDevice_MSISDN() {
        return currentDevice_MSISDN;
    }


    /**
     * The setter names end in "DB" or "BD" inconsistently, while the matching getters end in "DB".
     */
    public static void setUserDB(String Padre) {
        user = Padre;
    }
    public static void setPasswordDB(String Id) {
        password = Id;
    }
    public static void setdInLabelDB(String MSISDN) {
        dInLabel = MSISDN;
    }
    public static void setdOutLabelDB(String Id) {
        dOutLabel = Id;
    }
    public static void setImei(String IMEID) {
        imei = IMEID;
    }
    public static void setdeviceToken(String token) {
        deviceToken = token;
    }

    public static void setreset(String resetD) {
        reset = resetD;
    }
    public static void settime(String timed) {
        time = timed;
    }
    public static void setkmh(String kmhd) {
        kmh = kmhd;
    }
    public static void setEdtMax(String EdtMax) {
        edtMax = EdtMax;
    }
    public static void setbatsabotage(String batsabotaged) {
        batsabotage = batsabotaged;
    }
    public static void setbatrecovery(String batrecoveryd) {
        batrecovery = batrecoveryd;
    }
    public static void setlowinternalbat(String lowinternalbatd) {
        lowinternalbat = lowinternalbatd;
    }
    public static void setcontact(String contactd) {
        contact = contactd;
    }
    public static void setsimMani(String simManid) {
        simMani = simManid;
    }
    public static void setmotionStatus(String motionStatusd) {
        motionStatus = motionStatusd;
    }
    public static void setLatitude(Double latituded) {
        latitude = latituded;
    }
    public static void setLongitude(Double longituded) {
        longitude = longituded;
    }
    public static void setEmail(String emaild) {
        email = emaild;
    }
    public static void setTowOld(String towOldd) {
        towOld = towOldd;
    }

    public static void setcurrentDevice_MSISDN(String currentDevice_MSISDNd) {
        currentDevice_MSISDN = currentDevice_MSISDNd;
    }

    /**
     * Writes the same public fields that getCheckDB, getTowDB and the getters that follow return.
     */
    public static void setCheckBD(String Checkd) {
        Check = Checkd;
    }
    public static void setTowBD(String Towd) {
        Tow = Towd;
    }
    public static void setsensiBD(String Sensid) {
        Sensi = Sensid;
    }
    public static void setsensiInhiBD(String SensiInhid) {
        SensiInhi = SensiInhid;
    }

    public static void setsensiInhi2BD(String SensiInhid2) {
        SensiInhi2 = SensiInhid2;
    }
    public static void setCheckInhiBD(String CheckInhid) {
        CheckInhi = CheckInhid;
    }
    public static void setRadSecZoneBD(String radSecZoned) {
        radSecZone = radSecZoned;
    }
    public static void setLatSecZoneBD(String latSecZoned) {
        latSecZone = latSecZoned;
    }
    public static void setLonSecZoneBD(String lonSecZoned) {
        lonSecZone = lonSecZoned;
    }
    public static void setModeSecZoneBD(String modeSecZoned) {
        modeSecZone = modeSecZoned;
    }
    public static void setIntEmeState(String intEmeStated) {
        intEmeState = intEmeStated;
    }

    public static void setActivities(int Activitiesd) {
        activities = Activitiesd;
    }
    public static int getValue() {
        return value;
    }

    public static int getVersionLast() {
        return versionLast;
    }

    public static void setVersionLast(int versionLastd) {
        versionLast = versionLastd;
    }
    public static void setValue(int Value) {
        value = Value;
    }
    public static void setListPrefix(List<Prefix> list) {
        listPrefix = list;
    }
    public static int getRefreshTime() {
        return REFRESH_PERIOD;
    }

    public static int getRefreshPeriodRoute() {
        return REFRESH_PERIOD_ROUTE;
    }

    public static void setRefreshPeriodRoute(int period) {
        REFRESH_PERIOD_ROUTE = period;
    }

    public static Boolean getShowInMapSecurityZone() {
        return showInMapSecurityZone;
    }

    public static void setShowInMapSecurityZone(Boolean boolvalue) {
        showInMapSecurityZone = boolvalue;
    }

    public static int getNumEv() {
        return NumEv;
    }
    public static void setNumEv(int value) {
        NumEv = value;
    }
    public static String getAvisosS() {
        return AvisosS;
    }
    public static void setAvisosS(String AvisosS) {
        GlobalVars.AvisosS = AvisosS;
    }
    public static String getAvisosText() {
        return AvisosText;
    }
    public static void setAvisosText(String AvisosText) {
        GlobalVars.AvisosText = AvisosText;
    }
    /**
     * Returns the public Concox field, which setConcox or a direct write can change.
     */
    public static boolean getConcox() {
        return Concox;
    }
    public static void setConcox(boolean Conoox) {
        GlobalVars.Concox = Conoox;
    }

    public static String getSensibilitatDes() {
        return SensibilitatDes;
    }
    public static void setSensibilitatDes(String Sensi) {
        GlobalVars.SensibilitatDes = Sensi;
    }

    /**
     * The current Device is stored by reference, so later changes to that object show up through
     * getdev.
     */
    public static void setdev(Device dev1) {
        dev = dev1;
    }
    public static Device getdev() {
        return dev;
    }
    public static boolean getPROMO() { return PROMO; }
    public static void setPROMO(boolean PROMO1) { PROMO = PROMO1; }

    public static boolean getOPENAPP() { return OPENAPP; }
    public static void setOPENAPP(boolean OPENAPP1) { OPENAPP = OPENAPP1; }

    public static boolean getCarga() {return Carga;}
    public static void setCarga(boolean Carga1) {Carga = Carga1;}

    public static String getImagesEventsCache() { return imagesEventsCache; }
    public static String getLabelsCache() {
        return labelsCache;
    }

    public static void setImagesEventsCache(String value) {
        imagesEventsCache = value;
    }
    public static void setLabelsCache(String labelsCache0) { labelsCache = labelsCache0;}

    public static void setInitialImagesCache(String initialImagesCache) {
        GlobalVars.initialImagesCache = initialImagesCache;
    }
    public static void setInitialLabelsCache(String initialLabelsCache0) { initialLabelsCache = initialLabelsCache0;}

    public static boolean getATL100() {return ATL100;}
    public static void setATL100(boolean ATL1001) {ATL100 = ATL1001;}
}
