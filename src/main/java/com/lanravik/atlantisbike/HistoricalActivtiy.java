/*
 * Shows a tracking device's history in three tabs: recent events, the trips of one chosen day with
 * their totals, and the user's saved routes. All data comes from a web service through
 * asynchronous HTTP calls, and their callbacks update the views and the shared fields. Settings
 * are fetched before events so digital-input labels, currency and unit are ready when rows are
 * built, and a successful trip list triggers a follow-up settings call. Trips can be exported as
 * KML or GPX, or turned into a new route, by requesting each trip's positions one after another
 * and acting once after the last reply. Many fields (day range, export flags and counters, filter
 * values) are shared between click handlers and callbacks, so the order in which they are set
 * matters.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registers itself as the date picker's listener, so a day chosen in the dialog built by
 * showNewMaterialCalendar comes back through onDateSet, which reloads the trips for that day.
 */
public class HistoricalActivtiy extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    //Events
    EventsArrayAdapter adapter;
    SharedPreferences sharedpreferences;
    /**
     * Single helper that builds every request URL and parses every reply; its result codes, where
     * 1 means success, drive the branches in the callbacks below.
     */
    WebService wS = new WebService();
    /**
     * Credentials are read from GlobalVars in onCreate and again before each manual refresh or
     * event reload.
     */
    String userPrf = "", passwordPrf = "";
    String imeiPrf;
    List<UserAppDevices> devUserList = new ArrayList<>();
    /**
     * Events currently listed; entries whose code has no description are dropped before display,
     * and the sort button reverses this list in place.
     */
    List<Events> listEvents = new ArrayList<>();
    /**
     * Collects the events parsed from every route reply of one export run, because
     * wS.addListEvents is given the list and its result is stored back; reset before each run and
     * handed to route creation through GlobalVars.
     */
    List<Events> listEventsRoute = new ArrayList<>();
    /**
     * Reversed copy of listEvents built in printListView and given to the adapter, so its order
     * matches the label, time and icon arrays.
     */
    List<Events> listEvents_aux;
    ImageButton ibtnSearch, ibtnRefresh, Orden;
    TextView tvNoEvents;
    CoordinatorLayout coordinatorLayout;
    ImageView iconEdit;

    //Trips
    Trip totalizedTrip = new Trip();
    /**
     * Number of events asked for on every ListNumEvents request.
     */
    int num = 30;
    /**
     * Notification text from the launching intent; onResume shows it once in a dialog and then
     * sets it to null.
     */
    String mss = "res";
    /**
     * True while the ascending icon is shown; each tap of the sort button flips it and reverses
     * listEvents.
     */
    Boolean ordenD = false;
    String datePrev = "";
    /**
     * currency and unit come from the type 72 settings read in loadSavedSettings and select the
     * symbols in setTotalizerData; Year, Month and Day hold the picker's initial selection, with
     * Month zero based as in Calendar.
     */
    int responseListEvents = 0, responseListTrips = 0, responseConfig = 0, currency, unit, Year, Month, Day;
    List<Trip> listTrips = new ArrayList<>();
    List<DevSettings> listDevSet;
    ProgressBar progressBar;
    /**
     * Start and end of the selected day as 14-character strings beginning with yyyyMMdd, the start
     * ending in 000000 and the end in 235959; sent to GetMyTripsList and passed to
     * ManageGasActivity.
     */
    String dateChoosed = "", endDate = "";
    TextView tvNoTrips;
    /**
     * True shows the live event list fetched from the service; false shows the list passed in the
     * intent's extra bundle.
     */
    boolean events_reg;
    DatePickerDialog datePickerDialog;
    String[] valuesEqtiquetsDI;
    String[] subValuesEqtiquetsDI;
    int[] iconsValues;
    TextView etDate, txtTitleEvents;
    ImageView iconCalendar, btnDescargarxml;
    ImageButton btnExplore, btnFolllows;
    ScrollView scrollView;
    NonScrollListView lvTrips;
    RecyclerView liViEvents;
    /**
     * Day count read from the first setting returned by invokeConfigs2; falls back to "7" when
     * empty and keeps its previous value when a reply is not a success.
     */
    String max;

    RelativeLayout totalizerLayout;
    TextView tvTimeTotalized, tvKmsTotalized, tvMoneyTotalized, tvGasTotalized, tvVelocityTotalized;

    //DigitalInputs
    ArrayList<DigitalInput> digitalInputs = new ArrayList<>();

    //Fuel Configs
    ArrayList<Trip> myTrips = new ArrayList<>();
    /**
     * Set once any type 72 setting is loaded; while false, opening the trips tab shows a prompt to
     * enter fuel settings.
     */
    Boolean hasFuelConfigs = false;

    String currentTab = "0";
    /**
     * Chosen day as dd/MM/yyyy, written by onDateSet and by the date broadcast, and copied into
     * GlobalVars when the calendar opens.
     */
    String date = "";

    /**
     * Positions of the most recent route reply; overwritten on every reply of an export run.
     */
    List<LatLng> routePositions = new ArrayList<>();
    /**
     * Duration in seconds of the trips being exported, summed from their minutes before the run
     * and passed on to route creation.
     */
    long routeTotalTime = 0;
    /**
     * GPS times of the most recent route reply, index aligned with routePositions; the last
     * reply's list is what the file generators receive.
     */
    List<String> tiempoPositions = new ArrayList<>();

    ArrayList lstcoordenadas= new ArrayList();
    /**
     * Cleared at the start of each export run and then given the single key "coordinate", which
     * creaXML passes to the KML generator.
     */
    ArrayList lstcoordenadaskey= new ArrayList();

    /**
     * fininvoke counts replies already stored and indexes startDates, endDates and listTripsKML;
     * indiceinvoke is the index of the next trip to request. Both advance together after each
     * reply and are zeroed before a run.
     */
    int fininvoke=0;
    int indiceinvoke=0;
    /**
     * tramos becomes true once per-trip export is picked, so the next press of the download button
     * runs the export over the selected trips; gpx, kml and createRotue are set so exactly one is
     * true per run, and that one chooses the action after the last reply.
     */
    Boolean tramos=false;
    Boolean gpx=false;
    Boolean kml=false;
    Boolean createRotue = false;
    File file;
    LatLonKML latlonkml;
    List<LatLonKML> latlonkmlarray = new ArrayList<LatLonKML>();
    /**
     * While true, tapping a trip toggles its selection for export instead of opening its details.
     */
    Boolean kmlClick = false;
    Boolean tripclick = false;
    /**
     * Trips picked for per-trip export, in tap order, which is also the order in which their
     * positions are requested.
     */
    List<Trip> listTripsKML = new ArrayList<Trip>();
    /**
     * True for whole-day exports; passed to the file generators and cleared after each one.
     */
    Boolean entero=false;
    /**
     * Each invokeWSroute call appends its start and end time here before sending, so entry n
     * matches the n-th reply, read through fininvoke.
     */
    ArrayList<String> startDates=new ArrayList<>();
    ArrayList<String>endDates=new ArrayList<>();

    private MyRoutesDetailArrayAdapter routesArrayAdapter;
    Button btnFilteRoutes, btnClearFilter;
    ArrayList<Route> myRoutes = new ArrayList<>();
    private RecyclerView rvRoutes;
    private ItemTouchHelper routesTouchHelper, eventsTouchHelper;

    //Days with events for the calendar
    Boolean daysTirps = false;
    /**
     * Days with events from GetDaysWithEvents, each parsed as dd/MM/yyyy hh:mm:ss when the
     * calendar opens; an empty array means every day is selectable.
     */
    String[] daysList = new String[]{};

    //RouteFilter
    private String nameFilter = "";
    /**
     * Route filter values copied from GlobalVars.ownFilter by setRoutesOwnFilter and sent in the
     * GetRoutes body by getMyRoutesJSON.
     */
    private String aliasFilter = "";
    private String dateCreateFilter = "";
    private double distanceFilter = 0, totalDistanceFilter = 0, totalTimeFilter = 0, latitudeFilter = 0, longitudeFilter = 0;
    /**
     * ownRouteFilter is never reassigned in this class, so every GetRoutes body carries RouteOwn
     * 1.
     */
    private int categoryFilter = 0, difficultyFilter = 0, ownRouteFilter = 1;
    /**
     * Navigation usage returned by GetNavigateImport and checked by checkNavigationCount before
     * navigation starts.
     */
    private NavigationImportCount navigationCount = new NavigationImportCount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById below, since every view field is
        // looked up in it.
        setContentView(R.layout.activity_historical);

            Resources res = getResources();
            // setup must run before tabs are added; the three tabs hold events, trips and routes,
            // and the tab change listener matches them by the tags mitab1, mitab2 and mitab3.
            TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
            tabs.setup();
            TabHost.TabSpec spec = tabs.newTabSpec("mitab1");
            spec.setContent(R.id.tab1);
            spec.setIndicator(getString(R.string.eventsTab), res.getDrawable(android.R.drawable.ic_btn_speak_now));
            tabs.addTab(spec);
            spec = tabs.newTabSpec("mitab2");
            spec.setContent(R.id.tab2);
            spec.setIndicator(getString(R.string.tripsTab), res.getDrawable(android.R.drawable.ic_dialog_map));
            tabs.addTab(spec);

            // When the device language code is "ca" the first tab's title is drawn at text size
            // 12.
            if (Locale.getDefault().getLanguage().equals("ca")) {
                TabWidget widget = ((TabWidget) tabs.findViewById(android.R.id.tabs));
                View tabview = widget.getChildTabViewAt(0);
                TextView tv = (TextView) tabview.findViewById(android.R.id.title);
                tv.setTextSize(12);
            }

            spec = tabs.newTabSpec("mitab3");
            spec.setContent(R.id.tab3);

        spec.setIndicator(getString(R.string.routebook), res.getDrawable(android.R.drawable.ic_dialog_map));



            tabs.addTab(spec);

            // Start on the events tab; the intent extras below may move it to the trips tab.
            tabs.setCurrentTab(0);

            liViEvents = (RecyclerView) findViewById(R.id.recyclerView);
            rvRoutes = (RecyclerView) findViewById(R.id.routesList);
            ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
            ibtnRefresh = (ImageButton) findViewById(R.id.ibtnRefresh);
            txtTitleEvents = (TextView) findViewById(R.id.txtTitleEvents);
            iconCalendar = (ImageView) findViewById(R.id.imageView25);
            progressBar = (ProgressBar) findViewById(R.id.progressBarTrips);
            tvNoTrips = (TextView) findViewById(R.id.tvNoTrips);
            tvNoEvents = (TextView) findViewById(R.id.tvNotEvents);
            etDate = (TextView) findViewById(R.id.editDate);
            // A null key listener stops typing in the date field, so the day can only be changed
            // through the calendar its click listener opens.
            etDate.setKeyListener(null);
            lvTrips = (NonScrollListView) findViewById(R.id.list_trips);
            tvNoEvents.setVisibility(View.INVISIBLE);
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            totalizerLayout = (RelativeLayout) findViewById(R.id.relativeTotalized);
            tvTimeTotalized = (TextView) findViewById(R.id.tvTimeTotalized);
            tvKmsTotalized = (TextView) findViewById(R.id.tvKmsTotalized);
            tvMoneyTotalized = (TextView) findViewById(R.id.tvMoneyTotalized);
            tvGasTotalized = (TextView) findViewById(R.id.tvFuelTotalized);


            tvVelocityTotalized = (TextView) findViewById(R.id.tvVelocityTotalized);
            btnDescargarxml = (ImageView) findViewById(R.id.btnDescargar);
            // The download button stays hidden until a trip list arrives and invokeConfigs2 or
            // resetTable shows it.
            btnDescargarxml.setVisibility(View.INVISIBLE);
            coordinatorLayout = findViewById(R.id.coordinatorLayout);

            btnFilteRoutes = (Button) findViewById(R.id.btnFilterRoutes);
            btnClearFilter = (Button) findViewById(R.id.btnClearFilter);
            btnExplore = (ImageButton) findViewById(R.id.btnExploreRoutes);
            btnFolllows = (ImageButton) findViewById(R.id.btnFollows);
            // Resets the shared route filter so the routes tab starts without filters.
            GlobalVars.ownFilter.iniRouteFilters();

            // Both storage permissions are requested with request code 111; creaGPX checks them
            // again before writing and asks once more when one is missing.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    111);
            Bundle extras = null;
            // With no extras, getExtras returns null and getBoolean throws, so the catch picks the
            // live event list. With extras lacking the events key, getBoolean returns false, and
            // the intent must then carry an extra bundle holding listEvents.
            try {
                extras = getIntent().getExtras();
                events_reg = extras.getBoolean("events");
                mss = extras.getString("notification");
            } catch (Exception e) {
                events_reg = true;
                extras = null;
            }
            if (extras != null) {
                try {
                    // Each optional extra falls back to a default: no datePrev becomes the empty
                    // string and no initialTab becomes tab "0".
                    datePrev = extras.getString("datePrev");
                    if (datePrev == null) {
                        datePrev = "";
                    }

                    currentTab = extras.getString("initialTab");
                    if (currentTab == null) {
                        currentTab = "0";
                    }
                    dateChoosed = extras.getString("initialDate");
                    endDate = extras.getString("endDate");


                    // sdf formats the visible dd/MM/yyyy text; of sdf2's output only the first
                    // eight characters, the yyyyMMdd part, are kept, and the time part is replaced
                    // below.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddmmHHss");

                    // Without an initial date the range is today, from 000000 to 235959 appended
                    // to today's yyyyMMdd.
                    if (dateChoosed == null) {


                        Calendar c = Calendar.getInstance();
                        System.out.println("Current time => " + c.getTime());
                        String today = sdf.format(c.getTime());
                        dateChoosed = sdf2.format(c.getTime());
                        endDate = dateChoosed.substring(0, 8) + "235959";
                        dateChoosed = dateChoosed.substring(0, 8) + "000000";
                        etDate.setText(today);

                    } else {
                        // Rebuilds dd/MM/yyyy from the yyyyMMdd prefix of the given start:
                        // characters 6 and 7 are the day, 4 and 5 the month, and 0 to 3 the year.
                        etDate.setText(dateChoosed.substring(6, 8) + "/" + dateChoosed.substring(4, 6) + "/" + dateChoosed.substring(0, 4));
                    }

                    invokeWSTrips("GetMyTripsList", GlobalVars.getUserDB(), GlobalVars.getPassDB(), GlobalVars.getImeiDB(), dateChoosed, endDate);
                } catch (Exception e) {
                }
            }

            // Any non-empty datePrev opens the trips tab and forces the live event list.
            if (!(datePrev.equals("")) && (datePrev != null)) {
                tabs.setCurrentTab(1);
                events_reg = true;
            }

            // An initialTab of "2" also selects tab index 1, the trips tab.
            if (currentTab.equals("2")) {
                tabs.setCurrentTab(1);
                events_reg = true;
            }

            Orden = (ImageButton) findViewById(R.id.btnOrdenar);
            iconEdit = (ImageView) findViewById(R.id.iconEdit);
            sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
            userPrf = GlobalVars.getUserDB();
            passwordPrf = GlobalVars.getPassDB();
            imeiPrf = GlobalVars.getImeiDB();
            // In promo or open-app mode the event controls are disabled and an information alert
            // is shown once, guarded by the OpenEv flag. Otherwise, with a network, settings are
            // loaded first and their callback requests the events, so labels and icons exist
            // before the list is built.
            if (events_reg) {
                if (GlobalVars.getPROMO() || GlobalVars.getOPENAPP()) {
                    ibtnRefresh.setEnabled(false);
                    ibtnSearch.setEnabled(false);
                    Orden.setEnabled(false);
                    if (GlobalVars.getOpenEv()) {
                        this.showAlert(R.string.Attention, R.string.InfoOpen);
                        GlobalVars.setOpenEv(false);
                    }
                } else if (isOnline()) {
                    invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imeiPrf, false, "1");
                }
            } else {
                // Filtered mode shows events chosen on another screen; the list travels as a
                // Serializable inside the extra bundle.
                txtTitleEvents.setText(R.string.filteredEvents);
                txtTitleEvents.setAllCaps(true);
                listEvents = (List<Events>) getIntent().getBundleExtra("extra").getSerializable("listEvents");
                if (listEvents == null) {
                    tvNoEvents.setVisibility(View.VISIBLE);
                } else {

                    tvNoEvents.setVisibility(View.INVISIBLE);
                    // Walks from the last index down so that removing an entry never shifts one
                    // still to be checked; entries whose code has no description resource, id 0,
                    // are removed.
                    int y = listEvents.size() - 1;
                    for (int i = 0, len = listEvents.size(); i < len; i++) {
                        {
                            int descID = wS.getEventDescription(listEvents.get(y).eventCode);
                            if (descID == 0) {
                                listEvents.remove(y);
                            }
                        }
                        y--;
                    }

                    if (listEvents.size() == 0) {
                        tvNoEvents.setVisibility(View.VISIBLE);
                    }
                    // The list is printed only from the settings reply, because printListView
                    // needs the digital-input labels loaded there.
                    getSettingsOnly();
                }
            }

            ibtnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Search");
                    Intent myIntent = new Intent(HistoricalActivtiy.this, SelectEventsPeriodActivity.class);
                    HistoricalActivtiy.this.startActivity(myIntent);
                }
            });

            iconEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(HistoricalActivtiy.this, ManageGasActivity.class);

                    myIntent.putExtra("dateChoosed", dateChoosed);
                    myIntent.putExtra("endDate", endDate);
                    HistoricalActivtiy.this.startActivity(myIntent);
                }
            });

            ibtnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Refresh");
                    txtTitleEvents.setText(R.string.lastEvents);
                    txtTitleEvents.setAllCaps(true);
                    // Refresh always returns to the live list: the title is reset, credentials are
                    // read again and the last num events are requested.
                    events_reg = true;

                    sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
                    userPrf = GlobalVars.getUserDB();
                    passwordPrf = GlobalVars.getPassDB();
                    imeiPrf = GlobalVars.getImeiDB();

                    String[] param = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                    invokeWS("ListNumEvents", param);
                }
            });



            Orden.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The flag only tracks which icon is shown; the list itself is reversed in
                        // place, the adapter rebuilt, and swipe handling attached again.
                        if (!ordenD) {
                            Orden.setImageResource(R.mipmap.asc);
                            ordenD = true;
                        } else {
                            Orden.setImageResource(R.mipmap.desc);
                            ordenD = false;
                        }

                        if (!listEvents.isEmpty()) {
                            liViEvents.setAdapter(null);
                            Collections.reverse(listEvents);
                            printListView();
                            enableSwipeToDeleteAndUndo();
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            //Get all dates with events
            invokeWSDaysWithEvents("GetDaysWithEvents");

            // Tapping the date text opens the same calendar as the calendar icon.
            etDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  showCalendar();
                }
            });




            //Get trips
            invokeWSTrips("GetMyTripsList", userPrf, passwordPrf, imeiPrf, dateChoosed, endDate);
            // The progress bar stays visible until the trips reply or its failure hides it.
            progressBar.setVisibility(View.VISIBLE);
            iconCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalendar();
                }
            });
            try {
                // Listens for the dateChanges broadcast so another screen can change the day shown
                // here; a registration error is ignored and onDestroy unregisters it.
                registerReceiver(backgroundReciever, makeGattUpdateIntentFilter());
            } catch (Exception ex) {
            }

            lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {


                    // In selection mode a tap toggles the trip in listTripsKML: an entry found by
                    // reference is removed and its row turned white, otherwise the trip is added
                    // and its row turned grey. Setting i to the size ends the search after the
                    // first match.
                    if(kmlClick){
                        if(listTripsKML.size()>0){
                            boolean encontrado=false;
                            for(int i = 0;i< listTripsKML.size();i++){
                                if(listTripsKML.get(i)==  listTrips.get(position)){
                                    encontrado=true;
                                    RelativeLayout totalizerLayout = (RelativeLayout) view.findViewById(R.id.relfondo);
                                    totalizerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                                    RelativeLayout totalizerLayout2 = (RelativeLayout) view.findViewById(R.id.rel1);
                                    totalizerLayout2.setBackgroundColor(Color.parseColor("#ffffff"));
                                    listTripsKML.remove(i);
                                    i=  listTripsKML.size();
                                }
                            }
                            if(!encontrado){
                                listTripsKML.add(listTrips.get(position));
                                RelativeLayout totalizerLayout = (RelativeLayout) view.findViewById(R.id.relfondo);
                                totalizerLayout.setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                                RelativeLayout totalizerLayout2 = (RelativeLayout) view.findViewById(R.id.rel1);
                                totalizerLayout2.setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                            }
                        }else{
                            listTripsKML.add(listTrips.get(position));
                            RelativeLayout totalizerLayout = (RelativeLayout) view.findViewById(R.id.relfondo);
                            totalizerLayout.setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                            RelativeLayout totalizerLayout2 = (RelativeLayout) view.findViewById(R.id.rel1);
                            totalizerLayout2.setBackgroundColor(Color.parseColor("#ffE8E8E8"));
                        }

                    }else {
                        // Outside selection mode the tapped trip opens its detail screen with the
                        // current unit, currency, shown date, credentials and the GPS times of its
                        // first and last positions.
                        Intent i = new Intent(HistoricalActivtiy.this, TripDetailActivity.class);
                        i.putExtra("trip_detail", listTrips.get(position));
                        i.putExtra("unit", unit);
                        i.putExtra("currency", currency);
                        i.putExtra("etDate", etDate.getText());
                        i.putExtra("username", userPrf);
                        i.putExtra("password", passwordPrf);
                        i.putExtra("imei", imeiPrf);
                        i.putExtra("startTime", listTrips.get(position).getStartPosition().getGpsTime());
                        i.putExtra("endTime", listTrips.get(position).getEndPosition().getGpsTime());
                        Log.i("STATE", "startTime: " + listTrips.get(position).getStartPosition().getGpsTime() + " EndTime: " + listTrips.get(position).getEndPosition().getGpsTime());
                        startActivity(i);
                    }
                }
            });

            // In promo or open-app mode the date field, calendar icon and fuel edit icon are
            // disabled as well.
            if (GlobalVars.getOPENAPP() || GlobalVars.getPROMO()) {
                etDate.setEnabled(false);
                iconCalendar.setEnabled(false);
                iconEdit.setEnabled(false);
            }



            tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {

                    Log.i("onTabChanged", tabId);
                    if ("mitab1".equals(tabId)) {

                    } else if ("mitab2".equals(tabId)) {
                        // Opening the trips tab without fuel settings shows a prompt, since
                        // hasFuelConfigs is set only when a type 72 setting was loaded.
                        if (!hasFuelConfigs) {
                            showAlert(R.string.consumeSaved, R.string.enterfuelconfigs);
                        }
                    }
                    else if ("mitab3".equals(tabId)){
                        // Opening the routes tab always reloads the routes with the current filter
                        // values.
                        JSONObject json = getMyRoutesJSON();
                        invokeWSMyRoutes("GetRoutes", json);
                    }
                }
            });


            btnDescargarxml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every press first clears the lists of an export run, so nothing from an
                    // earlier run mixes into the new one.
                    latlonkmlarray.clear();
                    startDates.clear();
                    endDates.clear();
                    listEventsRoute= new ArrayList<>();
                    // First press: a dialog offers KML, GPX or creating a route, then whole day or
                    // per trip. Whole day starts the request chain at once; per trip only switches
                    // to selection mode and changes the icon, and the next press runs the chain
                    // over the selected trips.
                    if(!tramos) {
                        entero=false;
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(HistoricalActivtiy.this);
                        builder2.setTitle(R.string.titleexportate);
                        builder2.setPositiveButton(R.string.kmlfile, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(HistoricalActivtiy.this);
                                builder3.setTitle(R.string.titleKml);
                                builder3.setPositiveButton(R.string.allday, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Whole-day KML: counters and lists are reset and the
                                        // chain starts at the first trip of listTrips; with tramos
                                        // false, invokeWSroute keeps walking listTrips. With no
                                        // trip listed, the empty-sections error is shown instead.
                                        entero=true;
                                        fininvoke=0;
                                        lstcoordenadaskey.clear();
                                        lstcoordenadas.clear();
                                        indiceinvoke=0;
                                        progressBar.setVisibility(View.VISIBLE);
                                        tramos=false;
                                        gpx=false;
                                        kml=true;
                                        createRotue = false;
                                        lstcoordenadaskey.add("coordinate");
                                        invokeWSrouteFromFirstTrip();
                                        dialog.cancel();
                                    }
                                });
                                builder3.setNegativeButton(R.string.tramos, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                                        builder.setTitle(R.string.tramosKml);
                                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Per-trip KML: turns on selection mode; tramos true
                                                // sends the next press into the else branch below.
                                                kmlClick=true;
                                                gpx=false;
                                                kml=true;
                                                createRotue = false;
                                                btnDescargarxml.setImageResource(R.drawable.descarga_kml_foreground);
                                                tramos=true;
                                            }
                                        });
                                        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        AlertDialog dialog2 = builder.create();
                                        dialog2.show();
                                    }
                                });
                                AlertDialog dialog5 = builder3.create();
                                dialog5.show();
                                dialog.cancel();
                            }
                        });
                        builder2.setNegativeButton(R.string.gpxfile, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog.Builder builder4 = new AlertDialog.Builder(HistoricalActivtiy.this);
                                builder4.setTitle(R.string.titleGPX);
                                builder4.setPositiveButton(R.string.allday, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Whole-day GPX: the same chain as the KML case, with gpx
                                        // chosen instead of kml.
                                        entero=true;
                                        fininvoke=0;
                                        lstcoordenadaskey.clear();
                                        lstcoordenadas.clear();
                                        indiceinvoke=0;
                                        progressBar.setVisibility(View.VISIBLE);
                                        tramos=false;
                                        gpx=true;
                                        kml=false;
                                        createRotue = false;
                                        lstcoordenadaskey.add("coordinate");
                                        invokeWSrouteFromFirstTrip();
                                        dialog.cancel();
                                    }
                                });
                                builder4.setNegativeButton(R.string.tramos, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                                        builder.setTitle(R.string.tramosGPX);
                                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Per-trip GPX: selection mode as for KML, with gpx
                                                // chosen as the output.
                                                kmlClick=true;
                                                gpx=true;
                                                kml=false;
                                                createRotue = false;
                                                btnDescargarxml.setImageResource(R.drawable.descarga_kml_foreground);
                                                tramos=true;
                                            }
                                        });
                                        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        AlertDialog dialog2 = builder.create();
                                        dialog2.show();
                                    }
                                });
                                AlertDialog dialog3 = builder4.create();
                                dialog3.show();
                                dialog.cancel();
                            }
                        });
                        builder2.setNeutralButton(R.string.createRoute, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog.Builder builder5 = new AlertDialog.Builder(HistoricalActivtiy.this);
                                builder5.setTitle(R.string.createNewRoute);
                                builder5.setPositiveButton(R.string.allday, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Whole-day route creation: the route duration is the sum
                                        // of all trips' minutes times 60; for example trips of
                                        // 12.5 and 30 minutes give 42.5 × 60 = 2550 seconds.
                                        entero=true;
                                        fininvoke=0;
                                        routeTotalTime = 0;
                                        lstcoordenadaskey.clear();
                                        lstcoordenadas.clear();
                                        routeTotalTime = 0;
                                        double totalTimeMinutes = 0;

                                        for(int i=0; i< listTrips.size(); i++){
                                            totalTimeMinutes += Double.parseDouble(listTrips.get(i).getMinutes());
                                        }
                                        routeTotalTime = (long) (totalTimeMinutes * 60);


                                        indiceinvoke=0;
                                        progressBar.setVisibility(View.VISIBLE);
                                        tramos=false;
                                        gpx=false;
                                        kml=false;
                                        createRotue = true;
                                        listEventsRoute = new ArrayList<>();
                                        lstcoordenadaskey.add("coordinate");
                                        invokeWSrouteFromFirstTrip();
                                        dialog.cancel();
                                    }
                                });
                                builder5.setNegativeButton(R.string.tramos, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                                        builder.setTitle(R.string.tramosCreatRoute);
                                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Per-trip route creation: selection mode with
                                                // createRotue chosen as the output.
                                                kmlClick=true;
                                                gpx=false;
                                                kml=false;
                                                createRotue = true;
                                                btnDescargarxml.setImageResource(R.drawable.descarga_kml_foreground);
                                                tramos=true;
                                            }
                                        });
                                        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        AlertDialog dialog2 = builder.create();
                                        dialog2.show();
                                    }
                                });
                                AlertDialog dialog6 = builder5.create();
                                dialog6.show();
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder2.create();
                        dialog.show();
                    }
                    else {
                        // Second press in per-trip mode: counters and lists are reset and the
                        // chain starts at the first selected trip; with nothing selected an error
                        // is shown and no request is sent.
                        tramos=true;
                        fininvoke=0;
                        indiceinvoke=0;
                        lstcoordenadaskey.clear();
                        lstcoordenadas.clear();
                        lstcoordenadaskey.add("coordinate");
                        if(listTripsKML.size()>=1) {
                            progressBar.setVisibility(View.VISIBLE);
                            invokeWSroute("GetRoute", userPrf, passwordPrf, imeiPrf, listTripsKML.get(0).getStartPosition().getGpsTime(), listTripsKML.get(0).getEndPosition().getGpsTime());
                            // The duration is summed after the first request is sent; it is read
                            // only in startCreateRoute, which runs after the last reply.
                            routeTotalTime = 0;
                            double totalTimeMinutes = 0;

                            for(int i=0; i< listTripsKML.size(); i++){
                                totalTimeMinutes += Double.parseDouble(listTripsKML.get(i).getMinutes());
                            }

                            routeTotalTime =(long) (totalTimeMinutes * 60);
                        }else{
                            showAlert(R.string.Error, R.string.tramosVacios);
                        }

                    }
                }
            });

            // Opens the filter screen for own routes; onResume applies the new filter on return.
            btnFilteRoutes.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "btnFilteRoutes");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("myRoutes", true);
                    Intent intent = new Intent(getApplicationContext(), RouteFilterActivity.class);
                    intent.putExtra("extra", bundle);
                    startActivity(intent);
                }
            });

            btnClearFilter.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Resets the shared filter, copies the empty values into the fields (which
                    // also requests the routes), requests the routes again and drops the filter
                    // count from the button label.
                    GlobalVars.ownFilter.iniRouteFilters();
                    setRoutesOwnFilter();
                    JSONObject json = getMyRoutesJSON();
                    invokeWSMyRoutes("GetRoutes", json);
                    btnFilteRoutes.setText(getString(R.string.filter));
                }
            });

            btnExplore.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "btnExplore");
                    Intent intent = new Intent(getApplicationContext(), RoutesListAcitivty.class);
                    startActivity(intent);
                }
            });
            btnFolllows.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "btnExplore");
                    Intent intent = new Intent(getApplicationContext(), FollowListActivity.class);
                    startActivity(intent);
                }
            });

        GlobalVars.ownFilter.iniRouteFilters();
    }


    /**
     * Fetches the positions of one trip between startTime and endTime; each reply requests the
     * next trip, so an export run is a chain of sequential requests driven by fininvoke and
     * indiceinvoke. Only op GetRoute builds a URL.
     */
    public void invokeWSroute(String op, String user, String password, String imei, String startTime, String endTime) {
        String url = null;

        if (op.matches("GetRoute")) {
            url = wS.createListEventsRouteURL(user, password, imei, startTime, endTime, op);
            Log.i("INFO", "url built for " + op);
        }

        // The times are stored before sending so that startDates and endDates keep the same order
        // as the replies.
        startDates.add(startTime);
        endDates.add(endTime);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("STATEACME", "response: " + str);
                // A result of 1 means the reply holds a route; any other result ends the chain,
                // resets the export state and shows an error alert.
                int responseRoute = wS.getRouteResult(str);
                if (responseRoute == 1) {
                    ArrayList stockArrLat = new ArrayList();
                    ArrayList stockArrLng = new ArrayList();

                    routePositions = wS.getRouteResponse(str);
                    tiempoPositions = wS.getGPSTime(str);
                    listEventsRoute = wS.addListEvents(str, listEventsRoute);
                    // Builds one "longitude,latitude" string per position, the order KML
                    // coordinates use, with the matching GPS time at the same index in
                    // stockArrLng.
                    for (int i = 0; i < routePositions.size(); i++) {

                        String control = (routePositions.get(i).longitude + "," + routePositions.get(i).latitude);
                        stockArrLat.add(control);
                        stockArrLng.add(tiempoPositions.get(i));
                    }

                    // Per-trip exports label each segment with that trip's minutes, distance,
                    // money, fuel and speed; whole-day exports use the day's totalized trip; a
                    // trip with no positions gets zero figures.
                    if(stockArrLat.size()>0){
                        if(tramos){
                            latlonkml = new LatLonKML(fininvoke,stockArrLat,stockArrLng,startDates.get(fininvoke),endDates.get(fininvoke),listTripsKML.get(fininvoke).getMinutes(),listTripsKML.get(fininvoke).getKmsTraveled(),listTripsKML.get(fininvoke).getMoneyCost(),listTripsKML.get(fininvoke).getGasCost(),listTripsKML.get(fininvoke).getVelocity(),currency,unit);
                        }else{
                            latlonkml = new LatLonKML(fininvoke,stockArrLat,stockArrLng,startDates.get(fininvoke),endDates.get(fininvoke),totalizedTrip.getMinutes(),totalizedTrip.getKmsTraveled(),totalizedTrip.getMoneyCost(),totalizedTrip.getGasCost(),totalizedTrip.getVelocity(),currency,unit);
                        }
                    }else {
                        latlonkml = new LatLonKML(fininvoke,stockArrLat,stockArrLng,startDates.get(fininvoke),endDates.get(fininvoke),"0","0","0","0","0",currency,unit);
                    }



                    // Adding at indiceinvoke appends, since that index equals the number of
                    // entries stored so far.
                    latlonkmlarray.add(indiceinvoke,latlonkml);
                    fininvoke++;
                    indiceinvoke++;
                    // When fininvoke reaches the size of the list being walked, listTripsKML in
                    // per-trip mode and listTrips otherwise, every trip is fetched and the chosen
                    // output runs once. Three selected trips give fininvoke 1, 2 and 3, and the
                    // third reply writes the file.
                    if(tramos) {
                        if(fininvoke!=listTripsKML.size()){
                            //More trips left: request the next one
                            invokeWSroute("GetRoute", userPrf, passwordPrf, imeiPrf, listTripsKML.get(indiceinvoke).getStartPosition().getGpsTime(), listTripsKML.get(indiceinvoke).getEndPosition().getGpsTime());
                        }else{
                            if(gpx){
                                creaGPX();
                            }else if(kml) {
                                creaXML();
                            }
                            else if (createRotue) {
                                startCreateRoute();
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        if(fininvoke!=listTrips.size()){
                            //More trips left: request the next one
                            invokeWSroute("GetRoute", userPrf, passwordPrf, imeiPrf, listTrips.get(indiceinvoke).getStartPosition().getGpsTime(), listTrips.get(indiceinvoke).getEndPosition().getGpsTime());
                        }else{
                            if(gpx){
                                creaGPX();
                            }else if(kml){
                                creaXML();
                            }
                            else if (createRotue){
                                startCreateRoute();
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    endRouteExport();
                }
            }

            // Failures stop the chain without writing a file and reset the export state.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                endRouteExport();
            }
        });
    }

    /** Starts the route chain at the first listed trip; with no trip listed, says there are no sections. */
    private void invokeWSrouteFromFirstTrip() {
        if (listTrips.size() > 0) {
            invokeWSroute("GetRoute",userPrf, passwordPrf, imeiPrf, listTrips.get(0).getStartPosition().getGpsTime(), listTrips.get(0).getEndPosition().getGpsTime());
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            showAlert(R.string.Error, R.string.tramosVacios);
        }
    }

    private void endRouteExport() {
        listTripsKML.clear();
        entero = false;
        resetdescargas();
        resetTable();
        showAlert(R.string.Error, R.string.error100);
    }

    /**
     * Writes the collected segments to a KML file named Ruta plus the current time as
     * yyyyMMddkkmmss, where kk is the hour from 1 to 24, then resets the export state and redraws
     * the trip list.
     */
    public void creaXML(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        String date = sdf.format(c.getTime());
        String filename = "Ruta" + date + ".kml";
        try {
            // Segments without coordinates are dropped; after each removal i becomes -1, so the
            // loop restarts at index 0 and no entry is skipped because of the shifted indexes.
            for (int i = 0; i < latlonkmlarray.size(); i++){
                if (latlonkmlarray.get(i).getlstcoordenadaskey().size() == 0) {
                    latlonkmlarray.remove(i);
                    i = -1;
                }
            }

            file = XMLGenerator.generate("kml",lstcoordenadaskey, latlonkmlarray, filename, entero,this, tiempoPositions);
            // The selection is cleared only when generation did not throw, while the resets after
            // the try always run.
            listTripsKML.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        entero = false;
        tramos=false;
        resetdescargas();
        resetTable();
    }
    /**
     * Writes the segments as a GPX file in a folder under the app's external files directory,
     * created when missing. Without both storage permissions it asks for them and writes nothing
     * this time; selection and export state are reset either way.
     */
    public void creaGPX(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        String date = sdf.format(c.getTime());
        String filename = "Ruta" + date + ".gpx";
        try {


            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String path = this.getExternalFilesDir(null).getAbsolutePath() + "/acmeMOTORutas";
                File folder = new File(path);

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                file = new File(folder, filename);
                // The same restart-from-zero removal as in creaXML drops segments with no
                // coordinates before writing.
                for (int i = 0; i < latlonkmlarray.size(); i++){
                    if (latlonkmlarray.get(i).getlstcoordenadaskey().size() == 0) {
                        latlonkmlarray.remove(i);
                        i = -1;
                    }
                }
                XMLGenerator.generateGpx(file, filename,latlonkmlarray, entero, this,tiempoPositions);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        111);

            }
            listTripsKML.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        entero = false;
        tramos=false;
        resetdescargas();
        resetTable();
    }

    /**
     * Hands the collected data to CreateRouteActitvity: the events go through
     * GlobalVars.listEventsRoute, and the bundle carries a default name Ruta plus today's
     * dd/MM/yyyy, the duration in seconds and the date. Export state is reset afterwards.
     */
    public void startCreateRoute(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String name = "Ruta" + sdf.format(c.getTime());
        String date = sdf.format(c.getTime());

        try {
            for (int i = 0; i < latlonkmlarray.size(); i++) {
                if (latlonkmlarray.get(i).getlstcoordenadaskey().size() == 0) {
                    latlonkmlarray.remove(i);
                    i = -1;
                }
            }
            Bundle bundle = new Bundle();
            GlobalVars.listEventsRoute = listEventsRoute;
            bundle.putString("routeName", name);
            bundle.putLong("routeTotalTime", routeTotalTime);
            bundle.putString("routeDate", date);

            Intent intent = new Intent(getApplicationContext(), CreateRouteActitvity.class);
            intent.putExtra("extra", bundle);

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entero = false;
        tramos=false;
        resetdescargas();
        resetTable();
    }

    /**
     * Loads the days that have events so the calendar can offer only those days; a result of 1
     * stores them in daysList and sets daysTirps. The progress bar is toggled through
     * setProgressBar and the request times out after 50000 ms.
     */
    public void invokeWSDaysWithEvents(String op) {
        String url = null;

        try {
            setProgressBar(true);
            if (op.matches("GetDaysWithEvents")) {
                Log.i("INFO", "SI ES GetDaysWithEvents");
                url = wS.createValidationURL(op, userPrf, passwordPrf, imeiPrf);
                Log.i("INFO", "Validation URL created");
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "invokeWSMasterData " + "onSuccess" + " " + str);
                        setProgressBar(false);
                        if (wS.getResult2(str) == 1) {
                            daysList = wS.getDaysEventsResponse(str);
                            daysTirps = true;
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSMasterData "+ "onFailure");
                    setProgressBar(false);
                }
            });
        }catch (Exception e){
            Log.e("INFO", "Catch2 "+e.toString());
        }
    }

    /**
     * Opens the day picker with the known event days and leaves selection mode, restoring the
     * download icon and zeroing the export counters, then stores the current date string in
     * GlobalVars.
     */
    private void showCalendar (){

                if(daysTirps || daysList.length == 0){

                  showNewMaterialCalendar(daysList);
                    resetdescargas();
                    kmlClick = false;
                    btnDescargarxml.setImageResource(R.drawable.logo_descarga_fichero);
                    // The GUARDAFECHA flag is set on first use; the date is stored in both
                    // branches.
                    if(!GlobalVars.getGUARDAFECHA()){
                        GlobalVars.setGUARDAFECHA(true);
                        GlobalVars.setFECHA(date);
                    }else{
                        GlobalVars.setFECHA(date);
                    }
                }



    }

    /**
     * Builds the date picker. Without event days it opens on today with every day selectable. With
     * event days each string becomes a Calendar, only those days are selectable, and the last
     * entry sets the initial year, month and day. A parse failure falls back to today without
     * restriction.
     */
    private void showNewMaterialCalendar(String[] daysArray){
        Boolean useSelectableDates = false;
        Calendar[] calendars = new Calendar[daysArray.length];
        String[] list = new String[daysArray.length];
        Calendar c = Calendar.getInstance();
        Year = c.get((Calendar.YEAR));
        Month = c.get((Calendar.MONTH));
        Day = c.get((Calendar.DATE));
        useSelectableDates = false;

        if(daysArray.length > 0){
            useSelectableDates = true;
            try {
                for (int i = daysArray.length - 1; i >= 0; i--) {
                    Calendar cale = Calendar.getInstance();
                    // The parsing locale is fixed to FRANCE, so the result does not depend on the
                    // device language.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.FRANCE);
                    Date date = formatter.parse(daysArray[i]);
                    cale.setTime(date);
                    calendars[i] = cale;
                }

                //Get the max date
                Calendar maxdateCalendar = calendars[daysArray.length - 1];

                // Calendar.MONTH is zero based, matching the month index the picker takes and the
                // one onDateSet receives.
                Year = maxdateCalendar.get(Calendar.YEAR);
                Month = maxdateCalendar.get(Calendar.MONTH);
                Day = maxdateCalendar.get(Calendar.DATE);
                Log.w("INFO", "Year: " + Year + " Month: " + Month + " Day: " + Day);
            } catch (Exception ex) {
                useSelectableDates = false;
            }

        }

        datePickerDialog = DatePickerDialog.newInstance(
                this,
                Year, // Initial year selection
                Month, // Initial month selection
                Day // Initial day selection
        );
        datePickerDialog.setThemeDark(false);
        datePickerDialog.showYearPickerFirst(false);
        datePickerDialog.setTitle("");


        // Restricting selectable days only when every string parsed keeps the picker from
        // receiving a partly filled array.
        if(useSelectableDates) {
            datePickerDialog.setSelectableDays(calendars);
        }

        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        datePickerDialog.show(getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * Turns the picked day into the range strings and reloads the trips. The month arrives zero
     * based, so 1 is added, and day and month are padded to two digits: monthOfYear 2 and
     * dayOfMonth 5 give dateChoosed as the year plus 0305000000 and endDate as the year plus
     * 0305235959.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String dayGet="";
        if(dayOfMonth<10){
            dayGet="0"+dayOfMonth;
        }else{
            dayGet=String.valueOf(dayOfMonth);
        }
        String monthGet="";
        monthOfYear=monthOfYear+1;
        if(monthOfYear<10){
            monthGet="0"+monthOfYear;
        }
        else
            monthGet=String.valueOf(monthOfYear);
        dateChoosed = "" + year + monthGet + dayGet+ "000000";
        endDate = "" + year + monthGet + dayGet+ "235959";
        date = dayGet + "/" + monthGet + "/" + year;

        // The list is emptied and shown with an empty adapter before the request, so the previous
        // day's trips disappear while the new ones load.
        listTrips = new ArrayList<>();
        TripsArrayAdapter adapter = new TripsArrayAdapter(this, listTrips, currency, unit, false);
        lvTrips.setAdapter(adapter);
        lvTrips.setBackgroundResource(R.drawable.lv_rounded_corner);
        tvNoTrips.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        etDate.setText(date);

        //Get trips
        invokeWSTrips("GetMyTripsList", userPrf, passwordPrf, imeiPrf, dateChoosed, endDate);
    }

    /**********************************************************EVENTS**********************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        // Each menu item opens another screen; the events item reopens this screen with
        // events=true for devices of comType 2 or 3 and opens EventsTableActivity otherwise, and
        // the device item picks the Concox variant when that flag is set.
        switch (item.getItemId()) {
            case R.id.action_map:
                myIntent = new Intent(this, RouteMapActivity.class);
                this.startActivity(myIntent);
                break;

            case R.id.action_events:
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
                    myIntent = new Intent(this, HistoricalActivtiy.class);
                } else {
                    myIntent = new Intent(this, EventsTableActivity.class);
                }
                myIntent.putExtra("events", true);
                this.startActivity(myIntent);
                break;

            case R.id.action_device:
                if(GlobalVars.getConcox())
                    myIntent = new Intent(this, DeviceTableActivityConcox.class);
                else
                    myIntent = new Intent(this, DeviceTableActivity.class);
                this.startActivity(myIntent);
                break;

            case R.id.action_settings:
                myIntent = new Intent(this, SettingsActivity.class);
                this.startActivity(myIntent);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_events_table, menu);
        return true;
    }

    /**
     * Cleans and trims the fetched events, then rebuilds the list. Events without a description
     * are removed walking backwards; then only the last 20 are kept when more than 21 remain: 25
     * entries give n = 5 and keep indexes 5 to 24, while 21 entries stay whole because 20 is not
     * greater than 20.
     */
    public void ControlEvents() {
        if (listEvents == null) {
            tvNoEvents.setVisibility(View.VISIBLE);
        } else {

            tvNoEvents.setVisibility(View.INVISIBLE);
            int y = listEvents.size() - 1;
            for (int i = 0, len = listEvents.size(); i < len; i++) {
                {
                    int descID = wS.getEventDescription(listEvents.get(y).eventCode);
                    if (descID == 0) {
                        listEvents.remove(y);
                    }
                }
                y--;
            }

            int numEvents = 20;

            if (listEvents.size() - 1 > numEvents) {
                int n = listEvents.size() - numEvents;
                List<Events> subList = listEvents.subList(n, listEvents.size());
                // The sublist is copied into a new ArrayList so the field no longer depends on the
                // list it was cut from.
                listEvents = new ArrayList<>(subList);
            }
            printListView();
            enableSwipeToDeleteAndUndo();
        }

    }

    /**
     * Requests the latest events; param holds user, password, imei, count and a boolean flag as
     * text, and must have five entries because the log line reads index 4. Success stores the
     * parsed list and runs ControlEvents; any other result shows the message for that code.
     */
    public void invokeWS(String op, String... param) {
        Log.i("INFO", "dins invokeWS" + param[0] + param[2] + param[3] + param[4]);
        String url = null;

        if (op.matches("ListNumEvents")) {
            Log.i("INFO", "SI ES ListNumEvents");
            url = wS.createListNumEventsURL(param[0], param[1], param[2], param[3], param[4], op);
            Log.i("INFO", url);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                responseListEvents = wS.getResponseListEvents(str);
                if (responseListEvents == 1) {
                    tvNoEvents.setVisibility(View.INVISIBLE);
                    listEvents = wS.getListEvents(str);
                    ControlEvents();
                } else {
                    tvNoEvents.setVisibility(View.VISIBLE);
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListEvents);

                    int messageID = wS.getErrorMessage(responseListEvents);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageID);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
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
     * Requests the trips of the range in param (user, password, imei, start, end) with a 50000 ms
     * timeout. A result of 1 stores the trips and the day's totals and fills the totalizer; any
     * empty, null or failed result shows the no-trips text and collapses the scroll view.
     */
    public void invokeWSTrips(String op, String... param) {
        String url = null;

        try {
            if (op.matches("GetMyTripsList")) {
                Log.i("INFO", "SI ES GetMyTripsList");
                url = wS.createLisTripsURL(param[0], param[1], param[2], param[3], param[4], op);
                Log.i("ListTrips", url);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "onSuccess");
                        Log.i("ListTripsR", str);
                        responseListTrips = wS.getResponseListEvents(str);
                        if (responseListTrips == 1) {
                            listTrips = wS.getListTrips(str);

                            totalizedTrip = wS.getTotalizedTrip(str);

                            // The totals are shown even when the trip list turns out to be empty.
                            setTotalizerData(totalizedTrip);

                            if (listTrips != null) {
                                if (listTrips.size() > 0) {
                                    TripsArrayAdapter adapter = new TripsArrayAdapter(HistoricalActivtiy.this, listTrips, currency, unit, false);
                                    lvTrips.setAdapter(adapter);
                                    lvTrips.setBackgroundResource(R.drawable.lv_rounded_corner);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    tvNoTrips.setVisibility(View.INVISIBLE);
                                    setTripsHeightContent();
                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                    scrollView.smoothScrollTo(0, 0);

                                    // With trips on screen, the type 75 setting is requested next,
                                    // and its reply decides on the download button.
                                    invokeConfigs2("GetAppDevSettingByType", userPrf, passwordPrf, imeiPrf, 75, "1");
                                } else {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    tvNoTrips.setVisibility(View.VISIBLE);
                                    setTripsHeightZero();
                                }
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                tvNoTrips.setVisibility(View.VISIBLE);
                                setTripsHeightZero();
                            }

                        } else if (responseListTrips == 0) {
                            progressBar.setVisibility(View.INVISIBLE);
                            tvNoTrips.setVisibility(View.VISIBLE);
                            setTripsHeightZero();
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            tvNoTrips.setVisibility(View.VISIBLE);
                            setTripsHeightZero();
                        }
                    } catch (Exception e) {
                        Log.e("STATEACME", "Catch" + " " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", "onFailure");
                    Log.e("INFO", "i:" + i + " s:" + s);
                    progressBar.setVisibility(View.INVISIBLE);
                    tvNoTrips.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Builds label, time, icon and GPS-fix arrays for the event list. The arrays fill from index 0
     * while listEvents is read from its last index down, so slot i2 holds event size-1-i2, the
     * same order as the reversed copy given to the adapter. Any exception is swallowed and leaves
     * the previous adapter in place.
     */
    public void printListView() {
        try {
            Log.i("INFO", "printListView");

            int i = listEvents.size();
            valuesEqtiquetsDI = new String[i];
            subValuesEqtiquetsDI = new String[listEvents.size()];
            iconsValues = new int[listEvents.size()];
            int[] gpsFixValues = new int[listEvents.size()];
            int y = listEvents.size() - 1;

            listEvents_aux = new ArrayList<>(listEvents);
            Collections.reverse(listEvents_aux);

            for (int i2 = 0; i2 < listEvents_aux.size(); i2++){
                Log.i("INFO", "REV:" + i2 + listEvents_aux.get(i2).eventCode + listEvents_aux.get(i2).altitude + listEvents_aux.get(i2).gpsFix + "time" + listEvents_aux.get(i2).gpsTime + listEvents_aux.get(i2).heading + listEvents_aux.get(i2).latitude + listEvents_aux.get(i2).longitude + listEvents_aux.get(i2).speed);
                Log.i("INFO", "listEvents_aux.get(i).gpsFix:" + listEvents_aux.get(i2).gpsFix);
            }

            // Slots of events whose code has no description keep their defaults, null text and
            // icon 0.
            for (int i2 = 0, len2 = listEvents.size(); i2 < len2; i2++) {
                int descID = wS.getEventDescription(listEvents.get(y).eventCode);
                if (descID != 0) {
                    Boolean getDefaultImage = false;
                    // Codes 10001, 10010 and 10012 use the first, second and third digital input
                    // from the settings: a non-empty label replaces the stock description, and its
                    // icon id, when set, replaces the stock image. When digitalInputs holds fewer
                    // entries, the stock description and image are used.
                    if (listEvents.get(y).eventCode == 10001 && digitalInputs.size() > 0) {
                        String labelDI1 = digitalInputs.get(0).getLabel();

                        if (labelDI1.length() > 0) {
                            valuesEqtiquetsDI[i2] = labelDI1;
                            if (digitalInputs.get(0).getIdIcon().equals("")) {
                                getDefaultImage = true;
                            } else {
                                iconsValues[i2] = wS.getInputImage(digitalInputs.get(0).getIdIcon());
                            }

                        } else {
                            valuesEqtiquetsDI[i2] = getString(wS.getEventDescription(listEvents.get(y).eventCode));
                            getDefaultImage = true;
                        }


                    } else if (listEvents.get(y).eventCode == 10010 && digitalInputs.size() > 1) {
                        String labelDI2 = digitalInputs.get(1).getLabel();
                        if (labelDI2.length() > 0) {
                            valuesEqtiquetsDI[i2] = labelDI2;
                            if (digitalInputs.get(1).getIdIcon().equals("")) {
                                getDefaultImage = true;
                            } else {
                                iconsValues[i2] = wS.getInputImage(digitalInputs.get(1).getIdIcon());
                            }
                        } else {
                            valuesEqtiquetsDI[i2] = getString(wS.getEventDescription(listEvents.get(y).eventCode));
                            getDefaultImage = true;
                        }
                    } else if (listEvents.get(y).eventCode == 10012 && digitalInputs.size() > 2) {
                        String labelDI3 = digitalInputs.get(2).getLabel();
                        if (labelDI3.length() > 0) {
                            valuesEqtiquetsDI[i2] = labelDI3;
                            if (!digitalInputs.get(2).getIdIcon().equals("")) {
                                iconsValues[i2] = wS.getInputImage(digitalInputs.get(2).getIdIcon());
                            } else {
                                getDefaultImage = true;
                            }
                        } else {
                            valuesEqtiquetsDI[i2] = getString(wS.getEventDescription(listEvents.get(y).eventCode));
                            getDefaultImage = true;
                        }
                    }else if(listEvents.get(y).eventCode == 31608){
                        // Code 31608 appends the event's speed field followed by V to its
                        // description.
                        valuesEqtiquetsDI[i2] = getString(wS.getEventDescription(listEvents.get(y).eventCode)) + ": " + listEvents.get(y).speed + " V";
                        getDefaultImage = true;
                    } else {
                        valuesEqtiquetsDI[i2] = getString(wS.getEventDescription(listEvents.get(y).eventCode));
                        getDefaultImage = true;
                    }
                    subValuesEqtiquetsDI[i2] = Util.formatDateTime(listEvents.get(y).gpsTime);
                    gpsFixValues[i2] = listEvents.get(y).gpsFix;
                    // Events without their own icon get the stock image for their code.
                    if (getDefaultImage)
                        iconsValues[i2] = wS.getEventImage(listEvents.get(y).eventCode);

                    Log.i("INFO", "gpsFix[j]:" + gpsFixValues[i2]);

                }

                y--;
            }

            // i is the size taken at the start, so the no-events text appears only for an empty
            // list.
            if (i == 0) {
                tvNoEvents.setVisibility(View.VISIBLE);
            }
            adapter = new EventsArrayAdapter(this, valuesEqtiquetsDI, subValuesEqtiquetsDI, iconsValues, gpsFixValues, listEvents_aux, valuesEqtiquetsDI, subValuesEqtiquetsDI, iconsValues);
            liViEvents.setAdapter(adapter);
        } catch (Exception ex) {

        }
    }

    /**
     * Shows a pending notification once, applies a new route filter chosen on another screen, and
     * reloads the routes when another screen flagged a route change, clearing that flag so the
     * reload happens once.
     */
    @Override
    protected void onResume() {
        Log.i("INFO", "onResume EventsTableActivity");
        if ((mss != null) & (mss != "res")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notificationTitle);
            builder.setMessage(mss);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog2 = builder.create();
            dialog2.show();
            mss = null;
        }

        if(RouteFilter.getNewFilter()) {
            setRoutesOwnFilter();
            btnFilteRoutes.setText(getString(R.string.filter) + " (" + GlobalVars.ownFilter.getFilterCount() + ")");
        }

        if(GlobalVars.routeUpdated) {
            setRoutesOwnFilter();
            invokeWSMyRoutes("GetRoutes", getMyRoutesJSON());

            GlobalVars.routeUpdated = false;
        }

        super.onResume();
    }

    private void setRouteTotalTime(String initialTime, String finalTime) {
        Date InitialDate = Util.getDate(initialTime, "yyyyMMddHHmmss");
        Date finalDate = Util.getDate(finalTime, "yyyyMMddHHmmss");
        long diff = finalDate.getTime() - InitialDate.getTime();

        long segundos = TimeUnit.MILLISECONDS.toSeconds(diff);

        routeTotalTime += segundos;
    }

    /**
     * onStart and onStop keep a shared count of started activities in GlobalVars; when onRestart
     * finds it at 0 no other activity of the app was started, which the log reports as a return
     * from background.
     */
    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart EventsTableActivity");
        super.onRestart();

        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");

        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop EventsTableActivity");
        super.onStop();
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart EventsTableActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);
    }

    /**
     * Copies the shared filter into the fields read by getMyRoutesJSON, reloads the routes with
     * them, and clears the filter's new flag so onResume applies it only once.
     */
    private void setRoutesOwnFilter() {
        nameFilter = GlobalVars.ownFilter.getNameRF();
        aliasFilter = GlobalVars.ownFilter.getAliasRF();
        distanceFilter = GlobalVars.ownFilter.getDistanceRF();
        totalDistanceFilter = GlobalVars.ownFilter.getTotalDistRF();
        totalTimeFilter = GlobalVars.ownFilter.getTotalTimeRF();
        categoryFilter = GlobalVars.ownFilter.getIdCategoryRF();
        difficultyFilter = GlobalVars.ownFilter.getIdDifficultyRF();
        latitudeFilter = GlobalVars.ownFilter.getLatitudeRF();
        longitudeFilter = GlobalVars.ownFilter.getLongitudeRF();
        dateCreateFilter = GlobalVars.ownFilter.getDateRF();

        invokeWSMyRoutes("GetRoutes", getMyRoutesJSON());

        GlobalVars.ownFilter.setNewFilter(false);

    }

    /**
     * Loads all device settings and, on success, the events; the events request is sent from this
     * callback so loadSavedSettings has already filled labels, currency and unit. Failures and
     * non-1 results stop there and no events are requested.
     */
    public void invokeConfigs(String op, String userPrf, String passwordPrf, String imei, boolean range, String page) {
        Log.i("INFO", "dins invokeWS");
        String url = null;

        if (op.matches("GetAppAllDevSettings")) {
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            url = wS.createDevSetURL(userPrf, passwordPrf, imei, page, range, op);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                GlobalVars GlobalVars = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseConfig(str);
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta" + str);
                    listDevSet = wS.getListDevSettings(str);
                    loadSavedSettings();
                    String[] param = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                    invokeWS("ListNumEvents", param);

                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

            }
        });
    }

    /**
     * Filtered-mode counterpart of invokeConfigs: loads the settings with page 1 and no range,
     * then prints the events already taken from the intent and attaches swipe deletion.
     */
    private void getSettingsOnly() {
        String url = null;

        url = wS.createDevSetURL(userPrf, passwordPrf, imeiPrf, "1", false, "GetAppAllDevSettings");

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                GlobalVars GlobalVars = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseConfig(str);
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta" + str);
                    listDevSet = wS.getListDevSettings(str);
                    loadSavedSettings();

                    printListView();
                    enableSwipeToDeleteAndUndo();
                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

            }
        });
    }

    /**
     * Reads the settings by type. Type 42 entries hold label|icon id and each adds one
     * DigitalInput in list order, the order printListView reads by index 0 to 2. Type 72 entries
     * hold four |-separated tokens, the third a currency code and the fourth the unit as an
     * integer. Other types are ignored and errors leave earlier values in place.
     */
    public void loadSavedSettings() {
        try {
            // The label keeps the previous value when an entry has no tokens
            String nInput = "";

            for (int i = 0; i < listDevSet.size(); i++) {
                switch (listDevSet.get(i).tipoConfiguracio) {

                    case 42:
                        StringTokenizer st5 = new StringTokenizer(listDevSet.get(i).parametres, "|");
                        String idIcon = "";
                        try {
                            // An entry with only a label keeps an empty icon id, so the stock
                            // image is used for it.
                            nInput = st5.nextToken();
                            idIcon = st5.nextToken();
                        } catch (Exception e) {

                        }

                        DigitalInput digitalInput = new DigitalInput(nInput, idIcon);

                        // Entries are appended and the list is not cleared in this method, so each
                        // call adds after the earlier entries.
                        digitalInputs.add(digitalInput);
                        break;

                    case 72:
                        hasFuelConfigs = true;
                        StringTokenizer fuel;
                        try {
                            fuel = new StringTokenizer(listDevSet.get(i).parametres, "|");
                            // The first two tokens are skipped; only the currency and unit are
                            // read.
                            fuel.nextToken();
                            fuel.nextToken();
                            String auxCurrency;
                            // EUR maps to 0, USD to 1 and any other code to 2; setTotalizerData
                            // turns these into the euro, dollar and pound signs.
                            auxCurrency = fuel.nextToken();

                            //Currency
                            if (auxCurrency.equals("EUR")) {
                                currency = 0;
                            } else if (auxCurrency.equals("USD")) {
                                currency = 1;
                            } else {
                                currency = 2;
                            }

                            //Unit
                            unit = Integer.parseInt(fuel.nextToken());

                        } catch (Exception e) {

                        }
                        break;


                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Reports whether an active network exists and is connected; a null NetworkInfo means no
     * network.
     */
    private boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Modal alert built from resource ids for title and message; it can only be closed through OK.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog2 = builder.create();
        dialog2.show();
    }

    /**
     * Handles the dateChanges broadcast: takes the new range and the dd/MM/yyyy text from the
     * extras, empties the trip list and reloads it. A missing action or missing extras throws
     * inside the try and is only logged.
     */
    private final BroadcastReceiver backgroundReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                final String action = intent.getAction();
                if (action.equals("dateChanges")) {



                    dateChoosed=intent.getExtras().getString("dateChoosed");
                    endDate=intent.getExtras().getString("endDate");
                    listTrips=new ArrayList<Trip>();
                    TripsArrayAdapter adapter = new TripsArrayAdapter(HistoricalActivtiy.this, listTrips, currency, unit, false);
                    lvTrips.setAdapter(adapter);
                    lvTrips.setBackgroundResource(R.drawable.lv_rounded_corner);
                    tvNoTrips.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    date=intent.getExtras().getString("date");
                    etDate.setText(intent.getExtras().getString("date"));
                    //Get trips
                    invokeWSTrips("GetMyTripsList", userPrf, passwordPrf, imeiPrf, dateChoosed, endDate);

                }
            } catch (Exception ex) {
                Log.d("Catch", ex.toString());
            }
        }
    };

    /**
     * Filter with the single action dateChanges used when registering backgroundReciever.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dateChanges");
        return intentFilter;
    }


    /**
     * Unregisters the receiver; the exception raised when it was never registered is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(backgroundReciever);
        } catch (Exception ex) {

        }
    }

    /**
     * Label and icon id of one digital input taken from a type 42 setting; an empty icon id makes
     * printListView use the stock event image.
     */
    public class DigitalInput {

        private String idIcon = "";
        private String label = "";

        public DigitalInput(String label, String idIcon) {
            this.idIcon = idIcon;
            this.label = label;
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
     * Rounds half up through BigDecimal; negative places throw. Callers pass float values widened
     * to double, so 12.25 with 1 place gives 12.3 and 7.04, held as about 7.03999996, gives 7.0.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Fills the totals bar from the day's totalized trip: distance, money, fuel and speed rounded
     * to one decimal with unit and currency symbols, and the duration turned from minutes into
     * text. A parse error is logged and leaves the views unchanged.
     */
    private void setTotalizerData(Trip trip) {

        try {
            double kmsRound;
            double moneyRound;
            double gasRound;
            double velocityRound;

            String velocity = trip.getVelocity();
            String timeInt = trip.getMinutes();
            String kms = trip.getKmsTraveled();
            String money = trip.getMoneyCost();
            String gasInt = trip.getGasCost();

            kmsRound = round(Float.parseFloat(kms), 1);
            velocityRound = round(Float.parseFloat(velocity), 1);
            moneyRound = round(Float.parseFloat(money), 1);
            gasRound = round(Float.parseFloat(gasInt), 1);

            String kms2 = String.valueOf(kmsRound);
            String money2 = String.valueOf(moneyRound);
            String consumeFuel = String.valueOf(gasRound);
            String velocity2 = String.valueOf(velocityRound);

            //Currency
            String auxCurrency;
            // Currency codes 0, 1 and 2 come from loadSavedSettings; any other value shows no
            // symbol.
            switch (currency) {
                case 0:
                    auxCurrency = "\u20ac";
                    break;
                case 1:
                    auxCurrency = "$";
                    break;
                case 2:
                    auxCurrency = "\u00A3";
                    break;
                default:
                    auxCurrency = "";
                    break;
            }

            //Units
            String kmUnit = "Kms";
            // The distance label reads Mi when UnitLocale.getDefault() is Imperial and Kms
            // otherwise; fuel shows L for unit 0 and G for any other unit.
            if (UnitLocale.getDefault() == UnitLocale.Imperial) {
                kmUnit = "Mi";
                kms2 = String.valueOf(round(Float.parseFloat(kms) / 1.609344, 1));
            }

            String auxUnit = "G";
            if (unit == 0) {
                auxUnit = "L";
            }

            //Time, with the minutes cut to one decimal
            timeInt = timeInt.substring(0, timeInt.indexOf(".") + 2);
            // The minutes string is cut one digit after its decimal point before parsing, so
            // "125.678" becomes 125.6.
            double minutes = Double.parseDouble(timeInt);
            String timeText;
            // Under one minute the value becomes whole seconds: 0.5 minutes gives 30.0, whose part
            // before the dot makes the text 30seg.
            if (minutes < 1) {
                StringTokenizer timeStr = new StringTokenizer(String.valueOf(minutes * 60), ".");
                String timeOneText = timeStr.nextToken();

                timeText = timeOneText + "seg";
            } else if(minutes >= 60){
                StringTokenizer timeStr = new StringTokenizer(String.valueOf(minutes / 60), ".");
                String timeOneText = timeStr.nextToken();
                // 1e-9 takes up the fraction's binary error, so 73 minutes give 13, not 12.999...
                String restMinutes = String.valueOf(Math.floor(Double.parseDouble("0." + timeStr.nextToken()) * 60 + 1e-9));
                timeText = timeOneText + "h ";
                timeOneText = restMinutes.substring(0, restMinutes.indexOf("."));
                timeText += timeOneText + "min";
            } else {
                // Between 1 and 60 minutes only the whole part is shown: 45.2 gives 45min.
                StringTokenizer timeStr = new StringTokenizer(timeInt, ".");
                String timeOneText = timeStr.nextToken();
                timeText = timeOneText + "min";
            }

            tvTimeTotalized.setText(timeText);
            tvKmsTotalized.setText(kms2 + " " + kmUnit);
            tvMoneyTotalized.setText(money2 + " " + auxCurrency);
            tvGasTotalized.setText(consumeFuel + " " + auxUnit);
            tvVelocityTotalized.setText(velocity2 + " km/h");
        }
        catch(Exception ex){
            Log.i("catchTripsAdapter",ex.toString());
        }
    }

    /**
     * Lets the scroll view wrap its content again once a list of trips is shown.
     */
    private void setTripsHeightContent() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Collapses the scroll view when there are no trips to show.
     */
    private void setTripsHeightZero() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();

        int newHeightDP = 0;
        // The dp to pixel conversion with +0.5 rounding keeps a height of 0 at 0.
        newHeightDP = (int) (newHeightDP * getResources().getDisplayMetrics().density + 0.5f);
        params.height = newHeightDP;

        scrollView.setLayoutParams(params);
    }

    /**
     * Leaves per-trip selection mode: restores the download icon and zeroes the export counters
     * and the segment flag.
     */
    public void resetdescargas() {
        kmlClick = false;
        btnDescargarxml.setImageResource(R.drawable.logo_descarga_fichero);
        indiceinvoke=0;
        fininvoke=0;
        tramos=false;
    }

    /**
     * Rebuilds the trip list from listTrips after an export, scrolls to the top and shows the
     * download button again.
     */
    public void resetTable() {
        TripsArrayAdapter adapter = new TripsArrayAdapter(HistoricalActivtiy.this, listTrips, currency, unit, false);
        lvTrips.setAdapter(adapter);
        lvTrips.setBackgroundResource(R.drawable.lv_rounded_corner);
        progressBar.setVisibility(View.INVISIBLE);
        tvNoTrips.setVisibility(View.INVISIBLE);
        setTripsHeightContent();
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.smoothScrollTo(0, 0);

        btnDescargarxml.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches a swipe handler to the routes list; a swiped route is deleted on the server only
     * after confirmation, and invokeWSDeleteRoute then reloads the list.
     */
    private void enableSwipeToDeleteRoute() {
        RecyclerView recyclerView = rvRoutes;
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                final Route item = (Route) routesArrayAdapter.getData().get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                builder.setTitle(R.string.information);
                builder.setMessage(getString(R.string.askDeleteRoute));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        invokeWSDeleteRoute("DeleteRoute", String.valueOf(myRoutes.get(position).getIdRoute()));
                    }
                });
                builder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        routesArrayAdapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog2 = builder.create();
                dialog2.show();
            }
        };

        if (routesTouchHelper != null) {
            routesTouchHelper.attachToRecyclerView(null);
        }
        routesTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        routesTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Swipe to delete for events: confirming sends the delete for the swiped event's GPS time and
     * code with its row position, while cancelling reloads the event list so the swiped row comes
     * back.
     */
    private void enableSwipeToDeleteAndUndo() {
        RecyclerView recyclerView = liViEvents;
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                final Events item = (Events) adapter.getData().get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                builder.setTitle(R.string.information);
                builder.setMessage("Estas seguro de querer eliminar este evento?");
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        invokeDelete("DeleteEvent",userPrf, passwordPrf, imeiPrf, item.gpsTime, item.eventCode, position, item);
                    }
                });
                builder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] param = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                        invokeWS("ListNumEvents", param);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog2 = builder.create();
                dialog2.show();
            }
        };

        if (eventsTouchHelper != null) {
            eventsTouchHelper.attachToRecyclerView(null);
        }
        eventsTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        eventsTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Reads one setting type with page 1; on success the first setting's parameters become max,
     * and "7" is used when none came back. It then counts whole days between the start of
     * endDate's day and now and sets the download button's visibility.
     */
    public void invokeConfigs2(String op, String userPrf, String passwordPrf, String imei, int type, String page) {
        Log.i("INFO", "dins invokeWS");
        String url = null;

        if (op.matches("GetAppDevSettingByType")) {
            Log.i("INFO", "SI ES GetAppDevSettingByType");
            url = wS.createDevByTypeURL(userPrf, passwordPrf, imei, page, type, op);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                GlobalVars GlobalVars = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseConfig(str);
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta");
                    listDevSet = wS.getListDevSettings(str);
                    max = listDevSet.get(0).getparametres();
                }
                if (max == null || max.equals("")) {
                    max = "7";
                }

                Date d1 = null;
                Date d2 = null;
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                try {
                    d1 = format.parse(endDate.substring(0, 8));
                    d2 = new Date(System.currentTimeMillis());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // endDate must be at least eight characters, since only its yyyyMMdd prefix is
                // parsed, giving midnight at the start of that day.
                long diff = d2.getTime() - d1.getTime();

                // Integer division gives whole days: an end day two days back, read at midday, is
                // 2.5 days old and counts as 2.
                long diffDays = diff / (24 * 60 * 60 * 1000);


                if (diffDays < Long.parseLong(max)) {
                    btnDescargarxml.setVisibility(View.VISIBLE);
                } else {
                    btnDescargarxml.setVisibility(View.VISIBLE);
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
     * Sends an HTTP DELETE for one event identified by its GPS time and code. Success removes row
     * positionRow from the adapter and the event from listEvents; any other result shows an error
     * and reloads the event list with the stored imei. A failure shows a connection error and
     * reloads the list, or redraws it in filtered mode.
     */
    public void invokeDelete(String op, String userPrf, String passwordPrf, String imei, String date, int id, int positionRow, Events ev) {
        Log.i("INFO", "dins invokeWS");
        String url = null;

        if (op.matches("DeleteEvent")) {
            Log.i("INFO", "SI ES DeleteEvent");
            url = wS.createDeleteEvSetURL(userPrf, passwordPrf, imei, date, id, op);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        TextHttpResponseHandler th = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String str) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                GlobalVars GlobalVars = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseDeleteEv(str);
                if (responseConfig == 1) {
                    adapter.removeItem(positionRow);
                    listEvents.remove(ev);
                } else {
                    Log.i("INFO", "DeleteEvent incorrecte");
                    Log.i("INFO", "responseWS:" + responseConfig);

                    int messageID = wS.getErrorMessage(responseConfig);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HistoricalActivtiy.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageID);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
                    imeiPrf = GlobalVars.getImeiDB();
                    String[] param = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                    invokeWS("ListNumEvents", param);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
                if (events_reg) {
                    String[] param = {userPrf, passwordPrf, imeiPrf, String.valueOf(num), String.valueOf(false)};
                    invokeWS("ListNumEvents", param);
                } else {
                    printListView();
                }

            }
        };
        client.delete(url, th);

    }

    /**
     * Runs the change on the UI thread, so callbacks on any thread may call it; hiding uses GONE
     * rather than the INVISIBLE used elsewhere, so the bar also gives up its space.
     */
    private void setProgressBar(final boolean show) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {

                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    //ROUTES ----------------------------------------------------------------------------------------------
    private JSONObject getMyRoutesJSON(){
        // Request body for GetRoutes: credentials, imei, device language and a filters object
        // built from the filter fields. A JSON error is logged and the partly filled object is
        // still returned.
        JSONObject json = new JSONObject();
        try{
            json.put("Username", userPrf);
            json.put("Password", passwordPrf);
            json.put("imei", imeiPrf);
            json.put("lang", Locale.getDefault().getLanguage());

            JSONObject jsonFilters = new JSONObject();
            jsonFilters.put("Name", nameFilter);
            jsonFilters.put("Alias", aliasFilter);
            jsonFilters.put("DateCreate", dateCreateFilter);
            jsonFilters.put("Dist", distanceFilter);
            jsonFilters.put("TotalDist", totalDistanceFilter);
            jsonFilters.put("TotalTime", totalTimeFilter);
            jsonFilters.put("Category", categoryFilter);
            jsonFilters.put("LevelRoute", difficultyFilter);
            jsonFilters.put("RouteOwn", ownRouteFilter);
            jsonFilters.put("Latitude", latitudeFilter);
            jsonFilters.put("Longitude", longitudeFilter);
            jsonFilters.put("Follower", "");

            json.put("filters", jsonFilters);

        }catch(Exception e){
            Log.e("INFO", "Catch getMyRoutesJSON " + e.toString());
        }

        return json;
    }

    /**
     * Posts the JSON body to the GetRoutes URL with a 50000 ms timeout. A result of 1 replaces
     * myRoutes, refreshes the list and attaches swipe deletion; any other result keeps the list
     * already shown.
     */
    public void invokeWSMyRoutes(String op, JSONObject json) {
        String url = null;
        try {
            if (op.matches("GetRoutes")) {
                Log.i("INFO", "SI ES GetRoutes");
                url = wS.createGenericURL(op);
                Log.i("INFO", url);
            }

            setProgressBar(true);

            StringEntity se = null;
            try {
                // An encoding failure is printed and se stays null.
                se = new StringEntity(json.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.post(this, url, se, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "invokeWSMyRoutes " + "onSuccess" + " " + str);
                        setProgressBar(false);
                        int response = wS.getResultRoutes(str);
                        if (response == 1) {
                            myRoutes = wS.getRoutesResponse(str);
                            showRoutesList();
                            enableSwipeToDeleteRoute();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSMyRoutes " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", "onFailure");
                    setProgressBar(false);
                }
            });
        }catch(Exception e){

        }
    }

    /**
     * Shows the limit message with the given details; OK only closes the dialog.
     */
    private void showLimitOvercome(String details){
        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder2.setTitle(getString(R.string.limitReached));
        builder2.setMessage(details);
        builder2.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        androidx.appcompat.app.AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }

    /**
     * Creates the adapter on first use and afterwards only passes the new list to it, so the
     * layout manager and animator are set once.
     */
    private void showRoutesList() {
        if(routesArrayAdapter != null) {
            routesArrayAdapter.updateData(myRoutes);
        } else {
            routesArrayAdapter = new MyRoutesDetailArrayAdapter(this, myRoutes, new MyRoutesDetailArrayAdapter.OnItemClickListener(){
                @Override
                public void onItemClick(Route route, int value){
                    showAlertManageRoute(route);
                }
            });
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            rvRoutes.setLayoutManager(new LinearLayoutManager(this));
            rvRoutes.setItemAnimator(new DefaultItemAnimator());
            rvRoutes.setAdapter(routesArrayAdapter);
        }

    }


    /**
     * Fetches navigation usage as the first step toward navigation: a result of 1 stores the
     * counts and, when checkNavigationCount allows it, registers the navigation of the route on
     * the server.
     */
    public void invokeWSGetNavigationImport(String op, Route route) {
        String url = null;
        try {

            setProgressBar(true);

            if (op.matches("GetNavigateImport")) {
                Log.i("INFO", "SI ES GetNavigateImport");
                url = wS.createValidationURL(op, userPrf, passwordPrf, imeiPrf);
                Log.i("INFO", "Validation URL created");
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "invokeWSGetNavigationImport " + "onSuccess" + " " + str);
                        setProgressBar(false);
                        if (wS.getResult(str) == 1) {
                            navigationCount = wS.getNavigationImportResponse(str);
                            if(checkNavigationCount()){
                                invokeWSstartNavigation("NavigateRoute", route);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSGetNavigationImport "+ "onFailure");
                    setProgressBar(false);
                }
            });
        }catch (Exception e){
            Log.e("INFO", "Catch2 "+e.toString());
        }
    }

    /**
     * Sends a PUT for the route id with "1" and opens the map for navigation when the result is 1;
     * failures only hide the progress bar.
     */
    public void invokeWSstartNavigation(String op, Route route) {
        try {

            setProgressBar(true);

            String url = null;
            if (op.matches("NavigateRoute")) {
                Log.i("INFO", "SI ES NavigateRoute");
                url = wS.createStartNavigationURL(op, userPrf, passwordPrf, imeiPrf, String.valueOf(route.getIdRoute()), "1");
                Log.i("INFO", url);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "invokeWSstartNavigation " + "onSuccess" + " " + str);
                        setProgressBar(false);
                        int response = wS.getResult3(str);
                        if (response == 1) {
                            startRouteNavigation(route);
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSstartNavigation " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSstartNavigation " + "onFailure");
                    setProgressBar(false);
                }
            });



        } catch (Exception e) {
            Log.e("INFO", "Catch2 invokeWSstartNavigation" + e.toString());
        }
    }

    /**
     * Passes the route's positions through GlobalVars and turns on the navigator flag before the
     * map screen opens, so it starts in navigation mode.
     */
    private void startRouteNavigation(Route route){
        Intent intent = new Intent(this, RouteMapActivity.class);
        GlobalVars.routeNavigator = true;
        GlobalVars.routeNavigationsPostions = route.getPositions();
        startActivity(intent);

    }

    /**
     * Allows navigation unless the used count has reached the allowed count; an allowed count of
     * -1 means no limit. Used 5 of 5 is refused with a message, while 4 of 5, or any use with -1,
     * is allowed.
     */
    private Boolean checkNavigationCount(){
        Boolean permit = true;
        String details = "";

        if(navigationCount.getUsedNavigate() >= navigationCount.getCountNavigate() && navigationCount.getCountNavigate() != -1){
            details += getString(R.string.limitNaviagtionReached) + " " + navigationCount.getCountNavigate() + "/" + getString(R.string.month) + ".";
            permit = false;
        }

        if(!permit){
            showLimitOvercome(details);
        }
        return permit;
    }

    /**
     * Offers delete, which asks again through showAlertDeleteConfirmation, or edit, which passes
     * the route as a Serializable to EditRouteActivity.
     */
    private void showAlertManageRoute(Route route){
        android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(this);
        builder2.setMessage(route.getName());
        builder2.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                showAlertDeleteConfirmation(route);
                dialog.cancel();
            }
        });
        builder2.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("route", route);
                Intent intent = new Intent(getApplicationContext(), EditRouteActivity.class);
                intent.putExtra("extra", bundle);
                startActivity(intent);
                dialog.cancel();
            }
        });
        android.app.AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }


    /**
     * Second confirmation naming the route; only accept sends the delete request.
     */
    private void showAlertDeleteConfirmation(Route route){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Attention));
        builder.setMessage(getString(R.string.deleteRouteConfirmation) + " " + route.getName() + "?");
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                invokeWSDeleteRoute("DeleteRoute", String.valueOf(route.getIdRoute()));

                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        android.app.AlertDialog dialog2 = builder.create();
        dialog2.show();
    }

    /**
     * Sends a PUT to delete the route by id; any reply with a success status reloads the routes
     * without checking the result code, and a failure only hides the progress bar.
     */
    public void invokeWSDeleteRoute(String op, String routeID) {
        try {

            setProgressBar(true);

            String url = null;
            if (op.matches("DeleteRoute")) {
                Log.i("INFO", "SI ES DeleteRoute");
                url = wS.createDeleteRouteURL(op, userPrf, passwordPrf, imeiPrf, routeID);
                Log.i("INFO", url);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String str) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Log.i("INFO", "invokeWSDeleteRoute " + "onSuccess" + " " + str);
                        setProgressBar(false);
                        // The reload uses the current filter fields, so the list keeps its filter
                        // after a deletion.
                        JSONObject json = getMyRoutesJSON();
                        invokeWSMyRoutes("GetRoutes", json);

                    } catch (Exception e) {
                        Log.e("INFO", "Catch deleteRoute" + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSDeleteRoute " + "onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 deleteRoute " + e.toString());
        }
    }
}
