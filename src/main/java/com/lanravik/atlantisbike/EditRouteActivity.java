/*
 * Shows one route, received in the starting intent, as a map track and an editable form, and sends
 * edits or a navigation start to a web service. onCreate asks for the map and starts a request
 * chain. The master-data request fills the category, profile and difficulty spinners and then
 * calls GetNavigateImport. The first successful GetNavigateImport response fills the form. The
 * form waits until then because spinner positions index into the lists that came with the master
 * data. The start button calls GetNavigateImport again with navRequested set; that response checks
 * the monthly quota, calls NavigateRoute, and then opens RouteMapActivity with the route passed
 * through GlobalVars.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The click listeners and the HTTP response handlers share the fields below, so the order in which
 * responses arrive decides what the form shows.
 */
public class EditRouteActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Copied from GlobalVars in onCreate and sent with every request, in the URLs or in the JSON
     * body.
     */
    private String userPrf = "", imeiPrf = "";
    private String passwordPrf;

    private ProgressBar progressBar;
    private Button btnEditRoute, btnEnableEdit, btnDiasableEdit, btnStartNav,btnLink;
    private TextView tvDate;
    private Spinner spinnerCategoy, spinnerDifficulty, spinnerProfile,
            spinnerVisibility, spinnerLink;
    private EditText etRouteName, etDescription, etAuthor;
    private RadioButton rbCircularYes, rbCircularNo, rbPreferredYes, rbPreferredNo;
    private RatingBar ratingBar;
    private RadioGroup radioGroupCircular, radioGroupFavorite;

    /**
     * Set once in onCreate from the intent. Map drawing, form filling, JSON building and
     * navigation all read it afterwards.
     */
    Route routeData = null;
    WebService wS = new WebService();
    /**
     * Stays an empty instance until the master-data response replaces it. Spinner positions map
     * straight to indexes in its lists, so the spinner adapters and later id lookups must both use
     * this same instance.
     */
    private RouteMasterData masterData = new RouteMasterData();
    private GoogleMap mMap;

    /**
     * True selects the normal map type in onMapReady; false selects the hybrid type.
     */
    Boolean streetView = true;
    Boolean mapLoaded = true;
    /**
     * Replaced by each successful GetNavigateImport response. Its profile id decides whether the
     * link controls are shown, and its used and allowed counts decide the navigation quota.
     */
    private NavigationImportCount navigationCount = new NavigationImportCount();
    Boolean isRouteAdmin = false;
    /**
     * True until the first successful GetNavigateImport response fills the form. Later responses,
     * such as those triggered by the start button, leave the form alone, so they don't overwrite
     * what the user typed.
     */
    Boolean pvez = true;
    /**
     * Set only by the start-navigation button and cleared when the next navigation-import response
     * or failure arrives. It separates a user's request from the automatic call made after master
     * data loads.
     */
    Boolean navRequested = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_route);
        // The intent must carry a bundle under "extra" holding a Serializable Route under "route".
        // Without it, getBundleExtra returns null and onCreate fails here.
        routeData = (Route) getIntent().getBundleExtra("extra").getSerializable("route");
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();
        // Runs before the map exists and needs routeData and its positions list to be non-null.
        logRotutePositions();

        // The map arrives later through onMapReady, which in turn waits for the map-loaded
        // callback before drawing.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Must run before any listener below touches a view field. btnLink is looked up separately
        // a few lines down.
        initViews();
        btnEditRoute.setText(R.string.editRoute);
        // Starts the request chain that ends with the form being filled. Spinner selection is
        // impossible until their adapters exist.
        invokeWSMasterData("GetCatProLev");

        btnEditRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editRoute();
            }
        });
        // Editing hides the start-navigation button as INVISIBLE, which keeps its layout space,
        // and swaps in the disable button.
        btnEnableEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFieldsEnabled(true);
                btnEnableEdit.setVisibility(View.GONE);
                btnStartNav.setVisibility(View.INVISIBLE);
                btnDiasableEdit.setVisibility(View.VISIBLE);
            }
        });
        // Leaving edit mode restores the buttons. It does not reload the form, so unsaved changes
        // stay on screen.
        btnDiasableEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFieldsEnabled(false);
                btnEnableEdit.setVisibility(View.VISIBLE);
                btnStartNav.setVisibility(View.VISIBLE);
                btnDiasableEdit.setVisibility(View.GONE);
            }
        });
        // The flag must be set before the call so that the response handler, not the form-fill
        // path, acts on it.
        btnStartNav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                navRequested = true;
                invokeWSGetNavigationImport("GetNavigateImport", routeData);
            }
        });
        btnLink = findViewById(R.id.btnLink);
        // The button's label is the route's extra link, set in setEditRouteForm. A tap tries to
        // open the link field's text in a browser.
        btnLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etAuthor = (EditText) findViewById(R.id.etAuthor);
                try {
                    // Uri.parse accepts almost any text, so failure usually comes from
                    // startActivity when no activity handles the intent, for example for text
                    // without a scheme. That failure falls into the catch below.
                    Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(etAuthor.getText().toString()));
                    startActivity(openBrowser);
                }
                catch (Exception e) {
                    // Not openable as a link: copy the text to the clipboard instead
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip uses the field text as both its label and its content.
                    clipboard.setPrimaryClip(ClipData.newPlainText(etAuthor.getText().toString(), etAuthor.getText().toString()));
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.copied),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Drawing is deferred to the loaded callback because newLatLngBounds without a width and
        // height needs the map to have been laid out. Before that, moving the camera this way
        // throws.
        mMap = map;
        if (streetView) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }else {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        mMap.setOnMapLoadedCallback( new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                Log.i("STATEATLANTIS", "loadRoute");
                // Redraws from scratch each time it is called. Any failure is logged inside
                // showRuteMap.
                showRuteMap();
            }
        });
    }

    /**
     * Enabling a RadioGroup does not change its children, so each radio button is also set one by
     * one. Edit mode shows the link text field and scheme spinner; view mode shows the link button
     * instead.
     */
    private void setFieldsEnabled(Boolean bool) {
        etRouteName.setEnabled(bool);
        etDescription.setEnabled(bool);
        ratingBar.setEnabled(bool);
        etRouteName.setEnabled(bool);
        spinnerCategoy.setEnabled(bool);
        spinnerVisibility.setEnabled(bool);
        spinnerProfile.setEnabled(bool);
        spinnerDifficulty.setEnabled(bool);
        btnEditRoute.setEnabled(bool);
        radioGroupCircular.setEnabled(bool);
        radioGroupFavorite.setEnabled(bool);
        rbCircularYes.setEnabled(bool);
        rbCircularNo.setEnabled(bool);
        rbPreferredYes.setEnabled(bool);
        rbPreferredNo.setEnabled(bool);
        etAuthor.setEnabled(bool);
        spinnerLink.setEnabled(bool);
        if (bool){
            etAuthor.setVisibility(View.VISIBLE);
            btnLink.setVisibility(View.INVISIBLE);
            spinnerLink.setVisibility(View.VISIBLE);
        }
        else {
            btnLink.setVisibility(View.VISIBLE);
            etAuthor.setVisibility(View.INVISIBLE);
            spinnerLink.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts a green marker on the first position and a red one on the last, joins all positions
     * with a green polyline, and fits the camera to them. An empty positions list draws nothing. A
     * null list or a missing map ends in the catch and is only logged.
     */
    private void showRuteMap(){
        try {
            Log.i("INFO", "showRuteMap");
            // Clearing first keeps repeated load callbacks from stacking markers and lines.
            mMap.clear();
            if (routeData.getPositions().size()>0){
                Events daEvent = routeData.getPositions().get(0);
                Events haEvent = routeData.getPositions().get(routeData.getPositions().size()-1);


                LatLng startLatLng = new LatLng(daEvent.latitude, daEvent.longitude);
                LatLng finishLatLng = new LatLng(haEvent.latitude, haEvent.longitude);

                Marker startMarker = mMap.addMarker(new MarkerOptions()
                        .position(startLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_marker_green))));
                Marker finishkMarker = mMap.addMarker(new MarkerOptions()
                        .position(finishLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_marker_red))));

                LatLngBounds.Builder b = new LatLngBounds.Builder();
                b.include(startMarker.getPosition());
                b.include(finishkMarker.getPosition());
                final LatLngBounds bounds = b.build();
                CameraUpdateFactory.newLatLngBounds(bounds, 150);

                // RUTE POLYLINE
                PolylineOptions polylineOptions2 = new PolylineOptions();
                polylineOptions2.color(Color.rgb(0, 153, 1));
                // This builder covers every position, not only the two ends, so a track that loops
                // away from a nearby start and finish still fits on screen. A single position
                // gives bounds that collapse to that one point.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i<routeData.getPositions().size();i++){
                    LatLng ll = new LatLng(routeData.getPositions().get(i).latitude, routeData.getPositions().get(i).longitude);
                    builder.include(ll);
                    polylineOptions2.add(ll);
                }
                mMap.addPolyline(polylineOptions2);
                final LatLngBounds lastbounds = builder.build();
                // 80 px of padding keeps the end markers away from the map edges.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(lastbounds, 80));
            }
        } catch (Exception e) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + e.toString());
        }
    }

    //EDIT ROUTE
    private void editRoute() {
        // validateForm returns the literal "ok" or a localized error message, so only an exact
        // "ok" proceeds.
        String error = validateForm();
        if (error.equals("ok")) {
            // Null means building the JSON threw. For example, a spinner with no selection gives
            // position -1, and the list lookup fails.
            JSONObject json = getUpdateRouteJSON();
            if (json != null) invokeWSUpdateRoute("UpdateRoute", json);
            else showToast("Error ");
        } else {
            showToast(error);
        }
    }

    /**
     * Builds {"Username","Password","Route":{...}}. The route object mixes form values with the
     * route's original id and dates, and always sends zero for the three time fields.
     */
    private JSONObject getUpdateRouteJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Username", userPrf);
            json.put("Password", passwordPrf );
            JSONObject routeJSON = new JSONObject();
            routeJSON.put("IdRoute", routeData.getIdRoute());
            // The Editable is stored as is. JSONObject serializes unknown objects through
            // toString, so the body carries the typed text.
            routeJSON.put("NameRoute", etRouteName.getText());
            routeJSON.put("Description", etDescription.getText());
            String link = String.valueOf(etAuthor.getText());
            if (link.contains("http://") || link.contains("https://")){
                routeJSON.put("ExtraLink", etAuthor.getText());
            }
            else{
                routeJSON.put("ExtraLink", link.isEmpty() ? "" : spinnerLink.getSelectedItem().toString() + etAuthor.getText());
            }


            routeJSON.put("Imei", imeiPrf);
            // Both dates are sent in the compact format. A date that fails to parse is sent as "".
            routeJSON.put("DateRoute", getRouteDateFormatted(routeData.getDate()));
            routeJSON.put("DatePublication", getRouteDateFormatted(routeData.getPublicationDate()));
            routeJSON.put("IdCategory", getSpinnerSelectedId(masterData.getCategoryValues(), spinnerCategoy));
            routeJSON.put("IdProfile",getSpinnerSelectedId(masterData.getProfileValues(), spinnerProfile));
            routeJSON.put("IdLevel", getSpinnerSelectedId(masterData.getDifficultyValues(), spinnerDifficulty));
            routeJSON.put("TypeVisibility", getSpinnerVisibility());
            routeJSON.put("Rating", ratingBar.getRating());
            // Sends 1 only when the "yes" button is checked. A group with nothing checked also
            // sends 0.
            routeJSON.put("CircularRoute", getRadioButtonCheckedId(rbCircularYes ));
            routeJSON.put("PreferredRoute", getRadioButtonCheckedId(rbPreferredYes));
            routeJSON.put( "TotalTime", 0 );
            routeJSON.put( "TimeCirc", 0 );
            routeJSON.put( "TimeStop", 0 );

            json.put("Route",routeJSON);
        } catch (Exception e) {
            Log.w("INFO", "Catch getUpdateRouteJSON() " + e.toString());
            return null;
        }
        return json;
    }

    /**
     * Turns a spinner position into the server id at the same index of the given list. This works
     * only because the adapter was built from that list in the same order. Position -1 throws and
     * is caught by getUpdateRouteJSON.
     */
    private int getSpinnerSelectedId(List<MasterDataValue> values, Spinner spinner) {
        int selectedId = 0;
        int pos = spinner.getSelectedItemPosition();
        selectedId = values.get(pos).getId();
        return selectedId;
    }

    /**
     * Reads "dd/MM/yyyy HH:mm:ss" and writes yyyyMMdd followed by six zeros, so the time of day is
     * dropped. Null or mismatched input throws inside the try and returns "".
     */
    private String getRouteDateFormatted(String string) {
        String finalDate = "";
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            finalDate = sdf1.format(sdf2.parse(string));
            // Appended only after a successful parse, so a failure returns "" rather than just the
            // zeros.
            finalDate = finalDate + "000000";
        } catch (Exception e) {
            Log.e("INFO", "Catch getRouteDateFormatted "+ e.toString());
        }
        return finalDate;
    }

    /**
     * Position 0 (friends) becomes 1 and position 1 (public) becomes 2. setEditRouteForm applies
     * the reverse mapping by subtracting 1.
     */
    private int getSpinnerVisibility() {
        int spinnerPos = spinnerVisibility.getSelectedItemPosition();
        return spinnerPos + 1;
    }

    private int getRadioButtonCheckedId(RadioButton rb) {
        int isChecked = 0;
        if (rb.isChecked()) {
            isChecked = 1;
        }
        return isChecked;
    }

    /**
     * Sends the JSON body as an HTTP PUT with a 50-second timeout. If getResult3 reports 1, it
     * sets GlobalVars.routeUpdated and leaves the screen. Any other result, or a transport
     * failure, shows an error toast, and the progress bar is hidden in both cases.
     */
    public void invokeWSUpdateRoute(String wsMethod, JSONObject json) {
        try {
            setProgressBar(true);
            String webserviceUrl = null;
            StringEntity stringEntity = null;
            try {
				// If the entity can't be built it stays null and the request is still sent.
				stringEntity = new StringEntity(json.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A URL is built only for the exact name UpdateRoute; any other name leaves it null.
            // The name has no regex metacharacters, so matches acts as plain equality here.
            if (wsMethod.matches("UpdateRoute")) {
                Log.i("INFO", "SI ES UpdateRoute");
                webserviceUrl = wS.createGenericURL(wsMethod);
                Log.i("INFO", webserviceUrl);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(this, webserviceUrl, stringEntity, "application/json",new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String string) {
				    try {
				        Log.i("INFO", "invokeWSUpdateRoute onSuccess " + string);
				        // Hidden before parsing, so a parse exception below doesn't leave the
				        // spinner showing.
				        setProgressBar(false);
				        int result = wS.getResult3(string);
				        if (result == 1 ) {
				            // The flag is set before onBackPressed closes this screen, so it is
				            // already set when the previous screen resumes.
				            GlobalVars.routeUpdated = true;
				            onBackPressed();
                        } else
                        {
                            showToast("Error " );
                        }
				    } catch (Exception e) {
				        Log.e("INFO", "Catch UpdateRoute " + e.toString());
                    }

				}
                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    Log.e("INFO", " invokeWSUpdateRoute onFailure");
                    setProgressBar(false);
                    showToast("Error ");
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 UpdateRoute" + e.toString());
        }
    }

    //INIT

    private void setEditRouteForm() {
        // Must run after setSpinners, because setSelection positions refer to the adapters built
        // from masterData. The chain guarantees this: the form fill is reached only from the
        // navigation response, which is requested after master data succeeds.
        if (routeData != null) {
            TextView tvAuthor = (TextView) findViewById(R.id.tvAuthor);
            // Profile id 5 shows the link button and author label. Any other id hides the button,
            // the link field and the label.
            if (navigationCount.getProfileId() == 5 ){
                btnLink.setVisibility(View.VISIBLE);
                tvAuthor.setVisibility(View.VISIBLE);
            }
            else {
                btnLink.setVisibility(View.INVISIBLE);
                etAuthor.setVisibility(View.INVISIBLE);
                tvAuthor.setVisibility(View.INVISIBLE);
            }
            // Both controls get the link, so view mode shows it on the button and edit mode shows
            // it in the field.
            btnLink.setText(routeData.getExtraLink());
            etAuthor.setText(routeData.getExtraLink());

            etRouteName.setText(routeData.getName());
            etDescription.setText(routeData.getDescription() );
            tvDate.setText(routeData.getDate() );
            ratingBar.setRating(routeData.getRating());
            // An id missing from the list falls back to position 0, the first item.
            int pos = getSpinnerPosition(routeData.getIdCategory(), masterData.getCategoryValues());
            spinnerCategoy.setSelection(pos);
            pos = getSpinnerPosition(routeData.getIdProfile(), masterData.getProfileValues());
            spinnerProfile.setSelection(pos);
            pos = getSpinnerPosition(routeData.getIdDifficulty(), masterData.getDifficultyValues());
            spinnerDifficulty.setSelection(pos);
            // Type 1 selects position 0 and type 2 selects position 1. Zero or a negative value
            // keeps the spinner's current selection.
            if (routeData.getVisibilityType() > 0) {
                spinnerVisibility.setSelection(routeData.getVisibilityType() -1 );
            }
            // Any nonzero value counts as yes; the same holds for the preferred flag below.
            if (routeData.getCircularRoute() == 0) {
                rbCircularNo.setChecked(true);
            } else {
                rbCircularYes.setChecked(true);
            }
            if (routeData.getPreferredRoute() == 0) {
                rbPreferredNo.setChecked(true);
            } else {
                rbPreferredYes.setChecked(true);
            }
        }
    }

    /**
     * Linear search that returns the first index whose id matches. It returns 0 when nothing
     * matches or the list is empty, which is the same as a match at index 0.
     */
    private int getSpinnerPosition(int idValue, List<MasterDataValue> values) {
        int position = 0;
        for (int x = 0; x < values.size(); x++) {
            if (idValue == values.get(x).getId()) {
                position = x ;
                break;
            }
        }
        return position;
    }

    /**
     * Posting to the UI thread lets response handlers and catch blocks call this from any thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditRouteActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnEditRoute = (Button) findViewById(R.id.btnSubmit);
        tvDate = (TextView) findViewById(R.id.etDate);
        spinnerCategoy = (Spinner) findViewById(R.id.spinnerCategory);
        spinnerDifficulty = (Spinner) findViewById(R.id.spinnerDifficulty);
        spinnerProfile = (Spinner) findViewById(R.id.spinnerProfile);
        spinnerVisibility = (Spinner) findViewById(R.id.spinnerVisibility);
        etRouteName = (EditText) findViewById(R.id.etName);
        etDescription =(EditText) findViewById(R.id.etDescription);
        etAuthor =(EditText) findViewById(R.id.etAuthor);
        rbCircularYes = (RadioButton) findViewById(R.id.rbCircularYes);
        rbCircularNo = (RadioButton) findViewById(R.id.rbCircularNo);
        rbPreferredYes = (RadioButton) findViewById(R.id.rbPreferredYes);
        rbPreferredNo = (RadioButton) findViewById(R.id.rbPreferredNo);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        radioGroupCircular = (RadioGroup) findViewById(R.id.radioGroupCircular);
        radioGroupFavorite = (RadioGroup) findViewById(R.id.radioGroupFavorite);
        btnEnableEdit = (Button) findViewById(R.id.btnEnableEdit);
        btnDiasableEdit = (Button) findViewById(R.id.btnDisableEdit);
        btnStartNav = findViewById(R.id.btnStartNav);
        spinnerLink = (Spinner) findViewById(R.id.spinnerLink);

    }

    /**
     * Sends a GET with the credentials and the device language to fetch category, profile and
     * level lists. On result 1 it replaces masterData, builds the spinners and requests the
     * navigation import that fills the form. Any other result or a failure only hides the progress
     * bar, so the form stays unfilled.
     */
    public void invokeWSMasterData(String wsMethod) {
        String webserviceUrl = null;
        try {
            setProgressBar(true);
            if (wsMethod.matches("GetCatProLev")) {
                Log.i("INFO", "SI ES GetCatProLev");
                // Locale.getLanguage gives the ISO 639 language code, such as "en".
                String language = Locale.getDefault().getLanguage();
                webserviceUrl = wS.createMasterDataURL(wsMethod, userPrf, passwordPrf, imeiPrf, language);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, webserviceUrl, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {
                    try {
                        Log.i("INFO", "invokeWSMasterData onSuccess " + string);
                        setProgressBar(false);
                        int result = wS.getResult(string);
                        if (result == 1 ) {
                            // Replaced before setSpinners runs, so the adapters and later id
                            // lookups come from the same lists.
                            masterData = wS.getMasterDataResponse(string);
                            setSpinners();
                            invokeWSGetNavigationImport("GetNavigateImport", routeData);
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 "+ e.toString());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    Log.e("INFO", " invokeWSMasterData onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 "+ e.toString());
        }
    }

    /**
     * Each request shows the bar and hides it on response. A chained request hides it and then
     * shows it again at once.
     */
    private void setProgressBar(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setSpinners() {
        setSpinnerCategory();
        setSpinnerProfile();
        setSpinnerDifficulty();
        setSpinnerVisibility();
        setSpinnerLink();
    }

    /**
     * Adds names in list order, so adapter position i corresponds to categoryValues.get(i).
     * getSpinnerSelectedId and getSpinnerPosition both depend on this. The profile and difficulty
     * spinners below follow the same rule.
     */
    private void setSpinnerCategory() {
        List< String > data = new ArrayList<String >();
        for (int i =0; i<masterData.categoryValues.size(); i++){
            data.add(masterData.categoryValues.get(i).getName());
        }
        ArrayAdapter< String > adapter =
                new ArrayAdapter<String>
                        (this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoy.setAdapter(adapter);
    }
    /**
     * Two fixed scheme prefixes. getUpdateRouteJSON puts the selected one in front of a link typed
     * without a scheme.
     */
    private void setSpinnerLink() {
        List< String > data = new ArrayList<String >();
        data.add("http://");
        data.add("https://");

        ArrayAdapter< String > adapter =
                new ArrayAdapter<String>
                        (this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerLink.setAdapter(adapter);
    }

    private void setSpinnerProfile() {
        List< String > data = new ArrayList<String >();
        for (int i =0; i<masterData.profileValues.size(); i++){
            data.add(masterData.profileValues.get(i).getName());
        }
        ArrayAdapter< String > adapter =
                new ArrayAdapter<String>
                        (this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerProfile.setAdapter(adapter);
    }

    private void setSpinnerDifficulty() {
        List< String > data = new ArrayList<String >();
        for (int i =0; i<masterData.difficultyValues.size(); i++){
            data.add(masterData.difficultyValues.get(i).getName());
        }
        ArrayAdapter< String > adapter =
                new ArrayAdapter<String>
                        (this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerDifficulty.setAdapter(adapter);
    }

    /**
     * The order, friends then public, matches the position-plus-one mapping in
     * getSpinnerVisibility. Any exception is swallowed and leaves the spinner without an adapter.
     */
    private void setSpinnerVisibility() {
        try {
            List<String> data = new ArrayList<String>();
            String privateVis = getString(R.string.friends);
            data.add(privateVis);
            String publicVis = getString(R.string.publicStr);
            data.add(publicVis);
            ArrayAdapter adapter = getVisibilityPublicEnabled(data);
            spinnerVisibility.setAdapter(adapter);
        } catch (Exception e) {   }
    }

    /**
     * An adapter variant where position 1 cannot be selected and is drawn gray in the drop-down;
     * every other row is black.
     */
    private ArrayAdapter<String> getVisibilityPublicDisabled(List<String> data) {
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 1) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View c, ViewGroup parent) {
                // The cast holds because simple_spinner_dropdown_item is a single CheckedTextView,
                // which is set as the drop-down resource below.
                View view = super.getDropDownView(position, c, parent);
                TextView tv = (TextView) view;
                if (position == 1) {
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
     * Plain adapter in which both visibility options can be selected.
     */
    private ArrayAdapter<String> getVisibilityPublicEnabled(List<String> data){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Returns the first missing-field message, or "ok". Only exactly empty text fails, so
     * whitespace alone passes.
     */
    private String validateForm() {
        if (etRouteName.getText().toString().equals("")) {
            String error = getString(R.string.routename_missing);
            return error;
        }
        if (etDescription.getText().toString().equals("")) {
            String error = getString(R.string.routedescription_missing);
            return error;
        }
        if (etDescription.getText().toString().equals("")) {
            String error = getString(R.string.routedescription_missing);
            return error;
        }
        return "ok";
    }

    /**
     * Sends a GET with the credentials to read the navigation quota and profile. On result 1 it
     * stores navigationCount, fills the form on the first success, and starts navigation if the
     * user asked for it and the quota allows. The route argument is captured by the handler for
     * that last step.
     */
    public void invokeWSGetNavigationImport (String wsMethod, Route route){
        String webserviceUrl = null;
        try {
            setProgressBar(true);
            if (wsMethod.matches("GetNavigateImport")) {
                Log.i("INFO", "SI ES GetNavigateImport");
                webserviceUrl = wS.createValidationURL(wsMethod,userPrf, passwordPrf, imeiPrf);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.get(this, webserviceUrl, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {
                    try {
                        Log.i("INFO", "invokeWSGetNavigationImport onSuccess " + string);
                        setProgressBar(false);
                        int result = wS.getResult(string);
                        if (result == 1 ) {
                            navigationCount = wS.getNavigationImportResponse(string);
                            // First successful call fills the form; a user request starts navigation
                            if (pvez) {
                                pvez = false;
                                setEditRouteForm();
                            }
                            if (navRequested) {
                                navRequested = false;
                                // The quota check runs on the count just received, not on an older
                                // copy.
                                if (checkNavigationCount()) invokeWSstartNavigation("NavigateRoute", route);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch1 "+ e.toString());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    Log.e("INFO", " invokeWSGetNavigationImport onFailure");
                    // Clearing the flag here means a later automatic call cannot start navigation
                    // left over from a failed request.
                    navRequested = false;
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 "+ e.toString());
        }
    }

    /**
     * Blocks when the used count has reached the allowed count, unless the allowed count is -1,
     * which skips the check. For example, allowed 10 and used 10 blocks with a message like
     * "<limit text> 10/<month text>.", while allowed -1 and used 50 passes.
     */
    private Boolean checkNavigationCount() {
        Boolean result = true;
        String message = "";
        if (navigationCount.getUsedNavigate() >= navigationCount.getCountNavigate() && (navigationCount.getCountNavigate() != -1) ){
            result = false;
            message = getString(R.string.limitNaviagtionReached) + " " + navigationCount.getCountNavigate() + "/" + getString(R.string.month) + ".";
        }
        if (!result) showLimitOvercome(message);
        return result;
    }

    /**
     * The OK button only closes the dialog; nothing else happens after the limit is reported.
     */
    private void showLimitOvercome(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditRouteActivity.this);
        alertDialog.setTitle(getString(R.string.limitReached));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.okButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        alertDialog.create().show();
    }

    //Iniciar navegacion de una ruta
    public void invokeWSstartNavigation(String wsMethod, Route route) {
        try {
            setProgressBar(true);
            String webserviceUrl = null;
            // As in the other invoke methods, any other name leaves the URL null.
            if (wsMethod.matches("NavigateRoute")) {
                Log.i("INFO", "SI ES NavigateRoute");
                webserviceUrl = wS.createStartNavigationURL(wsMethod, userPrf, passwordPrf, imeiPrf, String.valueOf(route.getIdRoute()), "1");
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.put(webserviceUrl, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {
                    try {
                        Log.i("INFO", "invokeWSstartNavigation onSuccess " + string);
                        setProgressBar(false);
                        int result = wS.getResult3(string);
                        if (result == 1 ) {
                            startRouteNavigation(route);
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSstartNavigation " + e.toString());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    Log.e("INFO", " invokeWSstartNavigation onFailure");
                    setProgressBar(false);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 invokeWSstartNavigation" + e.toString());
        }
    }

    /**
     * Hands the route to RouteMapActivity through GlobalVars rather than intent extras. It turns
     * route mode on and race mode off before starting the activity.
     */
    private void startRouteNavigation (Route route) {
        Intent intent = new Intent(this, RouteMapActivity.class);
        GlobalVars.routeNavigator = true;
        GlobalVars.raceNavigator = false;
        GlobalVars.routeNavigationsPostions = route.getPositions();
        startActivity(intent);

    }

    /**
     * Writes each position as "latitude,longitude  heading" at warning level, in track order.
     */
    private void logRotutePositions (){
        for (int i = 0; i <routeData.getPositions().size(); i++) {
            Log.w("INFO", routeData.getPositions().get(i).getLatitude()  + "," + routeData.getPositions().get(i).getLongitude() + "  " + routeData.getPositions().get(i).getHeading());
        }
    }
}
