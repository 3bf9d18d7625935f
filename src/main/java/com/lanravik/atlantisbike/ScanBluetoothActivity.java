/*
 * Lets the user find nearby Bluetooth LE devices and store one as a paired beacon. onCreate reads
 * the stored addresses into pairedBeacons; initializeScan then turns the adapter on, and startScan
 * runs a low-power scan with no filters that a posted runnable stops after SCAN_PERIOD. Each
 * result whose address is neither already listed nor stored is appended to scannedDevicesList,
 * which backs the list adapter. Tapping a row opens a naming dialog whose save button appends the
 * device as a JSON map to the "pairedBeacons" preference string and opens
 * BluetoothDevicesActivity. MyCountDownTimer shows the scan button again and hides the spinner
 * when the scan period ends.
 */
package com.lanravik.atlantisbike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import org.altbeacon.beacon.BeaconManager;

public class ScanBluetoothActivity extends AppCompatActivity {
    Button btnScan;
    ListView devicesList;
    EditText etName;
    BluetoothLeScanner scanner;
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Scan length in milliseconds (15 s), used both for the delayed stopScan and for the countdown
     * that resets the UI.
     */
    private static final long SCAN_PERIOD = 15000;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices found in this activity instance, shared by reference with the adapter so additions
     * appear after notifyDataSetChanged; it is never cleared here, so a later scan only adds new
     * addresses.
     */
    ArrayList<PairedBeacon> scannedDevicesList = new ArrayList<>();
    ScannedDeviceArrayAdapter adapter;
    private BeaconManager beaconManager;
    SharedPreferences sharedPreferences;
    /**
     * Stored beacon maps as last read by savePairedDevice, the only place it is assigned; isSaved
     * treats null as nothing stored.
     */
    ArrayList<LinkedTreeMap<String, String>> savedBeacons;
    /**
     * Addresses read from preferences in onCreate; scan results matching one of them are left out
     * of the list.
     */
    ArrayList<String> pairedBeacons = new ArrayList<>();
    /**
     * Replaced on each scan start, so onStop cancels only the most recent timer.
     */
    MyCountDownTimer timer;
    protected final String TAG = "AtlantisScanNew";

