/*
 * Shows one route handed over in the launching intent: its name, description, author, distance,
 * category, profile, difficulty and rating, and draws its track on a Google map once the map has
 * loaded. After the first render, onCreate starts a chain of web calls: GetFollower, then
 * GetCatProLev, then GetRating. Each step is started only from the previous step's success
 * handler. Each step replaces a shared field (listFollowing, masterData, ratingData), and the last
 * step re-renders the views. Dialogs let the user rate the route or follow and unfollow its author
 * through PUT requests. The menu button checks the navigation quota, registers the navigation and
 * then opens RouteMapActivity.
 */
package com.lanravik.atlantisbike;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the GoogleMap back
 * through onMapReady.
 */
public class RouteDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Bound in initViews; every listener and render method dereferences these, so initViews has to
     * run before any of them. tvlink holds the text that setLink later opens or copies.
     */
    TextView tvAuthor, tvName, tvDescription, tvFollow, tvUnfollow, tvRatingTitle,
                    tvQualified, tvTotalKms, tvViewMoreDesc, tvHideDesc, tvEnlace,tvCategory,
                    tvDifficulty, tvProfile, tvlink, tvSetRating;
    private RatingBar ratingBar;
    private ProgressBar progressBar;
    private GoogleMap mMap;
    /**
     * Filled from GlobalVars in onCreate and put into every request URL or body; user and imei
     * start as empty strings and password as null until then.
     */
    private String userPrf = "", passwordPrf, imeiPrf = "";
    /**
     * One WebService builds every request URL and parses every response body in this screen.
     */
    WebService wS = new WebService();

    Boolean streetView;
    /**
     * The chained assignment sets both flags to true; streetView true makes onMapReady choose
     * MAP_TYPE_NORMAL, and mapLoaded is set to true again when the map finishes loading.
     */
    Boolean mapLoaded = streetView = true;
    /**
     * Aliases the current user follows, replaced by the GetFollower response and searched by
     * checkFollowing.
     */
    private ArrayList <String> listFollowing = new ArrayList<>();
    /**
     * Whether the user follows this route's author; set to true by checkFollowing and set either
     * way by the invokeWSFollow success handler.
     */
    private Boolean following = false;
    /**
     * Quota returned by GetNavigateImport; checkNavigationCount compares its used count with its
     * allowed count.
     */
    private NavigationImportCount navigationCount = new NavigationImportCount();

    /**
     * Starts empty, so the category, profile and difficulty labels render blank until GetCatProLev
     * succeeds and the following GetRating success calls showRouteValues again.
     */
    private RouteMasterData masterData = new RouteMasterData();
    /**
     * Latest rating summary from GetRating; updateRouteRating copies it into routeData, which is
     * what the views read.
     */
    private RatingData ratingData = new RatingData();

    private String nameFilter = "", aliasFilter = "", dateCreateFilter = "";
    private double distanceFilter = 0, totalDistanceFilter = 0, totalTimeFilter = 0,
                    latitudeFilter = 0, longitudeFilter = 0;
    private int categoryFilter = 0, difficultyFilter = 0, ownRouteFilter = 0;

    /**
     * The route on display, replaced in onCreate by the serialized Route from the intent; all
     * rendering and most request parameters read from it.
     */
    Route routeData = new Route();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();

        // The caller must put a Bundle under "extra" holding a Serializable Route under "route";
        // if the Bundle is missing, getBundleExtra returns null and the next line throws.
        Bundle bundle = getIntent().getBundleExtra("extra");
        routeData = (Route) bundle.getSerializable("route");

        // The map arrives asynchronously, so mMap stays null until onMapReady, and drawing waits
        // even longer, for the map-loaded callback.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Must come before the listeners below and before showRouteValues, since all of them use
        // the view fields.
        initViews();

        tvSetRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertSetRating();
            }
        });

        tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertFollow();
            }
        });

        tvUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertUnfollow();
            }
        });

        tvViewMoreDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding swaps the two toggles and shows the untruncated description; the hide
                // toggle restores the shortened text through setDescription.
                tvViewMoreDesc.setVisibility(View.GONE);
                tvHideDesc.setVisibility(View.VISIBLE);
                tvDescription.setText(routeData.getDescription());
            }
        });

        tvHideDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvHideDesc.setVisibility(View.GONE);
                tvViewMoreDesc.setVisibility(View.VISIBLE);
                setDescription();
            }
        });

        tvlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLink();
            }
        });


        // The first render uses only the intent's route data with empty master data; labels and
        // rating figures are refreshed when the web-call chain completes.
        showRouteValues();
        // Starts the GetFollower, GetCatProLev, GetRating chain; a failure or a non-1 result at
        // any step stops the later steps, leaving the first render in place.
        getFollowing();
    }

    private void getFollowing(){
        invokeWSGetFollowers("GetFollower");
    }

    private void getRating(){
        invokeWSRating("GetRating", getGetRatingJSON());
    }

    /**
     * Builds the GetRating POST body from the credentials and the route id; an exception while
     * filling it is only logged, and the partly filled object is still returned.
     */
    private JSONObject getGetRatingJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", userPrf);
            jsonObject.put("password", passwordPrf);
            jsonObject.put("imei", imeiPrf);
            jsonObject.put("idRoute", routeData.getIdRoute());
        } catch (Exception e) {
            Log.e("INFO", "Catch getMyRoutesJSON " + e.toString());
        }
        return jsonObject;
    }


    /**
     * Sends the JSON body as a POST to the GetRating URL; only the exact name "GetRating" builds a
     * URL, because String.matches must match the whole string. On result 1 it stores the rating
     * summary, copies it into routeData, updates the rating widgets and re-renders every value,
     * which is also when the master-data labels first appear.
     */
    public void invokeWSRating(String method, JSONObject jsonObject) {

        String url = null;
        try {
            if (method.matches("GetRating")) {
                url = wS.createGenericURL(method);
                Log.i("INFO", url);
            }
            setProgressBar(true);


            StringEntity entity = null;
            try {
                entity = new StringEntity(jsonObject.toString(), "UTF-8");
            } catch (Exception ce) {
                ce.printStackTrace();
            }
            AsyncHttpClient client = new AsyncHttpClient();
            // The library takes milliseconds, so this gives a 50-second timeout, the same value
            // every request in this activity uses.
            client.setTimeout(50000);
            client.post(this, url, entity, "application/json",
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                              String s) {
                            try {
                                Log.i("INFO", "invokeWSGetFollowers onSuccess " + s);
                                setProgressBar(false);
                                // Only a parsed result of 1 updates anything; any other result
                                // just hides the progress bar.
                                if (wS.getResult(s) == 1){
                                    ratingData = wS.getRatingResponse(s);
                                    // updateRouteRating has to run first, because checkRating and
                                    // showRouteValues read the count, the average and the user's
                                    // own rating from routeData rather than from ratingData.
                                    updateRouteRating();
                                    checkRating();
                                    showRouteValues();
                                }


                            } catch (Exception e) {
                                Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                              String s, Throwable throwable) {
                            // A failure only logs and hides the spinner; nothing retries, and the
                            // chain ends here.
                            Log.e("INFO", " invokeWSGetFollowersonFailure");
                            setProgressBar(false);
                        }
                    });
        } catch (Exception e) {
            Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
        }
    }

    /**
     * Copies the user's own rating flag, the rating count and the average into routeData so the
     * render methods see the server's figures.
     */
    private void updateRouteRating(){
        routeData.setUserrating(ratingData.isRating);
        routeData.setNumberRating(ratingData.NumberRating);
        routeData.setAverageRating(ratingData.AverageRating);
    }

    /**
     * Sends a GET to a URL that createValidationURL builds from the credentials. On success it
     * stores the followed aliases, sets the follow buttons for this author, and only then requests
     * master data, which continues the chain.
     */
    public void invokeWSGetFollowers(String method) {

        String url = null;
        try {
            if (method.matches("GetFollower")) {
                Log.i("INFO", "SI GetFollower GetRoutes");
                url = wS.createValidationURL(method, userPrf, passwordPrf, imeiPrf);
            }
            setProgressBar(true);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSGetFollowers onSuccess " + s);
                        setProgressBar(false);
                        // This response is checked with getResultFollower rather than getResult; a
                        // value of 1 counts as success.
                        if (wS.getResultFollower(s) == 1) {
                            listFollowing = wS.getFollowingResponse(s);
                            checkFollowing(routeData.getAlias());
                            invokeWSMasterData("GetCatProLev");
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSGetFollowersonFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
        }
    }


    /**
     * Posts the change to the UI thread, so callers on any thread can use it. The spinner is not
     * counted: the first response to arrive hides it, even while another request is still pending.
     */
    private void setProgressBar(final boolean val) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (val){
                    progressBar.setVisibility(View.VISIBLE);
                }else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * For another user's route (ownRoute 0) it compares mAlias exactly against each followed alias
     * and stops at the first match. With list ["rider2","rider7"] and alias "rider7", it matches
     * at index 1 and shows Unfollow. It only ever sets following to true; the DeleteFollower
     * handler is what clears it. On one's own route both buttons are hidden.
     */
    private void checkFollowing(String mAlias){
        if (routeData.getOwnRoute() == 0){
            for (int i = 0; i < listFollowing.size(); i ++){
                if (mAlias.equals(listFollowing.get(i))){
                    following = true;
                    break;
                }
            }
            if (following){
                tvFollow.setVisibility(View.GONE);
                tvUnfollow.setVisibility(View.VISIBLE);
            }else {
                tvFollow.setVisibility(View.VISIBLE);
                tvUnfollow.setVisibility(View.GONE);
            }
        }else {
            tvFollow.setVisibility(View.GONE);
            tvUnfollow.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the rating bar display-only. For another user's route, a user rating of 0 shows the
     * rate prompt, and any other value shows the already-rated label. One's own route always shows
     * the label and never the prompt. The title is the ratings string followed by the count in
     * brackets, for example " (12)" when 12 ratings exist.
     */
    private void checkRating(){
        ratingBar.setEnabled(false);
        if (routeData.getOwnRoute() == 0){
            if (routeData.getUserrating() == 0){
                tvSetRating.setVisibility(View.VISIBLE);
                tvQualified.setVisibility(View.GONE);
            }else {
                tvQualified.setVisibility(View.VISIBLE);
                tvSetRating.setVisibility(View.GONE);
            }
        }else {
            tvQualified.setVisibility(View.VISIBLE);
            tvSetRating.setVisibility(View.GONE);
        }
        tvRatingTitle.setText(getString(R.string.ratings) + " (" +
                                String.valueOf(routeData.getNumberRating()) + ")");
    }

    /**
     * Shows a dialog with its own rating layout; the positive button sends the chosen star count
     * with the comment "0", and the negative button just closes the dialog.
     */
    private void showAlertSetRating() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteDetailActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.qualifyThisRoute));

        final View customLayout = getLayoutInflater().inflate(R.layout.rating_alert_layout, null);
        alertDialogBuilder.setView(customLayout);

        alertDialogBuilder.setPositiveButton(getString(R.string.qualify),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This local RatingBar hides the field of the same name and reads the bar
                        // inside the dialog's layout, not the one on the screen.
                        RatingBar ratingBar = (RatingBar) customLayout.findViewById(R.id.ratingBar);
                        // The cast truncates half stars, so 3.5 stars is sent as 3.
                        int rating =(int) ratingBar.getRating();
                        invokeWSsetRating("SetRating", String.valueOf(rating),"0");

                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    /**
     * Sends a PUT to a URL built from the credentials, route id, rating and comment. On result 1
     * it shows a toast, switches the prompt to the already-rated label, and then fetches the
     * rating again, so the count and average come from the server.
     */
    public void invokeWSsetRating(String method, String rating, String comment) {
        try {
            setProgressBar(true);
            String url = null; //for setRating
            if (method.matches("SetRating")) {
                Log.i("INFO", "SI ES SetRating");
                url = wS.createSetRatingURL(method, userPrf, passwordPrf, imeiPrf,String.valueOf(routeData.getIdRoute()),
                                            rating, comment);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSsetRating onSuccess " + s);
                        setProgressBar(false);
                        // PUT responses in this activity are checked with getResult3, and 1 means
                        // the change was accepted.
                        if (wS.getResult3(s) == 1) {
                            showToast(getString(R.string.ratingAdded));
                            tvQualified.setVisibility(View.VISIBLE);
                            tvSetRating.setVisibility(View.GONE);
                            // Refetching runs updateRouteRating, checkRating and showRouteValues
                            // again with the new figures.
                            getRating();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSsetRating " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSsetRating onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception ce) {
            Log.e("INFO", "Catch2 invokeWSsetRating" + ce.toString());
        }
    }

    /**
     * Builds its URL with createSetRatingURL, passing the route id, rating and comment under the
     * AddFollower method. On success it only shows a toast and leaves the following flag and the
     * buttons as they were, unlike invokeWSFollow.
     */
    public void invokeWSAddFollower(String method, String rating, String comment) {
        try {
            setProgressBar(true);
            String url = null; //for AddFollower
            if (method.matches("AddFollower")) {
                Log.i("INFO", "SI ES AddFollower");
                url = wS.createSetRatingURL(method, userPrf, passwordPrf, imeiPrf,String.valueOf(routeData.getIdRoute()), rating, comment);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSAddFollower onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult3(s) == 1) {
                            showToast(getString(R.string.followerAdded));
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSsetRating " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSAddFollower onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception ce) {
            Log.e("INFO", "Catch2 invokeWSsetRating" + ce.toString());
        }
    }

    /**
     * Lets response handlers show a short toast without worrying which thread they run on.
     */
    private void showToast(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RouteDetailActivity.this, message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears the map, then, if the route has positions, puts a green marker on the first point and
     * a red marker on the last and draws a green polyline through every point in order. An empty
     * list leaves the map cleared. Each element is cast to Events; any exception, including a
     * failed cast, is caught and logged, and the drawing stops there.
     */
    private void showRuteMap(){
        try {
            LatLng wpOrigin = null, wpDestination = null;
            Marker addMarkerA = null, addMarkerB = null;

            Log.i("INFO", "showRuteMap");
            mMap.clear();

            if (routeData.getPositions().size() > 0){

                Events firtPoint = (Events) routeData.getPositions().get(0);
                Events lastPoint = (Events) routeData.getPositions().get(routeData.getPositions().size() - 1);
                wpOrigin = new LatLng(firtPoint.latitude, firtPoint.longitude);
                wpDestination = new LatLng(lastPoint.latitude, lastPoint.longitude);
                addMarkerA = mMap.addMarker(new MarkerOptions().position(wpOrigin).icon(
                        BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));
                addMarkerB = mMap.addMarker(new MarkerOptions().position(wpDestination).icon(
                        BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(addMarkerA.getPosition()); //Taking Origin of the Route
                builder.include(addMarkerB.getPosition()); //Taking Destination of the Route
                LatLngBounds bounds1 = builder.build();
                CameraUpdateFactory.newLatLngBounds(bounds1, 150);

                PolylineOptions lineOptions = new PolylineOptions();
                // rgb(0, 153, 1) is the green used for the track line.
                lineOptions.color(Color.rgb(0, 153, 1));
                LatLngBounds.Builder bc = new LatLngBounds.Builder();
                // Every point feeds both the polyline and the bounds builder, so the camera frame
                // covers the whole track and not only its two ends.
                for(int i = 0; i < routeData.getPositions().size() ; i++){
                    LatLng wpFor = new LatLng(((Events) routeData.getPositions().get(i)).latitude,
                            ((Events) routeData.getPositions().get(i)).longitude);

                    bc.include(wpFor);
                    lineOptions.add(wpFor);
                }

                mMap.addPolyline(lineOptions);

                LatLngBounds bounds = bc.build();
                // newLatLngBounds with padding needs the map view to have been laid out, which is
                // why this method runs from the map-loaded callback; 100 is the padding in pixels.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }

        }catch (Exception e){
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + e.toString());
        }
    }

    /**
     * Asks for confirmation before following the route's author; AlertDialog dismisses itself
     * after the positive button, so only the request needs sending.
     */
    private void showAlertFollow(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteDetailActivity.this);
        alertDialogBuilder.setMessage(getString(R.string.askFollow));
        alertDialogBuilder.setPositiveButton(getString(R.string.follow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeWSFollow("AddFollower", routeData.getAlias());
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }



    /**
     * Mirror of showAlertFollow, sending DeleteFollower for the same author alias.
     */
    private void showAlertUnfollow(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteDetailActivity.this);
        alertDialogBuilder.setMessage(getString(R.string.askUnfollow));
        alertDialogBuilder.setPositiveButton(getString(R.string.unfollow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeWSFollow("DeleteFollower", routeData.getAlias());
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    /**
     * Plain notice with a fixed title and the given message; its OK button does nothing beyond
     * closing the dialog.
     */
    private void showLimitOvercome(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(RouteDetailActivity.this);
        b.setTitle(getString(R.string.limitReached));
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert11 = b.create();
        alert11.show();
    }

    /**
     * Stores the map for showRuteMap and picks the map type from streetView. Drawing is put off
     * until onMapLoaded because the camera fit in showRuteMap needs a laid-out map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (streetView)
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() { //Enters when the map is Loaded and draws the route

            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                Log.i("INFO", "loadRoute");
                showRuteMap();
            }
        });
    }

    /**
     * Fills the text views and the rating bar from routeData and looks up names in masterData. It
     * runs in onCreate and again after every successful GetRating. A total of 12.5 is shown as
     * "12.5KMS".
     */
    private void showRouteValues(){

        String value = "";
        tvName.setText(routeData.getName());
        setDescription();
        tvAuthor.setText(routeData.getAlias());
        ratingBar.setRating(routeData.getAverageRating());
        value = String.valueOf(routeData.getTotalKms()) + "KMS";
        tvTotalKms.setText(value);

        // Each id is turned into a display name through getMasterDataName, which gives an empty
        // label while master data has not arrived.
        value = getMasterDataName(routeData.getIdCategory(),masterData.getCategoryValues());
        tvCategory.setText(value);

        value = getMasterDataName(routeData.getIdProfile(),masterData.getProfileValues());
        tvProfile.setText(value);

        value = getMasterDataName(routeData.getIdDifficulty(),masterData.getDifficultyValues());
        tvDifficulty.setText(value);
    }

    /**
     * Returns the name of the first entry whose id equals the given id, or "" when there is none
     * or the list is empty. For id 2 and entries (1,"Road"), (2,"MTB"), it returns "MTB".
     */
    private String getMasterDataName(int id, List<MasterDataValue> list){
        String value = "";
        for (int i = 0; i < list.size(); i++){
            if (list.get(i).getId() == id){
                value = list.get(i).getName();
                break;
            }
        }
        return value;
    }



    /**
     * Sends a GET for the category, profile and difficulty lists in the device language. On result
     * 1 it replaces masterData and continues the chain with getRating; the new names reach the
     * screen when that call's success re-renders the values.
     */
    public void invokeWSMasterData (String method) {

        String url = null;
        try {
            setProgressBar(true);
            if (method.matches("GetCatProLev")) {
                Log.i("INFO", "SI ES GetCatProLev");
                // getLanguage gives the language code alone, for example "en", without the
                // country.
                final String locale = Locale.getDefault().getLanguage();
                url = wS.createMasterDataURL(method, userPrf, passwordPrf, imeiPrf, locale);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSMasterData onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult(s) == 1) {
                            masterData = wS.getMasterDataResponse(s);
                            getRating();
                        }


                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSMasterData onFailure");
                    setProgressBar(false);
                }
            });

        } catch (Exception ce) {
            Log.e("INFO", "Catch2 " + ce.toString());
        }
    }

    /**
     * Descriptions longer than 340 characters are cut to their first 338 characters plus "...",
     * and the view-more toggle is shown. A 400-character text becomes 341 characters, while one of
     * exactly 340 is shown in full.
     */
    private void setDescription(){
        String description = "";
        if (routeData.getDescription().length() > 340) {
            description = routeData.getDescription().substring(0, 338) + "...";
            tvViewMoreDesc.setVisibility(View.VISIBLE);
        }else{
            description = routeData.getDescription();
        }
        tvDescription.setText(description);

        // An empty extra link hides both the link label and its value with INVISIBLE, which keeps
        // their space in the layout.
        if (routeData.getExtraLink().equals("")){
            tvlink.setVisibility(View.INVISIBLE);
            tvEnlace.setVisibility(View.INVISIBLE);
        }else {
            // A non-empty extra link takes the place of the local text, so tvlink shows the link
            // that setLink later reads.
            description = routeData.getExtraLink();
            Log.i("INFO LINK", description);
        }
        tvlink.setText(description);
    }


    /**
     * Tries to open the text of tvlink with an ACTION_VIEW intent. If no activity can handle it,
     * the text is copied to the clipboard and a "copied" toast is shown at the left edge, centred
     * vertically. Any exception, including a parse or launch failure, is swallowed.
     */
    private void setLink(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tvlink.getText().toString()));
            if (intent.resolveActivity(getPackageManager()) == null) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(tvlink.getText().toString(), tvlink.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.copied), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

            } else {
                // Request code 1 is passed, but this activity does not override onActivityResult.
                startActivityForResult(intent, 1);
            }
        }catch (Exception e){}
    }

    /**
     * Handles both AddFollower and DeleteFollower for the given alias through one PUT. On result 1
     * it sets the following flag and swaps the two buttons to match. The method parameter is read
     * inside the callback, which Java allows because it is never reassigned.
     */
    public void invokeWSFollow(String method, String alias) {
        try {
            setProgressBar(true);
            String url = null; // for AddFollower
            if (method.matches("AddFollower") || method.matches("DeleteFollower")) {
                Log.i("INFO", "SI ES AddFollower");
                url = wS.createFollowURL(method, userPrf, passwordPrf, imeiPrf,
                                            alias);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSFollow onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult3(s) == 1) {
                            if (method.matches("AddFollower")) {
                                showToast(getString(R.string.userFollowed));
                                following = true;
                                tvFollow.setVisibility(View.GONE);
                                tvUnfollow.setVisibility(View.VISIBLE);
                            }else if (method.matches("DeleteFollower")) {
                                showToast(getString(R.string.userUnfollowed));
                                following = false;
                                tvFollow.setVisibility(View.VISIBLE);
                                tvUnfollow.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSFollow " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s, Throwable throwable) {
                    Log.e("INFO", " invokeWSFollow onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception ce) {
            Log.e("INFO", "Catch2 invokeWSFollow" + ce.toString());
        }
    }

    /**
     * Registers the start of a navigation on this route by passing its id and the constant "1".
     * Only on result 1 does it open the navigation screen, so a refused or failed request keeps
     * the user here.
     */
    public void invokeWSstartNavigation(String method) {
        try {
            setProgressBar(true);
            String url = null;
            if (method.matches("NavigateRoute")) {
                Log.i("INFO", "SI ES NavigateRoute");
                url = wS.createStartNavigationURL(method, userPrf, passwordPrf, imeiPrf,
                        String.valueOf(routeData.getIdRoute()), "1");
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSstartNavigation onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult3(s) == 1) {
                            startRouteNavigation();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSstartNavigation " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSstartNavigation onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception ce) {
            Log.e("INFO", "Catch2 invokeWSstartNavigation" + ce.toString());
        }
    }

    /**
     * First step after the menu button: it fetches the navigation quota and, if
     * checkNavigationCount allows it, goes on to NavigateRoute and then startRouteNavigation.
     */
    public void invokeWSGetNavigationImport(String method) {

        String url = null;
        try {
            setProgressBar(true);
            if (method.matches("GetNavigateImport")) {
                Log.i("INFO", "SI ES GetNavigateImport");
                url = wS.createValidationURL(method, userPrf, passwordPrf, imeiPrf);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    try {
                        Log.i("INFO", "invokeWSGetNavigationImport onSuccess " + s);
                        setProgressBar(false);
                        if (wS.getResult(s) == 1) {
                            navigationCount = wS.getNavigationImportResponse(s);

                            // When the limit has been reached, checkNavigationCount has already
                            // shown the limit dialog, so nothing more happens here.
                            if (checkNavigationCount())
                                invokeWSstartNavigation("NavigateRoute");

                        }

                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s,
                                      Throwable throwable) {
                    Log.e("INFO", " invokeWSGetNavigationImport onFailure");
                    setProgressBar(false);
                }
            });

        } catch (Exception ce) {
            Log.e("INFO", "Catch2 " + ce.toString());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the mybutton item that onOptionsItemSelected turns into a
        // navigation request.
        getMenuInflater().inflate(R.menu.menu_route_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Navigation is blocked when the used count is at or above the allowed count, unless the
     * allowed count is -1, which skips the check. With used 5 and allowed 5 it returns false and
     * shows the limit message ending in "5/" plus the month string and a full stop. With allowed
     * -1 it always returns true.
     */
    private Boolean checkNavigationCount(){

        Boolean canNavigate = true;
        String msg = "";

        if (navigationCount.getUsedNavigate() >= navigationCount.getCountNavigate() &&
                navigationCount.getCountNavigate() != -1){
            canNavigate = false;
            msg = getString(R.string.limitNaviagtionReached) + " " + navigationCount.getCountNavigate() +
                    "/" + getString(R.string.month) + ".";
        }

        if (!canNavigate) {
            showLimitOvercome(msg);
        }

        return canNavigate;
    }

    /**
     * Posting to the toolbar makes the lookup run after the toolbar has laid out its menu. If the
     * item is drawn as a TextView, its colour is set directly; otherwise the whole MenuItem title
     * is wrapped in a ForegroundColorSpan of the resource colour.
     */
    private static void setMenuTextColor(final Context context, final Toolbar toolbar,
                                         final int menuItemId,
                                         final int colorResId) {
        toolbar.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                View settingsMenuItem = toolbar.findViewById(menuItemId);
                if (settingsMenuItem instanceof TextView) {
                    ((TextView) settingsMenuItem)
                            .setTextColor(ContextCompat.getColor(context, colorResId));
                } else {
                    MenuItem item = toolbar.getMenu().findItem(menuItemId);
                    SpannableString spanString = new SpannableString(item.getTitle());
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,
                            colorResId));
                    // The span covers from 0 to the full title length, so every character takes
                    // the colour.
                    spanString.setSpan(fcs, 0, spanString.length(), 0);
                    item.setTitle(spanString);
                }
            }
        });
    }

    /**
     * Binds each view field to its layout id.
     */
    private void initViews(){
        progressBar = findViewById(R.id.progressBar);
        tvName = findViewById(R.id.tvNameValue);
        tvDescription = findViewById(R.id.tvDescriptionValue);
        tvAuthor = findViewById(R.id.tvAuthorValue);
        tvSetRating = findViewById(R.id.tvSetRating);
        ratingBar = findViewById(R.id.ratingBar);
        tvFollow = findViewById(R.id.tvFollow);
        tvUnfollow = findViewById(R.id.tvUnfollow);
        tvRatingTitle = findViewById(R.id.tvRating);
        tvQualified = findViewById(R.id.tvAlreadyQualified);
        tvTotalKms = findViewById(R.id.tvDistanceValue);
        tvViewMoreDesc = findViewById(R.id.tvViewMoreDesc);
        tvHideDesc = findViewById(R.id.tvHideDesc);
        tvCategory = findViewById(R.id.tvCategoryValue);
        tvDifficulty = findViewById(R.id.tvDifficultyValue);
        tvProfile = findViewById(R.id.tvProfileValue);
        tvlink = findViewById(R.id.tvEnlaceValue);
        tvEnlace = findViewById(R.id.tvEnlace);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only mybutton is handled here; every item, this one included, is still passed to the
        // superclass.
        if (id == R.id.mybutton) {
            invokeWSGetNavigationImport("GetNavigateImport");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the route to RouteMapActivity through GlobalVars rather than intent extras. It turns
     * route navigation on and race navigation off, and stores a reference to the same positions
     * list this screen drew, before starting the activity.
     */
    private void startRouteNavigation(){

        Intent intent = new Intent(RouteDetailActivity.this, RouteMapActivity.class);
        GlobalVars.routeNavigator = true;
        GlobalVars.raceNavigator = false;
        GlobalVars.routeNavigationsPostions = routeData.getPositions();
        startActivity(intent);
    }

}
