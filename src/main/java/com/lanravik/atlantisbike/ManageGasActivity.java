/*
 * Lets the user view and change a device's fuel consumption, fuel price, currency and unit, kept
 * on a web service as setting type 72. onCreate wires the views and starts an asynchronous GET of
 * all device settings. On success, loadSavedSettings fills the fields from the pipe-separated
 * parameter string. The save button validates the input and builds the string
 * "consumption|price|ISO currency|unit position". CreaJson wraps it in JSON and invokeSetDev sends
 * it with a PUT, and the same string is stored in shared preferences. The spinner listeners keep
 * isoCurrency, currencyValue and mesurementValue current for both the cost title and the payload.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public class ManageGasActivity extends AppCompatActivity {

    /**
     * Validation messages label editText1 "L/100Km" and editText2 "Eur/L".
     */
    EditText editText1;
    EditText editText2;

    SharedPreferences sharedpreferences;
    TextView tvCostTitle;
    TextView tvConsumeTitle;
    Button btnChange;

    Spinner spinnerCurrency;
    Spinner spinnerUnit;

    WebService wS;
    /**
     * Sent as TipoConfiguracion in every save. loadSavedSettings only reads entries of type 72 and
     * writes that same value back here.
     */
    private int tipoConfiguracion = 72;
    /**
     * Both hold web service result codes. 1 means success, and any other code is mapped to a
     * string resource through getErrorMessage.
     */
    private int responseChange = 0;
    private int responseConfig = 0;
    private String imei;
    private String passwordPrf;
    private String userPrf;

    List<DevSettings> listDevSet;

    /**
     * Both dates come from the launching intent and are only used to rebuild the historical screen
     * when the home button is pressed.
     */
    String dateChoosed  ="";
    String endDate      = "";
    /**
     * These defaults match position 0 of both spinners, so the title and payload are consistent
     * before the user picks anything.
     */
    String isoCurrency  = "EUR";
    String currencyValue   = "€";
    String mesurementValue = "L";

    /**
     * The WebService instance is created here so it is ready before onCreate builds the first
     * request URL.
     */
    public ManageGasActivity() {

        this.wS = new WebService();
    }


    //Crear
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_gas);

        Bundle extras = getIntent().getExtras();
        btnChange = findViewById(R.id.btnSaveConfigs);

        editText1 = findViewById(R.id.editText1);
        editText1.addTextChangedListener(new EditDecimal(editText1,2));

        editText2 = findViewById(R.id.editText2);
        editText2.addTextChangedListener(new EditDecimal(editText2,3));

        sharedpreferences = getSharedPreferences("MyPreferencesBIKE",
                Context.MODE_PRIVATE);

        userPrf = GlobalVars.getUserDB();
        passwordPrf=GlobalVars.getPassDB();
        imei=GlobalVars.getImeiDB();

        // getExtras() returns null when the launching intent carried no extras, so this activity
        // must be started with dateChoosed and endDate.
        dateChoosed = extras.getString("dateChoosed");
        endDate = extras.getString("endDate");

        spinnerCurrency = (Spinner) findViewById(R.id.spinnerCurrency);
        spinnerUnit = (Spinner) findViewById(R.id.spinnerUnit);

        // The item order matters. Currency positions 0, 1 and 2 map to EUR, USD and GBP in the
        // listener and in loadSavedSettings, and the unit position is sent as a number in the
        // payload.
        String[] itemsCurrency = new String[]{"€", "$", "£"};
        String[] itemsUnit = new String[]{"L/100Kms", "mpg"};

        tvCostTitle = findViewById(R.id.tvCostFuel);
        tvConsumeTitle = findViewById(R.id.tvConsumeFuel);

        ArrayAdapter<String> adapterCurrency = new ArrayAdapter<String>(this, R.layout.spinner_item, itemsCurrency);
        adapterCurrency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCurrency.setAdapter(adapterCurrency);

        ArrayAdapter<String> adapterUnit = new ArrayAdapter<String>(this, R.layout.spinner_item, itemsUnit);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(adapterUnit);

        // The two calls differ only in the shared flag: Shared == 1 requests with false, anything
        // else with true. The request is asynchronous, so the fields fill in only when the
        // response arrives.
        if (GlobalVars.Shared == 1) {
            invokeConfigs("GetAppAllDevSettings", userPrf,
                    passwordPrf, imei, false,"1");
        } else {
            invokeConfigs("GetAppAllDevSettings", userPrf,
                    passwordPrf, imei, true,"1");
        }

        btnChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isDataCorrect shows its own alert on failure, so an invalid input simply ends
                // the click.
                if (isDataCorrect()) {
                    String str1 = editText1.getText().toString();
                    String str2 = editText2.getText().toString();

                    // Dots become commas before sending, and loadSavedSettings turns commas back
                    // into dots for display. For example, "5.5" is sent as "5,5".
                    str1 = str1.replace(".", ",");
                    str2 = str2.replace(".", ",");

                    if (isOnline()) {
                        // With consumption 5.5, price 1.65, euro and L/100Kms, this sends
                        // "5,5|1,65|EUR|0". The same string is saved locally right after the PUT
                        // is started, without waiting for the server's answer.
                        CreaJson(str1 + "|" + str2 + "|" + isoCurrency + "|" + spinnerUnit.getSelectedItemPosition());
                        savePreferences("currentDevice_gasCost", str1 + "|" + str2 + "|" + isoCurrency + "|" + spinnerUnit.getSelectedItemPosition());
                    } else {
                        showAlert(R.string.Error, getString(R.string.Noconexion));
                    }
                }
            }

        });

        spinnerCurrency.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                // Positions follow itemsCurrency. Any other position keeps the previous currency
                // values.
                if (position == 0) {
                    isoCurrency = "EUR";
                    currencyValue = "€";
                } else if (position == 1) {
                    isoCurrency = "USD";
                    currencyValue = "$";
                } else if (position == 2) {
                    isoCurrency = "GBP";
                    currencyValue = "£";
                }

                // The title combines both spinners, for example "(€ / L)" by default. The unit
                // listener rebuilds it the same way.
                tvCostTitle.setText(getString(R.string.cost) + " (" + currencyValue + " / " + mesurementValue + ")");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinnerUnit.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                // Position 0 (L/100Kms) shows "L" and position 1 (mpg) shows "G". This only
                // affects the title, since the payload carries the position index.
                if (position == 0) {
                    mesurementValue = "L";
                } else if (position == 1) {
                    mesurementValue = "G";
                }

                tvCostTitle.setText(getString(R.string.cost) + " (" + currencyValue + " / " + mesurementValue + ")");

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns true only when there is an active network that reports itself connected.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Checks, in order, comma count, emptiness and length of both fields, and stops at the first
     * failure after showing an alert.
     */
    private boolean isDataCorrect() {

        String str1 = editText1.getText().toString();
        String str2 = editText2.getText().toString();

        // Counts commas by comparing lengths. For "1,2,3", the length is 5 and the length without
        // commas is 3, so the count is 2 and the input is rejected.
        int countStr1 = str1.length()-str1.replace(",","").length();
        int countStr2 = str2.length()-str2.replace(",","").length();

        if (countStr1 > 1 || countStr2 > 1){
            showAlert(R.string.Error,getString(R.string.formatErrorC));
            return false;
        }
        else {
            // Lengths are measured after trim, so a field of only spaces counts as empty. More
            // than 20 characters is rejected.
            if (editText1.getText().toString().trim().length() == 0) {
                showAlert(R.string.Error, String.format(getString(R.string.fieldCannotBeEmpty), "L/100Km"));
                return false;
            } else if (editText1.getText().toString().trim().length() > 20) {
                showAlert(R.string.Error, String.format(getString(R.string.fieldCannotBeTooLarge), "L/100Km"));
                return false;
            }
            if (editText2.getText().toString().trim().length() == 0) {
                showAlert(R.string.Error, String.format(getString(R.string.fieldCannotBeEmpty), "Eur/L"));
                return false;
            } else if (editText2.getText().toString().trim().length() > 20) {
                showAlert(R.string.Error, String.format(getString(R.string.fieldCannotBeTooLarge), "Eur/L"));
                return false;
            }
        }
            return true;
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intentAux;
        switch (item.getItemId()) {
            case R.id.action_map:
                intentAux= new Intent(this, RouteMapActivity.class);
                startActivity(intentAux);
                break;
            case R.id.action_device:
                // Concox devices open their own table. The break inside the if stops it from also
                // opening the default table.
                if(GlobalVars.getConcox()) {
                    intentAux = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intentAux);
                    break;
                }
                intentAux = new Intent(this, DeviceTableActivity.class);
                startActivity(intentAux);
                break;
            case R.id.action_events:

                // Devices with comType 2 or 3 see events on the historical screen. All others use
                // the events table, and both get the "events" flag.
                if(GlobalVars.getdev().getcomType()==2 || GlobalVars.getdev().getcomType()==3) {

                    intentAux= new Intent(this, HistoricalActivtiy.class);
                    intentAux.putExtra("events", true);
                    startActivity(intentAux);
                }
                else {
                    intentAux = new Intent(this, EventsTableActivity.class);
                    intentAux.putExtra("events", true);
                    startActivity(intentAux);
                }
                break;
            case R.id.action_settings:
                intentAux= new Intent(this, SettingsActivity.class);
                startActivity(intentAux);
                break;
            case android.R.id.home:
                // Returns to tab "2" of the historical screen with the same date range this
                // activity received, so the caller's view is restored.
                intentAux = new Intent(this, HistoricalActivtiy.class);
                intentAux.putExtra("events", true);
                intentAux.putExtra("initialTab", "2");
                intentAux.putExtra("initialDate", dateChoosed);
                intentAux.putExtra("endDate", endDate);
                startActivity(intentAux);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * Non-cancelable dialog whose only OK button dismisses it. Used for validation, connectivity
     * and service errors.
     */
    public void showAlert(int titleId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the same dialog as showAlert and is used to confirm a successful save.
     */
    public void showAlertSaved(int titleId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds
     * {"user","password","imei","dSettings":[{"TipoConfiguracion","Activo":true,"Parameters":one}]}
     * and hands it to invokeSetDev. If put throws JSONException, the error is logged and nothing
     * is sent.
     */
    public void CreaJson(String one) {

        try {

            JSONObject req_obj = new JSONObject();
            req_obj.put("user", userPrf);
            req_obj.put("password", passwordPrf);
            req_obj.put("imei", imei);

            JSONArray dSettings_obj = new JSONArray();

            JSONObject dev = new JSONObject();
            dev.put("TipoConfiguracion", tipoConfiguracion);
            dev.put("Activo", true);
            dev.put("Parameters", one);

            dSettings_obj.put(dev);

            req_obj.put("dSettings", dSettings_obj);


            invokeSetDev("SetAppDevSettings", req_obj);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("catch", e.toString());
        }

    }

    public void savePreferences(String option, String value) {

        // Uses the same preference file as onCreate. commit writes synchronously, and its boolean
        // result is not checked.
        SharedPreferences settings = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(option, value);
        Log.i("INFO",option + ": " + value);
        editor.commit();
    }

    //Invoquem al WS amb el mètode passat per paràmetre
    public void invokeConfigs(final String value, String user,
                              String password, String imei,boolean shared, String settingTipus) {
        // A URL is only built when value is "GetAppAllDevSettings". settingTipus and shared are
        // passed straight to the URL builder.
        String url = null;
        AsyncHttpClient client = null;

        try {

            Log.i("INFO", "dins invokeWS");

            // String.matches requires the whole string to match the pattern, so only this exact
            // method name qualifies.
            if (value.matches("GetAppAllDevSettings")) {
                Log.i("INFO","SI ES GetAppAllDevSettings");
                url = wS.createDevSetURL(user, password, imei,settingTipus, shared,value);
            }

            client = new AsyncHttpClient();
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String responseString) {
                    Log.i("INFO", "onSuccess");
                    GlobalVars globalVariable = (GlobalVars) getApplicationContext();
                    // The result code is parsed from the body first, and the settings list is only
                    // read when the code is 1.
                    responseConfig = wS.getResponseConfig(responseString);
                    //Comprovem el responseWS de la resposta
                    if (responseConfig == 1) {
                        Log.i("INFO", "Resposta" + responseString);
                        listDevSet = wS.getListDevSettings(responseString);
                        // Must run after listDevSet is assigned, because it iterates that list.
                        loadSavedSettings();

                    } else {
                        Log.i("INFO", "getListDevices incorrecte");
                        Log.i("INFO", "responseWS:" + responseConfig);
                        int error = wS.getErrorMessage(responseConfig);
                        showAlert(R.string.Error, getString(error));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    // Any HTTP failure shows the same generic no-connection message, whatever the
                    // status code.
                    showAlert(R.string.Error, getString(R.string.NoconexionIn));
                }
            });
        } catch (Exception e) {
            Log.i("catch configs", e.toString());
        }

    }

//Metodo para invocar al SetDev para Consumo gasolina
    public void invokeSetDev(final String value, JSONObject dev_obj) {
        String url = null;
        StringEntity entity = null;
        AsyncHttpClient client = null;
        try {
            // The request body is the JSON text encoded as UTF-8.
            entity = new StringEntity(dev_obj.toString(), "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.i("catch", e1.toString());
        }


        if (value.matches("SetAppDevSettings")) {
            Log.i("INFO", "SI ES SetAppDevSettings");
            // The URL is built from the method name only. The credentials travel in the JSON body
            // that CreaJson built.
            url = wS.createChangeVehicleProfileURL(value);

        }
        client = new AsyncHttpClient();
        // Sends a PUT with content type application/json and the activity as context. The handler
        // runs when the response arrives.
        client.put(this, url, entity, "application/json",
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        // called when response HTTP status is "200 OK"
                        Log.i("INFO", "onSuccess");
                        // The save result is read with getResponseLogin, and 1 shows the saved
                        // confirmation.
                        responseChange = wS.getResponseLogin(responseString);
                        if (responseChange == 1) {
                            Log.i("INFO", "onSuccess");
                            showAlertSaved(R.string.consumeSaved, getString(R.string.savedCorrectly));

                        } else {
                            Log.i("INFO", "responseLogin:" + responseChange);
                            // error is a string resource id, passed to setMessage(int). Unlike
                            // showAlert, this dialog is left cancelable.
                            int error = wS.getErrorMessage(responseChange);

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ManageGasActivity.this);
                            builder.setTitle(R.string.Error);
                            builder.setMessage(error);
                            builder.setPositiveButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // called when response HTTP status is "4XX" (eg.
                        // 401, 403, 404)
                        showAlert(R.string.Error, getString(R.string.NoconexionIn));
                    }

                });
    }


    /**
     * Scans listDevSet for type 72 and splits its Parameters on "|" into consumption, price, ISO
     * currency and unit position. For example, "5,5|1,65|USD|1" sets the fields to "5.5" and
     * "1.65", selects "$" and "mpg", and sets the title to "($ / G)". Any exception, such as
     * missing tokens, a non-numeric unit or a null list, clears both fields.
     */
    public void loadSavedSettings(){

        try {
            String currencyStr = "";
            String mesurementStr = "";

            for (int i = 0; i < listDevSet.size(); i++) {
                if (listDevSet.get(i).tipoConfiguracio == 72) {

                    tipoConfiguracion = listDevSet.get(i).tipoConfiguracio;

                    //PASAR PARAMETROS A STRINGS PARA RECUPERAR LOS DATOS
                    String parametros = listDevSet.get(i).parametres;
                    // StringTokenizer skips empty tokens, so consecutive or leading "|" do not
                    // produce "" tokens and the later fields shift left.
                    StringTokenizer st = new StringTokenizer(parametros, "|");

                    String str1 = st.nextToken();
                    String str2 = st.nextToken();

                    if (listDevSet.get(i).parametres.length() == 0) {
                        editText1.setText("");
                        editText2.setText("");

                    } else {
                        if (str1 != "") {
                            // Reverses the dot-to-comma conversion done before saving, so the edit
                            // fields show dots.
                            str1 = str1.replace(",", ".");
                            editText1.setText(str1);
                        }

                        if (str2 != "") {
                            str2 = str2.replace(",", ".");
                            editText2.setText(str2);
                        }

                        String str3 = st.nextToken();
                        String str4 = st.nextToken();

                        if (str3 != "") {

                            // An unrecognised ISO code leaves the spinner and currencyStr
                            // unchanged.
                            if (str3.equals("EUR")) {
                                currencyStr = "€";
                                spinnerCurrency.setSelection(0);
                            } else if (str3.equals("USD")) {
                                currencyStr = "$";
                                spinnerCurrency.setSelection(1);
                            } else if (str3.equals("GBP")) {
                                currencyStr = "£";
                                spinnerCurrency.setSelection(2);
                            }
                        }
                        if (str4 != "") {
                            // Changing the selection makes the spinner call its listener. That
                            // listener updates the shared currency and unit fields, so a later
                            // save resends what was loaded.
                            spinnerUnit.setSelection(Integer.parseInt(str4));
                            if (str4.equals("0")) {
                                mesurementStr = "L";
                            } else if (str4.equals("1")) {
                                mesurementStr = "G";
                            }
                        }

                        // The title is only rewritten when both the currency and the unit were
                        // recognised.
                        if ((currencyStr != "") && (mesurementStr != "")) {
                            tvCostTitle.setText(getString(R.string.cost) + " (" + currencyStr + " / " + mesurementStr + ")");
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Clears the fields when the stored settings are missing or can't be parsed.
            editText1.setText("");
            editText2.setText("");
        }

    }
}
