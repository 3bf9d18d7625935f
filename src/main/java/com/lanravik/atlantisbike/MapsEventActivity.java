/*
 * Shows one event on a map. onCreate copies the event's time, coordinates, code and icon from the
 * launching intent into fields, then asks the map fragment for its map asynchronously. When
 * onMapReady delivers the map, it installs a custom info-window adapter, centres the camera, adds
 * a single marker whose window opens at once, and wires a tap on that window to a coordinates
 * dialog. The share and layers buttons read the same fields. onStart and onStop keep the shared
 * activity counter in GlobalVars up to date.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsEventActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMapEve;//mapa con la localización del evento
    private Marker marker;//marcador para colocar en el mapa

    /**
     * Holds (0,0) only until onCreate replaces it with the intent's coordinates. That happens
     * before getMapAsync, so every map callback sees the event's position.
     */
    LatLng ATLANTISITBIKE = new LatLng(0, 0);

    private ImageView btnLayers;

    WebService wS = new WebService();//clase con las funcionalidades basicas
    int responseWS = 0;//valor de respuesta del web service

    //variables pasadas por el intent
    String gpsTimePass;
    /**
     * Coordinates arrive as floats, which keep about seven significant digits. They are printed by
     * string concatenation in the share text and in the coordinates dialog.
     */
    float latitudePass;
    float longitudePass;
    int gpsFixPass;
    String eventCodePass;
    int eventIconCodePass;
    String currentDevice_imei;
    String userPrf, passwordPrf;

    /**
     * True means NORMAL is showing, so the next layers tap switches to HYBRID. It starts true,
     * matching the NORMAL type that onMapReady ends on.
     */
    Boolean streetView = true;

    SharedPreferences sharedpreferences;

    Device dev;
    ImageButton ibtnDevice;

    ImageButton btnShareEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("INFO","OnCreate Maps event");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_event);

        // getExtras() must be non-null, so the activity needs extras. A missing key yields null
        // for the strings and 0 for the numbers, which would centre the map at (0,0).
        gpsTimePass = getIntent().getExtras().getString("time");
        latitudePass = getIntent().getExtras().getFloat("lat");
        longitudePass = getIntent().getExtras().getFloat("lon");
        gpsFixPass = getIntent().getExtras().getInt("fix");
        eventCodePass = getIntent().getExtras().getString("eventcode");
        // Passed straight to setImageResource in the info window, so it must be a drawable
        // resource id.
        eventIconCodePass = getIntent().getExtras().getInt("eventiconcode");

        Log.i("INFO", "time:"+gpsTimePass+"lat:"+latitudePass+"lon:"+longitudePass+"evecode:"+ eventCodePass);

        ATLANTISITBIKE = new LatLng(latitudePass , longitudePass);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_event);
        mapFragment.getMapAsync(this);

        btnShareEvent = (ImageButton) findViewById(R.id.ibtnShareEvent);
        btnShareEvent.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 try {
                                                     // The text is the localised prefix, a newline, then
                                                     // a URL with the coordinates as query parameters.
                                                     // For example, 40.4f and -3.7f become
                                                     // lat=40.4&lon=-3.7.
                                                     String smsBody = getString(R.string.sharelocationevent) + "\n" +
                                                             "http://www.maps.example/maps/share.aspx?lat=" +
                                                             latitudePass + "&lon=" + longitudePass + "&type=1";

                                                     Intent sendIntent = new Intent();
                                                     sendIntent.setAction(Intent.ACTION_SEND);
                                                     sendIntent.putExtra(Intent.EXTRA_TEXT,smsBody);
                                                     sendIntent.setType("text/plain");
                                                     startActivity(Intent.createChooser(sendIntent,"Enviar a:"));
                                                 }
                                                 catch (Exception ex){

                                                 }
                                             }
                                         }
        );


        btnLayers = (ImageView)findViewById(R.id.btnLayers);

        btnLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mMapEve is only assigned in onMapReady, so taps before the map has been
                // delivered are ignored. Example: streetView true sets HYBRID and flips the flag to
                // false, and the next tap restores NORMAL.
                if (mMapEve == null) {
                    return;
                }
                if (streetView){
                    mMapEve.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    streetView = false;
                }else{
                    mMapEve.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    streetView = true;
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_maps_event, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                //ir vista del mapa
                Intent mapIntent = new Intent(this, RouteMapActivity.class);
                startActivity(mapIntent);
                break;
            case R.id.action_events:
                //eventos
                if (GlobalVars.getdev().getcomType()==2 || GlobalVars.getdev().getcomType()==3){
                    Intent eventsIntent2 = new Intent(this, HistoricalActivtiy.class);
                    eventsIntent2.putExtra("events", true);
                    startActivity(eventsIntent2);
                }else {
                    Intent eventsIntent = new Intent(this, EventsTableActivity.class);
                    eventsIntent.putExtra("events", true);
                    startActivity(eventsIntent);
                }
                break;
            case R.id.action_device:
                //ir vista de dispositivo
                if (GlobalVars.getConcox()){
                    Intent devtIntent = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(devtIntent);
                }else {
                    Intent devtIntent = new Intent(this, DeviceTableActivity.class);
                    startActivity(devtIntent);
                }
                break;
            case R.id.action_settings:
                //settings
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        }
        // Returns true for every item, including ones not in the switch, so the superclass never
        // sees the selection.
        return true;
    }

    /**
     * Centres the camera on the event at zoom 15. The early return when both fine and coarse
     * location are denied keeps setMyLocationEnabled from running without permission, where it
     * would throw a SecurityException.
     */
    private void setUpMapIfNeeded() {
        Log.i("INFO","setUpMapIfNeeded");
        if (mMapEve != null) {
            mMapEve.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMapEve.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }mMapEve.setMyLocationEnabled(true);
        }
    }


    /**
     * Adds the only marker and opens its info window immediately. Because onMapReady installs the
     * adapter first, that window is drawn by getInfoContents.
     */
    private void setUpMap(String evecode, String time) {
        Log.i("INFO","setUpMap");
        mMapEve.addMarker(new MarkerOptions().position(ATLANTISITBIKE).title(evecode).snippet(time)).showInfoWindow();


    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO","onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO","onPause");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO","onDestroy");

    }


    /**
     * Returning null from getInfoWindow keeps the default frame, and getInfoContents supplies the
     * inside. Text and icon come from the captured parameters, not from the marker passed in, so
     * any marker here would show this event.
     */
    private void setUpMapAdapter(final String evecode, final String time, final int eveicon) {
        Log.i("INFO","setUpMapAdapter");

            mMapEve.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {

                    View v = getLayoutInflater().inflate(R.layout.template_mapeve, null);
                    // If a view id is missing or a setter throws, the remaining fields stay unset
                    // and the partly filled view is still returned.
                    try {
                        TextView label = (TextView) v.findViewById(R.id.marker_labelEve);
                        TextView label2 = (TextView) v.findViewById(R.id.marker_labelEve2);

                        ImageView icon = (ImageView) v.findViewById(R.id.marker_iconEve);
                        label.setText(evecode);
                        label2.setText(time);
                        icon.setImageResource(eveicon);
                    } catch (Exception ex) {
                    }
                    return v;
                }
            });

    }

    /**
     * The parameters shadow the fields of the same name and receive their values. The dialog
     * prints them as "latitude - longitude", for example "40.4 - -3.7".
     */
    private void setUpMapListener(final float latitudePass, final float longitudePass) {
        Log.i("INFO","setUpMapListener");
        mMapEve.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.i("INFO","click info!");

                AlertDialog.Builder builder=new AlertDialog.Builder(MapsEventActivity.this);
                builder.setTitle(R.string.coordinates);
                builder.setMessage(latitudePass + " - " + longitudePass);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which) { //when pressed
                        dialog.cancel();//cancel the dialog
                    }
                });
                AlertDialog ad = builder.create();
                ad.show();

            }

        });

    }


    @Override
    protected void onRestart() {
        Log.i("INFO","onRestart MapsEventActivity");
        super.onRestart();
            // onRestart runs before this activity's onStart increments the counter. So 0 here
            // means no started activity is counted, which is logged as a return from the
            // background.
            if (GlobalVars.getActivities() == 0) {
                Log.i("INFO","BACK FROM BACKGROUND");
            }
    }

    @Override
    protected void onStop() {
        Log.i("INFO","onStop MapsEventActivity");
        super.onStop();
        // Pairs with the increment in onStart. The messaging service reads this counter to choose
        // between opening MainActivity (count 0) and the events table.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO","onStart MapsEventActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Order matters here. The adapter is set before setUpMap calls showInfoWindow, so the
        // first window already uses it.
        mMapEve = googleMap;
        if (streetView){
            mMapEve.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }else{
            mMapEve.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        setUpMapAdapter(eventCodePass, gpsTimePass, eventIconCodePass);
        setUpMapIfNeeded();
        setUpMap(eventCodePass, gpsTimePass);
        setUpMapListener(latitudePass, longitudePass);
        // Runs last, so the map always ends this callback in NORMAL.
        setUpMap2();
    }


    public void setUpMap2() {
        mMapEve.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The early return also skips setIndoorEnabled and setBuildingsEnabled, so those stay at
        // their defaults when both location permissions are denied.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {return;}mMapEve.setMyLocationEnabled(true);
        mMapEve.setIndoorEnabled(true);
        mMapEve.setBuildingsEnabled(true);
    }

}
