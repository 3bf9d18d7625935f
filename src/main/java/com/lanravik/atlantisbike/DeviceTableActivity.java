/*
 * Shows and edits the alert settings of the user's tracker on one screen: digital input and
 * output, unauthorized movement, speed, low battery, inhibition, security zone, emergency tracking
 * and extra alerts. On create it fetches the device list, reads the device and its communication
 * method from the local SQLite store, then fetches the device settings and copies them into the
 * widgets through loadSavedSettings. Each send control builds a device command with ATLProtocol
 * and hands it to Missatgeria.Missatge. Before that call it stores the command and its parameters
 * in the msgt, issOnt, textt, isOnt and Jsont fields, so that onActivityResult (request 100) can
 * report that last command. A granted permission (request 111) replays the control kept in
 * btnClicked. In promo or open-app mode, or without a network, the controls are disabled instead.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableActivity extends AppCompatActivity {

    /**
     * Set from GlobalVars in onCreate and passed to every web-service URL, JSON body and
     * Missatgeria call made here.
     */
    private String userPrf;
    private String passwordPrf;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    Activity activity;
    /**
     * Last control whose click handler ran; onRequestPermissionsResult calls callOnClick on it
     * when request 111 is granted. It is typed Button, but the two CheckBox listeners also store
     * their box here, which compiles because CheckBox is a subclass of Button.
     */
    Button btnClicked = null;
    /**
     * Becomes true when a granted permission replays the emergency-track button; with comType 3 it
     * then makes the confirmation dialog use the MesDespesesSMS text.
     */
    public Boolean cliked = false;

    //Views BTN
    private Button btnSendAlarm;
    private Button btnSendDigitalOutput;
    private Button btnSendUnathorizedMovement;
    private Button btnSendVelocity;
    private Button btnSendLowBattery;
    private Button btnSendInhibition;
    private Button btnSendSecurityZone;
    private Button btnSendEmergencyTrack;
    private Button btnSendExtraAlerts;

    /**
     * Null until invokeWS fills it, from the local database or from GlobalVars. The send handlers
     * show error100 while it is still null.
     */
    private Device dev;
    /**
     * Builds the request URLs and parses every response used here: list result codes, the device,
     * the settings list and error message ids.
     */
    private WebService wS = new WebService();
    /**
     * Result code of the ListDevices call; only 1 is treated as success.
     */
    private int responseWS = 0;
    /**
     * Result code of GetAppAllDevSettings; only 1 leads to loadSavedSettings with the fetched
     * list.
     */
    int responseConfig = 0;
    private SMSsender sms = new SMSsender();

    private TextView txtDigitalInput;
    private TextView txtDigitalOutput;

    private CheckBox checkShowInMapSecurityZone;

    private int value = 1;

    /**
     * Parent layout whose rows loadSavedSettings removes and re-adds with new layout rules.
     */
    private RelativeLayout rl;
    /**
     * Result code of SetAppDevSettings, parsed with getResponseLogin; anything but 1 opens an
     * error dialog.
     */
    int responseChange = 0;
    /**
     * Settings returned by GetAppAllDevSettings. Each entry carries tipoConfiguracio, Activo and a
     * "|"-separated parametres string, and loadSavedSettings switches on tipoConfiguracio.
     */
    List<DevSettings> listDevSet;
    private Spinner spinnerSensibilityNoAutMov;
    /**
     * 0 means the speed field is in km/h and 1 means mph. Only TornaKilometres sets it to 1, under
     * an imperial locale, and the velocity handler then picks its range and conversion from it.
     */
    private int Metric = 0;
    /**
     * Movement sensitivity sent with the unauthorized-movement command. The seek bar stores 9
     * minus its progress here, so with max 7 it runs from "9" down to "2".
     */
    private String Sensi = "2";
    /**
     * Inhibition slider values; progress 0 to 3 give the pairs 31/10, 25/5, 20/3 and 15/1. They
     * stay "0" until the slider or a type 57 setting assigns them.
     */
    private String SensiInhi = "0";
    private String SensiInhi2 = "0";
    /**
     * Zone mode sent as the first field of "mode/lon/lat/rad"; the security-zone handler sets it
     * to "0" when the switch is off.
     */
    private String modeSecZone="1";
    private String lonSecZone="";
    private String latSecZone="";
    private String radSecZone="";
    private EditText editText;
    private EditText edtsensi;
    /**
     * Filled from setting type 55 and sent as the blocat flag of the extra-alerts command, except
     * for devices with comType 1, which always send false.
     */
    private Boolean contactHidden = true;
    private Boolean showInMapSecurityZonePrf = false;
    /**
     * Set in loadSavedSettings from the local status_config entry 10 for this IMEI; it decides
     * whether the show-zone-on-map box starts checked.
     */
    private Boolean showInMapSecurityZoneBD = showInMapSecurityZonePrf;
    /**
     * Value sent for the selected spinner entry: positions 0, 1 and 2 give "4", "8" and "12". Any
     * other position keeps the previous value, which starts as "0".
     */
    String selSensibilityNoAutMov = "0";

    /**
     * Copy of the last command handed to Missatgeria. onActivityResult resends it to
     * ActualitzaWebS together with issOnt, textt, isOnt and Jsont.
     */
    String msgt;
    String issOnt;
    String textt;
    /**
     * Identifies the setting of the last send: 0 input, 1 output, 2 movement, 3 velocity, 4 low
     * battery, 5 extra alerts, 6 inhibition, 10 security zone, 11 emergency track.
     */
    int Jsont;
    Boolean isOnt;
    /**
     * Communication options of the current device, read from the local database in invokeWS. Its
     * comType (2 or 3 against other values) changes the emergency-track dialog text and command.
     */
    CommMethod comM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_table);
        // Attaches the movement seek-bar listener before any setting is loaded, so that
        // setProgress in loadSavedSettings can already update Sensi.
        Sensibilitat();

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();

        txtDigitalInput = (TextView) findViewById(R.id.txtAlarm);
        txtDigitalOutput = (TextView) findViewById(R.id.txtDigitalOutput);

        String[] params = {userPrf, passwordPrf};

        // In promo or open-app mode every control is disabled and nothing is fetched. The InfoOpen
        // notice shows only while GlobalVars.getOpendev() is true, and it is cleared right after,
        // so the notice appears once.
        if(GlobalVars.getPROMO() || GlobalVars.getOPENAPP()) {
            this.Deshabilitar();
            if(GlobalVars.getOpendev()) {
                showAlert(R.string.Attention, R.string.InfoOpen);
                GlobalVars.setOpendev(false);
            }
        } else {
            // Without an active network the screen shows NoconexionIn and stays disabled. With
            // one, ListDevices starts the chain that ends in loadSavedSettings.
            if (isOnline()) {
                invokeWS("ListDevices", params);
                EditText edtmRange = (EditText) findViewById(R.id.edtMax);
                // Puts the EditDecimal text watcher on the field that holds the low-battery
                // voltage.
                edtmRange.addTextChangedListener(new EditDecimal(edtmRange,1));
                UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
                SQLiteDatabase dbr = usdbh.getWritableDatabase();
                dbr.close();
            } else {
                showAlert(R.string.Error, R.string.NoconexionIn);
                Deshabilitar();
            }
        }

        //ALARM NOTIFICATION
        btnSendAlarm = (Button) findViewById(R.id.btnSendAlarm);
        // Sends the digital-input alert setting with the switch state. A command of "UNSUPPORTED"
        // means the device type has no such command and is shown as error100, as in every handler
        // below.
        btnSendAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendAlarm;
                if(dev != null) {
                    Switch swiDigitalInput = (Switch) findViewById(R.id.swiAlarm);
                    Boolean isOn = swiDigitalInput.isChecked();
                    String msg = ATLProtocol.getDigitalInput1SetCommand(dev.deviceTypeId, isOn);
                    if (!msg.equals("UNSUPPORTED")) {
                        if (isOnline()) {
                            msgt = msg;
                            issOnt = tornaBool(isOn);
                            textt = txtDigitalInput.getText().toString();
                            isOnt = isOn;
                            Jsont = 0;
                            // Message type 1 with the input label as parameter. A return value of
                            // 2 is reported as NoconexionSet, and any other value shows nothing
                            // here.
                            if(Missatgeria.Missatge(comM, msgt, 1, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn),txtDigitalInput.getText().toString(), isOn, Jsont) == 2){
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //DIGITAL OUTPUT
        btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
        // Same flow as the alarm button, for the digital output: message type 2, Jsont 1 and the
        // output label as parameter.
        btnSendDigitalOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendDigitalOutput;
                if(dev != null) {
                    Switch swiDigitalOutput = (Switch) findViewById(R.id.swiDigitalOutput);
                    Boolean isOn = swiDigitalOutput.isChecked();
                    String msg = ATLProtocol.getDigitalOutput1SetCommand(dev.deviceTypeId,isOn);
                    if (!msg.equals("UNSUPPORTED")) {
                        if (isOnline()) {
                            msgt = msg;
                            issOnt = tornaBool(isOn);
                            textt = txtDigitalOutput.getText().toString();
                            isOnt = isOn;
                            Jsont = 1;
                            if(Missatgeria.Missatge(comM, msgt, 2, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), txtDigitalOutput.getText().toString(), isOn, Jsont) == 2){
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //UNATHORIZED MOVEMENT NOTIFICATION
        btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
        // Sends the unauthorized-movement alert. It combines the switch, the chk_out
        // phone-technology box, the spinner value from detectSensibilityNoAutMov and the slider
        // value in Sensi.
        btnSendUnathorizedMovement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendUnathorizedMovement;
                if(dev != null) {
                    Switch swiUnathorizedMovement = (Switch) findViewById(R.id.swiMoviment);
                    Boolean isOn = swiUnathorizedMovement.isChecked();
                    CheckBox chkUnathorizedMovement;
                    chkUnathorizedMovement = (CheckBox) findViewById(R.id.chk_out);
                    Boolean isChecked = chkUnathorizedMovement.isChecked();
                    // Reads spinnerSensibilityNoAutMov, which is only created by
                    // initSpinnerSensibility after a successful ListDevices response.
                    String arg3 = detectSensibilityNoAutMov();
                    String msg = ATLProtocol.getUnauthorizedMovementSetCommand(dev.deviceTypeId,isOn, arg3, isChecked, Sensi);
                    if (!msg.equals("UNSUPPORTED")) {
                        String tecnologiaTelefonia = "0";
                        if(isChecked)
                        {
                            tecnologiaTelefonia = "1";
                        }
                        // Parameter string "tech/towOld/Sensi/spinner". For example, with the box
                        // checked, Sensi "5" and the middle spinner entry it is "1/" + the
                        // GlobalVars tow value + "/5/8".
                        String param = tecnologiaTelefonia + "/" + GlobalVars.getTowOldDB() + "/" + Sensi + "/" + arg3;
                        if (isOnline()) {
                            msgt = msg;
                            issOnt = tornaBool(isOn);
                            textt = param;
                            isOnt = isOn;
                            Jsont = 2;
                            if(Missatgeria.Missatge(comM, msgt, 3, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont) == 2){
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //VELOCITY NOTIFICATION
        btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
        btnSendVelocity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendVelocity;
                if(dev != null) {
                    Switch swiVelocity = (Switch) findViewById(R.id.swiVelocity);
                    Boolean isOn = swiVelocity.isChecked();
                    EditText edtKmh = (EditText) findViewById(R.id.edtKmh);
                    // An empty field or a lone "." shows the same range error as an out-of-range
                    // value, like the battery and interval fields.
                    if(!edtKmh.getText().toString().equals("") && !edtKmh.getText().toString().equals(".")) {
                        // Under Metric 1 the field holds mph and is converted to km/h before the
                        // range check. For example, 50 mph becomes 80.465 and is sent as "80".
                        double queryKmh = Double.parseDouble(edtKmh.getText().toString());
                        if (Metric == 1) {
                            queryKmh = queryKmh * 1.6093;
                        }
                        // Because && binds tighter than ||, this reads as two complete tests. km/h
                        // entries must lie in 30..400. mph entries, after conversion, must lie in
                        // 32..395, which is about 20..245 mph, the same limits TornaKilometres
                        // uses.
                        if ((queryKmh >= 30) && (queryKmh <= 400) && (Metric == 0) || (queryKmh >= 32) && (queryKmh <= 395) && (Metric == 1)) {
                                // The cast to int truncates the km/h value, so 80.9 is sent as
                                // "80"; the same truncated text is kept as the parameter.
                                String msg = ATLProtocol.getVelocityAlertCommand(dev.deviceTypeId, isOn, (int) queryKmh + "");
                                if (!msg.equals("UNSUPPORTED")) {
                                    String param = (int) queryKmh + "";
                                    if (isOnline()) {
                                        msgt = msg;
                                        issOnt = tornaBool(isOn);
                                        textt = param;
                                        isOnt = isOn;
                                        Jsont = 3;
                                        if(Missatgeria.Missatge(comM, msgt, 4, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont) == 2){
                                            showAlert(R.string.Error, R.string.NoconexionSet);
                                        }
                                    } else {
                                        showAlert(R.string.Error, R.string.Noconexion);
                                    }
                                } else {
                                    showAlert(R.string.Error, R.string.error100);
                                }
                        } else {
                            if (Metric == 0) {
                                showAlert(R.string.Error, R.string.kMhRange);
                            } else {
                                showAlert(R.string.Error, R.string.MphRange);
                            }
                        }
                    } else {
                        if (Metric == 0) {
                            showAlert(R.string.Error, R.string.kMhRange);
                        } else {
                            showAlert(R.string.Error, R.string.MphRange);
                        }
                    }
                    } else {

                        showAlert(R.string.Error, R.string.error100);

                    }
            }
        });

        //LOW BATTERY NOTIFICATION
        btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
        // Sends the low-vehicle-battery alert, whose threshold is typed in volts in edtMax.
        btnSendLowBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendLowBattery;
                Log.i("INFO", "ONCLICK SEND BATERY");
                if(dev != null) {
                    Switch swiLowBattery = (Switch) findViewById(R.id.swiLowBattery);
                    Boolean isOn = swiLowBattery.isChecked();
                    EditText edtLowBattery = (EditText) findViewById(R.id.edtMax);
                    if (!edtLowBattery.getText().toString().equals("") && !edtLowBattery.getText().toString().equals(".")) {
                        double queryLowBattery = Double.parseDouble(edtLowBattery.getText().toString());
                        // Accepts 9 to 30 volts and sends millivolts; for example 12.5 becomes
                        // "12500" after the int cast. The fixed "250" argument is passed through
                        // unchanged.
                        if ((queryLowBattery >= 9) && (queryLowBattery <= 30)) {
                            String msg = ATLProtocol.getLowVehicleBatteryCommand(dev.deviceTypeId, isOn, "250", String.valueOf((int) (queryLowBattery * 1000)));
                            if (!msg.equals("UNSUPPORTED")) {
                                String param = (int) (queryLowBattery * 1000) + "";
                                if (isOnline()) {
                                    msgt = msg;
                                    issOnt = tornaBool(isOn);
                                    textt = param;
                                    isOnt = isOn;
                                    Jsont = 4;
                                    if(Missatgeria.Missatge(comM, msgt, 5, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont) == 2){
                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                    }
                                } else {
                                    showAlert(R.string.Error, R.string.Noconexion);
                                }
                            } else {
                                showAlert(R.string.Error, R.string.error100);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.voltageRange);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.voltageRange);
                    }
                }
                else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //INHIBITION ALERT
        btnSendInhibition = (Button) findViewById(R.id.btnSendInhibicio);
        // Sends the inhibition alert with the two slider values and the chk_outInhi technology
        // flag. For example, slider progress 2 with the box checked gives "20/3/1".
        btnSendInhibition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendInhibition;
                if(dev != null) {
                    Switch swiInhibicio = (Switch) findViewById(R.id.swiInhibicio);
                    Boolean isOn = swiInhibicio.isChecked();
                    CheckBox chkInhibicio;
                    chkInhibicio = (CheckBox) findViewById(R.id.chk_outInhi);
                    Boolean isChecked = chkInhibicio.isChecked();
                    String msg = ATLProtocol.getInhibitionCommand(dev.deviceTypeId,isOn,SensiInhi,SensiInhi2,isChecked);
                    if (!msg.equals("UNSUPPORTED")) {
                        String tecnologiaTelefonia = "0";
                        if(isChecked)
                        {
                            tecnologiaTelefonia = "1";
                        }
                        String param = SensiInhi+"/"+SensiInhi2+"/"+tecnologiaTelefonia;
                        if (isOnline()) {
                            msgt = msg;
                            issOnt = tornaBool(isOn);
                            textt = param;
                            isOnt = isOn;
                            Jsont = 6;
                            // The result of Missatge is ignored here, so this send shows no
                            // NoconexionSet alert, unlike most other buttons.
                            Missatgeria.Missatge(comM, msgt, 10, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont);
                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //CHECK TELE MOV
        CheckBox ChecInhi = (CheckBox) findViewById(R.id.chk_outInhi);
        // Toggling this checkbox sends getInhibitionCommand2 straight away, without the send
        // button. It reuses message type 10 and Jsont 6, so it is reported exactly like the
        // inhibition button. This listener stores the checkbox in btnClicked, so a later
        // permission replay targets it.
        ChecInhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is stored as btnClicked so a granted permission replays this listener,
                // not the inhibition button.
                btnClicked = ChecInhi;
                if(dev == null) {
                    showAlert(R.string.Error, R.string.error100);
                    return;
                }
                String msg;
                if(ChecInhi.isChecked()){
                    msg = ATLProtocol.getInhibitionCommand2(dev.deviceTypeId,ChecInhi.isChecked());
                } else {
                    msg = ATLProtocol.getInhibitionCommand2(dev.deviceTypeId,ChecInhi.isChecked());
                }
                if (!msg.equals("UNSUPPORTED")) {
                    String tecnologiaTelefonia = "0";
                    if(ChecInhi.isChecked())
                    {
                        tecnologiaTelefonia = "1";
                    }
                    // The parameter string uses the current slider values and the new box state,
                    // and isOn comes from the inhibition switch, so the saved setting matches what
                    // the button would send.
                    String param = SensiInhi+"/"+SensiInhi2+"/"+tecnologiaTelefonia;
                    Switch swiInhibicio = (Switch) findViewById(R.id.swiInhibicio);
                    Boolean isOn = swiInhibicio.isChecked();

                    if (isOnline()) {
                        msgt = msg;
                        issOnt = tornaBool(isOn);
                        textt = param;
                        isOnt = isOn;
                        Jsont = 6;
                        Missatgeria.Missatge(comM, msgt, 10, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont);
                    } else {
                        showAlert(R.string.Error, R.string.Noconexion);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        //SECURITY ZONE ALERT
        btnSendSecurityZone = (Button) findViewById(R.id.btnSendSecurityZone);
        // Off: it sends zone mode "0" and then turns off map display of the zone. On: it only
        // opens MapsNewZone and sends nothing from this screen.
        btnSendSecurityZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendSecurityZone;
                if(dev != null) {
                    Switch swiSecurityZone = (Switch) findViewById(R.id.swiSecurityZone);
                    Boolean isOn = swiSecurityZone.isChecked();
                    if(!isOn)
                    {
                        GlobalVars.Mapa = false;
                        // Mode "0" is kept in the field, so later map-checkbox sends also carry
                        // "0" as their first parameter.
                        modeSecZone = "0";
                        String msg = ATLProtocol.getSecurityZoneCommand(dev.deviceTypeId,modeSecZone, lonSecZone, latSecZone, radSecZone);
                        if (!msg.equals("UNSUPPORTED")) {
                            String params = modeSecZone + "/" + lonSecZone + "/" + latSecZone + "/" + radSecZone;
                            if (isOnline()) {
                                msgt = msg;
                                issOnt = tornaBool(isOn);
                                textt = params;
                                isOnt = isOn;
                                Jsont = 10;
                                if(Missatgeria.Missatge(comM, msgt, 11, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn),params, isOn, Jsont) == 2){
                                    showAlert(R.string.Error, R.string.NoconexionSet);
                                } else {
                                    String showInMapSecurityZoneParams = modeSecZone + "/" + lonSecZone + "/" + latSecZone + "/" + radSecZone;
                                    // Message type 13 carries no device command (empty string) and
                                    // "false", clearing the show-on-map setting. It only runs when
                                    // the type 11 send did not return 2, and the box is unchecked
                                    // only when this second send did not return 2 either.
                                    if(Missatgeria.Missatge(comM, "", 13, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(false),showInMapSecurityZoneParams, isOn, Jsont) == 2){
                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                    } else {
                                        checkShowInMapSecurityZone = (CheckBox) findViewById(R.id.chkSeeMapZone);
                                        checkShowInMapSecurityZone.setChecked(false);
                                    }
                                }
                            } else {
                                showAlert(R.string.Error, R.string.Noconexion);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.error100);
                        }
                    }
                    else
                    {
                        //MANDAR A MAPA
                        Intent intent = new Intent(DeviceTableActivity.this, MapsNewZone.class);
                        startActivity(intent);

                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });
        checkShowInMapSecurityZone = (CheckBox) findViewById(R.id.chkSeeMapZone);
        // Sends the show-zone-on-map choice as message type 13 with an empty command. The box
        // state goes in issOnt and the current zone fields are the parameter.
        checkShowInMapSecurityZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = checkShowInMapSecurityZone;
                if(dev == null) {
                    showAlert(R.string.Error, R.string.error100);
                    return;
                }
                // Only this log line uses the identity hash; it tells apart box instances that
                // were looked up more than once.
                Log.i("INFO", String.format("checkbox onClick, isSelected: %s, identityHashCode: %s", checkShowInMapSecurityZone.isChecked(), System.identityHashCode(checkShowInMapSecurityZone)));
                Boolean isOn = checkShowInMapSecurityZone.isChecked();
                String msg = "";
                String showInMapSecurityZoneParams = modeSecZone + "/" + lonSecZone + "/" + latSecZone + "/" + radSecZone;
                msgt = msg;
                issOnt = tornaBool(isOn);
                textt = showInMapSecurityZoneParams;
                isOnt = isOn;
                Jsont = 10;

                if(Missatgeria.Missatge(comM, msgt, 13, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn),showInMapSecurityZoneParams, isOn, Jsont) == 2){
                    showAlert(R.string.Error, R.string.NoconexionSet);
                }
            }
        });

        //EMERGENCY TRACK
        btnSendEmergencyTrack = (Button) findViewById(R.id.btnSendEmergencyTrack);
        // Sends emergency tracking with an interval from edtIntervalET, which must lie between 30
        // and 86400. Switching on first asks for confirmation in a cost dialog; switching off
        // sends at once.
        btnSendEmergencyTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendEmergencyTrack;
                final Switch swiEmergencyTrack = (Switch) findViewById(R.id.swiEmergencyTrack);
                final Boolean isOn = swiEmergencyTrack.isChecked();
                final EditText edtIntervalET = (EditText) findViewById(R.id.edtIntervalET);
                if(dev != null) {
                    if (!edtIntervalET.getText().toString().equals("") && !edtIntervalET.getText().toString().equals(".")) {
                        double interval = Double.parseDouble(edtIntervalET.getText().toString());
                        if (!((interval >= 30) && (interval <= 86400))) {
                            showAlert(R.string.Error, R.string.intervalTrackRange);
                        } else {
                            if (isOn) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivity.this);
                                builder.setTitle(R.string.alertDialog);
                                // Chooses the dialog text: MesDespesesSMS for comType values other
                                // than 2 and 3, and for comType 3 after a permission replay
                                // (cliked), otherwise MesDespeses.
                                if (comM.comType == 2 || comM.comType == 3) {
                                    if(cliked && comM.comType == 3){
                                        builder.setMessage(R.string.MesDespesesSMS);
                                    }
                                    else{
                                        builder.setMessage(R.string.MesDespeses);
                                    }


                                } else {
                                    builder.setMessage(R.string.MesDespesesSMS);
                                }
                                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        EditText edtIntervalET = (EditText) findViewById(R.id.edtIntervalET);
                                        // The field is read again on OK, so an edit made while the
                                        // dialog is open is used. The interval is also sent as the
                                        // maximum; for example "60" gives "60" and "60".
                                        double intervalSaved = Double.parseDouble(edtIntervalET.getText().toString());
                                        double maxInterval = Double.parseDouble(edtIntervalET.getText().toString());
                                        if ((comM.comType == 2 || comM.comType == 3) && (!isOn)) {
                                            intervalSaved = Double.parseDouble("30");
                                            maxInterval = Double.parseDouble("86399");
                                        }
                                        String msg;
                                        if (comM.comType == 2 || comM.comType == 3) {
                                            // Both comType branches send mode 1 with a last
                                            // argument of 1000.
                                            msg = ATLProtocol.getEmergencyTrackCommand(dev.deviceTypeId, 1, String.valueOf((int)intervalSaved), String.valueOf((int)maxInterval), 1000);
                                        } else {
                                            msg = ATLProtocol.getEmergencyTrackCommand(dev.deviceTypeId, 1, String.valueOf((int)intervalSaved), String.valueOf((int)maxInterval), 1000);
                                        }
                                        if (!msg.equals("UNSUPPORTED")) {
                                            String param = (String.valueOf((int) intervalSaved));
                                            if (isOnline()) {
                                                msgt = msg;
                                                issOnt = tornaBool(isOn);
                                                textt = param;
                                                isOnt = isOn;
                                                Jsont = 11;
                                                if(Missatgeria.Missatge(comM, msgt, 12, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn,Jsont) == 2){
                                                    showAlert(R.string.Error, R.string.NoconexionSet);
                                                }
                                            } else {
                                                showAlert(R.string.Error, R.string.Noconexion);
                                            }
                                        } else {
                                            showAlert(R.string.Error, R.string.error100);
                                        }
                                    }
                                });
                                // Cancelling sends nothing and turns the switch back off, so the
                                // switch does not stay on for a command that was never sent.
                                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        swiEmergencyTrack.setChecked(false);

                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            } else {
                                if (!edtIntervalET.getText().toString().equals("") && !edtIntervalET.getText().toString().equals(".")) {
                                    double intervalSaved = Double.parseDouble(edtIntervalET.getText().toString());
                                    double maxInterval = Double.parseDouble(edtIntervalET.getText().toString());
                                    // When switching off on comType 2 or 3, the entered interval
                                    // is replaced by 30, with a maximum of 86399, and the
                                    // parameter sent is then "30".
                                    if ((comM.comType == 2 || comM.comType == 3) && (!isOn)) {
                                        intervalSaved = Double.parseDouble("30");
                                        maxInterval = Double.parseDouble("86399");
                                    }
                                    String msg;
                                    if (comM.comType == 2 || comM.comType == 3) {
                                        // comType 2 and 3 use getEmergencyTrackCommandDesc with
                                        // mode 2 and a last argument of 50. Other types use
                                        // getEmergencyTrackCommand with mode 0 and 1000.
                                        msg = ATLProtocol.getEmergencyTrackCommandDesc(dev.deviceTypeId, 2, String.valueOf((int) intervalSaved), String.valueOf((int) maxInterval), 50);
                                    } else {
                                        msg = ATLProtocol.getEmergencyTrackCommand(dev.deviceTypeId, 0, String.valueOf((int) intervalSaved), String.valueOf((int) maxInterval), 1000);
                                    }
                                    if (!msg.equals("UNSUPPORTED")) {
                                        String param = (String.valueOf((int) intervalSaved));
                                        if (isOnline()) {
                                            msgt = msg;
                                            issOnt = tornaBool(isOn);
                                            textt = param;
                                            isOnt = isOn;
                                            Jsont = 11;
                                            if(Missatgeria.Missatge(comM, msgt, 12, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, tornaBool(isOn), param, isOn, Jsont) == 2){
                                                showAlert(R.string.Error, R.string.NoconexionSet);
                                            }
                                        } else {
                                            showAlert(R.string.Error, R.string.Noconexion);
                                        }
                                    } else {
                                        showAlert(R.string.Error, R.string.error100);
                                    }
                                } else {
                                    showAlert(R.string.Error, R.string.intervalTrackRange);
                                }
                            }
                        }
                    } else {
                        showAlert(R.string.Error, R.string.intervalTrackRange);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }

            }
        });

        //EXTRA ALERTS SETTINGS
        btnSendExtraAlerts = (Button) findViewById(R.id.btnSendExtraAlerts);
        // Sends the extra alerts (battery sabotage, low internal battery, SIM manipulation,
        // contact flag, movement state) as one command. It is always reported as active: issOnt
        // "true", isOnt true.
        btnSendExtraAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked = btnSendExtraAlerts;
                if(dev != null) {
                    Switch swiBatterySabotage = (Switch) findViewById(R.id.swiBatterySabotage);
                    final Boolean tragSob = swiBatterySabotage.isChecked();
                    Switch swiLowInternalBattery = (Switch) findViewById(R.id.swiLowInternalBattery);
                    final Boolean bateriaInterna = swiLowInternalBattery.isChecked();
                    Switch swiSIMManipulation = (Switch) findViewById(R.id.swiSIMManipulation);
                    final Boolean blocageGsm = swiSIMManipulation.isChecked();
                    Switch swiMotostate = (Switch) findViewById(R.id.swiMotostate);
                    Boolean movimiento = swiMotostate.isChecked();
                    Boolean blocat = contactHidden;

                    // Devices with comType 1 always send blocat false, whatever setting 55 held.
                    if(dev.comType == 1){
                        blocat = false;
                    }

                    String msg = ATLProtocol.getExtraAlertsCommand(dev.deviceTypeId,tragSob,bateriaInterna,blocageGsm,blocat,movimiento);
                    if (!msg.equals("UNSUPPORTED")) {
                        // The parameter string puts blocat before blocageGsm, while the command
                        // call takes blocageGsm first; each order has to stay in step with whoever
                        // reads it. Example: "true/false/true/false/true".
                        String param = tragSob + "/" + bateriaInterna + "/" + blocat + "/" + blocageGsm + "/" + movimiento;
                        if (isOnline()) {
                            msgt = msg;
                            issOnt = "true";
                            textt = param;
                            isOnt = true;
                            Jsont = 5;
                            if(Missatgeria.Missatge(comM, msgt, 6, dev.msisdn, DeviceTableActivity.this, userPrf, passwordPrf, dev.imei, "true", param, true, Jsont) == 2){
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }

                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

    }

    /**
     * Maps spinner position 0, 1 and 2 to "4", "8" and "12", the reverse of the mapping in
     * loadSavedSettings case 11. The result is also kept in selSensibilityNoAutMov.
     */
    public String detectSensibilityNoAutMov(){
        if(spinnerSensibilityNoAutMov.getSelectedItemPosition()==0){
            selSensibilityNoAutMov = "4";
        } else if (spinnerSensibilityNoAutMov.getSelectedItemPosition()==1){
            selSensibilityNoAutMov = "8";
        }else if (spinnerSensibilityNoAutMov.getSelectedItemPosition()==2){
            selSensibilityNoAutMov = "12";
        }
        return selSensibilityNoAutMov;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_table, menu);
        return true;
    }

    /**
     * Every item returns true, including ids this switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                break;
            case R.id.action_events:
                // The events entry uses the device kept in GlobalVars, not dev. comType 2 or 3
                // opens HistoricalActivtiy, other types open EventsTableActivity, both with the
                // "events" extra set to true.
                if(GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                    Intent History = new Intent(this, HistoricalActivtiy.class);
                    History.putExtra("events", true);
                    startActivity(History);
                }
                else{
                    Intent table = new Intent(this, EventsTableActivity.class);
                    table.putExtra("events", true);
                    startActivity(table);
                }
                break;
            case R.id.action_settings:
                Intent Settings = new Intent(this, SettingsActivity.class);
                startActivity(Settings);
                break;
        }

        return true;
    }

    /**
     * The three labels sit at positions 0 to 2, which detectSensibilityNoAutMov and
     * loadSavedSettings map to 4, 8 and 12.
     */
    public void initSpinnerSensibility()
    {
        spinnerSensibilityNoAutMov = (Spinner) findViewById(R.id.spiSensibility);
        List<String> listSensibility = new ArrayList<String>();
        listSensibility.add(getString(R.string.opcSen1));
        listSensibility.add(getString(R.string.opcSen2));
        listSensibility.add(getString(R.string.opcSen3));

        ArrayAdapter<String> dataAdapterSensibility = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listSensibility);
        dataAdapterSensibility.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSensibilityNoAutMov.setAdapter(dataAdapterSensibility);
    }

    /**
     * Starts the load chain with an asynchronous GET. It needs user and password in params[0] and
     * params[1]. Any exception thrown while the request is set up is swallowed.
     */
    public void invokeWS(String selectedOption, String... params) {

        String url = null;

        try {
            Log.i("INFO", "dins invokeWS");

            // matches tests the whole string as a regular expression; only "ListDevices" builds a
            // URL, and any other option leaves url null.
            if (selectedOption.matches("ListDevices")) {
                url = wS.createListDevicesURL(params[0], params[1], selectedOption);
                Log.i("INFO", "url created");
            }

            AsyncHttpClient client = new AsyncHttpClient();

            client.get(url, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, String s) {

                    Log.i("INFO", "onSuccess");

                    responseWS =  wS.getResponseListDevices(s);

                    if (responseWS == 1) {

                        // The device parsed from the response is replaced by the one stored
                        // locally for the user. If that lookup throws, the GlobalVars device is
                        // used, and comM is read for whichever device was chosen.
                        dev = wS.getDevice(s);

                        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivity.this, "DBUsers", null, 1);
                        SQLiteDatabase db = usdbh.getWritableDatabase();

                        if(db != null){
                            try {
                                dev = usdbh.ReturnDevice(db, userPrf);
                                comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());
                            } catch (Exception e) {
                                    dev = GlobalVars.getdev();
                                    comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());
                            }
                            db.close();
                        }

                        initSpinnerSensibility();
                        // When GlobalVars.Shared is 1 the settings request is made with shared
                        // false, otherwise with true; "1" is passed as the amount.
                        if(GlobalVars.Shared == 1) {
                            invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
                        } else {
                            invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, true, "1");
                        }
                    } else {
                        Log.i("INFO", "getListDevices incorrecte");
                        Log.i("INFO", "responseWS:" + responseWS);

                        int messageId = wS.getErrorMessage(responseWS);
                        showAlert(R.string.Error, messageId);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", "onFailure");
                    Log.e("INFO", "i:" + i + " s:" + s);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(R.string.NoconexionIn);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    Log.e("INFO", "onFailure");
                    Log.e("INFO", "i:" + i + " s:" + s);
                    UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivity.this, "DBUsers", null, 1);
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    dev = null;
                    if (db != null) {
                        dev = usdbh.ReturnDevice(db, userPrf);
                        if (dev != null) {
                            dev = usdbh.ReturnDevice(db, userPrf);
                            db.close();
                        }
                        loadSavedSettings(dev.imei);
                        TextView title = (TextView) findViewById(R.id.txtCheck);
                        TextView titleInhi = (TextView) findViewById(R.id.txtCheckInhi);
                        // The output label is appended to both checkbox titles.
                        title.setText(title.getText() + " " + txtDigitalOutput.getText());
                        titleInhi.setText(titleInhi.getText() + " " + txtDigitalOutput.getText());
                    }
                    }

            });

        }catch(Exception e){}
    }

    /**
     * Fetches all stored settings of the device and, on result code 1, keeps them in listDevSet
     * and applies them to the widgets. A network failure is only logged.
     */
    public void invokeConfigs(String selectedOption, String id, String psw, String imei, boolean shared, String amount) {

        String url = null;
        Log.i("INFO", "dins invokeWS");

        if (selectedOption.matches("GetAppAllDevSettings")) {
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            url = wS.createDevSetURL(id, psw, imei, amount, shared, selectedOption);

        }
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {


            @Override
            public void onSuccess(int i, Header[] headers, String s) {

                Log.i("INFO","onSuccess");
                GlobalVars globalVars = (GlobalVars) DeviceTableActivity.this.getApplicationContext();
                responseConfig =  wS.getResponseConfig(s);
                if (responseConfig == 1) {
                    Log.i("INFO","Resposta");
                    listDevSet = wS.getListDevSettings(s);
                    // Settings are applied before the titles are built, so the appended text is
                    // the output label that setting type 43 may just have set.
                    loadSavedSettings(dev.imei);
                    TextView titleInhi = (TextView) findViewById(R.id.txtCheckInhi);
                    TextView txtCheckInhi = (TextView) findViewById(R.id.txtCheckInhi);
                    txtCheckInhi.setText(titleInhi.getText()+ " " + txtDigitalOutput.getText());
                    TextView title = (TextView) findViewById(R.id.txtCheck);
                    TextView txtCheck = (TextView) findViewById(R.id.txtCheck);
                    txtCheck.setText(title.getText()+ " " + txtDigitalOutput.getText());

                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseConfig:" + responseConfig);

                    int messageId = wS.getErrorMessage(responseConfig);
                    showAlert(R.string.Error, messageId);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO","onFailure");
                Log.e("INFO","i:"+i+" s:"+s);
            }

        });

    }

    /**
     * Shows a modal alert that only its OK button closes. Any exception while it is built or shown
     * is swallowed.
     */
    public void showAlert(int title, int messageId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(messageId);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();

                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }catch(Exception e){}
    }

    /**
     * Same alert for a message given as text; exceptions here are not caught.
     */
    public void showAlert(int title, String messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * true shows smsSentOk under the deviceTab title; false shows smsSentError.
     */
    public void processSMSresponse(Boolean response) {
        if(response) {
            showAlert(R.string.deviceTab, R.string.smsSentOk);
        } else {
            showAlert(R.string.Error, R.string.smsSentError);
        }

    }


    /**
     * Copies the fetched settings into the widgets, then moves some rows of the layout. When
     * listDevSet is null it calls Deshabilitar instead. Exceptions anywhere inside are swallowed,
     * so a bad parameter string stops the filling part-way.
     */
    public void loadSavedSettings(String imeiDBCT){
        try {
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            Boolean isOn = true;
            int tipoConf = 0;
            Boolean valor = false;
            Boolean inicial = true;
            Boolean selAll = true;

            if (db != null) {
                    // Refills the TipusConfig table only while GlobalVars.getValue() is 1, then
                    // sets it to 2, so later calls in the same run skip this. CreaJson applies the
                    // same rule.
                    if (GlobalVars.getValue() == 1) {
                        db.execSQL("DELETE from TipusConfig");
                        usdbh.OmplirConfig(db);
                        GlobalVars.setValue(2);
                    }
                    Boolean res = false;
                    if (listDevSet != null) {
                        for (int i = 0; i < listDevSet.size(); i++) {
                            tipoConf = listDevSet.get(i).tipoConfiguracio;

                            switch (tipoConf) {
                                case 3:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiLowBattery = (Switch) findViewById(R.id.swiLowBattery);
                                    swiLowBattery.setChecked(isOn);
                                    // Setting 3: the first "|" token is the voltage threshold,
                                    // written into edtMax unchanged.
                                    StringTokenizer allParams = new StringTokenizer(listDevSet.get(i).parametres, "|");
                                    EditText edtMax = (EditText) findViewById(R.id.edtMax);
                                    String val = allParams.nextElement().toString();
                                    edtMax.setText(val);

                                    break;
                                case 4:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiVelocity = (Switch) findViewById(R.id.swiVelocity);
                                    swiVelocity.setChecked(isOn);
                                    StringTokenizer info = new StringTokenizer(listDevSet.get(i).parametres, "|");
                                    // Setting 4: the first token is a speed in km/h, which
                                    // TornaKilometres shows as km/h or mph.
                                    TornaKilometres(info.nextElement().toString());

                                    break;
                                case 11:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiMoviment = (Switch) findViewById(R.id.swiMoviment);
                                    swiMoviment.setChecked(isOn);
                                    StringTokenizer allParam = new StringTokenizer(listDevSet.get(i).parametres, "|");
                                    // Setting 11 parameters are "tech|towOld|sensitivity" with an
                                    // optional fourth spinner value; countTokens is read before
                                    // any token is consumed, so it counts all of them.
                                    int parametres = allParam.countTokens();
                                    //Check Switch
                                    CheckBox chk_out = (CheckBox) findViewById(R.id.chk_out);
                                    String chekTare = allParam.nextToken().toString();
                                    if (chekTare.equals("1")) {
                                        chk_out.setChecked(true);
                                    } else {
                                        chk_out.setChecked(false);
                                    }
                                    //Check towOld
                                    String towOld = allParam.nextElement().toString();
                                    GlobalVars.setTowOld(towOld);
                                    //Seek bar
                                    final Spinner spiSensibility = (Spinner) findViewById(R.id.spiSensibility);
                                    String sensibilidad = allParam.nextToken().toString();
                                    SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
                                    // The progress is 9 minus the stored value; for example "5"
                                    // gives progress 4, and the listener maps that back to "5".
                                    int n = Integer.parseInt(sensibilidad);
                                    int progress = 9 - n;
                                    Sensi = String.valueOf(n);
                                    seekBar.setProgress(progress);
                                    // The listener set in onCreate may run on setProgress; for a
                                    // stored value of 2 to 9 it computes the same Sensi value.
                                    Sensibilitat();
                                    // Only a fourth token sets the spinner: 4, 8 and 12 select
                                    // positions 0, 1 and 2, and any other number selects position
                                    // 1. With three tokens the spinner keeps its current entry.
                                    if (parametres == 4) {
                                        String sensNamAutMov = allParam.nextToken().toString();
                                        int n2 = Integer.parseInt(sensNamAutMov);
                                        Spinner spinner = (Spinner) findViewById(R.id.spiSensibility);
                                        if (n2 == 4) {
                                            spinner.setSelection(0);
                                        } else if (n2 == 8) {
                                            spinner.setSelection(1);
                                        } else if (n2 == 12) {
                                            spinner.setSelection(2);
                                        } else{
                                            spinner.setSelection(1);
                                        }
                                    }
                                    break;
                                case 42:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiDigitalInput = (Switch) findViewById(R.id.swiAlarm);
                                    swiDigitalInput.setChecked(isOn);
                                    String parametres1 = listDevSet.get(i).parametres;
                                    // Setting 42: a non-empty parametres gives the input label
                                    // from its first token, which is also recorded locally. An
                                    // empty one posts the default alarm label to the server
                                    // through CreaJson.
                                    if (parametres1.length() > 0) {
                                        String nom = new StringTokenizer(parametres1, "|").nextToken().toString();
                                        txtDigitalInput.setText(nom);
                                        usdbh.ComprovaDetail(db, nom, "currentDevice_DInLabel");
                                    } else {
                                        String lblDigitalInput = getResources().getString(R.string.alarm);
                                        CreaJson(0, isOn, lblDigitalInput);
                                    }
                                    break;
                                case 43:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiDigitalOutput = (Switch) findViewById(R.id.swiDigitalOutput);
                                    swiDigitalOutput.setChecked(isOn);
                                    String parametres2 = listDevSet.get(i).parametres;
                                    // Setting 43 uses the whole parametres string as the output
                                    // label, not only its first token.
                                    if (parametres2.length() > 0) {
                                        txtDigitalOutput.setText(parametres2);
                                        usdbh.ComprovaDetail(db, parametres2, "currentDevice_DOutLabel");
                                    } else {
                                        String lblDigitalOutput = getResources().getString(R.string.digitalOutput);
                                        CreaJson(1, isOn, lblDigitalOutput);
                                    }
                                    break;
                                case 47:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiBatterySabotage = (Switch) findViewById(R.id.swiBatterySabotage);
                                    swiBatterySabotage.setChecked(isOn);
                                    break;
                                case 49:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiLowInternalBattery = (Switch) findViewById(R.id.swiLowInternalBattery);
                                    swiLowInternalBattery.setChecked(isOn);
                                    break;
                                case 54:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiSIMManipulation = (Switch) findViewById(R.id.swiSIMManipulation);
                                    swiSIMManipulation.setChecked(isOn);
                                    break;
                                case 55:
                                    // Setting 55 has no widget; its flag is kept for the
                                    // extra-alerts send.
                                    contactHidden = listDevSet.get(i).Activo;
                                    break;
                                case 56:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiSecurityZone = (Switch) findViewById(R.id.swiSecurityZone);
                                    swiSecurityZone.setChecked(isOn);
                                    CheckBox chkSeeMapZone = (CheckBox) findViewById(R.id.chkSeeMapZone);
                                    // The map checkbox follows local status_config entry 10, not
                                    // the server list. retornaBool makes it true only for the
                                    // exact text "true".
                                    showInMapSecurityZoneBD = retornaBool(usdbh.ComprovaSettings(db, "status_config", dev.imei, 10));
                                    if(showInMapSecurityZoneBD) {
                                        chkSeeMapZone.setChecked(true);
                                        Log.i("INFO", String.format("true showInMapSecurityZoneBD: %s", showInMapSecurityZoneBD));
                                    } else {
                                        chkSeeMapZone.setChecked(false);
                                        Log.i("INFO", String.format("false showInMapSecurityZoneBD: %s", showInMapSecurityZoneBD));
                                    }
                                    break;
                                case 57:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiInhibicio = (Switch) findViewById(R.id.swiInhibicio);
                                    swiInhibicio.setChecked(isOn);

                                    StringTokenizer infoInhi = new StringTokenizer(listDevSet.get(i).parametres, "|");
                                    SeekBar seekBarInhi = (SeekBar) findViewById(R.id.seekBarInhi);
                                    // Setting 57 parameters are "sensi|sensi2|tech"; parseInt
                                    // normalises each number, so "05" becomes "5" before it is
                                    // compared with the cases below.
                                    SensiInhi = String.valueOf(Integer.parseInt(infoInhi.nextToken().toString()));
                                    SensiInhi2 = String.valueOf(Integer.parseInt(infoInhi.nextToken().toString()));
                                    // Only 15, 20, 25 and 31 move the slider, to progress 3, 2, 1
                                    // and 0; any other value leaves the slider where it is but
                                    // keeps the parsed numbers.
                                    switch (SensiInhi) {
                                        case "15":
                                            seekBarInhi.setProgress(3);
                                            break;
                                        case "20":
                                            seekBarInhi.setProgress(2);
                                            break;
                                        case "25":
                                            seekBarInhi.setProgress(1);
                                            break;
                                        case "31":
                                            seekBarInhi.setProgress(0);
                                            break;
                                    }
                                    // The inhibition listener is attached after setProgress, so on
                                    // the first load it does not overwrite the two values just
                                    // parsed.
                                    SensibilitatInhi();

                                    CheckBox chk_outInhi = (CheckBox) findViewById(R.id.chk_outInhi);
                                    String chekTareInf = infoInhi.nextToken().toString();
                                    // setChecked does not fire an OnClickListener, so restoring
                                    // this box does not send the command that the ChecInhi
                                    // listener sends.
                                    if (chekTareInf.equals("1")) {
                                        chk_outInhi.setChecked(true);
                                    } else {
                                        chk_outInhi.setChecked(false);
                                    }
                                    break;
                                case 58:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiEmergencyTrack = (Switch) findViewById(R.id.swiEmergencyTrack);
                                    swiEmergencyTrack.setChecked(isOn);

                                    StringTokenizer information = new StringTokenizer(listDevSet.get(i).parametres, "|");

                                    EditText edtIntervalET = (EditText) findViewById(R.id.edtIntervalET);
                                    // Setting 58: the first token is the emergency-track interval,
                                    // written as text.
                                    edtIntervalET.setText(information.nextElement().toString());
                                    break;
                                case 80:
                                    isOn = listDevSet.get(i).Activo;
                                    Switch swiMotostate = (Switch) findViewById(R.id.swiMotostate);
                                    swiMotostate.setChecked(isOn);
                                    break;
                            }
                        }
                        //BTN TO BE HIDDING
                        Switch swiSIMManipulation = (Switch) findViewById(R.id.swiSIMManipulation);
                        TextView txtSIMManipulation = (TextView) findViewById(R.id.txtSIMManipulation);
                        Switch swiBatterySabotage = (Switch) findViewById(R.id.swiBatterySabotage);
                        CheckBox chk_out = (CheckBox) findViewById(R.id.chk_out);
                        TextView txtVelocity = (TextView) findViewById(R.id.txtVelocity);
                        TextView txtEmergencyTrack = (TextView) findViewById(R.id.txtEmergencyTrack);
                        Switch swiVelocity = (Switch) findViewById(R.id.swiVelocity);
                        Switch movimiento = (Switch) findViewById(R.id.swiMoviment);
                        Switch swiEmergencyTrack = (Switch) findViewById(R.id.swiEmergencyTrack);
                        Button btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
                        Button btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
                        TextView txtUnathorizedMovement = (TextView) findViewById(R.id.txtUnathorizedMovement);
                        View view5 = (View) findViewById(R.id.view6);
                        View view7 = (View) findViewById(R.id.view7);

                        View view25 = (View) findViewById(R.id.view25);
                        View view6 = (View) findViewById(R.id.view8);
                        View view19 = (View) findViewById(R.id.view19);

                        rl = (RelativeLayout) findViewById(R.id.rel);

                        // Each view is taken out of rl, given new RelativeLayout rules below, and
                        // added back, which re-places the SIM, velocity and emergency-track rows
                        // relative to their neighbours.
                        rl.removeView(swiSIMManipulation);
                        rl.removeView(txtSIMManipulation);
                        rl.removeView(view5);
                        rl.removeView(view7);
                        rl.removeView(txtVelocity);
                        rl.removeView(swiVelocity);
                        rl.removeView(swiEmergencyTrack);
                        rl.removeView(btnSendVelocity);
                        //nuevos layout params
                        RelativeLayout.LayoutParams layoutViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        try {
                            RelativeLayout.LayoutParams swiSIMManipulationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams txtSIMManipulationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams swiBatterySabotageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams swiVelocityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams txtVelocityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams txtUnathorizedMovementParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams movimientoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams swiEmergencyTrackParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams btnSendVelocityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            swiSIMManipulationParams.addRule(RelativeLayout.BELOW, view25.getId());
                            swiSIMManipulationParams.addRule(RelativeLayout.ALIGN_START, swiBatterySabotage.getId());
                            txtSIMManipulationParams.addRule(RelativeLayout.BELOW, view25.getId());
                            txtSIMManipulationParams.addRule(RelativeLayout.LEFT_OF, swiSIMManipulation.getId());
                            txtSIMManipulationParams.addRule(RelativeLayout.ALIGN_BASELINE, swiSIMManipulation.getId());
                            layoutViewParams.addRule(RelativeLayout.ABOVE, view6.getId());
                            layoutViewParams.addRule(RelativeLayout.BELOW, chk_out.getId());
                            txtVelocityParams.addRule(RelativeLayout.BELOW, chk_out.getId());
                            txtUnathorizedMovementParams.addRule(RelativeLayout.BELOW, view7.getId());
                            txtUnathorizedMovementParams.addRule(RelativeLayout.ALIGN_START, txtUnathorizedMovement.getId());
                            movimientoParams.addRule(RelativeLayout.BELOW, txtUnathorizedMovement.getId());
                            movimientoParams.addRule(RelativeLayout.ALIGN_START, movimiento.getId());
                            swiVelocityParams.addRule(RelativeLayout.BELOW, view7.getId());
                            swiVelocityParams.addRule(RelativeLayout.ALIGN_START, txtUnathorizedMovement.getId());
                            swiEmergencyTrackParams.addRule(RelativeLayout.BELOW, view19.getId());
                            swiEmergencyTrackParams.addRule(RelativeLayout.ALIGN_START, movimiento.getId());
                            swiEmergencyTrackParams.addRule(RelativeLayout.ALIGN_BASELINE, txtEmergencyTrack.getId());
                            btnSendVelocityParams.addRule(RelativeLayout.BELOW, chk_out.getId());
                            btnSendVelocityParams.addRule(RelativeLayout.ALIGN_START, btnSendUnathorizedMovement.getId());
                            btnSendVelocityParams.addRule(RelativeLayout.ALIGN_BASELINE, txtVelocity.getId());

                            swiSIMManipulation.setLayoutParams(swiSIMManipulationParams);
                            txtSIMManipulation.setLayoutParams(txtSIMManipulationParams);
                            view5.setLayoutParams(layoutViewParams);
                            txtVelocity.setLayoutParams(txtVelocityParams);
                            swiEmergencyTrack.setLayoutParams(swiEmergencyTrackParams);
                            btnSendVelocity.setLayoutParams(btnSendVelocityParams);
                        } catch (Exception e) {
                            db.close();
                            return;
                        }
                        rl.addView(swiSIMManipulation);
                        rl.addView(txtSIMManipulation);
                        rl.addView(view5);
                        rl.addView(view7);
                        rl.addView(txtVelocity);
                        rl.addView(swiVelocity);
                        rl.addView(swiEmergencyTrack);
                        rl.addView(btnSendVelocity);
                        // GMT200 devices hide the SIM-manipulation row; INVISIBLE keeps its space
                        // in the layout.
                        if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.GMT200)
                        {
                            txtSIMManipulation.setVisibility(View.INVISIBLE);
                            swiSIMManipulation.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Deshabilitar();
                    }
                    db.close();

                }
        } catch (Exception e) {

        }
    }

    /**
     * Sends one default label to the server as a SetAppDevSettings JSON body. id 0 builds setting
     * 42 (input) and id 1 builds setting 43 (output); any other id sends an empty dSettings array.
     */
    public void CreaJson(int id, boolean isOn, String name){
        try {
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.SelectLabels(db);

            if(db != null) {
                if (GlobalVars.getValue() == 1) {
                        db.execSQL("DELETE from TipusConfig");
                        usdbh.OmplirConfig(db);
                        GlobalVars.setValue(2);
                    }
            }

            // Body shape: {"user", "password", "imei", "dSettings": [{"TipoConfiguracion",
            // "Activo", "Parameters"}]}.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user", userPrf);
            jsonParam.put("password", passwordPrf);
            jsonParam.put("imei", dev.imei);

            JSONArray array = new JSONArray();
            JSONObject objeto2 = new JSONObject();

            switch(id){
                case 0:
                    // Activo is read from local status_config, entry 1 for the input and entry 2
                    // for the output, and name becomes Parameters.
                    Boolean digitalInput = retornaBool(usdbh.ComprovaSettings(db, "status_config", dev.imei, 1));
                            objeto2.put("TipoConfiguracion", 42);
                            objeto2.put("Activo",digitalInput);
                            objeto2.put("Parameters", name);
                            array.put(objeto2);
                    break;
                case 1:
                    Boolean digitalOutput = retornaBool(usdbh.ComprovaSettings(db, "status_config",dev.imei, 2));
                            objeto2.put("TipoConfiguracion", 43);
                            objeto2.put("Activo", digitalOutput);
                            objeto2.put("Parameters", name);

                            array.put(objeto2);
                    break;
            }
            db.close();

            jsonParam.put("dSettings", array);

            invokeSetDev("SetAppDevSettings", jsonParam);
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PUTs the JSON body as UTF-8 application/json. A non-1 result code opens an error dialog; a
     * network failure is only logged.
     */
    public void invokeSetDev(String selectedOption ,JSONObject jsonBody)
    {
        String url = null;
        StringEntity entity = null;

        try {
            entity = new StringEntity(jsonBody.toString(),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only "SetAppDevSettings" builds a URL; any other option leaves url null.
        if (selectedOption.matches("SetAppDevSettings")) {
            Log.i("INFO", "SI ES SetAppDevSettings");
            url = wS.createChangeVehicleProfileURL(selectedOption);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.put(this, url, entity,"application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {

                Log.i("INFO","onSuccess");

                responseChange =  wS.getResponseLogin(s);

                if (responseChange== 1) {

                    Log.i("INFO","onSuccess");

                } else {
                    Log.i("INFO","responseLogin:"+responseChange);

                    int messageId = wS.getErrorMessage(responseChange);

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageId);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO","onFailure");
                Log.e("INFO","i:"+i+" s:"+s);
            }

        });

    }

    /**
     * getActiveNetworkInfo returns null with no active network, which counts as offline, as does a
     * network that is not yet connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for the exact, case-sensitive text "true"; every other string gives false,
     * and a null argument throws on equals.
     */
    public Boolean retornaBool(String tipo2)
    {
        String condicion = tipo2;
        Boolean Correcto = false;
        if(condicion.equals("true")){
            Correcto = true;
        } else
        {
            Correcto = false;
        }
        return Correcto;
    }

    /**
     * Turns the flag into "true" or "false" for the Missatgeria string arguments; a null argument
     * throws when it is unboxed.
     */
    public String tornaBool(Boolean resp)
    {
        Boolean condicion = resp;
        String Correcto = "false";
        if(condicion){
            Correcto = "true";
        } else
        {
            Correcto = "false";
        }
        return Correcto;
    }

    /**
     * commit writes synchronously and returns only after the value is stored.
     */
    public void savePreferences(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Under an imperial locale, converts a km/h value to mph rounded half up and clamped to
     * 20..245, and sets Metric to 1. For example "100" gives 62.14 + 0.5, shown as "62". Otherwise
     * the text is shown unchanged and Metric stays as it was.
     */
    public void TornaKilometres(String Km)
    {
        EditText edtKm = (EditText)findViewById(R.id.edtKmh);
        TextView txtKmh = (TextView)findViewById(R.id.txtKmh);
        if(UnitLocale.getDefault() == UnitLocale.Imperial) {
            double xMetres = (Double.parseDouble(Km))/1.6093;
            xMetres += 0.5;
            txtKmh.setText(R.string.mph);
            int temp = (int)xMetres;
            if(temp<20) {
                edtKm.setText("20");
            }
            else if(temp>245) {
                edtKm.setText("245");
            }
            else{
                edtKm.setText(""+(int)xMetres);
            }
            Metric = 1;
        }
        else {
            edtKm.setText(Km);
        }
    }

    /**
     * Maps slider progress p to Sensi = 9 - p, with max 7 giving "9" at progress 0 and "2" at
     * progress 7. The listener ignores fromUser, so programmatic setProgress also updates Sensi.
     */
    public void Sensibilitat()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setMax(7);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String deviceID = String.valueOf(9-progress);
                        Sensi = deviceID;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
    }
    /**
     * Maps the inhibition slider's progress 0..3 to the pairs 31/10, 25/5, 20/3 and 15/1 in
     * SensiInhi and SensiInhi2; the max of 3 keeps progress inside the four cases.
     */
    public void SensibilitatInhi()
    {
        SeekBar seekBarInhi = (SeekBar)findViewById(R.id.seekBarInhi);
        seekBarInhi.setMax(3);
        seekBarInhi.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        switch (progress) {
                            case 0:
                                SensiInhi = "31";
                                SensiInhi2 = "10";
                                break;
                            case 1:
                                SensiInhi = "25";
                                SensiInhi2 = "5";
                                break;
                            case 2:
                                SensiInhi = "20";
                                SensiInhi2 = "3";
                                break;
                            case 3:
                                SensiInhi = "15";
                                SensiInhi2 = "1";
                                break;
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
    }

    /**
     * A count of 0 in GlobalVars means no counted activity was started when this one restarts;
     * here that case is only logged.
     */
    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart DeviceTableActivity");
        super.onRestart();
        if(GlobalVars.getActivities() == 0){
            Log.i("INFO", "BACK FROM BACKGROUND");

        }
    }
    /**
     * onStart and onStop adjust a shared GlobalVars count of started activities by one each, so
     * they must stay paired.
     */
    @Override
    protected void onStop() {
        Log.i("INFO", "onStop DeviceTableActivity");
        super.onStop();
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart DeviceTableActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }

    /**
     * Disables the send buttons and most inputs for read-only use. It looks up each button again
     * and stores it in its field, so it can run before onCreate has assigned the listeners.
     */
    public void Deshabilitar(){
        btnSendAlarm = (Button) findViewById(R.id.btnSendAlarm);
        btnSendAlarm.setEnabled(false);
        btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
        btnSendDigitalOutput.setEnabled(false);
        btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
        btnSendUnathorizedMovement.setEnabled(false);
        btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
        btnSendVelocity.setEnabled(false);
        btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
        btnSendLowBattery.setEnabled(false);
        btnSendInhibition = (Button) findViewById(R.id.btnSendInhibicio);
        btnSendInhibition.setEnabled(false);
        btnSendSecurityZone = (Button) findViewById(R.id.btnSendSecurityZone);
        btnSendSecurityZone.setEnabled(false);
        btnSendExtraAlerts = (Button) findViewById(R.id.btnSendExtraAlerts);
        btnSendExtraAlerts.setEnabled(false);
        btnSendEmergencyTrack = (Button) findViewById(R.id.btnSendEmergencyTrack);
        btnSendEmergencyTrack.setEnabled(false);

        // The local named seekBarInhi holds the movement slider (R.id.seekBar); the inhibition
        // slider is the one named seekBationInhi.
        SeekBar seekBarInhi = (SeekBar)findViewById(R.id.seekBar);
        EditText edtKmh = (EditText)findViewById(R.id.edtKmh);
        CheckBox chk_out = (CheckBox) findViewById(R.id.chk_out);
        Switch swiAlarm = (Switch) findViewById(R.id.swiAlarm);
        EditText edtMax = (EditText) findViewById(R.id.edtMax);

        swiAlarm.setEnabled(false);
        edtMax.setEnabled(false);

        CheckBox chk_outInhi = (CheckBox) findViewById(R.id.chk_outInhi);
        chk_outInhi.setEnabled(false);
        EditText edtEmeHou = (EditText) findViewById(R.id.edtIntervalET);
        edtEmeHou.setEnabled(false);

        SeekBar seekBationInhi = (SeekBar)findViewById(R.id.seekBarInhi);
        seekBationInhi.setEnabled(false);

        Switch swiDigitalOutput = (Switch) findViewById(R.id.swiDigitalOutput);
        swiDigitalOutput.setEnabled(false);

        Switch swiMoviment = (Switch) findViewById(R.id.swiMoviment);
        swiMoviment.setEnabled(false);

        Switch swiVelocity = (Switch) findViewById(R.id.swiVelocity);
        swiVelocity.setEnabled(false);
        Switch swiLowBattery = (Switch) findViewById(R.id.swiLowBattery);
        swiLowBattery.setEnabled(false);
        Switch swiInhibicio = (Switch) findViewById(R.id.swiInhibicio);
        swiInhibicio.setEnabled(false);
        Switch swiEmergencyTrack = (Switch) findViewById(R.id.swiEmergencyTrack);
        swiEmergencyTrack.setEnabled(false);
        Switch swiSecurityZone = (Switch) findViewById(R.id.swiSecurityZone);
        swiSecurityZone.setEnabled(false);

        seekBarInhi.setEnabled(false);
        chk_out.setEnabled(false);
        edtKmh.setEnabled(false);

        checkShowInMapSecurityZone = (CheckBox) findViewById(R.id.chkSeeMapZone);
        checkShowInMapSecurityZone.setEnabled(false);

        Switch swiBatterySabotage = (Switch) findViewById(R.id.swiBatterySabotage);
        swiBatterySabotage.setEnabled(false);
        Switch swiLowInternalBattery = (Switch) findViewById(R.id.swiLowInternalBattery);
        swiLowInternalBattery.setEnabled(false);
        Switch swiSIMManipulation = (Switch) findViewById(R.id.swiSIMManipulation);
        swiSIMManipulation.setEnabled(false);

        checkShowInMapSecurityZone = (CheckBox) findViewById(R.id.chkSeeMapZone);
        checkShowInMapSecurityZone.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 111 is granted only when the first result is PERMISSION_GRANTED; an empty
            // result array, as on a cancelled request, counts as denied.
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The flag is set before the replay, so the emergency-track dialog that opens
                    // next already picks its text from it.
                    if(btnClicked==btnSendEmergencyTrack){
                        cliked = true;
                    }
                    btnClicked.callOnClick();


                } else {

                   showAlert(R.string.Error, R.string.permisionSMS);

                }
                return;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 100 is always reported as a success, whatever resultCode is. The stored fields
        // of the last send are then passed to ActualitzaWebS, so they must still hold that send
        // when the result arrives.
        if (requestCode == 100) {
            Missatgeria.processSMSresponse(true, this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, this, issOnt, textt, isOnt, Jsont);

        }
    }

}
