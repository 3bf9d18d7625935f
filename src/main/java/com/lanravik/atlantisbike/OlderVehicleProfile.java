/*
 * Collects an older vehicle's make, model, displacement, odometer, year, country and postal code,
 * and saves them to the web service as the profile of the user's device. On creation it starts
 * four requests: the device list, the country prefixes, the makes, and later the models for each
 * selected make. Their handlers fill the spinners, and the device handler also stores the device
 * and its communication options in the local database. Pressing next validates the form, builds
 * the JSON and PUTs it. On success the device fields must already be set, because the handler then
 * sends a register command through Missatgeria and moves on to the legal notice or the route map.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class OlderVehicleProfile extends AppCompatActivity {

    private EditText edtDeviceName;
    private EditText edtCilindrada;
    private EditText edtKms;
    private EditText edtAny;
    private Button btnNext;
    /**
     * Builds every request URL and parses every response; success is always signalled by a parsed
     * code of 1.
     */
    WebService wS = new WebService();
    private String userPrf;
    private String passwordPrf;
    String imei;
    private EditText edtDeviceNamePlaceHolder;
    String imeiPlaceHolder = null;
    private Spinner spinnerKilometros;
    private Spinner spinnerMarques;
    private Spinner spinnerModel;
    private EditText edtCodigoPostal;
    /**
     * Set by the make and model spinner listeners from the selected list entry, and sent as
     * IdMarca and IdModel; each stays 0 until its spinner fires.
     */
    int idMarca = 0;
    int idModel = 0;
    int idPrefix = 0;
    /**
     * Last converted odometer in kilometres; TornaKilometres returns it unchanged when the field
     * is blank, so it can hold an earlier value.
     */
    int kilometros = 0;
    String cas = "";
    String telefon = "";
    String prefix = "";
    String operador = "";
    String apnName = "";
    String usernameOp = "";
    String passwordOp = "";
    int responseListMarques = 0;
    int responseListModels = 0;
    int responseChange = 0;
    int responseLogin = 0;
    String ApnName = "";
    /**
     * ISO2 code of the chosen country, sent as CodiPais; set by inicializaSpinner and by user
     * picks on the country spinner.
     */
    String StateApn = "";
    String UsernameApn = "";
    String PasswordApn = "";
    int isCustom = 0;
    String PaisExtra = "";
    int idApn = 0;
    /**
     * Null until the ListDevices response succeeds; the save handler checks it before sending the
     * register command.
     */
    Device dev;
    VehicleProfile VehProfile;
    List<Marca> listMarques;
    List<Model> listModel;
    List<Prefix> listPrefix = new ArrayList<Prefix>();
    int responseListPrefix = 0;
    int responseWS = 0;
    String count = "";
    /**
     * Becomes true after the first country selection event, so later events overwrite StateApn.
     */
    boolean PVez = false;
    /**
     * Entries shaped "display name|iso2", sorted by name; valuesDef holds the names alone in the
     * same order.
     */
    List<String> values;
    List<String> valuesDef;
    // Variables for Missatgeria
    String msgt;
    String issOnt;
    String textt;
    Boolean isOnt;
    /**
     * Kept in fields with msgt, issOnt, textt and isOnt so onActivityResult can report the same
     * message values after an SMS round trip.
     */
    int Jsont;
    private EditText edtany;
    private EditText edtcilindrada;
    private EditText edtcodiPostal;
    private Spinner spinnerCountry;
    private Button btn_info_Odometer;

    /**
     * Loaded from the database in the ListDevices handler and passed to Missatgeria when the
     * register command is sent.
     */
    CommMethod comM;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Wires the views, loads the stored credentials and device token, starts the remote loads and
     * attaches the listeners; the requests only queue work, so their handlers run later in
     * whatever order the server answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_older_vehicle_profile);
        edtDeviceNamePlaceHolder = findViewById(R.id.edtDevice);
        edtCilindrada = findViewById(R.id.edtCilindrada);
        edtKms = findViewById(R.id.edtKms);
        edtAny = findViewById(R.id.edtAny);
        edtCodigoPostal = findViewById(R.id.edtCodigoPostal);

        getIntent().getExtras();
        spinnerMarques = (Spinner) findViewById(R.id.spinerMarca);
        spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        btnNext = (Button) findViewById(R.id.btnNext1);
        // Credentials and IMEI come from GlobalVars and are reused for every request and for the
        // saved JSON.
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        /////////Recuperar los datos de la DB////
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        String Lenguage = Locale.getDefault().getLanguage();
        String globaldeviceToken = "";

        // Any exception while reading the stored token falls back to the token held in GlobalVars.
        try {
            globaldeviceToken = usdbh.ReturnDeviceToken(db, userPrf);
        } catch (Exception e) {
            globaldeviceToken = GlobalVars.getdeviceToken();
        }
        usdbh.close();

        invokeWS("ListDevices", userPrf, passwordPrf, "2", globaldeviceToken, "", Lenguage);
        invokeWSPrefix("ListPrefix");
        // listPrefix is still the empty list here, so this first call only assigns spinnerCountry
        // and gives it an empty adapter; it must run before the listener at the country spinner is
        // attached, and it runs again once the prefixes arrive.
        inicializaSpinner();
        invokeWS("ListMakesByVehType");
        btnNext.setVisibility(View.VISIBLE);

        spinnerMarques.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes listMarques directly because printListView builds the adapter
                // in the same order; each make choice reloads the models with vehicle type "1".
                idMarca = listMarques.get(i).getidMake();
                String IdMarca = "" + idMarca;
                invokeWS2("ListModelsByMakeAndVehType", IdMarca, "1");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same position mapping as for makes, against the list printListView built from
                // listModel.
                idModel = listModel.get(i).getidModel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dialogCorrectField returns 0 only when every field passed and otherwise has
                // already shown the error dialog.
                if (dialogCorrectField(view) == 0) {
                    CreaJson();
                }
            }
        });

        btn_info_Odometer= findViewById(R.id.btn_info_Odometer);
        btn_info_Odometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(R.string.information,R.string.OdomInfo);
            }
        });

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The first selection event is skipped
                if (PVez) {
                    // values and the spinner's valuesDef share order, so pos picks the matching
                    // entry; for "France|FR" count becomes "France" and StateApn "FR".
                    StringTokenizer st = new StringTokenizer(values.get(pos), "|");
                    count = st.nextToken();
                    StateApn = st.nextToken();
                }
                // The skipped event is the one raised when inicializaSpinner sets the adapter and
                // preselects, so the code-chosen StateApn survives it.
                PVez = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /*
    ** Sends brand, model, displacement, odometer, year, country and postal code
     */
    public void CreaJson() {
        // Text to Json
        String country = StateApn;

        // The integer fields are parsed without guarding because dialogCorrectField has already
        // rejected empty and out-of-range values for them.
        try {
            JSONObject vehicleObject = null;

            JSONObject initVehicleJSON = new JSONObject();
            initVehicleJSON.put("user", userPrf);
            initVehicleJSON.put("password", passwordPrf);
            // Result shape: user, password and imei at top level, and the vehicle fields nested
            // under "vehicleNew".
            initVehicleJSON.put("imei", imei);

            //objeto vehicle
            vehicleObject = new JSONObject();
            // IdMovil is always sent as 0.
            vehicleObject.put("IdMovil", 0);
            vehicleObject.put("IdMarca", idMarca);
            vehicleObject.put("IdModel", idModel);
            vehicleObject.put("Cilindrada", Integer.parseInt(edtCilindrada.getText().toString()));
            // Kms goes through TornaKilometres, so a miles entry is converted to kilometres before
            // sending.
            vehicleObject.put("Kms", TornaKilometres());
            vehicleObject.put("AnyVehiculo", Integer.parseInt(edtAny.getText().toString()));
            vehicleObject.put("CodiPais", country);
            // The postal code is sent as the raw string, while displacement and year are sent as
            // numbers.
            vehicleObject.put("Cp", edtCodigoPostal.getText().toString());

            initVehicleJSON.put("vehicleNew", vehicleObject);

            invokeWSChange("ChangeVehicleProfile", initVehicleJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PUTs the JSON as a UTF-8 application/json body; matches() with a plain name is a
     * whole-string comparison, and any other name leaves url null.
     */
    public void invokeWSChange(String wFunction, JSONObject params) {
        AsyncHttpClient client;
        StringEntity entities = null;

        try {
            entities = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        String url = null;
        if (wFunction.matches("ChangeVehicleProfile")) {
            Log.i("INFO", "SI ES ChangeVehicleProfile");
            url = wS.createChangeVehicleProfileURL(wFunction);
        }

        client = new AsyncHttpClient();

        client.put(this, url, entities, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseOrig) {
                Log.i("INFO", "onSuccess");

                // called when response HTTP status is "200 OK"
                responseChange = (int) wS.getResponseLogin(responseOrig);
                if (responseChange == 1 && dev == null) {
                    showAlert(R.string.Error, R.string.NoconexionSet);
                } else if (responseChange == 1) {

                    // These fields are saved for onActivityResult, which reports the same command
                    // and flags once the SMS result comes back.
                    msgt = ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres());
                    issOnt = "";
                    textt = "";
                    isOnt = true;
                    Jsont = 8;

                    // A return of 2 from Missatgeria.Missatge is treated as a send failure; any
                    // other value continues to the database update and navigation.
                    if (Missatgeria.Missatge(comM, ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres()),
                            8, dev.msisdn, OlderVehicleProfile.this, userPrf, passwordPrf, dev.imei, "", "", true, 8) == 2)
                        showAlert(R.string.Error, R.string.NoconexionSet);
                    else {

                        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(OlderVehicleProfile.this, "DBUsers", null, 1);

                        SQLiteDatabase db = usdbh.getWritableDatabase();

                        // Sets the "Older" flag to 0 in the local database once the profile and
                        // command have gone out.
                        usdbh.UpdateOlder(db,0,"Older");

                        int acceptvariable = usdbh.ComprovaVersio(db, userPrf);
                        usdbh.close();

                        // A stored accepted version below GlobalVars.getVersionLast sends the user
                        // through the legal notice first; otherwise RouteMapActivity opens
                        // directly.
                        if (acceptvariable < GlobalVars.getVersionLast()) {
                            Intent homeIntent = new Intent(OlderVehicleProfile.this, LegalNoticeLoginActivity.class);
                            startActivity(homeIntent);
                        } else {
                            Intent homeIntent = new Intent(OlderVehicleProfile.this, RouteMapActivity.class);
                            // The "calling-activity" extra set to 1 tells RouteMapActivity which
                            // screen opened it.
                            homeIntent.putExtra("calling-activity", GlobalVars.ACTIVITY_MAIN);
                            startActivity(homeIntent);
                        }
                    }
                } else {
                    // Any other code is mapped by getErrorMessage to a string resource and shown
                    // in a dialog that only dismisses, leaving the user on this form.
                    Log.i("INFO", "responseChange:" + responseChange);
                    int missatge = wS.getErrorMessage(responseChange);
                    AlertDialog.Builder builder = new AlertDialog.Builder(OlderVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(missatge);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //called when response HTTP status is "4XX" (eg. 404, 401, 403) or ERROR
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });
    }

    /**
     * Cancelable dialog; when end is true both OK and cancel open SettingsActivity, and when false
     * they only dismiss it.
     */
    public void showAlert (int titleId, int messageId, final boolean end){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (end){
                    Intent homeIntent = new Intent(OlderVehicleProfile.this, SettingsActivity.class);
                    startActivity(homeIntent);
                    dialog.cancel();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (end){
                    Intent homeIntent = new Intent(OlderVehicleProfile.this, SettingsActivity.class);
                    startActivity(homeIntent);
                    dialog.cancel();
                }
            }
        });

        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    /**
     * Builds the country spinner from listPrefix and preselects the device locale's country, then
     * fills the units spinner; it runs once with an empty list and again after ListPrefix
     * succeeds.
     */
    public void inicializaSpinner(){

        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        values = new ArrayList<String>();
        valuesDef = new ArrayList<String>();

        for (int i=0;i< listPrefix.size();i++) {
            // A Locale with empty language and only the country code yields the country name in
            // the default locale, for example "Germany|DE".
            Locale loc = new Locale("", listPrefix.get(i).getiso2());
            values.add(loc.getDisplayCountry() + "|" + listPrefix.get(i).getiso2());
        }

        // Sorting on the whole entry sorts by display name because the name precedes the "|".
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

        // valuesDef holds only the display names, in the same order as values, so spinner
        // positions map back to values. As a side effect, StateApn is set here, and the locale
        // loop below then replaces it.
        for (int i=0;i< listPrefix.size();i++) {
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            StateApn = st.nextToken();
            valuesDef.add(count);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesDef);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(spinnerArrayAdapter);

        String localeStr = Locale.getDefault ().getCountry();

        // This preselects the country whose iso2 equals the device locale country. Setting i to
        // the list size stops the loop at the first match. If nothing matches, StateApn holds the
        // first entry's code, which the spinner shows.
        for(int i=0;i< listPrefix.size();i++){
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            String iso2 = st.nextToken();
            if (i == 0 || iso2.equals(localeStr)) StateApn = iso2;
            if (iso2.equals(localeStr)){
                spinnerCountry.setSelection(i);
                i = listPrefix.size();
            }
        }

        // The units spinner order matters: position 0 is kilometres and 1 is miles, and both
        // TornaKilometres and dialogCorrectField test those positions.
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);

        List<String> list = new ArrayList<String>();

        list.add(getString(R.string.kms));
        list.add(getString(R.string.Miles));

        ArrayAdapter<String> spinnerArrayAdapterAPN = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        spinnerArrayAdapterAPN.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKilometros.setAdapter(spinnerArrayAdapterAPN);
    }

    /**
     * Returns the odometer in whole kilometres, converting from miles when the units spinner is on
     * position 1.
     */
    public int TornaKilometres(){

        int KmsConvertits = 0;
        if (spinnerKilometros.getSelectedItemPosition() ==0) {

            if(edtKms.getText().toString().trim().length() != 0){
                // In kilometre mode every non-digit is stripped before parsing, so "12.500"
                // becomes 12500.
                KmsConvertits = (Integer.parseInt(edtKms.getText().toString().replaceAll("[\\D]", "")));
                kilometros = KmsConvertits;
            };
        } else { // milles
            if(edtKms.getText().toString().trim().length() != 0){
        /*Pasamos millas a km*/
                KmsConvertits = (int) (Integer.parseInt(edtKms.getText().toString()) * 1.6093);
                kilometros = KmsConvertits;
            };
        }

        return kilometros;
}


/**
 * Loads the makes for vehicle type "1", stores them in listMarques and rebuilds the make spinner
 * through printListView(1).
 */
public void invokeWS(String wFunction) {
    AsyncHttpClient client = null;
    Log.i("INFO", "dins invokeWS");

    String url = null;
    if (wFunction.matches("ListMakesByVehType")) {
        Log.i("INFO", "SI ES ListMakesByVehType");
        url = wS.createListMarcaURL(wFunction, "1");
        Log.i("INFO", url);
    }

    client = new AsyncHttpClient();

    client.get(url, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.i("INFO", "onSuccess");
            // called when response HTTP status is "200 OK"
            responseListMarques = (int) wS.getResponseListEvents(response);
            if (responseListMarques == 1) {

                List<Marca> listMarques = null;

                listMarques = wS.getListMarca(response);

                // The local list shadows the field, so the result is copied to the field
                // explicitly for the spinner listener to index.
                OlderVehicleProfile.this.listMarques = listMarques;
                printListView(1);


            } else {
                Log.i("INFO", "MarcaIncorrect");
                Log.i("INFO", "responseMarques:" + responseListMarques);
                int missatge = wS.getErrorMessage(responseListMarques);
                AlertDialog.Builder builder = new AlertDialog.Builder(OlderVehicleProfile.this);
                builder.setTitle(R.string.Error);
                builder.setMessage(missatge);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert1 = builder.create();
                alert1.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            //called when response HTTP status is "4XX" (eg. 404, 401, 403) or ERROR
            showAlert(R.string.Error, R.string.NoconexionIn);
        }
    });

}

