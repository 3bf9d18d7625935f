/*
 * Runs the login screen, then the chain of web requests and local database writes that follow a
 * successful login. The login button checks the fields and connectivity, gathers a device
 * description and a push token, and posts the credentials; the response sets global device-type
 * flags and may ask once whether to save the password. When GlobalVars.Shared is 1, the settings
 * request, an optional upload of local settings, and the vehicle-profile request run one after
 * another before navigating; otherwise the app goes straight to the legal notice or the route map.
 * Later callbacks read the fields user, password, userPrf, passwordPrf and dev, so earlier steps
 * must set them first.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network callback below runs after the request returns, not in the order the calls appear.
 * Callback state therefore goes through fields rather than return values.
 */
public class MainActivity extends Activity {

    private BroadcastReceiver broadcastReceiver;
    private EditText edtUsername;
    private EditText edtPassword;
    private Button btnDataP;
    private Button btnNewUser;
    private Button btnForgotten;
    private Button btnLogin;
    WebService wS = new WebService();
    /**
     * Credentials captured on the login click. The login success handler and the save-password
     * dialog pass them to the database helper.
     */
    String user;
    String password;
    /**
     * Each code is parsed from its own response, and 1 means success in every check below. Other
     * values go to getErrorMessage to pick the string resource shown to the user.
     */
    int responseLogin = 0;
    int responseConfig = 0;
    int responseVehProfile = 0;
    int responseChange = 0;
    String mss = "res";
    int i = 1;
    private Button btn_help;
    private Button btn_Limpiar;
    private FirebaseDatabase database;
    SharedPreferences sharedpreferences;
    SharedPreferences sharedpreferences2;
    private SharedPreferences.Editor editor;
    int usercode = 1;
    String userPrf;
    String passwordPrf;
    String deviceDescPrf;
    int versionPrf;
    String deviceTokenPrf;
    int result = 0;
    /**
     * Assigned only on the GlobalVars.Shared == 1 path of a successful login. invokeConfigs,
     * CreaJson and invokeWSVehProfile all read dev.imei, so none of them may run before this is
     * set.
     */
    Device dev;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Registered in onResume and unregistered in onPause for the "registrationComplete" action
     * through LocalBroadcastManager. The two calls must stay paired.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    String imei = "";
    /**
     * Filled from the login response and passed to ATLProtocol.getDeviceType. The login click
     * handler declares a local String of the same name that shadows this field.
     */
    int deviceType = 0;
    /**
     * Set from the settings response only when its code is 1, and read right after by
     * OmpleBDwithWS.
     */
    List<DevSettings> listDevSet;


