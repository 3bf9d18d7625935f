/*
 * Lets the user pick a from/to day range, checks it, and fetches the available events for that
 * range from a web service, then opens CursesActivity with the results. The button handler in
 * onCreate validates the two DatePickers, builds the range strings with readDateTimeFrom and
 * readDateTimeTo, and passes them to invokeWS. invokeWS sends an asynchronous GET and, on a
 * success code, stores the parsed list and calls printListView. The fields startTime, endTime and
 * listReceived carry the data between these steps. onStart and onStop keep the shared GlobalVars
 * activity counter in step with this screen's visibility.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SelectDateCurses extends AppCompatActivity {


    private DatePicker dtpFrom;
    private Button btnViewEvents;
    private DatePicker dtpTo;
    /**
     * Scratch fields that both the click handler and the two read methods overwrite with the last
     * picker read, so they hold no lasting state.
     */
    private int year;
    private int month;
    private int day;
    /**
     * The range strings sent in the request; they are kept so printListView can forward the same
     * range to the next screen.
     */
    private String startTime;
    private String endTime;
    String userPrf, passwordPrf, imeiPrf;
    WebService wS = new WebService();
    int responseListEvents = 0;
    /**
     * Replaced by the parsed result when the service answers with code 1; printListView reads it
     * from here.
     */
    List<EventCursa> listReceived = new ArrayList<EventCursa>();
    int IdEvent, IdEventPos;
    List<String> valuesFiltre = new ArrayList<>();
    Spinner SpinnerFiltro;
    String Event;
    Device dev;
    ListView liViEvents;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_curses);

        dtpFrom = (DatePicker) findViewById(R.id.datePickerFrom);
        dtpTo = (DatePicker) findViewById(R.id.datePickerTo);

        btnViewEvents = (Button) findViewById(R.id.btnView);
        SpinnerFiltro = (Spinner) findViewById(R.id.spinnerFiltre);



        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        try {
            // The device comes from the local user database by user name; any exception there
            // falls back to the device held in GlobalVars.
            dev = usdbh.ReturnDevice(db, userPrf);

        } catch (Exception e) {
            dev = GlobalVars.getdev();

        } finally {
            usdbh.close();
        }
        imeiPrf = GlobalVars.getImeiDB();
        liViEvents = (ListView) findViewById(R.id.list_events);


        btnViewEvents.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Calendar PickDateTo;
                Log.i("INFO", "onClick");
                // Calendar.getInstance carries the current time of day, and set(year, month, day)
                // changes only the date, so both picked dates keep the click time.
                Calendar PickDateFrom = Calendar.getInstance();

                year = dtpFrom.getYear();
                month = dtpFrom.getMonth();
                day = dtpFrom.getDayOfMonth();
                PickDateFrom.set(year, month, day);
                PickDateTo = Calendar.getInstance();
                year = dtpTo.getYear();
                month = dtpTo.getMonth();
                day = dtpTo.getDayOfMonth();
                PickDateTo.set(year, month, day);
                // Created after both picked dates with the same time of day, so picking today
                // gives a Calendar a few milliseconds earlier than this one and is not rejected as
                // a future day.
                final Calendar todayDate = Calendar.getInstance();

                // A future date in either picker is checked first, so it shows the future-day
                // message even if the order of the two dates is also wrong.
                if (PickDateTo.after(todayDate) || PickDateFrom.after(todayDate)) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(SelectDateCurses.this);
                    alt_bld.setTitle(R.string.Error);
                    alt_bld.setMessage(R.string.futurDay);
                    alt_bld.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                } else if (PickDateTo.before(PickDateFrom)) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(SelectDateCurses.this);
                    alt_bld.setTitle(R.string.Error);
                    alt_bld.setMessage(R.string.controlDate);
                    alt_bld.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                } else {

                    // Only a range that passed both checks reaches the web service. The argument
                    // order user, password, imei, start, end must match the indexes invokeWS
                    // reads.
                    startTime = readDateTimeFrom();
                    endTime = readDateTimeTo();
                    String dataNow = startTime;
                    String[] CallPrf = {userPrf, passwordPrf, imeiPrf, startTime, endTime};

                    invokeWS("GetAvailableEvents", CallPrf);


                }
            }
        });
    }

    /**
     * It just concatenates date parameters as String and returns formatted date String
     *
     */
    private String readDateTimeFrom() {

        // DatePicker months count from zero, so month + 1 is written. For example, index 2 with
        // day 5 becomes "03" and "05".
        year = dtpFrom.getYear();
        month = dtpFrom.getMonth();
        day = dtpFrom.getDayOfMonth();

        String strMonth = String.format("%02d", month+1);
        String strDay = String.format("%02d", day );

        Util.encodeDateTime(String.valueOf(year), strMonth, strDay, "00", "00", "00");

        // Gives a fourteen-digit year-month-day-hour-minute-second string that starts at midnight
        // of the From day.
        return String.valueOf(year) + strMonth + strDay + "000000";
    }

    /**
     * It just concatenates date parameters as String and returns formatted date String
     *
     */
    private String readDateTimeTo() {

        year = dtpTo.getYear();
        month = dtpTo.getMonth();
        day = dtpTo.getDayOfMonth();
        String strMonth = String.format("%02d", month+1);
        String strDay = String.format("%02d", day );


        // Ends at 23:59:59, so events from the whole To day are inside the range.
        return String.valueOf(year) + strMonth + strDay + "235959";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_events_period, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent iMapView;

        switch (item.getItemId()) {
            case R.id.action_settings:
                iMapView = new Intent(this, SettingsActivity.class);
                startActivity(iMapView);
                break;

            case R.id.action_events:
                // Devices with communication type 2 or 3 open HistoricalActivtiy; all others open
                // EventsTableActivity. Both get the events flag set to true.
                if (GlobalVars.getdev().getcomType()==2 || GlobalVars.getdev().getcomType()==3) {
                    iMapView = new Intent(this, HistoricalActivtiy.class);
                    iMapView.putExtra("events", true);
                }else{
                    iMapView = new Intent(this, EventsTableActivity.class);
                    iMapView.putExtra("events", true);}

                startActivity(iMapView);
                break;

            // The GlobalVars Concox flag picks which device table screen opens.
            case R.id.action_device:
                if (GlobalVars.getConcox()){
                    iMapView = new Intent(this, DeviceTableActivityConcox.class);
                }else {
                    iMapView = new Intent(this, DeviceTableActivity.class);
                }
                startActivity(iMapView);
                break;

            case R.id.action_map:
                iMapView = new Intent(this, RouteMapActivity.class);
                startActivity(iMapView);
                break;
        }
        // Returns true for every item, including ones not matched by the switch.
        return true;
    }

    /**
     * parmCurs must hold at least five values in the order user, password, imei, start, end. The
     * first value is logged before the method name is checked.
     */
    public void invokeWS(String metode, String... parmCurs) {
        Log.i("INFO", "dins invokeWS" + parmCurs[0]);
        String SOAPaction = null;
        // Only GetAvailableEvents builds a request URL
        if (metode.matches("GetAvailableEvents")) {
            // The method name goes into the URL builder as the fourth argument, between the
            // credentials and the time range.
            SOAPaction = wS.creategetEventCursesURL(parmCurs[0], parmCurs[1], parmCurs[2], metode, parmCurs[3], parmCurs[4]);
            Log.i("INFO", "url created for " + metode);

        }
        AsyncHttpClient client = new AsyncHttpClient();

        // The request runs asynchronously; these callbacks run later, after onClick has already
        // returned.
        client.get(SOAPaction, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO", "onSuccess");
                // The service answer is reduced to a status code. Only 1 counts as success; every
                // other value is treated as an error.
                responseListEvents = wS.getResponseListEvents(responseString);
                if (responseListEvents == 1) {

                    listReceived = wS.getEventsCurses(responseString);
                  printListView();

                } else { // login incorrecte
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListEvents);
                    // The status code is turned into a string resource id, so the dialog shows a
                    // message matching the service's error code.
                    int iError = wS.getErrorMessage(responseListEvents);
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(SelectDateCurses.this);
                    alt_bld.setTitle(R.string.Error);
                    alt_bld.setMessage(iError); // error de retorn acces a WS
                    alt_bld.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Network or HTTP failures show a fixed no-connection message and leave
                // listReceived unchanged.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    //Funció que mostra a la classe AlertDialog les diferents opcions de missatges
    public void showAlert(int titol, int missatge) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(titol);
        alt_bld.setMessage(missatge);
        // Not cancelable, so the user must press OK to close this dialog, unlike the dialogs built
        // inline above.
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alt_bld.create();
        alert.show();

    }

    public void printListView() {
        Log.i("INFO", "printListView");
        // The list and the range travel together inside one Bundle stored under the extra key
        // "extra", not as separate Intent extras.
        Bundle args = new Bundle();
        Intent iViewCurses;

            iViewCurses = new Intent(this, CursesActivity.class);
            // The events flag is false here, while the menu routes above pass true.
            iViewCurses.putExtra("events", false);
        // The cast requires the parsed list to be Serializable so it can be placed in the Bundle.
        args.putSerializable("listEvents", (Serializable) listReceived);
        args.putString("startTime", startTime);
        args.putString("endTime", endTime);
        iViewCurses.putExtra("extra", args);
        startActivity(iViewCurses);
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart SelectEventsPeriodActivity");
        super.onRestart();
        // onRestart runs before onStart, so this activity's own increment is not yet counted. Zero
        // here means no other started screen is counted.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    }

    @Override
    protected void onStop(){
        Log.i("INFO", "onStop SelectEventsPeriodActivity");
        super.onStop();
        // Every onStop undoes the increment made in onStart, so the shared counter tracks how many
        // counted screens are currently started.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);

    }

    @Override
    protected void onStart(){
        Log.i("INFO", "onStart SelectEventsPeriodActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }


}
