package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LoadImageTask.Listener {
    private GoogleMap mMap;
    LatLng ATLANTISITBIKE;
    LinearLayout linearMap;
    Location mCurrentLocation;
    Device dev;
    WebService wS;
    String passwordPrf, userPrf;
    File routeImportFile;
    ImageButton btnRouteOptions ;
    AlertDialog menudialog;
    EventCursa eventCursa;
    Marker marker;
    Boolean shareRaceLocation;
    boolean pvez;
    SharedPreferences sharedpreferences ;
    private SharedPreferences.Editor editor;
    private void setSpinnerRoute() {
        String[] itemsRoute = new String[] { " Road Map ", " " + getString(R.string.screenlock) + " ", " " + getString(R.string.exitRoute) + " " };
        menudialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.routeOptions))
                .setMultiChoiceItems(itemsRoute, selectedRouteOptions,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which, boolean isChecked){
                                if (isChecked) {
                                    selectedRouteOptions[which] = true;
                                } else {
                                    selectedRouteOptions[which] = false;
                                }
                            }

                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                        editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                        editor.commit();

                        // Exiting the route clears the global route and recreates the activity. In
                        // that case the keep-screen-on setting is not applied.
                        if (selectedRouteOptions[2]) {
                            GlobalVars.routeNavigator = false;
                            // A fresh empty list is assigned instead of leaving it null, because
                            // other code calls size() on it.
                            GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                            reloadActivity();

                        } else {
                            setWakeLock(selectedRouteOptions[1]);
                        }
                    }
                }).create();

        menudialog.show();
    }
    /**
     * Indexes are 0 = route zoom (saved as "zoomauto"), 1 = keep screen on ("lockscreen") and 2 =
     * exit route. Dialogs read and write this array directly, so it must be created before any
     * dialog is shown.
     */
    final boolean[] selectedRouteOptions = new boolean[] {false, true, true};

    /**
     * Adds or clears the keep-screen-on window flag. Any exception is ignored.
     */
    private void setWakeLock(Boolean wakeup) {
        try {
            if (wakeup) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
    }
    private void setRouteNavigator() {
        if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The defaults match the initial array: auto zoom off and keep screen on.
            selectedRouteOptions[0] = sharedpreferences.getBoolean("zoomauto", false);
            selectedRouteOptions[1] = sharedpreferences.getBoolean("lockscreen", true);
            // Index 2 is forced to false so that opening the menu does not pre-select exit. If it
            // were pre-selected, confirming the menu with OK would clear the route.
            selectedRouteOptions[2] = false;//Siempre se empieza en false para que no se borre la ruta
            btnRouteOptions.setVisibility(View.VISIBLE);
            showRouteMap();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    LatLngBounds.Builder boundsBuilderRoute = new LatLngBounds.Builder();
    private void showAlertRouteOptions() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.routeOptions));

        final View view = getLayoutInflater().inflate(R.layout.route_options_alert, null);

        Button btnImportKml = (Button) view.findViewById(R.id.btnImportRouteKML);
        Button btnImportGpx = (Button) view.findViewById(R.id.btnImportRouteGPX);
        Button btnStopNavigation =  (Button) view.findViewById(R.id.btnStopNavigation);

        btnImportKml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaKML();
                } catch (Exception e) {

                }
            }
        });
        btnImportGpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaGPX();
                } catch (Exception e) {
                }
            }
        });
        btnStopNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GlobalVars.routeNavigator = false;
                    GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                    Intent myIntent = new Intent(RouteMapActivity.this,   MapsShowActivity.class);
                    selectedRouteOptions[0] = false;
                    selectedRouteOptions[1] = false;
                    startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });

        final CheckBox cbRouteMap = (CheckBox) view.findViewById(R.id.cbRouteMap);
        final CheckBox cbScreenLock = (CheckBox) view.findViewById(R.id.cbScreenLock);

        cbRouteMap.setChecked(selectedRouteOptions[0]);
        cbScreenLock.setChecked(selectedRouteOptions[1]);
        builder.setView(view);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting the counter makes the next zoomRoute call snap the zoom back to 18.
                refreshRouteZoom = 0;
                selectedRouteOptions[0]=cbRouteMap.isChecked();
                selectedRouteOptions[1]=cbScreenLock.isChecked();

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                editor.commit();

                setWakeLock(selectedRouteOptions[1]);
                View bike = getBikeIcon();
                // The marker is removed before setBikeMarker adds a new one, so only one bike
                // marker exists at a time.
                if (marker != null) {marker.remove();}
                setBikeMarker(bike);

                zoomRoute();

            }
        });


        builder.create().show();

    }
    private void showAlertRaceOptions() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.routeOptions));

        final View view = getLayoutInflater().inflate(R.layout.race_options_alert, null);

        Button btnImportKml = (Button) view.findViewById(R.id.btnImportRouteKML);
        Button btnImportGpx = (Button) view.findViewById(R.id.btnImportRouteGPX);
        Button btnStopNavigation =  (Button) view.findViewById(R.id.btnStopNavigation);

        btnImportKml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaKML();
                } catch (Exception e) {

                }
            }
        });
        btnImportGpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaGPX();
                } catch (Exception e) {
                }
            }
        });
        btnStopNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GlobalVars.raceNavigator = false;
                    GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                    Intent myIntent = new Intent(RouteMapActivity.this,   MapsShowActivity.class);
                    startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });

        final CheckBox cbSharePosition = (CheckBox) view.findViewById(R.id.cbSharePosition);
        final CheckBox cbRouteMap = (CheckBox) view.findViewById(R.id.cbRouteMap);
        final CheckBox cbScreenLock = (CheckBox) view.findViewById(R.id.cbScreenLock);

        cbRouteMap.setChecked(selectedRouteOptions[0]);
        cbScreenLock.setChecked(selectedRouteOptions[1]);
        // shareRaceLocation is a Boolean, so it must be set before this dialog opens. A null value
        // would throw when it is unboxed here.
        cbSharePosition.setChecked(shareRaceLocation);
        cbSharePosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                                                       }
                                                   });
                builder.setView(view);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshRouteZoom = 0;
                selectedRouteOptions[0]=cbRouteMap.isChecked();
                selectedRouteOptions[1]=cbScreenLock.isChecked();

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                editor.commit();
                // Turning route zoom off arms the one-time fit of the whole route in zoomRoute.
                if (!cbRouteMap.isChecked()){pvez = true;}
                setWakeLock(selectedRouteOptions[1]);
                View bike = getBikeIcon();
                if (marker != null) {marker.remove();}

                // The share-location alert is shown only when the checkbox differs from the
                // current shareRaceLocation, in either direction. If nothing changed, no alert
                // appears.
                if (cbSharePosition.isChecked() && !shareRaceLocation) {
                        showShareLocationAlert(RouteMapActivity.this,cbSharePosition, eventCursa.idEvent);
                } else if (!cbSharePosition.isChecked() && shareRaceLocation) {
                    showShareLocationAlert(RouteMapActivity.this,cbSharePosition, eventCursa.idEvent);
                }

                setBikeMarker(bike);
                zoomRoute();

            }
        });


        builder.create().show();

    }
    int refreshRouteZoom;
    private void showRouteMap() {
        try {
            Log.i("INFO","showRuteMap");
            // An empty route list skips the markers and polyline entirely. The first and last
            // entries become the green start marker and the red finish marker.
            if (GlobalVars.routeNavigationsPostions.size() > 0) {
                Events posStart = GlobalVars.routeNavigationsPostions.get(0);
                Events posFinish = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size() -1);
                LatLng latStart = new LatLng(posStart.latitude, posStart.longitude);
                LatLng latFinish = new LatLng(posFinish.latitude, posFinish.longitude);

                Marker markerStart = mMap.addMarker(new MarkerOptions()
                        .position(latStart)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));

                Marker markerFinish = mMap.addMarker(new MarkerOptions()
                        .position(latFinish)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(markerStart.getPosition());
                builder.include(markerFinish.getPosition());

                LatLngBounds bounds = builder.build();

                int padding = 150; // offset from edges of the map in pixels
                // The result of this call is discarded, so the camera is not moved here.
                CameraUpdateFactory.newLatLngBounds(bounds, padding);


                PolylineOptions rectOptionsNavigation = new PolylineOptions();
                rectOptionsNavigation.color(Color.rgb(0, 153, 1));

                for(int i = 0 ; i < GlobalVars.routeNavigationsPostions.size(); i++) {
                    LatLng posNavigation = new LatLng(GlobalVars.routeNavigationsPostions.get(i).latitude, GlobalVars.routeNavigationsPostions.get(i).longitude);
                    // Every route point is added to the class-wide builder that zoomRoute later
                    // fits with. Each call adds points again, though bounds built from duplicate
                    // points are the same.
                    boundsBuilderRoute.include(posNavigation);
                    rectOptionsNavigation.add(posNavigation);
                }

                mMap.addPolyline(rectOptionsNavigation);

            }
        } catch (Exception e) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + e.toString());
        }
    }

    private void zoomRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Log.i("STATEATLANTIS", "Esta en zoom rute");
        try {
            // nothing to do while the bike is still at this fixed latitude
            if (ATLANTISITBIKE.latitude != 41.398938) {
                if (selectedRouteOptions[0]) {
                    Log.i("STATEATLANTIS", "Esta en if zoom rute");
                    builder.include(ATLANTISITBIKE);
                    CameraPosition cPos = mMap.getCameraPosition();
                    float zoom = cPos.zoom;
                    // On the first pass after the options are confirmed, refreshRouteZoom is 0 and
                    // the zoom is forced to 18. On later passes the user's current zoom is kept,
                    // because the counter is incremented at the end of this branch.
                    if (refreshRouteZoom < 1) {
                        zoom = 18;
                    }
                    // This result is also discarded. The camera is actually positioned by
                    // moveCamera below.
                    CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, zoom);
                    float bearing = 0;
                    if (mCurrentLocation != null) {
                        bearing = mCurrentLocation.getBearing();
                        // If neither location permission is granted, the method returns here,
                        // after the first camera move but before the off-centre shift and the
                        // counter increment. The zoom then stays forced to 18 on every call.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                    } else {
                        // Without a fused location fix, the heading comes from the device's last
                        // reported position, if a device is set. Otherwise the bearing stays 0,
                        // which points the camera north.
                        if (dev != null) {
                            bearing = dev.getLastPosHeading();
                        }
                    }
                    CameraPosition myPos = new CameraPosition.Builder()
                            .zoom(zoom)
                            .target(ATLANTISITBIKE)
                            .bearing(bearing)
                            .tilt(65.5f)
                            .build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(myPos));

                    // shift the camera so the bike sits below the centre of the map
                    int height = linearMap.getHeight();
                    // The projection is taken after the first moveCamera, so the screen points are
                    // measured against the new zoom, bearing and tilt.
                    Projection projection = mMap.getProjection();
                    Point myPoint = projection.toScreenLocation(ATLANTISITBIKE);
                    // Aim the camera at a point one sixth of the map height above the bike; with
                    // the camera centred there, the bike appears that far below the centre.
                    // Example: with a 1200 px tall map, the target is 200 px above the bike's
                    // screen position.
                    Point centerPoint = new Point(myPoint.x, myPoint.y - height / 6);
                    LatLng centerLatLng = projection.fromScreenLocation(centerPoint);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(centerLatLng));
                    refreshRouteZoom = refreshRouteZoom + 1;
                } else {
                    Log.i("STATEATLANTIS", "Esta en else zoom rute");
                    // pvez makes the whole-route fit run once. It is set to true when route zoom
                    // is unchecked in the race dialog and cleared after one fit, so later calls do
                    // not undo the user's panning.
                    if (pvez) {
                        // This reuses the shared route builder, so the bike position is added to
                        // it permanently. Later fits therefore also cover every past bike position
                        // included here.
                        builder = boundsBuilderRoute;
                        builder.include(ATLANTISITBIKE);
                        LatLngBounds bounds = builder.build();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        pvez = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.i("STATEATLANTIS", "Catch zoomRoute " + e.toString());
        }
    }

    public void creaGPX() {

        Calendar timeck = Calendar.getInstance();


        String newFileName = "Ruta";
        // "kk" gives hours 1–24, so midnight prints as 24. Example: 2024-03-05 00:07:09 becomes
        // "Ruta2024030524" followed by "0709".
        newFileName = newFileName + new SimpleDateFormat("yyyyMMddkkmmss").format(timeck.getTime());
        String fileName = newFileName + ".gpx";

        try {
            // Both storage permissions must already be granted. Otherwise the permissions are
            // requested, no file is written, and the user has to tap again.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED &&

                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)

            {

                String routePath = Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath()+"/atlantisMOTORutas";
                File f = new File(routePath);
                if (!f.exists()) {
                    f.mkdirs();
                }

                routeImportFile = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath()+"/atlantisMOTORutas/"+fileName);
                List<LatLonKML> lokalKMLIntersections = new ArrayList<>();


                ArrayList<String> globalCoordinateslist = new ArrayList<>();
                ArrayList<String> globalTimelist = new ArrayList<>();

                // coordinates are stored as "longitude,latitude"
                for (int l = 0; l < GlobalVars.routeNavigationsPostions.size(); l++) {
                    // Each entry pairs with the time at the same index in globalTimelist, so both
                    // lists always have equal length.
                    globalCoordinateslist.add(GlobalVars.routeNavigationsPostions.get(l).longitude + "," + GlobalVars.routeNavigationsPostions.get(l).latitude);
                    globalTimelist.add(GlobalVars.routeNavigationsPostions.get(l).getGpsTime());
                }
                // With an empty route, get(0) throws; the exception is caught below and no file is
                // produced.
                String startTime = GlobalVars.routeNavigationsPostions.get(0).getGpsTime();
                String endTime = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size()-1).getGpsTime();

                lokalKMLIntersections.add(new LatLonKML(1, globalCoordinateslist, globalTimelist, startTime, endTime,"21","0", "0","0","0",0,0));

                XMLGenerator.generateGfx(routeImportFile, fileName, lokalKMLIntersections, true, this, new ArrayList<>());

            } else {

                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);

                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE}, 111);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void creaKML() {

        Calendar timeck = Calendar.getInstance();

        String newFileName = "Ruta";
        newFileName = newFileName + new SimpleDateFormat("yyyyMMddkkmmss").format(timeck.getTime());
        String fileName = newFileName + ".kml";

        try {


                List<LatLonKML> lokalKMLIntersections = new ArrayList<>();


                ArrayList<String> globalCoordinateslist = new ArrayList<>();
                ArrayList<String> globalTimelist = new ArrayList<>();

                // coordinates are stored as "longitude,latitude"
                for (int l = 0; l < GlobalVars.routeNavigationsPostions.size(); l++) {
                    globalCoordinateslist.add(GlobalVars.routeNavigationsPostions.get(l).longitude + "," + GlobalVars.routeNavigationsPostions.get(l).latitude);
                    globalTimelist.add(GlobalVars.routeNavigationsPostions.get(l).getGpsTime());
                }
            // As in creaGPX, an empty route throws here and is only logged. Unlike creaGPX, this
            // path does not check storage permission first.
            String startTime = GlobalVars.routeNavigationsPostions.get(0).getGpsTime();
            String endTime = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size()-1).getGpsTime();

            lokalKMLIntersections.add(new LatLonKML(1, globalCoordinateslist, globalTimelist, startTime, endTime,"0","0", "0","0","0",0,0));

                ArrayList<String> locationsSelectedArrayList = new ArrayList<>();

                locationsSelectedArrayList.add("coordinate");

                routeImportFile = XMLGenerator.generate("kml", locationsSelectedArrayList, lokalKMLIntersections, fileName,true, this, new ArrayList<>());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void getSubscribedEvents() {
        String urlGetSubscribedEvents = wS.createGetSubscribedEventsURL("GetSubscribedEvents", userPrf, passwordPrf, dev.imei, getCurrentDate());
        invokeWSsubscribedEvents("GetSubscribedEvents", urlGetSubscribedEvents);

    }

    /**
     * Restarts this activity with the same intent. Transitions are turned off on both sides, so
     * the reload has no animation.
     */
    public void reloadActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
