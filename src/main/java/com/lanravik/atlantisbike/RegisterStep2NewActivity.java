/*
 * Collects vehicle details on the second registration screen and forwards them, with the values
 * received from the previous screen, to RegisterStep3NewActivity. onCreate reads the "Cas" extra
 * and copies the extras that case carries into fields. It then starts asynchronous requests for
 * the country prefix list and the list of makes, whose success callbacks fill the country and make
 * spinners; picking a make requests that make's models. Spinner listeners keep the chosen make,
 * model and country in shared fields, which the Next button reads once validation passes. Case "5"
 * makes most vehicle fields optional and validates with dialogCorrectField2, while cases "1" to
 * "4" use dialogCorrectField.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Each screen value travels as an Intent extra; nothing is returned to the caller.
 */
public class RegisterStep2NewActivity extends AppCompatActivity {

    /**
     * Inputs that the validators and the Next handler read: device name, displacement, odometer,
     * year and postal code.
     */
    private EditText edtDeviceNamePlaceHolder, edtCilindrada, edtKms, edtAny, edtCodigoPostal;
    private Button btnNext;
    /**
     * Filled by the make and model responses. Spinner positions index straight into these lists,
     * so an adapter must always be built from the same list the listener reads.
     */
    List<Marca> listMarques;
    List<Model> listModel;
    private Spinner spinnerMarques, spinnerModel,spinnerCountry,spinnerKilometros;
    private EditText edtDeviceName, edtcilindrada, edtany, edtcodiPostal;
    private Button btn_ayuda_Dev_name, btn_info_Odometer;
    /**
     * Registration case ("1" to "5") taken from the "Cas" extra. It picks which extras are read
     * here and which are forwarded.
     */
    String  caso = "";
    String deviceNamePlaceHolder=null;
    /**
     * Starts as an empty list so inicializaSpinner can run before the prefix response arrives. In
     * that case it builds an empty country list.
     */
    List<Prefix> listPrefix = new ArrayList<Prefix>();
    /**
     * Values handed over by the previous screen and passed on unchanged to the next one.
     */
    String imeiPlaceHolder = null, cas = "", telefon="", count = "",prefix="",operador="",
            apnName="", usernameOp = "", passwordOp = "";
    /**
     * values holds "displayName|iso2" entries in sorted order, and valuesDef holds only the
     * display names shown in the country spinner. Both share the same indices.
     */
    List<String> values;
    List<String> valuesDef;
    /**
     * PaisExtra is the ISO country code of the chosen country and is sent as "CodiPais".
     * codiPostal becomes "0" when the postal field is blank.
     */
    String PaisExtra = "",codiPostal;
    /**
     * idMarca and idModel are 0 when no make or model is chosen. cilindrada, odometer and any are
     * filled only by dialogCorrectField2 for case "5".
     */
    int cilindrada,odometer,any,idMarca = 0,idModel = 0,idPrefix = 0,kilometros = 0;
    WebService wS  = new WebService();
    /**
     * Last status code parsed from the make and model responses. A value of 1 means success.
     */
    int responseListMarques = 0,responseListModels = 0;
    /**
     * APN details received in case "3" and forwarded under the same keys.
     */
    String ApnName ="", StateApn="",UsernameApn = "", PasswordApn="";
    int isCustom=0,idApn=0;
    int responseListPrefix = 0;
    /**
     * primV and PVez turn true after the first selection event of the make and country spinners.
     * That lets each listener skip the event fired when its adapter is first attached.
     */
    boolean primV = false,PVez=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2_new);

        edtDeviceNamePlaceHolder = (EditText)findViewById(R.id.edtDevice);
        edtCilindrada = (EditText)findViewById(R.id.edtCilindrada);
        edtKms = (EditText)findViewById(R.id.edtKms);
        edtAny = (EditText)findViewById(R.id.edtAny);
        edtCodigoPostal = (EditText)findViewById(R.id.edtCodigoPostal);
        Bundle extras = getIntent().getExtras();

        spinnerMarques = (Spinner)findViewById(R.id.spinerMarca);
        spinnerModel = (Spinner)findViewById(R.id.spinnerModel);
        spinnerKilometros = (Spinner)findViewById(R.id.spinnerKilometros);
        btnNext = (Button)findViewById(R.id.btnNext1);

        if (extras != null){

            // If extras exist but "Cas" is absent, caso becomes null and the switch below cannot
            // run on it.
            caso = extras.getString("Cas");

            switch (caso){
                case "1":
                    imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
                    Log.i("INFO",imeiPlaceHolder);
                    telefon = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    idPrefix = extras.getInt("idPrefix");
                    // Cases "1", "3" and "4" also call inicializaSpinner right away, before the
                    // prefix list arrives. That attaches the kilometres/miles adapter at once; the
                    // country list is rebuilt when the response comes in.
                    invokeWSPrefix("ListPrefix");
                    inicializaSpinner();
                    break;
                case "2":
                    imeiPlaceHolder =  extras.getString("IMEIPlaceHolder");
                    // Cases "2" and "5" get their unit spinner only once the prefix response
                    // succeeds. Until then its selected position is not 1, so the odometer is read
                    // as kilometres.
                    invokeWSPrefix("ListPrefix");
                    break;
                case "3":
                    imeiPlaceHolder =  extras.getString("IMEIPlaceHolder");
                    telefon = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    operador = extras.getString("Operador");
                    idPrefix = extras.getInt("idPrefix");
                    ApnName = extras.getString("ApnName");
                    StateApn= extras.getString("StateApn");
                    UsernameApn= extras.getString("Username");
                    PasswordApn = extras.getString("Password");
                    isCustom = extras.getInt("isCustom");
                    idApn =  extras.getInt("idApn");
                    invokeWSPrefix("ListPrefix");
                    inicializaSpinner();
                    break;
                case "4":
                    imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
                    telefon = extras.getString("Telefon");
                    prefix = extras.getString("Prefix");
                    // Case "4" reads the operator under "OperadorName", unlike case "3", but both
                    // forward it as "Operador".
                    operador = extras.getString("OperadorName");
                    apnName = extras.getString("ApnName");
                    usernameOp = extras.getString("Username");
                    passwordOp = extras.getString("Password");
                    idPrefix = extras.getInt("idPrefix");
                    StateApn= extras.getString("StateApn");
                    invokeWSPrefix("ListPrefix");
                    inicializaSpinner();
                    break;
                case "5":
                    imeiPlaceHolder = " ";
                    invokeWSPrefix("ListPrefix");
            }
        }

        // The make list is requested in every case, including when no extras were supplied.
        invokeWS("ListMakesByVehType");
        btnNext.setVisibility(View.VISIBLE);

        spinnerMarques.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // The first selection event fires when the adapter is attached, not from the user.
                // In case "5" it is skipped; otherwise it loads the models of the first make shown.
                if(primV || !caso.equals("5")){
                    // In case "5", printListView adds a blank entry after the last make. Position
                    // listMarques.size() is that blank, so it clears both ids instead of loading
                    // models.
                    if(position == listMarques.size()){
                        idMarca = 0;
                        idModel = 0;
                        // The old model adapter is removed before the new model request, so a
                        // model from the previous make cannot stay selected.
                        spinnerModel.setAdapter(null);
                    } else {
                        idModel = 0;
                        spinnerModel.setAdapter(null);
                        idMarca =listMarques.get(position).getidMake();
                        String idMake = idMarca + "";
                        String vehType = "1";
                        invokeWS2("ListModelsByMakeAndVehType", idMake, vehType);
                    }
                }
                primV = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // Positions match listModel because printListView(2) builds the adapter from that
                // list in the same order.
                idModel =listModel.get(position).getidModel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Runs before either validator, so a blank postal code is sent as "0". Cases other
                // than "5" reject it in dialogCorrectField anyway.
                if(edtCodigoPostal.getText().toString().trim().length() == 0){
                    codiPostal = "0";
                } else {
                    codiPostal = edtCodigoPostal.getText().toString();
                }
                if(caso.equals("5")){
                    Intent i1 = new Intent(RegisterStep2NewActivity.this, RegisterStep3NewActivity.class);
                    // dialogCorrectField2 also stores cilindrada, odometer, any and
                    // deviceNamePlaceHolder, which are read right below. It must run before those
                    // fields are used.
                    if(dialogCorrectField2(view) == 0){
                        String[] valorsIMEI = new String[]{imeiPlaceHolder, deviceNamePlaceHolder, PaisExtra, "5"};
                        i1.putExtra("Cas", valorsIMEI[3]);
                        i1.putExtra("DeviceNamePlaceHolder", valorsIMEI[1]);
                        i1.putExtra("CodiPais", valorsIMEI[2]);
                        i1.putExtra("IMEIPlaceHolder", valorsIMEI[0]);
                        i1.putExtra("Cilindrada", cilindrada);
                        i1.putExtra("Kilometres", odometer);
                        i1.putExtra("VehicleAny", any);
                        i1.putExtra("CodigoPostal", codiPostal);
                        i1.putExtra("idMarca", idMarca);
                        i1.putExtra("idModel", idModel);
                        startActivity(i1);
                    }
                } else if(dialogCorrectField(view) == 0){
                    String deviceName = String.valueOf(edtDeviceNamePlaceHolder.getText());
                    Intent i = new Intent(RegisterStep2NewActivity.this, RegisterStep3NewActivity.class);
                    // Each case puts the IMEI at index 0, so the shared code after the switch can
                    // read valors[0] for all of them.
                    String[] valors = new String[]{};
                    switch(caso) {
                        case "1":
                            valors = new String[]{imeiPlaceHolder, telefon, prefix, deviceName, PaisExtra, "1"};
                            i.putExtra("Cas", valors[5]);
                            i.putExtra("MSISDNPlaceHolder", valors[1]);
                            i.putExtra("Prefix", valors[2]);
                            i.putExtra("DeviceNamePlaceHolder", valors[3]);
                            i.putExtra("CodiPais", valors[4]);
                            break;
                        case "2":
                            valors = new String[]{imeiPlaceHolder, deviceName, PaisExtra, "2"};
                            i.putExtra("Cas", valors[3]);
                            i.putExtra("DeviceNamePlaceHolder", valors[1]);
                            i.putExtra("CodiPais", valors[2]);
                            break;
                        case "3":
                            valors = new String[]{imeiPlaceHolder, telefon, prefix, operador, deviceName, PaisExtra, "3"};
                            i.putExtra("Cas", valors[6]);
                            i.putExtra("MSISDNPlaceHolder", valors[1]);
                            i.putExtra("Prefix", valors[2]);
                            i.putExtra("Operador", valors[3]);
                            i.putExtra("DeviceNamePlaceHolder", valors[4]);
                            i.putExtra("CodiPais", valors[5]);
                            i.putExtra("ApnName",ApnName);
                            i.putExtra("StateApn",StateApn);
                            i.putExtra("Username",UsernameApn);
                            i.putExtra("Password",PasswordApn);
                            i.putExtra("isCustom",isCustom);
                            i.putExtra("idApn",idApn);
                            break;
                        case "4":
                            valors = new String[]{imeiPlaceHolder, telefon, prefix, deviceName, operador,apnName, usernameOp, passwordOp, PaisExtra, "4"};
                            i.putExtra("Cas", valors[9]);
                            i.putExtra("MSISDNPlaceHolder", valors[1]);
                            i.putExtra("Prefix", valors[2]);
                            i.putExtra("DeviceNamePlaceHolder", valors[3]);
                            i.putExtra("Operador", valors[4]);
                            i.putExtra("ApnName", valors[5]);
                            i.putExtra("Username", valors[6]);
                            i.putExtra("Password", valors[7]);
                            i.putExtra("CodiPais", valors[8]);
                            i.putExtra("StateApn",StateApn);
                            break;
                    }
                    i.putExtra("IMEIPlaceHolder", valors[0]);
                    // Parsing here cannot meet a blank field, because dialogCorrectField has
                    // already rejected blank or over-range displacement and year.
                    i.putExtra("Cilindrada", Integer.parseInt(edtCilindrada.getText().toString()));
                    // Odometer converted to kilometres by TornaKilometres, using the current unit
                    // spinner choice.
                    i.putExtra("Kilometres", TornaKilometres());
                    i.putExtra("VehicleAny", Integer.parseInt(edtAny.getText().toString()));
                    i.putExtra("CodigoPostal", codiPostal);
                    i.putExtra("idMarca", idMarca);
                    i.putExtra("idModel", idModel);
                    startActivity(i);
                }
            }
        });

        btn_ayuda_Dev_name = (findViewById(R.id.btn_info_Dev_name));
        btn_ayuda_Dev_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both help buttons use showAlert, which is not cancelable, so the dialog closes
                // only through OK.
                showAlert(R.string.information, R.string.DevInfo);
            }
        });

        btn_info_Odometer= (findViewById(R.id.btn_info_Odometer));
        btn_info_Odometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.OdomInfo);
            }
        });

        spinnerCountry = (Spinner)findViewById(R.id.spinnerCountry);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,  long id) {
                // Skips the selection event fired when the adapter is attached. inicializaSpinner
                // has already set PaisExtra for the entry it selects.
                if(PVez){
                    // Reads the values field, not the local list of units declared in
                    // inicializaSpinner. Its index matches the spinner position because valuesDef
                    // was built from it in the same order.
                    String toParse = values.get(position);
                    StringTokenizer st = new StringTokenizer(toParse, "|");
                    count = st.nextToken();
                    PaisExtra = st.nextToken();
                }
                PVez = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Builds the country spinner from listPrefix, preselects the device locale's country, and
     * attaches the kilometres/miles unit spinner. It runs once per successful prefix response. In
     * cases "1", "3" and "4" it also runs once from onCreate with the empty starting list.
     */
    public void inicializaSpinner() {

        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        values = new ArrayList<>();
        valuesDef = new ArrayList<>();

        for (int i = 0; i < listPrefix.size(); i++) {
            // The display name comes from the device's own locale. The ISO code is kept after "|"
            // so the listener can recover it once the list is sorted.
            Locale loc = new Locale("", listPrefix.get(i).getiso2());
            values.add(loc.getDisplayCountry() + "|" + listPrefix.get(i).getiso2());
        }
        // Each entry begins with the display name, so sorting orders by country name. For example,
        // "Spain|ES" sorts after "France|FR" in English.
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

        // This loop leaves count and PaisExtra holding the last entry. The loop below overwrites
        // them. If the device country is not listed, PaisExtra is then set to the first entry in
        // sorted order.
        for (int i = 0; i < listPrefix.size(); i++) {
            String toParse = values.get(i);
            StringTokenizer st = new StringTokenizer(toParse, "|");
            count = st.nextToken();
            PaisExtra = st.nextToken();
            valuesDef.add(count);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesDef);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(spinnerArrayAdapter);
        String country;
        country = Locale.getDefault().getCountry();
        for (int i = 0; i < listPrefix.size(); i++) {
            String toParse = values.get(i);
            StringTokenizer st = new StringTokenizer(toParse, "|");
            count = st.nextToken();
            PaisExtra = st.nextToken();
            // Compares ISO codes. On a device whose default locale country is "FR", the
            // "France|FR" entry is selected, and setting i to the size ends the loop so PaisExtra
            // stays at that match.
            if (PaisExtra.equals(country)) {
                spinnerCountry.setSelection(i);
                i = listPrefix.size();
            }
        }
        // The isEmpty guard keeps an empty prefix list from reading values.get(0). In that case
        // count and PaisExtra keep their earlier values.
        if (!PaisExtra.equals(country) && !values.isEmpty()) {
            StringTokenizer st = new StringTokenizer(values.get(0), "|");
            count = st.nextToken();
            PaisExtra = st.nextToken();
        }
        spinnerKilometros = (Spinner) findViewById(R.id.spinnerKilometros);
        // This local list shadows the values field. The field keeps the country entries that the
        // country listener reads.
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.kms));
        values.add(getString(R.string.Miles));
        // Position 0 is kilometres and position 1 is miles. Every odometer check tests for
        // position 1 to mean miles.
        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKilometros.setAdapter(spinnerArrayAdapter1);
    }

    /**
     * Returns the odometer in kilometres. In kilometres mode, non-digit characters are stripped
     * before parsing. In miles mode the value is multiplied by 1.6093 and truncated, so 100 miles
     * gives 160. A blank field leaves kilometros at its previous value, which starts at 0.
     */
    public int TornaKilometres(){
        if(spinnerKilometros.getSelectedItemPosition() != 1) {
            if (edtKms.getText().toString().trim().length() != 0) {
                kilometros = Integer.parseInt(edtKms.getText().toString().replaceAll("[\\D]", ""));
            }
        } else {
            if (edtKms.getText().toString().trim().length() != 0) {
                kilometros = (int) (Integer.parseInt(edtKms.getText().toString()) * 1.6093);
            }
        }
        return kilometros;
    }

    public void invokeWS(String Peticion1){

        String url1=null;
        Log.i("INFO", "dins invokeWS");

        // matches needs the whole string to match, and only this request name builds a URL. Any
        // other name leaves url1 null.
        if (Peticion1.matches("ListMakesByVehType")) {
            String vehType = "1";
            Log.i("INFO", "SI ES ListMakesByVehType");
            url1 = wS.createListMarcaURL(Peticion1, vehType);
            Log.i("INFO", url1);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The handler is created on the UI thread, where this library delivers callbacks by
        // default. That is why the callbacks below can touch views and adapters directly.
        client.get(url1, new TextHttpResponseHandler() {

            //En caso de exito
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("INFO","onSuccess");
                // A parsed status of 1 means the body holds the make list. Any other value is
                // mapped by getErrorMessage to a string resource shown in the dialog.
                responseListMarques = wS.getResponseListEvents(responseString);
                if(responseListMarques==1){
                    listMarques = wS.getListMarca(responseString);
                    printListView(1);
                } else {
                    Log.i("INFO","login incorrecte");
                    Log.i("INFO","responseLogin:"+ responseListMarques);

                    final int missatge = wS.getErrorMessage(responseListMarques);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(missatge);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing, but close the dialog
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network or HTTP failure shows the no-connection message. The make spinner then
                // keeps whatever adapter it had before.
                showAlert(R.string.Error,R.string.NoconexionIn);
            }
        });

    }

    /**
     * Requests the models of one make for vehicle type "1". On success it fills the model spinner
     * through printListView(2).
     */
    public void invokeWS2(String Peticion1, String w_idMark, String vehType){

        String url1=null;
        Log.i("INFO", "dins invokeWS");

        if (Peticion1.matches("ListModelsByMakeAndVehType")) {
            Log.i("INFO", "SI ES ListModelsByMakeAndVehType");
            url1 = wS.createListModelsURL(Peticion1, w_idMark, vehType);
            Log.i("INFO", url1);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url1, new TextHttpResponseHandler() {

            //En caso de exito
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("INFO","onSuccess");
                responseListModels = wS.getResponseListEvents(responseString);
                if(responseListModels==1){
                    // Replaces listModel before the adapter is rebuilt, so the model listener
                    // never indexes the old list with the new positions.
                    listModel = wS.getListModel(responseString);
                    printListView(2);
                } else {
                    Log.i("INFO","login incorrecte");
                    Log.i("INFO","responseLogin:"+ responseListModels);

                    final int missatge = wS.getErrorMessage(responseListModels);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(missatge);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing, but close the dialog
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error,R.string.NoconexionIn);
            }
        });

    }

    /**
     * Shows a dialog from two string resource ids. setCancelable(false) stops back presses and
     * outside taps from closing it, so only OK dismisses it.
     */
    public void showAlert(int titulo, int mensage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the country prefix list. On success it replaces listPrefix and rebuilds the country
     * spinner with inicializaSpinner.
     */
    public void invokeWSPrefix(String Peticion1 ){

        String url1 = null;
        Log.i("INFO", "dins invokeWS");
        if (Peticion1.matches("ListPrefix")) {
            Log.i("INFO", "SI ES ListPrefix");
            url1 = wS.createListPrefixURL(Peticion1);
            Log.i("INFO", url1);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url1, new TextHttpResponseHandler() {

            //En caso de exito
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("INFO","onSuccess");
                responseListPrefix = wS.getResponseListEvents(responseString);

                if(responseListPrefix==1){
                    // Must be assigned before inicializaSpinner, which reads listPrefix for every
                    // entry it builds.
                    listPrefix = wS.getListPrefix(responseString);
                    inicializaSpinner();
                } else {
                    Log.i("INFO","login incorrecte");
                    Log.i("INFO","responseLogin:"+ responseListPrefix);

                    final int missatge = wS.getErrorMessage(responseListPrefix);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(missatge);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing, but close the dialog
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error,R.string.NoconexionIn);
            }
        });

    }

    /**
     * con 1 fills the make spinner from listMarques and con 2 fills the model spinner from
     * listModel. Any other value changes nothing.
     */
    public void printListView(int con){

        if(con==1){
            Log.i("INFO","printListView");
            List<String> values = new ArrayList<String>();
            int size = listMarques.size();
            for(int i = 0; i < listMarques.size(); i++) {
                values.add(listMarques.get(i).getmakeName());
            }
            // Only case "5" gets a trailing blank make, and it is selected at once. The form
            // therefore starts with no make, and the make listener maps that position to idMarca
            // 0.
            if(caso.equals("5")){
                values.add(" ");
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMarques.setAdapter(spinnerArrayAdapter);
            if(caso.equals("5")){
                spinnerMarques.setSelection(listMarques.size());
            }
        }
        else if(con==2){

            List<String> values = new ArrayList<String>();
            Log.i("INFO","printListView");
            for(int i = 0; i < listModel.size(); i++) {
                values.add(listModel.get(i).getmodelName());
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerModel.setAdapter(spinnerArrayAdapter);
        }
    }

    /**
     * Validates the form for cases "1" to "4". It returns 1 and shows a dialog on the first
     * failing check, or returns 0. Checks run in this order: displacement, odometer, year, postal
     * code. The device name is not checked here.
     */
    public int dialogCorrectField(View view){
        int error = 0;
        String motiuError1 = "";
        String motiuError2 = "";
        String motiuError3 = "";
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        // Each blank check comes before its parse, so the parse calls below never get an empty
        // string.
        if(edtCilindrada.getText().toString().trim().length() == 0){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.Displacement);
            motiuError3 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        } else if(Integer.parseInt(edtCilindrada.getText().toString()) > 10000){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.Displacement);
            motiuError3 = getString(R.string.DisplacemntRange);
            error = 1;
        } else if(edtKms.getText().toString().trim().length() == 0){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.Odometer);
            motiuError3 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        } else if(Long.parseLong(edtKms.getText().toString()) > 4294967 && spinnerKilometros.getSelectedItemPosition() != 1){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.Odometer);
            motiuError3 = getString(R.string.OdomKRange);
            error = 1;
        } else if(Long.parseLong(edtKms.getText().toString()) > 690000 && spinnerKilometros.getSelectedItemPosition() == 1){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.Odometer);
            motiuError3 = getString(R.string.OdomMRange);
            error = 1;
        } else if(edtAny.getText().toString().trim().length() == 0){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.YearVehicle);
            motiuError3 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        } else if(Long.parseLong(edtAny.getText().toString()) < 1900 || Long.parseLong(edtAny.getText().toString()) > year){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.YearVehicle);
            motiuError3 = getString(R.string.RangeDate);
            error = 1;
        } else if(edtCodigoPostal.getText().toString().trim().length() == 0){
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.CP);
            motiuError3 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        }

        if(error == 1){
            // The message is three strings joined by spaces: a common prefix, the field name and
            // the specific reason.
            String oMotiuError = motiuError1 + " " + motiuError2 + " " + motiuError3;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2NewActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(oMotiuError);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing, but close the dialog
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        return error;
    }

    /**
     * Validates the form for case "5" and stores the parsed values in cilindrada, odometer, any
     * and deviceNamePlaceHolder for the Next handler. Only the device name is required; a blank
     * displacement, odometer or year becomes 0.
     */
    public int dialogCorrectField2(View view){
        int error = 0;
        String motiuError1 = "";
        String motiuError2 = "";
        String motiuError3 = "";
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        // The three field checks below are separate if chains, not one else-if chain. When several
        // fields fail, the dialog shows the last one's reason.
        if(edtDeviceNamePlaceHolder.getText().toString().trim().length() != 0) {
            deviceNamePlaceHolder = edtDeviceNamePlaceHolder.getText().toString();
            if (edtCilindrada.getText().toString().trim().length() == 0) {
                cilindrada = 0;
            } else if (Integer.parseInt(edtCilindrada.getText().toString()) > 10000) {
                motiuError1 = getString(R.string.fieldCannotBeEmpty1);
                motiuError2 = getString(R.string.Displacement);
                motiuError3 = getString(R.string.DisplacemntRange);
                error = 1;
            } else {
                cilindrada = Integer.parseInt(edtCilindrada.getText().toString());
            }
            if (edtKms.getText().toString().trim().length() == 0) {
                odometer = 0;
            } else if (Long.parseLong(edtKms.getText().toString()) > 4294967 && spinnerKilometros.getSelectedItemPosition() != 1) {
                motiuError1 = getString(R.string.fieldCannotBeEmpty1);
                motiuError2 = getString(R.string.Odometer);
                motiuError3 = getString(R.string.OdomKRange);
                error = 1;
            } else if (Long.parseLong(edtKms.getText().toString()) > 690000 && spinnerKilometros.getSelectedItemPosition() == 1) {
                motiuError1 = getString(R.string.fieldCannotBeEmpty1);
                motiuError2 = getString(R.string.Odometer);
                motiuError3 = getString(R.string.OdomMRange);
                error = 1;
            } else if(spinnerKilometros.getSelectedItemPosition() != 1){
                odometer = Integer.parseInt(edtKms.getText().toString().replaceAll("[\\D]", ""));
            } else {
                odometer = (int) (Integer.parseInt(edtKms.getText().toString()) * 1.6093);
            }
            if (edtAny.getText().toString().trim().length() == 0) {
                any = 0;
            } else if (Long.parseLong(edtAny.getText().toString()) < 1900 || Long.parseLong(edtAny.getText().toString()) > year) {
                motiuError1 = getString(R.string.fieldCannotBeEmpty1);
                motiuError2 = getString(R.string.YearVehicle);
                motiuError3 = getString(R.string.RangeDate);
                error = 1;
            } else {
                any = Integer.parseInt(edtAny.getText().toString());
            }
        } else  {
            motiuError1 = getString(R.string.fieldCannotBeEmpty1);
            motiuError2 = getString(R.string.deviceName);
            motiuError3 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        }
        // Repeats the postal code defaulting from the click handler, so codiPostal is set even if
        // this method is called on its own.
        if(edtCodigoPostal.getText().toString().trim().length() == 0){
            codiPostal = "0";
        } else {
            codiPostal = edtCodigoPostal.getText().toString();
        }

        if(error == 1){
            String oMotiuError = motiuError1 + " " + motiuError2 + " " + motiuError3;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2NewActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(oMotiuError);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing, but close the dialog
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Returns 1 when any check failed and 0 otherwise. Some of the value fields may already
        // have been updated even when it returns 1.
        return error;
    }
}
