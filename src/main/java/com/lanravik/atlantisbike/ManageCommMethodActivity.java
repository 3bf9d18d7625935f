/*
 * Lets the user choose, for each of four kinds of device command (position requests, digital
 * outputs, emergency tracking, other settings), whether it travels by SMS or GPRS, and switch a
 * save mode that forces all four to SMS and locks the form. onCreate fills the four radio groups
 * from the local SQLite database and starts an asynchronous GetAppAllDevSettings request. When the
 * reply arrives, loadSavedSettings reads the save-mode flag, stores it in shared preferences and
 * calls initSegmentButtons, which fires a programmatic click on the NORMAL or SAVE button. onClick
 * restyles the form for that mode; on every later click it also saves the options and walks the
 * user through dialogs that send the mode command by SMS or GPRS through Missatgeria. The isPVez
 * flag is what tells the programmatic click apart from the later ones, and onActivityResult
 * finishes an exchange using the command fields that onClick left behind.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class ManageCommMethodActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * msgt, Jsont, issOnt, textt and isOnt hold the mode command and its parameters as prepared by
     * the last NORMAL or SAVE click; the send dialogs and onActivityResult read them later, so
     * msgt stays null and Jsont 0 until one of those buttons has run.
     */
    String msgt;
    int Jsont;
    String issOnt;
    String textt;
    Boolean isOnt;
    /**
     * Channel options for the current device, looked up by its comType and device type; passed to
     * Missatgeria.Missatge when a mode command is sent, and reloaded in onCreate and in the cancel
     * handlers.
     */
    CommMethod comM;
    private TableLayout rlCom;
    private Switch BtnSwitch;
    private CheckBox dontShowAlert;
    /**
     * Assigned only by a reply whose responseConfig is 1; loadSavedSettings scans it for the
     * save-mode entry.
     */
    List<DevSettings> listDevSet;
    /**
     * The device whose options are edited: read from the local database for the current user, or
     * taken from GlobalVars when that lookup throws.
     */
    Device dev;
    Button btnCommMethodChange;
    private TextView txt1;
    private TextView txt2;
    private TextView txt3;
    private TextView txt4;
    private RadioGroup radioPosition;
    private RadioGroup radioOutput;
    private RadioGroup radioEmergency;
    private RadioGroup radioOther;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * True means save mode, with all four categories forced to SMS and the form locked; the same
     * value is mirrored in shared preferences under userPrf + "savemode".
     */
    private Boolean savemode;
    private String imei;
    private Button btn_info_Pas3;
    /**
     * Status code from the last web reply; 1 means success, and any other value is turned into an
     * error string by wS.getErrorMessage.
     */
    int responseConfig = 0;
    WebService wS = new WebService();

    /**
     * Credentials copied from GlobalVars in onCreate; userPrf also serves as the per-user prefix
     * of the savemode preference key.
     */
    String userPrf = "";
    String passwordPrf = "";

    /**
     * Index 0 is the NORMAL button and index 1 the SAVE button; onClick colours them by index,
     * which works because their click listener is registered in the same method that fills this
     * list.
     */
    private List<Button> buttonList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_commethod);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Private preferences file that keeps the per-user savemode flag between runs; the editor
        // is created once and reused by every write below.
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        btnCommMethodChange = (Button) this.findViewById(R.id.btnCommMethodChange);

        radioPosition = (RadioGroup) this.findViewById(R.id.radioPosition);
        radioOutput = (RadioGroup) this.findViewById(R.id.radioOutput);
        radioEmergency = (RadioGroup) this.findViewById(R.id.radioEmergency);
        radioOther = (RadioGroup) this.findViewById(R.id.radioOther);

        txt1 = (TextView) findViewById(R.id.txtColSettingsPosition);
        txt2 = (TextView) findViewById(R.id.txtColSettingsOutput);
        txt3 = (TextView) findViewById(R.id.txtColSettingsEmergency);
        txt4 = (TextView) findViewById(R.id.txtColSettingsOther);

        TableRow row0 = (TableRow) findViewById(R.id.tableRow0);
        TableRow row1 = (TableRow) findViewById(R.id.tableRow1);
        TableRow row2 = (TableRow) findViewById(R.id.tableRow2);
        TableRow row3 = (TableRow) findViewById(R.id.tableRow3);
        TableRow row4 = (TableRow) findViewById(R.id.tableRow4);

        btn_info_Pas3 = (Button) this.findViewById(R.id.btn_info_Pas3);

        rlCom = (TableLayout) findViewById(R.id.tableLayout0);

        // The rows found above are already children of rlCom, so they are removed first; adding a
        // view that still has a parent throws IllegalStateException. Re-adding them fixes the
        // table to exactly rows 0 to 4 in that order.
        rlCom.removeAllViews();
        rlCom.addView(row0);
        rlCom.addView(row1);
        rlCom.addView(row2);
        rlCom.addView(row3);
        rlCom.addView(row4);

        // The default of true means that, with no stored flag, the screen starts out assuming save
        // mode until a successful web reply overrides it through loadSavedSettings.
        userPrf = GlobalVars.getUserDB();
        savemode = sharedpreferences.getBoolean(userPrf + "savemode", true);

        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        // Only GlobalVars.Shared == 1 sends isTest false. The call returns at once and its result
        // arrives later in onSuccess, so the radio groups below are always filled from the local
        // database before the server's save-mode flag is applied.
        if (GlobalVars.Shared == 1)
            this.invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, false, "1");
        else
            this.invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, true, "1");

        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        SQLiteDatabase db = usdbh.getWritableDatabase();

        userPrf = GlobalVars.getUserDB();

        // Any exception from the database lookup falls back to the device kept in GlobalVars, so
        // dev is set before its fields are read below.
        try {
            dev = usdbh.ReturnDevice(db, userPrf);
        } catch (Exception e) {
            dev = GlobalVars.getdev();
        }

        // comM is kept for sending commands later, while comMeth is read with the same device
        // values only to seed the radio groups.
        comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());

        CommMethod comMeth = usdbh.ReturnCommMethodOpts(db, dev.getcomType(), dev.getDeviceTypeId());
        db.close();

        // A stored value of 1 selects SMS and any other value selects GPRS; the change button
        // writes 1 for SMS and 2 for GPRS, so a row saved as (2,1,1,1) comes back as GPRS, SMS,
        // SMS, SMS.
        if (comMeth.positionRequest == 1) {
            radioPosition.check(R.id.radioPositionSMS);
        } else {
            radioPosition.check(R.id.radioPositionGPRS);
        }
        if (comMeth.digitalOutputs == 1) {
            radioOutput.check(R.id.radioOutputSMS);
        } else {
            radioOutput.check(R.id.radioOutputGPRS);
        }
        if (comMeth.emergencyTrack == 1) {
            radioEmergency.check(R.id.radioEmergencySMS);
        } else {
            radioEmergency.check(R.id.radioEmergencyGPRS);
        }
        if (comMeth.otherConfigs == 1) {
            radioOther.check(R.id.radioOtherSMS);
        } else {
            radioOther.check(R.id.radioOtherGPRS);
        }

        // The info button only shows an explanatory dialog and changes no state.
        btn_info_Pas3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showAlert(R.string.manageCommMethod, R.string.infomanage);
            }
        });

        // Saves the per-category choices without sending anything to the device.
        btnCommMethodChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                {

                    Log.i("INFO", "btnCommMethodChange click ");

                    int i1;
                    int i2;
                    int i3;
                    int i4;

                    // Each group maps to 2 when its GPRS button is checked and to 1 otherwise,
                    // which includes a group with no selection, where getCheckedRadioButtonId
                    // returns -1. For example, GPRS for position and SMS elsewhere gives
                    // (2,1,1,1).
                    if (radioPosition.getCheckedRadioButtonId() == R.id.radioPositionGPRS) {
                        i1 = 2;
                    } else {
                        i1 = 1;
                    }
                    if (radioOutput.getCheckedRadioButtonId() == R.id.radioOutputGPRS) {
                        i2 = 2;
                    } else {
                        i2 = 1;
                    }
                    if (radioEmergency.getCheckedRadioButtonId() == R.id.radioEmergencyGPRS) {
                        i3 = 2;
                    } else {
                        i3 = 1;
                    }
                    if (radioOther.getCheckedRadioButtonId() == R.id.radioOtherGPRS) {
                        i4 = 2;
                    } else {
                        i4 = 1;
                    }

                    // Built with dev.comType, the same value onCreate used to read the options, so
                    // the saved row matches what the radio groups were loaded from.
                    CommMethod newCom = new CommMethod(dev.comType, true, i1, i2, i3, i4);

                    // A new helper and database handle are opened on each click rather than
                    // reusing the ones from onCreate.
                    UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(ManageCommMethodActivity.this, "DBUsers", null, 1);

                    SQLiteDatabase db = usdbh.getWritableDatabase();

                    usdbh.UpdateCommMethodOpts(db, newCom);
                    db.close();

                    // Writes the current savemode again under the per-user key; commit writes
                    // synchronously, so the flag is stored before the confirmation is shown.
                    if (savemode) {
                        editor.putBoolean(userPrf + "savemode", true);
                    } else {
                        editor.putBoolean(userPrf + "savemode", false);
                    }

                    editor.commit(); // Ensure changes are saved...

                    showAlert(R.string.manageCommMethod, R.string.commMethodChangedOK);

                }
            }
        });
    }

    /**
     * Only the action GetAppAllDevSettings produces a URL, and every caller in this class passes
     * that action together with valuerule "1".
     */
    public void invokeConfigs(String action, String Uname, String Password, String Imei, boolean isTest, String valuerule) {

        Log.i("INFO", "dins invokeWS");

        String urlWS = null;

        // matches tests the whole string as a regular expression; this pattern has no special
        // characters, so only the exact text GetAppAllDevSettings is accepted.
        if (action.matches("GetAppAllDevSettings")) {
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            urlWS = wS.createDevSetURL(Uname, Password, Imei, valuerule, isTest, action);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The response handler is created on the UI thread, so AsyncHttpClient delivers onSuccess
        // and onFailure on that thread, which is what lets them show dialogs and touch views
        // directly.
        client.get(urlWS, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("INFO", "onSuccess");
                GlobalVars gv = (GlobalVars) getApplicationContext();
                // HTTP success does not mean the request was accepted: the body carries its own
                // code, and only 1 leads to parsing the settings.
                responseConfig = wS.getResponseConfig(response);

                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta");

                    listDevSet = wS.getListDevSettings(response);

                    // Must run after listDevSet is assigned, because loadSavedSettings iterates
                    // over it.
                    loadSavedSettings();

                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);

                    //Treure missatge d'error
                    int res = wS.getErrorMessage(responseConfig);

                    showAlert(R.string.Error, res);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

                // Reached when there is no connection and also for non-2xx HTTP statuses; the
                // settings are not loaded in that case, so the mode buttons never receive their
                // listeners.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Finds the save-mode flag in listDevSet, mirrors it into the field and shared preferences,
     * then applies it to the buttons. With no entry of type 77, val stays "0" and normal mode is
     * chosen.
     */
    public void loadSavedSettings() {
        String val = "0";

        // Setting type 77 holds the save mode flag
        for (int i = 0; i < listDevSet.size(); i++) {
            // The loop does not break, so if several entries have type 77 the last one wins.
            if (listDevSet.get(i).tipoConfiguracio == 77) {
                val = listDevSet.get(i).parametres;
            }
        }

        // Only the exact value 1 selects save mode; "2" or "0" select normal, and a non-numeric
        // parametres makes Integer.parseInt throw NumberFormatException.
        if (Integer.parseInt(val) == 1) {
            editor.putBoolean(userPrf + "savemode", true);
            editor.commit(); // Ensure changes are saved.

            // The field is set before initSegmentButtons runs, because that method chooses which
            // button to click from savemode.
            savemode = true;

        } else {
            editor.putBoolean(userPrf + "savemode", false);
            editor.commit(); // Ensure changes are saved.

            savemode = false;
        }

        initSegmentButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_commethod, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {

            case R.id.action_map: {
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            }
            case R.id.action_device: {

                // Concox devices open their own device table activity; every other device uses
                // DeviceTableActivity.
                if (GlobalVars.getConcox())
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this, DeviceTableActivity.class));
                return true;
            }
            case R.id.action_events: {
                // Uses the device held in GlobalVars rather than dev: comType 2 or 3 opens
                // HistoricalActivtiy and any other value opens EventsTableActivity, both with the
                // extra "events" set to true.
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
                    Intent secondIntent = new Intent(this, HistoricalActivtiy.class);
                    secondIntent.putExtra("events", true);
                    startActivity(secondIntent);
                } else {
                    Intent secondIntent = new Intent(this, EventsTableActivity.class);
                    secondIntent.putExtra("events", true);
                    startActivity(secondIntent);
                }
                return true;
            }
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
        }

        // Items not handled above, including the Up arrow enabled in onCreate, are passed on to
        // the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * tit and msg are string resource ids. The dialog cannot be dismissed with Back or an outside
     * touch, only with its OK button.
     */
    public void showAlert(int tit, int msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(tit);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart ManageCommMethodActivity");
        super.onRestart();

        // onRestart runs before onStart, so the counter has not yet been raised for this activity;
        // 0 means every activity counted by onStart and onStop was stopped, which is logged as a
        // return from the background.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }

    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop ManageCommMethodActivity");
        super.onStop();
        // Paired with the increment in onStart, so the global counter tracks how many of these
        // activities are currently started.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart ManageCommMethodActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);
    }

    /**
     * Wires the NORMAL and SAVE buttons to this activity's onClick and selects the one matching
     * savemode. callOnClick invokes onClick synchronously, and while isPVez is true that click
     * only restyles the form and clears the flag.
     */
    private void initSegmentButtons() {

        Button btnNORMAL = null;
        Button btnSAVE = null;

        buttonList = new ArrayList<Button>();
        btnNORMAL = (Button) findViewById(R.id.btnNORMAL);
        btnSAVE = (Button) findViewById(R.id.btnSAVE);

        btnNORMAL.setOnClickListener(this);
        btnSAVE.setOnClickListener(this);

        // The order matters: onClick treats index 0 as NORMAL and index 1 as SAVE when recolouring
        // them.
        buttonList.add(btnNORMAL);
        buttonList.add(btnSAVE);

        if (savemode)
            btnSAVE.callOnClick();
        else
            btnNORMAL.callOnClick();
    }

    /**
     * True means the next click on a mode button is consumed without saving or prompting. It
     * starts true for the programmatic click in initSegmentButtons and is set true again by the
     * cancel handlers before they reload the settings.
     */
    Boolean isPVez = true;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Normal mode unlocks all eight radio buttons, the four labels and the change button,
            // and highlights NORMAL.
            case R.id.btnNORMAL:

                RadioButton r1G = (RadioButton) findViewById(R.id.radioPositionGPRS);
                // The blue colour marks the selected segment and the light grey marks the other
                // one; SAVE swaps them.
                buttonList.get(0).setBackgroundColor(Color.parseColor("#0076ff"));
                buttonList.get(1).setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                r1G.setEnabled(true);

                RadioButton r2G = (RadioButton) findViewById(R.id.radioOutputGPRS);
                r2G.setEnabled(true);

                RadioButton r3G = (RadioButton) findViewById(R.id.radioEmergencyGPRS);
                r3G.setEnabled(true);

                RadioButton r4G = (RadioButton) findViewById(R.id.radioOtherGPRS);
                r4G.setEnabled(true);

                RadioButton r1S = (RadioButton) findViewById(R.id.radioPositionSMS);
                r1S.setEnabled(true);

                RadioButton r2S = (RadioButton) findViewById(R.id.radioOutputSMS);
                r2S.setEnabled(true);

                RadioButton r3S = (RadioButton) findViewById(R.id.radioEmergencySMS);
                r3S.setEnabled(true);

                RadioButton r4S = (RadioButton) findViewById(R.id.radioOtherSMS);
                r4S.setEnabled(true);

                savemode = false;

                // Normal mode asks getSaveModeCommand for argument 1, and SAVE asks for 2. textt
                // "0" here matches the "0" passed to Missatge by this branch's send dialog.
                msgt = ATLProtocol.getSaveModeCommand(1);
                // 20 is also the last argument passed to Missatge below, and onActivityResult
                // hands Jsont back to Missatgeria.
                Jsont = 20;
                issOnt = "";
                textt = "0";
                isOnt = true;

                btnCommMethodChange.setEnabled(true);
                btnCommMethodChange.setTextColor(Color.parseColor("#0076ff"));

                txt1.setTextColor(Color.BLACK);
                txt2.setTextColor(Color.BLACK);
                txt3.setTextColor(Color.BLACK);
                txt4.setTextColor(Color.BLACK);

                // The programmatic click from initSegmentButtons stops here, so loading the screen
                // never saves options or prompts to send a command.
                if (isPVez) {
                    isPVez = false;
                } else {

                    Log.i("INFO", "btnCommMethodChange click ");

                    int i1;
                    int i2;
                    int i3;
                    int i4;

                    // Same mapping as the change button: 2 for a checked GPRS button and 1 for
                    // anything else.
                    if (radioPosition.getCheckedRadioButtonId() == R.id.radioPositionGPRS) {
                        i1 = 2;
                    } else {
                        i1 = 1;
                    }
                    if (radioOutput.getCheckedRadioButtonId() == R.id.radioOutputGPRS) {
                        i2 = 2;
                    } else {
                        i2 = 1;
                    }
                    if (radioEmergency.getCheckedRadioButtonId() == R.id.radioEmergencyGPRS) {
                        i3 = 2;
                    } else {
                        i3 = 1;
                    }
                    if (radioOther.getCheckedRadioButtonId() == R.id.radioOtherGPRS) {
                        i4 = 2;
                    } else {
                        i4 = 1;
                    }

                    CommMethod newCom = new CommMethod(dev.comType, true, i1, i2, i3, i4);

                    UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(ManageCommMethodActivity.this, "DBUsers", null, 1);

                    SQLiteDatabase db = usdbh.getWritableDatabase();

                    usdbh.UpdateCommMethodOpts(db, newCom);
                    db.close();

                    // savemode was set to false a few lines above, so this branch always stores
                    // false.
                    if (savemode) {
                        editor.putBoolean(userPrf + "savemode", true);
                    } else {
                        editor.putBoolean(userPrf + "savemode", false);
                    }

                    editor.commit(); // Ensure changes are saved...

                    // Two-step confirmation: OK opens a second dialog that asks for the channel,
                    // and Cancel reloads the screen. The local options and preference have already
                    // been written at this point.
                    AlertDialog.Builder adb1;

                    adb1 = new AlertDialog.Builder(this);
                    adb1.setTitle(R.string.information);
                    adb1.setMessage(R.string.commmodemessage);

                    adb1.setCancelable(false);
                    adb1.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    AlertDialog.Builder adb1;
                                    adb1 = new AlertDialog.Builder(ManageCommMethodActivity.this);
                                    adb1.setTitle(R.string.information);
                                    adb1.setMessage(R.string.canalEnviar);

                                    adb1.setPositiveButton(R.string.commSMS,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // The SMS button passes 23 and the GPRS button
                                                    // passes 24 as the third argument; a return value of
                                                    // 2 is reported to the user as a failed connection.
                                                    if (Missatgeria.Missatge(comM, msgt, 23, dev.msisdn, ManageCommMethodActivity.this, userPrf, passwordPrf, dev.imei, "", "0", true, 20) == 2) {
                                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                                    }
                                                }
                                            });//positive
                                    adb1.setNegativeButton(R.string.commGPRS,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    if (Missatgeria.Missatge(comM, msgt, 24, dev.msisdn, ManageCommMethodActivity.this, userPrf, passwordPrf, dev.imei, "", "0", true, 20) == 2) {
                                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                                    }
                                                }
                                            });//negative
                                    adb1.create().show();
                                }
                            });
                    // Cancelling sets isPVez back to true and repeats onCreate's loading. When the
                    // new web reply arrives, its programmatic click is consumed by the flag and
                    // the mode buttons take the server's setting again.
                    adb1.setNegativeButton(R.string.cancelar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    isPVez = true;

                                    TableRow row0 = (TableRow) findViewById(R.id.tableRow0);
                                    TableRow row1 = (TableRow) findViewById(R.id.tableRow1);
                                    TableRow row2 = (TableRow) findViewById(R.id.tableRow2);
                                    TableRow row3 = (TableRow) findViewById(R.id.tableRow3);
                                    TableRow row4 = (TableRow) findViewById(R.id.tableRow4);

                                    // The rows are removed before being added back for the same
                                    // reason as in onCreate.
                                    rlCom.removeAllViews();
                                    rlCom.addView(row0);
                                    rlCom.addView(row1);
                                    rlCom.addView(row2);
                                    rlCom.addView(row3);
                                    rlCom.addView(row4);

                                    savemode = sharedpreferences.getBoolean(userPrf + "savemode", true);

                                    userPrf = GlobalVars.getUserDB();
                                    passwordPrf = GlobalVars.getPassDB();
                                    imei = GlobalVars.getImeiDB();

                                    if (GlobalVars.Shared == 1)
                                        invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, false, "1");
                                    else
                                        invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, true, "1");

                                    UsersSQLiteHelper usdbh =
                                            new UsersSQLiteHelper(ManageCommMethodActivity.this, "DBUsers", null, 1);

                                    SQLiteDatabase db = usdbh.getWritableDatabase();

                                    userPrf = GlobalVars.getUserDB();

                                    try {
                                        dev = usdbh.ReturnDevice(db, userPrf);
                                    } catch (Exception e) {
                                        dev = GlobalVars.getdev();
                                    }

                                    comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());

                                    CommMethod comMeth = usdbh.ReturnCommMethodOpts(db, dev.getcomType(), dev.getDeviceTypeId());

                                    if (comMeth.positionRequest == 1) {
                                        radioPosition.check(R.id.radioPositionSMS);
                                    } else {
                                        radioPosition.check(R.id.radioPositionGPRS);
                                    }
                                    if (comMeth.digitalOutputs == 1) {
                                        radioOutput.check(R.id.radioOutputSMS);
                                    } else {
                                        radioOutput.check(R.id.radioOutputGPRS);
                                    }
                                    if (comMeth.emergencyTrack == 1) {
                                        radioEmergency.check(R.id.radioEmergencySMS);
                                    } else {
                                        radioEmergency.check(R.id.radioEmergencyGPRS);
                                    }
                                    if (comMeth.otherConfigs == 1) {
                                        radioOther.check(R.id.radioOtherSMS);
                                    } else {
                                        radioOther.check(R.id.radioOtherGPRS);
                                    }

                                    db.close();
                                    return;
                                }
                            });
                    adb1.create().show();
                }

                // Ends onClick, so no code after the switch runs for this button.
                return;

            // Save mode checks SMS in all four groups before disabling them, so the options saved
            // below are always (1,1,1,1) whatever was selected before.
            case R.id.btnSAVE:

                RadioButton r1G1H = (RadioButton) findViewById(R.id.radioPositionGPRS);
                buttonList.get(0).setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                buttonList.get(1).setBackgroundColor(Color.parseColor("#0076ff"));

                radioPosition.check(R.id.radioPositionSMS);
                radioOutput.check(R.id.radioOutputSMS);
                radioEmergency.check(R.id.radioEmergencySMS);
                radioOther.check(R.id.radioOtherSMS);

                r1G1H.setEnabled(false);
                RadioButton r2G1H = (RadioButton) findViewById(R.id.radioOutputGPRS);
                r2G1H.setEnabled(false);

                RadioButton r3G1H = (RadioButton) findViewById(R.id.radioEmergencyGPRS);
                r3G1H.setEnabled(false);

                RadioButton r4G1H = (RadioButton) findViewById(R.id.radioOtherGPRS);
                r4G1H.setEnabled(false);

                RadioButton r1S1H = (RadioButton) findViewById(R.id.radioPositionSMS);
                r1S1H.setEnabled(false);

                RadioButton r2S1H = (RadioButton) findViewById(R.id.radioOutputSMS);
                r2S1H.setEnabled(false);

                RadioButton r3S1H = (RadioButton) findViewById(R.id.radioEmergencySMS);
                r3S1H.setEnabled(false);

                RadioButton r4S1H = (RadioButton) findViewById(R.id.radioOtherSMS);
                r4S1H.setEnabled(false);

                txt1.setTextColor(Color.GRAY);
                txt2.setTextColor(Color.GRAY);
                txt3.setTextColor(Color.GRAY);
                txt4.setTextColor(Color.GRAY);

                // With the change button disabled, per-category choices cannot be saved while in
                // save mode; only the NORMAL button can unlock them again.
                btnCommMethodChange.setEnabled(false);
                btnCommMethodChange.setTextColor(Color.GRAY);

                savemode = true;

                // Argument 2 selects the save-mode command; textt "1" matches the "1" passed to
                // Missatge in this branch's send dialog and mirrors the server's type 77 value for
                // save mode.
                msgt = ATLProtocol.getSaveModeCommand(2);
                Jsont = 20;
                issOnt = "";
                textt = "1";
                isOnt = true;

                // As with NORMAL, the programmatic click from initSegmentButtons only restyles the
                // form and clears the flag.
                if (isPVez) {
                    isPVez = false;
                } else {

                    Log.i("INFO", "btnCommMethodChange click ");

                    int i1;
                    int i2;
                    int i3;
                    int i4;

                    // Every group was just checked to SMS, so each of i1 to i4 comes out as 1
                    // here.
                    if (radioPosition.getCheckedRadioButtonId() == R.id.radioPositionGPRS) {
                        i1 = 2;
                    } else {
                        i1 = 1;
                    }
                    if (radioOutput.getCheckedRadioButtonId() == R.id.radioOutputGPRS) {
                        i2 = 2;
                    } else {
                        i2 = 1;
                    }
                    if (radioEmergency.getCheckedRadioButtonId() == R.id.radioEmergencyGPRS) {
                        i3 = 2;
                    } else {
                        i3 = 1;
                    }
                    if (radioOther.getCheckedRadioButtonId() == R.id.radioOtherGPRS) {
                        i4 = 2;
                    } else {
                        i4 = 1;
                    }

                    CommMethod newCom = new CommMethod(dev.comType, true, i1, i2, i3, i4);

                    UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(ManageCommMethodActivity.this, "DBUsers", null, 1);

                    SQLiteDatabase db = usdbh.getWritableDatabase();

                    usdbh.UpdateCommMethodOpts(db, newCom);
                    db.close();

                    // savemode was set to true just above, so this branch always stores true.
                    if (savemode) {
                        editor.putBoolean(userPrf + "savemode", true);
                    } else {
                        editor.putBoolean(userPrf + "savemode", false);
                    }

                    editor.commit(); // Ensure changes are saved...

                    AlertDialog.Builder adb1;

                    adb1 = new AlertDialog.Builder(this);
                    adb1.setTitle(R.string.information);
                    adb1.setMessage(R.string.commmodemessage);
                    adb1.setCancelable(false);
                    adb1.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    AlertDialog.Builder adb1;
                                    adb1 = new AlertDialog.Builder(ManageCommMethodActivity.this);
                                    adb1.setTitle(R.string.information);
                                    adb1.setMessage(R.string.canalEnviar);

                                    adb1.setPositiveButton(R.string.commSMS,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Same channel codes as the NORMAL branch, 23 for
                                                    // SMS and 24 for GPRS, but with the flag "1" for
                                                    // save mode.
                                                    if (Missatgeria.Missatge(comM, msgt, 23, dev.msisdn, ManageCommMethodActivity.this, userPrf, passwordPrf, dev.imei, "", "1", true, 20) == 2) {
                                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                                    }
                                                }
                                            });//positive
                                    adb1.setNegativeButton(R.string.commGPRS,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    if (Missatgeria.Missatge(comM, msgt, 24, dev.msisdn, ManageCommMethodActivity.this, userPrf, passwordPrf, dev.imei, "", "1", true, 20) == 2) {
                                                        showAlert(R.string.Error, R.string.NoconexionSet);
                                                    }
                                                }
                                            });//negative
                                    adb1.create().show();
                                }
                            });
                    // Same reload as the NORMAL branch's cancel handler; the server's reply
                    // decides which mode button ends up selected.
                    adb1.setNegativeButton(R.string.cancelar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    isPVez = true;

                                    TableRow row0 = (TableRow) findViewById(R.id.tableRow0);
                                    TableRow row1 = (TableRow) findViewById(R.id.tableRow1);
                                    TableRow row2 = (TableRow) findViewById(R.id.tableRow2);
                                    TableRow row3 = (TableRow) findViewById(R.id.tableRow3);
                                    TableRow row4 = (TableRow) findViewById(R.id.tableRow4);

                                    rlCom.removeAllViews();
                                    rlCom.addView(row0);
                                    rlCom.addView(row1);
                                    rlCom.addView(row2);
                                    rlCom.addView(row3);
                                    rlCom.addView(row4);

                                    savemode = sharedpreferences.getBoolean(userPrf + "savemode", true);

                                    userPrf = GlobalVars.getUserDB();
                                    passwordPrf = GlobalVars.getPassDB();
                                    imei = GlobalVars.getImeiDB();

                                    if (GlobalVars.Shared == 1)
                                        invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, false, "1");
                                    else
                                        invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei, true, "1");

                                    UsersSQLiteHelper usdbh =
                                            new UsersSQLiteHelper(ManageCommMethodActivity.this, "DBUsers", null, 1);

                                    SQLiteDatabase db = usdbh.getWritableDatabase();

                                    userPrf = GlobalVars.getUserDB();

                                    try {
                                        dev = usdbh.ReturnDevice(db, userPrf);
                                    } catch (Exception e) {
                                        dev = GlobalVars.getdev();
                                    }

                                    comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());

                                    CommMethod comMeth = usdbh.ReturnCommMethodOpts(db, dev.getcomType(), dev.getDeviceTypeId());

                                    if (comMeth.positionRequest == 1) {
                                        radioPosition.check(R.id.radioPositionSMS);
                                    } else {
                                        radioPosition.check(R.id.radioPositionGPRS);
                                    }
                                    if (comMeth.digitalOutputs == 1) {
                                        radioOutput.check(R.id.radioOutputSMS);
                                    } else {
                                        radioOutput.check(R.id.radioOutputGPRS);
                                    }
                                    if (comMeth.emergencyTrack == 1) {
                                        radioEmergency.check(R.id.radioEmergencySMS);
                                    } else {
                                        radioEmergency.check(R.id.radioEmergencyGPRS);
                                    }
                                    if (comMeth.otherConfigs == 1) {
                                        radioOther.check(R.id.radioOtherSMS);
                                    } else {
                                        radioOther.check(R.id.radioOtherGPRS);
                                    }

                                    db.close();
                                    return;
                                }
                            });
                    adb1.create().show();
                }

                return;

            // Clicks from any other view that uses this activity as its listener are ignored.
            default:
                return;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 100 is handled, and resultCode and data are not inspected. The message
        // parameters are the ones the last NORMAL or SAVE click stored in the fields.
        switch (requestCode) {
            case 100: {
                Missatgeria.processSMSresponse(true, this, Jsont);
                // Runs after processSMSresponse and sends the web service the same command text
                // and flags that were used when the command was sent.
                Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, this, issOnt, textt, isOnt, Jsont);
            }
            break;
        }
    }
}