    /**
     * Binds the views, opens the DBUsers database, and may request a battery-optimisation
     * exemption. It then prefills the stored credentials and attaches the button listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Log.i("INFO", "onCreate MAIN");
        // Firebase must be initialised before FirebaseInstanceId is used in the login handler.
        // That handler initialises it again before reading the token.
        FirebaseApp.initializeApp(this);

        btnDataP = (Button) findViewById(R.id.btnDataP);
        btnNewUser = (Button) findViewById(R.id.btnNewUser);
        btnForgotten = (Button) findViewById(R.id.btnForgotten);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);

        btn_help = (Button) findViewById(R.id.btn_ayuda);
        btn_Limpiar = (Button) findViewById(R.id.btnLimpiarPass);

        // MyPreferences is only handed to MigraShared below. The editor of MyPreferencesBIKE
        // stores userPrf after a successful login.
        sharedpreferences =  getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        sharedpreferences2 =  getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);


        editor = sharedpreferences2.edit();
        Intent intent2 = new Intent();
        // Every helper in this class is built with the same name "DBUsers" and version 1. Each one
        // therefore opens the same database file.
        final UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        final SQLiteDatabase db = usdbh.getWritableDatabase();

        // Runs the helper's upgrade step from version 1 to 2 directly, on every creation of this
        // activity.
        usdbh.onUpgrade(db,  1, 2);

        //With android >= 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                //abrir el dialogo de permiso de background
                intent2.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent2.setData(Uri.parse("package:" + packageName));
                startActivity(intent2);
            }
        }

        // MigraShared gets the preferences file and the open database before any of the lookups
        // below read from that database.
        usdbh.MigraShared(sharedpreferences, db);
        // A result of 1 sets GlobalVars.Shared. After login, that flag selects the settings-sync
        // chain (invokeConfigs) instead of going straight to the legal notice or route map.
        if(usdbh.ComprovaOlder(db, "Older") == 1){
            GlobalVars.Shared = 1;
        }
        // The username comes from the database, while the password comes from
        // GlobalVars.getPassDB().
        edtUsername.setText(usdbh.MostraNom(db));
        edtPassword.setText(GlobalVars.getPassDB());
        // The clear button is hidden by default. It becomes visible only when ComprovaPassSave
        // returns 1.
        if (usdbh.ComprovaPassSave(db) == 1){
            btn_Limpiar.setVisibility(View.VISIBLE);
        }
        // Clearing empties both fields and calls NetejaUsers on the database opened in onCreate.
        // The button itself stays visible.
        btn_Limpiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtUsername.setText("");
                edtPassword.setText("");
                usdbh.NetejaUsers(db);
            }
        });


        btnDataP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, DataProtectionActivity.class);
                startActivity(intent);
            }
        });

        btnNewUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RegisterStep1NewActivity.class);
                startActivity(intent);
            }
        });

        btnForgotten.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,AccessForgottenActivity.class);
                startActivity(intent);
            }
        });

        // Login click: validate, then check connectivity, reject a leading apostrophe, obtain the
        // push token, and send LoginAppV3.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // A result of 0 means both trimmed fields are non-empty. Otherwise
                    // dialogCorrectField has already shown its own error and this click does
                    // nothing more.
                    if (dialogCorrectField(view) == 0){
                        // Both values are stored as typed, without trimming, so leading or
                        // trailing spaces reach the request.
                        user = String.valueOf(edtUsername.getText());
                        password = edtPassword.getText().toString();
                        userPrf = user;
                        passwordPrf = password;
                        GlobalVars.setUserDB(user);
                        Log.i("INFO", "userPrf" + userPrf);
                        // Opens a writable database and closes it at once, before the helpers
                        // below open it again.
                        new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1).getWritableDatabase().close();

                        // When offline, no message is shown and the click ends here.
                        if (isOnline()){
                            try {
                                // getDefaultAdapter returns null on a device without Bluetooth, so
                                // getName throws and the catch uses Build.MODEL. A null adapter
                                // name falls back to Build.MODEL the same way.
                                deviceDescPrf = BluetoothAdapter.getDefaultAdapter().getName();
                                if (deviceDescPrf == null){
                                    deviceDescPrf = Build.MODEL;
                                }
                            } catch (Exception e){
                                deviceDescPrf = Build.MODEL;
                            }

                            // substring(0, 1) cannot throw here: dialogCorrectField guaranteed at
                            // least one non-blank character. A password starting with an
                            // apostrophe is refused with error204, and no request is sent.
                            if (password.substring(0, 1).equals("'")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.Error);
                                builder.setMessage(R.string.error204);
                                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else{
                                FirebaseApp.initializeApp(MainActivity.this);
                                //Get Device Token
                                String token = FirebaseInstanceId.getInstance().getToken();
                                if (token != null) {
                                    Log.d("Token", token);
                                }
                                else{
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            String newToken = instanceIdResult.getToken();
                                            Log.d("Token2", newToken);
                                            UsersSQLiteHelper tokenHelper =
                                                    new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1);
                                            SQLiteDatabase tokenDb = tokenHelper.getWritableDatabase();
                                            GlobalVars.setdeviceToken(newToken);
                                            try {
                                                tokenHelper.UpdateDeviceTokenDetail(tokenDb, newToken);
                                            } catch (Exception e) {
                                                Log.d("INFO", "UpdateDeviceTokenDetail" + e.toString());
                                            }
                                            tokenDb.close();
                                        }
                                    });
                                }

                                // This helper shadows the one from onCreate and opens its own
                                // writable connection.
                                final UsersSQLiteHelper usdbh =
                                        new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1);
                                SQLiteDatabase db = usdbh.getWritableDatabase();
                                String idioma = Locale.getDefault().getLanguage();
                                // The token is stored even when it is null. The database read
                                // below then decides which token the login carries.
                                GlobalVars.setdeviceToken(token);
                                try {
                                    usdbh.UpdateDeviceTokenDetail(db, token);
                                    usdbh.UpdateDeviceTokenDetail(db, token);
                                    // deviceTokenPrf is read back per user from the database. If
                                    // anything in this block throws, the value just put into
                                    // GlobalVars is used instead.
                                    deviceTokenPrf = usdbh.ReturnDeviceToken(db, user);
                                } catch (Exception e) {
                                    deviceTokenPrf = GlobalVars.getdeviceToken();
                                }
                                // These local strings shadow the int field deviceType. invokeWS
                                // receives the arguments in this order: paramString[0] user, [1]
                                // password, [2] deviceId "2", [3] token, [4] description, [5]
                                // language, [6] deviceType "1".
                                String deviceType = "1";
                                String deviceId = "2";
                                invokeWS("LoginAppV3", user, password, deviceId, deviceTokenPrf, deviceDescPrf, idioma, deviceType);

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("INFO", "invokeWS" + e.toString());
                }

            }
        });

        // Opens the manual that matches the default locale's display language. matches compares
        // the whole name as a pattern, so only these exact native names select a specific manual;
        // anything else falls to the last one.
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (Locale.getDefault().getDisplayLanguage().matches("català")) {
                    intent.setData(Uri.parse("http://www.tracker-vendor.example/manualesPDF/MANUAL_MOTO_ANDROID_CAT.pdf"));
                } else if (Locale.getDefault().getDisplayLanguage().matches("español")) {
                    intent.setData(Uri.parse("http://www.tracker-vendor.example/manualesPDF/MANUAL_MOTO_ANDROID_ESP.pdf"));
                } else if (Locale.getDefault().getDisplayLanguage().matches("français")) {
                    intent.setData(Uri.parse("http://www.tracker-vendor.example/manualesPDF/MANUAL_MOTO_ANDROID_FR.pdf"));
                } else {
                    intent.setData(Uri.parse("http://www.tracker-vendor.example/manualesPDF/MANUAL_MOTO_ANDROID_ENG.pdf"));
                }
                startActivity(intent);
            }
        });

    }


    /**
     * Inflates menu_manage_vehicle_profile for this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_events:
                // Reads the device kept in GlobalVars, so getdev() must not be null here. A
                // comType of 2 or 3 opens HistoricalActivtiy; any other value opens
                // EventsTableActivity, both with "events" set to true.
                if(GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            case R.id.action_device:
                // The Concox flag is set from the login response in invokeWS.
                if (GlobalVars.getConcox ()) {
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                } else
                    startActivity(new Intent(this, DeviceTableActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Returns 1 and shows an error naming the first empty field, or returns 0. The username is
     * checked first, so when both are blank only the username is named. The locals edtUsername,
     * edtPassword, result and mss shadow fields of the same names.
     */
    public int dialogCorrectField(View view){
        int result = 0;
        String mss = getString(R.string.fieldCannotBeEmpty1);
        String mss2 = getString(R.string.fieldCannotBeEmpty2);
        String campo = "";
        EditText edtUsername = (EditText) findViewById(R.id.edtUsername);
        EditText edtPassword = (EditText) findViewById(R.id.edtPassword);

        if(edtUsername.getText().toString().trim().length() == 0){
            campo = getString(R.string.username);
            result = 1;
        }else if(edtPassword.getText().toString().trim().length() == 0){
            campo = getString(R.string.password);
            result = 1;
        }

        if (result == 1){
            // Example: if the username is blank, the text is fieldCannotBeEmpty1, a space, the
            // username label, a space, then fieldCannotBeEmpty2.
            String msg = mss + " " + campo + " " + mss2;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Error);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return result;
    }



