package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {

    private GoogleMap mMap;
    Location mCurrentLocation;
    GoogleApiClient mGoogleApiClient;
    CommMethod comM;
    LinearLayout linearMap;
    Circle circle;
    ImageButton btnRouteOptions;
    View mapView;
    int mapWidth, mapHeight;
    EventCursa eventCursa;
    List<EventCursa> subscribedEvents;
    Boolean shareRaceLocation;

    private Timer autoUpdate;
    private Timer autoUpdateRoute;
    private SharedPreferences.Editor editor;

    String userPrf;
    String passwordPrf;
    String imeiPrf;
    private Boolean checkShowInMapSecurityZone;
    int radio;
    boolean Centrar;
    private Uri uriImageMarker;
    int tipomapa;
    boolean trafic;
    SharedPreferences sharedpreferences;
    Boolean promoInfo,isOnt;
    private ImageView btnLayers;
    private ProgressBar spinner;
    String PromoURL,textt,msgt,issOnt;
    int Jsont;
    ImageButton ibtnDevice,ibtnShare,ibtnCentrar,ibtnAvisos;
    Device dev,devshare;
    LatLng ATLANTISITBIKE;
    LatLng ATLANTISITBIKE2;
    LatLng LatLongZona;
    private boolean queryCommMethod;
    private boolean queryAlert;


    //****************************************************************************
    // Activity
    //****************************************************************************

    boolean Zona;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_show);

        eventCursa = GlobalVars.eventCursa;

        Log.i("INFO", "onCreate Maps");
        // Preference keys are prefixed with the user name, so each user's settings are stored
        // apart within the one preferences file.
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", MODE_PRIVATE);
        promoInfo = sharedpreferences.getBoolean(userPrf + "soloMinfo", true);
        ibtnAvisos=(ImageButton) findViewById(R.id.ibtn_avisos);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        MapFragment mapFragment = (MapFragment) getFragmentManager().
                findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();
        // When no marker URL is stored, the default is an empty string, which gives an empty Uri.
        uriImageMarker = Uri.parse(sharedpreferences.getString(userPrf + "urlImageMarker",""));
        tipomapa = sharedpreferences.getInt(userPrf + "tipoMapa", 2);
        trafic = sharedpreferences.getBoolean(userPrf + "trafic", false);
        promoInfo = sharedpreferences.getBoolean(userPrf + "soloMinfo",true);
        editor=sharedpreferences.edit();
        // The user and password go to the ListDevices call. Any failure there is swallowed and
        // onCreate goes on.
        String[] vec={userPrf,passwordPrf};
        int callingActivity = getIntent().getIntExtra("calling-activity", 0);
        // Only calling-activity values 1 and 2 turn on the comm-method and alert queries. When the
        // extra is missing, the value is 0 and both stay false.
        if ((callingActivity == 1) ||
                (callingActivity == 2)) {
            queryCommMethod = true;
            queryAlert = true;
        }
        // Load the device list from the web service
        try {
            invokeWS("ListDevices", vec);
        } catch (Exception er) {}
        if (GlobalVars.getPROMO() && queryAlert){
            boolean noViewPromo = promoInfo;
            // queryAlert is cleared, so this promo step runs only once per query.
            queryAlert = false;
        }
        linearMap = (LinearLayout) findViewById(R.id.linearMap);
        mapView = mapFragment.getView();
        ibtnDevice=(ImageButton) findViewById(R.id.ibtn_device);
        ibtnShare=(ImageButton) findViewById(R.id.ibtn_share);
        ibtnCentrar=(ImageButton) findViewById(R.id.ibtn_centrar);
        btnRouteOptions = (ImageButton) findViewById(R.id.btnRoute);
        if (GlobalVars.getPROMO()){
            ibtnDevice.setVisibility(View.INVISIBLE);
            ibtnShare.setVisibility(View.INVISIBLE);
            ibtnCentrar.setVisibility(View.INVISIBLE);
            ibtnAvisos.setImageResource(R.drawable.roda_ales);
            ibtnAvisos.setVisibility(View.VISIBLE);
        }
        ibtnDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.OPENAPP){
                    showAlert(R.string.Attention,R.string.InfoOpen);
                } else {
                    // This check has no else. For a CONCOX device, the command from
                    // getLocateDeviceCommand2 (code 20) goes out, and then the generic locate
                    // command below (code 7) is sent as well.
                    if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX){
                        if (isOnline()) {
                            msgt = ATLProtocol.getLocateDeviceCommand2(dev.deviceTypeId);
                            issOnt = "";
                            textt = "";
                            isOnt = true;
                            Jsont = 20;
                            int missatge = Missatgeria.Missatge(comM, ATLProtocol.getLocateDeviceCommand2(dev.deviceTypeId), 7, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "", "", true, 20);
                            // A return of 2 from Missatge means the message could not be sent, and
                            // it is shown as a connection error.
                            if (missatge == 2) {
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.NoconexionGP);
                        }
                    }
                    if (isOnline()) {
                        msgt = ATLProtocol.getLocateDeviceCommand(dev.deviceTypeId);
                        issOnt = "";
                        textt = "";
                        isOnt = true;
                        Jsont = 7;
                        int missatge = Missatgeria.Missatge(comM, ATLProtocol.getLocateDeviceCommand(dev.deviceTypeId), 7, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "", "", true, 7);
                        if (missatge == 2) {
                            showAlert(R.string.Error, R.string.NoconexionSet);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.NoconexionGP);
                    }
                }
            }
        });
        ibtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The shared text holds the device name, brand and model, plus a link with the
                    // bike's latitude and longitude. devshare and ATLANTISITBIKE must be set, or
                    // the exception is swallowed and nothing is shared.
                    final String appPackageName = getString(R.string.sharelocation) + ":" + '\n' + getString(R.string.contactName) + " " + devshare.getDeviceName() + '\n' + getString(R.string.Brand) + " " + devshare.getMarca() + '\n' + getString(R.string.Model) + " " + devshare.getModel() + "" + '\n' + "http://maps.example/maps/locate.aspx?lat="+ATLANTISITBIKE.latitude+"&lon="+ATLANTISITBIKE.longitude+"&type=1";
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, appPackageName);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Enviarlog.e a:"));
                } catch (Exception er){}
            }
        });
        ibtnCentrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the user's own location, the my-location layer is off and the camera
                // only centers on the bike's point at zoom 15.
                if (mCurrentLocation == null) {
                    if (ActivityCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    mMap.setMyLocationEnabled(false);
                    // The security zone is drawn only when showing it is enabled and Zona is set.
                    if (checkShowInMapSecurityZone) {
                        if (Zona) {
                            drawZone();
                        }
                    }

                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                } else {
                    if (isOnline()) {
                        try {
                            mMap.setMyLocationEnabled(true);
                            double longb = mCurrentLocation.getLongitude();
                            double latb = mCurrentLocation.getLatitude();
                            // The user's position is kept in ATLANTISITBIKE2, but the camera still
                            // centers on the bike's point ATLANTISITBIKE.
                            ATLANTISITBIKE2 = new LatLng(latb, longb);
                            if (checkShowInMapSecurityZone) {
                                if (Zona) {
                                    drawZone();
                                }
                            }

                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        } catch (Exception er) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        }
                    } else {
                        mMap.setMyLocationEnabled(false);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                    }
                }
                // Centrar is set after any of the three centering paths.
                Centrar=true;
            }
        });
        spinner = (ProgressBar) findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        ibtnAvisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.getPROMO()){
                    // An empty PromoURL opens nothing.
                    if(!PromoURL.equals("")) {
                        Uri uriUrl = Uri.parse(PromoURL);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    }
                }else {
                    Intent startIntent = new Intent(RouteMapActivity.this, NoticesActivity.class);
                    startActivity(startIntent);
                }
            }
        });
        btnLayers = (ImageView) findViewById(R.id.btnLayers);
        btnLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Inflate the dialog with custom view
                            final View dialogView = getLayoutInflater().inflate(R.layout.template_capas_mapa, null);
                            LinearLayout relativeNormal = (LinearLayout) dialogView.findViewById(R.id.relativeNormal);
                            LinearLayout relativeTophografic = (LinearLayout) dialogView.findViewById(R.id.relativeTopografico);
                            LinearLayout relativeSatellite = (LinearLayout) dialogView.findViewById(R.id.relativeSatellite);
                            LinearLayout relativeSatellite_spain = (LinearLayout) dialogView.findViewById(R.id.relativeTrafico);
                            LinearLayout linearSubscribedEvents = (LinearLayout) dialogView.findViewById(R.id.linearSubscribedEvents);
                            RecyclerView tableSubscribedEvents = (RecyclerView) dialogView.findViewById(R.id.tableSubscribedEvents);

                            //AlertDialogBuilder
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                            // A one-element array lets the inner Runnables store the dialog
                            // created on the UI thread, since a captured local cannot be
                            // reassigned. Every later access goes through index 0.
                            final AlertDialog[] alertDialog = new AlertDialog[1];
                            // The dialog is built on the UI thread, and the Runnable that shows it
                            // is posted later to the same queue. Main-thread posts run in order,
                            // so create() always runs before show() and alertDialog[0] is set by
                            // then.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogBuilder.setCancelable(true);
                                    dialogBuilder.setView(dialogView);
                                    alertDialog[0] = dialogBuilder.create();
                                }
                            });

                            // Check if there are any events that the user has subscribed.
                            if (!GlobalVars.routeNavigator) {
                                // The events section stays hidden when the list is null or empty,
                                // and also during route navigation.
                                if (subscribedEvents != null && subscribedEvents.size() > 0) {
                                    linearSubscribedEvents.setVisibility(View.VISIBLE);
                                    tableSubscribedEvents.setHasFixedSize(true);
                                    List<Bitmap> subscribedEventsBitmaps = getEventsBitmaps();
                                    // Subscribed events are shown in a grid with three columns.
                                    tableSubscribedEvents.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                                    GalleryEventsAdapter adapter = new GalleryEventsAdapter(getApplicationContext(),
                                            subscribedEvents, subscribedEventsBitmaps,
                                            new GalleryEventsAdapter.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(EventCursa item, int position) {
                                                    // raceNavigator and eventCursa are set before
                                                    // startActivity, so the new instance of this
                                                    // activity picks up the chosen event in onCreate.
                                                    GlobalVars.raceNavigator = true;
                                                    GlobalVars.eventCursa = item;
                                                    Intent startIntent = new Intent(RouteMapActivity.this, RouteMapActivity.class);
                                                    startActivity(startIntent);
                                                    alertDialog[0].dismiss();
                                                }
                                            });
                                    tableSubscribedEvents.setAdapter(adapter);
                                }
                            }

                            //Show the dialog
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog[0].show();
                                    relativeNormal.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                            // The stored map type codes are 2 for normal, 4 for
                                            // terrain and 0 for hybrid. They are saved under a key
                                            // prefixed with the user, so each user keeps their own
                                            // choice.
                                            tipomapa = 2;
                                            editor.putInt(userPrf + "tipoMapa", 2);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    relativeTophografic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                            tipomapa = 4;
                                            editor.putInt(userPrf + "tipoMapa", 4);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    relativeSatellite.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                            tipomapa = 0;
                                            editor.putInt(userPrf + "tipoMapa", 0);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    relativeSatellite_spain.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Traffic works as a toggle. The map, the field and
                                            // the stored preference are changed together, so they
                                            // stay in step.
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
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                }
                            });
                        } catch (Exception er) {
                            Log.e("INFO", "catch btnLayers: "+er.toString());
                        }
                    }
                });
                t.start();
            }
        });
        if (GlobalVars.getPROMO()){
            ibtnDevice.setVisibility(View.INVISIBLE);
            ibtnShare.setVisibility(View.INVISIBLE);
            ibtnCentrar.setVisibility(View.INVISIBLE);
            ibtnAvisos.setImageResource(R.drawable.roda_ales);
            ibtnAvisos.setVisibility(View.VISIBLE);
        }
        // When the launcher starts this activity while it is not the task root, it finishes so the
        // existing task comes forward instead of a second copy. The return also skips the route
        // button listener and the shareRaceLocation setup below.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        btnRouteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (GlobalVars.routeNavigator) {
                        showAlertRouteOptions();
                    } else if (GlobalVars.raceNavigator) {
                        showAlertRaceOptions();
                    }
                } catch (Exception er) {
                    Log.e("INFO", "Catch btnRouteOptions.setOnClickListener " + er.toString());
                }
            }
        });
        // A locationShare of 0 turns race location sharing off, and any other value turns it on.
        // This needs eventCursa, taken from GlobalVars at the top of onCreate, to be non-null.
        if (eventCursa.locationShare == 0){
            shareRaceLocation = false;
        }else{shareRaceLocation = true;}
    }
    /**
     * Each call adds a new circle to the map, and circle keeps only the last one. The radius is in
     * metres, and the center comes from LatLongZona, which must be set.
     */
    private void drawZone() {
        CircleOptions circleOptions = new CircleOptions()
                .strokeColor(0xFF0000FF)
                .strokeWidth(2)
                .fillColor(Color.parseColor("#99cfc6f7"))
                .center(new LatLng(LatLongZona.latitude, LatLongZona.longitude))
                .radius(radio);

        circle = mMap.addCircle(circleOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");
        try {
            // Each onResume makes new Timer objects and assigns them to these fields.
            autoUpdate = new Timer();
            autoUpdateRoute = new Timer();
            // Refresh period: fixed in promo mode, route period while navigating
            int milis;
            if (GlobalVars.getPROMO()) {
                milis = 60000;
            } else if(!GlobalVars.routeNavigator && !GlobalVars.raceNavigator) {
                milis = GlobalVars.getRefreshTime() * 1000;
            }else{
                milis = GlobalVars.getRefreshPeriodRoute() * 1000;
                // The map size is read in a posted Runnable so it runs after layout. Read directly
                // in onResume, the measured width and height can still be 0.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapWidth = mapView.getMeasuredWidth();
                        mapHeight = mapView.getMeasuredHeight();
                        String data = mapWidth + " " + mapHeight;
                    }
                });
            }
            // A delay of 0 refreshes at once, then every milis. Timer.schedule rejects a period of
            // 0 or less with IllegalArgumentException, which lands in the catch below, and then no
            // refresh is scheduled.
            autoUpdate.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread. refreshMap works on the map and
                    // views, so it is sent to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMap();
                        }
                    });
                }
            }, 0, milis);
            // The route timer runs only in route or race navigation. The normal map mode uses
            // autoUpdate alone.
            if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                setRouteTimer();
            }
        } catch (Exception er) {
            Log.e("INFO", "Catch getmarkerview() e: "+er.toString());
        }
    }

   }
