/*
 * Lets the user view and edit the vehicle profile (make, model, engine displacement, odometer,
 * year, country and postal code) of the current device, then sends it to the web service and on to
 * the device. onCreate loads the device from the local SQLite store and requests the saved
 * profile. That response starts a chain of asynchronous calls: profile options (countries, makes,
 * models), then the models of the selected make, each filling spinners and fields. Pressing Next
 * validates the fields, builds a JSON body and PUTs it. On success a register command carrying the
 * odometer in kilometres goes to the device through Missatgeria, and onActivityResult finishes
 * that exchange from the fields saved beforehand.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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

/**
 * Spinner listeners and HTTP callbacks share state through the fields below, so the order in which
 * responses arrive decides what the fields hold.
 */
public class ChangeVehicleProfile extends AppCompatActivity {

    private Button btnNext;
    private Spinner spinnerMarques, spinnerModel,spinnerKilometros,spinnerCountry;
    private EditText edtDeviceNamePlaceHolder,edtCilindrada,edtAny,edtKms,edtCodigoPostal;
    /**
     * Credentials read from GlobalVars in onCreate and sent with every web service request and
     * with the saved profile.
     */
    private String userPrf, passwordPrf;
    String imei;
    /**
     * Makes and models from the last options or models response; a spinner position indexes these
     * lists directly, so they must match the spinner adapters.
     */
    List<Marca> listMarques;
    List<Model> listModel;
    int responseChange;
    /**
     * Status codes parsed from the most recent responses; 1 means success and any other value is
     * mapped to an error string.
     */
    int responseListPrefix = 0, responseListMarques = 0, responseListModels = 0;
    /**
     * Country entries from the options response; inicializaSpinner builds the country spinner from
     * their two-letter codes.
     */
    List<Prefix> listPrefix = new ArrayList<>();
    /**
     * Entries of the form "display name|iso2", sorted, so the country spinner position i matches
     * values.get(i).
     */
    List<String> values;
    /**
     * Only the display-name half of each entry in values, shown in the country spinner.
     */
    List<String> valuesDef;
    String Country, msgt,textt,issOnt;
    /**
     * Stays null until GetVehicleProfile answers with status 1.
     */
    VehicleProfile VehProfile;
    private SharedPreferences sharedpreferences;
    /**
     * idMarca and idModel are 0 when no make or model is chosen, which dialogCorrectField rejects;
     * kilometros holds the last odometer value converted to kilometres by TornaKilometres.
     */
    int idModel = 0, idMarca = 0, idMov, kilometros = 0, Jsont,metric= 0;
    Boolean isOnt;
    private Device dev;
    private SMSsender sms = new SMSsender();
    CommMethod comM;
    /**
     * count and StateApn hold the display name and code of the chosen country; StateApn is sent as
     * CodiPais.
     */
    String count = "", iso2 = "", iso2Old = "",StateApn="";
    /**
     * Set after the first country selection callback, so the automatic callback fired when the
     * adapter is attached is ignored.
     */
    boolean PVez = false;
    /**
     * Starts at 2 and is set to 1 once a saved profile exists; the save callback uses it to choose
     * the register command variant.
     */
    int cas = 2;
    /**
     * The odometer text first shown, compared after saving to see whether the user changed it.
     */
    private String quilometresIni;
    /**
     * Guards that skip the first automatic callback of the make and unit spinners; the make one is
     * set beforehand when there is no saved profile.
     */
    boolean primV = false,primVM = false;
    /**
     * Index of the profile's make in the make spinner, or listMarques.size() for the blank entry;
     * invokeWS uses it to request that make's models.
     */
    int posMarca=0;
    WebService wS = new WebService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_vehicle_profile);
        spinnerMarques = (Spinner) findViewById(R.id.spinerMarca);
        spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        edtCilindrada = (EditText) findViewById(R.id.edtCilindrada);
        edtKms = (EditText) findViewById(R.id.edtKms);
        edtAny = (EditText) findViewById(R.id.edtAny);
        btnNext = (Button) findViewById(R.id.btnNext1);
        edtCodigoPostal = (EditText) findViewById(R.id.edtCodigoPostal);
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        // Loads the stored device for this user; its communication type and device type choose the
        // messaging options in comM.
        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase dbUS = usdbh.getWritableDatabase();
        try {
            dev = usdbh.ReturnDevice(dbUS, userPrf);
        } catch (Exception e) {
            // Falls back to the device kept in GlobalVars when the database lookup throws.
            dev = GlobalVars.getdev();
        }
        comM = usdbh.ReturnCommMethodOpts(dbUS, dev.comType, dev.getDeviceTypeId());
        usdbh.close();

        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        // Starts the lookup chain; the responses arrive asynchronously and fill the spinners and
        // fields.
        invokeWSVehProfile("GetVehicleProfile");

        btnNext.setVisibility(View.VISIBLE);

        spinnerKilometros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(primVM) {
                    // Index 0 is kilometres: on switching to it the typed miles are converted,
                    // e.g. 100 * 1.6093 = 160.93, kept as 160; switching to miles turns 160 into
                    // 99. An empty field is left alone.
                    if (spinnerKilometros.getSelectedItemPosition() == 0 &&  edtKms.getText().toString().trim().length() != 0) {
                        //imperial, passem a metric
                        double d = Integer.parseInt(edtKms.getText().toString()) * 1.6093;
                        edtKms.setText("" + (int) d);
                    } else if (edtKms.getText().toString().trim().length() != 0) {
                        //metric, passem a imperial
                        double d = Integer.parseInt(edtKms.getText().toString()) * 0.621371;
                        edtKms.setText("" + (int) d);
                    }
                }
                // The first callback comes from attaching the adapter, not from the user, so
                // nothing is converted then.
                primVM = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerMarques.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if(primV) {
                    // Position listMarques.size() is the blank entry printListView adds when the
                    // profile has no make; picking it clears both ids and empties the model
                    // spinner.
                    if (i == listMarques.size()) {
                        idMarca = 0;
                        idModel = 0;
                        spinnerModel.setAdapter(null);
                    } else {
                        idMarca = listMarques.get(i).getidMake();
                        String marca = "" + idMarca;
                        // Fetches the models of the chosen make; printListView(2) then refills the
                        // model spinner, and its selection sets idModel.
                        invokeWS2("ListModelsByMakeAndVehType", marca, "1");
                    }
                }
                primV = true;

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes listModel directly, so this relies on listModel
                // matching the current model adapter.
                idModel = listModel.get(i).getidModel();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogCorrectField returns 0 only when every field passes; otherwise it has
                // already shown the error.
                if (dialogCorrectField(v) == 0)
                    CreaJson();
            }
        });


        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Splits the chosen "name|iso2" entry; values is sorted the same way as the
                // spinner, so position i matches.
                if (PVez) {
                    StringTokenizer st = new StringTokenizer(values.get(i), "|");
                    count = st.nextToken();
                    StateApn = st.nextToken();
                }
                PVez = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    public void inicializaSpinner(int cas){
        // Each entry pairs the localized country name with its code, e.g. "France|FR", so sorting
        // by the whole string sorts by name.
        values = new ArrayList<String>();
        valuesDef = new ArrayList<String>();
        for (int i = 0; i < listPrefix.size(); i++) {
            Locale loc = new Locale("", listPrefix.get(i).getiso2());
            values.add(loc.getDisplayCountry() + "|" + listPrefix.get(i).getiso2());
        }

        Collections.sort(values,String.CASE_INSENSITIVE_ORDER);
        // Rebuilds the display list in sorted order, splitting each entry on "|" and keeping the
        // name half.
        for (int i = 0; i < listPrefix.size(); i++) {
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            StateApn= st.nextToken();
            valuesDef.add(count);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesDef);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter);

        // Country of the device locale, used to preselect a country when no saved profile supplies
        // one.
        String countr = Locale.getDefault().getCountry();

        // Selects the country matching the saved profile (cas 1) or the device locale; setting i
        // to the list size ends the loop at the first match. count and StateApn are then set from
        // the entry the spinner shows.
        for (int i = 0; i < listPrefix.size(); i++) {
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            StateApn = st.nextToken();
            if (cas==1){
                if (StateApn.equals(VehProfile.CodiPais)) {
                    spinnerCountry.setSelection(i);
                    i = listPrefix.size();
                }
            }else {
                if (StateApn.equals(countr)) {
                    spinnerCountry.setSelection(i);
                    i = listPrefix.size();
                }
            }
        }
        if (spinnerCountry.getSelectedItemPosition() >= 0) {
            StringTokenizer st = new StringTokenizer(values.get(spinnerCountry.getSelectedItemPosition()), "|");
            count = st.nextToken();
            StateApn = st.nextToken();
        }
        // Index 0 is kilometres and 1 is miles; TornaKilometres, dialogCorrectField and the unit
        // listener depend on this order.
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        List<String> listUnits = new ArrayList<>();
        listUnits.add(getString(R.string.kms));
        listUnits.add(getString(R.string.Miles));
        ArrayAdapter<String> adapterM = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,listUnits );
        adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKilometros.setAdapter(adapterM);
    }

    public void invokeWSVehProfile(String ws) {
        Log.i("INFO", "dins invokeWS");
        final String url;

        if(ws.matches("GetVehicleProfile")){
            Log.i("INFO", "SI ES GetVehicleProfile");
            url = wS.createVehProfileURL(ws, userPrf, passwordPrf, imei);
            Log.i("INFO", ws);
        } else {
            url = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                // The status decides the branch: 1 means a saved profile exists, 317 leads to a
                // lookup by IMEI, and anything else is shown as an error.
                responseListPrefix = wS.getResponseListEvents(responseString);
                if (responseListPrefix == 1) {
                    VehProfile = wS.getVehProfile(responseString);
                    idMov = VehProfile.getIdMovil();
                    // The parameter 1 tells the options callback to fill the fields from
                    // VehProfile and to preselect its country.
                    invokeWS("ListProfileOptions",1);
                    // Set here, after the request is sent and before its response is handled, so
                    // the later save callback sees cas 1.
                    cas=1;
                } else if(responseListPrefix == 317) {
                    // Requests the mobile id by IMEI, which in turn loads the options with cas 2,
                    // and tells the user no vehicle profile was found.
                    invokeWSidMo("ValidateDeviceByImei");
                    showAlert(R.string.alertDialog, R.string.NoVehicleP);

                }else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListPrefix);
                    // wS.getErrorMessage maps the status to a string resource shown in a
                    // dismiss-only dialog.
                    int msgInt = wS.getErrorMessage(responseListPrefix);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(msgInt);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Without the lookup data the form cannot be saved, so Next is disabled.
                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);
            }
        });
    }

    public void invokeWS(String ws,int cas) {
        Log.i("INFO", "dins invokeWS");
        final String url;

        if(ws.matches("ListProfileOptions")){
            Log.i("INFO", "SI ES ListProfileOptions");
            url = wS.createListProfileOptionsURL(ws, "1");
            Log.i("INFO",url);
        } else {
            url = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                responseListMarques = wS.getResponseListEvents(responseString);
                if (responseListMarques == 1) {
                    // One response carries countries, makes and models; all three lists are
                    // replaced before the spinners are rebuilt.
                    listPrefix = wS.getListPrefixOptions(responseString);
                    listMarques = wS.getListMarca(responseString);
                    listModel = wS.getListModel(responseString);
                    // The order matters: countries and units are set up first, then LlenarCampos
                    // fills the fields and may switch the unit spinner to miles, then the makes
                    // are listed.
                    inicializaSpinner(cas);
                    LlenarCampos(VehProfile,cas);
                    if (VehProfile != null) {
                        idMarca = VehProfile.getIdMarca();
                        idModel =VehProfile.getIdModel();
                    } else {
                        primV = true;
                    }
                    try {
                        printListView(1);
                        // When the profile has a model, the models of its make are fetched so
                        // printListView(2) can select it.
                        if (VehProfile != null && VehProfile.getIdModel() != 0 && posMarca < listMarques.size()) {
                            // posMarca was set by printListView(1) just above; when the profile
                            // has no make it equals the list size, which is past the last make.
                            idMarca = listMarques.get(posMarca).getidMake();
                            String marca = "" + idMarca;
                            invokeWS2("ListModelsByMakeAndVehType", marca, "1");
                        }
                    }catch (Exception e){
                        // Any failure while listing makes or fetching models is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }

                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListMarques);
                    int msgInt = wS.getErrorMessage(responseListMarques);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(msgInt);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);
            }
        });
    }

    /**
     * Used when there is no saved profile: gets the mobile id for the device IMEI, then loads the
     * options with cas 2 so the country follows the device locale.
     */
    public void invokeWSidMo(String ws) {
        Log.i("INFO", "dins invokeWS");
        final String url;

        if(ws.matches("ValidateDeviceByImei")){
            Log.i("INFO", "SI ES ValidateDeviceByImei");
            url = wS.createDeviceByimeiURL(ws, dev.imei, "");
            Log.i("INFO",url);
        } else {
            url = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                responseListMarques = wS.getResponseListEvents(responseString);
                if (responseListMarques == 1) {
                    idMov = wS.getIdMovil(responseString);
                    invokeWS("ListProfileOptions",2);
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListMarques);
                    int msgInt = wS.getErrorMessage(responseListMarques);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(msgInt);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);
            }
        });
    }

    /**
     * Requests the models of one make; the third argument is passed through to the URL builder.
     */
    public void invokeWS2(String ws,String idMarca,String idMo) {
        Log.i("INFO", "dins invokeWS");
        final String url;

        if(ws.matches("ListModelsByMakeAndVehType")){
            Log.i("INFO", "SI ES ListModelsByMakeAndVehType");
            url = wS.createListModelsURL(ws, idMarca, idMo);
            Log.i("INFO",url);
        } else {
            url = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                responseListModels = wS.getResponseListEvents(responseString);
                if (responseListModels == 1) {
                    listModel = wS.getListModel(responseString);
                    printListView(2);

                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListModels);
                    int msgInt = wS.getErrorMessage(responseListModels);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(msgInt);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only an alert is shown here; Next stays enabled.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Case 1 fills the make spinner and case 2 the model spinner, each selecting the entry that
     * matches VehProfile.
     */
    public void printListView(int caz) {

        switch (caz) {

            case 1:

                List<String> spinnerArray = new ArrayList<String>();

                for (int i = 0; i < listMarques.size(); i++) {
                    spinnerArray.add(listMarques.get(i).getmakeName());
                }
                // With no make in the profile a blank entry is appended at index
                // listMarques.size(), which the make listener treats as "none".
                if (VehProfile!=null) {
                    if (VehProfile.getIdMarca()==0)
                        spinnerArray.add(" ");
                }

                ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
                adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerMarques.setAdapter(adaptador);

                // Records where the profile's make sits, e.g. with makes whose ids are 4, 7, 9 and
                // a profile make id of 7, position 1 is selected and posMarca is 1.
                for (int i = 0; i < listMarques.size(); i++) {
                    if (VehProfile != null) {
                        if (VehProfile.getIdMarca()==0) {
                            spinnerMarques.setSelection(listMarques.size());
                            posMarca = listMarques.size();
                        }else if (listMarques.get(i).getidMake() == VehProfile.getIdMarca()) {
                            spinnerMarques.setSelection(i);
                            posMarca = i;
                        }
                    }
                }
                break;

            case 2:
                Log.i("INFO", "printListView");
                List<String> spinnerArray2 = new ArrayList<String>();

                // Replacing the adapter makes the spinner fire its selection callback, so idModel
                // follows the new list.
                for (int i = 0; i < listModel.size(); i++) {
                    spinnerArray2.add(listModel.get(i).getmodelName());
                }

                ArrayAdapter<String> adaptador2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray2);
                adaptador2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerModel.setAdapter(adaptador2);

                // Selects the profile's model if the new list contains it; otherwise the spinner
                // keeps its default position.
                for (int i = 0; i < listModel.size(); i++) {
                    if (VehProfile != null) {
                        if (listModel.get(i).getidModel() == VehProfile.getIdModel()) {
                            spinnerModel.setSelection(i);
                        }
                    }
                }

                break;
        }

    }

    /**
     * Fills the text fields only when a saved profile exists (cas 1); the odometer comes from
     * SharedPreferences, not from the profile.
     */
    public void LlenarCampos(VehicleProfile vehProfile,int cas){

        if(cas ==1){
            edtCilindrada.setText(""+ vehProfile.getCilindrada());

            // The stored odometer is in kilometres; for imperial locales it is shown in miles,
            // e.g. "1000" * 0.621371 = 621.371, shown as 621, and the unit spinner is switched to
            // miles.
            if (UnitLocale.getDefault() == UnitLocale.Imperial) {
                double d = Double.parseDouble((sharedpreferences.getString(userPrf + "currentDevice_odom", "0"))) * 0.621371;
                edtKms.setText(""+ (int) d);
                spinnerKilometros.setSelection(1);
            }else{
                edtKms.setText(sharedpreferences.getString(userPrf + "currentDevice_odom", "0"));
            }

            edtAny.setText(""+vehProfile.getAnyVehiculo());
            edtCodigoPostal.setText(""+vehProfile.getCp());
            Country = vehProfile.getCodiPais();
            // Keeps the odometer text exactly as displayed, possibly in miles, for the comparison
            // done after saving.
            quilometresIni = edtKms.getText().toString();

        }
    }

    /**
     * Checks the fields in order and reports only the first failure; returns 1 after showing the
     * error dialog or 0 when all pass.
     */
    public int dialogCorrectField(View view) {
        Calendar calendario = Calendar.getInstance();
        int año = calendario.get(Calendar.YEAR);
        String camp = "";
        Boolean error = false;
        String msgError = "";
        // Both a make and a model must be chosen; either id at 0 fails.
        if (idMarca == 0 || idModel==0) {
            error = true;
            camp = getString(R.string.Brand) + " " + getString(R.string.Model);
            msgError = getString(R.string.fieldCannotBeEmpty2);
        } else if (edtCilindrada.getText().toString().trim().length() == 0) {
            error = true;
            camp = getString(R.string.Displacement);
            msgError = getString(R.string.fieldCannotBeEmpty2);
        } else if (Long.parseLong(edtCilindrada.getText().toString()) > 10000) {
            error = true;
            camp = getString(R.string.Displacement);
            msgError = getString(R.string.DisplacemntRange);
        }else if (edtKms.getText().toString().trim().length() == 0) {
            error = true;
            camp = getString(R.string.Odometer);
            msgError = getString(R.string.fieldCannotBeEmpty2);
        }else if (Long.parseLong(edtKms.getText().toString()) > 4294967 && (spinnerKilometros.getSelectedItemPosition()==0)) {
            error = true;
            camp = getString(R.string.Odometer);
            msgError = getString(R.string.OdomKRange);
        }else if (Long.parseLong(edtKms.getText().toString()) > 690000 && (spinnerKilometros.getSelectedItemPosition()==1)) {
            error = true;
            camp = getString(R.string.Odometer);
            msgError = getString(R.string.OdomMRange);
        } else if (edtAny.getText().toString().trim().length() == 0) {
            error = true;
            camp = getString(R.string.YearVehicle);
            msgError = getString(R.string.fieldCannotBeEmpty2);
        }else if (Long.parseLong(edtAny.getText().toString()) < 1900 || Long.parseLong(edtAny.getText().toString()) > año) {
            error = true;
            camp = getString(R.string.YearVehicle);
            msgError = getString(R.string.RangeDate);
        }else if (edtCodigoPostal.getText().toString().trim().length() == 0) {
            error = true;
            camp = getString(R.string.CP);
            msgError = getString(R.string.fieldCannotBeEmpty2);
        }

        // The message joins a leading text, the field name and the reason, each separated by a
        // space.
        if (error == true) {
            String msg = getString(R.string.fieldCannotBeEmpty1) + " " + camp + " " + msgError;
            AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return 1;
        }
        return 0;
    }

    /**
     * Builds the request body: credentials and IMEI at the top level and the new profile under
     * "vehicleNew".
     */
    public void CreaJson() {
        try {
            // The code of the chosen country, from the country spinner or from inicializaSpinner's
            // preselection.
            String codi = StateApn;

            JSONObject json = new JSONObject();
            json.put("user", userPrf);
            json.put("password", passwordPrf);
            json.put("imei", imei);
            JSONObject json1 = new JSONObject();

            json1.put("IdModel", idModel);
            json1.put("IdMarca", idMarca);
            json1.put("IdModel", idModel);
            json1.put("Cilindrada", Integer.parseInt(edtCilindrada.getText().toString()));
            // TornaKilometres always returns kilometres and also stores that value as the cached
            // odometer.
            json1.put("Kms", TornaKilometres());
            json1.put("AnyVehiculo", Integer.parseInt(edtAny.getText().toString()));
            json1.put("CodiPais", codi);
            json1.put("Cp", edtCodigoPostal.getText().toString());
            json.put("vehicleNew", json1);
            // On a JSONException nothing is sent; the exception is only printed.
            invokeWSChange("ChangeVehicleProfile", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile as a UTF-8 JSON PUT; on success the device gets a register command
     * carrying the odometer.
     */
    public void invokeWSChange(String ws, JSONObject json) {
        final String url;
        StringEntity se = null;
        try {
            se = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ws.matches("ChangeVehicleProfile")) {
            Log.i("INFO", "SI ES ChangeVehicleProfile");
            url = wS.createChangeVehicleProfileURL(ws);
        } else {
            url = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.put(this, url, se, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                // This response is read with getResponseLogin rather than the list parser the
                // lookups use.
                responseChange = wS.getResponseLogin(responseString);

                if (responseChange == 1) {
                    // When the GlobalVars flag is set, saving ends with a confirmation; otherwise
                    // the register command is sent.
                    if (GlobalVars.getOPENAPP()) {
                        showAlert(R.string.app_name, R.string.changeVProf);
                    } else {
                        if (cas == 1) {
                            // This compares the original field text with the current field text,
                            // e.g. "1200" against "1200" matches and takes the variant with 11.
                            if (quilometresIni.equals(edtKms.getText().toString())) {
                                msgt = ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres());
                                issOnt = "";
                                textt = "";
                                isOnt = true;
                                Jsont = 8;
                                // msgt, issOnt, textt, isOnt and Jsont are stored first because
                                // onActivityResult passes them on once the message exchange
                                // returns.
                                int ss = Missatgeria.Missatge(comM, ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres()), 11, dev.msisdn, ChangeVehicleProfile.this, userPrf, passwordPrf, dev.imei, "", "", true, 8);
                                // A return of 2 from Missatgeria.Missatge is shown as a failure to
                                // reach the device.
                                if (ss == 2) {
                                    ChangeVehicleProfile.this.showAlert(R.string.Error, R.string.NoconexionSet);
                                }

                            } else {
                                msgt = ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres());
                                issOnt = "";
                                textt = "";
                                isOnt = true;
                                Jsont = 8;
                                int ss = Missatgeria.Missatge(comM, ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres()), 8, dev.msisdn, ChangeVehicleProfile.this, userPrf, passwordPrf, dev.imei, "", "", true, 8);
                                if (ss == 2) {
                                    ChangeVehicleProfile.this.showAlert(R.string.Error, R.string.NoconexionSet);
                                }
                            }
                        } else {
                            msgt = ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres());
                            issOnt = "";
                            textt = "";
                            isOnt = true;
                            Jsont = 8;
                            int ss = Missatgeria.Missatge(comM, ATLProtocol.getLowRegisterCommand(dev.deviceTypeId, TornaKilometres()), 11, dev.msisdn, ChangeVehicleProfile.this, userPrf, passwordPrf, dev.imei, "", "", true, 8);
                            if (ss == 2) {
                                ChangeVehicleProfile.this.showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        }
                    }
                } else {
                    Log.i("INFO", "responseLogin:" + responseChange);
                    int msgInt = wS.getErrorMessage(responseChange);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeVehicleProfile.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(msgInt);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed save disables Next, so the user cannot send again from this screen.
                showAlert(R.string.Error, R.string.Noconexion);
                btnNext.setEnabled(false);
            }
        });
    }

    /**
     * Returns the odometer field in kilometres and caches it; with an empty field kilometros keeps
     * its previous value, 0 at first.
     */
    public int TornaKilometres() {

        // With kilometres selected any non-digit characters are stripped before parsing; with
        // miles the value is multiplied and truncated, e.g. 500 * 1.6093 = 804.65, giving 804.
        if(spinnerKilometros.getSelectedItemPosition()==0 && edtKms.getText().toString().trim().length() != 0)
            kilometros=Integer.parseInt(edtKms.getText().toString().replaceAll("[^\\d]",""));
        else if(edtKms.getText().toString().trim().length() != 0)
            kilometros=(int) (Integer.parseInt(edtKms.getText().toString()) * 1.6093);

        // Same key LlenarCampos reads, so the next visit shows this value.
        savePreferences(userPrf + "currentDevice_odom", String.valueOf(kilometros));
        return kilometros;
    }

    /**
     * Non-cancelable alert that only closes when OK is pressed.
     */
    public void showAlert(int title, int tipus) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(tipus);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancelable alert; when Cancel is true, both OK and dismissing it open SettingsActivity.
     */
    public void showAlert(int title, int tipus, final boolean Cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(tipus);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With Cancel false the listener does nothing more and the dialog closes by
                // itself.
                if (Cancel) {
                    Intent intent = new Intent(ChangeVehicleProfile.this, SettingsActivity.class);
                    startActivity(intent);
                    dialog.cancel();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (Cancel) {
                    Intent intent = new Intent(ChangeVehicleProfile.this, SettingsActivity.class);
                    startActivity(intent);
                    dialog.cancel();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_device) {
            // A GlobalVars flag chooses which of the two device table activities to open.
            if (GlobalVars.getConcox()) {
                Intent intent16 = new Intent(this, DeviceTableActivityConcox.class);
                startActivity(intent16);
            } else {
                Intent intent16 = new Intent(this, DeviceTableActivity.class);
                startActivity(intent16);
            }
            return true;
        } else if (id == R.id.action_map) {
            Intent intent2 = new Intent(this, RouteMapActivity.class);
            startActivity(intent2);
            return true;
        } else if (id == R.id.action_events) {
            // Communication types 2 and 3 open the historical screen; others open the events
            // table, both with "events" set to true.
            if(GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                Intent intent18 = new Intent(this, HistoricalActivtiy.class);
                intent18.putExtra("events",true);
                startActivity(intent18);
            }else{
                Intent intent5 = new Intent(this, EventsTableActivity.class);
                intent5.putExtra("events",true);
                startActivity(intent5);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        switch (requestCode) {
            case 111:
                if ((result.length > 0) && result[0] == PackageManager.PERMISSION_GRANTED) {
                    // For request code 111, a granted permission repeats the Next click so the
                    // save runs again from validation.
                    btnNext.callOnClick();
                } else {
                    showAlert(R.string.Error, R.string.permisionSMS);
                }
                break;
        }
    }

    public void savePreferences(String key, String value) {
        // Save the value to the SharedPreferences file
        SharedPreferences.Editor ed1 = sharedpreferences.edit();
        ed1.putString(key, value);
        Log.i("INFO", key + ": " + value);
        // commit() writes the value synchronously before returning.
        ed1.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 100:
                // Request code 100 completes the device message exchange with the fields stored
                // when the register command was sent.
                Missatgeria.processSMSresponse(true, ChangeVehicleProfile.this, Jsont);
                Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, ChangeVehicleProfile.this, issOnt, textt, isOnt, Jsont);
                break;
        }
    }
}
