/*
 * Lets the user replace the phone number (MSISDN) stored for the current device. On creation it
 * reads the user, password and IMEI from GlobalVars and sends a GetSimWithOptions request. The
 * reply fills a read-only field with the current number and a spinner with country prefixes.
 * Picking a spinner entry sets the prefix, and the change button validates the typed digits,
 * prepends that prefix and sends a ChangeMsisdn PUT. A number the server accepted is also saved
 * to the local users database on pause. onStart and onStop keep a shared count of started
 * activities in GlobalVars.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChangeDeviceMsisdnActivity extends AppCompatActivity {

    /**
     * Builds the request URLs and parses the text replies for both remote calls in this activity.
     */
    WebService wS = new WebService();

    /**
     * Status code from the SIM request: 1 means success; any other value is turned into a message
     * resource by getErrorMessage.
     */
    int responseSimOp = 0;
    /**
     * Its order matches the spinner items built in printListView, so a spinner position indexes
     * straight into this list.
     */
    List<Prefix> listPrefix = new ArrayList<Prefix>();
    /**
     * Set only after a successful SIM reply; printListView reads it, so it must not run before
     * that.
     */
    SimClass sim;

    String StateApn = "";
    /**
     * The full number the server last accepted; null until a change succeeds.
     */
    private String newMSISDN;
    /**
     * Stays empty until a spinner selection fires, so a change sent before then carries only the
     * typed digits.
     */
    String prefix= "";
    private Spinner spinnerPrefix;
    private EditText edtMSISDNPlaceHolder;
    private EditText edtNewMSISDN;


    String userPrf = "";
    String passwordPrf = "";
    String imei = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Button btnChange = (Button) findViewById(R.id.btnChange);

        edtMSISDNPlaceHolder = (EditText) findViewById(R.id.edtMSISDNPlaceHolder);
        edtNewMSISDN = (EditText) findViewById(R.id.edtNewMSISDN);

        spinnerPrefix = (Spinner) findViewById(R.id.spinnerPrefix);

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        // The current number is display only; the user types the replacement into edtNewMSISDN.
        edtMSISDNPlaceHolder.setEnabled(false);
        // The request is asynchronous, so the listeners below are attached before any reply
        // arrives and the spinner is empty until then.
        invokeWSimOp("GetSimWithOptions");

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDataCorrect()) {
                    // Example: prefix "+34" and typed "612345678" give "+34612345678", which is
                    // sent as the fourth parameter.
                    String newMSISDNFull = prefix + edtNewMSISDN.getText().toString().trim();
                    String[] params = {userPrf, passwordPrf, imei, newMSISDNFull};
                    invokeWS("ChangeMsisdn", params);
                }

            }
        });

        spinnerPrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs when printListView calls setSelection, so the preselected country sets
                // prefix without a user tap.
                StateApn = listPrefix.get(position).getiso2();
                prefix = listPrefix.get(position).getphone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Runs on the reply path after listPrefix and sim are set. It fills the spinner as "phone
     * name" strings and preselects the device's country.
     */
    public void printListView() {
        Log.i("INFO", "printListView");
        int i;

        List<String> spinnerArray = new ArrayList<String>();

        // Shows the number currently on record, taken from the SIM reply.
        edtMSISDNPlaceHolder.setText(sim != null ? sim.Msisdn : GlobalVars.getdev().msisdn);

        int j = listPrefix.size();

        for (i = 0; i < listPrefix.size(); i++) {
            spinnerArray.add(listPrefix.get(i).getphone() + " " + listPrefix.get(i).getnameState());
        }

        android.widget.ArrayAdapter<String> spinnerArrayAdapter = new android.widget.ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrefix.setAdapter(spinnerArrayAdapter);

        String valor = Locale.getDefault().getCountry();

        // Preselect the prefix matching the device's country
        for (i = 0; i < listPrefix.size(); i++) {
            if ((listPrefix.get(i).getiso2()).equals(valor)) {
                spinnerPrefix.setSelection(i);
            }
        }
        Log.i("INFO", "printListView");
    }

    public void invokeWSimOp(String op) {
        Log.i("INFO", "dins invokeWS");
        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;
        // The pattern has no regex metacharacters, so it matches only the exact operation name;
        // any other name leaves url null.
        if (op.matches("GetSimWithOptions")) {
            Log.i("INFO", "SI ES GetSimWithOptions");
            url = wS.createSimOpURL(op, userPrf, passwordPrf, imei);
        }

        client.get(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                Log.i("INFO", "onSuccess");
                // The status parser is shared with the events screen; only status 1 leads on to
                // parsing prefixes and SIM data.
                responseSimOp = wS.getResponseListEvents(arg2);
                if (responseSimOp == 1) {
                    listPrefix = wS.getPrefixData(arg2);
                    sim = wS.getSimData(arg2);
                    printListView();
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseSimOp);
                    int errMsg = wS.getErrorMessage(responseSimOp);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeDeviceMsisdnActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(errMsg);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }


            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2,
                                  Throwable arg3) {
                // Network or HTTP failure uses a different no-connection message than the change
                // request does.
                ChangeDeviceMsisdnActivity.this.showAlert(R.string.Error, R.string.NoconexionIn);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_device_msisdn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        Intent intent;
        switch (id) {

            case R.id.action_map:
                intent = new Intent(this, RouteMapActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_events:
                // Devices with communication type 2 or 3 open the historical screen; all others
                // open the events table, both flagged with "events".
                if (GlobalVars.getdev().getcomType() == 2
                        || GlobalVars.getdev().getcomType() == 3) {
                    intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }

                return true;
            case R.id.action_device:
                // The Concox flag chooses which device table screen opens.
                if (GlobalVars.getConcox()) {
                    intent = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, DeviceTableActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves only a number the server accepted, with its prefix, under currentDevice_MSISDN
        // for the current IMEI; typed digits that were not sent or not accepted are not stored.
        if (newMSISDN != null) {
            UsersSQLiteHelper usdbh =
                    new UsersSQLiteHelper(this, "DBUsers", null, 1);

            SQLiteDatabase db = usdbh.getWritableDatabase();

            usdbh.UpdateDetail(db, newMSISDN, "currentDevice_MSISDN", GlobalVars.getImeiDB());
            db.close();

        }
        super.onPause();
    }

    /**
     * Returns true only if the trimmed input is non-empty and everything after its first character
     * is numeric. The first character itself is never checked.
     */
    public boolean isDataCorrect() {
        String newMSISDNe = edtNewMSISDN.getText().toString().trim();
        String newMSISDNchecked = "";
        if (newMSISDNe.length() == 0) {
            showAlert(R.string.Error,
                    String.format(getString(R.string.fieldCannotBeEmpty),
                            getString(R.string.msisdn))
            );
            return false;
        } else {
            // Example: "0612345" becomes "612345", which passes the numeric check; a single
            // character such as "5" leaves "" and gets the format error.
            newMSISDNchecked = newMSISDNe.substring(1);
            if (newMSISDNchecked.length() == 0) {
                showAlert(R.string.Error, R.string.MSISDNFormatError);
                return false;
            } else {
                if (!Util.isNumeric(newMSISDNchecked)) {
                    showAlert(R.string.Error,
                            String.format(getString(R.string.fieldMustBeNumerical),
                                    getString(R.string.msisdn))
                    );
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Only "ChangeMsisdn" produces a URL here. params must hold user, password, IMEI and the full
     * number, in that order.
     */
    public void invokeWS(String operation, String... params) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;

        if (operation.matches("ChangeMsisdn")) {
            url = wS.createChangeMsisdnURL(params[0], params[1], params[2], params[3], operation);
        }


        client.put(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // A reply value of 1 means the server accepted the change; any other value is
                // mapped to an error message.
                int responseChangeMsisdn = wS.getResponseChangeMsisdn(responseString);
                if (responseChangeMsisdn == 1) {

                    // params[2] is the IMEI, so the local record updated is the one for the device
                    // that was changed.
                    newMSISDN = params[3];
                    savePreferences("currentDevice_MSISDN", params[3], params[2]);
                    showAlert(R.string.changeDeviceMSISDN, R.string.deviceMSISDNChangedOK);

                } else {
                    int errMsg = wS.getErrorMessage(responseChangeMsisdn);
                    showAlert(R.string.Error, errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] arg1, String responseString, Throwable error) {
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });
    }

    /**
     * Stores the value under the given key for the device with the given IMEI
     * in the local users database.
     */

    public void savePreferences(String key, String message, String imei) {
        // Opens the same local database, under the same name and version, that onPause uses.
        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        SQLiteDatabase db = usdbh.getWritableDatabase();

        usdbh.UpdateDetail(db, message, key, imei);
        db.close();

        Log.i("INFO", "onPause");
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back; only OK closes it.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }

    /**
     * Same as the int variant but takes a ready-made message, used for the formatted validation
     * messages.
     */
    public void showAlert(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onRestart() {

        Log.i("INFO", "onRestart ChangeDeviceMsisdnActivity");
        super.onRestart();
        // onRestart runs before onStart increments the counter. A count of 0 therefore means no
        // other activity is started, so the app is returning from the background.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop ChangeDeviceMsisdnActivity");
        super.onStop();
        // Undoes the increment from onStart, keeping the shared counter equal to the number of
        // started activities.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);

    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart ChangeDeviceMsisdnActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);

    }
}
