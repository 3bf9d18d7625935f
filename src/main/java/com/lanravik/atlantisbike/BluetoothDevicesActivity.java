/*
 * Shows the user's saved Bluetooth beacons and lets them switch background beacon monitoring on or
 * off. A list of beacons is read once from shared preferences into a list that backs the list
 * adapter. Broadcasts from the background service then change each beacon's connected and alarm
 * flags, and the list is redrawn. The switch saves an "enabled" or "disabled" flag and starts or
 * stops BluetoothBackgroundService. Receivers are registered in onResume, which then broadcasts
 * "stateDevices" to ask for the current device states, and they are unregistered in onStop.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;

public class BluetoothDevicesActivity extends AppCompatActivity{
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";

    private BluetoothAdapter mBluetoothAdapter;
    protected static final String TAG = "AtlantisRangingActivity";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private BeaconManager beaconManager;
    /**
     * Keyed by beacon address so that an address seen twice in the stored JSON is added only once;
     * pb holds the same objects in stored order.
     */
    private Map<String, PairedBeacon> pairedBeacons = new HashMap<>();
    /**
     * Backing list handed to BeaconArrayAdapter. The flag methods below change these objects in
     * place and then call notifyDataSetChanged, so the list must never be replaced after the
     * adapter is built.
     */
    private ArrayList<PairedBeacon> pb= new ArrayList<>();
    ListView devicesList;
    Button btnScan;
    Switch swActivar;
    BeaconArrayAdapter adapter;
    /**
     * Preferences file "MyPreferencesBluetooth", holding "stateBeacons" (the switch state) and
     * "pairedBeacons" (the JSON list of beacons).
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bluetooth_devices);

            swActivar=(Switch)findViewById(R.id.swiActivar);
            sharedPreferences = getSharedPreferences("MyPreferencesBluetooth", Context.MODE_PRIVATE);
            devicesList = (ListView) findViewById(R.id.list_beacons);
            btnScan=(Button)findViewById(R.id.btnScan);

            // Both branches call setChecked before setupSwitchEnable, so setting the first state
            // does not fire the listener. Otherwise it would save preferences and start or stop
            // the service again.
            if(getState()==true){
                getPairedDevices();
                swActivar.setChecked(true);
                setupSwitchEnable();
                setupScanClickListener();
            }
            else{
                // Saved state is off, so any running background service is stopped and the list is
                // hidden. The switch can still turn monitoring back on.
                stopService(new Intent(getApplicationContext(), BluetoothBackgroundService.class));
                getPairedDevices();
                devicesList.setVisibility(View.INVISIBLE);
                swActivar.setChecked(false);
                setupSwitchEnable();
                setupScanClickListener();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO","onStop ManageCommMethodActivity");
        super.onStop();
        try{
            unregisterReceiver(mGattUpdateReceiver);
            unregisterReceiver(bluetoothStateReceiver);
        }
        catch(Exception e){
            Log.i("Catch","Catch on Stop Activity");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                Intent t = new Intent(this, RouteMapActivity.class);
                startActivity(t);
                return true;
            case R.id.action_device:
                // Picks one of two device table screens from a flag held in GlobalVars.
                if (GlobalVars.getConcox() == true) {
                    Intent intent = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, DeviceTableActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_events:
                // Devices with communication type 2 or 3 show events in HistoricalActivtiy, and
                // all others use EventsTableActivity. Both get the "events" extra set to true.
                if(GlobalVars.getdev().getcomType()==2||GlobalVars.getdev().getcomType()==3){
                    Intent inte1 = new Intent(this, HistoricalActivtiy.class);
                    inte1.putExtra("events",true);
                    startActivity(inte1);
                }
                else {
                    // Reuses the intent variable declared in the settings case, because every case
                    // of a switch shares one scope.
                    intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
   }

    @Override
    protected void onResume() {
        try{
            super.onResume();
            // Clears every connected flag first, so no beacon shows as connected until the service
            // answers the request below.
            initializeList();
            // Receivers must be registered before "stateDevices" is sent. If they were not, the
            // "stateDevicesResult" reply could arrive while nothing is listening.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            registerReceiver(bluetoothStateReceiver, makeGattUpdateIntentFilter2());
            Intent mIntent=new Intent("stateDevices");
            sendBroadcast(mIntent);

            // 10 is BluetoothAdapter.STATE_OFF
            if(getBLEstate()==BluetoothAdapter.STATE_OFF){
                swActivar.setChecked(false);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved switch state. Only the exact string "enabled" gives true. A missing key
     * gives the default empty string, and any other value or an exception also gives false.
     */
    public Boolean getState(){
        try{
            String stateCheck=sharedPreferences.getString("stateBeacons","");

        if (stateCheck.equals(null)||stateCheck.equals("disabled")) {
            return false;
        }
        else if(stateCheck.equals("enabled")){
            return true;
        }
        else{
            return false;
        }
        }
    catch(Exception e){
        e.printStackTrace();
        return false;
    }
    }

    void setupSwitchEnable(){
        // Every change saves "stateBeacons", which getState reads on the next onCreate. Turning
        // the switch on starts the background service and shows the list, and turning it off stops
        // the service and hides the list.
        swActivar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try{
                    final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                    if (isChecked) {
                        // getBLEstate also stores the adapter in mBluetoothAdapter, and the OK
                        // button below uses that field to turn Bluetooth on. If getBLEstate fails
                        // it returns 0, which is not 10, so the code goes straight to the enabled
                        // path without a dialog.
                        if(getBLEstate()==BluetoothAdapter.STATE_OFF){
                            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothDevicesActivity.this);
                            builder.setTitle(R.string.bledisabled);
                            builder.setMessage(R.string.bleconfirmation);
                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Turns the adapter on, then saves the state and starts the
                                    // service, just as the path taken when Bluetooth is already on
                                    // does.
                                    mBluetoothAdapter.enable();
                                    prefsEditor.putString("stateBeacons", "enabled");
                                    prefsEditor.commit();
                                    initializeList();
                                    devicesList.setVisibility(View.VISIBLE);
                                    startService(new Intent(getApplicationContext(), BluetoothBackgroundService.class));
                                    Log.d("AtlantisBackground","Button OK");
                                }
                            });

                            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking the switch fires this same listener with false.
                                    // That saves "disabled", stops the service and hides the list.
                                    swActivar.setChecked(false);
                                    dialog.cancel();
                                    Log.d("AtlantisBackground","Button CANCEL");
                                }
                            });
                            builder.setCancelable(false);
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else{
                            prefsEditor.putString("stateBeacons", "enabled");
                            prefsEditor.commit();
                            initializeList();
                            devicesList.setVisibility(View.VISIBLE);
                            BluetoothDevicesActivity.this.startService(new Intent(BluetoothDevicesActivity.this.getApplicationContext(), BluetoothBackgroundService.class));
                        }
                    }
                    else {
                        prefsEditor.putString("stateBeacons", "disabled");
                        prefsEditor.commit();
                        BluetoothDevicesActivity.this.stopService(new Intent(BluetoothDevicesActivity.this, BluetoothBackgroundService.class));
                        devicesList.setVisibility(View.INVISIBLE);
                    }
                    // Saves again after either branch. Each branch has already committed its own
                    // change, so this writes nothing new.
                    prefsEditor.commit();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void getPairedDevices(){
        try{
            Gson gson = new Gson();
            // The target type is a raw ArrayList, so Gson turns each stored object into a
            // LinkedTreeMap instead of a PairedBeacon. That is why the fields are read by key
            // below.
            ArrayList<Object> mList = gson.fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);
            // A null result from fromJson is replaced with an empty list, so the adapter is still
            // built with no rows.
            if (mList == null) {
                mList = new ArrayList<Object>();
            }
            if(mList.size()>0) {
                for(int i=0;i<mList.size();i++){
                    // Get the beacon address
                    String address = (String) ((LinkedTreeMap)mList.get(i)).get("address");
                    // Get the beacon name
                    String name = (String) ((LinkedTreeMap)mList.get(i)).get("name");

                    PairedBeacon pairedBeacon = new PairedBeacon(address,name);

                    // Skips an address already in the map. For example, stored entries with
                    // addresses A, B and A give two rows, A and B.
                    if(pairedBeacons.get(address)==null) {
                        pairedBeacons.put(address,pairedBeacon);
                        pb.add(pairedBeacon);
                    }
                }
            }
            // The adapter is built only here, in onCreate. Later changes reach the screen by
            // changing pb and notifying this adapter.
            adapter = new BeaconArrayAdapter(this, pb);
            devicesList.setAdapter(adapter);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Changes only the first beacon whose address matches. A disconnect also clears the alarm
     * flag, while a connect leaves the alarm flag as it is. The redraw runs on the UI thread.
     */
    private void updateBeaconsListView(String address,Boolean connected) {
        try{
            for(int i = 0; i< pb.size(); i++) {
                if(address.equals(pb.get(i).getAddress())){
                    if(connected==true) {
                        pb.get(i).setConnected(true);
                    }
                    else{
                        pb.get(i).setConnected(false);
                        pb.get(i).setHasAlarm(false);
                    }
                    break;
                }
            }
            if(adapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateBeaconsListView, this does not stop at the first match, so every entry with the
     * address gets the alarm flag. It never clears the flag. That happens on disconnect in
     * updateBeaconsListView.
     */
    private void EnableAlarmDevice(String address){
        for(int i = 0; i< pb.size(); i++) {
            if(address.equals( pb.get(i).getAddress())){
                pb.get(i).setHasAlarm(true);
            }
        }
        if(adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The actions handled by mGattUpdateReceiver: connect, disconnect and services-discovered
     * events for one address, data available, and the reply to the "stateDevices" request.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanravik.atlantiscar.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.lanravik.atlantiscar.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.lanravik.atlantiscar.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.lanravik.atlantiscar.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("stateDevicesResult");
        intentFilter.addAction("bleon");
        intentFilter.addAction("bleoff");
        return intentFilter;
    }

    void setupScanClickListener() {
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vie) {
                // Opens the scan screen. This list is loaded only in onCreate, so beacons added
                // there appear here only when the activity is created again.
                Intent t = new Intent(BluetoothDevicesActivity.this, ScanBluetoothActivity.class);
                startActivity(t);

                Log.w(TAG, "In Scan Event");
            }
        });
    }

    /**
     * Each argument is a list of addresses joined by "&". For example, "A&B" splits into A and B.
     * Connected flags are set first and disconnected flags second, so an address in both lists
     * ends up not connected. Alarm flags are only ever set here, never cleared. If any argument is
     * null, split throws, the catch logs it, and no redraw is requested.
     */
    private void initialStateCheck(String connected,String disconnected, String alarmActive){
        try{
            String[] connectedDevices= connected.split("&");
            String[] disconnectedDevices= disconnected.split("&");
            String[] alarmDevices= alarmActive.split("&");
            for (int i=0; i < pb.size(); i++){
                for(int j = 0; j< connectedDevices.length; j++) {
                    if(pb.get(i).getAddress().equals(connectedDevices[j])){
                        pb.get(i).setConnected(true);
                    }
                }
            }
            for (int i=0; i < pb.size(); i++){
                for(int j = 0; j< disconnectedDevices.length; j++) {
                    if(pb.get(i).getAddress().equals(disconnectedDevices[j])){
                        pb.get(i).setConnected(false);
                    }
                }
            }
            for (int i=0; i < pb.size(); i++){
                for(int j = 0; j< alarmDevices.length; j++) {
                    if(pb.get(i).getAddress().equals(alarmDevices[j])){
                        pb.get(i).setHasAlarm(true);
                    }
                }
            }
            if(adapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets every beacon to not connected but leaves alarm flags as they are. onResume and the
     * switch's enable paths use it so that stale connections are not shown.
     */
    private void initializeList(){
        for (int i=0; i < pb.size(); i++){
                pb.get(i).setConnected(false);
        }
        if(adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // Each event carries the beacon address in its "address" extra. The address is
                // passed on to update that beacon's row.
                if ("com.lanravik.atlantiscar.ACTION_GATT_CONNECTED".equals(action)) {
                    Bundle b = intent.getExtras();
                    String adress = b.getString("address");

                    updateBeaconsListView(adress, true);
                } else if ("com.lanravik.atlantiscar.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Bundle b = intent.getExtras();
                    String address = b.getString("address");

                    updateBeaconsListView(address, false);
                } else if (intent.getAction().equals("stateDevicesResult")) {
                    Bundle b = intent.getExtras();

                    String connectedDevices = b.getString("connectedDevices");
                    String disconnectedDevices = b.getString("disconnectedDevices");
                    String alarmDevices = b.getString("alarmDevices");
                    initialStateCheck(connectedDevices, disconnectedDevices, alarmDevices);
                } else if ("com.lanravik.atlantiscar.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    Bundle b = intent.getExtras();
                    String adress = b.getString("address");

                    EnableAlarmDevice(adress);
                } else if ("com.lanravik.atlantiscar.ACTION_DATA_AVAILABLE".equals(action)) {
                    Toast.makeText(BluetoothDevicesActivity.this, "Button Clicked", Toast.LENGTH_SHORT).show();
                } else if (action.equals("bleon")) {
                    swActivar.setEnabled(true);
                } else if (action.equals("bleoff")) {
                    swActivar.setChecked(false);
                    swActivar.setEnabled(false);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Listens for system Bluetooth state changes. Turning Bluetooth off unchecks the switch, which
     * goes through the switch listener to save "disabled" and stop the background service.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 means that an intent without the state extra never counts
                    // as off.
                    if(intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1)==BluetoothAdapter.STATE_OFF){
                        Log.d("AtlantisBackground","STATE_OFF_ACTIVITY");
                        swActivar.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter2() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Returns the adapter state and, as a side effect, stores the adapter in mBluetoothAdapter for
     * the enable dialog. It returns 0 on any exception. The callers only compare the result with
     * 10, so a failure counts as Bluetooth not being off.
     */
    private int getBLEstate(){
        int x = 0;
        try{
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            x =  mBluetoothAdapter.getState();
            Log.i("BLESTATE", String.valueOf(x));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return x;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
}
