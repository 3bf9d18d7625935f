/*
 * Shows a device's events in a RecyclerView, in one of two modes chosen by the boolean intent
 * extra "events". In the latest-events mode, the settings request (GetAppAllDevSettings) runs
 * first. Its callback asks for the last num events (ListNumEvents) when the response code is 1 or
 * the request fails, and ControlEvents filters and trims the result before printListView draws it.
 * In the filtered mode, a serialized list arrives in the "extra" bundle, is filtered in onCreate
 * and is drawn by getSettingsOnly once settings are loaded. Settings of type 42 become
 * DigitalInput entries whose label and icon replace the default text and image of event code
 * 10001, and swiped rows are deleted on the server after a confirmation.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class EventsTableActivity extends AppCompatActivity {

    Events eve;
       String imeiPrf;                                                                                   // iMEI
    String userPrf;                                                                                  // nom d'usuari
    String passwordPrf;                                                                                 // password
    SharedPreferences sharedpreferences;                                                             // Permet guardar dades permanentment
    int responseListEvents = 0;                                                                      // Codi resposta WS llista events
    int responseConfig = 0;                                                                         // Codi resposta WS configuració
    boolean events_reg;                                                                                // Indica si cal demanar la llista d'events general
    WebService wS = new WebService();                                                                // Objecte que invoca el WS
    List<UserAppDevices> devUserList = new ArrayList<>();                                            // Llista de dispositius amb els seus identificaodrs, descripcions i alies
    List<Events> listEvents = new ArrayList<>();                                                          // Llista de events
    /**
     * Reversed copy of listEvents, rebuilt on each printListView call and handed to the adapter so
     * that its index i matches display row i.
     */
    List<Events> listEvents_aux;
    /**
     * Settings parsed from the GetAppAllDevSettings response; loadSavedSettings reads only the
     * entries of type 42.
     */
    List<DevSettings> listDevSet;
    /**
     * Number of events asked for in every ListNumEvents request, sent as the fourth URL parameter.
     */
    int num = 30;
    /**
     * Notification text from the "notification" extra, which replaces this initial value in
     * onCreate and is null when the extra is absent; onResume shows it once and then nulls it.
     */
    String mss = "res";

    //description of the events
    String[] valuesEqtiquetsDI; //descripció de cada event
    //propietats a mostrar en cada event
    String[] subValuesEqtiquetsDI;///de cada element , típicament la hora i data
    //imatges a mostrar en cada event
    int[] iconsValues; //icones de cada element


    ImageButton Orden;
    Boolean PrimeraVez = true;
    /**
     * Flips on each press of the order button and picks the asc or desc icon; the list itself is
     * reversed on every press whatever this value is.
     */
    Boolean ordenD = false;
    Boolean touch = true;
    CoordinatorLayout coordinatorLayout;

    TextView txtTitleEvents;

    ImageButton ibtnSearch;
    ImageButton ibtnRefresh;

    RecyclerView liViEvents;
    EventsArrayAdapter adapter;
    /**
     * Kept so that the previous helper can be detached before a new one is attached after each
     * redraw.
     */
    private ItemTouchHelper itemTouchhelper;

    /**
     * Filled by loadSavedSettings with one entry per type-42 setting; entries are only appended,
     * so index 0, the only one printListView reads, stays the first one loaded.
     */
    ArrayList<DigitalInput> digitalInputs = new ArrayList<DigitalInput>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events_table);
        liViEvents = (RecyclerView) findViewById(R.id.recyclerView);
        ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
        ibtnRefresh = (ImageButton) findViewById(R.id.ibtnRefresh);
        txtTitleEvents = (TextView) findViewById(R.id.txtTitleEvents);
        Bundle extras = getIntent().getExtras();
        // True selects the latest-events mode, and later reloads (refresh, failed delete,
        // cancelled swipe) fetch from the server instead of redrawing the list in memory.
        events_reg = extras.getBoolean("events");
        mss = extras.getString("notification");

        Orden = (ImageButton) findViewById(R.id.btnOrdenar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);


        userPrf = GlobalVars.getUserDB();                                                          // recupera el nom d'usuari
        passwordPrf = GlobalVars.getPassDB();                                                      // recupera el password
        imeiPrf = GlobalVars.getImeiDB();                                                           // recupera el imei


        // Latest-events mode: the list is not drawn here but from the network callbacks started
        // below.
        if (this.events_reg) {  // obtenir la llista d'events general

            userPrf = GlobalVars.getUserDB();                                                          // recupera el nom d'usuari
            passwordPrf = GlobalVars.getPassDB();                                                      // recupera el password
            imeiPrf = GlobalVars.getImeiDB();
            String[] params = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};

            // In promo or open-app mode no request is made, so the list stays empty and the
            // refresh, search and order buttons are disabled. The info alert appears only while
            // the OpenEv flag is set, and the flag is cleared after showing it.
            if (!GlobalVars.getPROMO()&&!GlobalVars.getOPENAPP()) {
                invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imeiPrf, false, "1");
            }else{
                this.ibtnRefresh.setEnabled(false);
                this.ibtnSearch.setEnabled(false);
                this.Orden.setEnabled(false);
                if(GlobalVars.getOpenEv()){
                    showAlert(R.string.Attention,R.string.InfoOpen);
                    GlobalVars.setOpenEv(false);
                }
            }

        }else{// dibuixar la list view directament amb els events rebuts
            // Filtered mode: the events come ready-made from the caller, so only settings are
            // fetched before drawing.
            this.txtTitleEvents.setText(R.string.filteredEvents);
            this.txtTitleEvents.setAllCaps(true);
            Bundle args = getIntent().getBundleExtra("extra");

            listEvents = (List<Events>) args.getSerializable("listEvents");

            // A missing "listEvents" entry leaves listEvents null; only the alert is shown and
            // nothing is drawn.
            if( listEvents   == null) {                                                                               // si no hi ha events

                // mostrar alerta
                AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                dialogo.setTitle(R.string.notificationTitle);
                dialogo.setMessage(R.string.notEvent);
                dialogo.setCancelable(false);
                dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {

                        // butó aceptar
                        dialogo1.cancel();

                    }
                });
                AlertDialog alert = dialogo.create();
                alert.show();
            }else {
                // Walks from the last index down so that removing element x never shifts an
                // element not yet visited. For a size of 3, x takes 2, 1, 0, and each event whose
                // description resource is 0 is dropped.
                int x = listEvents.size() - 1;
                int size = listEvents.size();
                for (int i = 0; i < size; i++) {
                    if (wS.getEventDescription(listEvents.get(x).eventCode) == 0) {

                        listEvents.remove(x);

                    }
                    x--;
                }



                 // Drawing waits for the settings callback so that digitalInputs is filled before
                 // code 10001 rows get their labels; a failed request still draws the list with
                 // default texts.
                 getSettingsOnly();



            }
        }


        ibtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Search");
                Intent selectperiod = new Intent(EventsTableActivity.this, SelectEventsPeriodActivity.class);
                EventsTableActivity.this.startActivity(selectperiod);
            }
        });

        // Switches to the latest-events mode for good (events_reg becomes true) and requests
        // events directly, without reloading settings, so the digitalInputs loaded earlier are
        // reused.
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Refresh");
                txtTitleEvents.setText(R.string.lastEvents);
                txtTitleEvents.setAllCaps(true);
                events_reg=true;
                userPrf = GlobalVars.getUserDB();                                                          // recupera el nom d'usuari
                passwordPrf = GlobalVars.getPassDB();                                                      // recupera el password
                imeiPrf = GlobalVars.getImeiDB();
                String[] params = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                touch = true;

                invokeWS("ListNumEvents", params);
            }
        });

        // Each press reverses listEvents in place and redraws it; because printListView shows the
        // list back to front, the visible order flips too. An empty list only changes the icon.
        Orden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (ordenD == false) {
                        Orden.setImageResource(R.mipmap.asc);
                        ordenD = true;
                    } else {
                        Orden.setImageResource(R.mipmap.desc);
                        ordenD = false;
                    }
                    if(!listEvents.isEmpty()) {
                        // Clearing the adapter first drops the old rows before the new adapter is
                        // set, and the swipe helper is re-attached because the redraw builds a new
                        // adapter.
                        liViEvents.setAdapter(null);
                        Collections.reverse(listEvents);
                        touch = true;
                        printListView();
                        enableSwipeToDeleteAndUndo();
                    }

                }catch (Exception E){

                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_events_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {                                             // menu que mostra per anar a configuració i a Map
        int id = item.getItemId();

        switch(id){
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            case R.id.action_map:
                Intent maps = new Intent(this, RouteMapActivity.class);
                startActivity(maps);
                return true;
            case R.id.action_device:
                // The device screen has a separate activity when the Concox flag is set in
                // GlobalVars.
                if (GlobalVars.getConcox()){

                    Intent device = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(device);

                }else {
                    Intent device = new Intent(this, DeviceTableActivity.class);
                    startActivity(device);
                }
                return true;
        }

        // Unmatched items are also reported as handled.
        return true;

    }

    /**
     * Runs after a successful ListNumEvents response. It filters out events without a description,
     * keeps only the last 20 entries, draws them and enables swipe-to-delete; a null list only
     * shows the no-events alert.
     */
    public void ControlEvents(){

       if( listEvents   == null) {                                                                               // si no hi ha events

            // mostrar alerta
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
            dialogo.setTitle(R.string.notificationTitle);
            dialogo.setMessage(R.string.notEvent);
            dialogo.setCancelable(false);
            dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {

                    // butó aceptar
                    dialogo1.cancel();

                }
            });
            AlertDialog alert = dialogo.create();
            alert.show();
        }else {
            // Same back-to-front removal as in onCreate, so indices still to be visited stay
            // valid.
            int x = listEvents.size() - 1;
            int size = listEvents.size();
            for (int i = 0; i < size; i++) {
                if (wS.getEventDescription(listEvents.get(x).eventCode) == 0) {
                    listEvents.remove(x);

                }
                x--;
            }
            // Trims only when the size is at least 22. For 30 events, firstpos is 10 and entries
            // 10 to 29 are kept (20 events); for 21 events, size-1 is 20, which is not above 20,
            // so all 21 are kept.
            if(listEvents.size()-1 > 20){

                int firstpos = listEvents.size() - 20;
                int finallpos = listEvents.size();
                List<Events> sub =listEvents.subList(firstpos, finallpos);
                // Copying the subList into a new ArrayList detaches it from the larger list, so
                // later removals and reversals act on the trimmed list only.
                listEvents = new ArrayList(sub);
                printListView();
            }else{
                printListView();
            }
            enableSwipeToDeleteAndUndo();
        }
    }
    /**
     * The log line reads params[0], params[2], params[3] and params[4], so callers pass the five
     * values built as user, password, IMEI, num and "false".
     */
    public void invokeWS(String opc, String... params) {
        Log.i("INFO", "dins invokeWS" + params[0] + params[2] + params[3] + params[4]);
        String URLwebService = null;                                                                    // Declaro la URL del WS

        // A URL is built only for ListNumEvents; any other opc leaves it null.
        if (opc.matches("ListNumEvents")) {                                                               // Comprovo si el servei és ListNumEvents
            Log.i("INFO", "SI ES ListNumEvents");
            URLwebService = wS.createListNumEventsURL(params[0], params[1], params[2],
                    params[3], params[4], opc);                                 // recupero la URL del WS
            Log.i("INFO", "url built for " + opc);
        } // Fi if opc



        // Petició HTTP
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(URLwebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");

                responseListEvents = wS.getResponseListEvents(responseString);                                     // recupero el codi de resposta del WS


                // A response code of 1 means the event list can be parsed; any other code is
                // mapped by wS.getErrorMessage to a string resource shown in an error dialog, and
                // the current rows are left as they are.
                if (responseListEvents == 1) {
                    listEvents = wS.getListEvents(responseString);
                    ControlEvents();

                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListEvents);
                    int messError = wS.getErrorMessage(responseListEvents);                                        // recupero el missatge d'error del WS

                    AlertDialog.Builder dialogo = new AlertDialog.Builder(EventsTableActivity.this);
                    dialogo.setTitle(R.string.Error);
                    dialogo.setMessage(messError);
                    dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo, int id) {
                            // botó Aceptar
                            dialogo.cancel();                                                                                     // tanca l'alerta
                        }
                    });

                    AlertDialog alert = dialogo.create();
                    alert.show();
                }
            }


            // Overrides the handler's abstract failure callback even without the annotation, since
            // the signature matches.
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);

            }
        });
    }

    /**
     * Shared dialog for fixed texts: it cannot be dismissed by back or outside touch, only by its
     * OK button.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(EventsTableActivity.this);
        dialogo.setTitle(title);
        dialogo.setMessage(message);
        dialogo.setCancelable(false);
        dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {

                // butó aceptar
                dialogo1.cancel();

            }
        });
        AlertDialog alert = dialogo.create();
        alert.show();

    }


    /**
     * Fills four parallel arrays (label, formatted GPS time, icon, GPS fix) with row i taken from
     * listEvents[size-1-i], so the list is drawn back to front. For [A, B, C], the rows are C, B,
     * A. Events whose description resource is 0 leave a null label and icon 0 in their slot.
     */
    public void printListView() {
        try {
            PrimeraVez = false;
            Log.i("INFO", "printListView");
            String[] eqtiquetsDispositius = new String[listEvents.size()];
            String[] subEtiquetesDispositius = new String[listEvents.size()];
            int[] iconesDispositius = new int[listEvents.size()];
            int[] estatDispositius = new int[listEvents.size()];
            //guardar dades en un array auxiliar
            listEvents_aux = new ArrayList<>(listEvents);
            int i;

            // The label arrays are always built in reverse, so the copy is reversed on every
            // redraw to keep each row's event matching its label.
            Collections.reverse(listEvents_aux);
            touch = false;
            for(i=0; i<listEvents_aux.size();i++){
            }


            int x = listEvents.size() - 1;
            for (i = 0; i < listEvents.size(); i++) {
                int icon = 0; //0 cap imatge, 1 table d'imatges

                // icon stays 0 only when a digital-input image was found; in every other case the
                // default event image is set after the label.
                if (wS.getEventDescription(listEvents.get(x).eventCode) != 0) {

                    //obtindre imatge de cada color, gps , o entrades digitals

                    if (listEvents.get(x).eventCode == 10001 && !digitalInputs.isEmpty()) {
                        String label = digitalInputs.get(0).getLabel();
                        // The label has already been read from digitalInputs, so this database
                        // access does not change what the row shows; the helper is closed right
                        // after SelectLabels.
                        UsersSQLiteHelper helper = new UsersSQLiteHelper(this,  "DBUsers", null, 1);
                        SQLiteDatabase db = helper.getWritableDatabase();
                        helper.SelectLabels(db);
                        helper.close();

                        if(label.length()>0){
                            eqtiquetsDispositius[i] =  label;
                            if (!digitalInputs.get(0).getIdIcon().equals("")) {
                                iconesDispositius[i] = wS.getInputImage(digitalInputs.get(0).getIdIcon());
                            }else{
                                icon = 1; //no tenim imatge encara s'ho buscara

                            }
                        }else{
                            eqtiquetsDispositius[i] = (getString(wS.getEventDescription(listEvents.get(x).eventCode)));
                            icon = 1; //no tenim imatge encara s'ho buscara


                        }


                    } else {
                        eqtiquetsDispositius[i] = (getString(wS.getEventDescription(listEvents.get(x).eventCode)));
                        icon = 1; //no tenim imatge encara s'ho buscara
                    }


                    // The sub-label and the GPS fix state are filled only for events that have a
                    // description, like the label.
                    subEtiquetesDispositius[i] = Util.formatDateTime(listEvents.get(x).gpsTime);
                    estatDispositius[i] = listEvents.get(x).gpsFix;

                    if (icon != 0) {
                        //imatge per defecte de l'event
                        int image = wS.getEventImage(listEvents.get(x).eventCode);
                        iconesDispositius[i] = image;
                    }
                }
                x--;

            }



            //Show on the Screen
            valuesEqtiquetsDI = eqtiquetsDispositius;
            // The fields end up referring to the same arrays that are passed to the adapter twice
            // below, so the adapter receives the same three arrays twice.
            subValuesEqtiquetsDI = subEtiquetesDispositius;
            iconsValues = iconesDispositius;

            //Fill the adapter with the items to display
            adapter = new EventsArrayAdapter(this, eqtiquetsDispositius,
                    subEtiquetesDispositius, iconesDispositius, estatDispositius, listEvents_aux, valuesEqtiquetsDI, subValuesEqtiquetsDI, iconsValues);

            // Setting a new adapter replaces all rows; any exception in this method is swallowed
            // and leaves the previous adapter in place.
            this.liViEvents.setAdapter(adapter);



        }catch(Exception e){
        }
    }

    /**
     * Requests all device settings for the latest-events mode and then chains the ListNumEvents
     * request. A response code other than 1 stops the chain, so no events are requested or drawn.
     */
    public void invokeConfigs(String opc, String user, String pass, String imei, boolean newGroup, String number) {
        Log.i("INFO", "dins invokeWS");
        String URLwebService = null;
        if (opc.matches("GetAppAllDevSettings")) {                                                               // Comprovo si el servei és GetAppAllDevSettings
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            URLwebService = wS.createDevSetURL(user, pass,  imei, number, newGroup,  opc);                                            // recupero la URL del WS

        } // Fi if opc

        // Petició HTTP

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(URLwebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess ( int statusCode, Header[] headers, String
            responseString)
            {

                Log.i("INFO", "onSuccess");
                GlobalVars globalVariable = (GlobalVars) getApplicationContext();

                responseConfig = wS.getResponseConfig(responseString);                                     // recupero el codi de resposta del WS


                // Settings are loaded before the events are requested, so digitalInputs is ready
                // when ControlEvents draws code 10001 rows.
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta" + responseString);
                    listDevSet = (List<DevSettings>) wS.getListDevSettings(responseString);    // OBTE LA LLISTA
                    loadSavedSettings();


                    // Amb la configuració carregada, demano la llista d'events
                    String[] params = {user,pass,imeiPrf,String.valueOf(num),String.valueOf(false)};
                    invokeWS("ListNumEvents", params);



                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                }
            }

            @Override
            public void onFailure ( int statusCode, Header[] headers, String responseString, Throwable
            throwable)
            {
                // When the settings request fails, events are still requested and drawn, with
                // default texts for digital-input events.
                String[] params = {user,pass,imeiPrf,String.valueOf(num),String.valueOf(false)};
                invokeWS("ListNumEvents", params);



            }
        });
    }
    /**
     * Turns every type-42 setting into a DigitalInput whose label is the first "|" token and whose
     * icon id is the second. "Door|5" gives label "Door" and icon "5", and "Door" alone gives icon
     * "".
     */
    public void loadSavedSettings() {

        try {
            String desc="";

            for (int i = 0; i < listDevSet.size(); i++) {

                // configuració 42: etiqueta i icona de l'entrada digital separades per "|"
                if (listDevSet.get(i).tipoConfiguracio == 42) {


                    // StringTokenizer skips empty tokens, so "|5" yields the single token "5",
                    // which becomes the label with an empty icon.
                    StringTokenizer st = new StringTokenizer(listDevSet.get(i).parametres, "|");
                    String inputImages = "";


                    // A missing token throws, and the exception is swallowed. desc is declared
                    // outside the loop, so a setting with no tokens reuses the label of the
                    // previous type-42 entry.
                    try {
                        desc = st.nextToken();

                          inputImages = st.nextToken();

                    } catch (Exception ex) {

                    }
                    DigitalInput digitalInput = new DigitalInput(desc ,inputImages);
                    digitalInputs.add(digitalInput);





                }
            }


        } catch(Exception ex){
            }



    }




    @Override
    protected void onResume() {

        Log.i("INFO", "onResume EventsTableActivity");

        // mss is cleared after showing, so the notification appears on the first resume only.
        if(mss != null) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(EventsTableActivity.this);
            dialogo.setTitle(R.string.notificationTitle);
            dialogo.setMessage(mss);
            dialogo.setCancelable(false);
            dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {

                    // butó Aceptar
                     dialogo1.cancel();                                                                                    // tanca l'alerta



                }
            });
            AlertDialog alert = dialogo.create();
            alert.show();
            mss = null;
        }
        super.onResume();

    }

