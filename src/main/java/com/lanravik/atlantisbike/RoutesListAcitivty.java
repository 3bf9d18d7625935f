/*
 * Shows bike routes from a web service as markers on a Google map and in a vertical and a
 * horizontal list, with buttons that switch between the map and list panels and open or reset a
 * filter. Loading is chained: onMapReady waits for the map to finish loading, then fetches master
 * data, and only a successful master-data reply requests the routes, whose reply redraws the lists
 * and, when the map exists, the markers. Filter values live in the shared
 * GlobalVars.exploreFilter; setRoutesExploreFilter copies them into fields that getMyRoutesJSON
 * sends along with the stored credentials. Tapping a marker scrolls the horizontal list to the
 * route with the same name, and tapping a list item opens that route's detail screen.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class RoutesListAcitivty extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Null until onMapReady runs; the route reply checks it before drawing, and showRoutesMap is
     * only called once it is set.
     */
    private GoogleMap mMap;
    /**
     * Starts as a default instance and is replaced by a successful GetCatProLev reply; the
     * horizontal adapter receives whichever instance exists when that adapter is first built.
     */
    private RouteMasterData masterData = new RouteMasterData();
    /**
     * Rebuilt by showRoutesMap with one marker per route, added in the same order as myRoutes.
     */
    ArrayList<Marker> markers = new ArrayList<>();

    private RecyclerView rvRoutes;
    private RecyclerView rvRoutesHoritzontal;
    /**
     * Replaced as a whole by each successful GetRoutes reply, and the adapters and map are
     * refreshed from the new list.
     */
    ArrayList<Route> myRoutes = new ArrayList<>();

    MyRoutesArrayAdapter routesArrayAdapter;
    HoritzontalRoutesArrayAdapter routesArrayAdapterHoritzontal;

    /**
     * Filled from GlobalVars in onCreate; imeiPrf is null until then.
     */
    String userPrf = "", passwordPrf = "", imeiPrf;

    WebService wS = new WebService();
    /**
     * streetView picks the normal map type when true and hybrid when false, applied in onMapReady.
     */
    Boolean streetView = true, mapLoaded = true;

    Button btnFilteRoutesList, btnFilteRoutesMap;
    Button btnClearFilterList, btnClearFilterMap;
    Button btnList, btnMap;
    ProgressBar progressBar;
    private LinearLayout linearList, linearMap;

    ArrayList<String> listFollowing = new ArrayList<>();
    private Boolean firstLoad = true, googleMapLoaded = false;

    //FILTERS
    private String nameFilter = "", aliasFilter = "", dateCreateFilter = "";
    /**
     * Copies of the shared explore filter, refreshed by setRoutesExploreFilter; ownRouteFilter is
     * not among the copied values and keeps its initial 0.
     */
    private double distanceFilter = 0, totalDistanceFilter = 0, totalTimeFilter = 0, latitudeFilter = 0, longitudeFilter = 0;
    private int categoryFilter = 0, difficultyFilter = 0, ownRouteFilter = 0;

    // true while the map view is shown, false for the list
    private Boolean map = true;

    /**
     * Starts at 400 and is replaced in initView by the display width in pixels; it is handed to
     * the horizontal adapter when that adapter is created.
     */
    private float width_dp = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes_list_acitivty);

        // The map is only requested here; onMapReady arrives later and starts the data chain, so
        // onCreate itself fetches no routes.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Must run before the listeners below are attached, because they use the buttons and
        // panels looked up in initView.
        initView();

        // Resets the shared filter so the first GetRoutes body is built from the reset values.
        GlobalVars.exploreFilter.iniRouteFilters();


        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();

        // The map and list panels each have their own filter and clear buttons, wired to the same
        // two handlers.
        btnFilteRoutesMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFilter();
                    }
                }
        );

        btnFilteRoutesList.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFilter();
                    }
                }
        );

        btnClearFilterMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFilter();
                    }
                }
        );

        btnClearFilterList.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFilter();
                    }
                }
        );

        // Only visibility changes; both lists and the map are refreshed on every reply regardless
        // of which panel is shown, and the map flag records the choice.
        btnList.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linearList.setVisibility(View.VISIBLE);
                        linearMap.setVisibility(View.GONE);
                        map = false;
                    }
                }
        );

        btnMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linearMap.setVisibility(View.VISIBLE);
                        linearList.setVisibility(View.GONE);
                        map = true;
                    }
                }
        );



        GlobalVars.exploreFilter.iniRouteFilters();

    }

    /**
     * Opens the filter screen with its options in a bundle under "extra"; when this activity comes
     * back, onResume reloads only if the shared filter reports a new filter.
     */
    private void startFilter() {
        Log.i("INFO", "btnFilteRoutes");
        Bundle bundle = new Bundle();

        bundle.putInt("ownRoutes", 1);
        bundle.putBoolean("myRoutes", false);

        Intent routeFilterActivity = new Intent(this, RouteFilterActivity.class);
        routeFilterActivity.putExtra("extra", bundle);
        startActivity(routeFilterActivity);
    }

    /**
     * Resets the shared filter, copies the reset values into the fields, requests routes, then
     * restores both filter buttons to the plain label without a count.
     */
    private void clearFilter() {
        GlobalVars.exploreFilter.iniRouteFilters();
        setRoutesExploreFilter();
        invokeWSMyRoutes("GetRoutes", getMyRoutesJSON());
        btnFilteRoutesMap.setText(getString(R.string.filter));
        btnFilteRoutesList.setText(getString(R.string.filter));
    }
    @Override
    protected void onResume() {
        Log.i("INFO", "onResume RoutesListActivity");

        // A new filter triggers a reload, and setRoutesExploreFilter clears the flag, so resuming
        // again without a change does not reload. The label is the filter string followed by the
        // count, e.g. " (2)" when getFilterCount returns 2.
        if (GlobalVars.exploreFilter.getNewFilter()){
            setRoutesExploreFilter();
            String textFilter = getString(R.string.filter) + " (" + GlobalVars.exploreFilter.getFilterCount() + ")";
            btnFilteRoutesMap.setText(textFilter);
            btnFilteRoutesList.setText(textFilter);
        }



        super.onResume();
    }

    /**
     * Called after master data arrives; refreshes the filter fields from the shared filter and
     * posts GetRoutes.
     */
    private void getRoutes() {
        setRoutesExploreFilter();
        invokeWSMyRoutes("GetRoutes", getMyRoutesJSON());
    }

    /**
     * Sends a GET to a validation URL built from the stored credentials; a reply whose result code
     * is 1 replaces listFollowing, while any other code or a failure keeps the previous list.
     */
    public void invokeWSGetFollowers(String method){

        String result = null;

        try {


            if (method.matches("GetFollower")){
                Log.i("INFO", "SI GetFollower GetRoutes");
                result = wS.createValidationURL(method,userPrf,passwordPrf, imeiPrf);
            }

            setProgressBar(true);

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout in milliseconds, i.e. 100 seconds.
            client.setTimeout(100000);

            client.get(result, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Log.i("INFO", "invokeWSGetFollowers onSuccess " + response);
                        int result = 0;

                        setProgressBar(false);
                        result = wS.getResultFollower(response);

                        if (result==1) {
                            listFollowing = wS.getFollowingResponse(response);
                        }

                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.e("INFO", " invokeWSGetFollowersonFailure");
                    setProgressBar(false);

                }
            });

        } catch (Exception e) {
            Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
        }

    }

    /**
     * Only "GetRoutes" builds a URL. A reply that arrives before onMapReady updates the lists
     * only; once the map has loaded, the master-data chain requests the routes again and draws them.
     */
    public void invokeWSMyRoutes(String method, JSONObject object) {

        String result = null;

        try {


            if (method.matches("GetRoutes")){
                Log.i("INFO", "SI ES GetRoutes");
                result = wS.createGenericURL(method);
                Log.i("INFO", result);
            }

            setProgressBar(true);

            StringEntity entity = null;
            try {
                // The whole JSON body, credentials and filters alike, is sent as UTF-8 text with
                // the application/json content type.
                entity = new StringEntity(object.toString(),"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // only the filters are logged, the request also carries the credentials
            Log.w("INFO", String.valueOf(object.opt("filters")));

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(100000);
            client.post(this,result,entity,"application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.e("INFO", "onFailure");
                    setProgressBar(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {

                    try {
                        Log.i("INFO", "invokeWSMyRoutes onSuccess " + response);
                        int result = 0;

                        setProgressBar(false);
                        // Only result code 1 updates anything; any other code leaves the previous
                        // routes, lists and markers as they were.
                        result = wS.getResultRoutes(response);

                        if (result == 1) {
                            myRoutes = wS.getRoutesResponse(response);
                            if (mMap != null) mMap.clear();

                            showRoutesList();

                            if (mMap != null) showRoutesMap();

                            showRoutesHoritzontalList();

                            // Set after the first successful load.
                            firstLoad = false;

                        }

                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSMyRoutes " + e.toString());
                    }
                }
            });

        } catch (Exception e) {
            Log.e("STATEATLANTIS", "Catch " + e.toString());
        }
    }

    /**
     * Builds the vertical list once and afterwards hands each new route list to the same adapter,
     * so the layout manager and the divider decoration are attached only once; calling
     * addItemDecoration on every reply would stack extra dividers.
     */
    private void showRoutesList() {

        if (routesArrayAdapter!=null) {
            routesArrayAdapter.updateData(myRoutes);
        }else {
            // The first listener opens the route's detail screen; the second is passed a listener
            // that does nothing.
            routesArrayAdapter = new MyRoutesArrayAdapter(this, myRoutes, 3, new MyRoutesArrayAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Route route, int position) {
                    startRouteDetail(route);
                }
            }, new MyRoutesArrayAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Route route, int position) {

                }
            });

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            rvRoutes.setLayoutManager(new LinearLayoutManager(this));
            rvRoutes.addItemDecoration(new DividerItemDecoration(rvRoutes.getContext(), DividerItemDecoration.VERTICAL));
            rvRoutes.setItemAnimator(new DefaultItemAnimator());
            rvRoutes.setAdapter(routesArrayAdapter);
        }

    }

    /**
     * The route travels as a Serializable under "route" inside the "extra" bundle, so Route has to
     * stay Serializable for this call to compile.
     */
    private void startRouteDetail(Route route) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("route", route);
        Intent routeDetail = new Intent(this, RouteDetailActivity.class);
        routeDetail.putExtra("extra", bundle);
        startActivity(routeDetail);

    }

    /**
     * Uses the same build-once pattern as showRoutesList; the adapter is given masterData and
     * width_dp as they stand when it is first created.
     */
    private void showRoutesHoritzontalList() {

        if (routesArrayAdapterHoritzontal!=null) {
            routesArrayAdapterHoritzontal.updateData(myRoutes);
        }else {
            routesArrayAdapterHoritzontal = new HoritzontalRoutesArrayAdapter(this, myRoutes, masterData, width_dp, new HoritzontalRoutesArrayAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Route route, int position) {
                    startRouteDetail(route);
                }
            });

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            rvRoutesHoritzontal.setLayoutManager(layoutManager);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
            // Replaces the default divider with the app's own drawable between horizontal items.
            itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.itemlist_divider));
            rvRoutesHoritzontal.addItemDecoration(itemDecoration);

            rvRoutesHoritzontal.setItemAnimator(new DefaultItemAnimator());

            rvRoutesHoritzontal.setAdapter(routesArrayAdapterHoritzontal);
        }


    }

    /**
     * Copies every filter value except the own-route flag from the shared filter, posts GetRoutes
     * with them, then clears the shared new-filter flag so onResume does not reload again for the
     * same filter.
     */
    private void setRoutesExploreFilter() {
        nameFilter = GlobalVars.exploreFilter.getNameRF();
        aliasFilter = GlobalVars.exploreFilter.getAliasRF();
        distanceFilter = GlobalVars.exploreFilter.getDistanceRF();
        totalDistanceFilter = GlobalVars.exploreFilter.getTotalDistRF();
        totalTimeFilter = GlobalVars.exploreFilter.getTotalTimeRF();
        categoryFilter = GlobalVars.exploreFilter.getIdCategoryRF();
        difficultyFilter = GlobalVars.exploreFilter.getIdDifficultyRF();
        latitudeFilter = GlobalVars.exploreFilter.getLatitudeRF();
        longitudeFilter = GlobalVars.exploreFilter.getLongitudeRF();

        dateCreateFilter = GlobalVars.exploreFilter.getDateRF();

        invokeWSMyRoutes("GetRoutes", getMyRoutesJSON());

        GlobalVars.exploreFilter.setNewFilter(false);

    }

    /**
     * The visibility change is posted through runOnUiThread, so code running on any thread can
     * call this.
     */
    private void setProgressBar(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (visible)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);
            }
            });
    }

    /**
     * Looks up every view the listeners and adapters need; it has to run after setContentView.
     */
    private void initView() {

        rvRoutes = (RecyclerView) findViewById(R.id.routesList);
        rvRoutesHoritzontal = (RecyclerView) findViewById(R.id.routesListHoritzontal);

        btnFilteRoutesMap = (Button) findViewById(R.id.btnFilterRoutesMap);
        btnFilteRoutesList = (Button) findViewById(R.id.btnFilterRoutesList);
        btnClearFilterMap = (Button) findViewById(R.id.btnClearFilterMap);
        btnClearFilterList = (Button) findViewById(R.id.btnClearFilterList);
        btnMap = (Button) findViewById(R.id.btnMap);
        btnList = (Button) findViewById(R.id.btnList);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        linearMap = (LinearLayout) findViewById(R.id.linearMap);
        linearList = (LinearLayout) findViewById(R.id.linearList);

        // Stores the screen width before any adapter can be built with it.
        getWidth_dp();

    }

    /**
     * Builds the POST body: credentials, imei and device language at the top level, and the filter
     * values nested under "filters". With an English default locale lang is "en", and Follower is
     * always an empty string. JSONObject.put throws for a NaN or infinite double, in which case
     * the catch logs it and the object is returned with only the keys added before the failure.
     */
    private JSONObject getMyRoutesJSON() {

        JSONObject object = new JSONObject ();
        JSONObject objectFilters = new JSONObject ();

        try {

            object.put("Username", userPrf);
            object.put("Password", passwordPrf);
            object.put("imei", imeiPrf);
            object.put("lang", Locale.getDefault().getLanguage());


            objectFilters.put("Name", nameFilter);
            objectFilters.put("Alias", aliasFilter);
            objectFilters.put("DateCreate", dateCreateFilter);
            objectFilters.put("Dist", distanceFilter);
            objectFilters.put("TotalDist", totalDistanceFilter);
            objectFilters.put("TotalTime", totalTimeFilter);
            objectFilters.put("Category", categoryFilter);
            objectFilters.put("LevelRoute", difficultyFilter);
            objectFilters.put("RouteOwn", ownRouteFilter);
            objectFilters.put("Latitude", latitudeFilter);
            objectFilters.put("Longitude", longitudeFilter);
            objectFilters.put("Follower", "");

            object.put("filters", objectFilters);

        } catch (Exception e) {
            Log.e("INFO", "Catch getMyRoutesJSON " + e.toString());
        }

        return object;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Once stored, later route replies also draw markers, since they skip the map only while
        // it is null.
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        googleMapLoaded = true;


        if (streetView) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Routes are loaded once the map has finished loading
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Master data is fetched first and its successful reply requests the routes, so on
                // this path a horizontal adapter that is not built yet is created with the fetched
                // master data.
                mapLoaded = true;
                invokeWSMasterData("GetCatProLev");
            }
        });

    }



    /**
     * Clears the map and adds one green marker per route at its initial latitude and longitude,
     * titled with the route name that onMarkerClick later matches against.
     */
    private void showRoutesMap() {

        mMap.clear();
        markers = new ArrayList<>();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < myRoutes.size(); i++) {

            LatLng actualPosition = new LatLng(myRoutes.get(i).getInitalLat(), myRoutes.get(i).getInitalLon());

            markers.add(mMap.addMarker(new MarkerOptions()
                    .position(actualPosition)
                    .title(myRoutes.get(i).getName())
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_marker_green)))));


            builder.include(actualPosition);

        }

        // Example: with three routes the camera fits their bounding box with 200 px padding; with
        // one it centres on that route at zoom 15; with none the camera stays put, and the check
        // also avoids building an empty LatLngBounds, which throws IllegalStateException.
        if (myRoutes.size() > 0) {

            LatLngBounds bound = builder.build();

            if (markers.size() > 1) {

                int padding = 200; // offset from edges of the map in pixels
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, padding));

            } else if (markers.size() == 1) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15));
            }

        }

    }

    /**
     * Fetches master data for "GetCatProLev" using the credentials and device language; a reply
     * with result code 1 stores it in masterData and then calls getRoutes. A failure or any other
     * result code ends the chain, so no routes are loaded on this path.
     */
    public void invokeWSMasterData(String method) {

        String result = null;

        try {

            setProgressBar(true);

            if (method.matches("GetCatProLev")){
                Log.i("INFO", "SI ES GetCatProLev");

                String language = Locale.getDefault().getLanguage();

                result = wS.createMasterDataURL(method, userPrf, passwordPrf, imeiPrf,language);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout in milliseconds, i.e. 50 seconds, half that of the route requests.
            client.setTimeout(50000);
            client.get(this,result,new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Log.i("INFO", "invokeWSMasterData onSuccess " + response);
                        int result = 0;

                        setProgressBar(false);

                        result = wS.getResult(response);

                        if (result==1) {
                            masterData = wS.getMasterDataResponse(response);

                            getRoutes();

                        }



                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.e("INFO", " invokeWSMasterData onFailure");
                    setProgressBar(false);
                }
            });

        } catch (Exception e) {
            Log.e("INFO", "Catch2 " + e.toString());
        }

    }

    /**
     * Stores metrics.widthPixels, a pixel count, into the width_dp field; the local of the same
     * name shadows the field, which is why the assignment uses this.
     */
    private void getWidth_dp() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height_dp = metrics.heightPixels;
        int width_dp = metrics.widthPixels;
        this.width_dp = width_dp;

    }


    /**
     * Searches myRoutes for a name equal to the marker title, so when names repeat the first
     * matching route wins. Returning false lets the map also run its default marker handling,
     * moving the camera to the marker and showing its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        for (int i = 0; i < myRoutes.size(); i++) {

            if (myRoutes.get(i).getName().equals(marker.getTitle())) {
                rvRoutesHoritzontal.getLayoutManager().scrollToPosition(i);
                break;
            }

        }

        return false;
    }
}