/**
 * Loads the models for the make id in params1 and vehicle type params2, stores them in listModel
 * and rebuilds the model spinner.
 */
public void invokeWS2(String wFunction, String params1, String params2) {
    AsyncHttpClient client = null;
    Log.i("INFO", "dins invokeWS");

    String url = null;
    if (wFunction.matches("ListModelsByMakeAndVehType")) {
        Log.i("INFO", "SI ES ListModelsByMakeAndVehType");
        url = wS.createListModelsURL(wFunction, params1, params2);
        Log.i("INFO", url);
    }

    client = new AsyncHttpClient();

    client.get(url, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.i("INFO", "onSuccess");
            // called when response HTTP status is "200 OK"
            responseListModels = (int) wS.getResponseListEvents(response);
            if (responseListModels == 1) {

                List<Model> listModel = null;

                listModel = wS.getListModel(response);

                OlderVehicleProfile.this.listModel = listModel;
                printListView(2);


            } else {
                Log.i("INFO", "ListModelsIncorrect");
                Log.i("INFO", "responseModels:" + responseListModels);
                int missatge = wS.getErrorMessage(responseListModels);
                AlertDialog.Builder builder = new AlertDialog.Builder(OlderVehicleProfile.this);
                builder.setTitle(R.string.Error);
                builder.setMessage(missatge);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert1 = builder.create();
                alert1.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            //called when response HTTP status is "4XX" (eg. 404, 401, 403) or ERROR
            showAlert(R.string.Error, R.string.NoconexionIn);
        }
    });

}