//comprovar app background or frontground

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart EventsTableActivity");
        super.onRestart();

        // Android calls onRestart before onStart, so this activity is not yet counted here; a
        // count of 0 means no other activity of the app was started.
        final int act = GlobalVars.getActivities();

        if (act == 0) {
            //app from background

            Log.i("INFO","BACK FROM BACKGROUND");



        }

    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop EventsTableActivity");
        super.onStop();
        // Paired with the increment in onStart, this keeps GlobalVars' count equal to the number
        // of started activities, which onRestart reads.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);


    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart EventsTableActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);


    }

    /**
     * Label and icon id of one digital input parsed from a type-42 setting; note that the
     * constructor takes the label first and the icon second.
     */
    public class DigitalInput{

        private String idIcon = "";
        private String label = "";

       public DigitalInput(String label, String icon){
            this.idIcon=icon;
            this.label=label;
        }


        public String getIdIcon() {
            return idIcon;
        }

        public String getLabel() {
            return label;
        }

        public void setIdIcon(String idIcon) {
            this.idIcon = idIcon;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }


    /**
     * Filtered-mode path: it loads the digital-input settings and then draws listEvents as it came
     * in the intent. A response code other than 1 draws nothing, while a network failure shows an
     * alert and still draws.
     */
    private void getSettingsOnly() {

        String url1 = wS.createDevSetURL(userPrf, passwordPrf, imeiPrf, "1",false,  "GetAppAllDevSettings");                                            // recupero la URL del WS

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url1, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("INFO", "onSuccess");
                GlobalVars globalVariable = (GlobalVars) getApplicationContext();

                responseConfig = wS.getResponseConfig(responseString);                                     // recupero el codi de resposta del WS


                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta" + responseString);
                    listDevSet = (List<DevSettings>) wS.getListDevSettings(responseString);    // OBTE LA LLISTA
                    loadSavedSettings();

                    printListView();
                    enableSwipeToDeleteAndUndo();



                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                printListView();
                enableSwipeToDeleteAndUndo();
            }
        });
    }


    /**
     * Attaches a swipe handler that asks for confirmation before deleting. OK sends the delete
     * with the event's GPS time and code, and Cancel reloads or redraws so that the swiped-away
     * row comes back.
     */
    private void enableSwipeToDeleteAndUndo() {
        // Permet esborrar un event lliscant-lo, amb confirmació

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
                // Get the index corresponding to the selected position
                int position = (viewHolder.getAdapterPosition());

                // The event is taken from the adapter's data at the swiped position, so it matches
                // the row shown rather than the same index in listEvents, which is drawn in
                // reverse.
                final Events item = (Events) adapter.getData().get(position);

                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(EventsTableActivity.this);
                dialogo1.setTitle(R.string.information);
                dialogo1.setMessage("Estas seguro de querer eliminar este evento?");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {


                        invokeDelete("DeleteEvent", userPrf, passwordPrf, imeiPrf, item.gpsTime, item.eventCode, position, item);



                    }
                });

                dialogo1.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        // On cancel the list is reloaded (a filtered list is redrawn), which brings back the row the swipe had
                        // already moved off screen.
                        reloadOrRedraw();

                        dialogo1.dismiss();

                        dialogo1.dismiss();

                    }
                });


                dialogo1.create().show();

            }
        };
        // Detaching the previous helper first leaves a single helper on the RecyclerView, although
        // this method runs after every redraw.
        if (itemTouchhelper != null) itemTouchhelper.attachToRecyclerView(null);
        itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(liViEvents);
    }

    /**
     * Sends a DELETE for one event. A response code of 1 removes the row at pos. Any other code
     * shows an error and reloads the list (a filtered list is redrawn) to restore the row.
     */
    public void invokeDelete(String opc, final String userPrf, final String passwordPrf, final String imei, String gpsTime, int eventCode, final int pos, Events events) {
        Log.i("INFO", "dins invokeWS");
        String URLwebService = null;
        // The URL is built only for DeleteEvent and is sent with an HTTP DELETE.
        if (opc.matches("DeleteEvent")) {                                                               // Comprovo si el servei és DeleteEvent
            Log.i("INFO", "SI ES DeleteEvent");
            URLwebService = wS.createDeleteEvSetURL(userPrf, passwordPrf, imei, gpsTime, eventCode, opc);                                                // recupero la URL del WS

        } // Fi if opc

        // Petició HTTP

        AsyncHttpClient client = new AsyncHttpClient();
        client.delete(URLwebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("INFO", "onSuccess");
                GlobalVars globalVariable = (GlobalVars) getApplicationContext();

                responseConfig = wS.getResponseDeleteEv(responseString);                                     // recupero el codi de resposta del WS


                if (responseConfig == 1) {


                    // The row is removed from the adapter by position, and the event is also
                    // removed from listEvents so that a later redraw or reorder does not bring it
                    // back.
                    adapter.removeItem(pos);
                    listEvents.remove(events);



                } else {
                    Log.i("INFO", "DeleteEvent incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                    int messError = wS.getErrorMessage(responseConfig);
                    AlertDialog.Builder dialogo = new AlertDialog.Builder(EventsTableActivity.this);
                    dialogo.setTitle(R.string.Error);
                    dialogo.setMessage(messError);
                    dialogo.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo, int id) {
                            // botó Aceptar
                            dialogo.cancel();                                                                                     // tanca l'alerta
                        }
                    });

                    AlertDialog alert = dialogo.create();
                    alert.show();
                    // Refreshes the IMEI from GlobalVars before the reload that restores the
                    // swiped row.
                    imeiPrf = GlobalVars.getImeiDB();

                    reloadOrRedraw();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                reloadOrRedraw();


            }
        });
    }

    /** Reloads the latest events, or redraws the filtered list that is in memory. */
    private void reloadOrRedraw() {
        if (events_reg) {
            String[] params = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
            invokeWS("ListNumEvents", params);
        } else {
            printListView();
        }
    }


}
