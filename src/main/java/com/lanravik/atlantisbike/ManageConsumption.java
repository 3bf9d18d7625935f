/*
 * Lets the user switch a tracked device between internal-battery mode and a zero-consumption mode.
 * onCreate reads the stored credentials, loads the user's device and its communication method from
 * the local database, then fetches all device settings from the web service. loadSavedSettings
 * maps setting type 79 onto the "modeCarga" preference and checks the matching radio button. A
 * user tap on a radio button asks for confirmation, sends the mode command through Missatgeria and
 * stores the new mode. onActivityResult with request code 100 reports the SMS result and resends
 * the command details through the web service, using the fields that the last confirmation set.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ManageConsumption extends AppCompatActivity {
    /**
     * Result code from the last settings response: 1 means success, and any other value is turned
     * into an error message.
     */
    int responseConfig = 0;
    // Creació del WS
    WebService wS = new WebService();
    List<DevSettings> listDevSet;
    private SharedPreferences.Editor editor;
    private String userPrf;
    private String passwordPrf;
    SharedPreferences sharedPreferences;
    CommMethod comM;
    Device dev;
    /**
     * isOnt, issOnt, msgt, textt and Jsont hold the parameters of the last command sent, so
     * onActivityResult can pass them to Missatgeria once request 100 returns.
     */
    Boolean isOnt;
    String issOnt;
    String msgt;
    String textt;
    String imei;
    int Jsont;
    Button infoButton;
    RadioGroup radioGroup;
    RadioButton rbInternalBattery;
    RadioButton rbConsume0;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_consumption);
        infoButton = (Button) findViewById(R.id.btn_info);
        rbInternalBattery = (RadioButton) findViewById(R.id.rbInternalBattery);
        rbConsume0 = (RadioButton) findViewById(R.id.rbConsume0);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroupBattery);


        sharedPreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // llegim les preferences de login
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase dbu = usdbh.getWritableDatabase();

        // If reading the device from DBUsers throws, the device held in GlobalVars is used
        // instead, so dev is assigned before its comType and deviceTypeId are read below.
        try {
            //Y obtenemos el dispositivo del usuario de la BBDD
            dev = usdbh.ReturnDevice(dbu, userPrf);
        } catch (Exception e) {
            dev = GlobalVars.getdev();
        }

        // The communication options depend on both the device's comType and its device type id.
        comM = usdbh.ReturnCommMethodOpts(dbu, dev.comType, dev.getDeviceTypeId());
        dbu.close();
        usdbh.close();

        // textSMS is false when GlobalVars.Shared is 1 and true otherwise; the language argument
        // is always "1" here.
        if (GlobalVars.Shared==1) {
            invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, false, "1");
        }
        else {
            invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, true, "1");
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.rbConsume0)
                {
                    // The listener also fires for the programmatic setChecked calls made by
                    // loadSavedSettings and by the Cancel buttons. The isPressed test filters
                    // those out, so only a tap on the button opens a dialog and a reset does not
                    // open another one.
                    if(rbConsume0.isPressed()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManageConsumption.this);
                        alertDialogBuilder.setTitle(R.string.information);
                        alertDialogBuilder.setMessage(R.string.consumo0pop);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isOnline()) {
                                    // Mode 1 is the command argument for zero consumption. It is
                                    // paired with textt "2" and Jsont 23 for the follow-up in
                                    // onActivityResult.
                                    String seguretat = ATLProtocol.getModeCargaCommand(dev.deviceTypeId,1);
                                    msgt = seguretat;
                                    Jsont = 23;
                                    issOnt = "";
                                    textt = "2";
                                    isOnt = true;
                                    // A return value of 2 from Missatge shows a connection error.
                                    // The preference below is written only when Missatge does not return 2.
                                    if (Missatgeria.Missatge(comM, seguretat, 20, dev.msisdn, ManageConsumption.this, userPrf, passwordPrf, dev.imei, "", textt, true,23) == 2) {
                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                    } else {
                                        // Stored per user under the user name plus "modeCarga", with 1
                                        // meaning zero consumption and 0 internal battery.
                                        // loadSavedSettings writes the same keys.
                                        editor.putInt(userPrf + "modeCarga", 1);
                                        editor.commit();
                                    }
                                } else showAlert(R.string.Error, R.string.NoconexionGP);
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel restores internal battery. These setChecked calls
                                // re-enter the listener, but the isPressed test stops a second
                                // dialog.
                                rbInternalBattery.setChecked(true);
                                rbConsume0.setChecked(false);
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                else
                {
                    if(rbInternalBattery.isPressed()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManageConsumption.this);
                        alertDialogBuilder.setTitle(R.string.information);
                        alertDialogBuilder.setMessage(R.string.estassegur);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isOnline()) {
                                    // Mode 0 selects internal battery and is sent with textt "1";
                                    // the remaining steps mirror the zero-consumption branch.
                                    String seguretat = ATLProtocol.getModeCargaCommand(dev.deviceTypeId,0);
                                    msgt = seguretat;
                                    Jsont = 23;
                                    issOnt = "";
                                    textt = "1";
                                    isOnt = true;
                                    if (Missatgeria.Missatge(comM, seguretat, 20, dev.msisdn, ManageConsumption.this, userPrf, passwordPrf, dev.imei, "", textt, true,23) == 2) {
                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                    } else {
                                        editor.putInt(userPrf + "modeCarga", 0);
                                        editor.commit();
                                    }
                                } else showAlert(R.string.Error, R.string.NoconexionGP);
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel here restores the zero-consumption button.
                                rbInternalBattery.setChecked(false);
                                rbConsume0.setChecked(true);
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }

            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.information,R.string.manageBatteryinfo);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            case R.id.action_map: {
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            }
            case R.id.action_device: {
                if (GlobalVars.getConcox())
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this, DeviceTableActivity.class));
                // This case ends with break instead of return, so after starting the device table
                // the call goes on to super.onOptionsItemSelected.
                break;
            }   case R.id.action_events: {
                // comType 2 or 3 opens the historical screen, and other values open the events
                // table.
                if (GlobalVars.getdev().getcomType()!=2 && GlobalVars.getdev().getcomType()!=3) {
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch; only OK closes it.
     */
    public void showAlert(int titol, int message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManageConsumption.this);
        alertDialogBuilder.setTitle(titol);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and the method returns false. A
        // network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void invokeConfigs(final String metodeWS, String user, String pass, String imei, boolean textSMS, String language) {
        Log.i("INFO", "dins invokeWS");
        // Crida al WS
        String invoke = null;
        // A URL is built only for GetAppAllDevSettings, which is the only method name this class
        // passes in.
        if (metodeWS.matches("GetAppAllDevSettings")) {
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            invoke = wS.createDevSetURL(user, pass, imei, language, textSMS, metodeWS);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(invoke, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                GlobalVars glo = ((GlobalVars) getApplicationContext());
                //Ens retorna un XML querestem en brut apassar-ho
                //A una funció per a que se encarregui de desxifrar-ho.
                responseConfig = wS.getResponseConfig(response);
                // Any response code other than 1 is mapped by getErrorMessage to a string
                // resource, which the alert then shows.
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta");
                    //Cridem al parser de la configuració del dispositiu, a la classe WebService.
                    listDevSet = wS.getListDevSettings(response);
                    loadSavedSettings();
                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                    //Gestió de missatges d’error
                    int errorMessage = wS.getErrorMessage(responseConfig);
                    showAlert(R.string.Error, errorMessage);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure or a non-2xx status ends here with a generic no-connection
                // alert.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Scans every setting and keeps the parametres of the last one whose tipoConfiguracio is 79;
     * if none is found, value stays "0". Value 1 maps to modeCarga 0 (internal battery) and
     * anything else to 1 (zero consumption). For example, parametres "1" stores 0 and checks
     * rbInternalBattery, while "0" stores 1 and checks rbConsume0. A non-numeric value makes
     * parseInt throw.
     */
    public void loadSavedSettings()
    {
        int i = 0;
        String value = "0";
        while (i < listDevSet.size()) {
            if(listDevSet.get(i).tipoConfiguracio==79)
                value = listDevSet.get(i).parametres;
            i++;
        }
        if(Integer.parseInt(value)==1) {
            editor.putInt(userPrf + "modeCarga", 0);
            editor.commit();
        }else
        {
            editor.putInt(userPrf + "modeCarga", 1);
            editor.commit();
        }
        // The value read back from preferences decides which radio button is checked. setChecked
        // triggers the listener, but no dialog opens because nothing is pressed.
        if(sharedPreferences.getInt(userPrf + "modeCarga", 0)==0)
            rbInternalBattery.setChecked(true);
        else
            rbConsume0.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is handled whatever resultCode is. It shows the send result and resends
        // through the web service the command fields set by the last confirmation.
        if (requestCode == 100) {
            // Mostrem un missatge per pantalla informant si l'enviament s'ha realitzat correctament
            Missatgeria.processSMSresponse(true, ManageConsumption.this, Jsont);
            // Enviem el missatge de nouament via WebS per que el guard a la BBDD del servidor
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, ManageConsumption.this, issOnt, textt, isOnt, Jsont);

        }
    }
}
