/*
 * Builds a settings screen whose buttons each open another screen, then enables, disables,
 * relabels or hides those buttons to suit the current device and several global flags. onCreate
 * first loads the user's device record from the local users database, falling back to the copy
 * held in GlobalVars. The device's comType and device type, plus the PROMO, OPENAPP, Concox and
 * ATL100 flags in GlobalVars, decide which buttons work and where they lead. The device must be
 * loaded before the comType checks, which dereference it. onStart and onStop adjust an activity
 * counter shared through GlobalVars, and the options menu opens the device table, events/history
 * or map screens.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    private static final String LOGTAG = "LogsAndroid";

    private Button btnAboutUs;
    private Button btnAmigos;
    private Button btnBuy;
    private Button btnChangeAvisos;
    private Button btnChangeDeviceMSISDN;
    private Button btnChangeDeviceName;
    private Button btnChangeUserEmail;
    private Button btnChangeUserPassword;
    private Button btnChangeVehicleSettings;
    private Button btnCurses;
    private Button btnLegalNotice;
    private Button btnManageAppDevices;
    private Button btnManageBluetooth;
    private Button btnManageCommMethod;
    private Button btnManageConsumption;
    private Button btnManageCredits;
    private Button btnManageDigitalIOLabels;
    private Button btnManageSound;
    private Button btnPrivacy;

    /**
     * Device record for the logged-in user. onCreate assigns it before the comType branches read
     * it, and the sound and consumption click listeners read it again when clicked.
     */
    Device dev;
    private RelativeLayout rl;
    String userPrf;
    String passwordPrf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        btnAboutUs = findViewById(R.id.btnAboutUs);
        btnChangeDeviceMSISDN = findViewById(R.id.btnChangeDeviceMSISDN);
        btnChangeDeviceName = findViewById(R.id.btnChangeDeviceName);
        btnChangeUserEmail = findViewById(R.id.btnChangeUserEmail);
        btnChangeUserPassword = findViewById(R.id.btnChangeUserPassword);
        btnLegalNotice = findViewById(R.id.btnLegalNotice);
        btnManageAppDevices = findViewById(R.id.btnManageAppDevices);
        btnManageDigitalIOLabels = findViewById(R.id.btnManageDigitalIOLabels);
        btnManageCommMethod = findViewById(R.id.btnManageCommMethod);
        btnChangeVehicleSettings = findViewById(R.id.btnChangeVehicleSettings);
        // Several layout ids differ from their field names here and below (btnChangeUserAvisos,
        // btnBatteryStopped, btnPrivacity, btnCursas), so look up the id, not the field, when
        // editing the layout.
        btnChangeAvisos = findViewById(R.id.btnChangeUserAvisos);

        btnManageCredits = findViewById(R.id.btnManageCredits);
        btnManageSound = findViewById(R.id.btnManageSound);
        btnManageBluetooth = findViewById(R.id.btnManageBluetooth);
        btnManageConsumption = findViewById(R.id.btnBatteryStopped);
        btnAmigos = findViewById(R.id.btnAmigos);
        btnBuy = findViewById(R.id.btnBuy);
        btnPrivacy = findViewById(R.id.btnPrivacity);

        btnCurses = findViewById(R.id.btnCursas);
        btnCurses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, CursesActivity.class);
                startActivity(i);
            }
        });

        btnAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, AboutUsActivity.class);
                startActivity(i);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, PrivacityPoliticActivity.class);
                startActivity(i);

            }
        });

        btnManageBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, BluetoothDevicesActivity.class);
                startActivity(i);
            }
        });

        // The stored user key selects which device row ReturnDevice returns from the DBUsers
        // database.
        userPrf=GlobalVars.getUserDB();
        passwordPrf=GlobalVars.getPassDB();
        // Any exception from opening the database or from the lookup skips the rest of the block
        // and takes the device from GlobalVars instead.
        try {
            SQLiteDatabase dbRead;
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
            dbRead = usdbh.getWritableDatabase();
            dev = usdbh.ReturnDevice(dbRead, userPrf);
            dbRead.close();
        } catch (Exception e) {
            dev = GlobalVars.getdev();
        }

        // Without OPENAPP the buy button is taken out of the layout. The header text is removed
        // and added back so it can carry new layout params.
        if (!GlobalVars.getOPENAPP()) {
            rl = findViewById(R.id.relSet);
            Button b1 = findViewById(R.id.btnBuy);
            rl.removeView(b1);
            TextView tv=findViewById(R.id.txtUserSettings);
            rl.removeView(tv);

            // Re-add the user settings header below the consumption button
            Button b_last = findViewById(R.id.btnBatteryStopped);
            // These params replace the header's layout params entirely, so only WRAP_CONTENT
            // sizing and the BELOW rule remain.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, b_last.getId());
            tv.setLayoutParams(params);
            rl.addView(tv);
        }

        // PROMO is checked first, so when PROMO and OPENAPP are both set only this branch runs. It
        // also disables email, password, vehicle settings and friends, which the OPENAPP branch
        // leaves enabled.
        if (GlobalVars.getPROMO()) {
            if (GlobalVars.getOpenSet()) {
                showAlert(R.string.Attention, R.string.InfoOpen2);
                // Clearing the flag after showing the alert stops later creations of this screen
                // from showing it again while the flag stays false.
                GlobalVars.setOpenSet(false);
            }
            btnChangeDeviceMSISDN.setEnabled(false);
            btnChangeDeviceName.setEnabled(false);
            btnChangeUserEmail.setEnabled(false);
            btnChangeUserPassword.setEnabled(false);

            btnManageAppDevices.setEnabled(false);
            btnManageDigitalIOLabels.setEnabled(false);
            btnManageCommMethod.setEnabled(false);
            btnChangeAvisos.setEnabled(false);
            btnManageCredits.setEnabled(false);

            btnChangeVehicleSettings.setEnabled(false);
            btnAmigos.setEnabled(false);
            btnManageSound.setEnabled(false);
            btnManageConsumption.setEnabled(false);

        } else if (GlobalVars.getOPENAPP()) {
            if (GlobalVars.getOpenSet()) {
                showAlert(R.string.Attention, R.string.InfoOpen2);
                GlobalVars.setOpenSet(false);
            }
            btnChangeDeviceMSISDN.setEnabled(false);
            btnChangeDeviceName.setEnabled(false);

            btnManageAppDevices.setEnabled(false);
            btnManageDigitalIOLabels.setEnabled(false);
            btnManageCommMethod.setEnabled(false);
            btnChangeAvisos.setEnabled(false);
            btnManageCredits.setEnabled(false);
            btnManageSound.setEnabled(false);

            btnManageConsumption.setEnabled(false);
        }

        // comType picks the target of the MSISDN button. With 1 it opens
        // ChangeDeviceMsisdnActivity and keeps the layout label. With 3 it opens ChangeSimOptions
        // with renoveSIM false. Any other value, 2 included, opens ManageSimPlan with renoveSIM
        // true. Listeners are attached even if the flags above disabled the button, and a disabled
        // button does not deliver clicks.
        if (dev.getcomType() == 1) {
            btnChangeDeviceMSISDN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, ChangeDeviceMsisdnActivity.class);
                    startActivity(i);
                }
            });
        } else if (dev.getcomType() == 3) {
            btnChangeDeviceMSISDN.setText(R.string.changeDeviceDetail);
            btnChangeDeviceMSISDN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, ChangeSimOptions.class);
                    i.putExtra("renoveSIM", false);
                    startActivity(i);
                }
            });
        } else {
            btnChangeDeviceMSISDN.setText(R.string.manageSim);
            btnChangeDeviceMSISDN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, ManageSimPlan.class);
                    i.putExtra("renoveSIM", true);
                    startActivity(i);
                }
            });
        }
        btnManageSound.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The device type is checked at click time, so a CONCOX device opens ManageSoundC
                // and every other type opens ManageSound.
                if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) {
                    Intent i = new Intent(SettingsActivity.this, ManageSoundC.class);
                    startActivity(i);
                } else
                {
                    Intent i = new Intent(SettingsActivity.this, ManageSound.class);
                    startActivity(i);
                }
            }
        });



        btnChangeDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangeDeviceNameActivity.class);
                startActivity(i);

            }
        });

        btnChangeUserEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangeUserEmailActivity.class);
                startActivity(i);

            }
        });
        btnChangeAvisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, CirculoConfianzaActivity.class);
                startActivity(i);

            }
        });
        btnManageCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ManageCredits.class);
                startActivity(i);

            }
        });

        btnChangeUserPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangeUserPasswordActivity.class);
                startActivity(i);

            }
        });
        btnLegalNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, LegalNoticeActivity.class);
                startActivity(i);

            }
        });

        btnManageAppDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ManageNotificationsActivity.class);
                startActivity(i);

            }
        });
        // The Concox flag only changes the label; the click target and the origin extra are the
        // same either way.
        if (GlobalVars.getConcox()) {
            btnManageDigitalIOLabels.setText(R.string.manageDigitalIOLabelsC);
        }
        btnManageDigitalIOLabels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ManageIOLabelsActivity.class);
                i.putExtra("origin", "settings");
                startActivity(i);

            }
        });

        // These branches only ever disable the button. A button disabled by the PROMO or OPENAPP
        // checks stays disabled even for comType 2 or 3, and a CONCOX device type or any other
        // comType leaves it without a listener.
        if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) {
            btnManageCommMethod.setEnabled(false);
        } else
        {
            if ((dev.getcomType() == 2) || (dev.getcomType() == 3)) {
                btnManageCommMethod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(SettingsActivity.this, ManageCommMethodActivity.class);
                        startActivity(i);

                    }
                });
            } else {
                btnManageCommMethod.setEnabled(false);
            }
        }
        btnChangeVehicleSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangeVehicleProfile.class);
                startActivity(i);

            }
        });

        btnAmigos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, FriendsActivity.class);
                startActivity(i);
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, Register1OpenActivity.class);
                startActivity(i);
            }
        });

        // The button is shown only when ATL100, PROMO and Concox are all false. INVISIBLE still
        // takes up layout space, so the header placed BELOW btnBatteryStopped keeps its position
        // when the button is hidden.
        if (!GlobalVars.getATL100() && !GlobalVars.getPROMO() && !GlobalVars.getConcox()) {
            btnManageConsumption.setVisibility(View.VISIBLE);
        } else {

            btnManageConsumption.setVisibility(View.INVISIBLE);
        }
        btnManageConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device type is re-checked on click, so for a CONCOX device the click does
                // nothing.
                if(ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.CONCOX) {
                    Intent i = new Intent(SettingsActivity.this, ManageConsumption.class);
                    startActivity(i);
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        // Returns true for every item, including ids not listed, so no item falls through to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.action_device:
                if (GlobalVars.getConcox()) {
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                } else {
                    startActivity(new Intent(this, DeviceTableActivity.class));
                }
                break;
            case R.id.action_events://Historico o Viajes
                // This reads the device from GlobalVars rather than the dev field. comType 2 or 3
                // opens HistoricalActivtiy, any other value opens EventsTableActivity, and both
                // get events=true.
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
                    i = new Intent(this, HistoricalActivtiy.class);
                    i.putExtra("events", true);
                    startActivity(i);
                } else {
                    i = new Intent(this, EventsTableActivity.class);
                    i.putExtra("events", true);
                    startActivity(i);
                }
                break;
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                break;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart SettingsActivity");
        super.onRestart();
        // onRestart runs before onStart, so this screen is not yet counted here. For example, if
        // only this screen was started, leaving the app runs onStop and drops the count to 0.
        // Returning then logs BACK FROM BACKGROUND here, and onStart raises the count back to 1.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop SettingsActivity");
        super.onStop();
        // Paired with the increment in onStart, so this screen adds one to the shared counter only
        // between onStart and onStop.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart SettingsActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);
    }
    private void getAndroidVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            Log.d("MyApp", "21Version Name : " + versionName + "\n Version Code : " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("MyApp", "PackageManager Catch : " + e.toString());
        }
    }

    /**
     * Takes string resource ids for title and message. setCancelable(false) stops Back and outside
     * touches from closing the dialog, so only the OK button dismisses it.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