/**
 * Loads the country prefixes, replaces listPrefix and rebuilds the country spinner, which also
 * recomputes StateApn.
 */
public void invokeWSPrefix(String wFunction) {
    AsyncHttpClient client = null;
    Log.i("INFO", "dins invokeWS");

    String url = null;
    if (wFunction.matches("ListPrefix")) {
        Log.i("INFO", "SI ES ListPrefix");
        url = wS.createListPrefixURL(wFunction);
        Log.i("INFO", url);
    }

    client = new AsyncHttpClient();

    client.get(url, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.i("INFO", "onSuccess");
            // called when response HTTP status is "200 OK"
            responseListPrefix = (int) wS.getResponseListEvents(response);
            if (responseListPrefix == 1) {

                List<Prefix> listPrefix = null;

                listPrefix = wS.getListPrefix(response);

                OlderVehicleProfile.this.listPrefix = listPrefix;
                inicializaSpinner();

            } else {
                Log.i("INFO", "login incorrecte");
                Log.i("INFO", "responseLogin:" + responseListPrefix);
                int missatge = wS.getErrorMessage(responseListPrefix);
                AlertDialog.Builder builder = new AlertDialog.Builder(OlderVehicleProfile.this);
                builder.setTitle(R.string.Error);
                builder.setMessage(missatge);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert1 = builder.create();
                alert1.show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

            //called when response HTTP status is "4XX" (eg. 404, 401, 403) or ERROR
            showAlert(R.string.Error, R.string.NoconexionIn);
        }
    });

}

