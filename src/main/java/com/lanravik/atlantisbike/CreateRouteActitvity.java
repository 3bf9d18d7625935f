/*
 * Turns a recorded list of GPS events into a saved route: it draws the track on a Google map,
 * fills the form spinners from server master data, and sends the completed form to a web service.
 * onCreate takes the event list from GlobalVars, requests the map and fires invokeWSMasterData.
 * That call's success fills the spinners and chains invokeWSGetNavigationImport, whose profile id
 * decides whether the author and link fields show. Pressing submit runs validateForm, then a
 * confirmation dialog, then getAddRouteJSON and invokeWSAddRoute, which on a result of 1 flags
 * GlobalVars.routeUpdated and leaves the screen. Network calls go through AsyncHttpClient with
 * 50-second timeouts and switch the shared progress bar through setProgressBar.
 */
package com.lanravik.atlantisbike;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate delivers the map to onMapReady.
 */
public class CreateRouteActitvity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady. showRuteMap uses it only from the map-loaded callback, so by then it
     * is already set.
     */
    private GoogleMap mMap;
    private ProgressBar progressBar;
    private Button btnAddRoute;


    /**
     * Category, profile and difficulty spinners list master-data names in the same order as the
     * lists in masterData, which lets getSpinnerSelectedId map a position back to an id.
     */
    private Spinner spinnerCategoy, spinnerDifficulty, spinnerProfile, spinnerVisibility, spinnerLink;
    private TextView tvDate;
    private EditText etRouteName, etDescription, etAuthor;
    private RadioButton rbCircularYes, rbCircularNo, rbPreferredYes, rbPreferredNo;
    private RatingBar ratingBar;

    /**
     * routeDate comes from the launching bundle and is shown as is; getRouteDateFormatted expects
     * it in dd/MM/yyyy form.
     */
    private String routeName = "", routeDate = "";
    /**
     * Credentials and device id from GlobalVars, sent with every web-service request and inside
     * the AddRoute body.
     */
    private String userPrf = "";
    private String passwordPrf;
    private String imeiPrf = "";
    /**
     * Replaced wholesale by the parsed GetCatProLev response; the spinners are built only after
     * that assignment.
     */
    private RouteMasterData masterData = new RouteMasterData();
    /**
     * Replaced by the GetNavigateImport response; its profile id decides whether the author field
     * is shown.
     */
    private NavigationImportCount navigationCount = new NavigationImportCount();
    WebService wS = new WebService();


    /**
     * Events for the route in recorded order; index 0 is treated as the start and the last index
     * as the end everywhere.
     */
    List<Events> listEventsRoute = new ArrayList<>();
    /**
     * Written as a side effect of getTracksJSONArray and read afterwards in getAddRouteJSON; stays
     * 0 unless both end odometer readings are positive.
     */
    private double kmsCount = 0;
    /**
     * Chooses the map type in onMapReady: true gives the normal map, false the hybrid one.
     */
    Boolean streetView = true;
    Boolean mapLoaded = true;
    /**
     * Taken from the bundle's routeTotalTime and sent unchanged as TotalTime.
     */
    private long routeTotalTime = 0;
    Boolean pvez = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route_actitvity);
        try {

            Intent intent = getIntent();
            // The bundle is stored under the key "extra". If it is absent, getString throws and
            // the catch below logs it, so the map request, view binding and master-data call are
            // all skipped.
            Bundle mBundle = intent.getBundleExtra("extra");
            // Takes the shared event list and puts a fresh empty list back, so the global no
            // longer refers to the list this screen works on.
            listEventsRoute = GlobalVars.listEventsRoute;
            GlobalVars.listEventsRoute = new ArrayList<>();

            routeName = mBundle.getString("routeName");
            routeDate = mBundle.getString("routeDate");
            routeTotalTime = mBundle.getLong("routeTotalTime");

            userPrf = GlobalVars.getUserDB();
            passwordPrf = GlobalVars.getPassDB();
            imeiPrf = GlobalVars.getImeiDB();


            // MapFragment is a framework fragment, hence getFragmentManager rather than the
            // support manager.
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);

            // initViews must run before tvDate and btnAddRoute are used on the next lines, or
            // those fields would still be null.
            initViews();

            tvDate.setText(routeDate);

            btnAddRoute.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    createRoute();
                }
            });

            // Starts the request chain: master data first, then, on its success, the navigation
            // import call.
            invokeWSMasterData("GetCatProLev");

        } catch (Exception e) {
            Log.w("INFO", "Catch onCreate() " + e.toString());
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (streetView)
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Drawing waits for the map-loaded callback instead of running here, because
        // newLatLngBounds without explicit dimensions needs the map view already laid out.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                mapLoaded = true;
                Log.i("INFO", "loadRoute");
                showRuteMap();
            }
        });
    }

    /**
     * Clears the map and redraws the route: a green marker on the first event, a red one on the
     * last, a green polyline through every event in order, and a camera fitted to all points.
     */
    private void showRuteMap() {


        try {
            Log.i("INFO", "showRuteMap");


            mMap.clear();

            // An empty list draws nothing. LatLngBounds.Builder.build throws when no point was
            // included, so this guard is required.
            if (listEventsRoute.size() > 0) {

                Events first, last;

                first = listEventsRoute.get(0);
                last = listEventsRoute.get(listEventsRoute.size() - 1);


                LatLng firstLat = new LatLng(first.latitude, first.longitude);
                LatLng lastLat = new LatLng(last.latitude, last.longitude);

                Marker firstMarker = mMap.addMarker(new MarkerOptions()
                        .position(firstLat)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));
                Marker secondMarker = mMap.addMarker(new MarkerOptions()
                        .position(lastLat)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(firstMarker.getPosition());
                builder.include(secondMarker.getPosition());

                LatLngBounds bounds = builder.build();

                int padding = 150; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                PolylineOptions route = new PolylineOptions();
                route.color(Color.rgb(0, 153, 1));

                LatLngBounds.Builder bound = new LatLngBounds.Builder();

                // Every point feeds both the polyline and the bounds, so the final camera covers
                // detours as well as the start and end.
                for (int i = 0; i < listEventsRoute.size(); i++) {

                    LatLng position = new LatLng(listEventsRoute.get(i).latitude, listEventsRoute.get(i).longitude);
                    bound.include(position);//Add all positions to get LatLngBounds for Zoom
                    route.add(position);
                }
                mMap.addPolyline(route);

                bounds = bound.build();

                // The camera fit uses the bounds of all points with 100 px padding; the earlier
                // start/end bounds are overwritten before this.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        } catch (Exception ex) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + ex.toString());
        }
    }


    /**
     * Binds the view fields. An id missing from the layout leaves its field null, and later uses
     * of that field would throw.
     */
    private void initViews() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnAddRoute = (Button) findViewById(R.id.btnSubmit);

        tvDate = (TextView) findViewById(R.id.etDate);

        spinnerCategoy = (Spinner) findViewById(R.id.spinnerCategory);
        spinnerDifficulty = (Spinner) findViewById(R.id.spinnerDifficulty);
        spinnerProfile = (Spinner) findViewById(R.id.spinnerProfile);
        spinnerVisibility = (Spinner) findViewById(R.id.spinnerVisibility);
        spinnerLink = (Spinner) findViewById(R.id.spinnerLink);
        etRouteName = (EditText) findViewById(R.id.etName);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etAuthor = (EditText) findViewById(R.id.etAuthor);

        rbCircularYes = (RadioButton) findViewById(R.id.rbCircularYes);
        rbCircularNo = (RadioButton) findViewById(R.id.rbCircularNo);

        rbPreferredYes = (RadioButton) findViewById(R.id.rbPreferredYes);
        rbPreferredNo = (RadioButton) findViewById(R.id.rbPreferredNo);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);

    }

    /**
     * Called only after masterData holds the server reply, so the three master-data spinners show
     * its names.
     */
    private void setSpinners() {

        setSpinnerCategory();

        setSpinnerProfile();

        setSpinnerDifficulty();

        setSpinnerVisibility();

        setSpinnerLink();
    }

    /**
     * Each adapter entry is the name at the same index, so spinner position n corresponds to
     * masterData.getCategoryValues().get(n); profile and difficulty below follow the same rule.
     */
    private void setSpinnerCategory() {
        List<String> spinnerArray = new ArrayList<>();
        for (int i = 0; i < masterData.getCategoryValues().size(); i++) {

            spinnerArray.add(masterData.getCategoryValues().get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoy.setAdapter(adapter);
    }

    private void setSpinnerProfile() {
        List<String> spinnerArray = new ArrayList<>();
        for (int i = 0; i < masterData.getProfileValues().size(); i++) {

            spinnerArray.add(masterData.getProfileValues().get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProfile.setAdapter(adapter);
    }

    private void setSpinnerDifficulty() {
        List<String> spinnerArray = new ArrayList<>();
        for (int i = 0; i < masterData.getDifficultyValues().size(); i++) {

            spinnerArray.add(masterData.getDifficultyValues().get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDifficulty.setAdapter(adapter);
    }

    /**
     * getAddRouteJSON prefixes the selected scheme to the author text when that text carries no
     * scheme of its own.
     */
    private void setSpinnerLink() {
        List<String> spinnerArray = new ArrayList<>();

        spinnerArray.add("http://");
        spinnerArray.add("https://");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLink.setAdapter(adapter);

    }


    /**
     * Entry order matters: getSpinnerVisibility sends position plus one and showAlertAddRoute
     * picks its message by position, so friends must stay at 0 and public at 1. An exception here
     * is swallowed, leaving the spinner without an adapter.
     */
    private void setSpinnerVisibility() {

        try {

            List<String> spinnerArray = new ArrayList<>();

            spinnerArray.add(getString(R.string.friends));
            spinnerArray.add(getString(R.string.publicStr));

            ArrayAdapter<String> adapter = getVisibilityPublicEnabled(spinnerArray);
            spinnerVisibility.setAdapter(adapter);

        } catch (Exception ex) {

        }

    }

    private ArrayAdapter<String> getVisibilityPublicDisabled(List<String> spinnerArray) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 1) {
                    // Disable the "public" item
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 1) {
                    // Set the disable item text color
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Plain adapter in which both visibility entries stay selectable.
     */
    private ArrayAdapter<String> getVisibilityPublicEnabled(List<String> spinnerArray) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * validateForm returns the sentinel "ok" or a user-facing message. Only "ok" opens the
     * confirmation dialog, and the selected visibility position chooses that dialog's text.
     */
    private void createRoute() {

        String validation = validateForm();
        if (validation.equals("ok")) {
            int visibilityType = spinnerVisibility.getSelectedItemPosition();
            showAlertAddRoute(visibilityType);

        } else {
            showToast(validation);
        }

    }

    /**
     * Builds the AddRoute body: credentials at the top level and a nested Route object with form
     * values, master-data ids, tracks and totals. Any exception makes it return null, which the
     * dialog handler turns into an error toast. For example, an empty master-data spinner reports
     * position -1, and get(-1) throws.
     */
    private JSONObject getAddRouteJSON() {
        JSONObject send = new JSONObject();

        try {

            send.put("Username", userPrf);
            send.put("Password", passwordPrf);

            JSONObject sendRoute = new JSONObject();
            sendRoute.put("NameRoute", etRouteName.getText());
            sendRoute.put("Description", etDescription.getText());

            // ExtraLink rules: text already containing a scheme is sent as typed, empty text sends
            // "", and otherwise the scheme chosen in spinnerLink is put in front, giving the
            // scheme followed by the typed text.
            String a = String.valueOf(etAuthor.getText());
            if (a.contains("http://") || a.contains("https://")) {
                sendRoute.put("ExtraLink", etAuthor.getText());
            } else {
                sendRoute.put("ExtraLink", a.isEmpty() ? "" : spinnerLink.getSelectedItem().toString() + etAuthor.getText());
            }

            sendRoute.put("Imei", imeiPrf);
            // Both dates are the route date in yyyyMMdd000000 form, not the current time.
            sendRoute.put("DateRoute", getRouteDateFormatted());
            sendRoute.put("DatePublication", getRouteDateFormatted());
            sendRoute.put("IdCategory", getSpinnerSelectedId(masterData.getCategoryValues(), spinnerCategoy));
            sendRoute.put("IdProfile", getSpinnerSelectedId(masterData.getProfileValues(), spinnerProfile));
            sendRoute.put("IdLevel", getSpinnerSelectedId(masterData.getDifficultyValues(), spinnerDifficulty));
            // Visibility is sent as position plus one: friends becomes 1, public becomes 2.
            sendRoute.put("TypeVisibility", getSpinnerVisibility());
            sendRoute.put("Rating", ratingBar.getRating());

            // Only the "yes" buttons are checked. Each gives 1 when checked and 0 otherwise, so
            // having neither option selected also sends 0.
            sendRoute.put("CircularRoute", getRadioButtonCheckedId(rbCircularYes));
            sendRoute.put("PreferredRoute", getRadioButtonCheckedId(rbPreferredYes));

            // The first call to getTracksJSONArray sets kmsCount, which TotalKms below depends on.
            // Both keys receive identical arrays, each built by its own call.
            sendRoute.put("InitialTrack", getTracksJSONArray());
            sendRoute.put("Track", getTracksJSONArray());

            // Index 0 exists only because validateForm has already rejected an empty event list
            // before the dialog could appear.
            sendRoute.put("InitialLat", listEventsRoute.get(0).latitude);
            sendRoute.put("InitialLon", listEventsRoute.get(0).longitude);

            // Rounds kmsCount to two decimals through text round trips. For 12.3456, DecimalFormat
            // gives "12.35", NumberFormat parses it as 12.35, and String.format("%.2f") reproduces
            // the same value. All three use the default locale's decimal separator, which keeps
            // the parses consistent.
            String kmsOdoTmp = new DecimalFormat("#.##").format(kmsCount);
            NumberFormat format = NumberFormat.getInstance();
            double kms = format.parse(kmsOdoTmp).doubleValue();
            kms = format.parse(String.format("%.2f", kms)).doubleValue();
            sendRoute.put("TotalKms", kms);


            sendRoute.put("TotalTime", routeTotalTime);
            sendRoute.put("TimeCirc", 0);
            sendRoute.put("TimeStop", 0);

            send.put("Route", sendRoute);


        } catch (Exception ex) {
            Log.w("INFO", "Catch getAddRouteJSON() " + ex.toString());
            return null;
        }

        return send;

    }

    private long getTotalTime() {
        String startPosition, finishPosition;

        startPosition = listEventsRoute.get(0).getGpsTime();
        finishPosition = listEventsRoute.get(listEventsRoute.size() - 1).getGpsTime();

        Date startTime = Util.getDate(startPosition, "yyyyMMddHHmmss");
        Date finishTime = Util.getDate(finishPosition, "yyyyMMddHHmmss");

        long diff = finishTime.getTime() - startTime.getTime();
        long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return timeInSeconds;
    }

    /**
     * Builds one JSON object per event with its position, speed, altitude, heading, fix, GPS time
     * and odometer, and sets kmsCount as a side effect. An exception part-way through returns the
     * objects added so far.
     */
    private JSONArray getTracksJSONArray() {

        JSONArray listTrack = new JSONArray();
        try {

            //calculate the track's total KMS
            if (listEventsRoute.size() > 1) {
                // Distance is the odometer difference between the last and first events, for
                // example 1520.4 − 1508.1 ≈ 12.3. If either reading is 0 or negative the total is
                // 0, and with a single event kmsCount keeps its earlier value.
                double kmsStart, kmsEnd;
                kmsEnd = listEventsRoute.get(listEventsRoute.size() - 1).odometer;
                kmsStart = listEventsRoute.get(0).odometer;

                if (kmsEnd > 0 && kmsStart > 0) {
                    kmsCount = kmsEnd - kmsStart;
                } else kmsCount = 0;
            }

            //Get tracks JSON array
            for (int i = 0; i < listEventsRoute.size(); i++) {
                JSONObject track = new JSONObject();

                track.put("Latitude", listEventsRoute.get(i).latitude);
                track.put("Longitude", listEventsRoute.get(i).longitude);
                track.put("Velocity", listEventsRoute.get(i).speed);
                track.put("Altitude", listEventsRoute.get(i).altitude);
                track.put("Direction", listEventsRoute.get(i).heading);
                track.put("GPSFix", listEventsRoute.get(i).gpsFix);
                track.put("DateGPS", listEventsRoute.get(i).gpsTime);
                track.put("Kms", listEventsRoute.get(i).odometer);

                listTrack.put(track);
            }


        } catch (Exception e) {
            Log.e("INFO", "Catch getTracksJSON() " + e.toString());
        }

        return listTrack;
    }

    /**
     * Checks run in order and the first failing message is returned: no events, then empty name,
     * then empty description. Only the exact empty string fails, so whitespace-only text passes.
     */
    private String validateForm() {

        String strRouteName = etRouteName.getText().toString();
        String strDescription = etDescription.getText().toString();

        if (listEventsRoute.size() < 1) {
            return getString(R.string.nopositions);
        } else if (strRouteName.equals("")) {
            return getString(R.string.routename_missing);
        } else if (strDescription.equals("")) {
            return getString(R.string.routedescription_missing);
        } else {
            return "ok";
        }
    }


    /**
     * Sends the route as a JSON PUT body. On result 1 from getResult3 it sets
     * GlobalVars.routeUpdated and calls onBackPressed to leave the screen. Any other result, or an
     * HTTP failure, hides the progress bar and shows a generic error toast.
     */
    public void invokeWSAddRoute(String method, JSONObject send) {

        try {

            // The progress bar is shown before the request and hidden in both callbacks.
            setProgressBar(true);
            String webServiceURL = null;

            StringEntity entity = null;
            try {
                // UTF-8 encoding keeps non-ASCII names and descriptions intact in the request
                // body.
                entity = new StringEntity(send.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // String.matches needs the whole string to match the pattern, so only exactly
            // "AddRoute" builds the URL.
            if (method.matches("AddRoute")) {

                Log.i("INFO", "SI ES AddRoute");
                webServiceURL = wS.createGenericURL(method);
                Log.i("INFO", webServiceURL);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(this, webServiceURL, entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    try {
                        Log.i("INFO", "invokeWSAddRoute onSuccess " + res);

                        setProgressBar(false);
                        int result = wS.getResult3(res);

                        if (result == 1) {


                            GlobalVars.routeUpdated = true;
                            onBackPressed();

                        } else {
                            showToast("Error ");

                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch AddRoute " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when the request fails (eg. 401, 403, 404)
                    Log.e("INFO", " invokeWSAddRoute onFailure");
                    setProgressBar(false);
                    showToast("Error ");
                }
            });

        } catch (Exception ex) {
            Log.e("INFO", "Catch2 AddRoute" + ex.toString());
        }
    }

    /**
     * Posts to the UI thread so the same method works from HTTP callbacks and from dialog
     * handlers.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(CreateRouteActitvity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Send GET request for the master data
     *
     * @param method
     */
    public void invokeWSMasterData(String method) {

        // The request carries the credentials, device id and the default language code. On result
        // 1 from getResult, the response replaces masterData, the spinners are rebuilt and the
        // navigation import call follows. Any other result or a failure only hides the progress
        // bar, and the spinners stay unfilled.
        try {
            String strLang;
            setProgressBar(true);
            String webServiceURL = null;

            if (method.matches("GetCatProLev")) {

                Log.i("INFO", "SI ES GetCatProLev");
                // getLanguage returns the bare language code, such as "en", without a country
                // part.
                strLang = Locale.getDefault().getLanguage();
                webServiceURL = wS.createMasterDataURL(method, userPrf, passwordPrf, imeiPrf, strLang);

            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(CreateRouteActitvity.this, webServiceURL, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    try {
                        Log.i("INFO", "invokeWSMasterData onSuccess " + res);

                        setProgressBar(false);
                        int result = wS.getResult(res);

                        if (result == 1) {

                            masterData = wS.getMasterDataResponse(res);
                            setSpinners();
                            invokeWSGetNavigationImport("GetNavigateImport");

                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when the request fails (eg. 401, 403, 404)
                    Log.e("INFO", " invokeWSMasterData onFailure");
                    setProgressBar(false);


                }
            });

        } catch (Exception ex) {
            Log.e("INFO", "Catch2 " + ex.toString());
        }
    }

    /**
     * Send GET request for the navigation import data
     *
     * @param method
     */
    public void invokeWSGetNavigationImport(String method) {

        // Uses the same credentials. On result 1, profile id 5 shows and enables the author field
        // and its scheme spinner; any other profile hides the field, its label and the spinner.
        // INVISIBLE keeps their layout space. On failure or any other result, the visibility from
        // the layout stays.
        try {
            setProgressBar(true);
            String webServiceURL = null;

            if (method.matches("GetNavigateImport")) {

                Log.i("INFO", "SI ES GetNavigateImport");
                webServiceURL = wS.createValidationURL(method, userPrf, passwordPrf, imeiPrf);

            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(CreateRouteActitvity.this, webServiceURL, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    try {
                        Log.i("INFO", "invokeWSGetNavigationImport onSuccess " + res);

                        setProgressBar(false);
                        int result = wS.getResult(res);

                        // Looked up here because initViews does not bind this label.
                        TextView tvAuthor = (TextView) findViewById(R.id.tvAuthor);

                        if (result == 1) {

                            navigationCount = wS.getNavigationImportResponse(res);

                            if (navigationCount.getProfileId() == 5) {
                                etAuthor.setVisibility(View.VISIBLE);
                                tvAuthor.setVisibility(View.VISIBLE);
                                etAuthor.setEnabled(true);
                                spinnerLink.setEnabled(true);
                            } else {
                                etAuthor.setVisibility(View.INVISIBLE);
                                tvAuthor.setVisibility(View.INVISIBLE);
                                spinnerLink.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when the request fails (eg. 401, 403, 404)
                    Log.e("INFO", " invokeWSGetNavigationImport onFailure");
                    setProgressBar(false);


                }
            });

        } catch (Exception ex) {
            Log.e("INFO", "Catch2 " + ex.toString());
        }
    }

    /**
     * Runs on the UI thread because it is called from network callbacks. GONE removes the bar from
     * the layout rather than only hiding it.
     */
    private void setProgressBar(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Converts routeDate from dd/MM/yyyy into yyyyMMdd followed by "000000" for the time part. The
     * "to" formatter parses and the "from" formatter writes. If parsing fails the method returns
     * "", because the suffix is added only after a successful parse.
     */
    private String getRouteDateFormatted() {
        String date = "";
        SimpleDateFormat from = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat to = new SimpleDateFormat("dd/MM/yyyy");

        try {
            date = from.format(to.parse(routeDate));
            date += "000000";

        } catch (Exception e) {
            Log.e("INFO", "Catch getRouteDateFormatted " + e.toString());
        }
        return date;
    }

    /**
     * Position n maps to masterValues.get(n).getId(). This holds because the adapter was built
     * from the same list in the same order.
     */
    private int getSpinnerSelectedId(List<MasterDataValue> masterValues, Spinner spinner) {
        int id;

        id = masterValues.get(spinner.getSelectedItemPosition()).getId();
        return id;
    }

    private int getSpinnerVisibility() {

        Spinner spinner = spinnerVisibility;
        int id;

        id = spinner.getSelectedItemPosition();
        id += 1;
        return id;
    }

    /**
     * Returns 1 when the given button is checked, otherwise 0.
     */
    private int getRadioButtonCheckedId(RadioButton rb) {
        int result = 0;

        if (rb.isChecked()) result = 1;

        return result;
    }

    /**
     * type is the visibility position: 0 shows the friends warning, 1 the public one, and anything
     * else an empty message. Only the positive button builds and sends the route, and a null body
     * from getAddRouteJSON stops with an error toast.
     */
    private void showAlertAddRoute(int type) {

        String message = "";

        switch (type) {
            case 0:
                message = getString(R.string.alertFriends);
                break;

            case 1:
                message = getString(R.string.alertPublic);
                break;
            default:
                message = "";
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Attention));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.createRoute), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONObject jsonRouteAdd = getAddRouteJSON();
                if (jsonRouteAdd == null) {
                    showToast("Error ");
                    return;
                }
                invokeWSAddRoute("AddRoute", jsonRouteAdd);
            }
        });

        //Cancel
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closes the dialog without building or sending anything.
                dialogInterface.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
