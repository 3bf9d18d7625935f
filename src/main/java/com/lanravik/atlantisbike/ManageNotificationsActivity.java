/*
 * Shows the signed-in user's app devices in a list and opens a detail screen for the one tapped.
 * onCreate reads the stored user and password from GlobalVars and passes them to invokeWS, which
 * builds a request URL with WebService and fetches it asynchronously. On a success code the parsed
 * devices replace devUserList, and printListView turns them into parallel arrays for
 * MySimpleArrayAdapter. The click listener reads devUserList by the tapped position, so it relies
 * on the list and the adapter rows keeping the same order. The action bar menu jumps to the other
 * main screens, and onStart/onStop keep an app-wide count of started activities in GlobalVars.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class ManageNotificationsActivity extends AppCompatActivity {

    ListView listView;
    WebService webService = new WebService();
    SharedPreferences sharedpreferences;

    String passwordPrf;
    String userPrf;

    /**
     * Last result code parsed from the GetUserAppDevices reply; 1 means devices were returned, and
     * any other value is turned into an error message.
     */
    int responseGetUserAppDevices=0;

    /**
     * Starts empty, so there are no rows to tap until the first successful reply replaces it; the
     * click handler and printListView both index into whichever list is current.
     */
    List<UserAppDevices> devUserList = new ArrayList<UserAppDevices>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_notifications);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        listView= (ListView)findViewById(R.id.list_devices);

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();

        // The request is asynchronous, so the listener below is attached before any data arrives;
        // taps can only happen once printListView has set an adapter.
        invokeWS("GetUserAppDevices", userPrf, passwordPrf);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Log.i("INFO", "onListItemClic");
                Log.i("INFO", position+devUserList.get(position).deviceDesc+devUserList.get(position).userAppDeviceId+devUserList.get(position).pushReception);
                // Each extra comes from the same element that produced that row in printListView,
                // e.g. tapping the third row sends the description, platform, push flag and id of
                // devUserList.get(2).
                Intent intent = new Intent(ManageNotificationsActivity.this, AppDeviceDetailActivity.class);
                intent.putExtra("deviceDesc", devUserList.get(position).deviceDesc);
                intent.putExtra("platformId", devUserList.get(position).platformId);
                intent.putExtra("pushReception", devUserList.get(position).pushReception);
                intent.putExtra("userAppDeviceId", devUserList.get(position).userAppDeviceId);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent;
        switch(item.getItemId()) {
            case R.id.action_map: {
                intent= new Intent (this, RouteMapActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.action_device: { //si dispositiu concox canvi de pantalla
                if (GlobalVars.getConcox()==true){
                    intent =new Intent (this, DeviceTableActivityConcox.class);
                    startActivity(intent);
                }else{
                    intent =new Intent (this, DeviceTableActivity.class);
                    startActivity(intent);
                }
                return true;
            }

            case R.id.action_events:
                // Devices whose comType is 2 or 3 open HistoricalActivtiy instead of
                // EventsTableActivity; both screens receive events=true.
                if (((GlobalVars.getdev().getcomType())==2) || ((GlobalVars.getdev().getcomType())==3) ) {
                    intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                } else {
                    intent= new Intent (this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;

            case R.id.action_settings:
                intent= new Intent (this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                // Unhandled items, including Home/Up, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }



    //Methods
    public void invokeWS(final String methodWS, String... parament){

        // Picks the URL by method name; matches needs the whole string to equal the pattern, so
        // only the exact name GetUserAppDevices builds a URL, with parament[0] as user and
        // parament[1] as password.
        Log.i("INFO", "dins invokeWS");
        String url = null;


        if (methodWS.matches("GetUserAppDevices")){

            Log.i("INFO", "SI ES GetUserAppDevices");
            url = webService.createGetUserAppDevicesURL(parament[0], parament[1], methodWS);

        }

        // instantiate class AsyncHttpClient, call get and pass in the url to the web service. The second parameter is a TextHttpResponseHandler
        // that has two methods which need to be overridden to determine if the web service call is successful and if it fails.
        AsyncHttpClient client = new AsyncHttpClient();
        // Both callbacks run after invokeWS has already returned; onSuccess only means the HTTP
        // request succeeded, so the result code inside the body still has to be checked.
        client.get(url, new TextHttpResponseHandler(){

            // if the request to the web service is successful, parse the response and list the devices
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {

                Log.i("INFO", "onSuccess");

                //Resposta getUserAppDevices
                responseGetUserAppDevices = webService.getResponseGetUserAppDevices(responseString);
                if (responseGetUserAppDevices ==1){ //device trobat
                    // The whole list is replaced, not appended to, so a repeated call shows only
                    // the latest devices.
                    devUserList = webService.getUserAppDevices(responseString);
                    Log.i("INFO", "devUserList size:"+devUserList.size());

                    printListView();
                }
                else{ // Login incorrecte
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:"+ responseGetUserAppDevices);
                    // getErrorMessage maps the result code to a string resource id, which
                    // setMessage(int) resolves; unlike showAlert, this dialog stays cancelable
                    // with Back.
                    int errorMessage = webService.getErrorMessage(responseGetUserAppDevices);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ManageNotificationsActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }

            }
            // if the request to the web service is unsuccessful, show a connection error alert
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // Every transport failure shows the same fixed message, and devUserList keeps
                // whatever it held before.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }


    /**
     * Copies each device's description, id and push flag into three parallel arrays of equal
     * length, so index i in every array describes devUserList.get(i); an empty list gives
     * zero-length arrays and an empty ListView.
     */
    public void printListView() {

        String[] deviceDescriptions = new String[devUserList.size()];
        int[] userAppDeviceId = new int[devUserList.size()] ;
        boolean[] pushReception = new boolean[devUserList.size()] ;

        Log.i("INFO", "printListView");

        for (int i=0; i< devUserList.size(); i++ ){
            deviceDescriptions [i] = devUserList.get(i).deviceDesc;
            userAppDeviceId [i] = devUserList.get(i).userAppDeviceId;
            pushReception [i] = devUserList.get(i).pushReception;
        }

        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, deviceDescriptions, userAppDeviceId, pushReception);
        // Setting a new adapter redraws the whole list each time a successful reply arrives.
        listView.setAdapter(adapter);

    }

    /**
     * Shows a modal alert built from two string resource ids; setCancelable(false) means only the
     * OK button closes it.
     */
    public void showAlert(int titleId, int messageId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ManageNotificationsActivity.this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }


    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart ManageNotificationsActivity");
        super.onRestart();

        // no activity of the app was started when coming back to this one
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    }

    @Override
    protected void onStop() {
        // keep count of the app's visible activities
        Log.i("INFO", "onStop ManageNotificationsActivity");
        super.onStop();
        // Paired with the increment in onStart; the count stays accurate only while every start is
        // matched by a stop.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        // keep count of the app's visible activities
        Log.i("INFO", "onStart ManageNotificationsActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }

}
