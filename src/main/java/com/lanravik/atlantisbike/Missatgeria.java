/*
 * Sends a device configuration command either through the phone's SMS app or as an HTTP PUT to a
 * web service. After the server accepts it, the code records the setting in the local SQLite
 * "DBUsers" database and posts the resulting settings as JSON in a second PUT. Missatge turns a
 * configuration type into a channel code, and Enviament acts on that code. For GPRS,
 * invokeWSChange's success handler calls ActualitzaWebS, which writes the row and calls CreaJson,
 * which builds the payload and passes it to invokeSetDev. The HTTP paths return before any reply
 * arrives, so the user learns the outcome only from modal alert dialogs. All state is static,
 * including the SecZone flag that CreaJson sets and invokeSetDev's reply handler reads, so
 * overlapping sends share it.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member used here is static and works on a Context passed in by the caller; the activity
 * instance itself only contributes contAux.
 */
public class Missatgeria extends AppCompatActivity {
    /**
     * Context from the latest Missatge call, overwritten on every call.
     */
    public static Context cont;
    public Context contAux = this;
    /**
     * This field and those down to isOnt hold copies of the latest Missatge arguments; each call
     * overwrites them before the dispatch reads them back.
     */
    public static String msgt;
    public static int TipusConfigt;
    public static int Jsont;
    public static CommMethod comt;
    public static String telefont;
    public static String usert;
    public static String passt;
    public static String imeit;
    public static String issOnt;
    public static String textt;
    public static Boolean isOnt;
    public static SMSsender sms = new SMSsender();
    /**
     * Shared helper that builds the request URLs and parses both kinds of server reply into
     * integer result codes.
     */
    public static WebService wS = new WebService();
    /**
     * Result code of the most recent GPRS reply; 1 means accepted, and any other value is turned
     * into a message resource by wS.getErrorMessage.
     */
    public static int responseEnvia = 0;
    /**
     * Result code of the most recent settings upload reply, read the same way as responseEnvia; it
     * starts at 1.
     */
    public static int responseChange = 1;
    /**
     * True while a secure-zone change is waiting for its upload reply, so that reply can show the
     * dialog that opens the device table.
     */
    public static boolean SecZone = false;



