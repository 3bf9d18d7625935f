/*
 * Lets the user pick a date range and an event filter, checks the range, asks a web service for
 * the matching events of the current device, and opens a results screen with what comes back.
 * onCreate loads the credentials and the device, fills the spinner labels according to the device
 * type, and wires up the button and the spinner. The spinner position is turned into a numeric
 * event id by a switch whose order must mirror the label list. Pressing the button validates the
 * dates, builds whole-day boundaries and calls invokeWS. Its asynchronous callback either forwards
 * the list through printListView or shows an error dialog. onStart and onStop keep a shared
 * activity counter in GlobalVars up to date.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import java.util.StringTokenizer;

public class SelectEventsPeriodActivity extends AppCompatActivity{
    private DatePicker dtpFrom;
    private DatePicker dtpTo;
    /**
     * Scratch fields overwritten by the click handler and by both read methods, so they only hold
     * whichever picker was read last.
     */
    private int year;
    private int month;
    private int day;
    private Button btnViewEvents;
    private String startTime;
    private String endTime;
    WebService wS=new WebService();
    String userPrf;
    String passwordPrf;
    String imeiPrf;
    /**
     * Status code from the last web service reply; 1 means success, and any other value is turned
     * into an error message.
     */
    int responseListEvents=0;
    List<Events> listEvents;
    ListView liViEvents;
    SharedPreferences sharedpreferences;
    Device dev;
    Spinner SpinnerFiltro;
    /**
     * Event id sent as params[5]; as an int field it starts at 0, the same id as spinner position
     * 0, so a request made before any selection uses 0.
     */
    int IdEvent;
    /**
     * Last spinner position, read by StringEv or StringEvDes to set IdEvent.
     */
    int IdEventPos;
    String Event;
    /**
     * Spinner labels, appended once by LlenaArray or LlenaArrayDes and never cleared; index i here
     * must match case i in the matching switch.
     */
    List<String> valuesFiltre=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_events_period);
        listEvents = new ArrayList<>();

        dtpFrom = (DatePicker) findViewById(R.id.datePickerFrom);
        dtpTo = (DatePicker) findViewById(R.id.datePickerTo);
        btnViewEvents = (Button)findViewById(R.id.btnView);
        SpinnerFiltro=findViewById(R.id.spinnerFiltre);
        // A fresh helper on the same database name and version is opened again in LlenaArray and
        // LlenaArrayDes.
        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        SQLiteDatabase db = usdbh.getWritableDatabase();
        userPrf=GlobalVars.getUserDB();
        passwordPrf=GlobalVars.getPassDB();
        // If ReturnDevice throws, the device held in GlobalVars is used instead, so dev comes from
        // one of these two sources before OmpleSpinner reads dev.deviceTypeId.
        try{
            dev=usdbh.ReturnDevice(db,userPrf);
        }
        catch(Exception e){
            dev=GlobalVars.getdev();
        }
        usdbh.close();
        imeiPrf=GlobalVars.getImeiDB();
        liViEvents=findViewById(R.id.list_events);
        btnViewEvents.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Log.i("INFO","onClick");
                // Calendar.getInstance keeps the current time of day and set(year, month, day)
                // only changes the date, so the picked dates carry the time at which they were
                // created.
                Calendar calendar1 = Calendar.getInstance();
                year = dtpFrom.getYear();
                month = dtpFrom.getMonth();
                day = dtpFrom.getDayOfMonth();
                calendar1.set(year,month,day);
                Calendar calendar2 = Calendar.getInstance();
                year = dtpTo.getYear();
                month = dtpTo.getMonth();
                day = dtpTo.getDayOfMonth();
                calendar2.set(year,month,day);
                Calendar today=Calendar.getInstance();
                // Both calendars are created before today, so a date equal to today has an earlier
                // or equal time and is not after today; only truly later days are rejected.
                if (calendar2.after(today)||calendar1.after(today)){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SelectEventsPeriodActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(R.string.futurDay);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
                else if (calendar2.before(calendar1)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SelectEventsPeriodActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(R.string.controlDate);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
                else{
                    // The start is the From day at 00:00:00 and the end is the To day at 23:59:59,
                    // so both end days are included in full.
                    startTime = readDateTimeFrom();
                    endTime = readDateTimeTo();
                    Log.i("INFO","onClick startTime: "+startTime+"endTime: "+endTime);
                    // The last element is always the string form of false and reaches the URL
                    // builder as params[6].
                    String[] params={userPrf,passwordPrf,imeiPrf,startTime,endTime,String.valueOf(IdEvent),String.valueOf(false)};
                    invokeWS("ListFilteredEvents", params);
                }
            }
        });
        // The spinner must be filled before the listener is attached, and both steps need dev,
        // which was set above.
        OmpleSpinner();
        SpinnerFiltro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int posicion, long id) {
                IdEventPos=posicion;
                // The same device-type test as in OmpleSpinner picks the switch, which keeps the
                // id mapping matched to the label list that was shown.
                if (ATLProtocol.getDeviceType(dev.deviceTypeId)== ATLProtocol.DeviceType.CONCOX) {
                    StringEvDes();
                }
                else {
                    StringEv();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Maps the position in the LlenaArray label list to an event id; a position with no case
     * leaves IdEvent unchanged.
     */
    private void StringEv(){
        // Cases 0 to 15 follow the order of the 16 labels LlenaArray can add, for example position
        // 2 (the battery sabotage label) gives 10007.
        switch (IdEventPos){
            case (0):
                IdEvent=0;
                break;
            case (1):
                IdEvent=10001;
                break;
            case (2):
                IdEvent=10007;
                break;
            case (3):
                IdEvent=30076;
                break;
            case (4):
                IdEvent=10009;
                break;
            case (5):
                IdEvent=10026;
                break;
            case (6):
                IdEvent=10095;
                break;
            case (7):
                IdEvent=10148;
                break;
            case (8):
                IdEvent=50001;
                break;
            case (9):
                IdEvent=51001;
                break;
            case (10):
                IdEvent=30026;
                break;
            case (11):
                IdEvent=30088;
                break;
            case (12):
                IdEvent=31631;
                break;
            case (13):
                IdEvent=31630;
                break;
            case (14):
                IdEvent=31608;
                break;
            case(15):
                IdEvent=30061;
                break;
        }

    }
    /**
     * Maps the position in the eight-entry LlenaArrayDes list to an event id; for example position
     * 1 (the battery sabotage label) also gives 10007 here, but the later positions map to
     * different ids than in StringEv.
     */
    private void StringEvDes(){
        switch (IdEventPos){
            case (0):
                IdEvent=0;
                break;
            case (1):
                IdEvent=10007;
                break;
            case (2):
                IdEvent=30076;
                break;
            case (3):
                IdEvent=30001;
                break;
            case (4):
                IdEvent=10026;
                break;
            case (5):
                IdEvent=10095;
                break;
            case (6):
                IdEvent=10148;
                break;
            case (7):
                IdEvent=31600;
                break;
        }

    }
    /**
     * Both branches build the same simple spinner adapter and differ only in which method fills
     * valuesFiltre.
     */
    private void OmpleSpinner(){
        if (ATLProtocol.getDeviceType(dev.deviceTypeId)== ATLProtocol.DeviceType.CONCOX) {
            LlenaArrayDes();
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesFiltre);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerFiltro.setAdapter(adapter);
        }
        else {
            LlenaArray();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesFiltre);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerFiltro.setAdapter(adapter);
        }
    }
    /**
     * Builds the label list for devices that are not CONCOX; SelectLabels is run before the label
     * string in GlobalVars is read.
     */
    private void LlenaArray(){
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);

        SQLiteDatabase db = usdbh.getWritableDatabase();
        usdbh.SelectLabels(db);
        usdbh.close();
        valuesFiltre.add(getResources().getString(R.string.AllEvents));
        // When the stored label string is not empty, its first "|" separated token is shown at
        // position 1 instead of the default alarm text.
        if (GlobalVars.getdInLabelDB().length()!=0){
            StringTokenizer tokensLabels = new StringTokenizer(GlobalVars.getdInLabelDB(), "|");
            valuesFiltre.add(tokensLabels.nextToken());
        }
        else{
            valuesFiltre.add(getResources().getString(R.string.alarm));
        }
        valuesFiltre.add(getResources().getString(R.string.batterySabotage));
        valuesFiltre.add(getResources().getString(R.string.lowInternalBattery));
        valuesFiltre.add(getResources().getString(R.string.lowBattery));
        valuesFiltre.add(getResources().getString(R.string.velocity));
        valuesFiltre.add(getResources().getString(R.string.unathorizedMovement));
        valuesFiltre.add(getResources().getString(R.string.requestPosition));
        valuesFiltre.add(getResources().getString(R.string.InsideZoneEv));
        valuesFiltre.add(getResources().getString(R.string.OutsideZoneEv));
        valuesFiltre.add(getResources().getString(R.string.JammingInEv));
        valuesFiltre.add(getResources().getString(R.string.JammingOutEv));
        valuesFiltre.add(getResources().getString(R.string.EmergencyInEv));
        valuesFiltre.add(getResources().getString(R.string.EmergencyOutEv));
        valuesFiltre.add(getResources().getString(R.string.ev31608));
        // For GMT200 devices this entry is left out, so the list has 15 labels instead of 16.
        if (ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.GMT200) {
            valuesFiltre.add(getResources().getString(R.string.SIMManipulation));
        }

    }
    /**
     * Builds the shorter label list for CONCOX devices, with no custom label and no zone, jamming
     * or emergency entries.
     */
    private void LlenaArrayDes(){
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);

        SQLiteDatabase db = usdbh.getWritableDatabase();
        usdbh.SelectLabels(db);
        usdbh.close();
        valuesFiltre.add(getResources().getString(R.string.AllEvents));
        valuesFiltre.add(getResources().getString(R.string.batterySabotage));
        valuesFiltre.add(getResources().getString(R.string.lowInternalBattery));
        valuesFiltre.add(getResources().getString(R.string.lowBattery));
        valuesFiltre.add(getResources().getString(R.string.velocity));
        valuesFiltre.add(getResources().getString(R.string.unathorizedMovement));
        valuesFiltre.add(getResources().getString(R.string.requestPosition));
        valuesFiltre.add(getResources().getString(R.string.desNoAut));

    }
    /**
     * Reads the From picker into the shared year, month and day fields and passes zero-padded
     * strings to Util.encodeDateTime.
     */
    private String readDateTimeFrom() {
        year = dtpFrom.getYear();
        month = dtpFrom.getMonth();
        day = dtpFrom.getDayOfMonth();
        // DatePicker months start at 0, so 1 is added; for example March 5 gives month 2, which
        // becomes "03", and the day becomes "05".
        String mes = String.format("%02d",(month+1));
        String dia = String.format("%02d",day);
        String hour = "00";
        String minute = "00";
        String second = "00";
        return Util.encodeDateTime(String.valueOf(year),mes,dia,hour,minute,second);
    }
    /**
     * Same as readDateTimeFrom but for the To picker, with the time set to the last second of the
     * day.
     */
    private String readDateTimeTo() {
        year = dtpTo.getYear();
        month = dtpTo.getMonth();
        day = dtpTo.getDayOfMonth();
        String mes = String.format("%02d",(month+1));
        String dia = String.format("%02d",day);
        String hour = "23";
        String minute = "59";
        String second = "59";
        return Util.encodeDateTime(String.valueOf(year),mes,dia,hour,minute,second);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_events_period, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item opens another screen, and the method always returns true, even for items
        // that no case handles.
        int id = item.getItemId();

        switch (id){
            case R.id.action_device:
                if(GlobalVars.getConcox())
                    startActivity(new Intent(this,DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this,DeviceTableActivity.class));
                break;
            case R.id.action_events:
                // Devices with communication type 2 or 3 use HistoricalActivtiy and all others use
                // EventsTableActivity; the same rule is repeated in printListView.
                if (GlobalVars.getdev().getcomType()==2||GlobalVars.getdev().getcomType()==3){
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    // true marks an open from the menu, while printListView passes false together
                    // with the fetched list.
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                break;
            case R.id.action_map:
                startActivity(new Intent(this,RouteMapActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this,SettingsActivity.class));
                break;
        }
        return true;
    }

    /**
     * params[6] carries the flag added by the click handler and is included in the log line below.
     */
    public void invokeWS(String method,String ...params){

        /*params[0] --> USER
        params[1] --> PASSWORD
        params[2] --> IMEI
        params[3] --> startTime
        params[4] --> endTime
        params[5] --> idEvent
         */
        Log.i("INFO","dins invokeWS"+params[2]+params[3]+params[4]+params[5]+params[6]);

        String urlClientGet = null;
        // A URL is built only for ListFilteredEvents, the only method name the click handler
        // passes.
        if(method.matches("ListFilteredEvents")) {
            Log.i("INFO","SI ES ListFilteredEvents");
            urlClientGet = wS.createListEventsURL(params[0], params[1], params[2], params[3], params[4],params[5], params[6],method);
            Log.i("INFO","urlClientGet created");
        }

        // The request runs asynchronously, so this method returns at once and the outcome is
        // handled only in the callbacks below.
        AsyncHttpClient client = new AsyncHttpClient();
        String finalUrlClientGet = urlClientGet;
        client.get(finalUrlClientGet, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("INFO","onSuccess");
                String responseT = responseString;
                // The status is parsed from the reply text first; the event list is parsed from
                // that same text only when the status is 1.
                responseListEvents = wS.getResponseListEvents(responseT);
                if (responseListEvents == 1) {
                    listEvents = wS.getListEvents(responseT);
                    printListView();
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListEvents);
                    // getErrorMessage turns the status code into a string resource id, which is
                    // why setMessage takes an int here.
                    int errorMessage = wS.getErrorMessage(responseListEvents);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SelectEventsPeriodActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(errorMessage);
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
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Any failed request, whether no connection or an HTTP error status, shows the
                // same no-connection message.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }
    /**
     * Unlike the other dialogs in this activity it cannot be dismissed with back or an outside
     * touch, only with OK.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectEventsPeriodActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Sends the list parsed by the last successful call to the results screen chosen by the device
     * communication type.
     */
    public void printListView(){
        Log.i("INFO","printListView");
        Bundle bundle = new Bundle();
        Intent intent;
        if (GlobalVars.getdev().getcomType()==2||GlobalVars.getdev().getcomType()==3) {
            intent = new Intent(this, HistoricalActivtiy.class);
            intent.putExtra("events", false);
        }
        else {
            intent = new Intent(this, EventsTableActivity.class);
            intent.putExtra("events", false);
        }
        // The list is placed in a nested Bundle stored under the "extra" key, so the receiving
        // screen must read it from that bundle by the "listEvents" key.
        bundle.putSerializable("listEvents", (Serializable) listEvents);
        intent.putExtra("extra", bundle);
        startActivity(intent);
    }
    @Override
    protected void onRestart() {
        Log.i("INFO","onRestart SelectEventsPeriodActivity");
        super.onRestart();
        // onRestart runs before onStart increments the counter, so 0 here means every activity
        // tracked by the counter was stopped.
        if(GlobalVars.getActivities()==0){
            Log.i("INFO","BACK FROM BACKGROUND");
        }
    }
    @Override
    protected void onStop() {
        Log.i("INFO","onStop SelectEventsPeriodActivity");
        super.onStop();
        // onStart adds 1 and onStop takes 1 away, so the shared count rises and falls with this
        // screen becoming visible or hidden.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }
    @Override
    protected void onStart() {
        Log.i("INFO","onStart SelectEventsPeriodActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }
}
