/*
 * Second step of registering a tracker device. It loads the user's stored vehicle profile and the
 * profile option lists from a REST service, fills a form (name, make, model, displacement,
 * odometer, year, postal code, country), validates it, and registers the device with a JSON body.
 * Control runs as a chain of asynchronous calls: onCreate starts invokeWSVehProfile, whose success
 * calls invokeWS("ListProfileOptions", 1) to fill the spinners and fields, and choosing a make
 * fetches its models through invokeWS2. The Next button runs dialogCorrectField, then CreaJson,
 * which checks SIM and network before the PUT in invokeWS(String, JSONObject). A successful
 * registration either asks for a SIM change through invokeWSchangesim or goes straight to
 * EnviaMissatge, which composes configuration SMS messages; a result for request code 102 ends in
 * a dialog that opens MainActivity.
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
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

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
 * Keeps the form state as plain fields that the spinner listeners, button handlers and HTTP
 * callbacks read and write, so a value such as idMarca, kilometros or msisdnPlaceHolder may have
 * been set by an earlier step rather than by the method that reads it.
 */
public class Register2OpenActivity extends AppCompatActivity {
    /**
     * Two-letter country code sent as CodiPais; LlenarCampos sets it from the vehicle profile and
     * the country spinner replaces it when the user picks another entry.
     */
    String Country;
    int any, cilindrada;
    int Jsont;
    /**
     * Form inputs read by dialogCorrectField and CreaJson; edtDeviceNamePlaceHolder is bound to
     * the device-name view and prefilled from dev.
     */
    private EditText edtDeviceNamePlaceHolder, edtCilindrada, edtKms, edtAny, edtCodigoPostal;
    private EditText edtDeviceName;
    private EditText edtany, edtcilindrada, edtcodiPostal;
    private Spinner spinnerMarques, spinnerModel, spinnerKilometros, spinnerCountry;
    private Button btnNext, btn_ayuda_Dev_name, btn_info_Odometer;
    /**
     * Device record for the signed-in user, read from the local DBUsers database in onCreate or,
     * if that lookup throws, taken from GlobalVars; its name prefills the form and its imei is
     * used by invokeWSidMo.
     */
    private Device dev;

    /**
     * Registration case from the "Cas" extra; it selects which extras onCreate reads and which
     * messages EnviaMissatge sends, and is parsed as an int to look up the stored comm method. It
     * stays empty when the activity starts without extras.
     */
    String caso = "", deviceNamePlaceHolder = null;
    /**
     * Country entries from the ListProfileOptions response; each supplies the two-letter code used
     * to build the country spinner.
     */
    List<Prefix> listPrefix = new ArrayList<>();
    String imeiPlaceHolder = null, imei;
    int cas = 0;
    /**
     * prefix and msisdnPlaceHolder are joined into the phone number sent at registration; these
     * defaults hold only until extras or the register response replace them.
     */
    String telefon = "", prefix = "+34", operador = "", apnName = "", usernameOp = "", passwordOp = "";
    /**
     * idMarca and idModel use 0 for nothing chosen, which dialogCorrectField rejects. kilometros
     * is written by TornaKilometres during CreaJson and read later by EnviaMissatge, so the
     * odometer in the SMS is the value computed at registration time.
     */
    int idMarca = 0,idModel = 0, idPrefix = 0, kilometros = 0;
    WebService wS = new WebService();
    /**
     * Result codes parsed from responses; 1 means success and any other value is mapped to an
     * error message by wS.getErrorMessage.
     */
    int responseListMarques = 0, responseListModels = 0;
    /**
     * Makes from the options response, in the same order as the make spinner, which has one extra
     * blank position at index size() when the profile has no make.
     */
    List<Marca> listMarques;
    /**
     * Models shown in the model spinner; replaced on each make change by invokeWS2 and indexed by
     * spinner position in the model listener.
     */
    List<Model> listModel;
    /**
     * APN settings copied from the extras in cases 3 and 4; sent in the apn JSON object and
     * embedded in the APN configuration SMS.
     */
    String ApnName = "", StateApn = "", UsernameApn = "", PasswordApn = "";
    int isCustom = 0;
    /**
     * Two-letter code of the country picked in the spinner.
     */
    String PaisExtra = "";
    /**
     * idApn is read only from the case 3 extras and otherwise stays 0 in both simNew and apn;
     * idMov comes from the vehicle profile or from the device validation response.
     */
    int idApn = 0,idMov;
    int responseListPrefix = 0;
    /**
     * Vehicle profile from GetVehicleProfile; null until that call succeeds, which is why
     * printListView checks it before use.
     */
    VehicleProfile VehProfile;

    /**
     * values holds "display name|ISO code" strings sorted by name; valuesDef holds only the names
     * in the same order, so one spinner position indexes both lists.
     */
    List<String> values;
    List<String> valuesDef;
    String count = "";
    /**
     * primV, PVez and primVM mark the first onItemSelected event of the make, country and unit
     * spinners; each listener ignores that first event and acts on later ones, so the selection
     * made while prefilling from the profile does not trigger a model reload, a country change or
     * a unit conversion.
     */
    boolean primV = false;
    boolean PVez = false;
    boolean primVM = false;
    /**
     * Credentials from GlobalVars, used in web service URLs, the register body and message
     * sending; quilometresIni keeps the odometer text shown after prefilling.
     */
    private String userPrf, passwordPrf, quilometresIni;