    private ProgressBar spinner;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, so steps after the failing one do not run.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scan_bluetooth);
            devicesList = findViewById(R.id.list_beacons);
            btnScan = findViewById(R.id.btnScan);
            sharedPreferences = getSharedPreferences("MyPreferencesBluetooth", Context.MODE_PRIVATE);
            spinner = findViewById(R.id.progressBar);
            // Must come after the spinner lookup, because initializeScan shows the spinner when
            // the scan starts.
            initializeScan();
            setupListClickListener();
            adapter = new ScannedDeviceArrayAdapter(this, scannedDevicesList);
            devicesList.setAdapter(adapter);
            setupScanClickListener();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Loads the stored addresses that the scan callback uses to skip devices already
            // paired.
            getPairedDevices();
        } catch (Exception e) {
            Log.d("Catch", e.toString());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Stops the scan when the activity leaves the foreground; any exception, for example
            // from a scanner that was never set, is ignored.
            scanner.stopScan(mScanCallback);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_access_forgotten, menu);
        return true;
    }

    /**
     * Returns true when no entry in scannedDevicesList has address dir, meaning the device is new
     * to the list; the loop checks every entry without stopping early.
     */
    private Boolean isScanned(String dir) {
        Boolean res = true;
        for (int i = 0; i < scannedDevicesList.size(); i++) {
            if (scannedDevicesList.get(i).getAddress().equals(dir)) {
                res = false;
            }
        }
        return res;
    }

    // CALLBACK FOR THE LIST ITEM CLICK
    void setupListClickListener() {
        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes scannedDevicesList, which the adapter shows in the same order.
                AlertDialog alerta = createSyncDialogo(position);
                alerta.show();
            }
        });
    }

    public void savePairedDevice(int position, String name) {
        Gson gson = new Gson();

        // The preference holds a JSON array of string maps that Gson parses into LinkedTreeMap
        // entries; for the empty default Gson returns null, which is replaced with an empty list.
        ArrayList<LinkedTreeMap> pairedBeacons1 = gson.fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);
        if (pairedBeacons1 == null) {
            pairedBeacons1 = new ArrayList<>();
        }
        // Keeps the list just read so that isSaved compares against the current stored data.
        savedBeacons = (ArrayList) pairedBeacons1;


        PairedBeacon pb = scannedDevicesList.get(position);
        // pb is the same object held in scannedDevicesList, so the typed name also replaces its
        // name in the list.
        pb.setName(name);
        // Each stored beacon gets its address, its name and default alert settings as strings:
        // ring on and vibration off for both button and disconnect events, with empty tones.
        LinkedTreeMap<String, String> clauDelPermis = new LinkedTreeMap<String, String>();
        clauDelPermis.put("address", pb.getAddress());
        clauDelPermis.put("name", pb.getName());
        clauDelPermis.put("BtnRingEnabled", "true");
        clauDelPermis.put("BtnVibrationEnabled", "false");
        clauDelPermis.put("BtnRingTone", "");
        clauDelPermis.put("DiscRingEnabled", "true");
        clauDelPermis.put("DiscVibrationEnabled", "false");
        clauDelPermis.put("DiscRingTone", "");

        // isSaved checks savedBeacons, which was just set to the freshly read list, so an address
        // already stored is not added a second time.
        if (!isSaved(pb.getAddress())) {
            pairedBeacons1.add(clauDelPermis);
            Log.i("savebeacon", "Beacon guardat");
        }else{
            Log.i("savebeacon", "Beacon guardat previament");
        }
        // The whole list is written back even when nothing was added; commit writes synchronously,
        // before the dialog handler starts the next activity and sends the broadcast.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons1));

        editor.commit();
    }
    public AlertDialog createSyncDialogo(final int position) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View vistaetName;
        vistaetName = inflater.inflate(R.layout.dialogbeaconlayout, null);
        builder.setView(vistaetName);
        final EditText etNombre = (EditText) vistaetName.findViewById(R.id.nombre_input);

        // Saving stores the device, opens BluetoothDevicesActivity and sends a "newPairedBeacon"
        // broadcast; the name is stored exactly as typed, even when empty.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                savePairedDevice(position, etNombre.getText().toString());
                Intent k = new Intent(getApplicationContext(),
                        BluetoothDevicesActivity.class);
                startActivity(k);
                Intent i = new Intent("newPairedBeacon");
                sendBroadcast(i);
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Returns true when any stored map's address equals mac; every entry is checked.
     */
    private Boolean isSaved(String mac) {
        boolean isSaved = false;
        if (savedBeacons != null) {
            for (int i = 0; i < savedBeacons.size(); i++) {
                if (savedBeacons.get(i).get("address").equals(mac)) {
                    isSaved = true;
                }
            }
        }
        return isSaved;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void initializeScan() {
        mHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not Supported", Toast.LENGTH_SHORT).show();
            return;
        }
        // enable() returns before the adapter is actually on, so the startScan that follows may
        // fail; it is then logged and no timer or spinner is shown.
        mBluetoothAdapter.enable();
        startScan();
        // Runs for SCAN_PERIOD so the spinner hides at about the time the delayed
        // stopScan runs.
        if (mScanning) {
            // Ticks every 1000 ms, which only log the remaining time.
            timer = new MyCountDownTimer(SCAN_PERIOD, 1000);
            timer.start();
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search of the stored addresses; true on an exact string match.
     */
    private Boolean checkPaired(String address) {
        Boolean paired = false;
        for (int i = 0; i < pairedBeacons.size(); i++) {
            if (pairedBeacons.get(i).equals(address)) {
                paired = true;
            }
        }
        return paired;
    }

    // CALLBACK FOR THE SCAN BUTTON CLICK
    void setupScanClickListener() {
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startScan();
                    // The UI changes only when startScan succeeded; the button stays hidden until
                    // the timer's onFinish shows it again.
                    if (mScanning) {
                        timer = new MyCountDownTimer(SCAN_PERIOD, 1000);
                        timer.start();
                        spinner.setVisibility(View.VISIBLE);
                        btnScan.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.d("Catch", e.toString());
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onStop() {
        try {
            Log.i("INFO", "onStop scanbleActivity");
            super.onStop();
            // Resets the UI, then stops the scan and the timer; if no scan ever started, scanner
            // or timer is null and the exception is logged after the earlier steps have run.
            btnScan.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            scanner.stopScan(mScanCallback);
            timer.cancel();
        } catch (Exception e) {
            Log.d("Catch", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens BluetoothDevicesActivity instead of calling super, so this activity is not
        // finished and stays on the back stack.
        Intent i = new Intent(this, BluetoothDevicesActivity.class);
        startActivity(i);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        try {
            // getBluetoothLeScanner returns null while Bluetooth is off, so startScan throws, the
            // catch clears mScanning and callers skip the timer and spinner.
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            // An empty filter list reports every advertising device in range.
            ArrayList<ScanFilter> filters = new ArrayList<>();
            scanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
            // Each call posts its own delayed stop, which uses the scanner field as it is when the
            // runnable runs, not when it was posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);
            Log.w("AtlantisScanNew", "SCAN STARTED");
        } catch (Exception e) {
            mScanning = false;
            Log.d("Catch", e.toString());
        }

    }

    /**
     * Runs for each advertisement received; a device is listed once, on its first sighting, and
     * only if its address is not stored as paired.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            try {
                if (isScanned(result.getDevice().getAddress())) {
                    // getName can be null for devices that advertise no name; the adapter then
                    // shows the address instead.
                    PairedBeacon pb = new PairedBeacon(result.getDevice().getAddress(), result.getDevice().getName());
                    if (!checkPaired(result.getDevice().getAddress())) {
                        scannedDevicesList.add(pb);
                        ScanBluetoothActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.d("Catch", e.toString());
            }
        }
    };

    /**
     * Counts down one scan period; besides logging each tick, its only effect is showing the scan
     * button and hiding the spinner at the end.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
                Log.i("AtlantisScanNew", "" + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            btnScan.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }
    }

    // SCANNED DEVICE ARRAY ADAPTER
    public class ScannedDeviceArrayAdapter extends ArrayAdapter<PairedBeacon> {
        private final Context context;
        /**
         * The same list object as scannedDevicesList, so rows reflect additions made by the scan
         * callback.
         */
        private final ArrayList<PairedBeacon> pb;

        public ScannedDeviceArrayAdapter(Context context, ArrayList<PairedBeacon> pbs) {
            super(context, R.layout.beaconlayout, pbs);
            this.context = context;
            this.pb = pbs;
        }

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.scannedlayout, parent, false);
            final RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.lilaText);
            final TextView title = (TextView) rowView.findViewById(R.id.title);
            String name = pb.get(position).getName();
            if (name == null) {
                title.setText(pb.get(position).getAddress());
            } else {
                title.setText(name);
            }
            title.setTextSize(14);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setHorizontallyScrolling(false);
            title.setSingleLine();
            layout.setGravity(Gravity.CENTER_VERTICAL);
            return rowView;
        }
    }

    /**
     * Copies the address of each stored beacon into pairedBeacons; a parse error is printed and
     * keeps whatever addresses were added before it.
     */
    private void getPairedDevices() {
        try {
            Gson gson = new Gson();

            ArrayList<LinkedTreeMap> pairedBeacons1 = gson.fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);
            if (pairedBeacons1 == null) {
                pairedBeacons1 = new ArrayList<>();
            }

            if (pairedBeacons1.size() > 0) {
                for (int i = 0; i < pairedBeacons1.size(); i++) {
                    String mac = (String) pairedBeacons1.get(i).get("address");
                    pairedBeacons.add(mac);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
