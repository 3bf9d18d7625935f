/*
 * Lets the user define a security zone, a circle of chosen radius, and send it to the tracked
 * device as a command. The centre can be the device's last position, the phone's own location or a
 * point tapped on the map. onCreate fetches the user's device over HTTP and, separately, asks for
 * the map asynchronously; drawDevice runs once both the device and the map exist, whichever
 * arrives last. The radio group sets tipusUbicacio (1 device, 2 phone, 3 custom), and Zoom redraws
 * the single circle for that centre at a zoom picked from the radius. The send button validates
 * the form, builds the command through ATLProtocol and hands it to Missatgeria, while a
 * fused-location client connected in onStart supplies the phone position.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

/**
 * Acts as its own map-ready callback, fused-location listener and Play services connection
 * callback, so every asynchronous result lands back on the fields of this activity.
 */
public class MapsNewZone extends AppCompatActivity implements OnMapReadyCallback,LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes matched in onRequestPermissionsResult. 113 is sent by the radio group listener
     * when the phone option lacks fine location permission; a 111 result only re-triggers the send
     * button.
     */
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 111;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 113;

    private Spinner sRadio;
    /**
     * Radius values in metres, indexed by spinner position. onItemSelected and ReturnRadi both
     * read this array even when the spinner shows the imperial labels, so position 2 gives 200
     * whether its label reads "200" or "656".
     */
    private String[] Radis = {"50","100","200","400","800","1000"};
    SharedPreferences sharedpreferences;
    private CheckBox cEntrada;
    private CheckBox cSalida;
    private SharedPreferences.Editor editor;
    private RadioGroup rg;
    private RadioButton rMoto;
    private RadioButton rTelefono;
    private RadioButton rCustom;
    /**
     * Centre for option 1 (device). It starts at a fixed coordinate and is replaced by the
     * device's last reported position once invokeWS succeeds or falls back to the local database.
     */
    LatLng ATLANTISITBIKE = new LatLng(41.398938, 2.167771);
    /**
     * Centre for option 2 (phone). It is updated from the fused last location in Zoom and
     * refreshMap, and from the map's my-location button.
     */
    LatLng ATLANTISITBIKE2 = new LatLng(41.398938, 2.167771);
    // Stays null until the user taps the map in custom mode.
    LatLng ATLANTISITBIKE3 = null;
    WebService wS = new WebService();
    Device dev;
    private GoogleMap mMap;
    /**
     * Status parsed from the device-list reply; only 1 makes onSuccess load the device.
     */
    int responseWS = 0;
    String userPrf;
    String passwordPrf;
    /**
     * Messaging options loaded from the local database for the device's comType and type id; Send
     * passes them to Missatgeria.Missatge.
     */
    CommMethod comM;
    private Button Send;
    /**
     * Zone radius in metres. The default of 200 matches the spinner's initial selection at index
     * 2, and the value drives both the circle size and the zoom tables.
     */
    int radio = 200;
    /**
     * Selected centre option: 1 device, 2 phone, 3 custom tap. It is passed as OrigenPos to Zoom.
     */
    int tipusUbicacio = 1;
    int GPS = 0;
    private String lonSecZone="";
    private String latSecZone="";
    private String radSecZone="";
    /**
     * Set by ReturnModeSec, then overwritten by ReturnModeSecCon for CONCOX devices before the
     * command is built.
     */
    String modeSecZone;
    /**
     * The only zone circle on the map. Every redraw removes it before adding a new one, so at most
     * one zone is shown.
     */
    Circle circle;
    private ProgressBar spinner;
    private ImageView btnLayers;
    /**
     * True only in custom mode; the map click listener ignores taps otherwise.
     */
    Boolean customZone = false;
    Boolean streetView = true;
    private static final String TAG = "MapsNewZone";
    Location mCurrentLocation;
    String mLastUpdateTime;

    // Google client to interact with Google API
    GoogleApiClient mGoogleApiClient;

    // Location updates intervals in milliseconds
    private static final long INTERVAL = 10000;
    private static final long FASTEST_INTERVAL = 5000;

    LocationRequest mLocationRequest;

    /**
     * Map type code read from preferences in onCreate and applied by setUpMap2: 0 hybrid, 1 none,
     * 2 normal, 3 satellite, 4 terrain.
     */
    int tipomapa = 2;
    boolean trafic = false;
    /**
     * msgt, issOnt, textt, isOnt and Jsont keep the last sent command, so onActivityResult can
     * pass them to Missatgeria when request code 100 returns.
     */
    String msgt;
    String issOnt;
    String textt;
    Boolean isOnt;
    int Jsont;
    /**
     * Rounds half-up through a BigDecimal built from the float's decimal string, so the digits
     * that are printed are the ones rounded: round(2.5f, 0) gives 3.0 and round(-2.5f, 0) gives
     * -3.0. The result is turned back into a float, so values with many digits keep only float
     * precision.
     */
    static public float round(float d, int decimal) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimal,BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Sets the initial form: device option checked, spinner filled and set to index 2, and both
     * entry and exit boxes ticked. sRadio must already be looked up, since it is used here without
     * a lookup. In imperial locales only the labels and the distance caption switch to feet; the
     * values read back still come from Radis by position.
     */
    public void ValorsDefecte(){

        rMoto = (RadioButton)findViewById(R.id.rMoto);
        rTelefono = (RadioButton)findViewById(R.id.rTelefono);
        rCustom = (RadioButton)findViewById(R.id.rCustom);
        rMoto.setChecked(true);

        ArrayAdapter<String> adapter = null;
        if (UnitLocale.getDefault() == UnitLocale.Imperial) {
            String[] RadisUs = {"164", "328", "656", "1312","2625","3281"};
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, RadisUs);
            TextView dis = (TextView) findViewById(R.id.textView5);
            dis.setText(R.string.distanceZoneft);
        } else {
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, Radis);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        sRadio.setAdapter(adapter);
        sRadio.setSelection(2);

        cEntrada = (CheckBox)findViewById(R.id.cEntrada);
        cSalida = (CheckBox)findViewById(R.id.cSalida);
        cEntrada.setChecked(true);
        cSalida.setChecked(true);

    }
    /**
     * Fetches the user's device list asynchronously; params holds the user and password, and only
     * the "ListDevices" type builds a URL. The handler runs later, so the device may arrive before
     * or after onMapReady; both success and fallback end in drawDevice, which waits for the map.
     */
    public void invokeWS(String tipus,String... params){

        Log.i("INFO", "dins invokeWS"+params[0]);

        String url = null;

        if (tipus.matches("ListDevices")){
            url = wS.createListDevicesURL(params[0],params[1], tipus);
            Log.i("INFO", "url built for " + tipus);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                responseWS = wS.getResponseListDevices(s);
                // A reply that parses to anything but 1 is ignored: no device is loaded, no marker
                // is drawn, and the send button keeps reporting error100.
                if (responseWS==1){
                    //correcte
                    dev = wS.getDevice(s);
                    GlobalVars.setdev(dev);
                    Log.i("INFO", "deviceName:"+ dev.deviceName+
                            " deviceTypeId:"+ dev.deviceTypeId+
                            " imei:"+ dev.imei+
                            " lastPosAltitude:"+ dev.lastPosAltitude+
                            " lastPosGpsFix:"+ dev.lastPosGpsFix+
                            " lastPosGpsTime:"+ dev.lastPosGpsTime+
                            " lastPosHeading:"+ dev.lastPosHeading+
                            " lastPosLatitude:"+ dev.lastPosLatitude+
                            " lastPosLongitude:"+ dev.lastPosLongitude+
                            " lastPosSpeed:"+ dev.lastPosSpeed+
                            " msisdn:"+ dev.msisdn);
                    double pl=  dev.lastPosLatitude;
                    double pa = dev.lastPosLongitude;
                    LatLng tempPos = new LatLng(pl,pa);
                    UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(MapsNewZone.this,"DBUsers",null,1);

                    SQLiteDatabase dbUSer = usdbh.getWritableDatabase();
                    //INSERT
                    usdbh.insertDevice(dbUSer,userPrf,dev.imei, dev.deviceName,dev.deviceTypeId,
                            dev.lastPosAltitude,dev.lastPosGpsFix,dev.lastPosGpsTime,dev.lastPosHeading,
                            dev.lastPosLatitude,dev.lastPosLongitude,dev.lastPosSpeed,
                            dev.msisdn,dev.comType);

                    try{
                        dev = usdbh.ReturnDevice(dbUSer, userPrf);}
                    catch (Exception e){
                        dev = GlobalVars.getdev();
                    }

                    // The device's comType and type id select the messaging options that Send
                    // needs later.
                    comM = usdbh.ReturnCommMethodOpts(dbUSer,dev.comType,dev.getDeviceTypeId());

                    // The marker and the option-1 circle use the position from the network reply,
                    // captured before the database re-read.
                    ATLANTISITBIKE=tempPos;

                    drawDevice();

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // On any HTTP failure the user is told, and the last device stored for this user
                // is loaded instead. If none is stored, dev stays null and only the log records
                // the failure.
                AlertDialog alertDialog = new AlertDialog.Builder(MapsNewZone.this).create();
                alertDialog.setTitle(R.string.Error);
                alertDialog.setMessage("No es pot connectar amb el servidor, Mostrem ultima posicio guardada");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, MapsNewZone.this.getResources().getText(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                // Fall back to the last device saved in the local database
                UsersSQLiteHelper usdbh =
                        new UsersSQLiteHelper(MapsNewZone.this,"DBUsers",null,1);

                SQLiteDatabase dbUSer = usdbh.getWritableDatabase();
                dev=null;
                if(dbUSer != null) {
                    dev=usdbh.ReturnDevice(dbUSer,userPrf);
                    if (dev!=null){
                        Log.i("INFO", "deviceName:"+ dev.deviceName+
                                " deviceTypeId:"+ dev.deviceTypeId+
                                " imei:"+ dev.imei+
                                " lastPosAltitude:"+ dev.lastPosAltitude+
                                " lastPosGpsFix:"+ dev.lastPosGpsFix+
                                " lastPosGpsTime:"+ dev.lastPosGpsTime+
                                " lastPosHeading:"+ dev.lastPosHeading+
                                " lastPosLatitude:"+ dev.lastPosLatitude+
                                " lastPosLongitude:"+ dev.lastPosLongitude+
                                " lastPosSpeed:"+ dev.lastPosSpeed+
                                " msisdn:"+ dev.msisdn);
                        double pl=  dev.getLastPosLatitude();
                        double pa = dev.getLastPosLongitude();
                        LatLng tempPos = new LatLng(pl,pa);
                        ATLANTISITBIKE=tempPos;
                        comM = usdbh.ReturnCommMethodOpts(dbUSer,dev.comType,dev.getDeviceTypeId());
                        drawDevice();
                    }else {
                        Log.e("INFO", "onFailure");
                        Log.e("INFO", "i:" + i + " s:" + s);
                    }
                }

            }
        });
    }

    /**
     * Hooks the my-location button so each press stores the phone's current map location in
     * ATLANTISITBIKE2. Returning false lets the map still make its default camera move to that
     * location. A press before the map has a location returns early and leaves the stored centre
     * unchanged.
     */
    private void setUpMapIfNeeded(){
        Log.i("INFO", "setUpMapIfNeeded");
        if (mMap!=null){
            Log.i("INFO", "passssa");
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    Location myLocation = mMap.getMyLocation();

                    Log.i("INFO", "click my location");
                    final View v = MapsNewZone.this.getLayoutInflater().inflate(R.layout.template_mapdev, null);

                    TextView title = ((TextView) v.findViewById(R.id.marker_label));
                    TextView time = ((TextView) v.findViewById(R.id.marker_label2));
                    title.setText("My location");
                    time.setText("time");



                    Location elmeuloc = mMap.getMyLocation();
                    if (elmeuloc == null) return false;

                    double pl=  elmeuloc.getLatitude();
                    double pa = elmeuloc.getLongitude();
                    LatLng tempPos = new LatLng(pl,pa);
                    ATLANTISITBIKE2=tempPos;

                    return false;
                }
            });

        }
    }

    private void setUpMapAdapter(){
        Log.i("INFO", "setUpMapAdapter");
        // Returning null from getInfoWindow makes the map use its default frame around the view
        // from getInfoContents. The contents come from dev rather than from the marker and show
        // the device name and its formatted last GPS time; drawDevice only runs after dev is set.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override public View getInfoWindow(final Marker marker) {return null;}


            @Override public View getInfoContents(final Marker marker) {
                final View v = MapsNewZone.this.getLayoutInflater().inflate(R.layout.template_mapdev, null);

                LatLng deviceLatLong = marker.getPosition();
                TextView title = ((TextView) v.findViewById(R.id.marker_label));
                TextView time = ((TextView) v.findViewById(R.id.marker_label2));
                title.setText(dev.deviceName);
                time.setText(Util.formatDateTime(dev.lastPosGpsTime));

                return v;
            }
        });
    }

    private void setUpMapListener(){
        // Tapping the info window opens a dialog with the device's stored latitude and longitude.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.i("INFO", "setUpMapListener");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsNewZone.this);
                alertDialog.setTitle(R.string.coordinates);
                alertDialog.setMessage(MapsNewZone.this.getResources().getString(R.string.latitude)+dev.lastPosLatitude+" \n"+MapsNewZone.this.getResources().getString(R.string.longitude)+dev.lastPosLongitude);
                alertDialog.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.create().show();

            }
        });
    }

    private void setUpMap(){
        Log.i("INFO", "setUpMap");
        Log.i("INFO", "LOG LAT:"+ATLANTISITBIKE);
        // Adds the device marker and opens its info window at once, so the name and time show
        // without a tap. Each call to drawDevice adds another marker.
        Marker marker = mMap.addMarker(new MarkerOptions().position(ATLANTISITBIKE));
        marker.showInfoWindow();
    }

    /**
     * Shown when the phone option has fine permission but no last location. The positive answer
     * opens the system location settings. The negative answer checks the device option, which
     * fires the radio group listener and switches back to option 1.
     */
    private void AlertNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.GPSAlert)
                .setCancelable(false)
                .setPositiveButton(R.string.AnswerGps,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(R.string.AnswerGpsNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                rMoto.setChecked(true);

                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Redraws the zone for option OrigenPos at zoom level n. The old circle is removed first in
     * every case, so a case that draws nothing (phone offline, no location, or custom before a
     * tap) leaves the map without a circle. All three cases share the stroke and fill styling,
     * which refreshMap and the map tap handler also use.
     */
    public void Zoom(int OrigenPos, int n){
        if (circle!=null){
            circle.remove();
        }

        if (OrigenPos==1){
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {


            }
            // Option 1 hides the my-location layer and centres on the device's stored position.
            mMap.setMyLocationEnabled(false);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, n));
            CircleOptions PosCircle = new CircleOptions().strokeColor(Color.BLUE).strokeWidth(2.0f).fillColor(Color.parseColor("#99cfc6f7")).center(new LatLng(ATLANTISITBIKE.latitude, ATLANTISITBIKE.longitude)).radius(this.radio);
            circle = mMap.addCircle(PosCircle);

        }else if( OrigenPos==2){
             // Option 2 uses the fused client's last known location, which can be null.
             mCurrentLocation = LocationServices.FusedLocationApi
                     .getLastLocation(mGoogleApiClient);
             if (mCurrentLocation==null){

                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                // Without fine permission nothing is shown here. With it, a missing location leads
                // to AlertNoGps, which offers the location settings.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED ){


                    AlertNoGps();

                }

            }else {
                 // When offline, nothing is drawn and the progress bar is left as it is.
                 if (isOnline()){
                 try {


                     mMap.setMyLocationEnabled(true);
                     double pa = mCurrentLocation.getLongitude();
                     double pl = mCurrentLocation.getLatitude();

                     LatLng tempPos = new LatLng(pl, pa);

                     // The phone position is kept for ReturnPos, which reads it when the phone
                     // option is sent.
                     ATLANTISITBIKE2 = tempPos;
                     mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tempPos, n));
                     CircleOptions PosCircle = new CircleOptions().strokeColor(Color.BLUE).strokeWidth(2.0f).fillColor(Color.parseColor("#99cfc6f7")).center(new LatLng(ATLANTISITBIKE2.latitude, ATLANTISITBIKE2.longitude)).radius(this.radio);
                     circle = mMap.addCircle(PosCircle);
                     // Hides the progress bar that the onRestart countdown shows.
                     spinner.setVisibility(View.GONE);

                 }
                 catch (Exception e){
                     Log.e(TAG, "Zoom", e);
                 }
                 }
            }

        }else if( OrigenPos==3 && ATLANTISITBIKE3 != null){

            // Option 3 only draws after a map tap has set ATLANTISITBIKE3; before that no circle
            // appears.
            if (circle!=null){
                circle.remove();
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE3, n));
            CircleOptions PosCircle = new CircleOptions().strokeColor(Color.BLUE).strokeWidth(2.0f).fillColor(Color.parseColor("#99cfc6f7")).center(new LatLng(ATLANTISITBIKE3.latitude, ATLANTISITBIKE3.longitude)).radius(this.radio);
            circle = mMap.addCircle(PosCircle);

        }

    }

    /**
     * Reports whether the active network is connected or connecting; having no active network
     * counts as offline. It is checked before drawing the phone position and before sending.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null){
            // There are no active networks.
            return false;
        }else
            return ni.isConnectedOrConnecting();
    }


    /**
     * When the activity comes back to the front with the phone option still checked, for instance
     * on return from the settings screen AlertNoGps opens, it waits 5 seconds and then calls
     * refreshMap. The progress bar is shown on each of the 1-second ticks.
     */
    @Override
    protected void onRestart() {
        super.onRestart();


        if (rTelefono.isChecked()) {
            rMoto.setChecked(false);
            CountDownTimer count = new CountDownTimer(5000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {

                    refreshMap();
                }
            };
            count.start();
        }

    }

    /**
     * Same drawing as Zoom case 2, always at zoom 15. A missing location throws; the catch then
     * says so and its OK goes back to the device option.
     */
    public void refreshMap(){
        // The location is read before the try, so a null value only fails once its coordinates are
        // read inside the try, and the catch handles it.
        mCurrentLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {

            }else {
            mMap.setMyLocationEnabled(true);
            double pa = mCurrentLocation.getLongitude();
            double pl = mCurrentLocation.getLatitude();
            LatLng tempPos = new LatLng(pl,pa);
            ATLANTISITBIKE2=tempPos;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tempPos, 15));
            CircleOptions PosCircle = new CircleOptions().strokeColor(Color.BLUE).strokeWidth(2.0f).fillColor(Color.parseColor("#99cfc6f7")).center(new LatLng(ATLANTISITBIKE2.latitude, ATLANTISITBIKE2.longitude)).radius(this.radio);
            // The old circle is removed only after the new position has been read, so a failure
            // above keeps the previous circle on the map.
            if (circle!=null){
                circle.remove();
            }
            circle = mMap.addCircle(PosCircle);
            spinner.setVisibility(View.GONE);
            }
        }catch (Exception e){
            spinner.setVisibility(View.GONE);
            AlertDialog dialog1 = new AlertDialog.Builder(this)
                    .setMessage(R.string.NoGps)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        // OK falls back to the device option and draws it at zoom 15. Unchecking
                        // the phone button first keeps both buttons from being checked at once.
                        public void onClick(final DialogInterface dialog, final int id) {
                            rTelefono.setChecked(false);
                            rMoto.setChecked(true);
                            Zoom(1,15);
                        }
                    }).create();
            dialog1.show();

        }

    }

    /**
     * Maps the two alert boxes to a mode code: both ticked gives "3", exit only "2", entry only
     * "1". With neither ticked it shows an error and returns false, which stops Send.
     */
    public boolean ReturnModeSec(){
        boolean valor=true;
        if((cSalida.isChecked())&&(cEntrada.isChecked())){
            modeSecZone ="3";
        }else if(cSalida.isChecked()){
            modeSecZone ="2";
        }else if(cEntrada.isChecked()){
            modeSecZone ="1";
        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(MapsNewZone.this).create();
            alertDialog.setTitle(R.string.Error);
            alertDialog.setMessage(getString(R.string.TipoAvisoVacio));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, MapsNewZone.this.getResources().getText(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            valor=false;
            alertDialog.show();
        }
        return valor;
    }
    /**
     * CONCOX form of the same mapping: both ticked gives "", exit only "OUT", entry only "IN".
     * Send calls it only after ReturnModeSec has accepted the same boxes, so from Send its false
     * branch is not reached.
     */
    public boolean ReturnModeSecCon(){
        boolean valor=true;
        if((cSalida.isChecked())&&(cEntrada.isChecked())){
            modeSecZone ="";
        }else if(cSalida.isChecked()){
            modeSecZone ="OUT";
        }else if(cEntrada.isChecked()){
            modeSecZone ="IN";
        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(MapsNewZone.this).create();
            alertDialog.setTitle(R.string.Error);
            alertDialog.setMessage(getString(R.string.TipoAvisoVacio));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, MapsNewZone.this.getResources().getText(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            valor=false;
            alertDialog.show();
        }
        return valor;
    }

    /**
     * Copies the centre for the checked option into the string fields: the device, the custom tap,
     * or otherwise the phone. Send checks ATLANTISITBIKE3 before calling this, so the custom
     * branch runs only after a tap.
     */
    public void ReturnPos(){
        if(rMoto.isChecked()){
            lonSecZone =String.valueOf(ATLANTISITBIKE.longitude);
            latSecZone =String.valueOf(ATLANTISITBIKE.latitude);
        }else if(rCustom.isChecked()){
            lonSecZone =String.valueOf(ATLANTISITBIKE3.longitude);
            latSecZone =String.valueOf(ATLANTISITBIKE3.latitude);
        }else{
            lonSecZone =String.valueOf(ATLANTISITBIKE2.longitude);
            latSecZone =String.valueOf(ATLANTISITBIKE2.latitude);
        }
    }

    /**
     * Stores the metres value at the spinner position; for example, position 3 gives "400".
     */
    public void ReturnRadi(){
        int radi=this.sRadio.getSelectedItemPosition();
        radSecZone =Radis[radi];
    }
    /**
     * Modal dialog that cannot be cancelled and closes only through its OK button.
     */
    public void showAlert(int titleId, int ContentId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(getString(ContentId));

        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Applies the stored map type and traffic flag, turns on the location layers when permitted,
     * and installs the tap handler for custom zones. A tipomapa outside 0 to 4 leaves the map type
     * unchanged.
     */
    public void setUpMap2(){

        switch (tipomapa) {
            case 0:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 4:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }

        // Traffic follows the stored flag, which the layers dialog toggles.
        if (trafic){
            mMap.setTrafficEnabled(true);
        }else{
            mMap.setTrafficEnabled(false);
        }


        // Without location permission the my-location layer stays off; the tap listener is added
        // either way, so a custom zone can still be picked by tapping.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
        }

        else{
            mMap.setMyLocationEnabled(true);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
        }



        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                Log.d("setOnMapClickListener", "setOnMapClickListener");
                if (customZone) {

                    if (circle != null) {
                        circle.remove();
                    }
                    // In custom mode a tap moves the camera to the point at the zoom for the
                    // current radius (400 m gives 14), draws the circle there, and makes the point
                    // the centre that ReturnPos sends.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, getZoom()));
                    CircleOptions PosCircle = new CircleOptions().strokeColor(Color.BLUE).strokeWidth(2.0f).fillColor(Color.parseColor("#99cfc6f7")).center(new LatLng(point.latitude, point.longitude)).radius(radio);
                    circle = mMap.addCircle(PosCircle);
                    ATLANTISITBIKE3 = point;

                }
            }
        });


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map preferences are applied before the device is drawn, so the marker appears on the
        // stored map type.
        mMap = googleMap;
        setUpMap2();
        // The device may have arrived before the map was ready.
        if (dev != null) drawDevice();
    }

    /**
     * Draws the loaded device with its listeners and zooms to the chosen option. Before the map
     * is ready it does nothing; onMapReady draws the device then.
     */
    private void drawDevice() {
        if (mMap == null) return;
        setUpMapIfNeeded();
        setUpMapAdapter();
        setUpMap();
        setUpMapListener();
        Zoom(tipusUbicacio, 15);
    }

    /**
     * Reads credentials from GlobalVars, then sets up the form before the device request, because
     * ValorsDefecte needs sRadio. The device reply and the map can complete later in either order.
     * Preferences are keyed by userPrf, so each user keeps their own map type and traffic setting.
     * createLocationRequest runs before the client is built, because onConnected uses
     * mLocationRequest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_new_zone);
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        String params[]={userPrf,passwordPrf};

        rg = (RadioGroup) findViewById(R.id.rg);
        sRadio = (Spinner) findViewById(R.id.spinnerRadio);

        ValorsDefecte();
        invokeWS("ListDevices",params);


        spinner = (ProgressBar)findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        Send = (Button) findViewById(R.id.btnSendZone);

        sharedpreferences = getSharedPreferences("MyPreferencesBIKE",  Context.MODE_PRIVATE);
        tipomapa=sharedpreferences.getInt(userPrf+"tipoMapa", 2);
        trafic=sharedpreferences.getBoolean(userPrf+"trafic", false);
        editor = sharedpreferences.edit();

        createLocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        sRadio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                // The radius comes from Radis by position, and the map only redraws when a circle
                // already exists. The zoom tightens as the radius shrinks: 50 m gives 17, while
                // 800 and 1000 m both give 13.
                radio = Integer.parseInt(Radis[sRadio.getSelectedItemPosition()]);
                if (MapsNewZone.this.circle != null) {
                    MapsNewZone.this.circle.setRadius(radio);
                    switch (radio) {
                        case 50:
                            Zoom(tipusUbicacio, 17);
                            break;
                        case 100:
                            Zoom(tipusUbicacio, 16);
                            break;
                        case 200:
                            Zoom(tipusUbicacio, 15);
                            break;
                        case 400:
                            Zoom(tipusUbicacio, 14);
                            break;
                        case 800:
                            Zoom(tipusUbicacio, 13);
                            break;
                        case 1000:
                            Zoom(tipusUbicacio, 13);
                            break;
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Keeps the three buttons exclusive by unchecking the others, and sets tipusUbicacio.
        // Custom mode only explains how to tap and draws nothing. Phone mode without fine
        // permission requests it and returns; onRequestPermissionsResult finishes the switch once
        // permission is granted.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {



            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

                if (checkedRadioButton.equals(rMoto)){


                    tipusUbicacio = 1;
                    rTelefono.setChecked(false);
                    rCustom.setChecked(false);
                    customZone=false;


                }else if (checkedRadioButton.equals(rCustom)){
                    customZone=true;
                    rTelefono.setChecked(false);
                    rMoto.setChecked(false);
                    tipusUbicacio = 3;

                    showAlert(R.string.customZone, R.string.customZoneLong);

                }else{
                    // Phone location needs the fine location permission
                    int permissionCheck = ContextCompat.checkSelfPermission(MapsNewZone.this,
                            Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MapsNewZone.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                        return;
                    }

                    rMoto.setChecked(false);
                    rCustom.setChecked(false);
                    tipusUbicacio = 2;
                    customZone=false;

                }

                // Device and phone options redraw at the zoom for the current radius; custom mode
                // waits for a tap.
                if (customZone==false){
                    switch(radio){
                        case 50:
                            Zoom(tipusUbicacio, 17);
                            break;
                        case 100:
                            Zoom(tipusUbicacio, 16);
                            break;
                        case 200:
                            Zoom(tipusUbicacio, 15);
                            break;
                        case 400:
                            Zoom(tipusUbicacio, 14);
                            break;
                        case 800:
                            Zoom(tipusUbicacio, 13);
                            break;
                        case 1000:
                            Zoom(tipusUbicacio, 13);
                            break;
                    }

                }



            }



        });

        Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no device loaded yet, nothing can be sent; a custom zone needs its centre
                // tapped on the map first.
                if (dev != null) {
                    if (rCustom.isChecked() && ATLANTISITBIKE3 == null) {
                        showAlert(R.string.customZone, R.string.customZoneLong);
                    } else if (ReturnModeSec()) {

                        // Position and radius are copied into the string fields before either
                        // command builder reads them.
                        ReturnPos();
                        ReturnRadi();
                        // CONCOX devices take the IN/OUT form of the mode and a separate command
                        // builder; after that, both branches follow the same send path.
                        if(ATLProtocol.getDeviceType(dev.deviceTypeId)== ATLProtocol.DeviceType.CONCOX){
                            ReturnModeSecCon();

                            // Both coordinates are rounded to 6 decimals, in the command and in
                            // parametres alike.
                            String resultSms = ATLProtocol.getSecZoneCommandConcox(dev.deviceTypeId, true, modeSecZone, String.valueOf(round(Float.parseFloat(lonSecZone),6)), String.valueOf(round(Float.parseFloat(latSecZone),6)), radSecZone);
                            // "UNSUPPORTED" from the builder leads to the error100 alert instead
                            // of a send.
                            if(!resultSms.equals("UNSUPPORTED")){
                                int result = 1;
                                GlobalVars.Mapa = false;
                                // For CONCOX the mode part is IN, OUT or "", so with both boxes
                                // ticked this string starts with "/".
                                String parametres = modeSecZone + "/"+String.valueOf(round(Float.parseFloat(lonSecZone),6))+"/"+String.valueOf(round(Float.parseFloat(latSecZone),6))+"/"+radSecZone;
                                if (isOnline()) {
                                    // These copies are kept for onActivityResult.
                                    msgt=resultSms;
                                    issOnt="true";
                                    textt=parametres;
                                    isOnt=true;
                                    Jsont = 10;
                                    result = Missatgeria.Missatge(comM, resultSms,11, dev.msisdn, MapsNewZone.this, userPrf, passwordPrf, dev.imei, "true", parametres, true,10);

                                    // A result of 2 from Missatge shows the NoconexionSet error;
                                    // other results show nothing here.
                                    if (result == 2) {
                                        showAlert(R.string.Error, R.string.NoconexionSet);

                                    }

                                } else {
                                    showAlert(R.string.Error, R.string.Noconexion);

                                }

                            }else{
                                showAlert(R.string.Error, R.string.error100);

                            }
                        }else{
                            String resultSms = ATLProtocol.getSecurityZoneCommand(dev.deviceTypeId, modeSecZone, String.valueOf(round(Float.parseFloat(lonSecZone),6)), String.valueOf(round(Float.parseFloat(latSecZone),6)), radSecZone);
                            if(!resultSms.equals("UNSUPPORTED")){
                                int result = 1;
                                GlobalVars.Mapa = false;
                                // Joins mode, longitude, latitude and radius with "/"; with both
                                // boxes ticked and 200 m chosen, the string starts with "3/" and
                                // ends with "/200".
                                String parametres = modeSecZone + "/"+String.valueOf(round(Float.parseFloat(lonSecZone),6))+"/"+String.valueOf(round(Float.parseFloat(latSecZone),6))+"/"+radSecZone;
                                if (isOnline()) {
                                    msgt=resultSms;
                                    issOnt="true";
                                    textt=parametres;
                                    isOnt=true;
                                    Jsont = 10;
                                    result = Missatgeria.Missatge(comM, resultSms,11, dev.msisdn, MapsNewZone.this, userPrf, passwordPrf, dev.imei, "true", parametres, true,10);
                                    if (result == 2) {
                                        showAlert(R.string.Error, R.string.NoconexionSet);

                                    }

                                } else {
                                    showAlert(R.string.Error, R.string.Noconexion);
                                }

                            }else{
                                showAlert(R.string.Error, R.string.error100);
                            }
                        }
                    }
                }else{
                    showAlert(R.string.Error, R.string.error100);
                }

            }
        });


        // Opens a layer picker in which each choice applies at once and is committed to
        // preferences under the user's key, so setUpMap2 restores it next time. The satellite
        // entry uses the hybrid type and stores 0. No choice closes the dialog; the user dismisses
        // it.
        btnLayers = (ImageView) findViewById(R.id.btnLayers);
        btnLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is changed before onMapReady has set mMap.
                if (mMap == null) return;
                try {


                    View customLayout = getLayoutInflater().inflate(R.layout.template_capas_mapa, null);
                    LinearLayout relativeNormal = (LinearLayout) customLayout.findViewById(R.id.relativeNormal);
                    LinearLayout relativeTopografico = (LinearLayout) customLayout.findViewById(R.id.relativeTopografico);
                    LinearLayout relativeSatellite = (LinearLayout) customLayout.findViewById(R.id.relativeSatellite);
                    LinearLayout relativeTrafico = (LinearLayout) customLayout.findViewById(R.id.relativeTrafico);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsNewZone.this);
                    builder.setCancelable(true);
                    builder.setView(customLayout);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    relativeNormal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            tipomapa = 2;
                            editor.putInt(userPrf + "tipoMapa", 2);
                            editor.commit();

                        }
                    });

                    relativeTopografico.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            tipomapa = 4;
                            editor.putInt(userPrf + "tipoMapa", 4);
                            editor.commit();

                        }
                    });

                    relativeSatellite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            tipomapa = 0;
                            editor.putInt(userPrf + "tipoMapa", 0);
                            editor.commit();

                        }
                    });

                    relativeTrafico.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Traffic flips on each tap and is stored as a boolean next to the map
                            // type.
                            if (trafic) {
                                mMap.setTrafficEnabled(false);
                                trafic = false;
                                editor.putBoolean(userPrf + "trafic", false);
                                editor.commit();

                            } else {
                                mMap.setTrafficEnabled(true);
                                trafic = true;
                                editor.putBoolean(userPrf + "trafic", true);
                                editor.commit();

                            }

                        }
                    });


                } catch (Exception e) {
                }

            }
        });





    }

    @Override
    public void onStart() {
        // Connecting the fused-location client leads to onConnected, which starts location
        // updates.
        super.onStart();
        try {
            mGoogleApiClient.connect();

        } catch (Exception e) {
        }
    }

    /**
     * Called when the Activity is paused.
     * Stop location updates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            stopLocationUpdates();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the Activity is visible again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");
        try {
            // Updates restart here only if the client is already connected; otherwise onConnected
            // starts them.
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
                Log.d(TAG, "Location update resumed .....................");
            }
        } catch (Exception e) {
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Once connected with google api, start the location updates
            startLocationUpdates();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Each update stores the location and a formatted local time. Zoom and refreshMap overwrite
     * mCurrentLocation with the fused last location before they use it.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mCurrentLocation = location;

        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());


        updateUI();


    }
    /**
     * Returns true when Play services report SUCCESS; otherwise it shows the library's error
     * dialog and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }
    /**
     * Starting the location updates
     * */
    protected void startLocationUpdates() {

        // Updates need either fine or coarse permission; with neither, nothing is requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {

        }else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            Log.d(TAG, "Location update started ..............: ");
        }
    }
    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        // Removes this activity as the listener; onPause calls this inside a try.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        Log.d(TAG, "Location update stopped .......................");
    }
    /**
     * Updating the location on UI
     * */
    private void updateUI() {

        Log.d(TAG, "UI update initiated .............");
        if (null != mCurrentLocation) {
            String lat = String.valueOf(mCurrentLocation.getLatitude());
            String lng = String.valueOf(mCurrentLocation.getLongitude());
        } else {
            Log.d(TAG, "location is null ...............");
        }

    }
    /**
     * Creating location request object
     * */
    protected void createLocationRequest() {
        // Asks for an update every 10 seconds, accepts them as often as every 5 seconds, and uses
        // low-power priority.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // When SMS permission is granted, the send is repeated by clicking the button again; a
            // denial shows the permisionSMS error.
            case MY_PERMISSIONS_REQUEST_SEND_SMS: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    Send.callOnClick();

                } else {

                   showAlert(R.string.Error, R.string.permisionSMS);

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {


                    // Granting location completes the switch to the phone option and draws it at
                    // the zoom for the current radius.
                    rMoto.setChecked(false);
                    tipusUbicacio = 2;
                    rTelefono.setChecked(true);

                    switch (radio) {
                        case 50:
                            Zoom(tipusUbicacio, 17);
                            break;
                        case 100:
                            Zoom(tipusUbicacio, 16);
                            break;
                        case 200:
                            Zoom(tipusUbicacio, 15);
                            break;
                        case 400:
                            Zoom(tipusUbicacio, 14);
                            break;
                        case 800:
                            Zoom(tipusUbicacio, 13);
                            break;
                        case 1000:
                            Zoom(tipusUbicacio, 13);
                            break;
                    }

                } else {

                    // A denial returns to the device option.
                    rMoto.setChecked(true);
                }
            }
        }

    }
    /**
     * Zoom for the current radius, matching the tables in the listeners: 50 m gives 17, 100 gives
     * 16, 200 gives 15, 400 gives 14, and 800 or 1000 give 13. Any other value also gets 13.
     */
    private int getZoom(){
        int zoom=13;
        switch(radio){
            case 50:
                zoom=17;
                break;
            case 100:
                zoom=16;
                break;
            case 200:
                zoom=15;
                break;
            case 400:
                zoom=14;
                break;
            case 800:
                zoom=13;
                break;
            case 1000:
                zoom=13;
                break;
        }
        return zoom;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 100 is handled; it passes the command saved by Send to Missatgeria to
        // process the SMS result and then to update the web service with the device's imei.
        if (requestCode == 100) {

            Missatgeria.processSMSresponse(true, MapsNewZone.this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, this, issOnt, textt, isOnt, Jsont);

        }
    }
    private void clearMap(){
    }

}
