/*
 * Builds request URLs for a remote tracking service and turns the service's JSON replies into
 * status codes, model objects and lists the app can use. Each create...URL method joins the base
 * address, the service path and a method name, then adds query parameters, most of them passed
 * through urlEncoderTheString; none of these methods sends a request. The caller passes the reply
 * text back to a matching parser that reads one org.json object, and usually catches each field
 * lookup on its own so that one missing key leaves only that value at its default. Many status
 * readers follow one rule: read Result, and when it is 0 return ErrorNumber instead, which
 * getErrorMessage can turn into a string resource. The methods read no instance state, so they can
 * be called in any order.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method depends only on its arguments, the two static constants below and the generated R
 * resource ids. None of the shown methods uses anything it inherits from Activity.
 */
public class WebService extends Activity {
    /**
     * Read once from the tracker.url system property when the class is initialized, with a
     * built-in default. Because the field is static final, setting the property later has no
     * effect. The value is expected to end with a slash, because SERVICE and the method names are
     * appended with no separator.
     */
    private static final String URLADR= System.getProperty("tracker.url", "https://api.tracker.example/WSapp/");
    /**
     * Service path that sits between the base address and each method name. Its trailing slash
     * lets a method name be appended directly: a method name "X" gives base + "MCservice.svc/X".
     */
    private static final String SERVICE = "MCservice.svc/";