/**
 * Not cancelable, and OK always opens MainActivity, so every connection failure in the shown
 * handlers leaves this form.
 */
public void showAlert(int titleId, int messageId) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(titleId);
    builder.setMessage(messageId);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent homeIntent = new Intent(OlderVehicleProfile.this, MainActivity.class);
            startActivity(homeIntent);
            dialog.cancel();
        }
    });
    AlertDialog alert1 = builder.create();
    alert1.show();
}

/**
 * Option 1 rebuilds the make spinner from listMarques and option 2 the model spinner from
 * listModel; any other value does nothing.
 */
public void printListView(int opt) {

    switch (opt) {
        case 1:
            Log.i("INFO", "printListView");

            List<String> marques = new ArrayList<String>();

            for (int i = 0; i < listMarques.size(); i++) {
                marques.add(listMarques.get(i).getmakeName());
            }

            ArrayAdapter<String> spinnerArrayAdapterMarques = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, marques);
            spinnerArrayAdapterMarques.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Replacing the make adapter lets the make listener run for the newly selected entry,
            // which in turn requests its models.
            spinnerMarques.setAdapter(spinnerArrayAdapterMarques);

            break;

        case 2:
            Log.i("INFO", "printListView");
            List<String> models = new ArrayList<String>();

            for (int i = 0; i < listModel.size(); i++) {
                models.add(listModel.get(i).getmodelName());
            }

            ArrayAdapter<String> spinnerArrayAdapterModels = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, models);
            spinnerArrayAdapterModels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerModel.setAdapter(spinnerArrayAdapterModels);
            break;

    }
}

