/*
 * Shows the details of one recorded bike trip: duration, speed, fuel use, cost, distance, dates
 * and the start and end addresses, all read from the Trip passed in the intent. The labels are
 * filled from that Trip in onCreate. The map loads asynchronously, and once it has loaded a
 * device-settings request returns how many days back a route may be fetched. If the trip ended
 * within that window, a route request follows and its points are drawn as a polyline. Otherwise,
 * and on any request failure, only start and end markers are drawn.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The activity is its own map callback. Its fields carry state between the async callbacks: the
 * map, both trip ends, the route points and the day limit.
 */
public class TripDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * True means the normal map and false means hybrid. The layers button toggles it, and
     * onMapReady applies it in case the button was pressed before the map existed.
     */
    Boolean streetView = true;
    private ImageView btnLayers;
    private GoogleMap mMap;
    /**
     * This is the device taken from GlobalVars. Its imei keys the settings request, while the
     * route request uses the imei extra instead.
     */
    private Device dev;
    TextView tvCoste, tvDuracio, tvConsumo, tvDistancia, tvDay1,tvDay2, tvTitle, tvVelocidad, tvStreet1, tvStreet2, tvCpTown1, tvCpTown2, tvCountry1, tvCountry2, tvErorPosition1, tvErorPosition2;
    String etDate="";
    Trip myTrip;
    /**
     * These come from the intent extras. A currency of 0, 1 or 2 picks euro, dollar or pound, and
     * a unit of 0 picks litres, any other value gallons.
     */
    int unit, currency;
    RelativeLayout direccion1, direccion2;
    WebService wS = new WebService();
    SharedPreferences sharedpreferences;
    /**
     * Two credential pairs are used: userPrf/passwordPrf from GlobalVars for the settings request,
     * and username/password from the extras for the route request. max holds the day limit as
     * text, kept across responses.
     */
    String userPrf, passwordPrf, username ="", password="", max, imei ="", startTime ="",endTime ="";
    List<DevSettings> listDevSet;
    Boolean mapLoaded = false, routeRequestLoaded = false;
    /**
     * Holds the result code of the last settings response. Only the value 1 makes the handler read
     * the device settings list.
     */
    int responseConfig =0;
    /**
     * These are the trip start and end, set in loadTripValues. The map markers, camera bounds and
     * directions link all read them.
     */
    LatLng positionA, positionB;
    /**
     * Starts empty and is replaced by the parsed route only when the route request returns result
     * 1.
     */
    List<LatLng> routePositions = new ArrayList<>();


    /**
     * Requires the intent to carry extras, since extras is dereferenced without a check. Missing
     * int extras read as 0 and missing string extras as null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        final Bundle extras = getIntent().getExtras();

        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", MODE_PRIVATE);
        direccion1 = findViewById(R.id.relPos1);
        direccion2 = findViewById(R.id.relPos2);
        // A null trip is tolerated here: loadTripValues then sets nothing, and positionA and
        // positionB stay null.
        myTrip = (Trip) getIntent().getSerializableExtra("trip_detail");
        unit = extras.getInt("unit");
        currency = extras.getInt("currency");
        username = extras.getString("username");
        password = extras.getString("password");
        imei = extras.getString("imei");
        etDate = extras.getString("etDate");
        startTime = extras.getString("startTime");
        endTime = extras.getString("endTime");
        tvStreet1 = findViewById(R.id.tvStartStreet);
        tvStreet2 = findViewById(R.id.tvEndStreet);
        tvCpTown1 = findViewById(R.id.tvCPTown1);
        tvCpTown2 = findViewById(R.id.tvCpTown2);
        tvCountry1 = findViewById(R.id.tvCountry);
        tvCountry2 = findViewById(R.id.tvCountry2);
        tvDay1 = findViewById(R.id.tvDate);
        tvDay2 = findViewById(R.id.tvDate2);
        tvDuracio = findViewById(R.id.tvMinutes);
        tvDuracio = findViewById(R.id.tvMinutes);
        tvDistancia = findViewById(R.id.tvKms);
        tvCoste = findViewById(R.id.tvCoste);
        tvConsumo = findViewById(R.id.tvConsum);
        tvVelocidad = findViewById(R.id.tvVel);
        tvTitle = findViewById(R.id.txtTitle);
        tvErorPosition2 = findViewById(R.id.tvEndStreetError2);
        tvErorPosition1 = findViewById(R.id.tvStartErrorStreet1);

        // These values come from application-wide state and must be set before this activity
        // opens. They feed the settings request sent once the map has loaded.
        userPrf= GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        dev = GlobalVars.getdev();

        // The labels are filled synchronously before the map is requested, so positionA and
        // positionB already exist when the map callbacks run.
        setClickListeners();
        loadTripValues();

        // Uses the framework MapFragment from the layout. getMapAsync later calls onMapReady on
        // this activity.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        btnLayers = findViewById(R.id.btnLayers);
        btnLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMap is assigned only in onMapReady, which applies the chosen type itself.
                if (streetView) {
                    if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    streetView = false;
                } else {
                    if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    streetView = true;
                }
            }
        });
    }

    /**
     * Only stores the map and sets its type. The network work is deferred to the loaded callback
     * so that camera moves based on bounds happen after the map has a size.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (streetView) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                Log.i("STATEATLANTIS","loadRoute");
                // The settings request asks for type 75 with language "1". Its handler decides
                // between fetching the route and drawing markers only.
                invokeConfigs("GetAppDevSettingByType", userPrf, passwordPrf, dev.imei, 75, "1");
            }
        });
    }

    /**
     * Both address rows open the same directions link from start to end. The URL is handed to
     * whichever app handles ACTION_VIEW for it.
     */
    private void setClickListeners() {

        direccion1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMaps = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + positionA.latitude + "," + positionA.longitude + "&daddr=" + positionB.latitude + "," + positionB.longitude));
                startActivity(intentMaps);
            }

        });
        direccion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMaps = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + positionA.latitude + "," + positionA.longitude + "&daddr=" + positionB.latitude + "," + positionB.longitude));
                startActivity(intentMaps);
            }
        });
    }

    /**
     * Rounds through BigDecimal with HALF_UP on the exact binary value of the double. For example,
     * round(2.25, 1) gives 2.3, because 2.25 is exact in binary.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        // The constructor keeps every binary digit, so the rounding works on the value the double
        // really holds, not on its shortest decimal text.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    /**
     * Parses the trip's text fields, formats them and writes them to the labels. Any exception is
     * logged and ends the method.
     */
    private void loadTripValues(){
        try {
            if (myTrip != null) {
                String minutes = myTrip.getMinutes();;
                String kms = myTrip.getKmsTraveled();
                String money = myTrip.getMoneyCost();
                String gas = myTrip.getGasCost();
                String vel = myTrip.getVelocity();

                // Each value goes through Float.parseFloat first, so a null field or text that is
                // not a number throws into the catch. gasRound holds the rounded money text and
                // moneyRound the rounded gas text. They are shown under cost and consumption
                // respectively.
                double gasRound = round(Float.parseFloat(money), 1);
                double moneyRound = round(Float.parseFloat(gas), 1);
                double kmsRound = round(Float.parseFloat(kms), 1);
                double velRound = round(Float.parseFloat(vel), 1);

                // Keeps the text up to one digit after the first dot, so "12.345" becomes "12.3";
                // if there is no dot, the whole text is kept.
                String min = minutes.indexOf(".") < 0 ? minutes : minutes.substring(0, minutes.indexOf(".") + 2);

                int indGas = kms.indexOf(".");
                int indMoney = money.indexOf(".");
                String moneyStr = String.valueOf(gasRound);
                String gasStr = String.valueOf(kmsRound);
                String velStr = String.valueOf(velRound);
                int indVel = gas.indexOf(".");
                String velmetres = String.valueOf(moneyRound);
                int indMetres = velStr.indexOf(".");


                String minutosStr = "";
                // Minutes are parsed from the truncated text min, not from the original string.
                // For example, "45.78" becomes "45.7" and then 45.7.
                double minutesDouble = Double.parseDouble(min);

                // Under one minute, the value is turned into whole seconds by dropping the
                // decimals. For example, "0.5" gives 30.0 and is shown as "30seg".
                if (minutesDouble<1) {
                    minutesDouble *= 60;
                    minutosStr = String.valueOf(minutesDouble);
                    StringTokenizer st = new StringTokenizer(minutosStr, ".");
                    minutosStr = st.nextToken() + "seg";
                } else if (minutesDouble>=60) {
                    minutesDouble /= 60;
                    minutosStr = String.valueOf(minutesDouble);
                    StringTokenizer st = new StringTokenizer(minutosStr, ".");
                    String horesStr = st.nextToken() + "h ";
                    // The second token is the fraction of an hour; a fraction with many digits is
                    // kept as written and only truncated after being multiplied by sixty. The
                    // 1e-9 takes up its binary error, so 73 minutes give 13, not 12.999...
                    String decimalHoras = 0 + "." + st.nextToken();
                    minutesDouble = Double.parseDouble(decimalHoras);
                    minutesDouble = Math.floor(minutesDouble * 60 + 1e-9);
                    String minutosLastStr = String.valueOf(minutesDouble);
                    int minIndex = minutosLastStr.indexOf(".");
                    minutosLastStr = minutosLastStr.substring(0, minIndex) + "min";
                    minutosStr = horesStr + minutosLastStr;
                } else {
                    // Between one and sixty minutes, the decimals are simply dropped, so "45.7" is
                    // shown as "45min".
                    StringTokenizer st = new StringTokenizer(min, ".");
                    minutosStr = st.nextToken() + "min";
                }

                // Both positions are set before the address parsing below, so the markers and
                // directions link still work when an address has too few fields.
                positionA = new LatLng(myTrip.getStartPosition().getLatitude(), myTrip.getStartPosition().getLongitude());
                positionB = new LatLng (myTrip.getEndPosition().getLatitude(), myTrip.getEndPosition().getLongitude());

                String startDate = myTrip.getStartPosition().getGpsTime();
                String endDate = myTrip.getEndPosition().getGpsTime();
                // The title shows only the start day, while the two date rows show the start and
                // end with time. A GPS time that fails to parse yields an empty string.
                String date = getDateFormatted(startDate,"dd MMMM yyyy");
                String datestart = getDateFormatted(startDate,"dd MMMM yyyy HH:mm");
                String dateEnd = getDateFormatted (endDate, "dd MMMM yyyy HH:mm");

                String pos1 = myTrip.getStartPosition().getAddress();
                String pos2 = myTrip.getEndPosition().getAddress();


                // Each address is split on '|' and fields 0, 1, 3, 4 and 6 are read, so it needs
                // at least seven fields (empty ones at the end count); fewer throws, the catch below
                // logs it, and the labels after this point keep their layout text.
                String[] parts1 = pos1.split("\\|", -1);
                String startStreet = parts1[0]+" "+  parts1[1];
                String startCPTown = parts1[3]+" "+ parts1[4];
                String startCountry = parts1[6];

                String[] parts2 = pos2.split("\\|", -1);
                String endStreet = parts2[0]+" "+  parts2[1];
                String endCPTown = parts2[3]+" "+ parts2[4];
                String endCountry = parts2[6];

                // A posValida of 0 marks an unreliable start position. The street label is then
                // detached from its top alignment, given a top margin of 10 pixels and the error
                // text is shown. The same applies to the end position below.
                if (myTrip.getStartPosition().getPosValida() == 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvStreet1.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_TOP);
                    params.setMargins(0, 10, 0, 0);
                    tvStreet1.setLayoutParams(params);
                    tvErorPosition1.setVisibility(View.VISIBLE);
                }
                if (myTrip.getEndPosition().getPosValida() == 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvStreet2.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_TOP);
                    params.setMargins(0, 10, 0, 0);
                    tvStreet2.setLayoutParams(params);
                    tvErorPosition2.setVisibility(View.VISIBLE);
                }

                // Any currency value other than 0, 1 or 2 keeps the euro sign.
                String symbol = "€";
                switch (currency) {
                    case 0:
                        symbol = "€";
                        break;
                    case 1:
                        symbol = "$";
                        break;
                    case 2:
                        symbol = "£";
                        break;
                }

                String unidadDist = "Kms";
                String unidadCombustible = "L";

                // The distance unit follows the device locale, while the fuel unit follows the
                // "unit" extra; in miles the distance value is converted to match.
                if (UnitLocale.getDefault() == UnitLocale.Imperial) { unidadDist = "Mi"; kmsRound = round(Float.parseFloat(kms) / 1.609344, 1); }

                // Only the label changes here; the consumption value itself is shown as rounded,
                // with no conversion.
                if (unit == 0) {
                    unidadCombustible = "L";
                } else {
                    unidadCombustible = "G";
                }

                // All labels are set in one block at the end. An exception from any earlier step
                // leaves every label with its layout text, while the error-row layout changes
                // above may already have been applied.
                tvDuracio.setText(minutosStr);
                // Speed is always shown in km/h, whatever the locale or unit.
                tvVelocidad.setText(velStr+" km/h");
                tvConsumo.setText(velmetres+ " "+unidadCombustible);
                tvCoste.setText(moneyStr + " " + symbol);
                tvDistancia.setText(kmsRound+" "+unidadDist);
                tvCpTown1.setText(startCPTown);
                tvCpTown2.setText(endCPTown);
                tvCountry1.setText(startCountry);
                tvCountry2.setText(endCountry);
                tvDay1.setText(datestart);
                tvDay2.setText(dateEnd);
                tvTitle.setText(date);
                tvStreet1.setText(startStreet);
                tvStreet2.setText(endStreet);
            }
        }catch (Exception ex){
            Log.i("STATEATLANTIS",ex.toString());
        }
    }
    /**
     * Converts a yyyyMMddHHmmss timestamp to the given pattern in the device locale. On a
     * ParseException it prints the stack trace and returns an empty string, which the caller shows
     * as is.
     */
    private String getDateFormatted(String fechaEntradaStr, String formatSortida){
        try {
            String paisCad = Locale.getDefault().getCountry();
            // The device default locale is used for the output format.
            Locale loc = Locale.getDefault();

            String dateFormatBD = "yyyyMMddHHmmss";
            SimpleDateFormat sdFormatBD = new SimpleDateFormat(dateFormatBD);
            Date date = new Date();
            java.util.Date datee = null;
            // The input format is built with the default locale. The input is purely numeric, so
            // only the digits are read.
            datee = sdFormatBD.parse(fechaEntradaStr);

            SimpleDateFormat df1 = new SimpleDateFormat(formatSortida,loc);
            return df1.format(datee);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Only the home button triggers an action, which goes back. Every item still returns true, so
     * the event counts as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.i("idmenu",String.valueOf(id));
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Sends the route request with the extras' credentials, imei and time range. Any exception
     * while building or sending it is swallowed, which leaves the map without routes or markers.
     */
    private void loadRoute(){
        try {
            invokeWSroute("GetRoute", username, password, imei, startTime, endTime);
        }catch (Exception ex){
        }
    }

    /**
     * Reads a dd/MM/yyyy date and returns true unless it lies before now minus seven days. A date
     * that fails to parse also yields true.
     */
    private Boolean last7Days(String fechaEntradaStr){
        Boolean moreThanSeven = true;
        try {
            // The parsed date is midnight of that day, while the limit keeps the current time of
            // day. A date exactly seven days back therefore returns false unless the call happens
            // at midnight.
            Date datEntrada = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).parse(fechaEntradaStr);
            Date d = new Date();
            Calendar c2 = Calendar.getInstance();
            Calendar.getInstance();
            c2.setTime(d);
            int sevenDays = -7;
            // Adding -7 to DAY_OF_MONTH makes Calendar roll back across month and year boundaries.
            c2.add(Calendar.DAY_OF_MONTH, sevenDays);

            // false when the date lies before seven days ago
            if (c2.getTime().getTime() > datEntrada.getTime()){
                moreThanSeven = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return moreThanSeven;
    }
    /**
     * Builds a modal dialog from string resources for the title and message, with a single OK
     * button that closes it.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // The dialog cannot be dismissed by back or an outside tap, so OK is the only way out.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Fetches the route points for the time range. The response picks between the polyline and
     * markers only.
     */
    public void invokeWSroute(String MethodName, String userName, String passWord, String IMEI, String start, String end) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;

        // String.matches needs the whole name to match the pattern, so only the exact name
        // "GetRoute" builds a URL. Any other name leaves url null.
        if (MethodName.matches("GetRoute")) {
            url = wS.createListEventsRouteURL(userName, passWord, IMEI, start, end, MethodName);
        }
        client.get(url, (new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("STATEATLANTIS", "response: " + s);
                // Only result 1 carries usable points. Code 358 shows the error100 alert before
                // falling back to markers, and every other code falls back silently.
                int result = wS.getRouteResult(s);
                if (result == 1) {
                    routePositions = wS.getRouteResponse(s);
                    routeRequestLoaded = true;
                    showRuteMap();
                }else if (result == 358){
                    showAlert(R.string.Error, R.string.error100);
                    showRuteMarkers();
                }else {
                    showRuteMarkers();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showRuteMarkers();

            }
        }));
    }

    /**
     * Replaces anything on the map with the start marker (green), the end marker (red) and a green
     * polyline through routePositions. The camera is then fitted to the polyline's bounds with 80
     * pixels of padding.
     */
    private void showRuteMap() {
        try {
            Log.i("STATEATLANTIS", "showRuteMap");
            Marker origen ;
            Marker destino;
            // Clearing first keeps this method repeatable: a second call draws the same items
            // once, not twice.
            mMap.clear();
            origen = mMap.addMarker(new MarkerOptions().position(positionA).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));
            destino = mMap.addMarker(new MarkerOptions().position(positionB).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origen.getPosition());
            builder.include(destino.getPosition());
            CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            PolylineOptions polylineOpt = new PolylineOptions();
            polylineOpt.color(Color.rgb(0,153,1));
            // A fresh builder means the camera fits only the route points, so a marker lying
            // outside the route can end up at the edge of the view.
            builder = new LatLngBounds.Builder();
            for (int i = 0; i < routePositions.size(); i++) {
                builder.include(routePositions.get(i));
                polylineOpt.add(routePositions.get(i));
            }
            mMap.addPolyline(polylineOpt);
            // Building bounds from an empty builder throws IllegalStateException. This happens
            // when routePositions has no points, and the catch then draws markers only.
            LatLngBounds bounds = builder.build();
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));
        } catch (Exception ex) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + ex.toString());
            // Every exception here, including an empty route, ends in the marker-only view.
            showRuteMarkers();
        }
    }
    /**
     * Shows just the green start and red end markers and fits the camera around both with 80
     * pixels of padding. It is the fallback for every path that has no route.
     */
    private void showRuteMarkers() {
        try {
            Log.i("STATEATLANTIS", "showRuteMap");
            Marker origen;
            Marker destino;
            mMap.clear();
            origen = mMap.addMarker(new MarkerOptions().position(positionA).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));
            destino = mMap.addMarker(new MarkerOptions().position(positionB).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origen.getPosition());
            builder.include(destino.getPosition());
            LatLngBounds boundsMarkers = builder.build();
            CameraUpdateFactory.newLatLngBounds(boundsMarkers, 150);
            // When start and end coincide, the bounds collapse to one point and the camera centres
            // on it.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsMarkers, 80));
        } catch (Exception ex) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap");
        }
    }

    /**
     * Asks for the device setting that limits how old a trip may be for its route to be fetched.
     * The answer then triggers either loadRoute or a warning plus markers.
     */
    public void invokeConfigs(String MethodName, String userName, String passWord, String IMEI, int Type, String lang) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = null;
        Log.i("INFO", "dins invokeWS");

        if (MethodName.matches("GetAppDevSettingByType")) {
            Log.i("INFO", "SI ES GetAppDevSettingByType");

            url = wS.createDevByTypeURL(userName, passWord, IMEI, lang, Type, MethodName);
        }
        client.get(url, (new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // The cast requires the application object to be a GlobalVars; the result itself
                // is not used afterwards.
                GlobalVars myVarsApp = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseConfig(s);
                // The limit is the parameter of the first setting in the list, so a result of 1
                // with an empty list throws here.
                if (responseConfig == 1) {
                    Log.i("INFO", "Resposta");
                    listDevSet = wS.getListDevSettings(s);
                    max = listDevSet.get(0).getparametres();
                }
                // A missing or blank limit falls back to seven days. When the response is not 1, a
                // limit stored by an earlier response is kept instead.
                if (max == null || max.equals("")) max = "7";
                SimpleDateFormat sdFormatInputBD = new SimpleDateFormat("yyyyMMdd");
                java.util.Date dateIn = null;
                java.util.Date dateNow = null;

                try {
                    // Only the first eight characters of endTime, yyyyMMdd, are read, so the end
                    // day is taken at local midnight and an endTime shorter than eight characters
                    // throws.
                    dateIn = sdFormatInputBD.parse(endTime.substring(0, 8));
                    dateNow = new Date(System.currentTimeMillis());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The difference is in milliseconds and is cut to whole days by integer division.
                // For example, 6 days and 23 hours gives 6, which is under the default of 7, so
                // the route is fetched.
                long diff = dateNow.getTime() - dateIn.getTime();

                // the route is only requested for trips younger than max days
                if ((diff / 1000 / 60 / 60 / 24) < Long.parseLong(max)) loadRoute();
                else {
                    // The warning template gets the day limit inserted as text through
                    // String.format.
                    String mensaje = String.format(getString(R.string.Warningctrips), max);
                    showAlert(R.string.information, mensaje);
                    showRuteMarkers();
                }
            }


            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                showRuteMarkers();
            }
        }));
    }

    /**
     * Same as the resource overload, but takes the message as text so it can carry formatted
     * values such as the day limit.
     */
    public void showAlert(int title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