    Map<String,String> map = new HashMap<String,String>();
    /**
     * Returns the PromoIconURL value from a reply, or an empty string if the text is not valid
     * JSON or the key is missing. The early return on a parse error stops the second lookup from
     * running on a null object.
     */
    public String getPromoIconURL(String strObj){
        JSONObject _json=null;
        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        String icon="";
        try {
            // A missing key or a JSON null throws JSONException here. The method then returns the
            // empty string it started with.
            icon=_json.getString("PromoIconURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return icon;
    }
    /**
     * Reads the PromoURL key in the same way getPromoIconURL reads its key, and returns an empty
     * string when that key is absent.
     */
    public String getPromoURL(String strObj){
        JSONObject _json=null;
        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String icon="";
        try {
            icon=_json.getString("PromoURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return icon;
    }
    //Funció per crear l'objecte login
    public String createLoginURL(String user, String password, String platformId, String deviceToken, String deviceDesc, String language, String method, String appType){
        Log.i("INFO","dades:"+user+platformId+deviceToken+deviceDesc+language+method);
        // Builds
        // method?user=..&password=..&platformId=..&deviceToken=..&deviceDesc=..&language=..&appType=..,
        // encoding each value, so a deviceDesc of "My phone" is sent as My+phone. The method name
        // itself is not encoded, so it must already be URL-safe. Every create...URL method below
        // follows this same rule.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&platformId="+urlEncoderTheString(platformId)+"&deviceToken="+
                urlEncoderTheString(deviceToken)+"&deviceDesc="+urlEncoderTheString(deviceDesc)+"&language="+urlEncoderTheString(language)+"&appType="+urlEncoderTheString(appType);
    }

    public String createDevSetURL(String user, String password, String imei, String appType, boolean setDefaultsIfEmpty, String method){

        // setDefaultsIfEmpty is appended as the literal text true or false, produced by string
        // concatenation. It skips the encoder because those two words contain nothing that needs
        // escaping.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+
                "&appType="+urlEncoderTheString(appType)+"&setDefaultsIfEmpty="+setDefaultsIfEmpty;
    }

    public String createDeleteEvSetURL(String user, String password, String imei, String eventTime, int eventId, String method){

        // eventTime goes through the encoder, so spaces and colons in a timestamp become + and
        // %3A. The int eventId is appended as its decimal text, so 42 becomes eventId=42.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+
                "&eventTime="+urlEncoderTheString(eventTime)+"&eventId="+eventId;
    }

    //Funció per entregar la resposta del login: el Result, o el nombre d'error si el Result és 0
    public int getResponseLogin(String strObj) {
        JSONObject _json;
        // The result only changes when a lookup succeeds, and ErrorNumber is read only after
        // Result was 0. So every parse or lookup failure ends with this method returning 0.
        int result=0;
        try {
            _json = new JSONObject(strObj);
            result = _json.getInt("Result");
            // Result 0 is replaced by ErrorNumber, so the caller receives either a non-zero Result
            // or the error code. For example, {"Result":0,"ErrorNumber":205} returns 205 and
            // {"Result":1} returns 1.
            if(result==0){
                result=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getDevType(String strObj) {
        JSONObject _json;
        int result=0;
        try {
            _json = new JSONObject(strObj);
            // Reads the top-level key DeviceType and returns 0 when the text does not parse or the
            // key is missing. getDeviceType reads DeviceTypeId, which is a different key.
            result = _json.getInt("DeviceType");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per entregar la resposta de l'exit o no del registre
    public int getResponseRegister(String strObj) {
        JSONObject _json;
        JSONObject _jsonRes;
        int result=0;
        try {
            _json = new JSONObject(strObj);
            // Register replies put the status one level down, inside a Res object. A reply without
            // Res throws here, and the method returns 0.
            _jsonRes = _json.getJSONObject("Res");
            result = _jsonRes.getInt("Result");
            // Applies the Result-or-ErrorNumber rule to the nested object:
            // {"Res":{"Result":0,"ErrorNumber":210}} returns 210 and {"Res":{"Result":3}} returns
            // 3.
            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per entregar la resposta de l'exit o no de la configuració
    public int getResponseConfig(String strObj) {
        JSONObject _json;
        JSONObject _jsonRes;
        int result=0;
        try {
            _json = new JSONObject(strObj);
            // Configuration replies also put the status inside Res. A top-level Result with no Res
            // wrapper is not read and gives 0.
            _jsonRes = _json.getJSONObject("Res");
            result = _jsonRes.getInt("Result");
            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Also writes the exception text to the log under the tag catch. The return value is
            // still 0 in every failing case, by the same reasoning as in getResponseLogin.
            Log.i("catch",e.toString());
        }

        return result;
    }

    //Funció per entregar la resposta de l'exit o no de l'esborrat d'event de sets
    public int getResponseDeleteEv(String strObj) {
        JSONObject _json;

        int result=0;
        try {
            _json = new JSONObject(strObj);
            // Reads Result at the top level, unlike getResponseConfig. A reply shaped
            // {"Res":{"Result":1}} therefore gives 0 here.
            result = _json.getInt("Result");
            if(result==0){
                result=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("catch",e.toString());
        }

        return result;
    }

    //Funció per entregar la resposta de l'exit o no
    public int getResponseSim(String strObj) {
        JSONObject _json;

        int result=0;
        try {
            _json = new JSONObject(strObj);
            // Uses the top-level Result-or-ErrorNumber rule. A reply that fails to parse or lacks
            // Result returns 0.
            result = _json.getInt("Result");
            if(result==0){
                result=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("catch",e.toString());
        }

        return result;
    }

    //Funció per crear el missatge del registre
    public String createRegisterURL(String deviceName, String imei, String msisdn, String user, String password, String email, String method){
        // Appends deviceName, imei, msisdn, user, password and email in that fixed order, each one
        // encoded. The @ in an email is sent as %40, and a leading + in an msisdn is sent as %2B.
        return URLADR+SERVICE+method+"?deviceName="+urlEncoderTheString(deviceName)+"&imei="+urlEncoderTheString(imei)+"&msisdn="+urlEncoderTheString(msisdn)+"&user="+urlEncoderTheString(user)
                +"&password="+urlEncoderTheString(password)+"&email="+urlEncoderTheString(email);
    }

    //Funció per crear la crida del registre (V2)
    public String createRegisterURLV2( String method){
        // Adds no query string, so the URL names only the service method.
        return URLADR+SERVICE+method;
    }

    //Funció per entregar la resposta de l'exit o no del registre d'usuari
    public int getResponseRegisterUser(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Reads Result at the top level, with no Res wrapper. getResponseRegisterUserNew reads
            // the same kind of reply from inside Res.
            res= _json.getInt("Result");
            // Logged before ErrorNumber is substituted, so for a failure the log shows 0 while the
            // method returns the error code.
            Log.i("INFO","resRegisterUser: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del recordatori
    public String createRequestPasswordURL(String param, String paramType, String language, String method){
        // Sends only param, paramType and language, each encoded. Unlike most builders here, it
        // carries no user or password.
        return URLADR+SERVICE+method+"?param="+urlEncoderTheString(param)+"&paramType="+urlEncoderTheString(paramType)+"&language="+urlEncoderTheString(language);
    }

    //Funció per entregar la resposta de l'exit o no del recordatori
    public int getResponseRequestPassword(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule. The log line records the raw
            // Result before ErrorNumber is substituted.
            res= _json.getInt("Result");
            Log.i("INFO","resRequestPassword: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del ChangeDeviceName
    public String createChangeDeviceNameURL(String user, String password, String imei, String newDeviceName, String method){
        // newDeviceName is encoded like the credentials. Spaces become +, and accented letters
        // become their UTF-8 percent escapes, so é is sent as %C3%A9.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&newDeviceName="+urlEncoderTheString(newDeviceName);
    }

    //Funció per entregar la resposta de l'exit o no del ChangeDeviceName
    public int getResponseChangeDeviceName(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule: {"Result":0,"ErrorNumber":301}
            // returns 301, and an unparsable reply returns 0.
            res= _json.getInt("Result");
            Log.i("INFO","resChangeDeviceName: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del ChangeMsisdn
    public String createChangeMsisdnURL(String user, String password, String imei, String newMsisdn, String method){
        // newMsisdn is encoded, so a leading + in an international number is sent as %2B and does
        // not decode to a space on the server.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&newMsisdn="+urlEncoderTheString(newMsisdn);
    }

    //Funció per crear el missatge de ValidateImei
    public String validateImei(String method, String imei, String appType){
        // Only builds method?imei=..&appType=..; it validates nothing itself. Several getters
        // further down each read one key from a reply, such as TypeSim, PendingActivateSim,
        // DeviceTypeId or Msisdn.
        return URLADR+SERVICE+method+"?imei="+urlEncoderTheString(imei)+"&appType="+urlEncoderTheString(appType);
    }

    //Funció per crear el missatge de ListPrefix
    public String createListPrefixURL(String method){
        // No parameters are added, so the result is the base address, the service path and the
        // method name.
        return URLADR+SERVICE+method;
    }

    //Funció per crear el missatge del GetVehicleProfile
    public String createVehProfileURL(String method, String user, String password, String imei){
        // The method name comes first in this parameter list, unlike most builders where it comes
        // last. Callers must keep the argument order straight, because every parameter is a String
        // and the compiler cannot catch a swap.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei);
    }

    //Funció per crear el missatge de ListApns
    public String createSimOpURL(String method, String user, String password, String imei){
        // Builds the same shape of URL as createVehProfileURL: user, password and imei, with the
        // method name as the first argument.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei);
    }

    //Funció per crear el missatge de MarcasByVehType amb appType 1 fix
    public String createListMarcaURL(String method, String vehicleType){

        return URLADR+SERVICE+method+"?appType="+urlEncoderTheString("1");
    }

    //Funció per crear el missatge de ProfileOptions amb appType 1 fix
    public String createListProfileOptionsURL(String method, String vehicleType){

        return URLADR+SERVICE+method+"?appType="+urlEncoderTheString("1");
    }

    //Funció per crear el missatge de ListModelsByMakeAndVehType amb appType 1 fix
    public String createListModelsURL(String method, String makeId, String vehicleType){

        // makeId is encoded and placed before the fixed appType, so a makeId of 12 gives
        // method?makeId=12&appType=1.
        return URLADR+SERVICE+method+"?makeId="+urlEncoderTheString(makeId)+"&appType="+urlEncoderTheString("1");
    }

    //Funció per entregar la resposta de l'exit o no del Change Msisdn
    public int getResponseChangeMsisdn(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule. Failures return 0.
            res= _json.getInt("Result");
            Log.i("INFO","resChangeDeviceName: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per entregar la resposta de l'exit o no del ValidateImei
    public int getResponseValidateImei(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule, so an invalid IMEI reply with
            // Result 0 returns its ErrorNumber.
            res= _json.getInt("Result");
            Log.i("INFO","resValidateImei: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del ListDevices
    public String createListDevicesURL(String user, String password, String method){
        // Carries only the encoded credentials, with no device identifier.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password);
    }

    //Funció per entregar la resposta de l'exit o no del ListDevices
    public int getResponseListDevices(String strObj) {
        JSONObject _json;
        JSONObject _jsonRes;
        int result=0;
        try {
            _json = new JSONObject(strObj);
            // The list-devices status sits inside Res. The device data itself is read separately
            // by getDevice.
            _jsonRes = _json.getJSONObject("Res");
            result = _jsonRes.getInt("Result");
            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per extreure les dades de Dev llistat de Devices
    public Device getDevice(String strObj) {
        Log.i("INFO","getDevice");
        JSONObject _json=null;
        JSONArray _jsonArray=null;
        // Non-numeric seed texts. If Speed or Odometer is absent, the seed text stays in the
        // variable and later reaches parseNumberOrZero, which returns 0.
        String flo="flo";
        String odom="odom";
        String str="str";
        // The Device is filled through setters only at the end. Any field not found in the reply
        // keeps the local default declared here: null for most strings, 0 for numbers, and an
        // empty string for voltageUpdateTime.
        Device dev=new Device();
        String deviceName=null;
        int DeviceTypeId=0;
        String imei=null;
        int altitude=0;
        int gpsFix=0;
        String gpsTime=null;
        int heading=0;
        String latitude=null;
        String longitude=null;
        String speed=flo;
        String odometer=odom;
        String msisdn=str;
        int comType=0;
        String marca=null;
        String model=null;
        int motionStatus=0;
        double battery=0;
        int supplyVoltage=0;
        String voltageUpdateTime="";

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            _jsonArray= _json.getJSONArray("Dev");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A reply without any device still throws: RouteMapActivity takes it as "nothing to show".
        if (_jsonArray == null || _jsonArray.length() == 0) {
            throw new IllegalStateException("No device in the reply");
        }

        try {
            // Every field is taken from element 0 of Dev, and any further devices in the array are
            // not read. Each lookup has its own try, so one missing or mistyped key does not stop
            // the others.
            deviceName=_jsonArray.getJSONObject(0).getString("DeviceName").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            DeviceTypeId=_jsonArray.getJSONObject(0).getInt("DeviceTypeId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            imei=_jsonArray.getJSONObject(0).getString("Imei").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Position values come from the nested LastPosition object, which is looked up again
            // for each field. If LastPosition is missing, each of these lookups fails on its own
            // and leaves its default.
            altitude=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getInt("Altitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            gpsFix=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getInt("GpsFix");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            gpsTime=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getString("GpsTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            heading=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getInt("Heading");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Latitude and Longitude are kept as text and converted later by parseNumberOrZero.
            // Android's org.json getString also returns the text form of a numeric JSON value, so
            // both "41.5" and 41.5 are accepted.
            latitude=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getString("Latitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            longitude=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getString("Longitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Speed and Odometer are likewise read as text so that parseNumberOrZero can turn any
            // unparsable value into 0.
            speed=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getString("Speed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            odometer=_jsonArray.getJSONObject(0).getJSONObject("LastPosition").getString("Odometer");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            msisdn=_jsonArray.getJSONObject(0).getString("Msisdn").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // ComType is read with getInt, which in Android's org.json truncates a fractional
            // number and also parses numeric strings.
            comType=_jsonArray.getJSONObject(0).getInt("ComType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            marca=_jsonArray.getJSONObject(0).getString("Make");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            model=_jsonArray.getJSONObject(0).getString("Model");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            motionStatus=_jsonArray.getJSONObject(0).getInt("MotionStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Battery is the only device value read as a double, so a reading like 3.7 keeps its
            // fraction.
            battery=_jsonArray.getJSONObject(0).getDouble("Battery");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            supplyVoltage=_jsonArray.getJSONObject(0).getInt("SupplyVoltage");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            voltageUpdateTime=_jsonArray.getJSONObject(0).getString("VoltageUpdateTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All setters run after all lookups, so the order of the lookups above does not affect the
        // Device that is built.
        dev.setDeviceName(deviceName);
        dev.setDeviceTypeId(DeviceTypeId);
        dev.setImei(imei);
        dev.setLastPosAltitude(altitude);
        dev.setLastPosGpsFix(gpsFix);
        dev.setLastPosGpsTime(gpsTime);
        dev.setLastPosHeading(heading);
        // Text is converted to double and then narrowed to float, so "41.38" becomes 41.38f. An
        // empty, null or non-numeric value becomes 0.0f.
        dev.setLastPosLatitude((float) parseNumberOrZero(latitude));
        dev.setLastPosLongitude((float) parseNumberOrZero(longitude));
        dev.setLastPosSpeed((float) parseNumberOrZero(speed));
        // The odometer is cast to int, which truncates toward zero, so "1234.9" becomes 1234.
        dev.setOdom((int) parseNumberOrZero(odometer));
        dev.setMsisdn(msisdn);
        dev.setcomType(comType);
        dev.setMarca(marca);
        dev.setModel(model);
        dev.setMotionStatus(motionStatus);
        dev.setBattery(battery);
        dev.setSupplyVoltage(supplyVoltage);
        dev.setVoltageUpdateTime(voltageUpdateTime);

        return dev;
    }

    //Funció per crear el missatge del change email
    public String createChangeEmailURL(String user, String password, String newEmail, String method){
        // newEmail is encoded, so its @ becomes %40.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&newEmail="+urlEncoderTheString(newEmail);
    }

    public String createChangeVehicleProfileURL(String strObj){
        // Appends strObj with no encoding and no separator. Whatever the caller passes, including
        // any query part, must already be URL-safe.
        return URLADR+SERVICE+strObj;

    }

    //Funció per crear el missatge del SendGPRSMessageToDevice
    public String createSendGPRSURL(String user, String password, String imei,String msg, String method){
        // msg is encoded, so & or = inside the message text cannot break the query. They are sent
        // as %26 and %3D.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&msg="+urlEncoderTheString(msg);
    }

    //Funció per entregar la resposta de l'exit o no del Change Email
    public int getResponseChangeEmail(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule. The log line shows the raw Result.
            res= _json.getInt("Result");
            Log.i("INFO","resChangeEmail: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del change password
    public String createChangePasswordURL(String user, String password, String newPassword,String method){
        // Both the current and the new password are encoded, so a + in a password is sent as %2B
        // and is not read as a space.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&newPassword="+urlEncoderTheString(newPassword);
    }

    //Funció per entregar la resposta de l'exit o no del Change Password
    public int getResponseChangePassword(String strObj) {
        JSONObject _json;
        int res=0;
        try {
            _json = new JSONObject(strObj);
            // Follows the top-level Result-or-ErrorNumber rule, and returns 0 for an unparsable
            // reply.
            res= _json.getInt("Result");
            Log.i("INFO","resChangePassword: "+res);
            if(res==0){
                res=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    //Funció per crear el missatge del GetUserAppDevices
    public String createGetUserAppDevicesURL(String user, String password, String method){
        // Carries only the encoded credentials. The device entries in the reply are read by
        // getUserAppDevices.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password);
    }

    //Funció per entregar la resposta de l'exit o no del GetUserAppDevices
    public int getResponseGetUserAppDevices(String strObj) {
        JSONObject _json;
        int result=0;
        try {
            _json = new JSONObject(strObj);
            // The status is nested inside Res, while the device array in the same kind of reply
            // sits at the top level under Dev.
            JSONObject _jsonRes = _json.getJSONObject("Res");
            result = _jsonRes.getInt("Result");
            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per extreure les dades de la UserAppDeviecs array -> llistat dispositius del compte
    public List<UserAppDevices> getUserAppDevices(String strObj) {
        Log.i("INFO","getUserAppDevices");
        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String deviceDesc=null;
        String deviceToken=null;
        int idIdioma=0;
        int platformId=0;
        Boolean pushReception=false;
        int userAppDeviceId=0;
        List<UserAppDevices> listDevUser= new ArrayList<UserAppDevices>();



        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            _jsonArray= _json.getJSONArray("Dev");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A reply without a Dev array gives an empty list rather than null. Most list parsers
        // below return null in that case.
        if(_jsonArray==null){
            return listDevUser;
        }
        for (int i = 0; i < _jsonArray.length(); i++) {

            try {
                deviceDesc=_jsonArray.getJSONObject(i).getString("DeviceDesc").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                deviceToken=_jsonArray.getJSONObject(i).getString("DeviceToken").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                idIdioma=_jsonArray.getJSONObject(i).getInt("IdIdioma");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                platformId=_jsonArray.getJSONObject(i).getInt("PlatformId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                pushReception=_jsonArray.getJSONObject(i).getBoolean("PushReception");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                userAppDeviceId=_jsonArray.getJSONObject(i).getInt("UserAppDeviceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // One UserAppDevices is added for each element of Dev, in array order. pushReception
            // is a boxed Boolean that starts as false.
            listDevUser.add(new UserAppDevices(deviceDesc,deviceToken,idIdioma,platformId,pushReception,userAppDeviceId));

            // Reads the new entry back with get(i). This works because exactly one element is
            // added per iteration, so the list index always equals the loop index.
            Log.i("INFO","devUSerList:"+listDevUser.get(i).deviceDesc +" DeviceToken:"+listDevUser.get(i).deviceToken+" IdIdioma:"+listDevUser.get(i).idIdioma+" PlatformId:"+listDevUser.get(i).platformId+" PushReception:"+listDevUser.get(i).pushReception+" UserAppDeviceId:"+listDevUser.get(i).userAppDeviceId);
        }
        Log.i("INFO","fin  WS");

        return listDevUser;

    }

    //Funció per crear el missatge del SetMainPushReceiver
    public String createSetMainPushReceiverURL(String user, String password, String userAppDeviceId, String method){
        // userAppDeviceId is passed as a String and encoded like the credentials, although it is
        // an identifier.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&userAppDeviceId="+urlEncoderTheString(userAppDeviceId);
    }

    //Funció per entregar la resposta de l'exit o no del SetMainPushReceiver
    public int getResponseSetMainPushReceiver(String strObj) {
        JSONObject _json;
        int result=0;
        try {
            _json = new JSONObject(strObj);

            // Reads the top-level Result and swaps in ErrorNumber when it is 0. Failures return 0.
            result= _json.getInt("Result");
            Log.i("INFO","res SetMainPushReceiver: "+result);
            if(result==0){
                result=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per crear el missatge del DeleteUserAppDevice
    public String createDeleteUserAppDeviceURL(String user, String password, String userAppDeviceId, String method){
        // Builds the same query shape as createSetMainPushReceiverURL; only the method name
        // differs.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&userAppDeviceId="+urlEncoderTheString(userAppDeviceId);
    }
    //Funció per entregar la resposta de l'exit o no del DeleteUserAppDevice
    public int getResponseDeleteUserAppDevice(String strObj) {
        JSONObject _json;
        int result=0;
        try {
            _json = new JSONObject(strObj);

            // Follows the top-level Result-or-ErrorNumber rule, with the raw Result logged first.
            result= _json.getInt("Result");
            Log.i("INFO","res DeleteUserAppDevice: "+result);
            if(result==0){
                result=_json.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per crear el missatge del ListNumEvents
    public String createListNumEventsURL(String user, String password, String imei,String num,String orderDesc, String method){
        // num and orderDesc are passed as Strings and encoded, so the caller decides their exact
        // text form.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+
                urlEncoderTheString(imei)+"&num="+urlEncoderTheString(num)+"&orderDesc="+urlEncoderTheString(orderDesc);
    }
    //Funció per entregar la resposta de l'exit o no del ListNumEvents
    public int getResponseListEvents(String strObj) {
        int result=0;
        try {
            JSONObject _json = new JSONObject(strObj);
            // The event-list status sits inside Res. The events themselves are under the top-level
            // Ev array and are read by getListEvents.
            JSONObject _jsonRes= _json.getJSONObject("Res");

            result= _jsonRes.getInt("Result");

            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per extreure les dades de l'array Ev -> llistat d'events
    public List<Events> getListEvents(String strObj) {
        Log.i("INFO","getListEvents");
        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int eventCode=0;
        int altitude=0;
        int gpsFix=0;
        String gpsTime="";
        int heading=0;
        String latitude="";
        String longitude="";
        double speed=0.0;
        double odometer=0.0;

        List<Events> listEvents= new ArrayList<Events>();



        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The events are read from the top-level Ev array.
            _jsonArray= _json.getJSONArray("Ev");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no Ev array the method returns null, not an empty list, so callers must check for
        // null before iterating.
        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listEvents=null;
        }else{
            for (int i = 0; i < _jsonArray.length(); i++) {
                // Every value is reset at the start of each element, so a key missing from one
                // event gives the default rather than a value left over from the previous event.
                eventCode=0;
                altitude=0;
                gpsFix=0;
                gpsTime="";
                heading=0;
                latitude="";
                longitude="";
                speed=0.0;
                odometer=0.0;

                try {
                    eventCode = _jsonArray.getJSONObject(i).getInt("EventCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Position values sit in each event's nested EventPosition object. If that
                    // object is missing, each lookup fails on its own and keeps its reset value.
                    altitude = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getInt("Altitude");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    gpsFix = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getInt("GpsFix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    gpsTime = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getString("GpsTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    heading = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getInt("Heading");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    latitude = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getString("Latitude");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    longitude = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getString("Longitude");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Speed and Odometer are read directly as doubles. Android's org.json also
                    // parses a numeric string here, so "12.5" and 12.5 both give 12.5.
                    speed = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getDouble("Speed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    odometer = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getDouble("Odometer");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Coordinates go through parseNumberOrZero and are then narrowed to float, so
                // "41.38" becomes 41.38f and "" becomes 0.0f.
                listEvents.add(new Events(eventCode, altitude, gpsFix, gpsTime, heading, (float) parseNumberOrZero(latitude), (float) parseNumberOrZero(longitude), speed, odometer));

                // Reads the new entry back with get(i), which matches the element just added
                // because each iteration adds exactly one event.
                Log.i("INFO", "i:" + i + ":" + listEvents.get(i).eventCode + listEvents.get(i).altitude + listEvents.get(i).gpsFix + listEvents.get(i).gpsTime + listEvents.get(i).heading + listEvents.get(i).latitude + listEvents.get(i).longitude + listEvents.get(i).speed);
            }
        }
             Log.i("INFO","fin  WS");
        return listEvents;

    }


    /**
     * Appends the events from a reply's Ev array to the list it is given, and returns that same
     * list object, so results from several replies can be collected into one list.
     */
    public List<Events> addListEvents(String strObj,List<Events> listEvents) {
        Log.i("INFO","getListEvents");
        JSONObject _json=null;
        JSONArray _jsonArray=null;

        try {
            _json= new JSONObject(strObj);

            // isNull is true both for a missing key and for an explicit JSON null, so a reply
            // without events leaves the list unchanged.
            if(!_json.isNull("Ev")) {

                _jsonArray=_json.getJSONArray("Ev");

                for (int i = 0; i < _jsonArray.length(); i++) {

                    // Each event starts from the no-argument Events constructor, so a field whose
                    // key is absent or null keeps whatever default Events gives it.
                    Events events = new Events();

                    if(!_jsonArray.getJSONObject(i).isNull("EventCode"))
                    events.setEventCode(_jsonArray.getJSONObject(i).getInt("EventCode"));

                    // An event is added only if it has an EventPosition. Elements without one are
                    // skipped, even when they carry an EventCode.
                    if(!_jsonArray.getJSONObject(i).isNull("EventPosition")) {

                        JSONObject obj = _jsonArray.getJSONObject(i).getJSONObject("EventPosition");

                        if(!obj.isNull("Altitude"))
                            events.setAltitude(obj.getInt("Altitude"));

                        if(!obj.isNull("GpsFix"))
                            events.setGpsFix(obj.getInt("GpsFix"));

                        if(!obj.isNull("GpsTime"))
                            events.setGpsTime(obj.getString("GpsTime"));

                        if(!obj.isNull("Heading"))
                            events.setHeading(obj.getInt("Heading"));

                        // Parsed with Float.parseFloat rather than parseNumberOrZero, so a
                        // non-numeric coordinate throws. The outer catch then ends the loop, and
                        // events appended before it stay in the list.
                        if(!obj.isNull("Latitude"))
                            events.setLatitude(Float.parseFloat(obj.getString("Latitude")));

                        if(!obj.isNull("Longitude"))
                            events.setLongitude(Float.parseFloat(obj.getString("Longitude")));

                        // Speed is read with getInt, which truncates a fractional value, so 12.7
                        // is stored as 12.
                        if(!obj.isNull("Speed"))
                            events.setSpeed(obj.getInt("Speed"));

                        if(!obj.isNull("Odometer"))
                            events.setOdometer(obj.getDouble("Odometer"));

                        listEvents.add(events);
                    }
                }
                Log.i("INFO","fin  WS");
            }
        } catch (Exception e ) {
            Log.e("INFO",e.toString());
        }

        return listEvents;
    }

    //Funció per crear el missatge del ListEvents
    public String createListEventsURL(String user, String password, String imei,String startTime,String endTime, String eventFilter, String orderDesc, String method){
        // All seven values are encoded. startTime and endTime therefore have their spaces and
        // colons escaped, and eventFilter and orderDesc travel as whatever text the caller gives.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+
                urlEncoderTheString(imei)+"&startTime="+urlEncoderTheString(startTime)+"&endTime="+urlEncoderTheString(endTime)+
                "&eventFilter="+urlEncoderTheString(eventFilter)+"&orderDesc="+urlEncoderTheString(orderDesc);
    }

    //Funció per extreure les dades del llistat dels paisos amb els prefixos
    public List<Prefix> getPrefixData(String strObj) {
        Log.i("INFO","ListPrefix");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int idPrefix=0;
        String nameState="";
        String iso2="";
        String iso3="";
        String phone="";

        List<Prefix> listPrefix= new ArrayList<Prefix>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Reads the PrefixList array, the same key that getListPrefixOptions reads.
            // getListPrefix reads a key named Prefix instead.
            _jsonArray= _json.getJSONArray("PrefixList");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing PrefixList gives null instead of an empty list.
        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listPrefix=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idPrefix = _jsonArray.getJSONObject(i).getInt("IdPrefix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    nameState = _jsonArray.getJSONObject(i).getString("NameState");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso2 = _jsonArray.getJSONObject(i).getString("Iso2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso3 = _jsonArray.getJSONObject(i).getString("Iso3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    phone = _jsonArray.getJSONObject(i).getString("Phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Adds one Prefix per element, in array order, with the arguments in the order
                // idPrefix, nameState, iso2, iso3, phone.
                listPrefix.add(new Prefix(idPrefix, nameState, iso2, iso3, phone));

                Log.i("INFO", "i:" + i + ":" + listPrefix.get(i).idPrefix + listPrefix.get(i).nameState + listPrefix.get(i).iso2 + listPrefix.get(i).iso3 + listPrefix.get(i).phone);
            }
        }
        Log.i("INFO","fin  WS");

        return listPrefix;

    }

    //Funció per extreure les dades de GetSimData
    public SimClass getSimData(String strObj) {
        Log.i("INFO","SimData");
        JSONObject _json=null;
        JSONObject _jsonRes=null;
        // Despite its name, this holds the Apn JSON object, not an array.
        JSONObject _jsonArray=null;

        String apnName="";
        int idApn=0;
        int isCustomApn=0;
        String operatorName="";
        String password="";
        String stateApn="";
        String userName="";
        String msisdn="";
        SimClass sc=null;

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Msisdn is read from SimInfo before Apn is looked up, but it is only used if an Apn
            // object is also found.
            _jsonRes= _json.getJSONObject("SimInfo");
            try {
                msisdn = _jsonRes.getString("Msisdn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // The null check stops a reply without SimInfo from calling getJSONObject on null.
            // _jsonArray then stays null and no SimClass is built.
            if(_jsonRes!=null) _jsonArray= _jsonRes.getJSONObject("Apn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an Apn object the method returns null, so callers must handle a null SimClass.
        if(_jsonArray==null){
            Log.i("INFO","ES NUL");

        }else {

                try {
                    apnName =_jsonArray.getString("ApnName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    password =_jsonArray.getString("Password");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                        idApn =_jsonArray.getInt("IdApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                        isCustomApn=_jsonArray.getInt("IsCustomApn");
                } catch (JSONException e) {
                        e.printStackTrace();
                }

                try {
                        operatorName=_jsonArray.getString("OperatorName");
                } catch (JSONException e) {
                        e.printStackTrace();
                }

                try {
                    stateApn=_jsonArray.getString("StateApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            try {
                userName=_jsonArray.getString("UserName");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The constructor order is apnName, idApn, isCustomApn, operatorName, password,
            // stateApn, userName, msisdn. This differs from the order the keys are read, so keep
            // it aligned with SimClass's parameters when editing.
            sc= new SimClass(apnName, idApn, isCustomApn, operatorName,  password, stateApn, userName,  msisdn);

        }
        Log.i("INFO","fin  WS");

        return sc;

    }

    //Funció per extreure les dades de ListAPN
    public List<Operador> getApnData(String strObj) {
        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String apnName="";

        String operatorName="";
        String password="";
        String stateApn="";
        String userName="";

        List<Operador> listApn= new ArrayList<Operador>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Reads the ApnList array. getListOperador reads an array named Apn into the same
            // Operador type.
            _jsonArray= _json.getJSONArray("ApnList");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listApn=null;
        }else {
            // These two counters are declared outside the loop, next to the string fields, and are
            // filled from each element's IsCustomApn and IdApn.
            int isCustomApn = 0;
            int idApn = 0;

            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    isCustomApn = _jsonArray.getJSONObject(i).getInt("IsCustomApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    stateApn = _jsonArray.getJSONObject(i).getString("StateApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    operatorName = _jsonArray.getJSONObject(i).getString("OperatorName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    apnName = _jsonArray.getJSONObject(i).getString("ApnName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    password = _jsonArray.getJSONObject(i).getString("Password");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    userName = _jsonArray.getJSONObject(i).getString("UserName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    idApn = _jsonArray.getJSONObject(i).getInt("IdApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The constructor order is stateApn, operatorName, apnName, userName, password,
                // isCustomApn, idApn. It does not follow the order the keys are read in.
                listApn.add(new Operador(stateApn, operatorName, apnName, userName, password, isCustomApn, idApn));

                Log.i("INFO", "i:" + i + ":" + listApn.get(i).stateApn + listApn.get(i).operatorName + listApn.get(i).apnName + listApn.get(i).userName + listApn.get(i).password + listApn.get(i).isCustomApn);
            }
        }
        Log.i("INFO","fin  WS");

        return listApn;

    }

    //Funció per extreure les dades de validateImei
    public int getTypeSim(String strObj) {
        Log.i("INFO","ResponseLogin");

        JSONObject _json=null;
        int typeSim = 0;

        try {
            _json = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Returns the top-level TypeSim integer, or 0 if the key is missing.
            typeSim = _json.getInt("TypeSim");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("INFO", "fin  WS");

        return typeSim;
    }

    //Funció per extreure les dades de validateImei
    public int getPendingActivateSim(String strObj) {
        Log.i("INFO","ResponseLogin");

        JSONObject _json=null;
        int pendingActivateSim = 0;

        try {
            _json = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Returns the top-level PendingActivateSim integer, or 0 if the key is missing.
            pendingActivateSim = _json.getInt("PendingActivateSim");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("INFO", "fin  WS");

        return pendingActivateSim;
    }

    //Funció per extreure les dades de validateImei
    public int getDeviceType(String strObj) {
        Log.i("INFO","ResponseLogin");

        JSONObject _json=null;
        int DeviceTypeId = 0;

        try {
            _json = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Reads DeviceTypeId at the top level and returns 0 when it is absent. getDevType
            // reads DeviceType instead.
            DeviceTypeId = _json.getInt("DeviceTypeId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("INFO","fin  WS");

        return DeviceTypeId;
    }

    //Funció per extreure les dades de validateImei
    public String getMsisdn(String strObj) {
        Log.i("INFO","ResponseLogin");

        JSONObject _json=null;
        String Msisdn="";

        try {
            _json = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Returns the top-level Msisdn as text. An empty string means the key was missing.
            Msisdn = _json.getString("Msisdn");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("INFO","fin  WS");

        return Msisdn;
    }

    //Funció per extreure les dades de l'array Prefix
    public List<Prefix> getListPrefix(String strObj) {
        Log.i("INFO","ListPrefix");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int idPrefix=0;
        String nameState="";
        String iso2="";
        String iso3="";
        String phone="";

        List<Prefix> listPrefix= new ArrayList<Prefix>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads an array named Prefix. The rest is identical to getListPrefixOptions, which
            // reads PrefixList.
            _jsonArray= _json.getJSONArray("Prefix");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listPrefix=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idPrefix = _jsonArray.getJSONObject(i).getInt("IdPrefix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    nameState = _jsonArray.getJSONObject(i).getString("NameState");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso2 = _jsonArray.getJSONObject(i).getString("Iso2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso3 = _jsonArray.getJSONObject(i).getString("Iso3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    phone = _jsonArray.getJSONObject(i).getString("Phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listPrefix.add(new Prefix(idPrefix, nameState, iso2, iso3, phone));

                Log.i("INFO", "i:" + i + ":" + listPrefix.get(i).idPrefix + listPrefix.get(i).nameState + listPrefix.get(i).iso2 + listPrefix.get(i).iso3 + listPrefix.get(i).phone);
            }
        }
        Log.i("INFO","fin  WS");

        return listPrefix;

    }

    //Funció per extreure les dades de l'array PrefixList
    public List<Prefix> getListPrefixOptions(String strObj) {
        Log.i("INFO","ListPrefix");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int idPrefix=0;
        String nameState="";
        String iso2="";
        String iso3="";
        String phone="";

        List<Prefix> listPrefix= new ArrayList<Prefix>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads PrefixList, the same key as getPrefixData, and builds the same list of Prefix
            // objects.
            _jsonArray= _json.getJSONArray("PrefixList");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listPrefix=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idPrefix = _jsonArray.getJSONObject(i).getInt("IdPrefix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    nameState = _jsonArray.getJSONObject(i).getString("NameState");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso2 = _jsonArray.getJSONObject(i).getString("Iso2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    iso3 = _jsonArray.getJSONObject(i).getString("Iso3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    phone = _jsonArray.getJSONObject(i).getString("Phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listPrefix.add(new Prefix(idPrefix, nameState, iso2, iso3, phone));

                Log.i("INFO", "i:" + i + ":" + listPrefix.get(i).idPrefix + listPrefix.get(i).nameState + listPrefix.get(i).iso2 + listPrefix.get(i).iso3 + listPrefix.get(i).phone);
            }
        }
        Log.i("INFO","fin  WS");

        return listPrefix;

    }

    //Funció per extreure les dades del perfil del vehicle
    public VehicleProfile getVehProfile(String strObj) {
        Log.i("INFO","VehProfile");

        JSONObject _json=null;
        JSONObject _jsonArray=null;


        int anyVehiculo=0;
        int cilindrada=0;
        String codiPais="";
        String cp="";
        int idMarca=0;
        int kms=0;
        int idModel=0;
        int idMovil=0;

        VehicleProfile vp=null;

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Vehicle is a single JSON object; the variable name notwithstanding, no array is
            // involved.
            _jsonArray= _json.getJSONObject("Vehicle");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a Vehicle object the method returns null instead of a profile filled with zeros.
        if(_jsonArray==null){
            Log.i("INFO","ES NUL");

        }else {

            try {
                anyVehiculo = _jsonArray.getInt("AnyVehiculo");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                cilindrada = _jsonArray.getInt("Cilindrada");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                codiPais = _jsonArray.getString("CodiPais");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                cp = _jsonArray.getString("Cp");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                idMarca = _jsonArray.getInt("IdMarca");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                kms = _jsonArray.getInt("Kms");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                idModel = _jsonArray.getInt("IdModel");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                idMovil = _jsonArray.getInt("IdMovil");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The constructor takes idMarca, idModel and then kms, while the keys are read with
            // Kms before IdModel. The argument order here must match VehicleProfile's parameters,
            // not the order of the reads.
            vp = new VehicleProfile(anyVehiculo, cilindrada, codiPais, cp, idMarca, idModel, kms, idMovil);

        }
        Log.i("INFO","fin  WS");

        return vp;

    }

    //Funció per extreure el llistat de models
    public List<Model> getListModel(String strObj) {
        Log.i("INFO","ListMakesByVehType");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int idMake=0;
        String modelName="";
        int idVehicleType=0;
        int idModel=0;


        List<Model> listModel= new ArrayList<Model>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads the Models array. A missing array makes the method return null.
            _jsonArray= _json.getJSONArray("Models");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listModel=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idMake = _jsonArray.getJSONObject(i).getInt("IdMake");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    modelName = _jsonArray.getJSONObject(i).getString("ModelName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    idVehicleType = _jsonArray.getJSONObject(i).getInt("IdVehicleType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    idModel = _jsonArray.getJSONObject(i).getInt("IdModel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listModel.add(new Model(idMake, idModel, modelName, idVehicleType));

                Log.i("INFO", "i:" + i + ":" + listModel.get(i).idMake + listModel.get(i).idModel + listModel.get(i).modelName + listModel.get(i).idVehicleType);
            }
        }
        Log.i("INFO","fin  WS");

        return listModel;

    }

    //Funció per extreure els ajustos del dispositiu
    public List<DevSettings> getListDevSettings(String strObj) {
        Log.i("INFO","AllDevSet");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        // activo starts as true, so a settings entry whose Activo lookup fails is treated as
        // active.
        boolean activo=true;
        String parameters="";
        int tipoConfiguracion=0;


        List<DevSettings> listDevSet= new ArrayList<DevSettings>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The settings come from the AllDevSet array. Without it the method returns null.
            _jsonArray= _json.getJSONArray("AllDevSet");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevSet=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    activo = _jsonArray.getJSONObject(i).getBoolean("Activo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    parameters = _jsonArray.getJSONObject(i).getString("Parameters");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    tipoConfiguracion = _jsonArray.getJSONObject(i).getInt("TipoConfiguracion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each entry keeps Parameters as raw text, alongside its active flag and its
                // TipoConfiguracion number.
                listDevSet.add(new DevSettings(activo, parameters, tipoConfiguracion));
            }
        }
        Log.i("INFO","fin  WS");

        return listDevSet;

    }

    //Funció per extreure el llistat de marques
    public List<Marca> getListMarca(String strObj) {
        Log.i("INFO","ListModelsByMakeAndVehType");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int idMake=0;
        String makeName="";
        int idVehicle=0;


        List<Marca> listMarca= new ArrayList<Marca>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads the Makes array and returns null when it is absent.
            _jsonArray= _json.getJSONArray("Makes");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listMarca=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idMake = _jsonArray.getJSONObject(i).getInt("IdMake");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    makeName = _jsonArray.getJSONObject(i).getString("MakeName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The key is spelled idVehicleType with a lower-case i. org.json keys are
                    // case-sensitive, so IdVehicleType would not match here.
                    idVehicle = _jsonArray.getJSONObject(i).getInt("idVehicleType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The constructor order is idMake, makeName, idVehicle.
                listMarca.add(new Marca(idMake, makeName, idVehicle));

                Log.i("INFO", "i:" + i + ":" + listMarca.get(i).idMake + listMarca.get(i).makeName + listMarca.get(i).idVehicle);
            }
        }
        Log.i("INFO","fin  WS");

        return listMarca;

    }

    //Funció per extreure el llistat d'operadors (APN)
    public List<Operador> getListOperador(String strObj) {
        Log.i("INFO","ListApns");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String apnName="";

        String operatorName="";
        String password="";
        String stateApn="";
        String userName="";


        List<Operador> listOperador= new ArrayList<Operador>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Here Apn is read as an array of operators, while in getSimData Apn is a single
            // object inside SimInfo.
            _jsonArray= _json.getJSONArray("Apn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listOperador=null;
        }else {

            int isCustomApn=0;
            int idApn=0;

            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    isCustomApn = _jsonArray.getJSONObject(i).getInt("IsCustomApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    stateApn = _jsonArray.getJSONObject(i).getString("StateApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    operatorName = _jsonArray.getJSONObject(i).getString("OperatorName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    apnName = _jsonArray.getJSONObject(i).getString("ApnName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    password = _jsonArray.getJSONObject(i).getString("Password");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    userName = _jsonArray.getJSONObject(i).getString("UserName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    idApn = _jsonArray.getJSONObject(i).getInt("IdApn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Builds Operador with the same argument order as getApnData, so both list parsers
                // give the same shape of object.
                listOperador.add(new Operador(stateApn, operatorName, apnName, userName, password, isCustomApn, idApn));

                Log.i("INFO", "i:" + i + ":" + listOperador.get(i).stateApn + listOperador.get(i).operatorName + listOperador.get(i).apnName + listOperador.get(i).userName + listOperador.get(i).password + listOperador.get(i).isCustomApn);
            }
        }
        Log.i("INFO","fin  WS");

        return listOperador;

    }

    //Funció per passar els caràcters especials
    public String urlEncoderTheString(String toEncode){
        try {
            // URLEncoder uses form encoding in UTF-8: letters, digits and . - * _ are kept, a
            // space becomes +, and every other character becomes one %XX per UTF-8 byte. For
            // example, "a b&c" becomes a+b%26c.
            toEncode = URLEncoder.encode(toEncode, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encoding throws, the input comes back unchanged. A null argument therefore returns
        // null, which string concatenation writes into the URL as the text null.
        return toEncode;
    }

    private double parseNumberOrZero(String value) {
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as 1e3, so "
            // 12.5 " gives 12.5 and "1e3" gives 1000.0.
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            // Unparsable text and null both give 0, so callers cannot tell an absent value from a
            // real zero.
            return 0;
        }
    }

    public String VehicleDev(String method){
        // Returns the same URL as createGenericURL for the same method name.
        return URLADR+SERVICE+method;
    }

    //Funció per crear el missatge de DeviceSettins
    public String createDevByTypeURL(String user, String password, String imei, String appType, int tipoConfig, String method){
        // The int tipoConfig is appended as its decimal text under the query name configType, so 3
        // gives configType=3.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+
                "&appType="+urlEncoderTheString(appType)+"&configType="+tipoConfig;
    }

    public String createDeviceByimeiURL(String method, String imei, String telf){
        // Carries only an imei and a telf value, with no credentials, and takes the method name
        // first.
        return URLADR+SERVICE+method+"?imei="+urlEncoderTheString(imei)+"&telf="+urlEncoderTheString(telf);
    }

    //Funció per extreure l'idmovil
    public int getIdMovil(String strObj) {
        Log.i("INFO","idMovil");

        JSONObject _json=null;
        int idMovil=0;

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Returns the top-level IdMovil, or 0 when it is missing.
            idMovil = _json.getInt("IdMovil");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("INFO","fin  WS");

        return idMovil;

    }

    //Funció per crear el missatge de create list avisos movil
    public String createListAvisosMovilURL(String user, String password, String imei, String appType, String method){
        // All four values are encoded, and appType is taken from the caller rather than being
        // fixed.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&appType="+
                urlEncoderTheString(appType);
    }

    public int getCreditosAv(String strObj) {

        int numCredits=0;

        try {
            JSONObject _json = new JSONObject(strObj);

            try {
                // The lookup is nested inside the parse try, so both a parse failure and a missing
                // NumCredits return 0.
                numCredits = _json.getInt("NumCredits");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return numCredits;
    }

    public int getCreditosMan(String strObj) {

        int numCredits=0;

        try {
            JSONObject _json = new JSONObject(strObj);

            try {
                // Reads TotalCreditos, not NumCredits. As in getCreditosAv, both a parse failure
                // and a missing key return 0.
                numCredits = _json.getInt("TotalCreditos");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return numCredits;
    }

    //Funció per extreure avisos movil i construir l'ArrayList de AvisosClass
    public List<AvisosClass> geteventosdAv(String strObj) {


        JSONObject _json = null;
        JSONArray _jsonArray = null;
        JSONArray _jsonEvents = null;
        String phone = "";
        int deviceTypeId = 0;
        int event = 0;

        List<AvisosClass> listAvisos = new ArrayList<AvisosClass>();
        try {
            _json = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns an empty list at once when the text does not parse. This parser never
            // returns null.
            return listAvisos;
        }

        try {
            _jsonArray = _json.getJSONArray("AvisosMovil");
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without AvisosMovil also gives an empty list, not null.
            return listAvisos;
        }

        for (int i = 0; i < _jsonArray.length(); i++) {

            // A new empty array for each element means an entry without Events gets a zero-length
            // int array instead of the previous entry's events.
            _jsonEvents = new JSONArray();
            try {
                _jsonEvents = _jsonArray.getJSONObject(i).getJSONArray("Events");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                deviceTypeId = _jsonArray.getJSONObject(i).getInt("DeviceTypeId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                phone = _jsonArray.getJSONObject(i).getString("Phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sized to the number of entries in Events. A slot whose Event lookup fails stays 0,
            // so the array length always equals the number of entries.
            int eventos[] = new int[_jsonEvents.length()];

            for (int y = 0; y < _jsonEvents.length(); y++) {

                try {
                    event = _jsonEvents.getJSONObject(y).getInt("Event");
                    // Stored by index, so the order of the codes matches their order in the reply.
                    eventos[y] = event;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The constructor order is event codes, phone, deviceTypeId. phone and deviceTypeId
            // are not reset between elements.
            AvisosClass a = new AvisosClass(eventos, phone, deviceTypeId);
            listAvisos.add(a);

        }

        return listAvisos;
    }

    /**
     * Returns the top-level PurchaseURL, or an empty string when the text does not parse or the
     * key is missing.
     */
    public String getURLAvisos(String strObj){
        JSONObject _json = null;
        String validate="";
        try {
            _json = new JSONObject(strObj);

            try {
                validate = _json.getString("PurchaseURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return validate;
    }

    public String createListNumNoticesURL(String user, String password, String imei,  String method){
        // appType is always 1, and the encoder leaves it as 1.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&appType="+
                urlEncoderTheString("1");
    }

    public String createListCampaignsURL(String user, String password, String make, String model, String displ, String kms, String year, String pais, String cp, String method){

        // The parameters pais and cp are sent under the query names country and postalcode. The
        // others keep their names, and all values are encoded.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&make="+urlEncoderTheString(make)+
                "&model="+urlEncoderTheString(model)+"&displ="+urlEncoderTheString(displ)+"&kms="+urlEncoderTheString(kms)+"&year="+urlEncoderTheString(year)+
                "&country="+urlEncoderTheString(pais)+"&postalcode="+urlEncoderTheString(cp);
    }

    //Funció per entregar la resposta de l'exit o no del ListNotices
    public int getResponseListNotices(String strObj) {
        int result=0;
        try {
            JSONObject _json = new JSONObject(strObj);
            // The notice-list status sits inside Res and follows the Result-or-ErrorNumber rule.
            JSONObject _jsonRes= _json.getJSONObject("Res");

            result= _jsonRes.getInt("Result");

            if(result==0){
                result=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //Funció per extreure les dades de l'array Noticesmovil -> llistat d'avisos
    public List<Notice> getListNotices(String strObj) {
        Log.i("INFO","getListNotices");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        int typenoitce=0;
        String valuenotice="";
        List<Notice> listNotice= new ArrayList<Notice>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads the Noticesmovil array. Without it the method returns null.
            _jsonArray= _json.getJSONArray("Noticesmovil");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listNotice=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    typenoitce = _jsonArray.getJSONObject(i).getInt("Typenotice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    valuenotice = _jsonArray.getJSONObject(i).getString("Valuenotice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each Notice gets its Typenotice integer and its Valuenotice text.
                listNotice.add(new Notice(typenoitce, valuenotice));

                Log.i("INFO", "i:" + i + ":" + listNotice.get(i).getTypeNotice() + listNotice.get(i).getValueNotice());
            }
        }
        Log.i("INFO","fin  WS");

        return listNotice;

    }

    public String createSIMContractsUrl(String user, String password, String imei, String lang, String method) {
        String url = "";

        // lang is sent under the query name language, and all four values are encoded.
        url= (URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+
                "&imei="+urlEncoderTheString(imei)+"&language="+urlEncoderTheString(lang));

        return url;
    }

    public String createChangeSimUrl(String user, String password, String imei, String method, String oldIdPlan, String newIdPlan) {
        String url = "";

        // The plan ids are sent as old_idPlan and new_idPlan. The method name comes before them in
        // the parameter list, so keep the argument order straight at call sites.
        url= (URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+
                "&imei="+urlEncoderTheString(imei)+"&old_idPlan="+urlEncoderTheString(oldIdPlan)+"&new_idPlan="+urlEncoderTheString(newIdPlan));

        return url;
    }

    /**
     * Unlike most parsers here, a missing CurrentPlan or PurchaseURL is not caught: the
     * JSONException reaches the caller through the throws clause.
     */
    public SimPlan getCurrentSimPlan(String strObj) throws JSONException {

        Log.d("webservicesim","entrasim");
        JSONObject jsonBody = null;
        String purchaseURL = "";
        SimPlan sp = new SimPlan();

        try {
            jsonBody = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both top-level lookups sit outside any try, so a reply without either key fails the
        // whole call instead of returning a partly filled plan.
        JSONObject currentPlan=jsonBody.getJSONObject("CurrentPlan");
        Log.d("currentplan",currentPlan.toString());
        purchaseURL = jsonBody.getString("PurchaseURL");

        try {
            // The ids and PendingDays are read as text and passed to Integer.parseInt, so "30" and
            // 30 both work. A value written as 30.0 gives NumberFormatException, which the
            // JSONException handler does not catch.
            sp.setIdGroupPlan(Integer.parseInt(currentPlan.getString("IdGroupPlan")));
            sp.setIdPlan(Integer.parseInt(currentPlan.getString("IdPlan")));
            sp.setPendingDays(Integer.parseInt(currentPlan.getString("PendingDays")));
            sp.setSimActivationDate(currentPlan.getString("SimActivationDate"));
            sp.setSimExpirationDate(currentPlan.getString("SimExpirationDate"));

            // The setters run in order inside one try, so a missing key stops the ones after it.
            // Without PendingDays, the plan keeps its two ids but gets no dates and no URL.
            sp.setUrl(purchaseURL);
        } catch(JSONException e) {
            e.printStackTrace();
            Log.d("webservicesim", e.toString());
        }
        return sp;
    }

    public ArrayList<SimPlan> getAlternativeSimPlans(String strObj) throws JSONException{
        Log.d("webservicesim","entrasim");
        JSONObject jsonBody = null;
        ArrayList<SimPlan> alternativeplanlist = new ArrayList<>();
        JSONArray alternativeplanarray = null;

        try {
            jsonBody = new JSONObject(strObj);
            // The whole walk sits in one try, so a missing AlternativePlans array or a missing key
            // in any plan ends it. The plans collected up to that point are returned.
            alternativeplanarray = jsonBody.getJSONArray("AlternativePlans");
            Log.d("alternative",alternativeplanarray.toString());

            if(alternativeplanarray!=null) {
                for (int i = 0; i < alternativeplanarray.length(); i++) {
                    SimPlan sp = new SimPlan();
                    String name = alternativeplanarray.getJSONObject(i).getString("PlanName").toString();
                    int id = alternativeplanarray.getJSONObject(i).getInt("IdProductWeb");
                    int pendingDays = alternativeplanarray.getJSONObject(i).getInt("PendingDays");
                    String description = alternativeplanarray.getJSONObject(i).getString("PlanDescription").toString();
                    // Price is read as a double and turned into text, so 9 becomes "9.0" and 4.5
                    // becomes "4.5".
                    String price = String.valueOf(alternativeplanarray.getJSONObject(i).getDouble("Price"));
                    sp.setIdProductWeb(id);
                    sp.setName(name);
                    sp.setPendingDays(pendingDays);
                    sp.setDescription(description);
                    sp.setPrice(price);
                    sp.setSimActivationDate(alternativeplanarray.getJSONObject(i).getString("SimActivationDate"));
                    sp.setSimExpirationDate(alternativeplanarray.getJSONObject(i).getString("SimExpirationDate"));
                    Log.d("alternative name", name);
                    sp.setIdPlan(alternativeplanarray.getJSONObject(i).getInt("IdPlan"));
                    sp.setIdGroupPlan(alternativeplanarray.getJSONObject(i).getInt("IdGroupPlan"));
                    // A plan is added only after all its lookups succeed, so the list never holds
                    // a half-filled plan.
                    alternativeplanlist.add(sp);
                }
            }
        } catch(Exception e) {
            Log.d("catch alternative plans",e.toString());
        }
        return alternativeplanlist;
    }

    public String createListPROMOURL(String user, String password, String appType, String language, String method) {

        // All four values are encoded, with the method name as the last parameter.
        return (URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+
                "&appType="+urlEncoderTheString(appType)+"&language="+urlEncoderTheString(language));

    }

    //Funció per extreure les dades de l'array Items -> llistat de promocions
    public List<PromoLocation> getDevicePromo(String strObj) {
        Log.i("INFO","listPromo");
        JSONObject _json=null;
        JSONObject _jsonDetails=null;
        JSONObject _jsonPosition=null;
        JSONArray _jsonArray=null;
        String blogURL="";
        String imageURL="";
        String infoTxt="";
        String name="";
        String videoURL="";
        int itemIcon=0;
        int itemType=0;
        String iconURL="";
        int altitude=0;
        int gpsFix=0;
        String gpsTime="";
        int heading=0;
        float latitude=0;
        float longitude=0;
        float speed=0;


        List<PromoLocation> listDevPromo= new ArrayList<PromoLocation>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Promotions come from the Items array. If it is missing the method returns null.
            _jsonArray= _json.getJSONArray("Items");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            _json.getString("PromoIconURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            _json.getString("PromoURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevPromo=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {
                // Every value is reset for each item, so a key missing from one promotion gives
                // the default rather than the previous item's value.
                blogURL="";
                imageURL="";
                infoTxt="";
                name="";
                videoURL="";
                itemIcon=0;
                itemType=0;
                iconURL="";
                altitude=0;
                gpsFix=0;
                gpsTime="";
                heading=0;
                latitude=0;
                longitude=0;
                speed=0;
                try {
                    // A missing ItemDetails or ItemPosition is replaced by an empty object. The
                    // lookups below then fail one by one and keep their reset defaults.
                    _jsonDetails = _jsonArray.getJSONObject(i).getJSONObject("ItemDetails");
                } catch (JSONException e) {
                    e.printStackTrace();
                    _jsonDetails = new JSONObject();
                }
                try {
                    _jsonPosition = _jsonArray.getJSONObject(i).getJSONObject("ItemPosition");
                } catch (JSONException e) {
                    e.printStackTrace();
                    _jsonPosition = new JSONObject();
                }
                try {
                    iconURL = _jsonArray.getJSONObject(i).getString("IconURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    blogURL = _jsonDetails.getString("BlogURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    imageURL = _jsonDetails.getString("ImageURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    infoTxt = _jsonDetails.getString("InfoTxt");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    name = _jsonDetails.getString("Name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    videoURL = _jsonDetails.getString("VideoURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // ItemIcon, ItemType and IconURL are read from the item itself, not from
                    // ItemDetails, although they end up in PromoDetails.
                    itemIcon = _jsonArray.getJSONObject(i).getInt("ItemIcon");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    itemType = _jsonArray.getJSONObject(i).getInt("ItemType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    altitude = _jsonPosition.getInt("Altitude");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    gpsFix = _jsonPosition.getInt("GpsFix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    gpsTime = _jsonPosition.getString("GpsTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    heading = _jsonPosition.getInt("Heading");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // NumberFormatException is caught along with JSONException, so a non-numeric
                    // coordinate leaves 0 and the item is still added.
                    latitude = Float.parseFloat(_jsonPosition.getString("Latitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    longitude = Float.parseFloat(_jsonPosition.getString("Longitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    speed = Float.parseFloat(_jsonPosition.getString("Speed"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                // The constructor order is blogURL, imageURL, infoTxt, name, videoURL, itemIcon,
                // itemType, iconURL.
                PromoDetails pdet = new PromoDetails(blogURL, imageURL, infoTxt, name, videoURL, itemIcon, itemType, iconURL);

                // PromoLocation wraps the details together with the position values, in the order
                // altitude, gpsFix, gpsTime, heading, latitude, longitude, speed.
                listDevPromo.add(new PromoLocation(pdet, altitude, gpsFix, gpsTime, heading, latitude, longitude, speed));
            }
        }
        Log.i("INFO","fin  WS");

        return listDevPromo;

    }

    //Funció per extreure les dades del myProfile
    public ProfileFriend getProfile(String strObj) {


        JSONObject _json = null;
        JSONObject _jsonRes = null;
        String alias = "";
        String shortProfileInfo = "";
        boolean shareLocationEnabled = false;
        int idProfile = 0;

        ProfileFriend pr = null;

        // Parsing and the MyProfile lookup share one try, so either failure leaves _jsonRes null.
        try {
            _json = new JSONObject(strObj);
            _jsonRes = _json.getJSONObject("MyProfile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without MyProfile the method returns null instead of an empty profile.
        if (_jsonRes == null) {
            Log.i("INFO", "ES NUL");

        } else {

            try {
                alias = _jsonRes.getString("Alias");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                idProfile = _jsonRes.getInt("IdProfile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                shareLocationEnabled = _jsonRes.getBoolean("ShareLocationEnabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                shortProfileInfo = _jsonRes.getString("ShortProfileInfo");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The constructor order is alias, idProfile, shareLocationEnabled, shortProfileInfo,
            // the same order getfriends and getDeviceShare use.
            pr = new ProfileFriend(alias, idProfile, shareLocationEnabled, shortProfileInfo);

        }
        Log.i("INFO", "fin  WS");

        return pr;

    }

    //Funció per extreure les sol·licituds rebudes
    public List<Request> getReceivedRequests(String strObj) {
        Log.i("INFO","listRequest");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String alias="";
        int idProfile=0;
        String requestDate="";
        int state=0;

        List<Request> listDevPromo= new ArrayList<Request>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads the ReceivedRequests array and returns null when it is absent.
            _jsonArray= _json.getJSONArray("ReceivedRequests");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevPromo=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {
                try {
                    alias = _jsonArray.getJSONObject(i).getString("Alias");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    idProfile = _jsonArray.getJSONObject(i).getInt("IdProfile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    requestDate = _jsonArray.getJSONObject(i).getString("RequestDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    state = _jsonArray.getJSONObject(i).getInt("State");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each element becomes a Request built from alias, idProfile, requestDate and
                // state, in that order.
                listDevPromo.add(new Request(alias, idProfile, requestDate, state));
            }
        }
        Log.i("INFO","fin  WS");

        return listDevPromo;

    }

    //Funció per extreure les sol·licituds enviades
    public List<Request> getSentRequests(String strObj) {
        Log.i("INFO","listSent");

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String alias="";
        int idProfile=0;
        String requestDate="";
        int state=0;

        List<Request> listDevPromo= new ArrayList<Request>();

        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Same walk as getReceivedRequests, but over SentRequests.
            _jsonArray= _json.getJSONArray("SentRequests");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevPromo=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {
                try {
                    alias = _jsonArray.getJSONObject(i).getString("Alias");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    idProfile = _jsonArray.getJSONObject(i).getInt("IdProfile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    requestDate = _jsonArray.getJSONObject(i).getString("RequestDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    state = _jsonArray.getJSONObject(i).getInt("State");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Builds each Request in the same argument order as getReceivedRequests, so both
                // lists hold the same shape of object.
                listDevPromo.add(new Request(alias, idProfile, requestDate, state));
            }
        }
        Log.i("INFO","fin  WS");

        return listDevPromo;

    }

    //Funció per extreure el llistat d'amics
    public List<Friends> getfriends(String strObj) {
        Log.i("INFO","listFriends");

        JSONObject _json=null;
        JSONObject _jsonObj=null;
        JSONArray _jsonArray=null;
        String alias="";
        int idProfile=0;
        String shortProfileInfo="";

        boolean shareLocationEnabled=false;
        boolean locationEnabled=false;
        boolean locked=false;
        boolean lockedByMe=false;

        boolean visibleOnMap=false;

        List<Friends> listDevPromo= new ArrayList<Friends>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Reads the Friends array and returns null when it is absent.
            _jsonArray= _json.getJSONArray("Friends");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevPromo=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    // The four flags are read from the friend element itself, while the profile
                    // values come from its nested Profile object.
                    locked = _jsonArray.getJSONObject(i).getBoolean("Locked");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    lockedByMe = _jsonArray.getJSONObject(i).getBoolean("LockedByMe");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    locationEnabled = _jsonArray.getJSONObject(i).getBoolean("LocationEnabled");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    visibleOnMap = _jsonArray.getJSONObject(i).getBoolean("VisibleOnMap");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The four profile lookups run only when the Profile object exists, and each
                    // has its own try.
                    _jsonObj = _jsonArray.getJSONObject(i).getJSONObject("Profile");
                    try {
                        alias = _jsonObj.getString("Alias");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        idProfile = _jsonObj.getInt("IdProfile");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        shareLocationEnabled = _jsonObj.getBoolean("ShareLocationEnabled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        shortProfileInfo = _jsonObj.getString("ShortProfileInfo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Builds the same ProfileFriend shape as getProfile.
                ProfileFriend pr = new ProfileFriend(alias, idProfile, shareLocationEnabled, shortProfileInfo);
                // The constructor order is locked, lockedByMe, visibleOnMap, profile,
                // locationEnabled, which does not follow the order the flags are read.
                listDevPromo.add(new Friends(locked, lockedByMe, visibleOnMap, pr, locationEnabled));
            }
        }
        Log.i("INFO","fin  WS");

        return listDevPromo;

    }

    //Funció per crear el missatge d'actualització d'un amic
    public String creteUpdateURL(String user, String password, int profile, boolean bool, boolean locate, String method){
        // profile is appended as decimal text, and both booleans as the literal true or false,
        // under the names friendProfileId, visibleOnMap and locationEnabled.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&friendProfileId="+profile+"&visibleOnMap="+bool+"&locationEnabled="+locate;
    }

    //Funció per crear el missatge d'esborrar un amic
    public String createDeleteFriendURL(String user, String password, int profile, String method){
        // The friend is identified by the int profile id, appended as decimal text under
        // friendProfileId.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&friendProfileId="+profile;
    }

    //Funció per crear el missatge de nou amic
    public String createNewFriendURL(String user, String password, String friendAlias, String method){
        // friendAlias is encoded, so spaces or symbols in an alias are escaped.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&friendAlias="+urlEncoderTheString(friendAlias);
    }

    //Funció per crear el missatge de canvi d'estat d'una sol·licitud
    public String createSetRequestURL(String user, String password, int profile, int request, int state, String method){
        // The three ints are appended unencoded as friendProfileId, requestType and newState.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&friendProfileId="+profile+"&requestType="+request+"&newState="+state;
    }

    //Funció per crear el missatge de compartir
    public String createShareURL(String user, String password, boolean bool, String method){
        // The boolean is appended as enabled=true or enabled=false.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&enabled="+bool;
    }

    //Funció per crear el missatge del llistat de compartir
    public String createListCompartirURL(String user, String password, String method){
        // Carries only the encoded credentials.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password);
    }

    /**
     * Reads the Devices array. Each element holds a Details object, with flags and a nested
     * Profile, and a Location object, and becomes one FriendLocation.
     */
    public List<FriendLocation> getDeviceShare(String strObj) {
        Log.i("INFO","listFriends");

        JSONObject _json=null;
        JSONObject _jsonObj=null;
        JSONObject _jsonObjLoc=null;
        JSONArray _jsonArray=null;
        String alias="";
        int idProfile=0;
        String shortProfileInfo="";

        boolean shareLocationEnabled=false;
        boolean locationEnabled=false;
        boolean locked=false;
        boolean lockedByMe=false;

        boolean visibleOnMap=false;

        int altitude=0;
        int gpsFix=0;
        String gpsTime="";
        int heading=0;
        float latitude=0;
        float longitude=0;
        float speed=0;

        List<FriendLocation> friendLocations= new ArrayList<FriendLocation>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            _jsonArray= _json.getJSONArray("Devices");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            friendLocations=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {
                // Every value is reset for each element, so a device missing some keys gets
                // defaults rather than values from the previous device.
                alias="";
                idProfile=0;
                shortProfileInfo="";
                shareLocationEnabled=false;
                locationEnabled=false;
                locked=false;
                lockedByMe=false;
                visibleOnMap=false;
                altitude=0;
                gpsFix=0;
                gpsTime="";
                heading=0;
                latitude=0;
                longitude=0;
                speed=0;

                try {
                    // A missing Details or Location is replaced by an empty object, so the lookups
                    // below fail one by one and keep their reset defaults.
                    _jsonObj = _jsonArray.getJSONObject(i).getJSONObject("Details");
                } catch (JSONException e) {
                    e.printStackTrace();
                    _jsonObj = new JSONObject();
                }
                try {
                    _jsonObjLoc = _jsonArray.getJSONObject(i).getJSONObject("Location");
                } catch (JSONException e) {
                    e.printStackTrace();
                    _jsonObjLoc = new JSONObject();
                }
                try {
                    locked = _jsonObj.getBoolean("Locked");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    lockedByMe = _jsonObj.getBoolean("LockedByMe");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    locationEnabled = _jsonObj.getBoolean("LocationEnabled");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    visibleOnMap = _jsonObj.getBoolean("VisibleOnMap");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Here Profile is nested inside Details, whereas in getfriends it sits
                    // directly on the list element.
                    JSONObject _jsonSuperObj = _jsonObj.getJSONObject("Profile");
                    try {
                        alias = _jsonSuperObj.getString("Alias");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        idProfile = _jsonSuperObj.getInt("IdProfile");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        shareLocationEnabled = _jsonSuperObj.getBoolean("ShareLocationEnabled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        shortProfileInfo = _jsonSuperObj.getString("ShortProfileInfo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                        altitude = _jsonObjLoc.getInt("Altitude");
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                try {
                    gpsFix = _jsonObjLoc.getInt("GpsFix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    gpsTime = _jsonObjLoc.getString("GpsTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    heading = _jsonObjLoc.getInt("Heading");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // As in getDevicePromo, a non-numeric coordinate or speed is caught and left
                    // at 0.
                    latitude = Float.parseFloat(_jsonObjLoc.getString("Latitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    longitude = Float.parseFloat(_jsonObjLoc.getString("Longitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    speed = Float.parseFloat(_jsonObjLoc.getString("Speed"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

                // The profile and the flags are wrapped in the same way as in getfriends, so both
                // methods produce matching Friends objects.
                ProfileFriend pr = new ProfileFriend(alias, idProfile, shareLocationEnabled, shortProfileInfo);
                Friends f = new Friends(locked, lockedByMe, visibleOnMap, pr, locationEnabled);

                // The constructor order is friend, altitude, gpsFix, gpsTime, heading, latitude,
                // longitude, speed.
                friendLocations.add(new FriendLocation(f, altitude, gpsFix, gpsTime, heading, latitude, longitude, speed));
            }
        }
        Log.i("INFO","fin  WS");

        return friendLocations;

    }

    public int getInputImage(String texto) {
        int textResult=0;

        // Matches the exact text of the code, so "01" or " 1" select nothing and return 0. A null
        // argument throws NullPointerException from the String switch.
        switch (texto) {
            case "1":
                textResult = R.mipmap.accident_and;
                break;
            case "2":
                textResult = R.mipmap.alarm_and;
                break;
            case "10":
                textResult = R.mipmap.sosbutton_and;
                break;
            case "3":
                textResult = R.mipmap.icon_fall;
                break;
            // The last case needs no break because nothing follows it.
            case "14":
                textResult = R.mipmap.accessorio_generic;

        }
        Log.i("ImageResult",String.valueOf(textResult));

        // 0 is never a valid Android resource id, so callers should treat it as meaning no image.
        return textResult;
    }

    //Funció per crear el missatge de les icones per categoria
    public String createIconsCategoryURL(String user, String password, String category, String method){
        // category is encoded along with the credentials.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&category="+urlEncoderTheString(category);
    }

    public List<String> getListIconsGallery(String strObj) {
        Log.i("INFO","AllDevSet");
        JSONObject _json=null;
        JSONArray _jsonArray=null;
        String item="";

        List<String> listUrls= new ArrayList<String>();
        Log.i("urlIconWS", strObj);

        try {
            _json = new JSONObject(strObj);
            Log.i("urlIconJSONObject", _json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Reads the ListIcons array. Without it the method returns null.
            _jsonArray= _json.getJSONArray("ListIcons");
            Log.i("urlIconJSONArray", _jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listUrls=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    // Each element is converted with toString, so a string element is kept as is
                    // and an object or number becomes its JSON text.
                    item = _jsonArray.get(i).toString();
                    listUrls.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("INFO","fin  WS");
        Log.i("urlIconWS", String.valueOf(listUrls));

        return listUrls;

    }

    //Funció per entregar la resposta de l'exit o no del registre d'usuari
    public int getResponseRegisterUserNew(String strObj) {
        JSONObject _json;
        JSONObject _jsonRes;
        int res=0;

        try {
            _json = new JSONObject(strObj);
            // Reads Result from inside Res, unlike getResponseRegisterUser, which reads it at the
            // top level.
            _jsonRes= _json.getJSONObject("Res");
            res= _jsonRes.getInt("Result");
            if(res==0){
                res=_jsonRes.getInt("ErrorNumber");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public String createLisTripsURL(String user, String password, String imei, String startTime, String endTime, String method){
        // startTime and endTime are encoded, so the punctuation in a timestamp is escaped.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&startTime="+
                urlEncoderTheString(startTime)+"&endTime="+urlEncoderTheString(endTime);
    }

    //Funció per extreure les dades dels trips
    public List<Trip> getListTrips(String strObj) {

        JSONObject _json=null;
        JSONArray _jsonArray=null;
        double tripTime=0;
        double tripDistan=0;
        double tripCost=0;
        double tripFuel=0;
        double averageSpeed=0;

        List<Trip> listTrip= new ArrayList<Trip>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Trips come from the Trp array, and their keys are camel-case (tripTime,
            // startLocation), unlike most replies here.
            _jsonArray= _json.getJSONArray("Trp");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listTrip=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {
                // New position objects for each trip mean the start and end of one trip cannot
                // pick up values from the previous trip.
                TripPosition startP = new TripPosition();
                TripPosition endP = new TripPosition();

                try {
                    // The five totals are read as doubles. Android's org.json also parses them
                    // from numeric strings.
                    tripTime = _jsonArray.getJSONObject(i).getDouble("tripTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    tripDistan = _jsonArray.getJSONObject(i).getDouble("tripDistance");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    tripCost = _jsonArray.getJSONObject(i).getDouble("tripCost");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    tripFuel = _jsonArray.getJSONObject(i).getDouble("tripFuel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    averageSpeed = _jsonArray.getJSONObject(i).getDouble("averageSpeed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The start fields come from the nested startLocation object, with address in
                    // lower case. GpsFix is stored through setPosValida.
                    startP.setLatitude(_jsonArray.getJSONObject(i).getJSONObject("startLocation").getDouble("Latitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startP.setLongitude(_jsonArray.getJSONObject(i).getJSONObject("startLocation").getDouble("Longitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startP.setAddress(_jsonArray.getJSONObject(i).getJSONObject("startLocation").getString("address"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startP.setGpsTime(_jsonArray.getJSONObject(i).getJSONObject("startLocation").getString("GpsTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startP.setPosValida(_jsonArray.getJSONObject(i).getJSONObject("startLocation").getInt("GpsFix"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The end fields come from endLocation, read in the same way as the start
                    // fields.
                    endP.setLatitude(_jsonArray.getJSONObject(i).getJSONObject("endLocation").getDouble("Latitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endP.setLongitude(_jsonArray.getJSONObject(i).getJSONObject("endLocation").getDouble("Longitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endP.setAddress(_jsonArray.getJSONObject(i).getJSONObject("endLocation").getString("address"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endP.setGpsTime(_jsonArray.getJSONObject(i).getJSONObject("endLocation").getString("GpsTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endP.setPosValida(_jsonArray.getJSONObject(i).getJSONObject("endLocation").getInt("GpsFix"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Totals are passed as text from String.valueOf, so 12 becomes "12.0". The
                // argument order is time, fuel, distance, cost, which differs from the order of
                // the reads.
                Trip a = new Trip(String.valueOf(tripTime), String.valueOf(tripFuel), String.valueOf(tripDistan), String.valueOf(tripCost), averageSpeed, startP, endP);
                listTrip.add(a);
            }
        }
        return listTrip;
    }

    //Funció per treure el Trip totalitzat
    public Trip getTotalizedTrip(String strObj) {
        // Starts from an empty Trip, so the method never returns null.
        Trip a = new Trip();
        try {
            JSONObject _json=null;
            JSONObject _jsontotal=null;

            double tripTime=0;
            double tripDistan=0;
            double tripCost=0;
            double tripFuel=0;
            double averageSpeed=0;


            try {
                _json= new JSONObject(strObj);

                try {
                    // Reads the TotalizedTrp object. Without it the empty Trip is returned.
                    _jsontotal= _json.getJSONObject("TotalizedTrp");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if(_jsontotal==null){
                    Log.i("INFO","ES NUL");
                }else {

                    try {
                        tripTime = _jsontotal.getDouble("tripTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tripDistan = _jsontotal.getDouble("tripDistance");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tripCost = _jsontotal.getDouble("tripCost");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tripFuel = _jsontotal.getDouble("tripFuel");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        averageSpeed = _jsontotal.getDouble("averageSpeed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Uses the five-argument constructor, which has no start or end positions. The
                    // text forms of the values follow the same rules as in getListTrips.
                    a = new Trip(String.valueOf(tripTime), String.valueOf(tripFuel), String.valueOf(tripDistan), String.valueOf(tripCost), averageSpeed);

                }

            } catch (JSONException e) {
                e.printStackTrace();
        }

        } catch (Exception e) {
            // Any other exception, including an unparsable strObj, replaces the result with a new
            // empty Trip.
            a = new Trip();
        }

        return a;
    }

    //Funció per crear el missatge dels events de la ruta
    public String createListEventsRouteURL(String user, String password, String imei,String startTime,String endTime, String method){
        // Same query as createListEventsURL, minus the eventFilter and orderDesc parameters.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+
                urlEncoderTheString(imei)+"&startTime="+urlEncoderTheString(startTime)+"&endTime="+urlEncoderTheString(endTime);
    }

    //Funció per extreure les posicions de la ruta; qualsevol error buida el llistat
    public List<LatLng> getRouteResponse(String strObj) {
        List<LatLng> listLat= new ArrayList<LatLng>();
        try {

            JSONObject _json=null;
            JSONArray _jsonArray=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                _jsonArray= _json.getJSONArray("Ev");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Coordinates are read as doubles from each event's EventPosition. For example,
            // {"Ev":[{"EventPosition":{"Latitude":10.5,"Longitude":20.25}}]} gives one
            // LatLng(10.5, 20.25).
            for (int i = 0; i < _jsonArray.length(); i++) {
                double lat = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getDouble("Latitude");
                double lng = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getDouble("Longitude");

                // Points are added in array order, so the route keeps the order of the reply.
                listLat.add(new LatLng(lat, lng));
            }
        } catch (Exception e) {
            listLat= new ArrayList<>();
        }
        return listLat;
    }

    public List<String> getGPSTime(String strObj) {
        List<String> listTime= new ArrayList<String>();
        try {

            JSONObject _json=null;
            JSONArray _jsonArray=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                _jsonArray= _json.getJSONArray("Ev");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Walks Ev in the same way as getRouteResponse, but collects GpsTime text. When both
            // methods succeed on the same reply, entry i of each list comes from the same event.
            for (int i = 0; i < _jsonArray.length(); i++) {
                String time = _jsonArray.getJSONObject(i).getJSONObject("EventPosition").getString("GpsTime");

                listTime.add(time);
            }
        } catch (Exception e) {
            // Any failure, including a missing GpsTime in one event, returns an empty list instead
            // of a partial one.
            listTime= new ArrayList<>();
        }
        return listTime;
    }

    public int getRouteResult(String strObj) {
        // -1 marks an unreadable reply, so a caller can tell it apart from a real Result of 0. The
        // getResponse... methods use 0 for that case.
        int result=-1;
        try {

            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
                } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Returns Res.Result without any ErrorNumber substitution. If parsing failed, the
                // outer catch handles the resulting exception and -1 is returned.
                result= _json.getJSONObject("Res").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    //Funció per extreure les dades del ListEventCurses
    public List<EventCursa> getEventsCurses(String strObj) {
        Log.i("INFO","listEventCursa");

        JSONObject _json=null;
        JSONArray _jsonArray=null;

        int idEvent=0;
        String nameEvent="";
        int idTypeEvent=0;
        int idTypeCode=0;
        String infoEvent="";
        String startPublicationDate="";
        String endPublicationDate="";
        String startDate="";
        String endDate="";
        String track="";
        String urlLegalText="";
        int companyId=0;
        String logoEvent="";
        int registerEvent=0;
        String codeRegister="";


        List<EventCursa> listDevPromo= new ArrayList<EventCursa>();


        try {
            _json= new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Events come from the Ev_history array. Without it the method returns null.
            _jsonArray= _json.getJSONArray("Ev_history");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(_jsonArray==null){
            Log.i("INFO","ES NUL");
            listDevPromo=null;
        }else {
            for (int i = 0; i < _jsonArray.length(); i++) {

                try {
                    idEvent = _jsonArray.getJSONObject(i).getInt("IdEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    nameEvent = _jsonArray.getJSONObject(i).getString("NameEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    idTypeEvent = _jsonArray.getJSONObject(i).getInt("IdTypeEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    idTypeCode = _jsonArray.getJSONObject(i).getInt("IdTypeCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    infoEvent = _jsonArray.getJSONObject(i).getString("InfoEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startPublicationDate = _jsonArray.getJSONObject(i).getString("StartPublicationDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endPublicationDate = _jsonArray.getJSONObject(i).getString("EndPublicationDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    startDate = _jsonArray.getJSONObject(i).getString("StartDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    endDate = _jsonArray.getJSONObject(i).getString("EndDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    track = _jsonArray.getJSONObject(i).getString("Track");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    urlLegalText = _jsonArray.getJSONObject(i).getString("UrlLegalText");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    companyId = _jsonArray.getJSONObject(i).getInt("CompanyId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    logoEvent = _jsonArray.getJSONObject(i).getString("LogoEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    registerEvent = _jsonArray.getJSONObject(i).getInt("RegisterEvent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    codeRegister = _jsonArray.getJSONObject(i).getString("CodeRegister");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The event is built from the scalar fields first, in the constructor's order. The
                // points of interest and LocationShare are added afterwards through setters.
                EventCursa a = new EventCursa(idEvent, nameEvent, idTypeEvent, idTypeCode, infoEvent, startPublicationDate,
                                              endPublicationDate, startDate, endDate, track, urlLegalText, companyId, logoEvent,
                                              registerEvent, codeRegister);

                // The add at the end of this try means a malformed POI or LocationShare keeps the
                // whole event out of the list. The other events are still processed.
                try{
                        codeRegister = _jsonArray.getJSONObject(i).getString("CodeRegister");

                        // POIS is optional, and an event without it keeps whatever POI list
                        // EventCursa starts with.
                        if(!_jsonArray.getJSONObject(i).isNull("POIS")) {
                            JSONArray array_POIS = _jsonArray.getJSONObject(i).getJSONArray("POIS");

                            if (array_POIS != null) {
                                ArrayList<POIs> listaAuxPois = new ArrayList<POIs>();

                                int j = 0;
                                // Each POI starts from a new POIs, and only keys that are present
                                // and not null are copied. These keys are in lower camel case
                                // (blogURL, idPoi).
                                while (j < array_POIS.length()) {
                                    POIs poi = new POIs();

                                    JSONObject obj = array_POIS.getJSONObject(j);

                                    if(!obj.isNull("blogURL"))
                                        poi.setBlogURL(obj.getString("blogURL"));
                                    if(!obj.isNull("idPoi"))
                                        poi.setIdPoi(obj.getInt("idPoi"));
                                    if(!obj.isNull("imageURL"))
                                        poi.setImageURL(obj.getString("imageURL"));
                                    if(!obj.isNull("infoTxt"))
                                        poi.setInfoTxt(obj.getString("infoTxt"));
                                    if(!obj.isNull("latitude"))
                                        poi.setLatitude(obj.getDouble("latitude"));
                                    if(!obj.isNull("longitude"))
                                        poi.setLongitude(obj.getDouble("longitude"));
                                    if(!obj.isNull("namePoi"))
                                        poi.setNamePOI(obj.getString("namePoi"));
                                    if(!obj.isNull("videoURL"))
                                        poi.setVideoPOI(obj.getString("videoURL"));


                                    // The icon address sits one level deeper, in itemIcon.urlIcon.
                                    if(!obj.isNull("itemIcon")) {
                                        JSONObject obj_item = obj.getJSONObject("itemIcon");

                                        if(!obj_item.isNull("urlIcon"))
                                            poi.setUrlIcon(obj_item.getString("urlIcon"));
                                    }
                                    listaAuxPois.add(poi);
                                    j++;
                                }
                                // The POI list is set only when POIS is present, and it replaces
                                // the list as a whole.
                                a.setPOIs(listaAuxPois);
                            }
                        }


                    JSONObject obj = _jsonArray.getJSONObject(i);
                    // LocationShare is optional; when it is absent the event keeps its default
                    // value.
                    if(!obj.isNull("LocationShare"))
                        a.setLocationShare(_jsonArray.getJSONObject(i).getInt("LocationShare"));

                        listDevPromo.add(a);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("INFO", "catch response eventscursa");
                }

            }
        }
        Log.i("INFO","fin  WS");

        return listDevPromo;

    }

    //Funció per crear el missatge de subscripció a un event
    public String createSuscribeEventURL(String user, String password, String imei, int id, String method, String hour, String suscription){
        // hour is sent as date and suscription as code. The int id is appended as decimal text
        // under idEvent.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+
                urlEncoderTheString(imei)+"&date="+urlEncoderTheString(hour)+"&idEvent="+id+"&code="+urlEncoderTheString(suscription);
    }

    //Funció per crear el missatge de baixa d'un event
    public String createUnSuscribeEventURL(String user, String password, String imei, int id, String method){
        // The event id is appended unencoded as idEvent.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idEvent="+id;
    }

    //Funció per crear el missatge del ListEventCurses
    public String creategetEventCursesURL(String user, String password, String imei, String method, String start, String end) {

        // The query names startdate and enddate are all lower case here, unlike startTime and
        // endTime in the route and event builders.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&startdate="+
                urlEncoderTheString(start)+"&enddate="+urlEncoderTheString(end);

    }

    public String createGetSubscribedEventsURL(String method, String user, String password, String imei, String date){
        // The method name comes first in the parameter list, and date is encoded like the
        // credentials.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+
                urlEncoderTheString(imei)+"&date="+urlEncoderTheString(date);
    }

    //Funció per crear un missatge sense paràmetres
    public String createGenericURL(String method){
        // No query string is added. VehicleDev builds the same URL.
        return URLADR+SERVICE+method;
    }

    //Funció per crear el missatge del MasterData
    public String createMasterDataURL(String method, String userName, String password, String imei, String lang){
        // The credentials are sent as Username and Password, with capital letters, unlike user and
        // password everywhere else here.
        return URLADR+SERVICE+method+"?Username="+urlEncoderTheString(userName)+"&Password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&lang="+urlEncoderTheString(lang);
    }

    public String createValidationURL(String method, String user, String password, String imei){
        // Builds the common user, password and imei query, with the method name first.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei);
    }

    public String createDeleteRouteURL(String method, String user, String password, String imei, String idRoute){
        // idRoute is passed as a String and encoded.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idRoute="+urlEncoderTheString(idRoute);
    }

    public String createSetRatingURL(String method, String user, String password, String imei, String idRoute,
            String rating, String routeRun){
        // rating and routeRun are sent as valueRating and routeRun, both encoded.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idRoute="+urlEncoderTheString(idRoute)+
                 "&valueRating="+urlEncoderTheString(rating)+"&routeRun="+urlEncoderTheString(routeRun);
    }

    public String createFollowURL(String method, String user, String password, String imei, String alias){
        // alias is encoded, so spaces and symbols in the followed user's alias are escaped.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&alias="+urlEncoderTheString(alias);
    }

    public String createStartNavigationURL(String method, String user, String password, String imei, String idRoute, String type){
        // idRoute and type are encoded and added after the common credential and imei parameters.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idRoute="+urlEncoderTheString(idRoute)+"&type="+urlEncoderTheString(type);
    }

    public String createSetLocationPermissionURL(String method, String user, String password, String imei, int idEvent, int shareLocation) {
        // The two ints are appended unencoded as idEvent and sharelocation, the latter all in
        // lower case.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idEvent="+idEvent+"&sharelocation="+shareLocation;
    }

    public String createGetCompetitors(String method, String user, String password, String imei, int idEvent){
        // The event id is appended unencoded as idEvent.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&idEvent="+idEvent;
    }

    /**
     * Starts from an empty RouteMasterData, so the method never returns null, even for text that
     * does not parse.
     */
    public RouteMasterData getMasterDataResponse(String strObj) {
        RouteMasterData result = new RouteMasterData();
        try {
            JSONArray categories = new JSONArray();
            JSONArray profiles = new JSONArray();
            JSONArray difficulty = new JSONArray();

            JSONObject json = new JSONObject(strObj);

            // Each of the three arrays is optional. A missing one stays an empty array, so its
            // loop below simply does not run.
            if(!json.isNull("Categories"))
                categories = json.getJSONArray("Categories");
            if(!json.isNull("Profiles"))
                profiles = json.getJSONArray("Profiles");
            if(!json.isNull("Levels"))
                difficulty = json.getJSONArray("Levels");

            // Categories, profiles and levels are read the same way: each id and name is copied
            // only when present. The whole walk shares one try, so a failure keeps whatever lists
            // were filled before it.
            for(int i=0; i<categories.length(); i++) {
                JSONObject obj = categories.getJSONObject(i);
                MasterDataValue mdv = new MasterDataValue();
                if(!obj.isNull("IdCategory"))  mdv.setId(obj.getInt("IdCategory"));
                if(!obj.isNull("NameCategory"))  mdv.setName(obj.getString("NameCategory"));
                result.categoryValues.add(mdv);
            }

            for(int i=0; i<profiles.length(); i++) {
                JSONObject obj = profiles.getJSONObject(i);
                MasterDataValue mdv = new MasterDataValue();
                if(!obj.isNull("IdProfile"))  mdv.setId(obj.getInt("IdProfile"));
                if(!obj.isNull("NameProfile"))  mdv.setName(obj.getString("NameProfile"));
                result.profileValues.add(mdv);
            }

            // The Levels array fills difficultyValues, using the IdLevel and NameLevel keys.
            for(int i=0; i<difficulty.length(); i++) {
                JSONObject obj = difficulty.getJSONObject(i);
                MasterDataValue mdv = new MasterDataValue();
                if(!obj.isNull("IdLevel"))  mdv.setId(obj.getInt("IdLevel"));
                if(!obj.isNull("NameLevel"))  mdv.setName(obj.getString("NameLevel"));
                result.difficultyValues.add(mdv);
            }
        } catch (Exception e) {
            Log.e("INFO", "Catch getMasterDateResponse() " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public ArrayList<String> getFollowingResponse (String strObj) {
        ArrayList<String> following = new ArrayList<>();
        try {
            JSONArray requests = new JSONArray();
            JSONObject json = new JSONObject(strObj);
            // DataFollower is optional, and a reply without it gives an empty list.
            if(!json.isNull("DataFollower")) requests = json.getJSONArray("DataFollower");
            for(int i=0; i<requests.length(); i++) {
                JSONObject obj = requests.getJSONObject(i);
                // Entries without an AliasFollow, or with a null one, are skipped rather than
                // added as empty strings.
                if(!obj.isNull("AliasFollow"))
                    following.add(obj.getString("AliasFollow"));
            }
        } catch (Exception e) {
            Log.e("INFO", "Catch getFollowingResponse() " + e.toString());
            e.printStackTrace();
        }
        return following;
    }

    public ArrayList<FollowedUser> getFollowingResponse2 (String strObj) {
        ArrayList<FollowedUser> following = new ArrayList<>();
        try {
            JSONArray requests = new JSONArray();
            JSONObject json = new JSONObject(strObj);

            if(!json.isNull("DataFollower")) requests = json.getJSONArray("DataFollower");
            for(int i=0; i<requests.length(); i++) {
                JSONObject obj = requests.getJSONObject(i);
                // Same walk as getFollowingResponse, but each alias is wrapped in a FollowedUser.
                if(!obj.isNull("AliasFollow"))
                    following.add(new FollowedUser(obj.getString("AliasFollow")));
            }
        } catch (Exception e) {
            Log.e("INFO", "Catch getFollowingResponse() " + e.toString());
            e.printStackTrace();
        }
        return following;
    }

    public int getResult2(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Reads Res.Result with -1 as the default, exactly as getRouteResult and
                // getResult1 do.
                result= _json.getJSONObject("Res").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResult3(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Reads Result at the top level, returning -1 when it cannot.
                result= _json.getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResult(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Here Result is itself an object, and the code reads Result.Result from inside
                // it.
                result= _json.getJSONObject("Result").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResultRoutes(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Reads the status from ResRoutes.Result and returns -1 when the reply does not
                // parse or the key is missing.
                result= _json.getJSONObject("ResRoutes").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResult1(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Same path and default as getResult2 and getRouteResult.
                result= _json.getJSONObject("Res").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResultRouteAdmin(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Reads ResRouteAdmin.Result, with -1 as the default.
                result= _json.getJSONObject("ResRouteAdmin").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public int getResultFollower(String strObj) {
        int result=-1;
        try {
            JSONObject _json=null;

            try {
                _json= new JSONObject(strObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Reads ResFollower.Result, with -1 as the default.
                result= _json.getJSONObject("ResFollower").getInt("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return result;
    }

    public ArrayList<Route> getRoutesResponse (String strObj) {
        ArrayList<Route> routes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray();
            JSONObject json = new JSONObject(strObj);
            // Routes come from DataRoutes, and a reply without it gives an empty list. Every field
            // below is copied only when its key is present and not null.
            if(!json.isNull("DataRoutes")) {
                array = json.getJSONArray("DataRoutes");
                for(int i=0; i<array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Route r = new Route();
                    if(!obj.isNull("IdRoute"))  r.setIdRoute(obj.getInt("IdRoute"));
                    if(!obj.isNull("Rating"))  r.setRating(obj.getInt("Rating"));
                    if(!obj.isNull("NameRoute"))  r.setName(obj.getString("NameRoute"));
                    if(!obj.isNull("ExtraLink"))  r.setExtraLink(obj.getString("ExtraLink"));
                    if(!obj.isNull("DateRoute"))  r.setDate(obj.getString("DateRoute"));
                    if(!obj.isNull("Description"))  r.setDescription(obj.getString("Description"));
                    if(!obj.isNull("IdCategory"))  r.setIdCategory(obj.getInt("IdCategory"));
                    if(!obj.isNull("IdProfile"))  r.setIdProfile(obj.getInt("IdProfile"));
                    if(!obj.isNull("IdLevel"))  r.setIdDifficulty(obj.getInt("IdLevel"));
                    if(!obj.isNull("TypeVisibility"))  r.setVisibilityType(obj.getInt("TypeVisibility"));
                    if(!obj.isNull("CircularRoute"))  r.setCircularRoute(obj.getInt("CircularRoute"));
                    if(!obj.isNull("PreferredRoute"))  r.setPreferredRoute(obj.getInt("PreferredRoute"));
                    if(!obj.isNull("DatePublication"))  r.setPublicationDate(obj.getString("DatePublication"));
                    // Numeric values are read as doubles and narrowed to float, so very precise
                    // coordinates lose digits beyond float precision.
                    if(!obj.isNull("InitialLat"))  r.setInitalLat((float)obj.getDouble("InitialLat"));
                    if(!obj.isNull("InitialLon"))  r.setInitalLon((float)obj.getDouble("InitialLon"));
                    if(!obj.isNull("TotalKms"))  r.setTotalKms((float) obj.getDouble("TotalKms"));
                    if(!obj.isNull("MaxAltitude"))  r.setMaxAltitude((float) obj.getDouble("MaxAltitude"));
                    // The key is spelled MimAltitude, as the setter name is. It must match the
                    // reply exactly, because org.json keys are case- and spelling-sensitive.
                    if(!obj.isNull("MimAltitude"))  r.setMimAltitude((float) obj.getDouble("MimAltitude"));
                    if(!obj.isNull("PositiveSlope"))  r.setPositiveSlope((float) obj.getDouble("PositiveSlope"));
                    if(!obj.isNull("NegativeSlope"))  r.setNegativeSlope((float) obj.getDouble("NegativeSlope"));
                    if(!obj.isNull("AverageRating"))  r.setAverageRating((float) obj.getDouble("AverageRating"));
                    if(!obj.isNull("NumberRating"))  r.setNumberRating(obj.getInt("NumberRating"));
                    if(!obj.isNull("Alias"))  r.setAlias(obj.getString("Alias"));
                    if(!obj.isNull("Marca"))  r.setMake(obj.getString("Marca"));
                    if(!obj.isNull("Modelo"))  r.setModel(obj.getString("Modelo"));
                    if(!obj.isNull("Category"))  r.setCategory(obj.getString("Category"));
                    if(!obj.isNull("Profile"))  r.setProfile(obj.getString("Profile"));
                    if(!obj.isNull("Level"))  r.setDifficulty(obj.getString("Level"));
                    if(!obj.isNull("OwnRoute"))  r.setOwnRoute(obj.getInt("OwnRoute"));
                    if(!obj.isNull("TotalTime"))  r.setTotalTime((float) obj.getDouble("TotalTime"));
                    if(!obj.isNull("TotalTimeCirc"))  r.setTotalTimeCirc((float) obj.getDouble("TotalTimeCirc"));
                    if(!obj.isNull("TotalTimeStop"))  r.setTotalTimeStop((float) obj.getDouble("TotalTimeStop"));
                    if(!obj.isNull("NumPos"))  r.setNumPos(obj.getInt("NumPos"));
                    if(!obj.isNull("UserRating"))  r.setUserrating(obj.getInt("UserRating"));
                    // Each Track point becomes an Events object, and the points are appended in
                    // reply order to the route's positions list.
                    if(!obj.isNull("Track")) {
                        JSONArray array1 = obj.getJSONArray("Track");
                        for(int k=0; k<array1.length(); k++) {
                            JSONObject obj1 = array1.getJSONObject(k);
                            Events e = new Events();
                            if(!obj1.isNull("Latitude"))  e.setLatitude((float) obj1.getDouble("Latitude"));
                            if(!obj1.isNull("Longitude"))  e.setLongitude((float) obj1.getDouble("Longitude"));
                            // Velocity, Altitude and Direction are cast from double to int, which
                            // truncates toward zero, so 23.8 becomes 23.
                            if(!obj1.isNull("Velocity"))  e.setSpeed((int) obj1.getDouble("Velocity"));
                            if(!obj1.isNull("Altitude"))  e.setAltitude((int) obj1.getDouble("Altitude"));
                            if(!obj1.isNull("Direction"))  e.setHeading((int) obj1.getDouble("Direction"));
                            if(!obj1.isNull("GPSFix"))  e.setGpsFix(obj1.getInt("GPSFix"));
                            if(!obj1.isNull("DateGPS"))  e.setGpsTime(obj1.getString("DateGPS"));
                            if(!obj1.isNull("Kms"))  e.setKms((float) obj1.getDouble("Kms"));
                            r.getPositions().add(e);
                        }
                    }
                    // A route is added after all its fields and points are read, so an exception
                    // inside one route leaves that route out of the list.
                    routes.add(r);
                }
            }

        } catch (Exception e) {
            // The routes parsed before an exception are still returned, because the list is
            // replaced only if the logging itself throws.
            try{
                Log.e("INFO", "Catch getRoutesResponse " + e.toString());
                e.printStackTrace();
            } catch (Exception e2){
                Log.e("INFO", "Catch getRoutesResponse " + e2.toString());
                routes = new ArrayList<>();
            }
        }

        return routes;
    }

    public String[] getDaysEventsResponse (String strObj) {
        String[] days = new String[0];
        try {
            JSONArray array = new JSONArray();
            JSONObject json = new JSONObject(strObj);
            if(!json.isNull("Days")) {
                array = json.getJSONArray("Days");
                // The array is sized to Days before it is filled. A reply without Days returns the
                // zero-length array made at the start.
                days = new String[array.length()];
                for(int i=0; i<array.length(); i++) {
                    days[i] = array.getString(i);
                }
            }

        } catch (Exception e) {
            try{
                Log.e("INFO", "Catch getRoutesResponse " + e.toString());
                e.printStackTrace();
            } catch (Exception e2){
                Log.e("INFO", "Catch getRoutesResponse " + e2.toString());
            }
        }

        return days;
    }

    public NavigationImportCount getNavigationImportResponse (String strObj) {
        NavigationImportCount response = new NavigationImportCount();
        try {
            JSONObject json = new JSONObject(strObj);
            // NavigateImport is optional. Each of its six counters is copied only when present,
            // and missing ones keep NavigationImportCount's defaults.
            if(!json.isNull("NavigateImport")) {
                JSONObject obj = json.getJSONObject("NavigateImport");
                if(!obj.isNull("NumNavigate")) response.setCountNavigate(obj.getInt("NumNavigate"));
                if(!obj.isNull("NumImport")) response.setCountImport(obj.getInt("NumImport"));
                if(!obj.isNull("UsedNavigate")) response.setUsedNavigate(obj.getInt("UsedNavigate"));
                if(!obj.isNull("UsedImport")) response.setUsedImport(obj.getInt("UsedImport"));
                if(!obj.isNull("IdProfile")) response.setProfileId(obj.getInt("IdProfile"));
                if(!obj.isNull("TypeImport")) response.setTypeImport(obj.getInt("TypeImport"));

            }
        } catch (Exception e) {
            Log.e("INFO", "Catch " + e.toString());
        }
        return response;
    }

    public RatingData getRatingResponse (String strObj) {
        RatingData response = new RatingData();
        try {
            JSONObject json = new JSONObject(strObj);
            if(!json.isNull("DataRating")) {
                JSONObject obj = json.getJSONObject("DataRating");
                // The values are written straight into RatingData's fields, with AverageRating
                // narrowed from double to float.
                if(!obj.isNull("isRating")) response.isRating = obj.getInt("isRating");
                if(!obj.isNull("NumberRating")) response.NumberRating = obj.getInt("NumberRating");
                if(!obj.isNull("AverageRating")) response.AverageRating = (float)obj.getDouble("AverageRating");
            }
        } catch (Exception e) {
            try {
                Log.e("INFO", "Catch getRatingResponse " + e.toString());
            } catch (Exception e2){
                response = new RatingData();
            }
        }

        return response;
    }

    public ArrayList<EventCompetitor> getCompetitorsResponse (String strObj) {
        ArrayList<EventCompetitor> competitors = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(strObj);
            if(!json.isNull("Ev_competitors")) {
                JSONArray array = json.getJSONArray("Ev_competitors");
                for(int i=0; i<array.length(); i++) {
                    EventCompetitor c = new EventCompetitor();
                    JSONObject obj = array.getJSONObject(i);
                    if(!obj.isNull("Alias")) c.setAlias(obj.getString("Alias"));
                    // A competitor is added only when it has a Position. One without a position is
                    // left out of the list, even if it has an Alias.
                    if(!obj.isNull("Position")) {
                        JSONObject position = obj.getJSONObject("Position");
                        double lat = 0;
                        double lon = 0;
                        String gpsTime = "";
                        // Missing coordinates default to 0 and a missing GpsTime to an empty
                        // string before they are copied into the Events object.
                        if(!position.isNull("Latitude")) lat = position.getDouble("Latitude");
                        if(!position.isNull("Longitude")) lon = position.getDouble("Longitude");
                        if(!position.isNull("GpsTime")) gpsTime = position.getString("GpsTime");
                        Events e = new Events();
                        e.setLatitude((float)lat);
                        e.setLongitude((float)lon);
                        e.setGpsTime(gpsTime);
                        c.setPosition(e);
                        competitors.add(c);
                    }
                }
            }
        } catch (Exception e) {
            try {
                Log.e("INFO", "Catch getRatingResponse " + e.toString());
            } catch (Exception e2){
                competitors = new ArrayList<>();
            }
        }

        return competitors;
    }

    public Boolean getResponseRouteAdmin(String strObj) {

        JSONObject _json;
        Boolean resultRouteAdmin=false;

        try {
            _json = new JSONObject(strObj);
            // RouteAdmin is read only when present and not null, so the result is false in every
            // other case and is never null.
            if(!_json.isNull("RouteAdmin")) resultRouteAdmin = _json.getBoolean("RouteAdmin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultRouteAdmin;
    }

    public String createChangesimURL(String imei, String user, String password, int status, String method){
        // imei is the first parameter here but is placed after the credentials in the query.
        // status is appended as decimal text under newStatus.
        return URLADR+SERVICE+method+"?user="+urlEncoderTheString(user)+"&password="+urlEncoderTheString(password)+"&imei="+urlEncoderTheString(imei)+"&newStatus="+status;
    }

    public int getErrorMessage(int code) {
        int res=0;
        // Each listed code maps to the string resource with the same number. For example, 205 maps
        // to error205.
        switch (code) {
            case 100:
                res=R.string.error100;
                break;
            case 200:
                res=R.string.error200;
                break;
            case 201:
                res=R.string.error201;
                break;
            case 202:
                res=R.string.error202;
                break;
            case 203:
                res=R.string.error203;
                break;
            case 204:
                res=R.string.error204;
                break;
            case 205:
                res=R.string.error205;
                break;
            case 206:
                res=R.string.error206;
                break;
            case 207:
                res=R.string.error207;
                break;
            case 208:
                res=R.string.error208;
                break;
            case 209:
                res=R.string.error209;
                break;
            case 210:
                res=R.string.error210;
                break;
            case 211:
                res=R.string.error211;
                break;
            case 212:
                res=R.string.error212;
                break;
            case 213:
                res=R.string.error213;
                break;
            case 214:
                res=R.string.error214;
                break;
            case 301:
                res=R.string.error301;
                break;
            case 302:
                res=R.string.error302;
                break;
            case 310:
                res=R.string.error310;
                break;
            case 311:
                res=R.string.error311;
                break;
            case 312:
                res=R.string.error312;
                break;
            case 313:
                res=R.string.error313;
                break;
            case 314:
                res=R.string.error314;
                break;
            case 329:
                res=R.string.error329;
                break;
            case 333:
                res=R.string.error333;
                break;
            case 334:
                res=R.string.error334;
                break;
            case 335:
                res=R.string.error335;
                break;
            case 336:
                res=R.string.error336;
                break;
            case 337:
                res=R.string.error337;
                break;
            case 338:
                res=R.string.error338;
                break;
            case 428:
                res=R.string.error428;
                break;
            case 429:
                res=R.string.error429;
                break;
            case 430:
                res=R.string.error430;
                break;
            case 431:
                res=R.string.error431;
                break;
            // Any code not listed, including 0 and codes like 215 that fall in a gap, maps to
            // error100, so the method always returns a usable resource id.
            default:
                res=R.string.error100;
                break;
        }

        return res;
    }

    public int getEventDescription (int code) {
        int res=0;

        // There is no default branch, so an unlisted code returns 0, which is not a valid resource
        // id.
        switch (code) {
            case 10009:
                res=R.string.ev10009;
                break;
            case 10010:
                res=R.string.ev10010;
                break;
            case 10012:
                res=R.string.ev10012;
                break;
            case 10026:
                res=R.string.ev10026;
                break;
            case 10069:
                res=R.string.ev10069;
                break;
            case 10093:
                res=R.string.ev10093;
                break;
            case 10095:
                res=R.string.ev10095;
                break;
            case 10007:
                res=R.string.ev10007;
                break;
            // Code 10001 reuses the ev10012 text rather than a string of its own.
            case 10001:
                res=R.string.ev10012;
                break;
            case 10148:
                res=R.string.ev10148;
                break;
            // Code 30001 shares the ev10009 text.
            case 30001:
                res=R.string.ev10009;
                break;
            case 30026:
                res=R.string.ev30026;
                break;
            case 30061:
                res=R.string.ev30061;
                break;
            case 30076:
                res=R.string.ev30076;
                break;
            case 30088:
                res=R.string.ev30088;
                break;
            case 31600:
                res=R.string.ev31600;
                break;
            case 31608:
                res=R.string.ev31608;
                break;
            case 31630:
                res=R.string.ev31630;
                break;
            case 31631:
                res=R.string.ev31631;
                break;
            case 50001:
                res = R.string.ev50001;
                break;
            case 51001:
                res = R.string.ev51001;
                break;
        }


        // Callers should check for 0 before asking the resources for this id.
        return res;

    }

    public int getEventImage (int code) {
        int res=0;

        // Unlike getEventDescription, this switch also handles the codes 1, 2 and 3 and has a
        // default, so it never returns 0.
        switch (code) {
            case 1:
                res=R.mipmap.alert_orange;
                break;
            case 2:
                res=R.mipmap.alert_red;
                break;
            case 3:
                res=R.mipmap.icon_friend_req;
                break;
            case 10009:
                res=R.mipmap.lowbattery_and;
                break;
            case 10010:
                res=R.mipmap.accident_and;
                break;
            case 10012:
                res=R.mipmap.alarm_and;
                break;
            case 10026:
                res=R.mipmap.velocity_and;
                break;
            case 10069:
                res=R.mipmap.batteryrecovery_and;
                break;
            case 10093:
                res=R.mipmap.antennacut_and;
                break;
            case 10095:
                res=R.mipmap.unauthorizedmovement_and;
                break;
            case 10007:
                res=R.mipmap.batterysabotage_and;
                break;
            case 10001:
                res=R.mipmap.accessorio_generic;
                break;
            case 10148:
                res=R.mipmap.position_request;
                break;
            case 30001:
                res=R.mipmap.lowbattery_and;
                break;
            case 30026:
                res=R.mipmap.inici_inhibicio;
                break;
            case 30061:
                res=R.mipmap.simmanipulation_and;
                break;
            case 30076:
                res=R.mipmap.lowinternalbattery_and;
                break;
            // 30600 falls through to the 30088 case and shows the same image.
            case 30600:
            case 30088:
                res=R.mipmap.fi_inhibicio;
                break;
            case 31600:
                res=R.mipmap.desplazamiento;
                break;
            case 31608:
                res=R.mipmap.estado_bateria;
                break;
            case 31630:
                res=R.mipmap.track_off;
                break;
            case 31631:
                res=R.mipmap.track_on;
                break;
            case 50001:
                res=R.mipmap.zona_in;
                break;
            case 51001:
                res=R.mipmap.zona_out;
                break;
            // Every unlisted code gets the buit_and image instead of 0.
            default:
                res=R.mipmap.buit_and;
                break;
        }

        return res;

    }

    public int getNoticeDescription (int code) {
        int res=0;

        // Only codes 1, 2 and 3 have text; any other code returns 0. Code 3 uses the requestFriend
        // string rather than a notice string.
        switch (code) {
            case 1:
                res=R.string.notice1;
                break;
            case 2:
                res=R.string.notice2;

                break;
            case 3:
                res=R.string.requestFriend;
                break;
        }

        return res;

    }

}