    /**
     * Returns what Enviament returns, or 0 for type 19 or any number not listed in the switch, in
     * which case nothing is sent. The channel comes from a CommMethod field for most types, and is
     * fixed for types 9, 13, 17, 23 and 24. Enviament reads it as 1 for SMS, 2 for GPRS, 10 for a
     * local-only write and 11 for a direct ActualitzaWebS. For example, type 13 passes 10, so only
     * the status_config row with id 10 changes and nothing leaves the phone.
     */
    public static int Missatge(CommMethod Comm, String msg,int TipusConfig, String telefon,Context context,String user,String pass,String imei,String issOn,String text,Boolean isOn,int json) {

        cont = context;
        comt = Comm;
        msgt = msg;
        TipusConfigt = TipusConfig;
        telefont = telefon;
        usert = user;
        passt = pass;
        imeit = imei;
        issOnt = issOn;
        textt = text;
        isOnt = isOn;
        Jsont = json;


        // The default of 0 is what unmatched types return.
        int resposta = 0;


        switch (TipusConfigt) {
            case 2:
                // Type 2 is the only one routed by digitalOutputs.
                resposta = Enviament(comt.digitalOutputs,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            case 1:case 3:case 4:case 5:case 6:case 8:
            case 10:case 11:case 14:case 15:case 16:
            case 18:case 20:case 21:case 22:
                // Each of these types shares the otherConfigs channel, so changing that one field
                // moves all of them between SMS and GPRS together.
                resposta = Enviament(comt.otherConfigs,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            // Type 9 always goes by SMS, whatever the CommMethod holds.
            case 9:
                resposta = Enviament(

                            1,msgt,telefont,cont,usert, passt,imeit,issOn,     text, isOn,json);
                break;
            case 7:
                resposta = Enviament(comt.positionRequest,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            case 12:
                resposta = Enviament(
                        comt.emergencyTrack,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            case 13:
                resposta = Enviament(
                        10,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            // Type 17 always goes by GPRS; invokeSetDev later treats json 17 as a silent success.
            case 17:
                resposta = Enviament(
                        2,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
            case 23:
                // Sends the SMS and then continues into the GPRS send of case 24
                Enviament(
                        1,msgt,telefont,cont,usert, passt,imeit,issOn,     text, isOn,json);
            // For type 23 the SMS result is discarded, so resposta reflects only this GPRS call,
            // which always yields 0.
            case 24:
                resposta = Enviament(
                        2,msgt,telefont,cont,usert, passt,imeit,issOn, text, isOn,json);
                break;
        }


        return resposta;
    }

    /**
     * Returns 0 once handled or for unknown codes, and 2 when the SIM is not ready for an SMS. For
     * GPRS it returns 0 at once; the reply's handler reports a failure (see invokeWSChange). The
     * SIM state and database are read even for branches that don't use them.
     */
    public static int Enviament(int cas,String msg,String telefon,Context context, String user, String pass, String imei,String issOn, String Text,Boolean isOn,int json){

        // Every switch branch assigns EXIT, including default, so it is always set before the
        // return.
        int EXIT;

        boolean TipusEnvio ;
        // The SIM state and the helper are fetched up front for every code, even though only codes
        // 1 and 10 use them.
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(context, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        // Any state other than ready, such as absent or PIN-locked, blocks the SMS path and yields
        // 2.
        if(simState==TelephonyManager.SIM_STATE_READY){//No pin
            TipusEnvio=true;
        }else {
            TipusEnvio = false;}
        switch (cas){
            case 1: // SMS Message
                // The "UNSUPPORTED" marker shows error100 and returns 0, the same value as a
                // message handed to the SMS app.
                if(!msg.equals("UNSUPPORTED")){
                    if(TipusEnvio==true){
                        // A return of 0 here means only that the messaging app was opened with the
                        // draft; delivery is reported elsewhere.
                        sendSMS(context,telefon,msg);
                        EXIT = 0;
                    }else EXIT = 2;


                }else{showAlert(R.string.Error,R.string.error100,context); EXIT = 0;}
                break;
            case 2: // GPRS Message
                // invokeWSChange returns 0 straight away; the outcome arrives later in its reply
                // handler.
                EXIT = invokeWSChange("SendGPRSmsg",user,pass,imei,msg,context,issOn,Text,isOn,json);
                break;
            case 10:
                // Stores isOn as the text "true" or "false" against settings id 10 for this imei,
                // with no network traffic.
                usdbh.UpdateSettings(db, tornaBool(isOn), "status_config", imei,10);
                EXIT = 0;
                break;
            case 11:
                // Code 11 skips the network send and goes straight to the local write and settings
                // upload, chosen by json.
                ActualitzaWebS( user,  pass,  imei, msg, context,issOn, Text,isOn,json);
                EXIT = 0;
                break;
            default:
                EXIT = 0;
        }
        // The helper is closed after every branch, including the SMS one whose activity launch is
        // asynchronous.
        usdbh.close();
        return EXIT;
    }

    /**
     * On success, only types 7 and 9 show a confirmation and any other type stays silent; on
     * failure an error is always shown.
     */
    public static void processSMSresponse(Boolean response, Context con,int type){
        if(response){
            if(type==7) {
                showAlert(R.string.information, R.string.locationMsgSentOk, con);
            }else if(type==9){
                showAlert(R.string.deviceTab, R.string.smsSentOk, con);
            }
        }else{
            showAlert(R.string.Error, R.string.smsSentError, con);
        }

    }

    /**
     * Builds a modal dialog that cannot be cancelled by back or an outside tap, so only OK closes
     * it. Showing it needs a Context able to host a window, normally an Activity.
     */
    public static void showAlert(int ElTitul,int elLCarrega,final Context con){

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(con);
        builder.setTitle(ElTitul);
        builder.setMessage(elLCarrega);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as the resource-id version, but the message is plain text rather than a string
     * resource.
     */
    public static void showAlert(int ElTitul,String elLCarrega,final Context con){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(con);
        builder.setTitle(ElTitul);
        builder.setMessage(elLCarrega);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts an asynchronous PUT and returns 0 before the reply comes. json travels into the
     * handler to choose what follows a success: silence for 9, a fixed alert for 7 and 21, and for
     * any other value a local write plus settings upload through ActualitzaWebS. The parameters
     * are final so the anonymous handler can capture them.
     */
    public static int invokeWSChange(String cas, final String user, final String pass, final String imei, final String msg, final Context con, final String issOn, final String Text,final Boolean isOn,final int json){

        String url = null;
        AsyncHttpClient client = new AsyncHttpClient();

        // matches() needs the whole string to fit the pattern; since this literal has no regex
        // metacharacters, it acts like equals.
        if(cas.matches("SendGPRSmsg")) {
            url = wS.createSendGPRSURL(user,pass, imei,msg, cas);
        }

        // The request carries no body; everything the server needs is encoded in the URL from
        // createSendGPRSURL.
        client.put(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Also stored in the static responseEnvia, so a later reply overwrites it.
                responseEnvia= wS.getResponseChangeMsisdn(responseString);
                if(responseEnvia==1){
                if(json!=9) {
                    if(json==7) {
                        showAlert(R.string.information, R.string.locationMsgSentOk, con);
                    }else if(json==21){
                        showAlert(R.string.information, R.string.batteryLevelOK, con);
                    }else{
                        ActualitzaWebS(user, pass, imei, msg, con, issOn, Text, isOn,json);
                    }

                }

                }else showAlert(R.string.Error, wS.getErrorMessage(responseEnvia), con);

            }
            @Override

            public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {

                // The library calls onFailure both for connection errors and for non-2xx status
                // codes; both show the same no-connection error.
                showAlert(R.string.Error, R.string.NoconexionGP,con);

            }

        });return 0;

    }



    /**
     * Runs only after the device command has been accepted or, for code 11, in place of it. json
     * selects which settings id to update and which CreaJson branch to run. Worked example: json 4
     * with Text "1500" stores "1500" under id 5, puts it in GlobalVars, and CreaJson sends it as
     * "1.5". Numbers with no case here do nothing but close the helper.
     */
    public static void ActualitzaWebS(String user, String password, String imei,String msg,Context context,String issOn, String Text,Boolean isOn,int json ){

        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(context, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        switch(json) {
            case 0:
                // isOn is stored as text because the settings table holds strings, and CreaJson
                // reads it back through retornaBool.
                usdbh.UpdateSettings(db,tornaBool(isOn),"status_config",imei, 1);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 1:
                usdbh.UpdateSettings(db,tornaBool(isOn),"status_config",imei, 2);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 2:
                // The Vel variant stores Text as well as the flag, so the value entered by the
                // user is kept with the setting.
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 3);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 3:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 4);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 4:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 5);
                // This must run before CreaJson, because CreaJson's case 4 reads the value back
                // from GlobalVars.getEdtMax.
                GlobalVars.setEdtMax(Text);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 5:
                // This variant stores only Text and takes no on/off flag.
                usdbh.UpdateSettingsExtra(db,Text,imei, 6);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 6:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 7);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 8:
                // json 8 shows an alert and touches neither the database nor the server.
                showAlert(R.string.app_name,R.string.updatekm,context);
                break;

            // No alert here, because CreaJson's case 10 decides whether to confirm, depending on
            // SecZone.
            case 10:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 8);
                CreaJson(json,isOn,Text,context,user,password,imei);
                break;
            case 11:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 9);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 12:
                // json 12 writes the same id 3 as json 2, but CreaJson sends only the sensitivity
                // value in Parameters.
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 3);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 13:
                // json 13 writes id 5 like json 4, but does not update GlobalVars, and CreaJson
                // sends the value without dividing it.
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 5);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 14:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 13);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 15:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 12);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 16:
                usdbh.UpdateSettingsVel(db,tornaBool(isOn),"status_config",Text,imei, 11);
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            // json 19, 20 and 23 write no local row and show no confirmation; json 22 is the only
            // one of these four that confirms.
            case 19:
                CreaJson(json,isOn,Text,context,user,password,imei);
                break;
            case 20:
                CreaJson(json,isOn,Text,context,user,password,imei);
                break;
            case 22:
                CreaJson(json,isOn,Text,context,user,password,imei);
                showAlert(R.string.deviceTab,R.string.smsSentOk,context);
                break;
            case 23:
                CreaJson(json,isOn,Text,context,user,password,imei);
                break;
        }
        usdbh.close();
    }

    /**
     * Builds the upload body {"user","password","imei","dSettings":...} from the stored setting
     * and GlobalVars. Each Activo is read back from the database as "true"/"false", and most
     * Parameters come from GlobalVars getters read right after the matching Comprova call. json 19
     * goes to SetAppCustomSounds and every other value to SetAppDevSettings. Only JSONException is
     * caught here.
     */
    public static void CreaJson(int json,boolean isOn,String Text,Context context,String user, String password, String imei){

        try {

                // A second helper with its own connection, separate from the one ActualitzaWebS
                // still holds open.
                UsersSQLiteHelper usdbh = new UsersSQLiteHelper(context, "DBUsers", null, 1);

                SQLiteDatabase db2 = usdbh.getWritableDatabase();

                usdbh.SelectLabels(db2);

                // When GlobalVars holds 1, the TipusConfig table is emptied and refilled once.
                // Setting the value to 2 stops later calls from repeating it.
                if (db2 != null && GlobalVars.getValue() == 1) {

                    //Migrem nous labels
                    db2.execSQL("DELETE from TipusConfig");
                    usdbh.OmplirConfig(db2);
                    GlobalVars.setValue(2);
                }

                // jason is the outer body, jsonDSettings the array, and jsonArray a single
                // settings entry despite its name.
                JSONObject jason = new JSONObject();
                JSONArray jsonDSettings = new JSONArray();
                JSONObject jsonArray = new JSONObject();
                jason.put("user", user);
                jason.put("password", password);
                jason.put("imei", imei);

                boolean ReturnRes;
                // Numbers 7, 8, 9, 18, 21 and any value not listed add no entry, so an empty
                // dSettings array is still sent.
                switch (json) {
                    case 0:
                        ReturnRes = retornaBool(usdbh.ComprovaSettings(db2, "status_config", imei, 1));
                        jsonArray.put("TipoConfiguracion", 42);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 1:
                        ReturnRes = retornaBool(usdbh.ComprovaSettings(db2, "status_config", imei, 2));
                        jsonArray.put("TipoConfiguracion", 43);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 2:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsBat(db2, 3, imei));
                        jsonArray.put("TipoConfiguracion", 11);
                        jsonArray.put("Activo", ReturnRes);
                        // Four values joined in this fixed order, so a receiver splits them by
                        // position, e.g. "a|b|c|d".
                        jsonArray.put("Parameters", GlobalVars.getCheckDB() + "|"
                                + GlobalVars.getTowOldDB() + "|"
                                + GlobalVars.getSensiDB() + "|"
                                + GlobalVars.getTowDB());
                        jsonDSettings.put(jsonArray);
                        break;
                    case 3:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsVel(db2, 4, imei));
                        jsonArray.put("TipoConfiguracion", 4);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", GlobalVars.getkmhDB());
                        jsonDSettings.put(jsonArray);
                        break;
                    case 4:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsLow(db2, 5, imei));
                        jsonArray.put("TipoConfiguracion", 3);
                        jsonArray.put("Activo", ReturnRes);
                        // The stored value is parsed as a double and divided by 1000, so "1500"
                        // becomes "1.5". Text that is not numeric throws NumberFormatException,
                        // which this catch does not handle.
                        jsonArray.put("Parameters", String.valueOf(Double.parseDouble(GlobalVars.getEdtMax()) / 1000));
                        jsonDSettings.put(jsonArray);
                        break;
                    case 5:
                        // The string this returns is not used; the five flags below are read from
                        // GlobalVars.
                        usdbh.ComprovaSettingsExtra(db2, 6, imei);

                        // Adds five entries in a fixed order, each as a new object so the array
                        // does not hold five references to one map.
                        for (int i = 0; i < 5; i++) {
                            JSONObject jsonArrayRepetit = new JSONObject();
                            switch (i) {
                                case 0:
                                    ReturnRes = retornaBool(GlobalVars.getbatsabotageDB());
                                    jsonArrayRepetit.put("TipoConfiguracion", 47);
                                    jsonArrayRepetit.put("Activo", ReturnRes);
                                    // Putting a null value removes the key in org.json, so these
                                    // entries carry no Parameters field.
                                    jsonArrayRepetit.put("Parameters", null);
                                    jsonDSettings.put(jsonArrayRepetit);
                                    break;
                                case 1:
                                    ReturnRes = retornaBool(GlobalVars.getlowinternalbatDB());
                                    jsonArrayRepetit.put("TipoConfiguracion", 49);
                                    jsonArrayRepetit.put("Activo", ReturnRes);
                                    jsonArrayRepetit.put("Parameters", null);
                                    jsonDSettings.put(jsonArrayRepetit);
                                    break;
                                case 2:
                                    ReturnRes = retornaBool(GlobalVars.getContact());
                                    jsonArrayRepetit.put("TipoConfiguracion", 55);
                                    jsonArrayRepetit.put("Activo", ReturnRes);
                                    jsonArrayRepetit.put("Parameters", null);
                                    jsonDSettings.put(jsonArrayRepetit);
                                    break;
                                case 3:
                                    ReturnRes = retornaBool(GlobalVars.getsimManiDB());
                                    jsonArrayRepetit.put("TipoConfiguracion", 54);
                                    jsonArrayRepetit.put("Activo", ReturnRes);
                                    jsonArrayRepetit.put("Parameters", null);
                                    jsonDSettings.put(jsonArrayRepetit);
                                    break;
                                case 4:
                                    ReturnRes = retornaBool(GlobalVars.getmotionStatusDB());
                                    jsonArrayRepetit.put("TipoConfiguracion", 80);
                                    jsonArrayRepetit.put("Activo", ReturnRes);
                                    jsonArrayRepetit.put("Parameters", null);
                                    jsonDSettings.put(jsonArrayRepetit);
                                    break;
                            }
                        }
                        break;
                    case 6:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsInhi(db2, 7, imei));
                        jsonArray.put("TipoConfiguracion", 57);
                        jsonArray.put("Activo", ReturnRes);
                        // Three values joined in order with "|".
                        jsonArray.put("Parameters", GlobalVars.getSensiInhiDB() + "|" + GlobalVars.getSensiInhi2DB() + "|" + GlobalVars.getCheckInhiDB());
                        jsonDSettings.put(jsonArray);
                        break;

                    case 10:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsSecZone(db2, 8, imei));
                        jsonArray.put("TipoConfiguracion", 56);
                        jsonArray.put("Activo", ReturnRes);
                        // Mode, longitude, latitude and radius joined in that order with "|".
                        jsonArray.put("Parameters", GlobalVars.getModeSecZoneDB() + "|" + GlobalVars.getLonSecZoneDB() + "|" + GlobalVars.getLatSecZoneDB() + "|" + GlobalVars.getRadSecZoneDB());
                        jsonDSettings.put(jsonArray);

                        // SecZone is only ever set to true here and cleared when invokeSetDev gets
                        // its reply or when the map flag is on. While it is true, the plain
                        // confirmation is withheld so the navigating dialog in invokeSetDev is the
                        // one shown.
                        if (ReturnRes) {
                            // Only an active zone arms the flag; turning the zone off leaves it as
                            // it was.
                            SecZone = true;
                        }
                        if (GlobalVars.Mapa) {
                            SecZone = false;
                        }
                        if (!SecZone) {
                            showAlert(R.string.deviceTab, R.string.smsSentOk, context);
                        }
                        break;
                    case 11:
                        // json 11 and 17 build identical entries; they differ only in how
                        // invokeSetDev treats the reply.
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsEmeState(db2, 9, imei));
                        jsonArray.put("TipoConfiguracion", 58);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", GlobalVars.getIntEmeStateDB());
                        jsonDSettings.put(jsonArray);
                        break;
                    case 7:
                        break;
                    case 8:
                        break;
                    case 9:
                        break;
                    case 12:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsBat(db2, 3, imei));
                        jsonArray.put("TipoConfiguracion", 11);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", GlobalVars.getSensiDB());
                        jsonDSettings.put(jsonArray);
                        break;
                    case 13:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsLow(db2, 5, imei));
                        jsonArray.put("TipoConfiguracion", 3);
                        jsonArray.put("Activo", ReturnRes);
                        // Unlike case 4 there is no division, so "1500" is sent as "1500.0".
                        jsonArray.put("Parameters", String.valueOf(Double.parseDouble(GlobalVars.getEdtMax())));
                        jsonDSettings.put(jsonArray);
                        break;
                    case 14:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingSabo(db2, 13, imei));
                        jsonArray.put("TipoConfiguracion", 47);
                        jsonArray.put("Activo", ReturnRes);
                        // A single space is sent as Parameters.
                        jsonArray.put("Parameters", " ");
                        jsonDSettings.put(jsonArray);
                        break;
                    case 15:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingBatInt(db2, 12, imei));
                        jsonArray.put("TipoConfiguracion", 49);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", " ");
                        jsonDSettings.put(jsonArray);
                        break;
                    case 16:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingDesNo(db2, 11, imei));
                        jsonArray.put("TipoConfiguracion", 65);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 17:
                        ReturnRes = retornaBool(usdbh.ComprovaSettingsEmeState(db2, 9, imei));
                        jsonArray.put("TipoConfiguracion", 58);
                        jsonArray.put("Activo", ReturnRes);
                        jsonArray.put("Parameters", GlobalVars.getIntEmeStateDB());
                        jsonDSettings.put(jsonArray);
                        break;
                    case 18:
                        break;
                    case 19:
                        jsonArray.put("TipoConfiguracion", 76);
                        // For 19, 20 and 23 Activo is always true and only Text varies.
                        jsonArray.put("Activo", true);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 20:
                        jsonArray.put("TipoConfiguracion", 77);
                        jsonArray.put("Activo", true);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 21:
                        break;
                    case 22:
                        jsonArray.put("TipoConfiguracion", 81);
                        // json 22 takes Activo straight from the caller's flag, not from the
                        // database.
                        jsonArray.put("Activo",isOn);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;
                    case 23:
                        jsonArray.put("TipoConfiguracion", 79);
                        jsonArray.put("Activo", true);
                        jsonArray.put("Parameters", Text);
                        jsonDSettings.put(jsonArray);
                        break;

                }
                if (json == 19) {
                    //json es igual a 19: s'envia nomes el primer element de jsonDSettings
                    jason.put("dSettings", jsonDSettings.get(0));
                } else {
                    jason.put("dSettings", jsonDSettings);
                }

            // The helper is closed before the upload, which needs only the JSON already built.
            usdbh.close();
            if(json==19){
                invokeSetDev("SetAppCustomSounds",jason,context,json);
            }else invokeSetDev("SetAppDevSettings",jason,context,json);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the JSON body as an asynchronous PUT. On success it stays silent unless SecZone is
     * pending, in which case the OK button opens the device table activity. On a rejected reply or
     * a failure it clears SecZone and shows an error. tipus is the json number from CreaJson.
     */
    public static void invokeSetDev(String cas,JSONObject jason,final Context con, final int tipus){
        String url = null;
        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity = null;
        try {
            // If building the body fails, entity stays null and the PUT goes out without a body.
            entity = new StringEntity(jason.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A URL is built only for tipus 19 or for SetAppDevSettings, and both calls from CreaJson
        // meet one of these.
        if(tipus==19){
            url = wS.createChangeVehicleProfileURL(cas);
        }else if(cas.matches("SetAppDevSettings")){
            Log.i("INFO", "SI ES SetAppDevSettings");
            url = wS.createChangeVehicleProfileURL(cas);
        }


        // The Context is passed so the library can associate the request with it; the JSON content
        // type matches the body.
        client.put(con,url, entity,"application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
               Log.i("INFO", "onSuccess");
                // Also stored in the static responseChange, which later replies overwrite.
                responseChange= wS.getResponseLogin(responseString);
                if(responseChange==1){
                    // json 17 and 19 succeed silently; every other value shows a dialog only when
                    // a secure-zone change is pending.
                    if(tipus!=17 && tipus!=19){
                        if (SecZone){
                            // Cleared before the dialog so the next upload does not inherit the
                            // pending state.
                            SecZone=false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(con);
                            builder.setTitle(R.string.deviceTab);
                            builder.setMessage(R.string.smsSentOk);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // GlobalVars.getConcox() chooses which of the two device table
                                    // activities to open.
                                    if(GlobalVars.getConcox()){
                                        Intent pasar = new Intent(con,DeviceTableActivityConcox.class);
                                        con.startActivity(pasar);
                                    }else{
                                        Intent pasar = new Intent(con,DeviceTableActivity.class);
                                        con.startActivity(pasar);
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }
                    Log.i("INFO", "onSuccessChanges");

                }else {
                    // Cleared on a rejected reply too, so a later upload's confirmation is not
                    // held back.
                    SecZone = false;
                    Log.i("INFO", "responseLogin:" + responseChange);
                    int message = wS.getErrorMessage(responseChange);
                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {
                // Cleared on failure for the same reason.
                SecZone = false;
                showAlert(R.string.Error, R.string.Noconexion, con);

            }

        });

    }

    /**
     * Only the exact lowercase "true" yields true; "True", "1" or an empty string all yield false.
     */
    public static Boolean retornaBool(String valor){
        Boolean res = false;
        if(valor.equals("true")){
            res = true;
        }else res = false;
        return  res;

    }

    /**
     * Inverse of retornaBool: yields the exact "true"/"false" strings that retornaBool reads back.
     */
    public static String tornaBool(Boolean valor){
        String res ;
        if(valor){
            res = "true";
        }else res = "false";
        return res;

    }

    /**
     * Opens the messaging app with the number and text filled in, rather than sending directly, so
     * the user still has to press send. The cast requires con to be an Activity, and the result
     * returns to that activity's onActivityResult with request code 100.
     */
    private static void sendSMS(Context con, String phone, String msg) {
        Intent LAUNCH_SMS = new Intent(Intent.ACTION_SENDTO);
        LAUNCH_SMS.setData(Uri.parse("smsto:"+phone));
        LAUNCH_SMS.putExtra("sms_body", msg);
        LAUNCH_SMS.putExtra("exit_on_sent", true);
        ((Activity) con).startActivityForResult(LAUNCH_SMS, 100);
    }



}
