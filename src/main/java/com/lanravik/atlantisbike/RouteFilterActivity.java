/*
 * Lets the user choose route-search criteria and writes them into one of two global RouteFilter
 * objects before closing. onCreate binds the views, then asks a web service for master data
 * (categories and difficulties) and fills the spinners from it. For the user's own routes it then
 * fetches the days that have routes and pre-fills the form from GlobalVars.ownFilter; otherwise it
 * pre-fills from GlobalVars.exploreFilter. A GoogleApiClient connected in onStart triggers one
 * last-known-location lookup that supplies the coordinates stored with the filter. Date choices go
 * through a DatePickerDialog whose start day comes from the shared Year/Month/Day fields.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own date-picker listener and Google API connection callback, so onDateSet and
 * onConnected arrive here rather than in separate listener objects.
 */
public class RouteFilterActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private ProgressBar progressBar;
    private Spinner spinnerCategoy;
    private Spinner spinnerDifficulty;
    private Spinner spinnerDistance;
    private Spinner spinnerTotalDistance;
    private Spinner spinnerTotalTime;
    private Button btnFilter;
    private Button btnCancel;
    private EditText etName;
    private EditText etAuthor;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; its onConnected callback
     * is the only trigger for getLocation.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Label lists for the three fixed spinners; each is rebuilt in its setSpinner method, and the
     * "all" label is always its last entry.
     */
    private List<String> spinnerDistanceArray = new ArrayList<>();
    private List<String> spinnerTotalDistanceArray = new ArrayList<>();
    private List<String> spinnerTotalTimeArray = new ArrayList<>();

    private String userPrf = "";
    private String imeiPrf = "";
    private String passwordPrf;

    /**
     * Replaced by the web-service response on success; until then it is an empty RouteMasterData,
     * so the category and difficulty spinners have no items.
     */
    private RouteMasterData masterData = new RouteMasterData();
    private WebService wS = new WebService();

    private double latitude = 0;
    private double longitude = 0;
    /**
     * Chooses the target filter: true means GlobalVars.ownFilter, false means
     * GlobalVars.exploreFilter. It is overwritten from the launching intent in onCreate.
     */
    private Boolean myRoutes = true;
    /**
     * Set to true once the route-days request succeeds; nothing in this class reads it.
     */
    private Boolean daysRoutes = false;

    /**
     * Day strings in yyyy/MM/dd form, as returned by the route-days request; stays empty for
     * explore mode or when that request fails.
     */
    private String[] daysList = {};

    /**
     * Start day for the picker. Month follows Calendar.MONTH and is zero-based, so March is stored
     * as 2; DatePickerDialog.newInstance receives it unchanged.
     */
    private int Year = 0;
    private int Month = 0;
    private int Day = 0;

    /**
     * Chosen date as yyyyMMdd, or empty when no date is chosen; copied into the filter as its date
     * criterion.
     */
    private String dateChoosed = "";

    private Location mCurrentLocation;
    /**
     * Stays at (0,0) until a last known location arrives, so a filter applied before that, or
     * without location permission, carries zero coordinates.
     */
    private LatLng userPosition=  new LatLng(0,0);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the listeners below are attached, and initFilterDate gives
        // the picker today's date before any saved date replaces it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_filter);
        initViews();
        initFilterDate();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The launching intent must carry a bundle extra named "extra"; without it bundle is null
        // and the next line throws.
        Bundle bundle = getIntent().getBundleExtra("extra");
        myRoutes = bundle.getBoolean("myRoutes");

        userPrf=GlobalVars.getUserDB();
        passwordPrf=GlobalVars.getPassDB();
        imeiPrf= GlobalVars.getImeiDB();

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "OK" counts as valid; any other text is shown as the alert
                // message and the screen stays open.
                String filterResult = validateFilter();
                if (filterResult.equals("OK")) {
                    if (myRoutes){
                        applyOwnFilter();
                    } else {
                        applyExploreFilter();
                    }
                    // Closes the screen right after the globals are written, so the calling screen
                    // sees the new values with newFilter set to true.
                    onBackPressed();
                } else {
                    showAlert("Error",filterResult);
                }
            }
        });

        ivCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts the load chain: master data, then (for own routes) the route days, then the form
        // is filled from the saved filter.
        invokeWSMasterData("GetCatProLev");
    }

    /**
     * Asks the fused location provider for the cached last location; it does not request fresh
     * updates, so userPosition is set at most once per connection.
     */
    private void getLocation() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With neither fine nor coarse permission granted it returns silently and userPosition
            // keeps its previous value.
            return;
        }
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        mCurrentLocation = (Location) o;
                        // getLastLocation can report null when no location is cached; userPosition
                        // is then left unchanged.
                        if (mCurrentLocation != null) {
                            userPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        }
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect the client.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Copies every form value into GlobalVars.ownFilter and flags it as new. Spinner positions
     * become ids or numeric limits through the helper methods below, and dateChoosed is stored as
     * is (yyyyMMdd or empty).
     */
    private void applyOwnFilter(){
        GlobalVars.ownFilter.setNewFilter(true);
        GlobalVars.ownFilter.setIdCategoryRF(getSpinnerSelectedId(masterData.getCategoryValues(), spinnerCategoy));
        GlobalVars.ownFilter.setIdDifficultyRF(getSpinnerSelectedId(masterData.getDifficultyValues(), spinnerDifficulty));
        GlobalVars.ownFilter.setDistanceRF(getDistanceValue());
        GlobalVars.ownFilter.setLatitudeRF(userPosition.latitude);
        GlobalVars.ownFilter.setLongitudeRF(userPosition.longitude);
        GlobalVars.ownFilter.setTotalDistRF(getTotalDistanceValue());
        GlobalVars.ownFilter.setTotalTimeRF(getTotalTimeValue());
        GlobalVars.ownFilter.setNameRF(etName.getText().toString());
        GlobalVars.ownFilter.setAliasRF(etAuthor.getText().toString());
        GlobalVars.ownFilter.setDateRF(dateChoosed);
    }

    /**
     * Does the same for GlobalVars.exploreFilter.
     */
    private void applyExploreFilter(){
        GlobalVars.exploreFilter.setNewFilter(true);
        GlobalVars.exploreFilter.setIdCategoryRF(getSpinnerSelectedId(masterData.getCategoryValues(), spinnerCategoy));
        GlobalVars.exploreFilter.setIdDifficultyRF(getSpinnerSelectedId(masterData.getDifficultyValues(), spinnerDifficulty));
        GlobalVars.exploreFilter.setDistanceRF(getDistanceValue());
        GlobalVars.exploreFilter.setLatitudeRF(userPosition.latitude);
        GlobalVars.exploreFilter.setLongitudeRF(userPosition.longitude);
        GlobalVars.exploreFilter.setTotalDistRF(getTotalDistanceValue());
        GlobalVars.exploreFilter.setTotalTimeRF(getTotalTimeValue());
        GlobalVars.exploreFilter.setNameRF(etName.getText().toString());
        GlobalVars.exploreFilter.setAliasRF(etAuthor.getText().toString());
        GlobalVars.exploreFilter.setDateRF(dateChoosed);
    }

    /**
     * Finds the spinner index of the first entry whose id matches. It falls back to 0 when nothing
     * matches or the list is empty. The appended "all" entry has id 0, so a stored id of 0 selects
     * it unless an earlier entry shares that id.
     */
    private int getSpinnerPosition(int id, List<MasterDataValue> listValues){
        int position = 0;
        for (int i=0; i< listValues.size();i++){
            if (id == listValues.get(i).getId()){
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Fetches master data asynchronously. A URL is built only for the "GetCatProLev" name; for any
     * other name urlWebService stays null. The request sends the stored credentials and the device
     * language.
     */
    public void invokeWSMasterData(String WS) {
        String urlWebService = null;
        try {
            setProgressBar(true);
            // String.matches treats its argument as a regular expression; this name has no special
            // characters, so it acts as a full-string equality test.
            if(WS.matches("GetCatProLev")){
                Log.i("INFO", "SI ES GetCatProLev");
                String language =Locale.getDefault().getLanguage();
                urlWebService=wS.createMasterDataURL(WS,userPrf,passwordPrf,imeiPrf,language);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout is in milliseconds, so 50000 means 50 seconds.
            client.setTimeout(50000);
            client.get(this, urlWebService, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSMasterData onSuccess " + s);
                        // The progress bar is hidden before parsing, so it also disappears when
                        // the response reports failure or parsing throws.
                        setProgressBar(false);
                        // A result code of 1 is the only case that updates the form; any other
                        // code leaves the spinners empty and the form unfilled.
                        if (wS.getResult(s) == 1) {
                            masterData =wS.getMasterDataResponse(s);
                            // Spinners must be built before initFilter runs, because initFilter
                            // selects positions in these adapters and relies on the "all" entries
                            // appended here.
                            setSpinners();

                            if (myRoutes){
                                // For own routes the form is filled only after the route days
                                // arrive, so the picker can later be limited to those days.
                                invokeWSGetDaysMyRoutes("GetDaysMyRoutes");
                            }else {
                                RouteFilter filter=GlobalVars.exploreFilter;
                                initFilter(filter);
                            }


                        }

                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSMasterData onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 " + e.toString());
        }
    }

    /**
     * Fetches the days that have the user's routes. A URL is built only for "GetDaysMyRoutes", and
     * the outcome is judged with getResult2 rather than getResult.
     */
    public void invokeWSGetDaysMyRoutes(String WS) {
        String urlWebService = null;
        try {
            if(WS.matches("GetDaysMyRoutes")){
                Log.i("INFO", "SI GetFollower GetRoutes");
                urlWebService=wS.createValidationURL(WS,userPrf,passwordPrf,imeiPrf);
            }

            setProgressBar(true);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(urlWebService, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSGetFollowers onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult2(s) == 1) {
                            daysList =wS.getDaysEventsResponse(s);
                            daysRoutes = true;
                            // Fills the form only on success; when this request fails, the
                            // own-route fields keep their defaults (empty text and "all"
                            // selections).
                            initFilter(GlobalVars.ownFilter);
                        }

                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSGetFollowersonFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
        }
    }

    /**
     * Seeds Year/Month/Day with today's date. initFilter and showCalendar may replace them later.
     */
    private void initFilterDate(){
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        Year = c.get(Calendar.YEAR);
        Month = c.get(Calendar.MONTH);
        Day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Builds and shows the date picker. When route days are known, it parses them into Calendars
     * and, if no date has been chosen yet, opens on the last entry of daysList. For own routes
     * it also limits selection to those days.
     */
    private void showCalendar(){

        Boolean hasDates = true;

        Calendar[] dateHolder = new Calendar[daysList.length];
        String[] availableDates = new String[daysList.length];

        if (daysList.length > 0){
            try {
                // Walks the list from its end, but each result is stored at its own index, so
                // dateHolder keeps the order of daysList.
                for (int i = daysList.length -1; i >= 0 ; i--){
                    Calendar newCalendar = Calendar.getInstance();
                    // The pattern must match the server's yyyy/MM/dd day strings. A day that fails
                    // to parse throws, which sets hasDates to false, so the picker then allows any
                    // day.
                    DateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.FRANCE);
                    newCalendar.setTime(df.parse(daysList[i]));
                    dateHolder[i] = newCalendar;
                }
                // lastDate is the final element of daysList, not the latest date, unless the
                // server sends the days in ascending order.
                Calendar lastDate = dateHolder[dateHolder.length - 1];

                // Without a chosen date, open the picker on the last day with routes
                RouteFilter filter = getCurrentFilter();
                // A chosen date takes priority: initFilter or onDateSet has already copied it
                // into Year/Month/Day, so those are left untouched here.
                if (dateChoosed.equals("")){
                    Year = lastDate.get(Calendar.YEAR);
                    Month = lastDate.get(Calendar.MONTH);
                    Day = lastDate.get(Calendar.DAY_OF_MONTH);
                    Log.w("INFO","Year: " + Year + " Month: " + Month + " Day: " + Day);
                }

            } catch (Exception e) {
                hasDates = false;
            }
        } else {
            hasDates = false;
        }

        // A new dialog is built on every open, so the selectable days and start date always
        // reflect the current state.
        datePickerDialog = DatePickerDialog.newInstance(this,Year,Month,Day);
        datePickerDialog.setThemeDark(false);
        datePickerDialog.showYearPickerFirst(false);
        datePickerDialog.setTitle("");

        if (hasDates){
            if (myRoutes){
                // Explore mode never limits the selectable days, even if daysList has entries.
                datePickerDialog.setSelectableDays(dateHolder);
            }

        }

        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        datePickerDialog.show(getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * Converts the selected position into a master-data id. It assumes the adapter was built from
     * this same list in the same order; it returns 0, the "all" id, when the position is out of
     * range, including -1 for an empty spinner.
     */
    private int getSpinnerSelectedId(List<MasterDataValue> listMasterDataValues, Spinner spinner){
        int position = spinner.getSelectedItemPosition();
        if (position < 0 || position >= listMasterDataValues.size()) return 0;
        return listMasterDataValues.get(position).getId();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_filter, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item resets the stored filter and restarts the screen, so the form rebuilds
        // from the reset values.
        if (item.getItemId() == R.id.mybutton) {
            clearFilter();
        }
        return super.onOptionsItemSelected(item);


    }

    /**
     * Restarts the screen with its original intent, keeping the "extra" bundle. Both transition
     * overrides and the no-animation flag make the restart look instant.
     */
    public void reloadActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void clearFilter(){
        if (myRoutes) GlobalVars.initOwnFilter();
        else GlobalVars.initExploreFilter();
        reloadActivity();
    }

    /**
     * Maps the distance spinner position to a number: positions 0–4 give 1, 10, 50, 150 and 400,
     * and the "all" position (5) gives 0. For example, position 2 gives 50.
     */
    private double getDistanceValue(){

        double value = 0;
        int pos = spinnerDistance.getSelectedItemPosition();
        if (pos == 0){
            value = 1;
        } else if (pos == 1){
            value = 10;
        } else if (pos == 2){
            value = 50;
        } else if (pos == 3){
            value = 150;
        } else if (pos == 4){
            value = 400;
        }
        return value;
    }

    /**
     * Maps the maximum total distance position to 10, 50, 100, 200 or 500. The trailing "all"
     * position gives 0, which getTotalDistPosition turns back into position 5.
     */
    private double getTotalDistanceValue(){

        double value =0;
        int pos = spinnerTotalDistance.getSelectedItemPosition();
        if (pos == 0){
            value = 10;
        } else if (pos == 1){
            value = 50;
        } else if (pos == 2){
            value = 100;
        } else if (pos == 3){
            value = 200;
        } else if (pos == 4){
            value = 500;
        }

        return value;
    }

    /**
     * Converts the hour labels to seconds (hours × 3600): position 2, labelled "4H", gives 14400.
     * The "all" position gives 0.
     */
    private double getTotalTimeValue(){

        double value = 0;
        int pos = spinnerTotalTime.getSelectedItemPosition();
        if (pos == 0){
            value = 3600;
        } else if (pos == 1){
            value = 7200;
        } else if (pos == 2){
            value = 14400;
        } else if (pos == 3){
            value = 21600;
        } else if (pos == 4){
            value = 28800;
        }

        return value;
    }

    /**
     * Builds all five spinners, each with "all" as its last item and selected by default. Calling
     * this again would add another "all" entry to the category and difficulty lists.
     */
    private void setSpinners(){
        setSpinnerCategory();
        setSpinnerDifficulty();
        setSpinnerDistance();
        setSpinnerTotalDistance();
        setSpinnerTotalTime();
    }

    private void setSpinnerCategory(){

        List<String> spinnerArray =  new ArrayList<>();
        MasterDataValue all = new MasterDataValue();
        all.setId(0);
        all.setName(getString(R.string.allFem));
        // Appends a synthetic entry with id 0 to the master list itself, not just to the labels,
        // so spinner positions and list indices stay aligned for getSpinnerSelectedId.
        masterData.getCategoryValues().add(all);

        for(int i =0; i< masterData.categoryValues.size(); i++){
            spinnerArray.add(masterData.categoryValues.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_spinner_item,spinnerArray);
        adapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);

        spinnerCategoy.setAdapter(adapter);
        // Selects the last item, which is the "all" entry just added.
        spinnerCategoy.setSelection(masterData.getCategoryValues().size() -1 );
    }

    private void setSpinnerDifficulty(){

        List<String> spinnerArray =  new ArrayList<>();
        MasterDataValue all = new MasterDataValue();
        all.setId(0);
        all.setName(getString(R.string.allFem));
        // Same pattern as for categories: an id-0 "all" entry goes last in the master list and is
        // selected by default.
        masterData.getDifficultyValues().add(all);

        for(int i =0; i< masterData.difficultyValues.size(); i++){
            spinnerArray.add(masterData.difficultyValues.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_spinner_item,spinnerArray);
        adapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);

        spinnerDifficulty.setAdapter(adapter);
        spinnerDifficulty.setSelection(masterData.getDifficultyValues().size() -1 );
    }

    private void setSpinnerTotalDistance(){

        // Labels are in km and must stay in the order used by getTotalDistanceValue and
        // getTotalDistPosition, which depend only on positions.
        spinnerTotalDistanceArray = new ArrayList<>();
        spinnerTotalDistanceArray.add(10 + " km");
        spinnerTotalDistanceArray.add(50 + " km");
        spinnerTotalDistanceArray.add(100 + " km");
        spinnerTotalDistanceArray.add(200 + " km");
        spinnerTotalDistanceArray.add(500 + " km");
        spinnerTotalDistanceArray.add(getString(R.string.allFem));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_spinner_item,spinnerTotalDistanceArray);
        adapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);

        spinnerTotalDistance.setAdapter(adapter);
        spinnerTotalDistance.setSelection(spinnerTotalDistanceArray.size() - 1);
    }

    private void setSpinnerTotalTime(){

        // Hour labels: their order must match the seconds table in getTotalTimeValue and
        // getTotalTimePosition.
        spinnerTotalTimeArray = new ArrayList<>();
        spinnerTotalTimeArray.add("1H");
        spinnerTotalTimeArray.add("2H");
        spinnerTotalTimeArray.add("4H");
        spinnerTotalTimeArray.add("6H");
        spinnerTotalTimeArray.add("8H");
        spinnerTotalTimeArray.add(getString(R.string.allFem));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_spinner_item,spinnerTotalTimeArray);
        adapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);

        spinnerTotalTime.setAdapter(adapter);
       spinnerTotalTime.setSelection(spinnerTotalTimeArray.size() - 1);
    }

    private void setSpinnerDistance(){

        // The order of these labels fixes the positions that getDistanceValue and
        // getDistanceSpinnerPosition translate.
        spinnerDistanceArray = new ArrayList<>();
        spinnerDistanceArray.add(1 + " km");
        spinnerDistanceArray.add(10 + " km");
        spinnerDistanceArray.add(50 + " km");
        spinnerDistanceArray.add(150 + " km");
        spinnerDistanceArray.add(400 + " km");
        spinnerDistanceArray.add(getString(R.string.allFem));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filter_spinner_item,spinnerDistanceArray);
        adapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);

        spinnerDistance.setAdapter(adapter);
        spinnerDistance.setSelection(spinnerDistanceArray.size() - 1);

    }

    /**
     * Posts the visibility change to the UI thread, so the network callbacks can call it whatever
     * thread they run on.
     */
    private void setProgressBar(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void initViews(){
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        spinnerCategoy = (Spinner)findViewById(R.id.spinnerCategory);
        spinnerDifficulty = (Spinner)findViewById(R.id.spinnerDifficulty);
        spinnerDistance = (Spinner) findViewById(R.id.spinnerDistance);
        spinnerTotalDistance = (Spinner) findViewById(R.id.spinnerMaxDist);
        spinnerTotalTime = (Spinner) findViewById(R.id.spinnerMaxTime);
        btnFilter = (Button)findViewById(R.id.btnFilterRoutes);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        etName=(EditText)findViewById(R.id.etName);
        etAuthor=(EditText)findViewById(R.id.etAlias);
        // The calendar icon and the date text both open the same picker through the listeners set
        // in onCreate.
        ivCalendar = (ImageView)findViewById(R.id.imageView25);
        tvDate = (TextView)findViewById(R.id.tvDateValue);
    }

    /**
     * Copies a stored filter into the form. It must run after setSpinners, because every
     * setSelection here relies on the adapters and the appended "all" entries. Numeric values are
     * turned back into positions by the reverse lookups below.
     */
    private void initFilter(RouteFilter rF){
        etName.setText(rF.getNameRF());
        etAuthor.setText(rF.getAliasRF());
        spinnerDistance.setSelection(getDistanceSpinnerPosition(rF.getDistanceRF()));
        int routeCategory = rF.getIdCategoryRF();
        int categoryPosition = getSpinnerPosition(routeCategory, masterData.getCategoryValues());
        spinnerCategoy.setSelection(categoryPosition);
        int routeDifficulty = rF.getIdDifficultyRF();
        int difficultyPosition = getSpinnerPosition(routeDifficulty, masterData.getDifficultyValues());
        spinnerDifficulty.setSelection(difficultyPosition);
        // An empty date leaves the form showing no date, and the picker keeps its current start
        // day.
        if(!rF.getDateRF().equals("")){
            String strDate = rF.getDateRF();
            // The stored date uses yyyyMMdd and is shown as dd/MM/yyyy, the same display form that
            // onDateSet writes.
            String formatedDate=Util.formatDate(rF.getDateRF(),"yyyyMMdd","dd/MM/yyyy");
            dateChoosed = strDate;
            tvDate.setText(formatedDate);
            Date date = Util.getDate(rF.getDateRF(),"yyyyMMdd");
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);
            // Copying the saved date here makes the next showCalendar open on it, and makes
            // showCalendar skip its last-route-day default.
            Year = calendar.get(Calendar.YEAR);
            Month = calendar.get(Calendar.MONTH);
            Day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        double totalDistance = rF.getTotalDistRF();
        int totalDistancePos = getTotalDistPosition(totalDistance);
        spinnerTotalDistance.setSelection(totalDistancePos);
        double totalTime= rF.getTotalTimeRF();
        int totalTimePos = getTotalTimePosition(totalTime);
        spinnerTotalTime.setSelection(totalTimePos);

    }

    /**
     * Package-private view fields, bound in initViews; datePickerDialog is recreated on each
     * showCalendar call.
     */
    ImageView ivCalendar;
    TextView tvDate;
    DatePickerDialog datePickerDialog;

    // Stores the date as yyyyMMdd and shows it as dd/MM/yyyy
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String day, month,date,dateFormat;
        // Pads the day and the month to two digits, so the stored string always has eight
        // characters.
        if (dayOfMonth < 10){
            day = "0" + dayOfMonth;
        } else {
            day = String.valueOf(dayOfMonth);
        }

        // monthOfYear is zero-based, so 1 is added first. For day 5 and month index 2 the parts
        // are "05" and "03", giving year + "0305" to store and "05/03/" + year to show.
        if ((monthOfYear + 1) < 10){
            month = "0" + (monthOfYear + 1);
        } else {
            month = String.valueOf(monthOfYear + 1);
        }

        date = String.valueOf(year) + month + day;
        dateFormat = day + "/" + month + "/" + year;
        dateChoosed = date;
        tvDate.setText(dateFormat);
        Year = year;
        Month = monthOfYear;
        Day = dayOfMonth;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The location is requested only once the client is connected; a failed or suspended
        // connection leaves userPosition at its last value.
        getLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    public void showAlert(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( title);
        builder.setMessage( message);
        // Not cancelable, so only the OK button closes the alert.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the shared global filter object itself (no copy) that matches the current mode.
     */
    private RouteFilter getCurrentFilter(){
        RouteFilter filter;

        if (myRoutes){
            filter = GlobalVars.ownFilter;
        } else {
            filter = GlobalVars.exploreFilter;
        }

        return filter;
    }

    /**
     * Returns the fixed message "OK", so the filter button always applies the filter and closes
     * the screen.
     */
    private String validateFilter(){

        String message = "OK";
        int pos = spinnerDistance.getSelectedItemPosition();

        return message;
    }

    /**
     * Reverse of getDistanceValue for stored distances. 0 selects the "all" position 5, and 1, 10,
     * 50, 150 and 400 select positions 0–4. Any other value, including 5, falls back to position
     * 0.
     */
    private int getDistanceSpinnerPosition(double distance){

        int value = 0;

        if (distance == 0){
            value = 5;
        } else if (distance == 1){
            value = 0;
        } else if (distance == 10){
            value = 1;
        } else if (distance == 50){
            value = 2;
        } else if (distance == 150){
            value = 3;
        } else if (distance == 400){
            value = 4;
        }

        return value;
    }

    /**
     * Turns a stored total distance back into a position: 0 gives "all" (5), the five listed km
     * values give 0–4, and anything else gives 0.
     */
    private int getTotalDistPosition(double totalDistance){

        int value = 0;

        if (totalDistance == 0){
            value = 5;
        } else if (totalDistance == 10){
            value = 0;
        } else if (totalDistance == 50){
            value = 1;
        } else if (totalDistance == 100){
            value = 2;
        } else if (totalDistance == 200){
            value = 3;
        } else if (totalDistance == 500){
            value = 4;
        }

        return value;
    }

    /**
     * Turns stored seconds back into a position: 7200 gives position 1 ("2H"), 0 gives "all" (5),
     * and unlisted values give 0.
     */
    private int getTotalTimePosition(double totalTime){

        int value = 0;

        if (totalTime == 0){
            value = 5;
        } else if (totalTime == 3600){
            value = 0;
        } else if (totalTime == 7200){
            value = 1;
        } else if (totalTime == 14400){
            value = 2;
        } else if (totalTime == 21600){
            value = 3;
        } else if (totalTime == 28800){
            value = 4;
        }

        return value;
    }
}