    /**
     * getActiveNetworkInfo returns null when there is no default network, and that counts as
     * offline, the same as a network that exists but is not connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Only tipo "LoginAppV3" builds a URL. For any other value, url stays null. The request is a
     * POST without a body, so all data travels in the URL built by createLoginURL.
     */
    public void invokeWS(String tipo, String... paramString){
        Log.i("INFO", "dins invokeWS");
        String url = null;
        if (tipo.matches("LoginAppV3")){
            Log.i("INFO", "SI ES Login");
            // createLoginURL takes tipo between the language (paramString[5]) and the device type
            // (paramString[6]).
            url = wS.createLoginURL(paramString[0], paramString[1], paramString[2], paramString[3], paramString[4], paramString[5], tipo, paramString[6]);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The handler is created on the UI thread, so AsyncHttpClient delivers both callbacks
        // there. That is what allows the dialogs and startActivity calls inside them.
        client.post(url, new TextHttpResponseHandler()
        {
            // A failed connection is only logged, and the user gets no dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Si no s'ha pogut connectar
                Log.i("INFO", "Login ERROR");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                //Si hem obtingut resposta satisfactòriament
                Log.i("INFO", "onSuccess");
                final GlobalVars global = (GlobalVars) getApplicationContext();
                // Only a code of 1 counts as success. Any other value is shown through
                // getErrorMessage in the else branch below.
                responseLogin = wS.getResponseLogin(responseString);
                if (responseLogin == 1){
                    Log.i("INFO", "Login correcte");
                    editor.putString("userPrf", userPrf);
                    editor.commit();

                    UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1);
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    deviceType = wS.getDevType(responseString);
                    // ATL100 is cleared before the switch, so only the ATL100 case leaves it true.
                    // GMT200 clears PROMO, OPENAPP and Concox and sets none. Flags that the chosen
                    // case does not touch keep the values left by an earlier login.
                    GlobalVars.setATL100(false);
                    switch (ATLProtocol.getDeviceType(deviceType)) {
                        case PROMO:
                            GlobalVars.setPROMO(true);
                            GlobalVars.setOPENAPP(false);
                            GlobalVars.setConcox(false);
                            break;
                        case OPENAPP:
                            GlobalVars.setOPENAPP(true);
                            GlobalVars.setPROMO(false);
                            GlobalVars.setConcox(false);
                            break;
                        case CONCOX:
                            GlobalVars.setPROMO(false);
                            GlobalVars.setOPENAPP(false);
                            GlobalVars.setConcox (true);
                            break;
                        case GMT200:
                            GlobalVars.setPROMO(false);
                            GlobalVars.setOPENAPP(false);
                            GlobalVars.setConcox (false);
                            break;
                        case ATL100:
                            GlobalVars.setPROMO(false);
                            GlobalVars.setOPENAPP(false);
                            GlobalVars.setConcox (false);
                            GlobalVars.setATL100(true);
                            break;
                    }
                    GlobalVars.setOpendev(true);
                    GlobalVars.setOpenEv(true);
                    GlobalVars.setOpenSet(true);

                    // When ComprovaPassAns returns 1, the save-password dialog is skipped. Both of
                    // that dialog's buttons call UpdateUSERSANS(db, 1).
                    if (usdbh.ComprovaPassAns(db) == 1){
                        // When ComprovaPassSave returns 1, the credentials go through ReturnUser.
                        // Otherwise they are kept only in GlobalVars for this session.
                        if (usdbh.ComprovaPassSave(db) == 1){
                            usdbh.ReturnUser(db, user, password);
                        }else{
                            GlobalVars.setUserDB(user);
                            GlobalVars.setPasswordDB(password);
                        }
                        // The device is looked up per user in the database, with
                        // GlobalVars.getdev() as the fallback. This assignment has to come before
                        // invokeConfigs, whose callbacks and the following requests read dev.imei.
                        // The call passes all = false and device type "1".
                        if (GlobalVars.Shared == 1) {
                            try {
                                dev = usdbh.ReturnDevice(db, userPrf);
                            } catch (Exception e){
                                dev = GlobalVars.getdev();

                            }
                            invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
                        } else {
                            // Example: a stored version of 2 against getVersionLast() of 3 opens
                            // LegalNoticeLoginActivity. A stored version of 3 or more opens
                            // RouteMapActivity, tagged as called from the main activity.
                            if (usdbh.ComprovaVersio(db, userPrf) < GlobalVars.getVersionLast()) {
                                //Ha de volver a ver el Legal Notice
                                Intent intent = new Intent(MainActivity.this,LegalNoticeLoginActivity.class);
                                startActivity(intent);
                            } else {
                                //No ha de volver a ver el Legal Notice
                                Intent intent = new Intent(MainActivity.this,RouteMapActivity.class);
                                intent.putExtra("calling-activity", GlobalVars.ACTIVITY_MAIN);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // Asks whether to save the password. Both buttons store the user, mark the
                        // question as answered and continue the same way; they differ only in the
                        // value passed to UpdateUSERSPass.
                        String tmp = getResources().getString(R.string.SavePass);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.alertDialog);
                        builder.setMessage(tmp);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // savePreferences inserts the user with flag 0 before ReturnUser
                                // and the two update calls, so the row is created before it is
                                // updated.
                                savePreferences();
                                usdbh.ReturnUser(db, user, password);
                                usdbh.UpdateUSERSANS(db, 1);
                                usdbh.UpdateUSERSPass(db, 1);
                                if (GlobalVars.Shared == 1) {
                                    try {
                                        if (db != null) {
                                            dev = usdbh.ReturnDevice(db, userPrf);
                                        }
                                    } catch (Exception e) {
                                        dev = GlobalVars.getdev();
                                    }
                                    // Same continuation as the branch without the dialog: sync
                                    // settings when Shared is 1, otherwise decide between the
                                    // legal notice and the route map.
                                    invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
                                } else {
                                    if (usdbh.ComprovaVersio(db, userPrf) < GlobalVars.getVersionLast()) {
                                        //Ha de volver a ver el Legal Notice
                                        Intent intent = new Intent(MainActivity.this,LegalNoticeLoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        //No ha de volver a ver el Legal Notice
                                        Intent intent = new Intent(MainActivity.this,RouteMapActivity.class);
                                        intent.putExtra("calling-activity", GlobalVars.ACTIVITY_MAIN);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                savePreferences();
                                usdbh.ReturnUser(db, user, password);
                                usdbh.UpdateUSERSANS(db, 1);
                                // The "no" path first calls the one-argument UpdateUSERSPass, then
                                // sets the flag to 0.
                                usdbh.UpdateUSERSPass(db);
                                usdbh.UpdateUSERSPass(db, 0);
                                if (GlobalVars.Shared == 1) {
                                    try {
                                        if (db != null) {
                                            dev = usdbh.ReturnDevice(db, userPrf);
                                        }
                                    } catch (Exception e) {
                                        dev = GlobalVars.getdev();
                                    }
                                    invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
                                } else {
                                    if (usdbh.ComprovaVersio(db, userPrf) < GlobalVars.getVersionLast()) {
                                        //Ha de volver a ver el Legal Notice
                                        Intent intent = new Intent(MainActivity.this,LegalNoticeLoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        //No ha de volver a ver el Legal Notice
                                        Intent intent = new Intent(MainActivity.this,RouteMapActivity.class);
                                        intent.putExtra("calling-activity", GlobalVars.ACTIVITY_MAIN);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else{
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseLogin);
                    // getErrorMessage maps the response code to a string resource id, which is
                    // used directly as the dialog message.
                    int miss = wS.getErrorMessage(responseLogin);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(miss);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Fetches the device settings with a GET. Only tipo "GetAppAllDevSettings" builds a URL. The
     * imei argument comes from dev, and all and typeDevice are passed through to createDevSetURL.
     */
    public void invokeConfigs(String tipo, String user, String password, String imei, boolean all, String typeDevice){
        Log.i("INFO", "dins invokeWS");
        String url = null;
        if (tipo.matches("GetAppAllDevSettings")){
            Log.i("INFO", "SI ES GetAppAllDevSettings");
            url = wS.createDevSetURL(user, password, imei, typeDevice, all, tipo);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler()
        {
            // On connection failure the non-cancelable alert is shown, and the vehicle-profile
            // request is never made.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Si no s'ha pogut connectar
                showAlert(R.string.Error, R.string.NoconexionIn);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                //Si hem obtingut resposta satisfactòriament
                Log.i("INFO", "onSuccess");
                final GlobalVars global = (GlobalVars) getApplicationContext();
                responseConfig = wS.getResponseConfig(responseString);
                // Code 1 stores the server's settings locally. Code 316 instead builds the local
                // settings into JSON and uploads them. Any other code shows an error.
                if (responseConfig == 1){
                    Log.i("INFO", "Resposta");
                    listDevSet = wS.getListDevSettings(responseString);
                    OmpleBDwithWS();
                }else if (responseConfig == 316) {
                    CreaJson();
                }else{
                    Log.i("INFO", "AppDevSettings incorrecte");
                    Log.i("INFO", "responseConfig:" + responseConfig);
                    int miss = wS.getErrorMessage(responseConfig);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(miss);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Runs after all three branches, even after an error dialog. In the 316 case it
                // does not wait for the upload started by CreaJson.
                invokeWSVehProfile("GetVehicleProfile");
            }
        });
    }

    /**
     * Copies listDevSet into local tables, one slot per known configuration type, using
     * GlobalVars.getImeiDB() as the device key. Types not listed in the switch are skipped.
     */
    public void OmpleBDwithWS(){
        // Defaults for the extra flags when the list has no entry for them: four of them true, and
        // motion false.
        Boolean bbat = true;
        Boolean lowbat = true;
        Boolean s55config = true;
        Boolean simmani = true;
        Boolean motion = false;
        final UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1); final SQLiteDatabase db = usdbh.getWritableDatabase();
        for (int i = 0; i < listDevSet.size(); i++){
            switch (listDevSet.get(i).tipoConfiguracio){
                case 3:
                    StringTokenizer strTokenTmp;
                    // Only the text before the first '|' is kept; for example "20|5" stores "20".
                    // parametres must contain at least one token, otherwise nextElement throws
                    // NoSuchElementException.
                    String dMinTmp = listDevSet.get(i).parametres;
                    strTokenTmp = new StringTokenizer(dMinTmp, "|");
                    dMinTmp = strTokenTmp.nextElement().toString();
                    usdbh.insertSettingsLow(db, dMinTmp, listDevSet.get(i).Activo, GlobalVars.getImeiDB(), 5);
                    break;
                case 4:
                    // Slot mapping for the server types: 4 goes to slot 4, 11 to slot 3, 42 to
                    // slot 1 and 43 to slot 2. CreaJson reverses this mapping when uploading.
                    usdbh.insertSettingsVel(db, listDevSet.get(i).parametres, listDevSet.get(i).Activo, GlobalVars.getImeiDB(), 4);
                    break;
                case 11:
                    usdbh.insertSettings(db, listDevSet.get(i).Activo, GlobalVars.getImeiDB(), 3);
                    break;

                case 42:
                    usdbh.insertSettings(db, listDevSet.get(i).Activo, GlobalVars.getImeiDB(), 1);
                    // For types 42 and 43, parametres is also handed to ComprovaDetail under the
                    // input or output label key.
                    usdbh.ComprovaDetail(db, listDevSet.get(i).parametres, "currentDevice_DInLabel");
                    break;
                case 43:
                    usdbh.insertSettings(db, listDevSet.get(i).Activo, GlobalVars.getImeiDB(), 2);
                    usdbh.ComprovaDetail(db, listDevSet.get(i).parametres, "currentDevice_DOutLabel");
                    break;
                case 47:
                    // Types 47, 49, 55, 54 and 80 only update local flags. When a type appears
                    // more than once, the last entry wins.
                    bbat = listDevSet.get(i).Activo;
                    break;
                case 49:
                    lowbat = listDevSet.get(i).Activo;
                    break;
                case 55:
                    s55config = listDevSet.get(i).Activo;
                    break;
                case 54:
                    simmani = listDevSet.get(i).Activo;
                    break;
                case 80:
                    motion = listDevSet.get(i).Activo;
                    break;
            }
        }
        // All five extra flags are written together into slot 6 once the loop has seen every
        // entry.
        usdbh.insertSettingsExtra(db, bbat, lowbat, s55config, simmani, motion, GlobalVars.getImeiDB(), 6);
    }


    /**
     * Builds the upload body from local settings: user, password, imei, and a dSettings array.
     * Entries go in the order 42, 43, 11, 4, 3, 47, 49, 54, so eight objects in all. It then hands
     * the body to invokeSetDev.
     */
    public void CreaJson() {
        try {
            final UsersSQLiteHelper usdbh = new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1); final SQLiteDatabase db = usdbh.getWritableDatabase();

            // SelectLabels runs before the label getters used in the first two entries.
            usdbh.SelectLabels(db);

            // When GlobalVars.getValue() is 1, TipusConfig is emptied and refilled by
            // OmplirConfig. Value is then set to 2, so this refill does not repeat while the value
            // stays 2.
            if (db != null && GlobalVars.getValue() == 1) {

                db.execSQL("DELETE from TipusConfig");
                usdbh.OmplirConfig(db);
                int value = 2;
                GlobalVars.setValue(value);

            }
            JSONArray dSettings;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userPrf);
            jsonObject.put("password", passwordPrf);
            jsonObject.put("imei", dev.imei);
            dSettings = new JSONArray();
            String tablename = "";
            for (int h = 0; h < 6; h++) {
                JSONObject parametresConfig = new JSONObject();
                switch (h) {
                    case 0:
                        tablename = "status_config";
                        // Slot 1 becomes type 42. An empty input label falls back to the alarm
                        // string resource.
                        boolean boolea1 = retornaBool(usdbh.ComprovaSettings(db, tablename, dev.imei, 1));
                        parametresConfig.put("TipoConfiguracion", 42);
                        parametresConfig.put("Activo", boolea1);
                        String labelin = GlobalVars.getdInLabelDB();
                        if (labelin.length() > 0) {
                            parametresConfig.put("Parameters", labelin);
                        }else{
                            parametresConfig.put("Parameters", getResources().getString(R.string.alarm));
                        }
                        dSettings.put(parametresConfig);
                        break;
                    case 1:
                        tablename = "status_config";
                        // Slot 2 becomes type 43. An empty output label falls back to the
                        // digitalOutput string resource.
                        boolean boolea2 = retornaBool(usdbh.ComprovaSettings(db, tablename, dev.imei, 2));
                        parametresConfig.put("TipoConfiguracion", 43);
                        parametresConfig.put("Activo", boolea2);
                        String labelout = GlobalVars.getdOutLabelDB();
                        if (labelout.length() > 0){
                            parametresConfig.put("Parameters", labelout);
                        }else{
                            parametresConfig.put("Parameters", getResources().getString(R.string.digitalOutput));
                        }
                        dSettings.put(parametresConfig);
                        break;
                    case 2:
                        boolean boolea3 = retornaBool(usdbh.ComprovaSettingsBat(db, 3, dev.imei));
                        parametresConfig.put("TipoConfiguracion", 11);
                        parametresConfig.put("Activo", boolea3);
                        // Example: check "1", tow "0" and sensi "3" give the parameters "1|0|3".
                        parametresConfig.put("Parameters", GlobalVars.getCheckDB() + "|" + GlobalVars.getTowDB() + "|" + GlobalVars.getSensiDB());
                        dSettings.put(parametresConfig);
                        break;
                    case 3:
                        boolean boolea4 = retornaBool(usdbh.ComprovaSettingsVel(db, 4, dev.imei));
                        parametresConfig.put("TipoConfiguracion", 4);
                        parametresConfig.put("Activo", boolea4);
                        parametresConfig.put("Parameters", GlobalVars.getkmhDB());
                        dSettings.put(parametresConfig);
                        break;
                    case 4:
                        boolean boolea5 = retornaBool(usdbh.ComprovaSettingsLow(db, 5, dev.imei));
                        parametresConfig.put("TipoConfiguracion", 3);
                        parametresConfig.put("Activo", boolea5);
                        // Slot 5 becomes type 3, and its parameter is the GlobalVars maximum as
                        // text.
                        parametresConfig.put("Parameters", String.valueOf(GlobalVars.getEdtMax()));
                        dSettings.put(parametresConfig);
                        break;
                    case 5:
                        // The return value is not read here. The GlobalVars getters used in the
                        // inner loop are read right after this call.
                        usdbh.ComprovaSettingsExtra(db, 6, dev.imei);
                        for (int j = 0; j < 4; j++) {
                            JSONObject parametresConfigExtra = new JSONObject();
                            switch (j) {
                                case 0:
                                    boolean boolea8 = retornaBool(GlobalVars.getbatsabotageDB());
                                    parametresConfigExtra.put("TipoConfiguracion", 47);
                                    parametresConfigExtra.put("Activo", boolea8);
                                    // org.json's put with a null value removes the key, so these
                                    // extra entries carry no "Parameters" field at all.
                                    parametresConfigExtra.put("Parameters", null);
                                    dSettings.put(parametresConfigExtra);
                                    break;
                                case 1:
                                    boolean boolea6 = retornaBool(GlobalVars.getlowinternalbatDB());
                                    parametresConfigExtra.put("TipoConfiguracion", 49);
                                    parametresConfigExtra.put("Activo", boolea6);
                                    parametresConfigExtra.put("Parameters", null);
                                    dSettings.put(parametresConfigExtra);
                                    break;
                                case 2:

                                    // j == 2 appends nothing, so the array has no entries for
                                    // types 55 or 80.
                                    break;
                                case 3:
                                    boolean boolea7 = retornaBool(GlobalVars.getsimManiDB());
                                    parametresConfigExtra.put("TipoConfiguracion", 54);
                                    parametresConfigExtra.put("Activo", boolea7);
                                    parametresConfigExtra.put("Parameters", null);
                                    dSettings.put(parametresConfigExtra);
                                    break;

                            }
                        }
                        break;
                }
            }
            jsonObject.put("dSettings", dSettings);
            invokeSetDev("SetAppDevSettings", jsonObject);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Uploads the JSON with a PUT as UTF-8 application/json. Only tipo "SetAppDevSettings" builds
     * a URL, through createChangeVehicleProfileURL.
     */
    public void invokeSetDev(String tipo, JSONObject json){
        String url = null;
        StringEntity entity = null;

        try {
            // If building the entity throws, the trace is printed and entity stays null for the
            // request below.
            entity = new StringEntity(
                    json.toString(),
                    HTTP.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tipo.matches("SetAppDevSettings")){
            Log.i("INFO", "SI ES SetAppDevSettings");
            url = wS.createChangeVehicleProfileURL(tipo);


        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.put(MainActivity.this, url, entity, "application/json", new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Si no s'ha pogut connectar
                showAlert(R.string.Error, R.string.Noconexion);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                //Si hem obtingut resposta satisfactòriament
                Log.i("INFO", "onSuccess");

                // The reply is parsed with the same parser as the login response. A code of 1 is
                // only logged; any other code shows its error message.
                responseChange = wS.getResponseLogin(responseString);
                if (responseChange == 1){
                    Log.i("INFO", "onSuccess");
                }else{
                    Log.i("INFO", "responseChange:" + responseChange);
                    int miss = wS.getErrorMessage(responseChange);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(miss);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

    }
    /**
     * Shows a dialog built from two string resource ids. It is not cancelable, so only the OK
     * button closes it.
     */
    public void showAlert(int title, int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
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
     * Requests the vehicle profile for dev.imei with a GET. dev must already be set, and only the
     * Shared path of the login sets it.
     */
    public void invokeWSVehProfile(String tipo){
        Log.i("INFO", "dins invokeWS");
        String url = null;
        if (tipo.matches("GetVehicleProfile")){
            Log.i("INFO", "SI ES GetVehicleProfile");
            url = wS.createVehProfileURL(tipo, userPrf, passwordPrf, dev.imei);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Si no s'ha pogut connectar
                showAlert(R.string.Error, R.string.NoconexionIn);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                //Si hem obtingut resposta satisfactòriament
                Log.i("INFO", "onSuccess");
                // Code 1 clears the "Older" mark and then navigates. Code 317 opens
                // OlderVehicleProfile. Any other code shows an error.
                responseVehProfile = wS.getResponseListEvents(responseString);
                if (responseVehProfile == 1){
                    final UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1);
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    // Writes 0 under the same "Older" key that onCreate tests with ComprovaOlder.
                    // That test must return 1 for GlobalVars.Shared to be set.
                    usdbh.UpdateOlder(db, 0, "Older");
                    if (usdbh.ComprovaVersio(db, userPrf) < GlobalVars.getVersionLast()) {
                        //Ha de volver a ver el Legal Notice
                        Intent intent = new Intent(MainActivity.this,LegalNoticeLoginActivity.class);
                        startActivity(intent);
                    } else {
                        //No ha de volver a ver el Legal Notice
                        Intent intent = new Intent(MainActivity.this,RouteMapActivity.class);
                        intent.putExtra("calling-activity", GlobalVars.ACTIVITY_MAIN);
                        startActivity(intent);
                    }
                }else{
                    final UsersSQLiteHelper usdbh =
                            new UsersSQLiteHelper(MainActivity.this, "DBUsers", null, 1);
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    if (responseVehProfile == 317) {
                        Intent intent = new Intent(MainActivity.this, OlderVehicleProfile.class);
                        startActivity(intent);
                    }else{
                        Log.i("INFO", "VehProfile incorrecte");
                        Log.i("INFO", "responseVehProfile:" + responseVehProfile);
                        int miss = wS.getErrorMessage(responseVehProfile);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.Error);
                        builder.setMessage(miss);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
    }

    /*Funcio dels booleans de retorn*/
    public Boolean retornaBool(String boole) {
        // Only the exact lowercase text "true" gives true, so "True" or "1" give false. A null
        // argument throws NullPointerException at equals.
        Boolean res = false;
        if (boole.equals("true")) {
            res = true;
        }
        return res;

    }
    @Override
    protected void onPause() {
        Log.i("INFO", "onPause MAIN");
        // Undoes the registration made in onResume, so the receiver is only active while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Desa a la base de dades el nom i password de l'usuari que s'ha loguejat
     */
    public void savePreferences() {

        Log.i("INFO", "savePreferences");
        // Opens its own helper and inserts the user and password as typed, with 0 as the last
        // argument.
        final UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1); final SQLiteDatabase db = usdbh.getWritableDatabase();
        usdbh.insertUser(db, user, password, 0);
    }


    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * resolution dialog with request code 9000. Any other error finishes this activity. Both
     * failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCodeM = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCodeM != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCodeM)) {
                GooglePlayServicesUtil.getErrorDialog(resultCodeM, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("INFO", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        Log.i("INFO", "onResume MAIN");
        super.onResume();
        // The filter matches only broadcasts with the "registrationComplete" action sent through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));


    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart MAIN");
        super.onRestart();
        // A count of 0 from GlobalVars.getActivities() is logged as a return from the background.
        // Nothing else changes here.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
        Log.i("INFO", "act=" + GlobalVars.getActivities());
    }


    @Override
    protected void onStop() {
        Log.i("INFO", "onStop MAIN");
        super.onStop();
        Log.i("INFO", "act=" + GlobalVars.getActivities());
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart MAIN");
        super.onStart();
        Log.i("INFO", "act=" + GlobalVars.getActivities());
    }

    @Override
    protected void onDestroy() {
        Log.i("INFO", "onDestroy MAIN");
        super.onDestroy();
    }

}