    /**
     * Phone number of the device; it becomes the smsto: target and, after a successful register
     * call, is overwritten with the number in the response.
     */
    String msisdnPlaceHolder = "000000000";
    CommMethod comM;

    private SharedPreferences sharedpreferences;

    /**
     * responseRegister holds the register call's result code, where 1 means success.
     */
    int kilometres = 0, responseRegister = 0;
    int odometer;

    private SMSsender sms = new SMSsender();
    String textt;
    String msgt;
    Boolean isOnt;
    String issOnt;
    String codiPostal;


    /**
     * Binds the views, loads the device record, copies extras according to the "Cas" value, starts
     * the vehicle profile request and installs the listeners. The listeners exist before any
     * adapter does; the adapters are set later, when the options response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2_new);

        edtDeviceNamePlaceHolder = (EditText) findViewById(R.id.edtDevice);
        edtCilindrada = (EditText) findViewById(R.id.edtCilindrada);
        edtKms = (EditText) findViewById(R.id.edtKms);
        edtAny = (EditText) findViewById(R.id.edtAny);
        edtCodigoPostal = (EditText) findViewById(R.id.edtCodigoPostal);

        final Bundle extras = getIntent().getExtras();

        spinnerMarques = (Spinner) findViewById(R.id.spinerMarca);
        spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        btnNext = (Button) findViewById(R.id.btnNext1);

        //imei info
        userPrf = GlobalVars.getUserDB();
        passwordPrf =GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        // Looks up the user's device in the local database; any exception falls back to the device
        // kept in GlobalVars.
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        try {
            dev = usdbh.ReturnDevice(db, userPrf);
        }catch (Exception e){
            dev=GlobalVars.getdev();
        }

        TextView title = (TextView) findViewById(R.id.txtTitleRegisterDevice);
        title.setText(getString(R.string.step2of2));

        // Case "1" reads phone, prefix and IMEI, case "2" only the IMEI, case "3" the full SIM and
        // APN set including isCustom and idApn, and case "4" the APN set without those two and
        // with the operator under the key "OperadorName". Any other value keeps the defaults.
        if (extras != null) {
            caso= extras.getString("Cas");
            switch(caso) {

                case "1":
                    // The IMEI is assigned inside the log call, so removing this Log line would
                    // also remove the assignment.
                    Log.i("INFO",imeiPlaceHolder=extras.getString("IMEIPlaceHolder"));
                    msisdnPlaceHolder = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    idPrefix = extras.getInt("idPrefix");
                    break;

                case "2":
                    imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
                    break;

                case "3":
                    imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
                    msisdnPlaceHolder = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    operador = extras.getString("Operador");
                    idPrefix = extras.getInt("idPrefix");
                    ApnName = extras.getString("ApnName");
                    StateApn = extras.getString("StateApn");
                    UsernameApn = extras.getString("Username");
                    PasswordApn = extras.getString("Password");
                    isCustom = extras.getInt("isCustom");
                    idApn = extras.getInt("idApn");

                    break;

                case "4":
                    imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
                    msisdnPlaceHolder = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    operador = extras.getString("OperadorName");
                    ApnName = extras.getString("ApnName");
                    UsernameApn = extras.getString("Username");
                    PasswordApn = extras.getString("Password");
                    idPrefix = extras.getInt("idPrefix");
                    StateApn = extras.getString("StateApn");
                    break;

                default:
                    break;
            }
        }

        // Must be set before the options callback runs LlenarCampos, which reads the stored
        // odometer from these preferences.
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        edtDeviceNamePlaceHolder.setText(dev.getDeviceName());

        // Starts the asynchronous chain; the fields and spinners stay empty until the profile and
        // the options responses arrive.
        invokeWSVehProfile("GetVehicleProfile");




        btnNext.setVisibility(View.VISIBLE);

        // An index equal to listMarques.size() is the blank entry that printListView(1) appends
        // when the profile has no make; with five makes, position 5 clears make and model. Any
        // other index fetches that make's models with vehicle type "1".
        spinnerMarques.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                if (primV) {
                    if (arg2 != listMarques.size()) {
                        // The model is reset and the model spinner emptied before the request, so
                        // the old model is not kept with the new make while the new list loads.
                        idModel = 0;
                        spinnerModel.setAdapter(null);
                        idMarca = listMarques.get(arg2).getidMake();
                        String id = "" + idMarca;
                        invokeWS2("ListModelsByMakeAndVehType", id,
                                "1");
                    } else {
                        idMarca = 0;
                        idModel=0;
                        spinnerModel.setAdapter(null);
                    }
                }
                primV = true;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // This listener has no first-event flag, so a selection made when printListView(2) sets a
        // new adapter or preselects the profile's model also updates idModel.
        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                // Position maps straight into listModel, which matches the adapter built from it
                // in printListView(2).
                idModel = listModel.get(arg2).getidModel();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Position 0 is kilometres and 1 is miles, in the order set in inicializaSpinner. A change
        // converts the typed value, to km by multiplying by 1.6093 and to miles by 0.621371,
        // truncating each time, so a round trip can drift: 160 km becomes 99 mi and then 159 km.
        // Empty text is left as is.
        spinnerKilometros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {

                if (primVM) {
                    if(spinnerKilometros.getSelectedItemPosition()==0&&!edtKms.getText().toString().trim().isEmpty()){
                        double miles=Integer.parseInt(edtKms.getText().toString())*1.6093;
                        edtKms.setText(""+(int)miles);
                    }else
                        if(!edtKms.getText().toString().trim().isEmpty()){
                            // Local variable; it shadows the kilometres field, which is not
                            // changed here.
                            double kilometres=Integer.parseInt(edtKms.getText().toString())*0.621371;
                            edtKms.setText(""+(int)kilometres);

                    }
                }
                primVM = true;

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // dialogCorrectField returns 0 only when every check passes; otherwise it has already
        // shown the error dialog.
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int fieldsOk = dialogCorrectField(v);

                //passem el if per pasar a la següent activity
                if (fieldsOk == 0) {
                    CreaJson();
                    Log.i("INFO","Despres de WS");
                }
            } //onClick
        });
        btn_ayuda_Dev_name = (Button) findViewById(R.id.btn_info_Dev_name);
        btn_ayuda_Dev_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.DevInfo);
            }
        });
        btn_info_Odometer = (Button) findViewById(R.id.btn_info_Odometer);
        btn_info_Odometer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.OdomInfo);
            }
        });

        // The selected entry is split on the bar: the name goes to count and the ISO code to
        // PaisExtra and Country.
        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                if (PVez) {
                    StringTokenizer st = new StringTokenizer(values.get(arg2), "|");
                    count = st.nextToken();
                    PaisExtra = st.nextToken();
                    Country=PaisExtra;
                }
                PVez = true;

            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    //pais
    public void inicializaSpinner(int casInicialitza) {

        // Fills the country spinner and the unit spinner from the options data. Names come from
        // Locale for each two-letter code, so they follow the device language; casInicialitza
        // picks the default country, where 1 uses the profile's CodiPais and any other value the
        // device locale's country.
        values = new ArrayList<String>();
        valuesDef = new ArrayList<String>();
        for (int i = 0; i < listPrefix.size(); i++) {
            Locale loc = new Locale("", listPrefix.get(i).getiso2());
            values.add(loc.getDisplayCountry() + "|" + listPrefix.get(i).getiso2());

        }

        // A case-insensitive sort on the whole string orders by display name; the code after the
        // bar only breaks ties between equal names.
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
        // Built from the sorted list so that positions in valuesDef and values stay aligned.
        for (int i = 0; i < listPrefix.size(); i++) {
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            // The ISO code token is skipped here, so the APN state received in extras is kept.
            st.nextToken();
            valuesDef.add(count);
        }


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesDef);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCountry.setAdapter(dataAdapter);
        String countryVar = Locale.getDefault().getCountry();
        // Selects the first entry whose code matches; setting i to the size ends the loop. With no
        // match the spinner keeps position 0.
        for (int i = 0; i < listPrefix.size(); i++) {

            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            String codiIso = st.nextToken();

            if(casInicialitza==1) {
                if (codiIso.equals(VehProfile.CodiPais)) {
                    spinnerCountry.setSelection(i);
                    i = listPrefix.size();


                }
            }else{
                if (codiIso.equals(countryVar)) {
                    spinnerCountry.setSelection(i);
                    i = listPrefix.size();
                }
            }

        }

        // The order here fixes the unit positions used elsewhere: 0 is kilometres and 1 is miles.
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        List<String> listcountry = new ArrayList<String>();
        listcountry.add(getString(R.string.kms));
        listcountry.add(getString(R.string.Miles));


        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listcountry);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerKilometros.setAdapter(dataAdapter);


    }

    /**
     * Returns the odometer in kilometres and stores it in kilometros. With kilometres selected the
     * text is kept with non-digits removed; with miles it is multiplied by 1.6093 and truncated,
     * so 1000 miles gives 1609. Empty text leaves kilometros at its previous value, initially 0.
     */
    public int TornaKilometres() {

        if(spinnerKilometros.getSelectedItemPosition()==0&&!edtKms.getText().toString().trim().isEmpty())
            kilometros = Integer.parseInt(edtKms.getText().toString().replaceAll("[\\D]", ""));
        else if(!edtKms.getText().toString().trim().isEmpty()){
            kilometros=(int) (Integer.parseInt(edtKms.getText().toString())*1.6093);}

        return kilometros;
    }