/**
 * Checks the fields in a fixed order and reports only the first failure, as three strings joined
 * with spaces; returns 0 when all pass and 1 otherwise.
 */
public int dialogCorrectField(View view) {
    boolean correctField = true;
    String sentMissatge1 = "";
    String sentMissatge2 = "";
    String sentMissatge3 = "";
    String botoCorrecte = "";

    Calendar c= Calendar.getInstance();
    int ir = c.get(Calendar.YEAR);

    if (edtCilindrada.getText().toString().trim().length() == 0) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.Displacement);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (Integer.parseInt(edtCilindrada.getText().toString()) > 10000) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.DisplacemntRange);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (edtKms.getText().toString().trim().length() == 0) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.Odometer);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (Long.parseLong(edtKms.getText().toString()) > 4294967L && spinnerKilometros.getSelectedItemPosition() ==0) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.OdomKRange);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (Long.parseLong(edtKms.getText().toString()) > 690000 && spinnerKilometros.getSelectedItemPosition() ==1) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.OdomMRange);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (edtAny.getText().toString().trim().length() == 0) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.YearVehicle);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (Long.parseLong(edtAny.getText().toString()) < 1900 || Long.parseLong(edtAny.getText().toString()) > ir) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.YearVehicle);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    } else if (edtCodigoPostal.getText().toString().trim().length() == 0) {
        correctField = false;
        sentMissatge1 = getString(R.string.fieldCannotBeEmpty1);
        sentMissatge2 = getString(R.string.CP);
        sentMissatge3 = getString(R.string.fieldCannotBeEmpty2);
    }

    if (!correctField) {
        String missatge = sentMissatge1 + " " + sentMissatge2 + " " + sentMissatge3;
        botoCorrecte = "1";
        AlertDialog.Builder builder = new AlertDialog.Builder(OlderVehicleProfile.this);
        builder.setTitle(R.string.Error);
        builder.setMessage(missatge);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        if (botoCorrecte.equals("1")) alert.show();


    }
    int dC = 0;
    if (correctField) {
        dC = 0;
    } else {
        dC = 1;
    }
    return dC;

}

