/*
 * Lists the races and events available to the stored user and device between startTime and
 * endTime, showing them through CursasArrayAdapter. The list comes either from the launching
 * intent's "extra" bundle, together with its time window, or from a GetAvailableEvents web service
 * request made on resume while the list is still empty. Tapping an event the user is not
 * registered for opens a dialog that sends SubscribeToEvent with the user's text. Swiping a row
 * asks for confirmation and sends UnsubscribeToEvent. After either one succeeds, the list is
 * requested again with the same window. listReceived, the single adapter instance and the two time
 * strings are the state these steps share.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CursesActivity extends AppCompatActivity {

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    /**
     * Credentials and device id read from GlobalVars in onCreate; every request URL is built from
     * these fields.
     */
    private String userPrf;
    private String passwordPrf;
    private String imeiPrf;

    RecyclerView rvCursas;
    TableRow tr;
    CursasArrayAdapter cursasArrayAdapter;
    ImageButton ibtnSearch;
    ImageView imageView2;
    TextView tv_no;
    TextView tv_no2;
    TextView tv_no3;

    /**
     * Builds the request URLs and parses the text responses into status codes and event lists.
     */
    private WebService wS = new WebService();
    /**
     * Status code of the last event-list response; 1 means the request succeeded.
     */
    private int responseWS = 0;
    int responseChange;
    /**
     * Events currently shown. After updateData copies it into the adapter, its positions match the
     * adapter rows, which is what the swipe handler relies on.
     */
    List<EventCursa> listReceived = new ArrayList<EventCursa>();
    int color = 1;

    /**
     * Time window of the event query, in yyyyMMddHHmmss form, reused by every refresh after a
     * subscription change.
     */
    String startTime = "";
    String endTime = "";

    //*********************************************************************************************
    //   Events Execution
    //*********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_curses);

        sharedpreferences =  getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();

        ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
        rvCursas = (RecyclerView) findViewById(R.id.eventsList);

        imeiPrf = GlobalVars.getImeiDB();

        //get Actual System Date
        startTime = Util.getDateUTCNow("yyyyMMddHHmmss");
        // Both bounds start at the same instant and are kept only when the intent carries no
        // window.
        endTime = Util.getDateUTCNow("yyyyMMddHHmmss");

        try {
            // When the intent has no "extra" bundle, this returns null and the next line throws.
            // The empty catch then keeps the default window and skips mostraCurses, and onResume
            // fetches the list instead.
            Bundle bundleEvents = getIntent().getBundleExtra("extra");
            listReceived = (List<EventCursa>) bundleEvents.getSerializable("listEvents");
            startTime = bundleEvents.getString("startTime");
            endTime = bundleEvents.getString("endTime");

            mostraCurses();
        } catch (Exception e) {

        }

        // Opens the date selection screen with startActivity, so this screen does not wait for any
        // result from it.
        ibtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Search");
                Intent intent = new Intent(CursesActivity.this, SelectDateCurses.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Formats the current time in the device's default time zone; it is sent as the time of a
     * subscription request.
     */
    private String getCurrentDate(){
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String strDate = formatter.format(date);
        return strDate;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            case R.id.action_device:
                // The Concox flag picks which device table screen opens.
                if (GlobalVars.getConcox()){
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                }else{
                    startActivity(new Intent(this, DeviceTableActivity.class));
                }
                return true;
            case R.id.action_events:
                // Devices with comType 2 or 3 open HistoricalActivtiy and all others open
                // EventsTableActivity; both get the "events" extra set to true.
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)){
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events",true);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events",true);
                    startActivity(intent);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //*********************************************************************************************
    //   Events Comunication
    //*********************************************************************************************
    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    //********  Devices  ********
    public void invokeWS(String nomMetode, String... parameters) {
        // parameters must be user, password, device id, start time and end time in that order; the
        // first one is logged.
        Log.i("INFO", "dins invokeWS" + parameters[0]);

        String url = null;

        // Only GetAvailableEvents builds a URL; any other method name leaves url null.
        if (nomMetode.matches("GetAvailableEvents")) {
            // The method name goes between the device id and the two time bounds in the URL
            // builder's argument order.
            url = wS.creategetEventCursesURL(parameters[0], parameters[1], parameters[2], nomMetode,parameters[3],parameters[4]);
            Log.i("INFO", "url built for " + nomMetode);
        }
        AsyncHttpClient client = new AsyncHttpClient();

        //CONNEXIO AMB EL WS

        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");

                // The status code is parsed from the raw response text before any events are read
                // from it.
                responseWS = wS.getResponseListDevices(s);

                if (responseWS == 1){ //CORRECTE
                    listReceived = wS.getEventsCurses(s);
                    // A null event list leaves the screen as it was, without an error dialog.
                    if (listReceived != null) {
                        mostraCurses();
                    }

                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    // Non-success codes are mapped to a string resource id so the dialog can show
                    // a specific message.
                    int idTextError = wS.getErrorMessage(responseWS);
                    showAlert(R.string.Error, idTextError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                // Connection or HTTP failures always show the generic error100 message, whatever
                // the status code.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + statusCode + " s:" + s);
                // Error al servidor
                showAlert(R.string.Error, R.string.error100);

            }
        });

    }

    /**
     * Full-width, wrap-height layout params with 20 px margins on the left and right only.
     */
    private LinearLayout.LayoutParams getMarginsParams(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20,0,20,0);
        return params;
    }

    /**
     * The first call creates the adapter and configures the RecyclerView once. Later calls only
     * push the new list through updateData, so the divider decoration and swipe helper are not
     * attached a second time on each refresh. Any exception is swallowed and leaves the list
     * unchanged.
     */
    public void mostraCurses() {
        try{
            if (cursasArrayAdapter != null){
                cursasArrayAdapter.updateData(listReceived);
            }else{
            cursasArrayAdapter = new CursasArrayAdapter(this,listReceived,
                    new CursasArrayAdapter.OnItemClickListener(){
                @Override
                public void onItemClick(EventCursa event, int position) {
                    // Only events whose RegisterEvent is 0 react to a tap; registered events are
                    // left to the swipe-to-unsubscribe path.
                    if (event.RegisterEvent == 0 ){
                        showAlertSubscribe(event);
                    }
                }
            }
            );

            LinearLayoutManager horizontalLayoutManage = new LinearLayoutManager(CursesActivity.this);
            rvCursas.setLayoutManager(new LinearLayoutManager(this));

            rvCursas.addItemDecoration(
                    new DividerItemDecoration(rvCursas.getContext(), DividerItemDecoration.VERTICAL));
            rvCursas.setItemAnimator(new DefaultItemAnimator());

            rvCursas.setAdapter(cursasArrayAdapter);

            // Swiping a row does not remove it here; it only asks for confirmation, and the list
            // changes only after the server refresh.
            SwipeToDeleteCallback swipeHandler = new SwipeToDeleteCallback(this) {
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
                    try{
                        // The layout position indexes listReceived directly, which works because
                        // the adapter holds a copy of the same elements in the same order.
                        int mPos = viewHolder.getLayoutPosition();
                        EventCursa actualEvent = listReceived.get(mPos);

                        showAlertUnsubscribe(actualEvent);
                    }catch (Exception e){

                    }

                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
            itemTouchHelper.attachToRecyclerView(rvCursas);
            }

        }catch (Exception e){

        }

    }

    /**
     * Sends a subscription request for one event with the user's text and a timestamp. On success
     * it reloads the event list so the subscribed label updates.
     */
    public void invokeWSubscribe(String username, String pass, String numserie, int idEvent, String nomMetode, String timeText, String textRequest) {

        String url = null;
        try {
            if (nomMetode.matches("SubscribeToEvent")) {
                Log.i("INFO", "SubscribeToEvent");
                // The URL is built from the stored userPrf and passwordPrf fields.
                url = wS.createSuscribeEventURL(userPrf, passwordPrf, numserie, idEvent, nomMetode, timeText, textRequest);
                Log.i("INFO", "url built for " + nomMetode);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            // Sent as an HTTP PUT rather than a GET.
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    Log.i("INFO", "onSuccess " + s);

                    int responseChangeDeviceName = wS.getResponseChangeDeviceName(s);
                    // The response is parsed with the same status check used for other change
                    // requests; 1 means the subscription was accepted.
                    if (responseChangeDeviceName == 1) { //CORRECTE
                        showAlert( R.string.information,R.string.managedSuscribed);
                        // Refresh Events
                        if (isOnline()) {
                            // The refresh reuses the current window and runs only when a network
                            // is available.
                            String parameters[] = {userPrf, passwordPrf, imeiPrf,startTime,endTime};
                            invokeWS("GetAvailableEvents", parameters);
                        }
                    } else {
                        // Unlike unsubscribe, any non-success code here shows the fixed
                        // subscriptionError message.
                        Log.i("INFO", "Error");
                        Log.i("INFO", "responseWS:" + responseChangeDeviceName);
                        // Error en el objeto, i liste
                        showAlert(R.string.Error, R.string.subscriptionError);

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Log.i("INFO", "onFailure " + s);

                    // Error al servidor
                    showAlert(R.string.Error, R.string.Noconexion);
                }
            });

        }catch(Exception e){
            Log.i("INFO", "catch  invoke subsc " + e.toString());
        }
    }

    /**
     * Sends an unsubscribe request for one event and, on success, reloads the list with the
     * current window.
     */
    public void invokeWUnSubscribe(String username, String pass, String numserie, int idEvent, String nomMetode) {

        String url = null;
        try {
            if (nomMetode.matches("UnsubscribeToEvent")) {
                Log.i("INFO", "UnsubscribeToEvent");
                url = wS.createUnSuscribeEventURL(userPrf, passwordPrf, numserie, idEvent, nomMetode);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.put(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    Log.i("INFO", "onSuccess");
                    // Check response
                    int responseChangeDeviceName = wS.getResponseChangeDeviceName(s);
                    if (responseChangeDeviceName == 1) { //CORRECTE
                        // Success shows the same managedSuscribed message as a subscription.
                        showAlert( R.string.information,R.string.managedSuscribed);
                        // Refresh events
                        if (isOnline()) {
                            String parameters[] = {userPrf, passwordPrf, imeiPrf,startTime,endTime};
                            invokeWS("GetAvailableEvents", parameters);
                        }
                    } else {
                        Log.i("INFO", "Error");
                        Log.i("INFO", "responseWS:" + responseChangeDeviceName);
                        // Failure codes are mapped to a specific message, as the event-list
                        // request does.
                        int idTextError = wS.getErrorMessage(responseChangeDeviceName);
                        // Error en el objeto, i liste
                        showAlert(R.string.Error, idTextError);

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    // Error al servidor
                    showAlert(R.string.Error, R.string.Noconexion);
                }
            });

        }catch(Exception e){

        }
    }

    //********  Diàlegs  ********
    public void showAlert(int title, int idText) {
        // Title and message are string resource ids. The dialog is not cancelable, so only OK
        // closes it, and any exception while building it is ignored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(idText);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception e){

        }
    }
    /**
     * Variant for messages that are ready-made strings rather than resource ids.
     */
    public void showAlert(int title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Asks for a free-text request for the tapped event inside a vertical container that gives the
     * input field margins.
     */
    public void showAlertSubscribe(final EventCursa event){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are 50 px on each side and 5 px on top, so the input field does not touch
        // the dialog edges.
        lp.setMargins(50, 5, 50, 0);

        final EditText input = new EditText(this);
        container.addView(input, lp);
        alertDialog.setView(container);

        alertDialog.setMessage("\n" + getResources().getString(R.string.RequestEventText) + "\n\n" +
                event.getnameEvent());
        alertDialog.setTitle(R.string.alertDialog);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String textRequest = input.getText().toString();
                // An empty text sends nothing; the dialog still closes, and the user must tap the
                // event again.
                if (!textRequest.equals("")){
                    int idEvent = event.getidEvent();
                    String timeText = getCurrentDate();
                    invokeWSubscribe(userPrf, passwordPrf, imeiPrf, idEvent, "SubscribeToEvent", timeText, textRequest);
                    dialog.cancel();
                }
            }
        });
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
    /**
     * Confirmation for a swiped row; unlike subscribing, no text is needed.
     */
    private void showAlertUnsubscribe(final EventCursa eventCursa){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirmUnsubscribe));
        builder.setTitle(R.string.alertDialog);
        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                int idEvent = eventCursa.getidEvent();

                invokeWUnSubscribe(userPrf, passwordPrf, imeiPrf, idEvent, "UnsubscribeToEvent");
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                cursasArrayAdapter.notifyDataSetChanged();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO","onResume");
        // Fetches only when online and nothing is loaded, so returning to this screen with events
        // already shown does not trigger another request.
        if (isOnline()) {

            if (listReceived == null || listReceived.size() == 0){
                invokeWS("GetAvailableEvents", userPrf, passwordPrf, imeiPrf,startTime,endTime);
            }
        }

    }
}
