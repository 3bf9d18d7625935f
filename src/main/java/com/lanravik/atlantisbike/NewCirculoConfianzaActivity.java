/*
 * Lets the user pick which device events a trusted contact is notified about, then saves that
 * choice through a web service. onCreate reads credentials from GlobalVars and loads the device.
 * It splits the "dades" extra into phone and name. In the "UpdateAvis" case it ticks the switches
 * for the event codes already active. Pressing the add button runs GetEvents, which counts ticked
 * switches and sizes the shared Eventos array, then GetIds fills it in the same fixed order.
 * CreaJson wraps the codes into a request body, and invokeWSChange sends it with an HTTP PUT
 * before returning to CirculoConfianzaActivity on success.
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
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * Clase que muestra las alertas disponibles para la creación de nuevas alertas.
 * */

public class NewCirculoConfianzaActivity extends AppCompatActivity {

    private TextView txtDades, txtSIM,txtExternalS;
    private ImageView icon;
    private String name, phone,cas, passwordPrf, userPrf, imei;
    private Switch swiAlarm, swiSabotage, swiInternal, swiBatteryLow,swiOverspeed, swiMovNoA,
    swiRequest, swiInsideZ, swiOutsideZ, swiJammingIn,swiJammingOut,swiSIM, swiEmergencyIn,
            swiEmergencyOut,swiLectura;
    /**
     * Event codes for the contact: taken from the "AvisosActius" extra when updating, and rebuilt
     * from the switches each time the add button is pressed. Its length decides whether CreaJson
     * sends straight away or shows a dialog first.
     */
    protected int [] Eventos;
    private Button buttonAdd;
    private int DevType;
    List<AvisosClass> listAvisos;
    /**
     * Builds the request URL and turns the reply text and error codes into values this screen can
     * use.
     */
    WebService wS = new WebService();
    /**
     * Result code parsed from the last reply; 1 is handled as success, anything else as an error.
     */
    int responseChange;
    /**
     * Taken from the "credits" extra; a value of 0 adds an information dialog after a successful
     * save.
     */
    int credits;
    /**
     * Device loaded for userPrf. Its type is sent in the request and decides whether the SIM row
     * is shown.
     */
    Device dev;
    private int appType=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_circulo_c);

        Bundle bundle = this.getIntent().getExtras();
        // These credentials are sent in every request body built by CreaJson.
        passwordPrf=GlobalVars.getPassDB();
        imei=GlobalVars.getImeiDB();
        userPrf=GlobalVars.getUserDB();

        UsersSQLiteHelper entradasSQL = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = entradasSQL.getWritableDatabase();
        // Any exception while reading the device from the local database falls back to the device
        // held in GlobalVars.
        try {
            dev = entradasSQL.ReturnDevice(db, userPrf);
        }catch (Exception e){
            dev=GlobalVars.getdev();
        }

        txtExternalS = (TextView) findViewById(R.id.txtAlarmC);
        // SelectLabels loads the labels into GlobalVars, so it must run before the check below
        // reads them. A non-empty custom label replaces the default alarm text.
        entradasSQL.SelectLabels(db);
        db.close();
        entradasSQL.close();
        if (GlobalVars.getdInLabelDB().length()>0){
            txtExternalS.setText(GlobalVars.getdInLabelDB());
        }else{
            txtExternalS.setText(getResources().getString(R.string.alarm));
        }

        txtDades = (TextView) findViewById(R.id.txtDADES);

        // Without extras, cas, phone and name stay null and no switch is preset.
        if (bundle != null) {
         cas = bundle.getString("cas");
         String dades = bundle.getString("dades");

         // dades must hold at least two "/"-separated tokens, or nextToken throws. For example,
         // "555-0100/Home" gives phone "555-0100" and name "Home". Any further tokens are ignored.
         StringTokenizer st = new StringTokenizer(dades, "/");
         phone = st.nextToken();
         name = st.nextToken();
         txtDades.setText((getResources().getString(R.string.contactName))+" "+name+"\n"+ (getResources().getString(R.string.Tel))+" "+phone);

         credits=bundle.getInt("credits");


         // Only "UpdateAvis" presets switches. Any other case, such as "newAvis", starts with
         // every switch off. PrintEvents works here because setContentView already ran.
         switch (cas){
         case "UpdateAvis":
             Eventos=bundle.getIntArray("AvisosActius");
             PrintEvents();
         break;
             default:
                 break;
         }
        }

        // For this one device type the SIM switch, its label and its icon are hidden. INVISIBLE
        // keeps the row's space in the layout.
        if (ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.GMT200){
            swiSIM = (Switch)findViewById(R.id.swiSIM);
            txtSIM = (TextView) findViewById(R.id.txtSIM);
            icon = (ImageView) findViewById(R.id.iconS);
            icon.setVisibility(View.INVISIBLE);
            txtSIM.setVisibility(View.INVISIBLE);
            swiSIM.setVisibility(View.INVISIBLE);
        }

        buttonAdd = (Button) findViewById(R.id.buttonAddE);

        // GetEvents must run before CreaJson, because CreaJson reads the Eventos array that
        // GetEvents rebuilds.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetEvents();
                CreaJson();

            }
        });
    }

    /**
     * First of two passes over the switches. It only counts the ticked ones so that Eventos can be
     * allocated with exactly that length, which CreaJson and the reply handler rely on. For
     * example, with Alarm and SIM ticked, size ends at 2.
     */
    public void GetEvents() {

        int size = 0;
        swiAlarm = (Switch) this.findViewById(R.id.swiAlarm);
        if (swiAlarm.isChecked() == true) {
            size = size + 1;
        }
        swiSabotage = (Switch) this.findViewById(R.id.swiSabotage);
        if (swiSabotage.isChecked() == true) {
            size = size + 1;
        }
        swiInternal = (Switch) this.findViewById(R.id.swiInternal);
        if (swiInternal.isChecked() == true) {
            size = size + 1;
        }
        swiBatteryLow = (Switch) this.findViewById(R.id.swiBatteryLow);
        if (swiBatteryLow.isChecked() == true) {
            size = size + 1;
        }
        swiOverspeed = (Switch) this.findViewById(R.id.swiOverspeed);
        if (swiOverspeed.isChecked() == true) {
            size = size + 1;
        }
        swiMovNoA = (Switch) this.findViewById(R.id.swiMovNoA);
        if (swiMovNoA.isChecked() == true) {
            size = size + 1;
        }
        swiRequest = (Switch) this.findViewById(R.id.swiRequest);
        if (swiRequest.isChecked() == true) {
            size = size + 1;
        }
        swiInsideZ = (Switch) this.findViewById(R.id.swiInsideZ);
        if (swiInsideZ.isChecked() == true) {
            size = size + 1;
        }
        swiOutsideZ = (Switch) this.findViewById(R.id.swiOutsideZ);
        if (swiOutsideZ.isChecked() == true) {
            size = size + 1;
        }
        swiJammingIn = (Switch) this.findViewById(R.id.swiJammingIn);
        if (swiJammingIn.isChecked() == true) {
            size = size + 1;
        }
        swiJammingOut = (Switch) this.findViewById(R.id.swiJammingOut);
        if (swiJammingOut.isChecked() == true) {
            size = size + 1;
        }
        swiEmergencyIn = (Switch) this.findViewById(R.id.swiEmergencyIn);
        if (swiEmergencyIn.isChecked() == true) {
            size = size + 1;
        }
        swiEmergencyOut = (Switch) this.findViewById(R.id.swiEmergencyOut);
        if (swiEmergencyOut.isChecked() == true) {
            size = size + 1;
        }
        // The SIM switch is counted even when it is hidden, so a checked hidden switch still adds
        // a code.
        swiSIM = (Switch) this.findViewById(R.id.swiSIM);
        if (swiSIM.isChecked() == true) {
            size = size + 1;
        }

        swiLectura = (Switch) this.findViewById(R.id.swiLecturas);
        if (swiLectura.isChecked() == true) {
            size = size + 1;
        }

        // Replaces any codes preloaded in onCreate; only the current switch states are kept.
        Eventos = new int [size];
        // GetIds fills the array just allocated and relies on the switch states being unchanged
        // since the count.
        GetIds();
    }

    /**
     * Second pass: writes one fixed code per ticked switch at the next free index, in the same
     * switch order used for counting. Continuing the example, Alarm and SIM ticked give Eventos =
     * {10001, 30061}. If the count and this pass disagreed, the array would hold trailing zeros or
     * overflow.
     */
    public void GetIds (){
        int count=0;

        swiAlarm = (Switch) this.findViewById(R.id.swiAlarm);
        if (swiAlarm.isChecked()) {
            Eventos[count]=10001;
            count++;
        }
        swiSabotage = (Switch) this.findViewById(R.id.swiSabotage);
        if (swiSabotage.isChecked()) {
            Eventos[count]=10007;
            count++;
        }

        swiInternal = (Switch) this.findViewById(R.id.swiInternal);
        if (swiInternal.isChecked()) {
            Eventos[count]=30076;
            count++;
        }
        swiBatteryLow = (Switch) this.findViewById(R.id.swiBatteryLow);
        if (swiBatteryLow.isChecked()) {
            Eventos[count]=10009;
            count++;
        }
        swiOverspeed = (Switch) this.findViewById(R.id.swiOverspeed);
        if (swiOverspeed.isChecked()) {
            Eventos[count]=10026;
            count++;
        }
        swiMovNoA = (Switch) this.findViewById(R.id.swiMovNoA);
        if (swiMovNoA.isChecked()) {
            Eventos[count]=10095;
            count++;
        }
        swiRequest = (Switch) this.findViewById(R.id.swiRequest);
        if (swiRequest.isChecked()) {
            Eventos[count]=10148;
            count++;
        }
        swiInsideZ = (Switch) this.findViewById(R.id.swiInsideZ);
        if (swiInsideZ.isChecked()) {
            Eventos[count]=50001;
            count++;
        }
        swiOutsideZ = (Switch) this.findViewById(R.id.swiOutsideZ);
        if (swiOutsideZ.isChecked()) {
            Eventos[count]=51001;
            count++;
        }
        swiJammingIn = (Switch) this.findViewById(R.id.swiJammingIn);
        if (swiJammingIn.isChecked()) {
            Eventos[count]=30026;
            count++;
        }

        swiJammingOut = (Switch) this.findViewById(R.id.swiJammingOut);
        if (swiJammingOut.isChecked()) {
            Eventos[count]=30088;
            count++;
        }

        swiEmergencyIn = (Switch) this.findViewById(R.id.swiEmergencyIn);
        if (swiEmergencyIn.isChecked()) {
            Eventos[count]=31631;
            count++;
        }
        swiEmergencyOut = (Switch) this.findViewById(R.id.swiEmergencyOut);
        if (swiEmergencyOut.isChecked()) {
            Eventos[count]=31630;
            count++;
        }
        swiSIM = (Switch) this.findViewById(R.id.swiSIM);
        if (swiSIM.isChecked()) {
            Eventos[count]=30061;
            count++;
        }

        swiLectura = (Switch) this.findViewById(R.id.swiLecturas);
        if (swiLectura.isChecked()) {
            // count is not advanced here because no code is written after the last switch.
            Eventos[count]=31608;
        }
    }

    /**
     * Reverse of GetIds: ticks the switch for each known code in Eventos. Unknown codes are
     * ignored, duplicates just tick the same switch again, and no switch is ever unticked. Eventos
     * must be set before this is called.
     */
    public void PrintEvents(){
        for (int i=0;i<Eventos.length;i++){
            switch (Eventos[i]) {
                case 10001:
                    swiAlarm = (Switch) this.findViewById(R.id.swiAlarm);
                    swiAlarm.setChecked(true);
                    break;
                case 10007:
                    swiSabotage = (Switch) this.findViewById(R.id.swiSabotage);
                    swiSabotage.setChecked(true);
                    break;
                case 30076:
                    swiInternal = (Switch) this.findViewById(R.id.swiInternal);
                    swiInternal.setChecked(true);
                    break;
                case 10009:
                    swiBatteryLow = (Switch) this.findViewById(R.id.swiBatteryLow);
                    swiBatteryLow.setChecked(true);
                    break;
                case 10026:
                    swiOverspeed = (Switch) this.findViewById(R.id.swiOverspeed);
                    swiOverspeed.setChecked(true);
                    break;
                case 10095:
                    swiMovNoA = (Switch) this.findViewById(R.id.swiMovNoA);
                    swiMovNoA.setChecked(true);
                    break;
                case 10148:
                    swiRequest = (Switch) this.findViewById(R.id.swiRequest);
                    swiRequest.setChecked(true);
                    break;
                case 50001:
                    swiInsideZ = (Switch) this.findViewById(R.id.swiInsideZ);
                    swiInsideZ.setChecked(true);
                    break;
                case 51001:
                    swiOutsideZ = (Switch) this.findViewById(R.id.swiOutsideZ);
                    swiOutsideZ.setChecked(true);
                    break;
                case 30026:
                    swiJammingIn = (Switch) this.findViewById(R.id.swiJammingIn);
                    swiJammingIn.setChecked(true);
                    break;
                case 30088:
                    swiJammingOut = (Switch) this.findViewById(R.id.swiJammingOut);
                    swiJammingOut.setChecked(true);
                    break;
                case 31631:
                    swiEmergencyIn = (Switch) this.findViewById(R.id.swiEmergencyIn);
                    swiEmergencyIn.setChecked(true);
                    break;
                case 31630:
                    swiEmergencyOut = (Switch) this.findViewById(R.id.swiEmergencyOut);
                    swiEmergencyOut.setChecked(true);
                    break;
                case 30061:
                    swiSIM = (Switch) this.findViewById(R.id.swiSIM);
                    swiSIM.setChecked(true);
                    break;
                case 31608:
                    swiLectura = (Switch) this.findViewById(R.id.swiLecturas);
                    swiLectura.setChecked(true);
                    break;

            }

        }

    }

    /**
     * Builds the body
     * {"user","password","imei","appType":"1","avisos":{"AvisosMovil":[{"DeviceTypeId","Events":[{"Event":code},...],"Phone"}]}}
     * from the credentials, device, Eventos and phone. It then either sends it or asks first when
     * no event is selected.
     */
    public void CreaJson(){

        try {
            JSONObject jPerson = new JSONObject();
            jPerson.put("user", userPrf);
            jPerson.put("password", passwordPrf);
            jPerson.put("imei",imei);
            jPerson.put("appType", "1");

            JSONObject avisoMovil= new JSONObject();
            avisoMovil.put("DeviceTypeId",dev.getDeviceTypeId());

            JSONArray array = new JSONArray();
            for (int i = 0; i < Eventos.length; i++) {
                JSONObject eventObject = new JSONObject();
                eventObject.put("Event", Eventos[i]);


                // Each code goes to the same index it has in Eventos, so the order of the switches
                // is kept in the request.
                array.put(i, eventObject);

            }

            avisoMovil.put("Events",array);
            // Normalises the phone to digits and other remaining characters. Brackets and dashes
            // become spaces, then every space is removed; for example "(93) 555-01 00" becomes
            // "935550100". The field itself is overwritten, so repeating this gives the same
            // result.
            phone = phone.replace("(", " ");
            phone = phone.replace(")", " ");
            phone = phone.replace("-", " ");
            phone = phone.replace(" ", "");
            avisoMovil.put("Phone", phone);


            JSONObject avisos = new JSONObject();
            JSONArray avisosMovil = new JSONArray();
            // The contact is sent as the single element of the AvisosMovil array.
            avisosMovil.put(0, avisoMovil);

            avisos.put("AvisosMovil",avisosMovil);

            jPerson.put("avisos", avisos);


            // An empty selection is treated differently by case. For "newAvis" only a warning is
            // shown and nothing is sent. In every other case a confirmation is shown, and OK sends
            // the empty event list.
            if(Eventos.length==0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (cas.equals("newAvis")) {
                    builder.setTitle(R.string.alertDialog);
                    builder.setMessage(R.string.avisoNoalerta);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else{
                    // No events left: ask before removing the contact
                    builder.setTitle(R.string.alertDialog);
                    builder.setMessage(R.string.EliminaContacte);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            invokeWSChange("UpdateAvisosMovil",jPerson);
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }else{
                // With at least one event selected, the request is sent without any dialog.
                invokeWSChange("UpdateAvisosMovil",jPerson);
            }




        } catch (JSONException e) {
            // A JSON error is only printed; no request is sent and no message is shown.
            e.printStackTrace();
        }

    }

    /**
     * Sends params as a UTF-8 JSON body with an HTTP PUT and handles the reply on this screen. The
     * URL comes from wS only for "UpdateAvisosMovil". matches needs the whole string to fit the
     * pattern, so this acts as an exact comparison for that literal.
     */
    public void invokeWSChange(String url, JSONObject params){


        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity = null;
        String urlWS = null;

        try {


            entity = new StringEntity(params.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url.matches("UpdateAvisosMovil")){
            Log.i("INFO", "SI ES UpdateAvisosMovil");
            urlWS =  wS.createChangeVehicleProfileURL(url);
        }

        // Passing the activity as context ties the request to it in AsyncHttpClient. The handler
        // is created on the main thread, so its callbacks can show dialogs and start activities.
        client.put(NewCirculoConfianzaActivity.this, urlWS, entity, "application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {//se ha realizado conexión
                Log.i("INFO", "onSuccess");
                // getResponseLogin turns the reply text into a result code; the branches below
                // treat 1 as success.
                responseChange = wS.getResponseLogin(responseString);

                if (responseChange == 1) {//no hay error
                    // All success paths end at CirculoConfianzaActivity. An empty event list is
                    // checked first, so that path never shows the credits dialog. With credits at
                    // 0, the move happens only after the user presses OK.
                    if (Eventos.length == 0) {
                        Intent intent = new Intent(NewCirculoConfianzaActivity.this, CirculoConfianzaActivity.class);
                        startActivity(intent);
                    } else if (credits == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewCirculoConfianzaActivity.this);
                        builder.setTitle(R.string.information);
                        builder.setMessage(R.string.InfoCreditsAl);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(NewCirculoConfianzaActivity.this, CirculoConfianzaActivity.class);
                                startActivity(intent);

                            }
                        });

                        // Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        Intent intent = new Intent(NewCirculoConfianzaActivity.this, CirculoConfianzaActivity.class);
                        startActivity(intent);
                    }
                } else {//error al hacer Change

                    Log.i("INFO", "responseLogin:" + responseChange);
                    // getErrorMessage maps the result code to a string resource id, which
                    // setMessage(int) below displays.
                    int messageResponse = wS.getErrorMessage(responseChange);

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewCirculoConfianzaActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageResponse);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });


                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //error fatal no concluye el change
                Log.i("INFO", "onFailure:" + statusCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(NewCirculoConfianzaActivity.this);
                builder.setTitle(R.string.Error);
                builder.setMessage(R.string.Noconexion);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }


        });

    }


    /**
     * Inflates the shared menu whose items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_device:
                // A global flag chooses which of the two device table screens opens.
                if (GlobalVars.getConcox()){
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                }else {
                    startActivity(new Intent(this, DeviceTableActivity.class));
                }
                return true;
            case R.id.action_events:
                // Uses the device from GlobalVars, not dev. comType 2 or 3 opens
                // HistoricalActivtiy; any other value opens EventsTableActivity. Both receive
                // "events" = true.
                if(GlobalVars.getdev().getcomType()==2||GlobalVars.getdev().getcomType()==3){
                    intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }else {
                    intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }

                return true;

            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        // Any other item, including Home/Up, is handled by the superclass.
        return super.onOptionsItemSelected(item);
    }


}
