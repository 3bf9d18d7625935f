/*
 * Shows one of the user's registered app devices and lets the user act on it. onCreate reads the
 * device's description, platform, push flag and id from the launching Intent's extras and fills
 * the labels. Only a device that is not the push receiver gets working buttons: one sends a PUT to
 * make it the main push receiver, the other a DELETE to forget it, both carrying the stored user
 * credentials. The asynchronous callbacks parse the reply into a code and call showAlert, which
 * opens ManageNotificationsActivity after a success. The options menu and the activity counter in
 * onStart and onStop work as on the app's other screens.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class AppDeviceDetailActivity extends AppCompatActivity {
    Button forgetBtn, notificationsBtn;
    TextView deviceDescLayout, platformIdLayout, pushReceptionLayout;
    WebService wS = new WebService();
    /**
     * Code parsed from the latest DELETE reply; it starts at 0, and the failure handler reuses it
     * to choose its message.
     */
    int responseDelete = 0;
    /**
     * Code parsed from the latest PUT reply; 1 means the device is now the main push receiver.
     */
    int responsePushReceiver = 0;
    /**
     * Server id of the device on screen, taken from the "userAppDeviceId" extra; it is sent as the
     * third parameter of both requests.
     */
    int regUserAppDeviceId;
    List<UserAppDevices> devUserList = new ArrayList<UserAppDevices>();
    UserAppDevices devUser;
    /**
     * Credentials from GlobalVars, read once in onCreate and sent as the first and second
     * parameters of every request.
     */
    String userPrf, passwordPrf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_device_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.i("INFO","onCreate AppDeviceDetail");

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        deviceDescLayout = (TextView) findViewById(R.id.txtMyIphone);
        platformIdLayout = (TextView) findViewById(R.id.txtIos);
        pushReceptionLayout = (TextView) findViewById(R.id.txtYes);
        notificationsBtn = (Button) findViewById(R.id.btnNotifications);
        forgetBtn = (Button) findViewById(R.id.btnForget);

        // getInt and getBoolean return 0 and false for a missing key, so an absent extra would
        // show "Android" and "no" and use id 0.
        Bundle extras = getIntent().getExtras();
        final String deviceDesc = extras.getString("deviceDesc");
        final int platformId = extras.getInt("platformId");
        final boolean pushReception = extras.getBoolean("pushReception");
        regUserAppDeviceId = extras.getInt("userAppDeviceId");

        Log.i("INFO",deviceDesc+platformId+pushReception+regUserAppDeviceId);


        deviceDescLayout.setText(deviceDesc);
        // platformId 1 is shown as iOS; every other value, including 0 from a missing extra, is
        // shown as Android.
        if (platformId == 1)
            platformIdLayout.setText("iOS");
        else
            platformIdLayout.setText("Android");

        // When pushReception is true, the else branch only sets the label, so both buttons keep
        // their layout text, get no listeners and do nothing when tapped.
        if (pushReception == false){
            pushReceptionLayout.setText(R.string.no);
            notificationsBtn.setText(getString(R.string.setAsDefaultNotificationsDevice) + " >");
            notificationsBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {

                    // Built at click time from the fields; String.valueOf is needed because the
                    // URL builders take only strings.
                    String[] params = {userPrf, passwordPrf, String.valueOf(regUserAppDeviceId)};
                    invokePutWS("SetMainPushReceiver", params);

                }

            });
            forgetBtn.setText(getString(R.string.forgetPhone) + " >");
            forgetBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {

                    String[] params = {userPrf, passwordPrf, String.valueOf(regUserAppDeviceId)};
                    invokeDeleteWS("DeleteUserAppDevice",params);

                }

            });
        }
        else {
            pushReceptionLayout.setText(R.string.yes);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_device_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_events) {
            // Same routing as the about screen: a comType of 2 or 3 opens HistoricalActivtiy,
            // anything else opens EventsTableActivity, each with "events" set to true.
            if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                Intent historicalactivity = new Intent(this, HistoricalActivtiy.class);
                historicalactivity.putExtra("events", true);
                startActivity(historicalactivity);
            } else {
                Intent eventstableactivity = new Intent(this, EventsTableActivity.class);
                eventstableactivity.putExtra("events", true);
                startActivity(eventstableactivity);

            }


            return true;
        }
        if (id == R.id.action_device) {
            // Two branches: the getConcox flag opens DeviceTableActivityConcox, and every other
            // device opens DeviceTableActivity.
            if (GlobalVars.getConcox()) {
                Intent devicetableconcoxactivity = new Intent(this, DeviceTableActivityConcox.class);
                startActivity(devicetableconcoxactivity);
            } else {
                Intent devicetableactivity = new Intent(this, DeviceTableActivity.class);
                startActivity(devicetableactivity);
            }
            return true;
        }

        if (id == R.id.action_settings) {
            Intent settingsactivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsactivity);
            return true;
        }
        if (id == R.id.action_map) {
            Intent mapsactivity = new Intent(this, RouteMapActivity.class);
            startActivity(mapsactivity);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.i("INFO","onResume");
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.i("INFO","onPause");
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i("INFO","onDestroy");
    }



    /**
     * Method to invoke the web service
     * @param wSname name of the web service
     */
    public void invokePutWS(String wSname, String... params){
        String url=null;


        // Only "SetMainPushReceiver" builds a URL; params are user, password and device id, in
        // that order.
        if (wSname.matches("SetMainPushReceiver"))
            url = wS.createSetMainPushReceiverURL(params[0],params[1], params[2],wSname);

        AsyncHttpClient buserClient=new AsyncHttpClient();
        buserClient.put(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {
                Log.i("INFO","onSuccess");
                int errorMessage=0;
                /**
                 * Handle the response
                 */
                responsePushReceiver=wS.getResponseSetMainPushReceiver(response);
                // Code 1 gives the success dialog, which opens ManageNotificationsActivity on OK
                // or cancel; any other code becomes a message resource through getErrorMessage,
                // and that dialog only dismisses.
                if(responsePushReceiver==1){
                    //Correct
                    showAlert(R.string.setAsDefaultNotificationsDevice, R.string.setAsDefaultNotificationsDeviceOK, true);

                }else{ // There is an error
                    errorMessage=wS.getErrorMessage(responsePushReceiver);
                    showAlert(R.string.Error,errorMessage, false);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.Noconexion, false);
            }
        });
    }

    /**
     * Method to invoke the web service
     * @param wSname name of the web service
     */
    public void invokeDeleteWS(String wSname, String... params){
        String url=null;


        // Only "DeleteUserAppDevice" builds a URL, from the same three parameters as the
        // push-receiver request.
        if (wSname.matches("DeleteUserAppDevice"))
            url = wS.createDeleteUserAppDeviceURL(params[0],params[1], params[2],wSname);

        AsyncHttpClient buserClient=new AsyncHttpClient();
        buserClient.delete(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {

                int errorMessage=0;
                /**
                 * Handle the response
                 */
                responseDelete=wS.getResponseDeleteUserAppDevice(response);
                // Code 1 means the device was removed and gives the closing success dialog; any
                // other code goes through getErrorMessage.
                if(responseDelete==1){

                    showAlert(R.string.forgetPhone, R.string.forgetPhoneOK, true);

                }else{ // There is an error
                    errorMessage=wS.getErrorMessage(responseDelete);
                    showAlert(R.string.Error,errorMessage, false);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showAlert(R.string.Error, R.string.Noconexion, false);
            }
        });
    }


    /**
     * Method to show the alert messages
     */
    public void showAlert(int title, int message, final boolean close){
        // Title and message are both string resource ids; close decides whether OK or cancel opens
        // ManageNotificationsActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (close){

                            Intent mainScreen= new Intent(AppDeviceDetailActivity.this, ManageNotificationsActivity.class);
                            startActivity(mainScreen);
                            dialog.dismiss();
                        }

                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (close) {

                    Intent mainScreen = new Intent(AppDeviceDetailActivity.this, ManageNotificationsActivity.class);
                    startActivity(mainScreen);
                    dialog.cancel();
                }

            }

        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart AppDeviceDetailActivity");

        super.onRestart();

        // onRestart runs before onStart increments the counter, so 0 means no other activity of
        // the app was started at this point.
        if(GlobalVars.getActivities()==0) {
            Log.i("INFO","BACK FROM BACKGROUND");
        }

    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onStop() {
        Log.i("INFO", "onStop AppDeviceDetailActivity");
        super.onStop();
        // Balances the increment in onStart, so the counter counts only activities between onStart
        // and onStop.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    /**
     * Called when starting the activity
     */
    @Override
    protected void onStart() {
        Log.i("INFO", "onStart AppDeviceDetailActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }

}
