package com.lanravik.atlantisbike;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {


    private ProgressBar spinner;

    ImageButton ibtnDevice;
    Device dev;
    // Google client to interact with Google API
    GoogleApiClient mGoogleApiClient;


    ImageButton ibtnAvisos;


    Boolean NoPos;
    Boolean firstLoad;
    List<Notice> listNotices;

    LocationRequest mLocationRequest;

    boolean oberta;
    Marker marker;
    Location mCurrentLocation;
    String mLastUpdateTime;


    boolean Centrar;
    Boolean routeCharged;

    int radio;

    LatLng MAPAACTUAL;
    LatLng LatLongZona;
    LatLng ATLANTISITBIKE;

    List<DevSettings> listDevSet;
    String modeSecZone;

    boolean trafic;
    int tipomapa;
    boolean Comp;


    float ZoomSize;

    private GoogleMap mMap;

    String userPrf;
    String passwordPrf;


    int casZ;

    SharedPreferences sharedpreferences;

    Boolean firstLocation;

    private Timer autoUpdateRoute;

    EventCursa eventCursa;

    WebService wS;

    List<PromoLocation> listPromo;
    boolean promo;
    ArrayList<Marker> markersPromo;
    String PromoIconURL;
    String PromoURL;


    public boolean loadSavedSettings(String imei) {
        boolean activo = true;
        for (int i = 0; i < listDevSet.size(); i++) {
            // Only settings with tipoConfiguracio 56 are read; if several match, the last one
            // wins, and with none the method returns true.
            if (listDevSet.get(i).tipoConfiguracio == 56) {
                activo = listDevSet.get(i).Activo;
                if (activo) {
                    // The parameters are "|"-separated: three tokens mean
                    // longitude|latitude|radius, any other count puts a mode token in front, as in
                    // "mode|2.17|41.38|500".
                    StringTokenizer tokenizerWakeup = new StringTokenizer(listDevSet.get(i).parametres, "|");
                    if (tokenizerWakeup.countTokens() == 3) {
                        modeSecZone = "";
                        //Cambiamos Longitud i Latitud
                        float Longitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        float Latitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        LatLongZona = new LatLng(Latitud, Longitud);
                        // The radius is parsed as an int, so a decimal value throws
                        // NumberFormatException to the caller.
                        radio = Integer.parseInt(tokenizerWakeup.nextElement().toString());
                    } else {
                        modeSecZone = tokenizerWakeup.nextToken();
                        float Longitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        float Latitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        LatLongZona = new LatLng(Latitud, Longitud);
                        radio = Integer.parseInt(tokenizerWakeup.nextElement().toString());
                    }
                }
            }
        }

        return activo;
    }

    /**
     * Reports whether the camera has left its reference position or zoom. Once Comp is true it is
     * not re-evaluated here, so it stays true until something else resets it.
     */
    public boolean Comprova() {

        if (casZ > 0) {
            if (Comp == false) {
                // Both latitude and longitude must differ; a move along only one axis falls
                // through to the zoom check.
                if (mMap.getCameraPosition().target.latitude != MAPAACTUAL.latitude && mMap.getCameraPosition().target.longitude != MAPAACTUAL.longitude) {
                    Comp = true;
                } else {
                    if (ZoomSize != mMap.getCameraPosition().zoom) {
                        Comp = true;
                    } else {
                        Comp = false;
                    }
                }
            }
        }
        // Centrar forces a true result whatever the camera state.
        if (Centrar) {
            Comp = true;
        }


        return Comp;

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap2();
    }

    /**
     * Applies the stored map type, traffic and buildings settings, then loads the route or race
     * track. tipomapa values outside 0 to 4 leave the current map type as it is.
     */
    public void setUpMap2() {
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

        if (trafic) {
            mMap.setTrafficEnabled(true);
        } else {
            mMap.setTrafficEnabled(false);
        }


        mMap.setIndoorEnabled(true);

        // 3D buildings are switched off in both navigator modes, where they would hide the drawn
        // track.
        if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
            mMap.setBuildingsEnabled(false);
        } else {
            mMap.setBuildingsEnabled(true);
        }

        // Route navigation takes precedence; the race track is read only when routeNavigator is
        // off.
        if (GlobalVars.routeNavigator) {
            setRouteNavigator();
        } else {
            if (GlobalVars.raceNavigator) {
                readKML(eventCursa.track);
            }
        }

        // Set only after the track has been requested, so it marks a map fully prepared for the
        // current mode.
        routeCharged = true;
    }


    @Override
    public void onConnected(Bundle arg0) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 112 is handled in onRequestPermissionsResult, which starts the updates
            // once the permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        } else {


            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            startLocationUpdates();

        }


    }

    @Override
    public void onLocationChanged(Location location) {

        try {

            mCurrentLocation = location;

            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.PROMO) {
                // Without either location permission the method returns here, skipping the marker
                // redraw, updateUI and the route timer for this fix.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                mMap.setMyLocationEnabled(true);
            }


            // The map is redrawn only while oberta is set; otherwise only the stored location is
            // refreshed.
            if (oberta) {

                ATLANTISITBIKE = new LatLng(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude());
                if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                    clearMap();
                } else {

                    // clear() also removes friend and promo markers, so pintaAmigos must run after
                    // the bike marker is added.
                    mMap.clear();
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View markerView = layoutInflater.inflate(R.layout.custom_marker_layout, null);

                    String urlPrefs = sharedpreferences.getString(userPrf + "urlImageMarker", "");
                    ImageView iv = (ImageView) markerView.findViewById(R.id.imaegeIn);
                    Log.i("UriSetImage", sharedpreferences.getString(userPrf + "urlImageMarker", ""));
                    // An empty stored URL falls back to the bundled default marker icon.
                    if (!urlPrefs.equals("")) {
                        iv.setImageURI(Uri.parse(urlPrefs));
                    } else {
                        iv.setImageResource(R.drawable.iconmarkerdefault);
                    }

                    removePositionMarker();
                    //Pinta el marker del vehículo
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .rotation((float) 360.0)
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, markerView))));
                    marker.setTag("bike");
                    marker.showInfoWindow();
                }

                pintaAmigos();

            }

            updateUI();
            if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                // The route timer is started on the first fix only; firstLocation keeps later
                // fixes from creating more timers.
                if (firstLocation) {
                    setRouteTimer();
                    firstLocation = false;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The catch also covers the case where the timer was never created.
     */
    private void cancelRouteTimer() {
        try {
            autoUpdateRoute.cancel();
        } catch (Exception e) {
            Log.e("INFO", "cancelRouteTimer Catch " + e.toString());
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            // The dialog lets the user install or update Play services; the caller gets false
            // either way.
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }


    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        } else {


            // intervals in milliseconds
            mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(10000L).setFastestInterval(5000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

        }
    }


    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        Log.d("RouteMapActivity", "Location update stopped .......................");
    }


    private void updateUI() {
        Log.d("RouteMapActivity", "UI update initiated .............");
        if (null != mCurrentLocation) {
            String lat = String.valueOf(mCurrentLocation.getLatitude());
            String lng = String.valueOf(mCurrentLocation.getLongitude());

        } else {
            Log.d("RouteMapActivity", "location is null ...............");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes match those passed to requestPermissions: 111 repeats the device
        // button action, and 112 is location.
        switch (requestCode) {
            case 111: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showAlert(R.string.Error, R.string.permisionSMS);
                } else {
                    ibtnDevice.callOnClick();
                }
                return;
            }
            case 112: {
                // Exactly one grant result is expected, because only ACCESS_FINE_LOCATION is
                // requested with code 112.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    NoPos = false;
                    startLocationUpdates();
                    refreshMap();
                } else {
                    // The map is refreshed in both branches, so NoPos must be set before
                    // refreshMap runs.
                    NoPos = true;
                    refreshMap();
                }
            }
        }
    }

    public void invokeWSNotices(String nameMethod, String... params) {
        // The log line reads params[0] to params[4], so at least five parameters are required even
        // though the URL uses only three.
        Log.i("INFO", "dins invokeWS" + params[0] + params[1] + params[2] + params[3] + params[4]);
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        // For any other method name the URL stays null.
        if (nameMethod.matches("GetNotices")) {
            Log.i("INFO", "SI ES GetNotices");
            urlWebService = wS.createListNumNoticesURL(params[0], params[1], params[2], nameMethod);
            Log.i("INFONOTICE", urlWebService);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                // A response code of 1 means success; any other value is logged and mapped to a
                // message id that is not shown.
                if (ResponseListNotices == 1) {
                    listNotices = wS.getListNotices(s);
                    if (listNotices.size() > 0) {
                        ibtnAvisos.setVisibility(View.VISIBLE);
                    }
                    // The first successful load goes on to the subscribed events; later loads
                    // refresh the competitors only in race mode.
                    if (firstLoad) {
                        getSubscribedEvents();

                        firstLoad = false;
                    } else {
                        if (GlobalVars.raceNavigator) {
                            invokeWSCompetitors("GetEventCompetitors");
                        }
                    }
                } else {
                    Log.i("INFOError ", "invokeWSNotices");
                    Log.i("INFOError", " Error invokeWSNotices: " + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });

    }

    public void invokeWSCampaigns(String nameMethod, String... params) {
        // At least nine parameters are required, since all nine are passed to the URL builder.
        Log.i("INFO", "dins invokeWS" + params[0] + params[1] + params[2] + params[3] + params[4]);
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        if (nameMethod.matches("GetResultCampaignsApp")) {
            Log.i("INFO", "SI ES GetNotices");
            urlWebService = wS.createListCampaignsURL(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], nameMethod);
            Log.i("INFO", urlWebService);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                // Only failures are acted on, by showing the mapped error message in a dialog;
                // success changes nothing here.
                if (ResponseListNotices != 1) {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RouteMapActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(ErrorResponse);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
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
     * Builds the AddUserPosition payload and mirrors the same values onto dev. Altitude is
     * truncated to an int and Accuracy is always sent as 0.
     */
    public void CreaJson(Location location) {
        JSONObject jObject;
        JSONObject jsonpos;
        try {


            jObject = new JSONObject();
            jObject.put("user", userPrf);
            jObject.put("password", passwordPrf);
            jObject.put("imei", dev.imei);
            jsonpos = new JSONObject();
            jsonpos.put("Latitude", location.getLatitude());
            dev.setLastPosLatitude((float) location.getLatitude());
            jsonpos.put("Longitude", location.getLongitude());
            dev.setLastPosLongitude((float) location.getLongitude());
            jsonpos.put("Speed", location.getSpeed());
            dev.setLastPosSpeed(location.getSpeed());
            jsonpos.put("Altitude", (int) location.getAltitude());
            dev.setLastPosAltitude((int) location.getAltitude());
            long postTime = location.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The first format uses the device time zone for the local copy; the zone is switched
            // to UTC only afterwards for the payload. At UTC+2, a fix at 14:00 local is stored as
            // "...140000" and sent as "...120000".
            String dateInFormat = sdf.format(postTime);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            jsonpos.put("GpsTime", sdf.format(postTime));
            dev.setLastPosGpsTime(dateInFormat);
            jsonpos.put("Accuracy", 0);
            jObject.put("pos", jsonpos);

            invokeWSGuardaOpen("AddUserPosition", jObject);

        } catch (JSONException e) {
            e.printStackTrace();

        }


    }

    public void invokeWSPROMO(String nameMethod, String... params) {
        // At least four parameters are required.
        Log.i("INFO", "dins invokeWS" + params[0] + params[1] + params[2] + params[3]);
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        if (nameMethod.matches("GetPromo")) {
            Log.i("INFO", "SI ES GetPromo");
            urlWebService = wS.createListPROMOURL(params[0], params[1], params[2], params[3], nameMethod);
            Log.i("INFO", urlWebService);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                if (ResponseListNotices == 1) {

                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View markerView = layoutInflater.inflate(R.layout.custom_marker_layout, null);
                    ImageView iv = (ImageView) markerView.findViewById(R.id.imaegeOut);

                    // The promo list and icon URLs are replaced on every successful response.
                    markersPromo = new ArrayList<>();
                    PromoIconURL = wS.getPromoIconURL(s);
                    PromoURL = wS.getPromoURL(s);
                    listPromo = wS.getDevicePromo(s);
                    // An empty icon URL hides the notices button instead of loading an image into
                    // it.
                    if (!PromoIconURL.equals("")) {
                        Picasso.with(RouteMapActivity.this).load(PromoIconURL).into(ibtnAvisos);
                    } else {
                        ibtnAvisos.setVisibility(View.INVISIBLE);
                    }
                    if (listPromo != null) {
                        promo = true;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        clearMap();
                        for (int i1 = 0; i1 < listPromo.size(); i1++) {

                            // Marker order matches listPromo order; the "index/Promo" tag and the
                            // index passed to LoadImageTask are how a loaded image or a tap finds
                            // its entry.
                            markersPromo.add(mMap.addMarker(new MarkerOptions().position(new LatLng(listPromo.get(i1).getLastPosLatitude(), listPromo.get(i1).getLastPosLongitude())).rotation((float) 360.0)));
                            markersPromo.get(i1).setTag(i1 + "/Promo");
                            String IconURL = listPromo.get(i1).getpromoD().getIconURL();
                            if (!IconURL.equals("")) {
                                new LoadImageTask(RouteMapActivity.this).execute(IconURL, String.valueOf(i1));
                            } else {

                                // With no icon URL the default marker is drawn at a fixed 100x100
                                // px size.
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.marker_atlantis_default);

                                markersPromo.get(i1).setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, false)));

                            }

                            builder.include(new LatLng(listPromo.get(i1).getLastPosLatitude(), listPromo.get(i1).getLastPosLongitude()));
                        }

                        // The bike position is added to the bounds only once a location fix
                        // exists. LatLngBounds.Builder.build() throws if no point was included, so
                        // an empty promo list needs a current location here.
                        if (mCurrentLocation != null) {
                            builder.include(ATLANTISITBIKE);
                        }
                        int routePadding = 100;
                        // 100 px of padding keeps the edge markers clear of the screen border.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), routePadding);
                        mMap.moveCamera(cu);
                    }
                    // The spinner is hidden only on a successful response; the error and failure
                    // paths leave it showing.
                    spinner.setVisibility(View.GONE);

                } else {
                    Log.i("INFO", " invokeWSPROMO");
                    Log.i("INFO", " invokeWSPROMO:" + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RouteMapActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(ErrorResponse);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });

    }
}