/**
 * The first two parameters must be the user and the password. They are used to build
 * the ListDevices URL, so fewer than two arguments cannot be accepted.
 */
public void invokeWS (String wFunction, String... params) {

    AsyncHttpClient client = null;

    Log.i("INFO", "dins invokeWS" + wFunction);

    String url = null;


    // Only ListDevices builds a URL, from the first two parameters.
    if (wFunction.matches("ListDevices")) {

        url = wS.createListDevicesURL(params[0], params[1], wFunction);
        Log.i("INFO", "url created for " + wFunction);
    }

    client = new AsyncHttpClient();

    client.get(url, new TextHttpResponseHandler() {

        @Override

        public void onSuccess(int statusCode, Header[] headers, String response) {

            Log.i("INFO", "onSuccess");

            // called when response HTTP status is "200 OK"

            responseWS = wS.getResponseListDevices(response);

            // On success the device is stored in GlobalVars and the local database, then read
            // back; any other code is ignored, leaving dev null.
            if (responseWS == 1) {

                Device obj = wS.getDevice(response);
                dev = obj;
                GlobalVars.setdev(obj);
                Log.i("INFO", "deviceName:" + dev.deviceName + " deviceTypeId:" + dev.deviceTypeId + " imei:" + dev.imei + " lastPosAltitude:" + dev.lastPosAltitude + " lastPosGpsFix:" + dev.lastPosGpsFix + " lastPosGpsTime:" + dev.lastPosGpsTime + " lastPosHeading:" + dev.lastPosHeading + " lastPosLatitude:" + dev.lastPosLatitude + " lastPosLongitude:" + dev.lastPosLongitude + " lastPosSpeed:" + dev.lastPosSpeed + " msisdn:" + dev.msisdn);

        /////////Inserir el dispositiu a la DB////
                UsersSQLiteHelper usdbh = new UsersSQLiteHelper(OlderVehicleProfile.this, "DBUsers", null, 1);
                SQLiteDatabase db = usdbh.getWritableDatabase();

                usdbh.insertDevice(db, userPrf, dev.imei, dev.deviceName, dev.deviceTypeId, dev.lastPosAltitude, dev.lastPosGpsFix, dev.lastPosGpsTime, dev.lastPosHeading, dev.lastPosLatitude, dev.lastPosLongitude, dev.lastPosSpeed, dev.msisdn, dev.comType);

                try {
                    // Reading back from the database falls back to the GlobalVars copy on any
                    // exception, so dev is set either way before comType is used.
                    dev = usdbh.ReturnDevice(db, userPrf);
                } catch (Exception e) {
                    dev = GlobalVars.getdev();
                }

                // The communication options are looked up by the device's comType and type id, and
                // are needed later by Missatgeria.
                comM = usdbh.ReturnCommMethodOpts(db, dev.comType, dev.getDeviceTypeId());
                usdbh.close();

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            //called when response HTTP status is "4XX" (eg. 404, 401, 403) or ERROR
            showAlert(R.string.Error, R.string.NoconexionIn);
        }
    });

}


    /**
     * For request code 111 a grant repeats the next-button click, running validation and the save
     * again; a denial shows the SMS permission error, and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 111: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    btnNext.callOnClick();
                } else {
                    showAlert(R.string.Error, R.string.permisionSMS);
                }
                return;
            }
        }
    }

    /**
     * For request code 100 the SMS result is processed and then reported to the web service with
     * the fields saved when the register command was built; dev must be set by then.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        if ( requestCode == 100) {
            Missatgeria.processSMSresponse(true, OlderVehicleProfile.this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, OlderVehicleProfile.this, issOnt, textt, isOnt, Jsont);
        }
    }
}
