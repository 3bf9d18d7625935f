/*
 * Lets a signed-in user change their password and choose whether it stays stored on the device. A
 * button click validates the three fields, then invokeWS sends a PUT request built by the shared
 * WebService helper. A success code of 1 makes savePreferences write the new password to the local
 * users database and to GlobalVars. A checkbox, set from the database's saved flag, writes the
 * stored-password flags through a connection opened in onCreate and closed in onDestroy. onStart
 * and onStop keep a shared count of started activities in GlobalVars.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ChangeUserPasswordActivity extends AppCompatActivity {
    private EditText edtCurrentPassword;
    private EditText edtNewPassword;
    private EditText edtConfirmPassword;
    private CheckBox checkSeguridad;

    /**
     * Captured on each valid click and read later in the async success callback, so a second click
     * before the reply overwrites the value that gets saved.
     */
    private String newPassword;
    private String currentPassword;
    private String passwordPrf;
    /**
     * Same connection as the local db in onCreate, kept in a field only so onDestroy can close it.
     */
    private SQLiteDatabase userDb;

    /**
     * One instance both builds the request URL and parses the reply code.
     */
    WebService wS = new WebService();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        edtCurrentPassword = (EditText) findViewById(R.id.edtCurrentPasswordPlaceholder);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPasswordPlaceholder);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmDesiredPassword);
        checkSeguridad = (CheckBox) findViewById(R.id.checkBoxRecordar);
        passwordPrf = GlobalVars.getPassDB();
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent unless validation passes; on failure isDataCorrect has already
                // shown its own dialog.
                if (isDataCorrect()) {

                    newPassword = edtNewPassword.getText().toString();
                    currentPassword = edtCurrentPassword.getText().toString();
                    String[] params = new String[3];
                    // The user name comes from GlobalVars rather than a field on this screen, so
                    // it must be set before this activity opens.
                    params[0] = GlobalVars.getUserDB();
                    params[1] = currentPassword;
                    params[2] = newPassword;
                    String method = "ChangePassword";
                    invokeWS(method, params);
                }
            }
        });
        final UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        // This connection stays open for the activity's life because the checkbox listener below
        // writes through it after onCreate returns.
        final  SQLiteDatabase db = usdbh.getWritableDatabase();

        userDb = db;
        // The box is ticked before the listener is attached, so this initial setChecked does not
        // trigger any database writes.
        if (usdbh.ComprovaPassSave(db) == 1){
            checkSeguridad.setChecked(true);


        }

        checkSeguridad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes both flags through the helper, so neither can be left out of
                // step with the other.
                if(isChecked){
                    usdbh.UpdateUSERSPass(db, 1); //Posa el flag a 1
                    usdbh.UpdateUSERSANS(db, 1); //Posem el flag a 1
                    // Stores whatever password GlobalVars holds at the moment the box is ticked;
                    // after a successful change savePreferences has already put the new one there.
                    usdbh.UpdateUSERSPassCont(db,GlobalVars.getPassDB()); //Guarda la contrasenya
                }else {
                    usdbh.UpdateUSERSANS(db, 0); //Posem el flag a 0
                    usdbh.UpdateUSERSPass(db);//Esborra la contraseña
                    usdbh.UpdateUSERSPass(db, 0);//Posa el flag a 0
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_user_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_map:
                Intent mapIntent = new Intent(this, RouteMapActivity.class);
                startActivity(mapIntent);
                return true;
            case R.id.action_events:
                Intent eventsTableIntent;
                // Communication types 2 and 3 open the historical screen; every other type opens
                // the events table, both with the same "events" extra.
                if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                    eventsTableIntent = new Intent(this, HistoricalActivtiy.class);
                    eventsTableIntent.putExtra("events", true);
                    startActivity(eventsTableIntent);
                } else {
                    eventsTableIntent = new Intent(this, EventsTableActivity.class);
                    eventsTableIntent.putExtra("events", true);
                    startActivity(eventsTableIntent);
                }
                return true;
            case R.id.action_device:
                // The device screen variant is chosen by the global Concox flag.
                if (GlobalVars.getConcox()) {
                    Intent deviceIntent = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(deviceIntent);
                } else {
                    Intent deviceIntent = new Intent(this, DeviceTableActivity.class);
                    startActivity(deviceIntent);
                }
                return true;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause(){
        Log.e("INFO", "onPause ChangePasswordActivity");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate did not reach the database open.
        if (userDb != null) {
            userDb.close();
        }
        super.onDestroy();
    }

    /**
     * Checks the fields in order and reports only the first problem, showing an error dialog and
     * returning false; returns true without a dialog when all pass.
     */
    public boolean isDataCorrect(){
        boolean valid = false;
        String errorDetails1 = "", errorDetails2 = "", errorDetails3 = "";

        // Trimming means a field holding only spaces counts as empty.
        if (edtCurrentPassword.getText().toString().trim().length() == 0) {
            errorDetails1 = getString(R.string.fieldCannotBeEmpty1);
            errorDetails2 = getString(R.string.currentPassword);
            errorDetails3 = getString(R.string.fieldCannotBeEmpty2);
        } else {
            if (edtNewPassword.getText().toString().trim().length() == 0) {
                errorDetails1 = getString(R.string.fieldCannotBeEmpty1);
                errorDetails2 = getString(R.string.newPassword);
                errorDetails3 = getString(R.string.fieldCannotBeEmpty2);
            } else {
                if (edtConfirmPassword.getText().toString().trim().length() == 0) {
                    errorDetails1 = getString(R.string.fieldCannotBeEmpty1);
                    errorDetails2 = getString(R.string.confirmNewPassword);
                    errorDetails3 = getString(R.string.fieldCannotBeEmpty2);
                } else {
                    // The match test uses the untrimmed text, so "abc " and "abc" are reported as
                    // not matching even though both passed the emptiness checks.
                    if (edtNewPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
                        valid = true;
                    }else
                    {
                        Log.i("INFO", "no coincideixen");
                        errorDetails2 = getString(R.string.passwordsDoNotMatch);
                    }
                }
            }
        }

        if (!valid) {

            // For a mismatch only the middle part is set, so the message becomes a space, the
            // mismatch text and another space.
            String errorMsg = errorDetails1 + " " + errorDetails2 + " " + errorDetails3;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Error);
            builder.setMessage(errorMsg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return valid;
    }

    /**
     * The key argument is not used; the value goes to the database through its own short-lived
     * connection, which is closed straight away, and then to GlobalVars.
     */
    public void savePreferences(String key, String value) {
        final UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        final  SQLiteDatabase db = usdbh.getWritableDatabase();


        usdbh.UpdateUsers(db,value) ;
        db.close();

        GlobalVars.setPasswordDB(value);

    }

    /**
     * Only "ChangePassword" produces a URL; matches needs the whole string to match, so any other
     * method name leaves url null.
     */
    public void invokeWS(String method, String... params){


        String url = null;
        if(method.matches("ChangePassword")){

            url = wS.createChangePasswordURL(params[0], params[1], params[2], method);

        }


        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.put(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // The reply is reduced to an integer code by WebService; 1 means the server
                // accepted the change.
                int responseChangePassword = wS.getResponseChangePassword(responseBody);
                if (responseChangePassword == 1) {
                    // The local copy is updated only after the server confirms, so a rejected
                    // change leaves the stored password as it was.
                    savePreferences("password",newPassword);
                    showAlert(R.string.changeUserPassword, R.string.userPasswordChangedOK);
                } else {
                    // Any code other than 1 is mapped to a string resource id for the dialog text.
                    int errorMessage = wS.getErrorMessage(responseChangePassword);
                    showAlert(R.string.Error, errorMessage);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                showAlert(R.string.Error, R.string.Noconexion);
            }

        });
    }

    /**
     * Both arguments are string resource ids, not literal text.
     */
    public void showAlert(int title, int internetError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(internetError);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart ChangeUserPasswordActivity");
        super.onRestart();
        // onRestart runs before onStart increments the counter, so zero here means no other
        // tracked activity was started while this one was stopped.
        if(GlobalVars.getActivities()==0)
            Log.i("INFO", "BACK FROM BACKGROUND");
    }
    @Override
    protected void onStop() {
        Log.i("INFO", "onStop ChangeUserPasswordActivity");
        super.onStop();
        // Paired with the increment in onStart; the two together keep the shared count of started
        // activities balanced.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart ChangeUserPasswordActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }

}
