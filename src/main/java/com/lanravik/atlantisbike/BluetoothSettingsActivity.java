/*
 * Lets the user edit the settings of one paired Bluetooth beacon, chosen by the address, name,
 * connection and alarm values passed in the launching intent. All settings live in one JSON array
 * stored under "pairedBeacons" in the "MyPreferencesBluetooth" preferences; each entry is an
 * object keyed by "address". Every change reloads that array, finds the entry whose address
 * matches, puts one key on it, then serialises and commits the whole array again. The keys are the
 * four switch flags, the two ringtone URIs and the name; deleting removes the entry, broadcasts
 * "deleteDevice" and returns to BluetoothDevicesActivity.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class BluetoothSettingsActivity extends AppCompatActivity {

    private EditText edName;
    private Button btnSave;
    private Button btnDelete;
    private Button btnChangeRingtone;
    private Button btnChangeRingtoneDisc;
    Switch swTono;
    Switch swVibration;
    Switch swTonoDisc;
    Switch swVibrationDisc;
    /**
     * Private preferences file that holds the "pairedBeacons" JSON string. Every read and write in
     * this activity goes through it.
     */
    SharedPreferences sharedPreferences;

    /**
     * address, name, connected and hasAlarm are copied from the intent extras in onCreate. address
     * is the key used to find this beacon's entry in the stored array.
     */
    String address= "";
    String name= "";
    Boolean connected = false;
    Boolean hasAlarm = false;

    //[START] RingtoneManager
    Ringtone ringTone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bluetooth_settings);
            sharedPreferences = getSharedPreferences("MyPreferencesBluetooth", Context.MODE_PRIVATE);

            edName = (EditText) findViewById(R.id.edTextName);
            btnSave = (Button) findViewById(R.id.btnChangeDeviceName);
            btnDelete = (Button) findViewById(R.id.btnDeleteDevice);
            btnChangeRingtone = (Button) findViewById(R.id.btnChangeTono);
            swTono = (Switch) findViewById(R.id.swiActivarTono);
            swVibration = (Switch) findViewById(R.id.swiActivarVibracion);

            btnChangeRingtoneDisc = (Button) findViewById(R.id.btnChangeTonoDisc);
            swTonoDisc = (Switch) findViewById(R.id.swiActivarTonoDisc);
            swVibrationDisc = (Switch) findViewById(R.id.swiActivarVibracionDisc);


            // The intent must carry "address", "name", "connected" and "alarm" extras. If
            // getExtras() returns null, the exception goes to the outer catch, which logs it, and
            // the rest of the setup is skipped.
            address = this.getIntent().getExtras().getString("address");
            name = this.getIntent().getExtras().getString("name");
            connected = this.getIntent().getExtras().getBoolean("connected");
            hasAlarm = this.getIntent().getExtras().getBoolean("alarm");
            edName.setText(name);

            // A background thread waits 300 ms and then asks the input method manager to hide the
            // keyboard for the name field's window. An interrupt during the sleep only prints the
            // stack trace.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edName.getWindowToken(), 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Asks for the soft keyboard to be visible when the window gets focus. The delayed
            // thread above then hides it again after 300 ms.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // The order matters: checkStateActions sets the switches before setupSwitchEnable
            // attaches listeners. Those initial setChecked calls therefore fire no listener and
            // write nothing back to preferences.
            checkStateActions();
            setupButtonsClickListener();
            setupSwitchEnable();
        } catch (Exception ex) {
            Log.d("Catch", ex.toString());
        }
    }

    /**
     * Attaches one listener to each of the four switches. Each listener passes the new checked
     * state and a fixed key ("BtnRingEnabled", "BtnVibrationEnabled", "DiscRingEnabled" or
     * "DiscVibrationEnabled") to enableRingTone or enableVibration, which does the actual save.
     */
    void setupSwitchEnable(){
        swTono.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                try{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // isChecked true stores "true" under the key and false stores "false", because
                    // the helper saves enabled.toString().
                    if(isChecked){
                        enableRingTone(true, "BtnRingEnabled");
                    }else {
                        enableRingTone(false, "BtnRingEnabled");
                    }
                    editor.commit();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        swVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                try{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if(isChecked){
                        enableVibration(true, "BtnVibrationEnabled");
                    }else {
                        enableVibration(false, "BtnVibrationEnabled");
                    }
                    editor.commit();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //---------------------------------DISC

        swTonoDisc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                try{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if(isChecked){
                        enableRingTone(true, "DiscRingEnabled");
                    }else {
                        enableRingTone(false, "DiscRingEnabled");
                    }
                    editor.commit();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        swVibrationDisc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                try{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if(isChecked){
                        enableVibration(true, "DiscVibrationEnabled");
                    }else {
                        enableVibration(false, "DiscVibrationEnabled");
                    }
                    editor.commit();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores enabled as the string "true" or "false" under ringToneRoot in this beacon's entry. It
     * reads the whole array, changes one key and writes the whole array back. Any exception, such
     * as an empty array, is caught and printed, and nothing is written.
     */
    private void enableRingTone(Boolean enabled, String ringToneRoot){
        try {
            // Parsing into ArrayList.class makes Gson build each JSON object as a LinkedTreeMap.
            // An empty string, the default when no array is stored yet, makes fromJson return
            // null, which the next line replaces with an empty list.
            ArrayList<LinkedTreeMap<String, String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

            if (pairedBeacons == null)
                pairedBeacons = new ArrayList();

            PairedBeacon modelPared = new PairedBeacon(address, name);
            modelPared.setHasAlarm(hasAlarm);
            modelPared.setConnected(connected);

            // Linear search by exact address match. The loop stops at the first entry with that
            // address and keeps its position in index.
            int index = -1;
            for(int x =0; x < pairedBeacons.size(); x++){
                if(pairedBeacons.get(x).get("address").equals(address)){
                    index = x;
                    break;
                }
            }

            // theBeacon is the same map object held in the list, so put changes the list entry
            // directly. When no entry has the address, index is still -1, get throws and the catch
            // skips the save, so no other beacon is changed.
            LinkedTreeMap<String, String> theBeacon = pairedBeacons.get(index);
            theBeacon.put(ringToneRoot, enabled.toString());
            // Removing and re-adding at the same index puts the map back in the same place, so the
            // stored order of beacons does not change.
            pairedBeacons.remove(index);
            pairedBeacons.add(index, theBeacon);

            Log.i("savebeacon", "To de alarma guardat");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The whole array is written back as one string. commit writes synchronously, so the
            // next method that reads "pairedBeacons" sees this change.
            editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read, find, put and commit sequence as enableRingTone, but it stores under
     * vibrationRoot. The switch listeners pass "BtnVibrationEnabled" or "DiscVibrationEnabled" as
     * that key.
     */
    private void enableVibration(Boolean enabled, String vibrationRoot){
        try {
            ArrayList<LinkedTreeMap<String, String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

            if (pairedBeacons == null)
                pairedBeacons = new ArrayList();

            PairedBeacon modelPared = new PairedBeacon(address, name);
            modelPared.setHasAlarm(hasAlarm);
            modelPared.setConnected(connected);

            int index = -1;
            for(int x =0; x < pairedBeacons.size(); x++){
                if(pairedBeacons.get(x).get("address").equals(address)){
                    index = x;
                    break;
                }
            }

            LinkedTreeMap<String, String> theBeacon = pairedBeacons.get(index);
            theBeacon.put(vibrationRoot, enabled.toString());
            pairedBeacons.remove(index);
            pairedBeacons.add(index, theBeacon);

            Log.i("savebeacon", "To de alarma guardat");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the four stored flags for this address and sets the four switches to match. A flag
     * that is missing or has no matching entry leaves its switch unchecked.
     */
    private void checkStateActions(){
        try {
            ArrayList<LinkedTreeMap<String, String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

            Boolean BtnRingEnabled = false;
            Boolean BtnVibrationEnabled =false;
            Boolean DiscRingEnabled = false;
            Boolean DiscVibrationEnabled =false;

            if (pairedBeacons == null)
                pairedBeacons = new ArrayList();

            // This loop has no break, so if several entries share the address, the last one
            // decides the switch states.
            for(int x =0; x < pairedBeacons.size(); x++){
                if(pairedBeacons.get(x).get("address").equals(address)){
                    // Boolean.valueOf returns true only for "true", ignoring case. A missing key
                    // gives null, and valueOf(null) is false. For example, an entry with no
                    // "BtnRingEnabled" key leaves swTono off.
                    BtnRingEnabled = Boolean.valueOf(pairedBeacons.get(x).get("BtnRingEnabled"));
                    BtnVibrationEnabled = Boolean.valueOf(pairedBeacons.get(x).get("BtnVibrationEnabled"));
                    DiscRingEnabled = Boolean.valueOf(pairedBeacons.get(x).get("DiscRingEnabled"));
                    DiscVibrationEnabled = Boolean.valueOf(pairedBeacons.get(x).get("DiscVibrationEnabled"));
                }
            }

            if(BtnRingEnabled) {
                swTono.setChecked(true);
            }else{
                swTono.setChecked(false);
            }

            if(BtnVibrationEnabled) {
                swVibration.setChecked(true);
            }else{
                swVibration.setChecked(false);
            }

            if(DiscRingEnabled) {
                swTonoDisc.setChecked(true);
            }else{
                swTonoDisc.setChecked(false);
            }

            if(DiscVibrationEnabled) {
                swVibrationDisc.setChecked(true);
            }else{
                swVibrationDisc.setChecked(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the text from the name field as the "name" value of this beacon's entry. It then opens
     * BluetoothDevicesActivity. Because that call is inside the same try, an earlier exception
     * also skips the navigation.
     */
    public void savePairedDevice(String name){
        try {
            ArrayList<LinkedTreeMap<String , String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

            if (pairedBeacons == null)
                pairedBeacons = new ArrayList();

            // Here this.name is the name from the intent, and the parameter name is the new text
            // typed by the user. Only the parameter is stored.
            PairedBeacon modelPared = new PairedBeacon(address, this.name);
            modelPared.setHasAlarm(hasAlarm);
            modelPared.setConnected(connected);

            int index = -1;
            for(int x =0; x < pairedBeacons.size(); x++){
                if(pairedBeacons.get(x).get("address").equals(address)){
                    index = x;
                    break;
                }
            }

            LinkedTreeMap<String , String> theBeacon = pairedBeacons.get(index);
            // Overwrites the stored display name. address and every other key in the entry stay as
            // they were.
            theBeacon.put("name", name);
            pairedBeacons.remove(index);
            pairedBeacons.add(index, theBeacon);

            Log.i("savebeacon", "Beacon guardat");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
            editor.commit();
            startActivity(new Intent(BluetoothSettingsActivity.this, BluetoothDevicesActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter address hides the field of the same name. The click handler passes the field,
     * so the two hold the same value. Only the first entry with that address is removed.
     */
    public void DeletePairedDevice(String address){
        try {
            ArrayList<LinkedTreeMap<String , String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

            if (pairedBeacons == null)
                pairedBeacons = new ArrayList();

            for(int x =0; x < pairedBeacons.size(); x++){
                if(pairedBeacons.get(x).get("address").equals(address)){
                    // The loop breaks right after remove, so it never reads past the shifted list.
                    // Any later duplicate entries stay in the array.
                    pairedBeacons.remove(x);
                    break;
                }
            }

            Log.i("savebeacon", "Beacon borrat");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
            editor.commit();
            // Sent after the commit, so any receiver that reads preferences in response to
            // "deleteDevice" already sees the array without this beacon. The address travels as
            // the "address" extra.
            Intent i = new Intent("deleteDevice");
            i.putExtra("address", address);
            sendBroadcast(i);
            startActivity(new Intent(BluetoothSettingsActivity.this, BluetoothDevicesActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up four buttons: save name, delete with confirmation, and the two ringtone pickers. The
     * pickers differ only in request code, so onActivityResult can tell which key to update.
     */
    private void setupButtonsClickListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePairedDevice(edName.getText().toString());
                Log.w("Bluetooth Settings", "Beacon Saved");
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Deletion runs only from the positive button of this dialog. The negative button
                // just cancels the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSettingsActivity.this);
                builder.setTitle(R.string.deleteDevice);
                builder.setMessage(R.string.deleteConfirmation);

                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        DeletePairedDevice(address);
                        Log.w("Bluetooth Settings", "Beacon deleted");
                    }
                });

                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        //RingTone Support
        btnChangeRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The system ringtone picker lists alarm sounds, offers a default entry and hides
                // the silent option, so a confirmed pick returns a ringtone URI.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Tono de Alarma:");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // Request code 999 marks this picker's result, which onActivityResult stores under
                // "BtnRingTone".
                startActivityForResult(intent, 999);
            }
        });

        btnChangeRingtoneDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Tono de Alarma:");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // Request code 888 marks this picker's result, which onActivityResult stores under
                // "DiscRingTone".
                startActivityForResult(intent, 888);
            }
        });
    }

    /**
     * Handles results from both ringtone pickers. A cancelled picker, or any other request code,
     * changes nothing. For a confirmed pick it shows the ringtone title in a toast and saves the
     * URI string in this beacon's entry, using the same read, find, put and commit steps as
     * enableRingTone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 999 && resultCode == RESULT_OK) {
                // The picked URI is read from the EXTRA_RINGTONE_PICKED_URI extra. It is kept in
                // the ringTone field only to show its title; what persists is uri.toString().
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ringTone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                Toast.makeText(BluetoothSettingsActivity.this, ringTone.getTitle(BluetoothSettingsActivity.this), Toast.LENGTH_LONG).show();

                ArrayList<LinkedTreeMap<String, String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

                if (pairedBeacons == null)
                    pairedBeacons = new ArrayList();

                int index = -1;
                for(int x =0; x < pairedBeacons.size(); x++){
                    if(pairedBeacons.get(x).get("address").equals(address)){
                        index = x;
                        break;
                    }
                }

                LinkedTreeMap<String, String> theBeacon = pairedBeacons.get(index);
                // Code 999 writes the URI under "BtnRingTone". The 888 branch below writes
                // "DiscRingTone" instead; the two branches are otherwise the same.
                theBeacon.put("BtnRingTone", uri.toString());
                pairedBeacons.remove(index);
                pairedBeacons.add(index, theBeacon);

                Log.i("savebeacon", "To de alarma guardat");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
                editor.commit();
            }else if (requestCode == 888 && resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ringTone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                Toast.makeText(BluetoothSettingsActivity.this, ringTone.getTitle(BluetoothSettingsActivity.this), Toast.LENGTH_LONG).show();

                ArrayList<LinkedTreeMap<String, String>> pairedBeacons = new Gson().fromJson(sharedPreferences.getString("pairedBeacons", ""), ArrayList.class);

                if (pairedBeacons == null)
                    pairedBeacons = new ArrayList();

                int index = -1;
                for(int x =0; x < pairedBeacons.size(); x++){
                    if(pairedBeacons.get(x).get("address").equals(address)){
                        index = x;
                        break;
                    }
                }

                LinkedTreeMap<String, String> theBeacon = pairedBeacons.get(index);
                // Stores the picked URI string under "DiscRingTone" in this beacon's entry. Other
                // keys are not touched.
                theBeacon.put("DiscRingTone", uri.toString());
                pairedBeacons.remove(index);
                pairedBeacons.add(index, theBeacon);

                Log.i("savebeacon", "To de alarma guardat");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pairedBeacons", new Gson().toJson(pairedBeacons));
                editor.commit();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * super is not called, so the default back handling does not run. Back always opens
     * BluetoothDevicesActivity, just as save and delete do.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(BluetoothSettingsActivity.this, BluetoothDevicesActivity.class));
    }

    /**
     * Only calls super.onResume. The switch states are not reloaded here; checkStateActions runs
     * only from onCreate.
     */
    @Override
    protected void onResume() {
        try{
            super.onResume();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
