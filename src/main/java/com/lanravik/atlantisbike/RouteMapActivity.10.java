package com.lanravik.atlantisbike;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPoint;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class RouteMapActivity extends AppCompatActivity implements
        OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LoadImageTask.Listener {

    private GoogleMap mMap;

    private Timer autoUpdateRoute;
    /* Variables def */
    final boolean[] selectedRouteOptions = {false, true, true};
    LatLngBounds.Builder boundsBuilderRoute = new LatLngBounds.Builder();
    List<EventCursa> subscribedEvents;
    ArrayList<EventCompetitor> eventCompetitors;
    EventCursa eventCursa;
    LatLng ATLANTISITBIKE;
    Marker marker;
    /* Mapping to configuration */
    SharedPreferences sharedpreferences;
    String userPrf, passwordPrf, imeiPrf;
    Boolean shareRaceLocation;
    int responseWS;

    /* Webservices call */
    WebService wS;
    int routePeriod;
    ArrayList<Marker> competitorsMarkers, friendsMarkers;

    ImageButton btnRouteOptions;
    ArrayList<View> poisViews;
    ArrayList<Marker> markersPromo;

    private LatLng lastBikePos;

    /**
     * The route argument is used only for logging. The request goes to URL.
     */
    public void invokeWSsubscribedEvents(String route, String URL) {
        Log.i("INFO", "GetSubscribedEvents request " + route);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "GetSubscribedEvents onSuccess " + s);
                // Competitors are requested only when the service answers 1 and a race is being
                // navigated.
                responseWS = wS.getResponseListDevices(s);

                if (responseWS == 1) { // response correct
                    subscribedEvents = wS.getEventsCurses(s);
                    /**
                     * Just if there is any race to cover
                     */
                    if (GlobalVars.raceNavigator) {
                        invokeWSCompetitors("GetEventCompetitors");
                    }
                } else { // response incorrect
                    Log.i("INFO", "GetSubscribedEvents incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    wS.getErrorMessage(responseWS);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "GetSubscribedEvents onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                showAlert(R.string.Error, R.string.error100);
            }
        });
    }

    private String getCurrentDate() {
        Date c = new Date();
        // Produces a 14-digit local timestamp: four-digit year, then month, day, 24-hour hour,
        // minute and second.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(c);
    }

    private void startSubscribedEvent(EventCursa event) {
        GlobalVars.raceNavigator = true;
        String urlKML = event.track;
    }

    private void setRouteTimer() {
        // Each call creates a new Timer and keeps only the latest one in autoUpdateRoute.
        autoUpdateRoute = new Timer();
        autoUpdateRoute.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The != compares object references, not coordinates, so a zoom runs only
                        // when a new LatLng object has been assigned since the last tick.
                        // lastBikePos is updated only after zoomRoute() has run.
                        if (ATLANTISITBIKE != null && ATLANTISITBIKE != lastBikePos) {
                            zoomRoute();
                            lastBikePos = ATLANTISITBIKE;
                        }
                    }
                });
            }
        }, 0, routePeriod * 1000);
    }

    private void readKML(final String kmlURL) {
        btnRouteOptions.setVisibility(View.VISIBLE);
        /*
         * Route and lock screen options
         */
        selectedRouteOptions[0] = sharedpreferences.getBoolean("zoomauto", false);
        selectedRouteOptions[1] = sharedpreferences.getBoolean("lockscreen", true);

        // Downloading and parsing the KML opens a network stream, so it runs on a worker thread.
        // Everything that touches mMap is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /*
                     * Load POIs views to show on map
                     */
                    preLoadPOIsViews();
                    // The global route list is replaced before parsing, so positions from a
                    // previously loaded route are not appended to.
                    GlobalVars.routeNavigationsPostions = new ArrayList<>();
                    InputStream stream = new URL(kmlURL).openStream();
                    getResources();
                    // The layer is only built here. It is attached to the map later, in the
                    // UI-thread block.
                    final KmlLayer kmlLayer = new KmlLayer(mMap, stream, getApplicationContext());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                kmlLayer.addLayerToMap();
                                if (kmlLayer != null && kmlLayer.getContainers() != null) {
                                    for (KmlContainer kmlContainer : kmlLayer.getContainers()) {
                                        if (kmlContainer.hasPlacemarks()) {
                                            for (KmlPlacemark kmlPlacemark : kmlContainer.getPlacemarks()) {
                                                Geometry geometry = kmlPlacemark.getGeometry();
                                                // Point placemarks only build a local Events object
                                                // that is never stored. Only LineString coordinates
                                                // reach the route list and the bounds.
                                                if (geometry.getGeometryType().equals("Point")) {
                                                    KmlPoint point = ((KmlPoint) kmlPlacemark.getGeometry());
                                                    LatLng latLng = new LatLng(point.getGeometryObject().latitude, point.getGeometryObject().longitude);
                                                    Events event = new Events();
                                                    event.latitude = (float) latLng.latitude;
                                                    event.longitude = (float) latLng.longitude;
                                                } else if (geometry.getGeometryType().equals("LineString")) {
                                                    KmlLineString kmlLineString = (KmlLineString) geometry;
                                                    /* Get coordinates and put them in global array positions, include at boundsBuilder */
                                                    for (LatLng latLng : kmlLineString.getGeometryObject()) {
                                                        Events event = new Events();
                                                        event.latitude = (float) latLng.latitude;
                                                        event.longitude = (float) latLng.longitude;
                                                        GlobalVars.routeNavigationsPostions.add(event);
                                                        boundsBuilderRoute.include(latLng);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The route is drawn as a separate polyline on top of whatever the
                                // KML layer itself drew.
                                PolylineOptions route = new PolylineOptions();
                                route.color(Color.rgb(0, 0, 153));
                                for (int events = 0; events < GlobalVars.routeNavigationsPostions.size(); events++) {
                                    route.add(new LatLng(GlobalVars.routeNavigationsPostions.get(events).latitude, GlobalVars.routeNavigationsPostions.get(events).longitude));
                                }
                                mMap.addPolyline(route);
                            } catch (Exception e) {
                                Log.e("INFO", "Catch kmlLayer.addLayerToMap() " + e.toString());
                            }
                        }
                    });

                    // This loop runs on the worker thread, right after the layer block has been
                    // posted. POI markers are therefore queued behind the route drawing on the UI
                    // thread.
                    for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
                        try {
                            // The index is copied to a final local so the posted Runnable can read
                            // it after the loop has moved on.
                            final int index = i;
                            View markerView = getMarkerUrlIcon(((POIs) eventCursa.getPOIs().get(index)).getUrlIcon());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        GlobalVars.raceNavigator = true;
                                        GlobalVars.routeNavigator = false;
                                        POIs poi = (POIs) eventCursa.getPOIs().get(index);
                                        LatLng latLngPOI = new LatLng(poi.getLatitude(), poi.getLongitude());
                                        // When no custom view was produced, the marker falls back
                                        // to the default map pin.
                                        if (markerView != null) {
                                            ((POIs) eventCursa.getPOIs().get(index)).marker = mMap.addMarker(new MarkerOptions().position(latLngPOI).title(poi.getNameIcon())
                                                    .rotation(360.0f).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(RouteMapActivity.this, markerView))));
                                        } else {
                                            ((POIs) eventCursa.getPOIs().get(index)).marker = mMap.addMarker(new MarkerOptions().position(latLngPOI).title(poi.getNameIcon()).rotation(360.0f));
                                        }
                                        ((POIs) eventCursa.getPOIs().get(index)).marker.setTag(String.valueOf(((POIs) eventCursa.getPOIs().get(index)).getIdPoi()));
                                        // POIs widen the same bounds as the route points, so a
                                        // zoom to the bounds includes both.
                                        boundsBuilderRoute.include(latLngPOI);
                                    } catch (Exception e) {
                                        Log.e("INFO", "Catch set poi marker " + e.toString());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (final Exception exception) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showAlert("Catch readKML ", exception.toString(), RouteMapActivity.this);
                            }
                        });
                    } catch (final Exception exception2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showAlert("Catch readKML2 ", exception2.toString(), RouteMapActivity.this);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public void showShareLocationAlert(final Context context, final CheckBox cbSharePostition, final int idEvent) {
        String textTitle, textMessage;
        if (shareRaceLocation) {// deactivation = stop sharing
            textTitle = getString(R.string.stopSharePositionTitle);
            textMessage = getString(R.string.stopSharePositionMessage);
        } else {// activation = start sharing
            textTitle = getString(R.string.important_warning);
            textMessage = getString(R.string.sharePositionMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(textTitle);
        builder.setMessage(textMessage);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling always leaves the checkbox unchecked, whatever the current sharing
                // state.
                cbSharePostition.setChecked(false);
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int valuePermission = 0;
                // The value sent is the opposite of the current state: 1 requests start sharing, 0
                // requests stop.
                if (!shareRaceLocation) {
                    valuePermission = 1;
                }
                invokeWSsharePosition("SetEventLocationPermission", cbSharePostition, idEvent, valuePermission);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Metodo comunicacion con WS SetEventLocationPermission
     *
     * @param method in JSON object (method)
     */
    public void invokeWSsharePosition(String method, final CheckBox cbShareLocation, int idEvent, int valuePermission) {
        String urlWS = null;
        try {
            // If method is anything else, urlWS stays null and the request is made with a null
            // URL.
            if (method.matches("SetEventLocationPermission")) {
                Log.i("INFO", "SI ES SetEventLocationPermission");
                urlWS = wS.createSetLocationPermissionURL(method, userPrf, passwordPrf, imeiPrf, idEvent, valuePermission);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // 50000 ms is a 50 second timeout.
            int timeOut = 50000;
            client.setTimeout(timeOut);
            client.put(urlWS, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, String arg2) {
                    try {
                        Log.i("INFO", "invokeWSsharePosition onSuccess " + arg2);
                        int responseSharePosition = wS.getResult3(arg2);
                        // The local flag, the checkbox and the stored preference change only when
                        // the service returns 1. Any other result, or a failure, puts the checkbox
                        // back to match the unchanged flag.
                        if (responseSharePosition == 1) {
                            cbShareLocation.setChecked(!shareRaceLocation);
                            shareRaceLocation = shareRaceLocation ? false : true;
                            Util.savePreferencesBoolean("shareRaceLocation", shareRaceLocation, sharedpreferences);
                        } else {
                            cbShareLocation.setChecked(shareRaceLocation);
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSsharePosition " + e.toString());
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                    Log.e("INFO", " invokeWSsharePosition onFailure");
                    cbShareLocation.setChecked(shareRaceLocation);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 invokeWSsharePosition" + e.toString());
        }
    }

    /**
     * Metodo comunicacion con WS GetCompetitors
     *
     * @param method in JSON object (method)
     */
    public void invokeWSCompetitors(String method) {
        String urlWS = null;
        try {
            if (method.matches("GetEventCompetitors")) {
                Log.i("INFO", "SI ES GetEventCompetitors");
                // The competitors request depends on eventCursa already being set.
                urlWS = wS.createGetCompetitors(method, userPrf, passwordPrf, imeiPrf, eventCursa.idEvent);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            int timeOut = 50000;
            client.setTimeout(timeOut);
            client.get(RouteMapActivity.this, urlWS, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, String arg2) {
                    try {
                        Log.i("INFO", "invokeWSCompetitors onSuccess " + arg2);
                        int responseSharePosition = wS.getResult1(arg2);
                        if (responseSharePosition == 1) {
                            // Old competitor markers are cleared only on a successful response, so
                            // a failed poll leaves the last known positions on the map.
                            removeCompetitorsMarkers();
                            eventCompetitors = wS.getCompetitorsResponse(arg2);
                            showCompetitors();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSCompetitors " + e.toString());
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                    Log.e("INFO", "onFailure");
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch " + e.toString());
        }
    }

    private void removeCompetitorsMarkers() {
        try {
            // If the list is null, the resulting exception is swallowed, and the list is not
            // recreated either.
            for (int i = 0; i < competitorsMarkers.size(); i++) {
                competitorsMarkers.get(i).remove();
            }
            // A fresh list replaces the old one so removed markers are not removed a second time.
            competitorsMarkers = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    private void removePositionMarker() {
        try {
            marker.remove();
        } catch (Exception e) {
        }
    }

    private void removeFriendsMarkers() {
        try {
            for (int i = 0; i < friendsMarkers.size(); i++) {
                friendsMarkers.get(i).remove();
            }
            friendsMarkers = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    private void removeMarkersPromo() {
        try {
            for (int i = 0; i < markersPromo.size(); i++) {
                markersPromo.get(i).remove();
            }
            markersPromo = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    /**
     * Each competitor gets a marker tagged with its alias. The markers are appended to
     * competitorsMarkers so the next refresh can remove them.
     */
    private void showCompetitors() {
        for (int i = 0; i < eventCompetitors.size(); i++) {
            double latitude = eventCompetitors.get(i).getPosition().getLatitude();
            double longitude = eventCompetitors.get(i).getPosition().getLongitude();
            eventCompetitors.get(i).getPosition().getGpsTime();
            String alias = eventCompetitors.get(i).getAlias();
            LatLng competitorLocation = new LatLng(latitude, longitude);
            BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.competitor_logo);
            Bitmap bitmap = bitmapdraw.getBitmap();
            // The competitor icon is scaled to 100 x 125 px without filtering. This is redone for
            // every competitor.
            Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, 100, 125, false);
            BitmapDescriptor smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);
            Marker marker = mMap.addMarker(new MarkerOptions().position(competitorLocation).title(alias).rotation(360.0f).icon(smallMarkerIcon));
            marker.setTag(eventCompetitors.get(i).getAlias());
            competitorsMarkers.add(marker);
        }
    }

    /**
     * Returns the index of the last POI whose id matches, or -1 if none matches. The id is
     * compared as a string.
     */
    private int getIndexEventSelected(String idEvent) {
        int indexEventSelected = -1;
        for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
            if (String.valueOf(((POIs) eventCursa.getPOIs().get(i)).getIdPoi()).equals(idEvent))
                indexEventSelected = i;
        }
        return indexEventSelected;
    }

    /**
     * Builds one info view per POI, in POI order. It downloads each image synchronously, so it
     * must not run on the UI thread.
     */
    private void preLoadPOIsViews() {
        try {
            for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
                POIs poi = (POIs) eventCursa.getPOIs().get(i);
                View markerInfoLayout = RouteMapActivity.this.getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                TextView markerTitle = (TextView) markerInfoLayout.findViewById(R.id.markertitle);
                markerTitle.setText(Html.fromHtml(poi.getNamePOI()));
                final ImageView image = (ImageView)
                        markerInfoLayout.findViewById(R.id.markerimage);
                final URL url = new URL(poi.getImageURL());
                // When the image cannot be decoded, the view is still added, only without an
                // image.
                final Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                if (bmp != null) {
                    RouteMapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bmp);
                        }
                    });
                }
                // The layout width is fixed at 300 px and the height wraps the content.
                markerInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.WRAP_CONTENT));
                poisViews.add(markerInfoLayout);
            }
        } catch (Exception e) {
            Log.e("INFO", "catch preload: " + e.toString());
        }
    }

    // Shows the POI details dialog once its image has been loaded from its URL
    private void showPOIInfoAlert(final POIs poi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(poi.getNamePOI());
        View v = getLayoutInflater().inflate(R.layout.poi_info_alert, null);
        final ImageView ivPOI = (ImageView) v.findViewById(R.id.ivPOI);
        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        TextView tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        TextView tvUrl = (TextView) v.findViewById(R.id.tvUrl);
        tvName.setText(poi.getNameIcon());
        tvDesc.setText(poi.getInfoTxt());
        tvUrl.setText(poi.getBlogURL());
        tvUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String url = poi.getBlogURL();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    // Chrome is tried first. If starting it throws, the package is cleared and the
                    // system picks a browser.
                    try {
                        RouteMapActivity.this.startActivity(intent);
                    } catch (Exception ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        RouteMapActivity.this.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
        builder.setView(v);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final URL url = new URL(poi.getImageURL());
                    final Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    if (bmp != null) {
                        RouteMapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivPOI.setImageBitmap(bmp);
                                dialog.show();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Returns exactly one bitmap per subscribed event, at the same index. A download exception
     * puts the app logo in its place. A stream that decodes to nothing adds null. Runs network I/O
     * on the calling thread.
     */
    private List<Bitmap> getEventsBitmaps() {
        List<Bitmap> bitmapList = new ArrayList<>();
        for (int i = 0; i < subscribedEvents.size(); i++) {
            try {
                final URL url = new URL(subscribedEvents.get(i).getlogoEvent());
                final Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                bitmapList.add(bmp);
            } catch (Exception ex) {
                bitmapList.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_app));
            }
        }
        return bitmapList;
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onError() {
    }
}
