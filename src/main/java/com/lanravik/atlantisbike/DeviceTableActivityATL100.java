/*
 * Lets the user set a tracker's alarm options and send each one as a protocol command: digital
 * output, unauthorized movement with sensitivity, speed limit, low vehicle battery, battery
 * sabotage, low internal battery and displacement radius. On creation it asks the web service for
 * the device list. On success it loads the device and its communication method from the local
 * SQLite store, then fetches the device's saved settings and fills the controls from them. Each
 * send button builds a command through ATLProtocol, hands it to Missatgeria, and keeps the last
 * command's details in fields so onActivityResult can report it later. The device field is filled
 * asynchronously, so every button checks it for null first.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableActivityATL100 extends AppCompatActivity {
    /**
     * Null until the ListDevices call succeeds or its failure path reads the local store; every
     * click handler tests it before building a command, and shows error100 while it is still null.
     */
    private Device dev;
    private String userPrf, passwordPrf;
    private Button btnSendDigitalOutput;
    private Button btnSendUnathorizedMovement;
    private Button btnSendVelocity;
    private Button  btnSendEmergencyTrack, btnSendSecurityZone, btnSendAlarm;
    private Button btnSendLowBattery, btnSendInternal, btnSendDesMov;
    private Button btnSendSabotage;
    private Button btnSendExtraAlerts;
    /**
     * Communication options read from the local database for the device's comType and type id; the
     * same object is passed to every Missatgeria.Missatge call.
     */
    CommMethod comM;
    private TextView txtDigitalOutput, txtDigitalInput;
    private CheckBox checkShowInMapSecurityZone;
    private Boolean showInMapSecurityZoneBD = false;
    private WebService wS = new WebService();
    /**
     * Result code of the last ListDevices reply; only 1 is treated as success, and other codes are
     * turned into message resources by getErrorMessage.
     */
    private int responseWS = 0;
    int responseChange = 0;
    int responseConfig = 0;
    /**
     * Unit of the speed field: 0 means km/h and 1 means mph. It becomes 1 only in TornaKilometres
     * under an imperial locale, and the speed button converts mph input back to km/h while it is
     * 1.
     */
    private int Metric = 0;
    private Spinner sRadio;
    /**
     * Movement sensitivity sent in the movement commands, as a string from "1" to "5". It is set
     * when saved setting 11 loads and by the seek bar listener that Sensibilitat attaches.
     */
    private String Sensi = "1";
    private String SensiInhi = "0";
    private String SensiInhi2 = "0";
    private String modeSecZone = "";
    private String lonSecZone = "";
    private String latSecZone = "";
    /**
     * Holds the radius last chosen by the displacement button, taken from RadisD.
     */
    private String radSecZone = "";
    /**
     * Button that onRequestPermissionsResult clicks again once request 111 is granted.
     */
    Button btnClicked = null;
    /**
     * Together with isOnt, msgt, issOnt and textt, holds the details of the last command handed to
     * Missatgeria. Each send handler overwrites all five just before sending, so onActivityResult
     * can forward them after the send completes.
     */
    int Jsont;
    Boolean isOnt;
    ImageView txtTitol;
    /**
     * Settings returned by GetAppAllDevSettings; loadSavedSettings reads it, so it must be
     * assigned before that call.
     */
    List<DevSettings> listDevSet;
    String msgt, issOnt, textt;
    /**
     * Radius choices indexed by spinner position. The value sent always comes from this array,
     * even when the spinner shows the feet list, because both lists have the same five positions.
     */
    private String[] RadisD = {"100", "200","400","800","1000"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_table_atl100);
        // Credentials come from GlobalVars and are used for every web service call and every
        // command sent from this screen.
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();


        txtDigitalOutput = (TextView) findViewById(R.id.txtDigitalOutput);

        final String[] params = {userPrf, passwordPrf};

        // The device list is requested only when a network is available. Offline, the buttons are
        // disabled at once and the device stays null.
        if (isOnline()) {
            invokeWS("ListDevices", params);
            EditText txtMax = (EditText) findViewById(R.id.edtMax);
            txtMax.addTextChangedListener(new EditDecimal(txtMax, 1));
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.close();

        } else {
            showAlert(R.string.Error, R.string.NoconexionIn);
            // Runs before the button fields below are assigned, which is why Deshabilitar looks up
            // each button itself. The listeners attached afterwards go onto the same disabled
            // views, so the buttons stay disabled.
            Deshabilitar();
        }

        // This spinner gets its adapter and selection only when saved setting 65 is loaded.
        sRadio = findViewById(R.id.spinnerDes);

        btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
        // Digital output: sends the switch state as a single command, passing the output label
        // currently shown in txtDigitalOutput as the text.
        btnSendDigitalOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiDigitalOutput);
                    Boolean swiboval = swiStatus.isChecked();

                    // The protocol returns the literal "UNSUPPORTED" when the device type has no
                    // such command. That case and a missing device both show error100.
                    final String comandDOL = ATLProtocol.getDigitalOutput1SetCommand(dev.getDeviceTypeId(), swiboval);
                    if (!comandDOL.equals("UNSUPPORTED")) {

                        if (isOnline()) {
                            // Saved before sending because the outcome can come back through
                            // onActivityResult, which reads these fields rather than the local
                            // values.
                            msgt = comandDOL;
                            issOnt = tornaBool(swiboval);
                            textt = txtDigitalOutput.getText().toString();
                            isOnt = swiboval;
                            Jsont = 1;
                            // A return of 2 from Missatge is reported with the NoconexionSet
                            // alert; any other return shows nothing here.
                            if (Missatgeria.Missatge(comM, comandDOL, 2, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), txtDigitalOutput.getText().toString(), swiboval, 1) == 2) {
                                //No enviat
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


        btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
        // Unauthorized movement: builds two commands from the same switch state and Sensi, and
        // sends each one the device type supports. A type that supports both gets two sends, and
        // the shared fields end up holding the second command.
        btnSendUnathorizedMovement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiMoviment);
                    Boolean swiboval = swiStatus.isChecked();

                    final String comandUMA = ATLProtocol.getUnauthorizedMovementSetCommand(dev.getDeviceTypeId(), swiboval, "", true, Sensi);
                    final String comandUMC = ATLProtocol.getSensibilitySetCommandCONCOX(dev.getDeviceTypeId(), swiboval, Sensi);
                    if (!comandUMA.equals("UNSUPPORTED")) {
                        // The text tag has the form "0/0/<sensitivity>/0"; with Sensi "3" it is
                        // "0/0/3/0".
                        final String textTags = "0" + "/" + "0" + "/" + Sensi + "/" + "0";

                        if (isOnline()) {
                            msgt = comandUMA;
                            issOnt = tornaBool(swiboval);
                            textt = textTags;
                            isOnt = swiboval;
                            Jsont = 12;
                            if (Missatgeria.Missatge(comM, comandUMA, 3, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 12) == 2) {
                                //No enviat
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }


                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    }
                    if (!comandUMC.equals("UNSUPPORTED")) {
                        final String textTags = "0" + "/" + "0" + "/" + Sensi + "/" + "0";

                        if (isOnline()) {
                            msgt = comandUMC;
                            issOnt = tornaBool(swiboval);
                            textt = textTags;
                            isOnt = swiboval;
                            Jsont = 12;
                            if (Missatgeria.Missatge(comM, comandUMC, 3, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 12) == 2) {
                                //No enviat
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }


                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                    return;
                }
                if (dev != null) {

                        Switch swiStatus;
                        swiStatus = (Switch) findViewById(R.id.swiMoviment);
                        Boolean swiboval = swiStatus.isChecked();

                } else {
                    showAlert(R.string.Error, R.string.error100);
                }

            }
        });

        btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
        // Speed alert: reads the limit, converts it from mph to km/h when Metric is 1, checks its
        // range and sends it as a truncated integer.
        btnSendVelocity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiVelocity);
                    Boolean swiboval = swiStatus.isChecked();
                    EditText txtKmh = (EditText) findViewById(R.id.edtKmh);
                    int kmh = 0;
                    double kmhdb;
                    // An empty field shows the range message for the current unit and returns
                    // without sending. Any other text is parsed as a double.
                    if (!txtKmh.getText().toString().equals("")) {
                        kmhdb = Double.parseDouble(txtKmh.getText().toString());
                        if (Metric == 1){
                            // For example, 20 mph becomes 32.186 km/h.
                            kmhdb = kmhdb * 1.6093;
                        }
                    }
                    else{
                        if (Metric == 0) {
                            showAlert(R.string.Error, R.string.kMhRangeConcox);
                        } else {
                            showAlert(R.string.Error, R.string.MphRangeConcox);
                        }
                        return;
                    }


                    // The accepted ranges are 30 to 400 km/h typed directly, or 32 to 253 after
                    // converting mph. So 20 mph (32.186) passes, while 19 mph (30.58) fails. The
                    // && operator binds tighter than ||, so each range is paired with its own
                    // Metric test. The 32 to 253 window holds the 20 to 157 mph values that
                    // TornaKilometres writes.
                    if ((kmhdb >=30 && kmhdb <=400)&& (Metric ==0) || (kmhdb >=32 && kmhdb <=253) && (Metric==1)) {
                        // The cast truncates: 55.9 becomes 55, and 32.186 becomes 32.
                        kmh = (int)kmhdb;
                        final String comandVA = ATLProtocol.getVelocityAlertCommand(dev.getDeviceTypeId(), swiboval, kmh + "");
                        if (!comandVA.equals("UNSUPPORTED")) {
                            final String textTags = kmh + "";

                            if (isOnline()) {
                                msgt = comandVA;
                                issOnt = tornaBool(swiboval);
                                textt = textTags;
                                isOnt = swiboval;
                                Jsont = 3;
                                if(Missatgeria.Missatge(comM, comandVA, 4, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 3)==2){
                                    //No enviat
                                    showAlert(R.string.Error, R.string.NoconexionSet);
                                }


                            } else {
                                showAlert(R.string.Error, R.string.Noconexion);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.error100);
                        }
                    } else {
                        if (Metric ==0) {
                            showAlert(R.string.Error, R.string.kMhRangeConcox);
                        }else{
                            showAlert(R.string.Error, R.string.MphRangeConcox);
                        }

                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });




        btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
        // Low vehicle battery: accepts a threshold from 9 to 30 and sends it together with the
        // threshold plus one, both written without the decimal point.
        btnSendLowBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiLowBattery);
                    Boolean swiboval = swiStatus.isChecked();
                    EditText txtMax = (EditText) findViewById(R.id.edtMax);
                    double max = 0f;
                    StringTokenizer strMax;
                    String maxs;
                    String maxString;
                    // Empty text or a lone "." shows voltageRange and returns before parsing.
                    if (!txtMax.getText().toString().equals("") && !txtMax.getText().toString().equals(".")) {
                        max = Double.parseDouble(txtMax.getText().toString());
                    }else{
                        showAlert(R.string.Error, R.string.voltageRange);
                        return;
                    }

                    if (max >=9 && max <= 30) {
                        // Voltage digits without the decimal point, for the threshold and threshold + 1
                        strMax = new StringTokenizer(max + "", ".");
                        // Double's string form has a "." for every value in this range, so exactly
                        // two tokens exist. For example, 12.5 splits into "12" and "5", giving
                        // maxs "125".
                        maxs = strMax.nextElement().toString() + strMax.nextElement().toString();
                        strMax = new StringTokenizer((max + 1) + "", ".");
                        // Here 13.5 gives maxString "135". A whole threshold such as 12 prints as
                        // "12.0", giving "120" and "130".
                        maxString = strMax.nextElement().toString() + strMax.nextElement().toString();


                        // The threshold plus one is passed before the threshold itself.
                        final String comandLV = ATLProtocol.getLowVehicleBatteryCommand(dev.getDeviceTypeId(), swiboval, maxString, maxs);
                        if (!comandLV.equals("UNSUPPORTED")) {
                            // The text tag keeps the decimal form, for example "12.5".
                            final String textTags = max + "";

                            if (isOnline()) {
                                msgt = comandLV;
                                issOnt = tornaBool(swiboval);
                                textt = textTags;
                                isOnt = swiboval;
                                Jsont = 13;
                                if(Missatgeria.Missatge(comM, comandLV, 5, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 13)==2){
                                    //No enviat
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

                }else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }

        });

        // Battery sabotage handler, attached to the view with id btnSendExtraAlerts; it sends only
        // the switch state.
        btnSendSabotage = (Button) findViewById(R.id.btnSendExtraAlerts);
        btnSendSabotage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiBatterySabotage);
                    Boolean swiboval = swiStatus.isChecked();

                    final String comandbat = ATLProtocol.getSabotageBatCommandConcox(dev.getDeviceTypeId(), swiboval);
                    if (!comandbat.equals("UNSUPPORTED")) {
                        // Sabotage and low internal battery carry no parameter, so their text tag
                        // is a single space.
                        final String textTags = " ";

                        if (isOnline()) {
                            msgt = comandbat;
                            issOnt = tornaBool(swiboval);
                            textt = textTags;
                            isOnt = swiboval;
                            Jsont = 14;
                            if (Missatgeria.Missatge(comM, comandbat, 14, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 14)==2) {
                                //No enviat
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }


                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    }else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });

        btnSendInternal = (Button) findViewById(R.id.btnSendLowInternal);
        // Low internal battery: sends only the switch state, with the same null, unsupported and
        // connectivity checks as the other buttons.
        btnSendInternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    swiStatus = (Switch) findViewById(R.id.swiLowInternalBattery);
                    Boolean swiboval = swiStatus.isChecked();

                    final String comandbatInt = ATLProtocol.getLowInternalCommandConcox(dev.getDeviceTypeId(), swiboval);
                    if (!comandbatInt.equals("UNSUPPORTED")) {
                        final String textTags = " ";

                        if (isOnline()) {
                            msgt = comandbatInt;
                            issOnt = tornaBool(swiboval);
                            textt = textTags;
                            isOnt = swiboval;
                            Jsont = 15;
                            if(Missatgeria.Missatge(comM, comandbatInt, 15, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 15)==2) {
                                //No enviat
                                showAlert(R.string.Error, R.string.NoconexionSet);

                            }


                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    }else {
                        showAlert(R.string.Error, R.string.error100);
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });


        btnSendDesMov = (Button) findViewById(R.id.btnSendDespla);
        // Displacement: sends the radius at the spinner's selected position together with the
        // switch state.
        btnSendDesMov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dev != null) {

                    Switch swiStatus;
                    int raD;
                    swiStatus = (Switch) findViewById(R.id.swiDespla);
                    Boolean swiboval = swiStatus.isChecked();
                    raD = sRadio.getSelectedItemPosition();
                    if (raD < 0) {
                        showAlert(R.string.Error, R.string.error100);
                        return;
                    }
                    // The position indexes RadisD even when the spinner displays the feet list, so
                    // choosing "656" sends "200".
                    radSecZone = RadisD[raD];

                    final String comandUnmoAlert = ATLProtocol.getDesNoAutCommandConcox(dev.getDeviceTypeId(), swiboval, radSecZone);
                    if (!comandUnmoAlert.equals("UNSUPPORTED")) {
                        // The chosen radius string doubles as the text tag.
                        final String textTags = radSecZone;

                        if (isOnline()) {
                            msgt = comandUnmoAlert;
                            issOnt = tornaBool(swiboval);
                            textt = textTags;
                            isOnt = swiboval;
                            Jsont = 16;
                            if(Missatgeria.Missatge(comM, comandUnmoAlert, 16, dev.msisdn, DeviceTableActivityATL100.this, userPrf, passwordPrf, dev.imei, tornaBool(swiboval), textTags, swiboval, 16)==2 ){
                                //No enviat
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }


                        } else {
                            showAlert(R.string.Error, R.string.Noconexion);
                        }
                    }
                } else {
                    showAlert(R.string.Error, R.string.error100);
                }
            }
        });
    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_table, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids not listed here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_map:
                Intent objIntent1 = new Intent(this, RouteMapActivity.class);
                startActivity(objIntent1);
                break;
            case R.id.action_settings:
                Intent objIntent2 = new Intent(this, SettingsActivity.class);
                startActivity(objIntent2);
                break;
            case R.id.action_events:
                // Reads the device from GlobalVars, not the activity field. A comType of 2 or 3
                // opens HistoricalActivtiy; any other opens EventsTableActivity. Both get the
                // extra "events" set to true.
                Device dev = GlobalVars.getdev();
                if (dev.getcomType() != 2 && dev.getcomType() != 3) {
                    Intent objIntent = new Intent(this, EventsTableActivity.class);
                    objIntent.putExtra("events", true);
                    startActivity(objIntent);
                } else {
                    Intent objIntent = new Intent(this, HistoricalActivtiy.class);
                    objIntent.putExtra("events", true);
                    startActivity(objIntent);
                }
                break;
        }

        return true;
    }



    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Disables all seven send buttons. It looks up each one by id because onCreate can call it
     * before the fields are assigned. The sabotage field is bound to the btnSendExtraAlerts view
     * here as well.
     */
    public void Deshabilitar() {
        btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
        btnSendDigitalOutput.setEnabled(false);
        btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
        btnSendUnathorizedMovement.setEnabled(false);
        btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
        btnSendVelocity.setEnabled(false);
        btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
        btnSendLowBattery.setEnabled(false);
        btnSendSabotage = (Button) findViewById(R.id.btnSendExtraAlerts);
        btnSendSabotage.setEnabled(false);
        btnSendInternal = (Button) findViewById(R.id.btnSendLowInternal);
        btnSendInternal.setEnabled(false);
        btnSendDesMov = (Button) findViewById(R.id.btnSendDespla);
        btnSendDesMov.setEnabled(false);
    }

    /**
     * Shows a dialog that can't be dismissed by back or by tapping outside; its OK button only
     * closes it.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityATL100.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * The same non-cancelable dialog, but with a literal message string instead of a resource id.
     */
    public void showAlert(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityATL100.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Requests the device list with GET; only the method "ListDevices" builds a URL. The chain
     * continues from onSuccess to invokeConfigs and then to loadSavedSettings, so the controls
     * fill only after both replies arrive.
     */
    public void invokeWS(final String method, String... params) {

        Log.i("INFO", "dins invokeWS");

        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;
        if (method.matches("ListDevices")) {
            url = wS.createListDevicesURL(params[0], params[1], method);
        }

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // A result of 1 means success; any other code is turned into a message resource by
                // getErrorMessage and shown.
                responseWS = wS.getResponseListDevices(s);
                if (responseWS == 1) {
                    // The device parsed from the reply is replaced by the one stored locally for
                    // this user. If that lookup throws, the device held by GlobalVars is used
                    // instead.
                    dev = wS.getDevice(s);
                    UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivityATL100.this, "DBUsers", null, 1);
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    if (db != null) {
                        try {
                            dev = usdbh.ReturnDevice(db, userPrf);
                        } catch (Exception e) {
                            dev = GlobalVars.getdev();
                        }
                        // comM depends on the device just chosen, so it must be read after the
                        // device lookup.
                        comM = usdbh.ReturnCommMethodOpts(db, dev.getcomType(),dev.getDeviceTypeId());
                    }
                    usdbh.close();

                    // When Shared equals 1, settings are requested with shared false; any other
                    // value requests them with shared true. The last argument "1" is passed as
                    // client.
                    if(GlobalVars.Shared == 1){
                        invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
                    }else{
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
                // On transport failure, a fixed message is shown, the device is read from the
                // local database for this user, and the send buttons are disabled. The screen then
                // holds stored data only.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityATL100.this);
                builder.setTitle(R.string.Error);
                builder.setMessage("No es pot connectar amb el servidor, Mostrem ultimes dades guardades");
                builder.setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivityATL100.this, "DBUsers", null, 1);
                SQLiteDatabase db = usdbh.getWritableDatabase();
                dev = null;
                if (db != null) {
                    dev = usdbh.ReturnDevice(db, userPrf);
                    if (dev != null) {
                        dev = usdbh.ReturnDevice(db, userPrf);
                        db.close();
                    }
                    Deshabilitar();


                }
                usdbh.close();


            }
        });
    }

    /**
     * Fetches all saved settings for the IMEI with GET; only "GetAppAllDevSettings" builds a URL.
     * The client argument goes into the URL, while the HTTP client itself is client1.
     */
    public void invokeConfigs(final String method, String user, String password, String imei, boolean shared, String client) {
        Log.i("INFO", "dins invokeWS");
        AsyncHttpClient client1 = new AsyncHttpClient();
        String url = null;
        if (method.matches("GetAppAllDevSettings")) {
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            url = wS.createDevSetURL(user, password, imei, client, shared, method);
        }
        client1.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                GlobalVars appState = ((GlobalVars) DeviceTableActivityATL100.this.getApplicationContext());

                responseConfig = wS.getResponseConfig(s);
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta");
                    // loadSavedSettings relies on listDevSet being set here and on dev having been
                    // filled by invokeWS before this request was made.
                    listDevSet = wS.getListDevSettings(s);
                    loadSavedSettings(dev.imei);
                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    int messageId = wS.getErrorMessage(responseConfig);
                    showAlert(R.string.Error, messageId);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A failure is only logged, and the controls keep their layout defaults.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);

            }
        });
    }
    /**
     * Applies each saved setting to its control and records it locally through the matching
     * Comprova method; types the switch does not handle are ignored. Parameters are separated by
     * "|", and only the first token is read.
     */
    public void loadSavedSettings(String imei) {
        UsersSQLiteHelper usdbh =  new UsersSQLiteHelper(DeviceTableActivityATL100.this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        if (db != null) {

            // A value of 1 triggers a one-time reseed of the TipusConfig table and moves the flag
            // to 2. CreaJson performs the same guarded step, so whichever runs first does the
            // reseed.
            if (GlobalVars.getValue() == 1) {
                db.execSQL("DELETE from TipusConfig");
                usdbh.OmplirConfig(db);
                GlobalVars.setValue(2);
            }

            for (int i = 0; i < listDevSet.size(); i++) {
                switch (listDevSet.get(i).tipoConfiguracio) {
                    // Type 3 fills the low battery switch and the voltage field with the first
                    // parameter token.
                    case 3: {
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiLowBattery);
                        swiStatus.setChecked(activo);
                        StringTokenizer strPar= new StringTokenizer(listDevSet.get(i).parametres,"|");
                        String Low= strPar.nextElement().toString();
                        EditText txtMax = (EditText) findViewById(R.id.edtMax);
                        txtMax.setText(Low);
                        usdbh.ComprovaSettingsLow(db, 5, imei);
                        break;
                    }

                    // Type 4 fills the speed switch. TornaKilometres writes the value into the
                    // speed field, converted under an imperial locale.
                    case 4:{
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiVelocity);
                        swiStatus.setChecked(activo);
                        StringTokenizer strPar= new StringTokenizer(listDevSet.get(i).parametres,"|");
                        String Speed= strPar.nextElement().toString();
                        TornaKilometres(Speed);
                        usdbh.ComprovaSettingsVel(db, 4, imei);

                        break;
                    }
                    case 11:{
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiMoviment);
                        swiStatus.setChecked(activo);
                        StringTokenizer strPar= new StringTokenizer(listDevSet.get(i).parametres,"|");
                       Spinner spiTipus = (Spinner) findViewById(R.id.spiSensibility);
                        int rang =0;
                        // The first token must be an integer, or parseInt throws.
                        rang = Integer.parseInt(strPar.nextToken().toString());
                        SeekBar  sb = findViewById(R.id.seekBar);
                        // Sensi is set directly because setProgress runs before Sensibilitat
                        // attaches the listener, so the listener does not see this change. For
                        // example, a saved value of 2 gives progress 3.
                        Sensi = String.valueOf(rang);
                        // The seek bar runs inverted: sensitivity 5..1 maps to progress 0..4
                        sb.setProgress(5-rang);
                        // Sets the bar maximum and attaches the listener that keeps Sensi in step
                        // with later moves by the user.
                        Sensibilitat();

                        usdbh.ComprovaSettingsBat(db, 3, imei);
                        break;
                    }
                    // Types 49 and 47 carry only a switch state, which is applied and recorded
                    // locally.
                    case 49:{
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiLowInternalBattery);
                        swiStatus.setChecked(activo);

                        usdbh.ComprovaSettingBatInt(db, 12, imei);
                        break;
                    }
                    case 47:{
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiBatterySabotage);
                        swiStatus.setChecked(activo);

                        usdbh.ComprovaSettingSabo(db, 13, imei);
                        break;
                    }
                    case 65:{
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiDespla);
                        swiStatus.setChecked(activo);
                        StringTokenizer strPar= new StringTokenizer(listDevSet.get(i).parametres,"|");
                        String Tipus= "";
                        Tipus= strPar.nextElement().toString();
                        int rD = 0;

                        // Maps the saved radius to its spinner position; a value outside the five
                        // listed leaves position 0.
                        if (Tipus.equals("100")){
                            rD =0;
                        } else if (Tipus.equals("200")){
                            rD =1;
                        }else if (Tipus.equals("400")) {
                            rD = 2;
                        }else if (Tipus.equals("800")){
                            rD =3;
                        }else if (Tipus.equals("1000")){
                            rD =4;
                        }
                        ArrayAdapter aa;
                        // Under an imperial locale, the spinner shows the feet list and its label
                        // switches to distanceZoneft. The positions still match RadisD, which
                        // supplies the value that is sent.
                        if (UnitLocale.getDefault() == UnitLocale.Imperial) {
                            String[] RadisDi = {"328", "656", "1312", "2625", "3281"};
                            aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, RadisDi);
                            TextView txt = (TextView) findViewById(R.id.txtRadiD);
                            txt.setText(R.string.distanceZoneft);
                        }else {
                            aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, RadisD);
                        }
                        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sRadio.setAdapter(aa);
                        // The selection is set after the adapter so that the index refers to the
                        // new list.
                        sRadio.setSelection(rD);
                        usdbh.ComprovaSettingDesNo(db, 11, imei);

                        break;
                    }
                    case 43: {
                        Boolean activo = listDevSet.get(i).Activo;
                        Switch swiStatus = (Switch) findViewById(R.id.swiDigitalOutput);
                        swiStatus.setChecked(activo);
                        // A non-empty label is shown and stored locally. An empty label makes
                        // CreaJson send the default digitalOutput string to the server as the
                        // label.
                        if (listDevSet.get(i).parametres.length() > 0) {
                            txtDigitalOutput.setText(listDevSet.get(i).parametres);
                            usdbh.ComprovaDetail(db, listDevSet.get(i).parametres, "currentDevice_DOutLabel");
                        } else {
                            CreaJson(1, activo, this.getResources().getString(R.string.digitalOutput));
                        }
                        break;

                    }
                }
            }

        }
        usdbh.close();
    }

    /**
     * Puts the saved speed into the speed field. Under an imperial locale, the value is divided by
     * 1.6093, rounded by adding 0.5 and truncating, then clamped to 20 through 157, and Metric
     * becomes 1. For example, "100" gives 62.64, shown as 62. Otherwise the text is copied
     * unchanged and Metric is left as it is.
     */
    public void TornaKilometres(String milles){

        double distancia;
        double kilo;
        EditText txtKmh = (EditText) findViewById(R.id.edtKmh);
        TextView txtSpeed = (TextView) findViewById(R.id.txtKmh);

        if (UnitLocale.getDefault() == UnitLocale.Imperial) {
            distancia = Double.parseDouble(milles);
            kilo = distancia/1.6093 +0.5;
            txtSpeed.setText(R.string.mph);
            int km = (int)kilo;

            if (km < 20){
                txtKmh.setText("20");
            }else if (km > 157){
                    txtKmh.setText("157");
            }else{
                txtKmh.setText(km+"");
            }
            Metric = 1;

        } else{
            txtKmh.setText(milles);
        }

    }

    /**
     * Gives the seek bar the range 0 to 4 and maps each position p to Sensi = 5 - p, so the
     * leftmost position gives "5" and the rightmost "1". Until this runs, moving the bar leaves
     * Sensi unchanged.
     */
    public void Sensibilitat() {



        SeekBar  sb = findViewById(R.id.seekBar);
        sb.setMax(4);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                Sensi = String.valueOf(5-progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Builds a SetAppDevSettings body and sends it through invokeSetDev. Only setting 1 adds an
     * entry: type 43, an active flag read from the local status_config value through retornaBool,
     * and the given text as Parameters. Any other setting sends an empty dSettings array. On a
     * JSON error the trace is printed and nothing is sent.
     */
    public void CreaJson(int setting, boolean activo, String parameters) {
        try {
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivityATL100.this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.SelectLabels(db);
            if (db != null && GlobalVars.getValue() == 1) {
                db.execSQL("DELETE from TipusConfig");
                usdbh.OmplirConfig(db);
                GlobalVars.setValue(2);
            }

            // The body has the shape {"user", "password", "imei", "dSettings":
            // [{"TipoConfiguracion": 43, "Activo": ..., "Parameters": ...}]}.
            JSONObject cfio = new JSONObject();
            cfio.put("user", userPrf);
            cfio.put("password", passwordPrf);
            cfio.put("imei", dev.imei);

            JSONArray listDSet = new JSONArray();
            JSONObject ListDSet = new JSONObject();
            if (setting == 1) {
                String nAct = usdbh.ComprovaSettings(db, "status_config", dev.imei, 2);
                boolean activ = retornaBool(nAct);
                String param = parameters;
                ListDSet.put("TipoConfiguracion", 43);
                ListDSet.put("Activo", activ);
                ListDSet.put("Parameters", param);
                listDSet.put(ListDSet);
            }
            cfio.put("dSettings", listDSet);
            invokeSetDev("SetAppDevSettings", cfio);
            usdbh.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the exact lowercase "true" gives true; "True" or "1" give false.
     */
    public Boolean retornaBool(String bol){
        Boolean out = false;

        if (bol.equals("true")){
            out = true;
        }else{
            out = false;
        }

        return out;
    }

    /**
     * Turns the switch state into the "true" or "false" string that Missatgeria.Missatge and
     * ActualitzaWebS receive.
     */
    public String tornaBool(Boolean bol){
        String out = "false";

        if (bol){
            out = "true";
        }else{
            out = "false";
        }

        return out;
    }

    /**
     * Sends the JSON body as UTF-8 with PUT to the URL from createChangeVehicleProfileURL; only
     * "SetAppDevSettings" builds a URL. The reply is checked with getResponseLogin: 1 is success,
     * and any other code shows a dialog with the matching message. Transport failures are only
     * logged.
     */
    public void invokeSetDev(final String method, JSONObject cfio) {
        StringEntity ent = null;
        try {
            ent = new StringEntity(cfio.toString(), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;
        if (method.matches("SetAppDevSettings")) {
            Log.i("INFO", "SI ES SetAppDevSettings");
            url = wS.createChangeVehicleProfileURL(method);
        }
        client.put(DeviceTableActivityATL100.this, url, ent, "application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");

                responseChange = wS.getResponseLogin(s);
                if (responseChange == 1) {
                    Log.i("INFO", "onSuccess");
                } else {
                    Log.i("INFO", "responseLogin:" + responseChange);
                    int messageId = wS.getErrorMessage(responseChange);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityATL100.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageId);
                    builder.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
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
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);


            }


        });
    }

    /**
     * For request 111 with the first permission granted, btnClicked is clicked again to repeat its
     * send. A denial or an empty result shows permisionSMS. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    btnClicked.callOnClick();

                } else {
                    showAlert(R.string.Error, R.string.permisionSMS);
                }
                return;
            }
        }
    }

    /**
     * For request code 100, the last command's details stored by the send handlers are passed to
     * processSMSresponse and ActualitzaWebS. resultCode is not checked, and other request codes
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 100) {
            Missatgeria.processSMSresponse(true, this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, DeviceTableActivityATL100.this, issOnt, textt, isOnt, Jsont);
        }

    }

}