    //Trucada al WS, en un tipus o un altre
    public void invokeWS(String tipo, final int fromTab) {

        // Requests the profile option lists; fromTab is passed on to inicializaSpinner and
        // LlenarCampos, where 1 uses the loaded vehicle profile and 2, as sent by invokeWSidMo,
        // uses the locale country and leaves the fields empty. A URL is built only for tipo
        // "ListProfileOptions".
        Log.i("INFO", "dins invokeWS");

        String url = null;

        if (tipo.matches("ListProfileOptions")) {
            Log.i("INFO", "SI ES ListProfileOptions");
            url = wS.createListProfileOptionsURL(tipo, "1");
            Log.i("INFO", url);


        }

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {

            // When the response returned by REST has Http
            // response code '200'


            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("INFO", "onSuccess");
                responseListMarques = wS.getResponseListEvents(response);


                if (responseListMarques == 1) {// SI el login és OK
                    // One response carries prefixes, makes and models together.
                    listPrefix = wS.getListPrefixOptions(response);
                    listMarques = wS.getListMarca(response);
                    listModel = wS.getListModel(response);
                    // inicializaSpinner must run first: it installs the unit adapter that
                    // LlenarCampos then sets to miles in imperial locales.
                    inicializaSpinner(fromTab);

                    LlenarCampos(VehProfile, fromTab);
                    // The ids are seeded from the profile so a prefilled form passes validation
                    // without the user touching the spinners.
                    idMarca=VehProfile.getIdMarca();
                    idModel=VehProfile.getIdModel();
                    // The model list is drawn only when the profile names a model; otherwise the
                    // model spinner stays empty until a make is chosen. Any exception is rethrown
                    // unchecked rather than handled here.
                    try {
                        printListView(1);
                        if(VehProfile.getIdModel()!=0)
                            printListView(2);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                } else {

                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListMarques);
                    int intResId;                                   // right message
                    intResId = wS.getErrorMessage(responseListMarques);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            Register2OpenActivity.this

                    );

                    // Setting Dialog Title
                    alertDialogBuilder.setTitle(R.string.Error);
                    // Setting Dialog Message
                    alertDialogBuilder.setMessage(intResId);

                    alertDialogBuilder.setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }

            // When the response returned by REST has Http
            // response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String content, Throwable error) {

                // Without the option lists the form cannot be completed, so Next is disabled.
                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);

            }
        });

    }

    /**
     * Fetches the models of one make. On success the model list and spinner are replaced, and the
     * profile's model is reselected if it is in the new list. Failure only shows an alert and
     * leaves Next enabled, unlike the other requests.
     */
    public void invokeWS2(String tipo, String marca, String vehicle) {
        Log.i("INFO", "dins invokeWS");

        String url = null;

        if (tipo.matches("ListModelsByMakeAndVehType")) {
            Log.i("INFO", "SI ES ListModelsByMakeAndVehType");
            url = wS.createListModelsURL(tipo, marca, vehicle);
            Log.i("INFO", url);

        }

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {

            // When the response returned by REST has Http
            // response code '200'



            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("INFO", "onSuccess");
                responseListModels = wS.getResponseListEvents(response);


                if (responseListModels == 1) {// SI el login és OK

                    listModel = wS.getListModel(response);
                    printListView(2);

                } else {

                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListModels);
                    int intResId;                                   // right message
                    intResId = wS.getErrorMessage(responseListModels);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            Register2OpenActivity.this

                    );

                    // Setting Dialog Title
                    alertDialogBuilder.setTitle(R.string.Error);
                    // Setting Dialog Message
                    alertDialogBuilder.setMessage(intResId);

                    alertDialogBuilder.setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }

            // When the response returned by REST has Http
            // response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String content, Throwable error) {
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });

    }

    public void showAlert(int title, int message) {

        // Modal alert that can only be closed with OK; used both for errors and for the help
        // texts.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this
        );
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    //Consulta
    public void printListView(int cas) {
        // cas 1 builds the make spinner and cas 2 the model spinner from the current lists, each
        // preselecting the profile's id. Both keep list order, so spinner position equals list
        // index.
        switch (cas) {
            case 1:

                List<String> list1 = new ArrayList<String>();
                for (int i = listMarques.size() - 1; i < listMarques.size(); i++) {
                    list1.size();
                }

                for (int i = 0; i < listMarques.size(); i++) {
                    list1.add(listMarques.get(i).getmakeName());
                }

                // The blank entry is added last, at index listMarques.size(), which the make
                // listener treats as no make.
                if(VehProfile!=null&&VehProfile.getIdMarca()==0)
                    list1.add(" ");
                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, list1);

                // Drop down layout style - list view with radio button
                dataAdapter1
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                spinnerMarques.setAdapter(dataAdapter1);

                // With no make in the profile the blank entry is selected; otherwise the make with
                // a matching id. If none matches, or VehProfile is null, the adapter's default
                // position 0 stays selected.
                for (int i = 0; i < listMarques.size(); i++) {
                    if(VehProfile!=null) {
                        if (VehProfile.getIdMarca() == 0) {
                            spinnerMarques.setSelection(listMarques.size());
                        } else {

                            if(listMarques.get(i).getidMake()== VehProfile.getIdMarca())
                                spinnerMarques.setSelection(i);
                        }
                    }
                }

                break;

            case 2:
                Log.i("INFO", "printListView");
                List<String> list2 = new ArrayList<String>();
                for (int i = 0; i < listModel.size(); i++)
                    list2.add(listModel.get(i).getmodelName());

                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, list2);

                // Drop down layout style - list view with radio button
                dataAdapter2
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                spinnerModel.setAdapter(dataAdapter2);

                // When the list belongs to a make other than the profile's, no id matches and
                // position 0 stays selected.
                for(int i=0;i<listModel.size();i++){
                    if(VehProfile!=null&&listModel.get(i).getidModel() == VehProfile.getIdModel())
                     spinnerModel.setSelection(i);

                }


                break;
        }

    }

    //comprovació camps correctes
    public int dialogCorrectField(View v) {
        // Checks the form in fixed order and reports only the first failure: make and model
        // chosen, displacement from 1 to 10000, odometer present and non-zero, at most 4294967 in
        // kilometres or 690000 in miles, year from 1900 to the current year, and a non-empty
        // postal code. Returns 0 when all pass and 1 after showing the dialog, whose text joins
        // the fixed prefix, the field name and the rule text.
        int fault1 = 0;
        int correcte = 0;
        String Message1 = "";
        String Message2 = "";
        String Message3 = "";


        //comprovem que no estigui buit cap camp
        int anyAct = Calendar.getInstance().get(Calendar.YEAR);
        if (
            (idMarca == 0 || idModel == 0)) {

            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Brand) + " " + getString(R.string.Model);
            Message3 = getString(R.string.fieldCannotBeEmpty2);
            fault1 = 1;
        } else if (edtCilindrada.getText().toString().trim().length() == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Displacement);
            Message3 = getString(R.string.fieldCannotBeEmpty2);
            fault1 = 1;
        } else if (Integer.valueOf(edtCilindrada.getText().toString()) == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Displacement);
            Message3 = getString(R.string.fieldCannotBeEmpty3);
            fault1 = 1;
        } else if (Integer.parseInt(edtCilindrada.getText().toString()) > 10000) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Displacement);
            Message3 = getString(R.string.DisplacemntRange);
            fault1 = 1;
        } else if (edtKms.getText().toString().trim().length() == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Odometer);
            Message3 = getString(R.string.fieldCannotBeEmpty2);
            fault1 = 1;
        } else if (Integer.valueOf(edtKms.getText().toString()) == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Odometer);
            Message3 = getString(R.string.fieldCannotBeEmpty3);
            fault1 = 1;
        } else if (Long.parseLong(edtKms.getText().toString()) > 4294967&&spinnerKilometros.getSelectedItemPosition()==0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Odometer);
            Message3 = getString(R.string.OdomKRange);
            fault1 = 1;
        } else if (Long.parseLong(edtKms.getText().toString()) >690000&&spinnerKilometros.getSelectedItemPosition()==1) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.Odometer);
            Message3 = getString(R.string.OdomMRange);
            fault1 = 1;
        }else if (edtAny.getText().toString().trim().length() == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.YearVehicle);
            Message3 = getString(R.string.fieldCannotBeEmpty2);
            fault1 = 1;
        } else if ((Long.parseLong(edtAny.getText().toString()) < 1900 || Long.parseLong(edtAny.getText().toString()) > anyAct)){
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.YearVehicle);
            Message3 = getString(R.string.RangeDate);
            fault1 = 1;
        }
        else if (edtCodigoPostal.getText().toString().trim().length() == 0) {
            Message1 = getString(R.string.fieldCannotBeEmpty1);
            Message2 = getString(R.string.CP);
            Message3 = getString(R.string.fieldCannotBeEmpty2);
            fault1 = 1;
        }
        if (fault1 == 1) {

            String Message02 = Message1 + " " + Message2 + " " + Message3;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this
            );
            alertDialogBuilder.setTitle(R.string.Error);
            alertDialogBuilder.setMessage(Message02);
            alertDialogBuilder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            fault1 = 0;

            correcte = 1;
        }
        return correcte;
    }

    //Function invoke WS VehProfile

    public void invokeWSVehProfile(String tipo) {

        // Requests the vehicle profile for the GlobalVars user, password and IMEI. Success stores
        // the profile and idMov and starts the options request with fromTab 1; cas is set once
        // that request is queued, before its response arrives. Failure disables Next.
        Log.i("INFO", "dins invokeWS");

        String url = null;

        if (tipo.matches("GetVehicleProfile")) {
            Log.i("INFO", "SI ES GetVehicleProfile");
            url = wS.createVehProfileURL(tipo, userPrf, passwordPrf, imei);


        }

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {

            // When the response returned by REST has Http
            // response code '200'


            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                Log.i("INFO", "onSuccess");
                responseListPrefix = wS.getResponseListEvents(response);


                if (responseListPrefix == 1) {// SI el login és OK
                    VehProfile = wS.getVehProfile(response);
                    idMov= VehProfile.getIdMovil();
                    invokeWS("ListProfileOptions", 1);
                    cas = 1;
                } else { //here login is not ok

                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListPrefix);
                    int intResId;                                   // right message
                    intResId = wS.getErrorMessage(responseListPrefix);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            Register2OpenActivity.this
                    );

                    // Setting Dialog Title
                    alertDialogBuilder.setTitle(R.string.Error);
                    // Setting Dialog Message
                    alertDialogBuilder.setMessage(intResId);

                    alertDialogBuilder.setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }

            // When the response returned by REST has Http
            // response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String content, Throwable error) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);

                }
        });

    }

    /**
     * Fills the form from the profile only when vegada is 1. The odometer comes from shared
     * preferences under the user name followed by "currentDevice_odom", defaulting to "0"; in an
     * imperial locale it is shown in miles, so a stored 1000 becomes 621, and the unit spinner is
     * moved to miles. primVM skips the unit spinner's first event, which keeps this
     * already-converted value from being converted again.
     */
    public void LlenarCampos(VehicleProfile VehProfile,int vegada){

        if(vegada==1){
            edtCilindrada.setText(""+VehProfile.getCilindrada());
            if (UnitLocale.getDefault() == UnitLocale.Imperial){
                double kilometres=(Double.parseDouble(sharedpreferences.getString(userPrf + "currentDevice_odom","0")))*0.621371;
                edtKms.setText(""+(int)kilometres);
                spinnerKilometros.setSelection(1);
            }else
                edtKms.setText(sharedpreferences.getString(userPrf + "currentDevice_odom","0"));
            edtAny.setText(""+VehProfile.getAnyVehiculo());
            edtCodigoPostal.setText(""+VehProfile.getCp());
            Country = VehProfile.getCodiPais();
            quilometresIni= edtKms.getText().toString();}

    }

    /**
     * Validates the device by its stored IMEI; on success it keeps idMov and requests the option
     * lists with fromTab 2, so the country defaults to the device locale and the fields are not
     * prefilled.
     */
    public void invokeWSidMo(String tipo) {
        Log.i("INFO", "dins invokeWS");

        String url = null;

        if (tipo.matches("ValidateDeviceByImei")) {
            Log.i("INFO", "SI ES ValidateDeviceByImei");
            url = wS.createDeviceByimeiURL(tipo,dev.imei,"");
            Log.i("INFO", url);


        }

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {

            // When the response returned by REST has Http
            // response code '200'


            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("INFO", "onSuccess");
                responseListMarques = wS.getResponseListEvents(response);


                if (responseListMarques == 1) {// SI el login és OK
                    idMov = wS.getIdMovil(response);
                    invokeWS("ListProfileOptions", 2);
                } else {

                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListMarques);
                    int intResId;                                   // right message
                    intResId = wS.getErrorMessage(responseListMarques);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            Register2OpenActivity.this

                    );

                    // Setting Dialog Title
                    alertDialogBuilder.setTitle(R.string.Error);
                    // Setting Dialog Message
                    alertDialogBuilder.setMessage(intResId);

                    alertDialogBuilder.setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String content, Throwable error) {

                showAlert(R.string.Error, R.string.NoconexionIn);
                btnNext.setEnabled(false);

            }
        });

    }

    /**
     * Builds the register body: userNew with the device name, placeholder IMEI, phone and
     * credentials; vehicleNew with the chosen ids, displacement, odometer in km, year, country
     * code and postal code; simNew with the phone and an apn object; and imei_old with the IMEI
     * from GlobalVars. The request is sent only when ComprovacioCob reports coverage, and a
     * JSONException is only printed.
     */
    public void CreaJson(){
        try {
            // Prefix and number are joined; userNew gets the result with spaces removed while
            // simNew gets it unchanged.
            String Phone = prefix+msisdnPlaceHolder;
            JSONObject params = new JSONObject();
            JSONObject userNew = new JSONObject();
            // first object
            userNew.put("DeviceName", edtDeviceNamePlaceHolder.getText().toString());
            userNew.put("Imei", imeiPlaceHolder);
            userNew.put("Msisdn",Phone.replace(" ","") );
            userNew.put("User", userPrf);
            userNew.put("Password", passwordPrf);
            userNew.put("Email", "");
            userNew.put("AppType", "1");
            userNew.put("TimeZone", 0);
            userNew.put("PlatformId", "2");
            userNew.put("MetricsId",0);

            params.put("userNew",userNew);

            JSONObject vehicleNew = new JSONObject();

            vehicleNew.put("IdMovil",0);
            vehicleNew.put("IdMarca",idMarca);
            vehicleNew.put("IdModel",idModel);
            vehicleNew.put("Cilindrada",Integer.parseInt(edtCilindrada.getText().toString()));
            // Also stores kilometros, which EnviaMissatge later puts in the register SMS.
            vehicleNew.put("Kms",TornaKilometres());
            vehicleNew.put("AnyVehiculo",Integer.parseInt(edtAny.getText().toString()));
            vehicleNew.put("CodiPais",Country);
            vehicleNew.put("Cp",edtCodigoPostal.getText().toString());

            params.put("vehicleNew",vehicleNew);

            JSONObject simNew = new JSONObject();
            simNew.put("Msisdn",Phone);
            simNew.put("IdApn",idApn);


            JSONObject apn = new JSONObject();

            apn.put("IdApn",idApn);
            apn.put("StateApn",StateApn);
            apn.put("OperatorName",operador);
            apn.put("ApnName",ApnName);
            apn.put("UserName",UsernameApn);
            apn.put("Password",PasswordApn);
            apn.put("IsCustomApn",isCustom);
            simNew.put("Apn",apn);

            params.put("simNew",simNew);

            params.put("imei_old", imei);



            if(ComprovacioCob()) {
                //Trucada al servei de registrar usuari
                invokeWS("RegisterImeiToUser", params);
            }
            else{
                showAlert(R.string.Error, R.string.NoconexionSMS);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * True only when the SIM is ready and the active network is connected; a connected Wi-Fi with
     * no ready SIM gives false.
     */
    public boolean ComprovacioCob() {
        Boolean cobertura = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean isSim = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (isSim) {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnected() indicates whenever network connection is established or not.
            cobertura = activeNetwork != null && activeNetwork.isConnected();
        }
        return cobertura;
    }

    /**
     * Sends the register body as a UTF-8 JSON PUT to the register URL. On result 1 it reads the
     * device type, the device's phone number, the SIM type and the pending-activation flag from
     * the response; the number replaces msisdnPlaceHolder, so later messages go to the number the
     * service returned.
     */
    public void invokeWS(String tipo,JSONObject j) {

        // Make RESTful webservice call using AsyncHttpClient object


        StringEntity request = null;
        try {
            request = new StringEntity(j.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = null;

        if (tipo.matches("RegisterImeiToUser")) {
            Log.i("INFO", "SI ES RegisterImeiToUser");
            url = wS.createRegisterURLV2(tipo);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.put(this, url, request, "application/json",  new TextHttpResponseHandler() {

            // When the response returned by REST has Http
            // response code '200'

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("INFO", "onSuccess");
                responseRegister = wS.getResponseRegisterUserNew(response);
                if (responseRegister == 1) {// SI el login és OK
                    int Keys = 0;
                    // Keys is the device type code that selects the command format in ATLProtocol
                    // and the stored comm method.
                    Keys=wS.getDeviceType(response);
                    msisdnPlaceHolder=wS.getMsisdn(response);
                    int typeSim = wS.getTypeSim(response);
                    int pendingActivateSim= wS.getPendingActivateSim(response);
                    // Final copy so the dialog's click handler can pass the device type on to
                    // invokeWSchangesim.
                    final int keys=Keys;
                    // Only a type-2 SIM with a pending activation gets the info dialog; every
                    // other successful registration sends the configuration SMS directly, with no
                    // SIM change request.
                    if(typeSim==2&&pendingActivateSim==1){
                        Spanned spannedContent = HtmlCompat.fromHtml(getString(R.string.infoEmnify1), HtmlCompat.FROM_HTML_MODE_LEGACY);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                Register2OpenActivity.this
                        );
                        alertDialogBuilder.setTitle(R.string.information);
                        alertDialogBuilder.setMessage(spannedContent);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK requests the SIM change with movement type 1;
                                        // EnviaMissatge runs only if that call reports success.
                                        invokeWSchangesim(imeiPlaceHolder, userPrf, passwordPrf, 1, "ChangeSIMservice",keys);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {
                        EnviaMissatge(keys, caso);
                    }

                } else {

                    Log.i("INFO", "responseLogin:" + responseRegister);
                    int intResId;                                   // right message
                    intResId = wS.getErrorMessage(responseRegister);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            Register2OpenActivity.this
                    );

                    // Setting Dialog Title
                    alertDialogBuilder.setTitle(R.string.Error);
                    // Setting Dialog Message
                    alertDialogBuilder.setMessage(intResId);
                    alertDialogBuilder.setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String content, Throwable error) {

                // Transport failures here get their own message, distinct from the options-loading
                // failure.
                showAlert(R.string.Error, R.string.NoconexionRe);

            }
        });

    }

    /**
     * Composes the configuration messages for device type Keys. In cases "3" and "4" an APN
     * message is opened first with request code 100, and then every case builds the register
     * command with kilometros, so those two cases start two compose screens one after the other.
     * Of the compose screens, only request code 102 leads to the success dialog in
     * onActivityResult.
     */
    public void EnviaMissatge(int Keys, String caso){
        String msgG3Vholder = "";
        String msgLowCost ="";
        String msgLowCostconc = "";

        switch(caso){
            case "3":
            case "4":
                // Type 54 uses the Conc variant of the APN command; other types are checked for
                // "UNSUPPORTED" and get error100 instead of a compose screen.
                if(Keys==54){
                    msgG3Vholder = ATLProtocol.getLowRegister2CommandConc(Keys,ApnName,UsernameApn,PasswordApn);
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);


                    sendIntent.setData(Uri.parse("smsto:"+msisdnPlaceHolder));
                    sendIntent.putExtra("sms_body", msgG3Vholder);
                    sendIntent.putExtra("exit_on_sent", true);
                    startActivityForResult(sendIntent, 100);
                }else {
                    msgG3Vholder = ATLProtocol.getLowRegister2Command(Keys, ApnName, UsernameApn, PasswordApn);
                    if(!msgG3Vholder.equals("UNSUPPORTED")) {

                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
                        sendIntent.putExtra("sms_body", msgG3Vholder);
                        sendIntent.putExtra("exit_on_sent", true);
                        startActivityForResult(sendIntent, 100);
                    }else{
                        showAlert(R.string.Error, R.string.error100);
                    }
                }


                break;
        }

        //Obtenir el SMS
        msgLowCost=ATLProtocol.getLowRegisterCommand(Keys,kilometros);

        // A register command of "UNSUPPORTED" for this device type skips all further sending and
        // shows error100.
        if(!msgLowCost.equals("UNSUPPORTED")) {
            UsersSQLiteHelper usdbh= new UsersSQLiteHelper(this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            // The comm method is looked up by the numeric case and the device type for
            // Missatgeria; the database is closed right after.
            comM=usdbh.ReturnCommMethodOpts(db,Integer.valueOf(caso),Keys);
            usdbh.close();
            if(Keys==54) {
                msgLowCostconc = ATLProtocol.getLowRegisterCommandConc(Keys,kilometros);
                // For Keys 54 on case "2" the message goes through Missatgeria with the stored
                // comm method instead of the SMS app. A return of 2 shows a connection error;
                // otherwise success is reported.
                if(caso.equals("2")){
                    if(Missatgeria.Missatge(comM,msgLowCostconc,17,msisdnPlaceHolder,this,userPrf,passwordPrf,imeiPlaceHolder,"","",true,9)==2){
                        showAlert(R.string.Error, R.string.NoconexionSet);
                    } else {
                        processSMSresponse(true);
                    }
                }else {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
                    sendIntent.putExtra("sms_body", msgLowCostconc);
                    sendIntent.putExtra("exit_on_sent", true);
                    startActivityForResult(sendIntent, 102);
                }
            }else{
                // Device types other than 54 always use the SMS app, whatever the case.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
                sendIntent.putExtra("sms_body", msgLowCost);
                sendIntent.putExtra("exit_on_sent", true);
                startActivityForResult(sendIntent, 102);
            }

        }else{
            showAlert(R.string.Error, R.string.error100);
        }
    }

    /**
     * true opens the dialog that leads to MainActivity; false shows an error and stays here.
     */
    public void processSMSresponse(Boolean sent){
        if(sent){
            showAlertReg(R.string.deviceTab, R.string.smsSentOk);
        }else{
            showAlert(R.string.Error, R.string.smsSentError);
        }
    }

    /**
     * Non-cancelable dialog whose OK starts MainActivity; this activity is not finished, so it
     * stays below in the back stack.
     */
    public void showAlertReg(int title, int message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this
        );
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(Register2OpenActivity.this, MainActivity.class);
                        Register2OpenActivity.this.startActivity(myIntent);
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Cancelable variant: the OK button only dismisses, and a dismiss does not fire the cancel
     * listener, so MainActivity opens only when close is true and the dialog is cancelled with
     * back or an outside touch.
     */
    public void showAlert(int title, int message, boolean close) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this
        );
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(close) {

                    Intent myIntent = new Intent(Register2OpenActivity.this, MainActivity.class);
                    Register2OpenActivity.this.startActivity(myIntent);
                    dialog.cancel();
                }
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Any result for request code 102 is treated as sent, whatever resultCode holds; code 100 and
     * all other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==102){
            processSMSresponse(true);
        }
    }

    //Appel al servei per canviar la sim a destins
    public void invokeWSchangesim(String imei, String username, String password, int movType, String tipo, int keys) {

        // Asks the service to change the SIM for the given IMEI, with a 50-second timeout and no
        // body; the imei parameter shadows the field. getResult3 equal to 1 sends the
        // configuration messages for keys2 and shows registerOK with close set; any other value
        // shows registerOK through showAlertReg without sending messages. Exceptions while
        // building or handling the call are only logged.
        String url = null;
        try {

            if (tipo.matches("ChangeSIMservice")) {
                Log.i("INFO", "SI ES ChangeSIMservice");
                url = wS.createChangesimURL(imei, username, password, movType, tipo);

            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            final int keys2=keys;
            client.put(url, new TextHttpResponseHandler() {

                // When the response returned by REST has Http
                // response code '200'


                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {

                    try {
                        Log.i("INFO", "invokeWSchangesim onSuccess " + response);

                        if (wS.getResult3(response)== 1) {

                            // Both steps run at once: the compose screens are started and the
                            // dialog is shown in this activity without waiting for them.
                            EnviaMissatge(keys2,caso);

                            showAlert(R.string.app_name, R.string.registerOK, true);
                        }else {

                            showAlertReg(R.string.app_name, R.string.registerOK);

                        }
                    }catch(Exception e){
                        Log.e("INFO","Catch invokeWSchangesim "+e.toString()) ;
                    }

                }


                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String content, Throwable error) {
                    // Failure is logged and the user is shown a connection error.
                    Log.e("INFO"," invokeWSchangesim onFailure");
                    showAlert(R.string.Error, R.string.NoconexionIn);

                }
            });

        }catch(Exception e){
            Log.e("INFO","Catch2 invokeWSchangesim"+e.toString()) ;
        }
    }
}
