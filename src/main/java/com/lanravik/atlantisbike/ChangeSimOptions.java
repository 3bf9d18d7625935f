/*
 * Lets the user change the SIM settings of the current tracking device. It fetches the device's
 * SIM, the operator APN list and the country phone prefixes with one GET, fills a prefix spinner
 * and an operator spinner, and lets the user pick a preset APN or type a custom one. A button
 * builds a JSON body and PUTs it. When the server answers with code 1, the SMS app opens with a
 * configuration command addressed to the SIM's number; returning from it saves the device locally
 * and opens the settings screen. The spinner listeners and both buttons share state through fields
 * such as ApnName, StateApn, prefix, idApn, isCustom and sim, and sim only exists once the GET has
 * answered.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry extras with the boolean "renoveSIM". It switches the screen
 * between a plain SIM change and a SIM renewal, which uses a different endpoint and command type.
 */
public class ChangeSimOptions extends AppCompatActivity {
    private static final String TAG = "INFO";

    private RelativeLayout container;
    private TextView txtNumber, txtOperador;
    /**
     * Bound to the same R.id.editNumber view as editNumber below.
     */
    private EditText edit2;
    private EditText editOperador;
    private Button btnChange, btnIMEIregister;
    private Button btnChange2;
    private TextView txtApn, txtUsername, txtPass,OperatorTxt;
    private EditText editApn, editUsername, editPass, editNumber,edtIMEIPlaceHolder,edtMSISDNPlaceHolder;
    private Spinner spinnerPrefix, spinnerOperador;

    /**
     * Credentials taken from GlobalVars in onCreate and sent with every request, either in the GET
     * URL or in the PUT body.
     */
    private String userPrf;
    private String passwordPrf;
    /**
     * Device record used for its deviceTypeId and comType when the SMS is built, and written back
     * to the local DB after the change succeeds.
     */
    Device dev;
    String imei;
    /**
     * Number the configuration SMS is addressed to. CreaJson sets it to the same value it sends as
     * Msisdn.
     */
    String telefon;
    /**
     * SIM returned by the GET. It stays null until that response arrives, so code that reads it
     * before then throws.
     */
    SimClass sim;
    /**
     * Operators for the selected country, at the same indexes as their labels in values2. Only the
     * final extra spinner entry has no match here.
     */
    List<Operador> listOperador_aux;
    List<Prefix> listPrefix_aux;
    int responseChange;
    private SMSsender sms = new SMSsender();

    /**
     * Result codes parsed from server responses; only 1 is treated as success.
     */
    int responseSimOp = 0, responseListOperador = 0, responseValidateImei=0;
    /**
     * values holds sorted "country|phone|iso2" strings and valuesDef holds the matching spinner
     * labels. A spinnerPrefix position indexes both lists.
     */
    List<String> values, valuesDef;
    List<Prefix> listPrefix = new ArrayList<>();
    List<Operador> listOperador = new ArrayList<>();


    WebService wS = new WebService();
    /**
     * Labels of spinnerOperador. The last entry is either the "other operators" string or the
     * SIM's current custom APN.
     */
    List<String> values2 = new ArrayList<String>();

    /**
     * APN chosen in the UI. The operator listener or btnChange writes these, and CreaJson and
     * EnviaMissatge read them.
     */
    String ApnName = "", StateApn = "", UsernameApn = "", PasswordApn = "";
    /**
     * isCustom is 1 for a user-entered APN. idApn is 0 when a new custom APN is being created.
     */
    int isCustom = 0, idApn = 0;
    /**
     * Phone prefix token of the selected country, prepended to the typed number in CreaJson. It is
     * overwritten every time values is tokenized.
     */
    String prefix = "";
    int IsCustom = 0;
    String operador = "";

    /**
     * Stays false until prefixChanged has run once, so the first prefix selection event does not
     * replace the operator list built by printListView or print.
     */
    boolean PVez = false;
    /**
     * Holds the country display-name token from the last tokenized prefix entry.
     */
    String count = "";
    Boolean renoveSIM = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sim_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        edit2 = (EditText) findViewById(R.id.editNumber);
        txtNumber = (TextView) findViewById(R.id.txtNumber);
        txtOperador = (TextView) findViewById(R.id.txtOperador);
        spinnerPrefix = (Spinner) findViewById(R.id.spinnerPrefix);
        editOperador = (EditText) findViewById(R.id.editOperator);
        btnChange = (Button) findViewById(R.id.btnChange);
        btnChange2 = (Button) findViewById(R.id.btnChange2);
        txtApn = (TextView) findViewById(R.id.txtApn);
        editApn = (EditText) findViewById(R.id.editApn);
        txtUsername = (TextView) findViewById(R.id.txtUsername);
        editUsername = (EditText) findViewById(R.id.editUsername);
        txtPass = (TextView) findViewById(R.id.txtPaaword);
        editPass = (EditText) findViewById(R.id.editPassword);
        spinnerOperador = (Spinner) findViewById(R.id.spinnerOperador);
        OperatorTxt = (TextView) findViewById(R.id.OperatorTxt);
        edtIMEIPlaceHolder = (EditText) findViewById(R.id.edtIMEIPlaceHolder);

        // GlobalVars must already hold the user, password and IMEI; they identify the device in
        // every request.
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        editNumber = (EditText) findViewById(R.id.editNumber);
        edtMSISDNPlaceHolder = (EditText) findViewById(R.id.edtMSISDNPlaceHolder);

        // getBoolean gives false when the key is missing from the extras.
        renoveSIM = getIntent().getExtras().getBoolean("renoveSIM");

        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);

        // The device comes from the local DB for this user; any exception during the lookup falls
        // back to the device kept in GlobalVars.
        SQLiteDatabase db = usdbh.getWritableDatabase();
        try {
            dev = usdbh.ReturnDevice(db, userPrf);
        }catch (Exception e){
            dev =  GlobalVars.getdev();
        }
        db.close();
        usdbh.close();
        //seteja a false el edit
        edtMSISDNPlaceHolder.setEnabled(false);

        // Asynchronous: the spinners and sim are set in the callback, after onCreate has returned.
        invokeWSimOp("GetSimWithOptions");

        if(renoveSIM){
            // Creamos una alerta para avisar al usuario de la renovación de la SIM
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.alertDialog);
            alertDialogBuilder.setMessage(R.string.avisoRenove);
            alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }


        // Three cases, decided by what the selected entry is: the "other operators" entry, the
        // final custom-APN entry, or a preset operator.
        spinnerOperador.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                try {

                    // A blank custom APN: editors are cleared and shown, btnChange becomes the
                    // action, and idApn 0 with isCustom 1 asks the server for a new custom APN.
                    if (values2.get(i).equals(getResources().getString(R.string.AltresOperadors))) {
                        editOperador.setText("");
                        editApn.setText("");
                        editUsername.setText("");
                        editPass.setText("");
                        txtOperador.setVisibility(View.VISIBLE);
                        txtApn.setVisibility(View.VISIBLE);
                        txtUsername.setVisibility(View.VISIBLE);
                        txtPass.setVisibility(View.VISIBLE);
                        editOperador.setVisibility(View.VISIBLE);
                        editApn.setVisibility(View.VISIBLE);
                        editUsername.setVisibility(View.VISIBLE);
                        editPass.setVisibility(View.VISIBLE);
                        btnChange2.setVisibility(View.INVISIBLE);
                        btnChange.setVisibility(View.VISIBLE);
                        idApn = 0;
                        isCustom = 1;
                    } else if ((spinnerOperador.getSelectedItemPosition() == values2.size() - 1)) {
                        editOperador.setText(sim.OperatorName);
                        editApn.setText(sim.ApnName);
                        editUsername.setText(sim.Username);
                        editPass.setText(sim.Password);
                        edtMSISDNPlaceHolder.setText(sim.Msisdn);
                        txtOperador.setVisibility(View.VISIBLE);
                        txtApn.setVisibility(View.VISIBLE);
                        txtUsername.setVisibility(View.VISIBLE);
                        txtPass.setVisibility(View.VISIBLE);
                        editOperador.setVisibility(View.VISIBLE);
                        editApn.setVisibility(View.VISIBLE);
                        editUsername.setVisibility(View.VISIBLE);
                        editPass.setVisibility(View.VISIBLE);
                        btnChange2.setVisibility(View.INVISIBLE);
                        btnChange.setVisibility(View.VISIBLE);

                        isCustom = 1;
                        idApn = sim.IdApn;
                    } else {

                        editOperador.setVisibility(View.INVISIBLE);
                        editApn.setVisibility(View.INVISIBLE);
                        editUsername.setVisibility(View.INVISIBLE);
                        editPass.setVisibility(View.INVISIBLE);
                        btnChange2.setVisibility(View.VISIBLE);
                        btnChange.setVisibility(View.INVISIBLE);
                        txtOperador.setVisibility(View.INVISIBLE);
                        txtApn.setVisibility(View.INVISIBLE);
                        txtUsername.setVisibility(View.INVISIBLE);
                        txtPass.setVisibility(View.INVISIBLE);

                        //la posició del spinner coincideix amb la de listOperador_aux

                        ApnName = listOperador_aux.get(i).getapnName();
                        StateApn = listOperador_aux.get(i).getstateApn();
                        UsernameApn = listOperador_aux.get(i).getuserName();
                        PasswordApn = listOperador_aux.get(i).getpassword();
                        isCustom = listOperador_aux.get(i).getisCustomApn();
                        idApn = listOperador_aux.get(i).getidApn();
                        operador = listOperador_aux.get(i).getoperatorName();
                        edtMSISDNPlaceHolder.setText(sim.Msisdn);

                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Prefix changes are handled in prefixChanged, which skips the first event.
        spinnerPrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    prefixChanged(i);

                } catch (Exception e) {
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Custom path: nothing is sent unless the operator and APN fields are filled. The editor
        // contents then replace the APN fields before the JSON is built.
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogCorrectFieldOp(v) == 0) {
                    ApnName = editApn.getText().toString();
                    UsernameApn = editUsername.getText().toString();
                    PasswordApn = editPass.getText().toString();
                    operador = editOperador.getText().toString();
                    CreaJson();
                }


            }
        });


        // Preset path: the APN fields were already set by the operator listener, so the JSON is
        // built from them directly.
        btnChange2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    CreaJson();


                } catch (Exception iex) {


                }
            }
        });

    }

    /**
     * Builds {user, password, imei, simNew:{Msisdn, IdApn, Apn:{IdApn, StateApn, OperatorName,
     * ApnName, UserName, Password, IsCustomApn}}} from the shared fields and sends it. For a
     * renewal it also adds typeSim 3 and uses the other endpoint.
     */
    public void CreaJson() {

        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("user", userPrf);
            jsonParams.put("password", passwordPrf);
            jsonParams.put("imei", imei);

            JSONObject jsonParams2 = new JSONObject();
            // A blank number field keeps the SIM's current Msisdn. Otherwise the country prefix is
            // prepended: with prefix "34" and the field holding "123", both Msisdn and telefon
            // become "34123".
            if (editNumber.getText().toString().trim().length() == 0) {
                telefon = sim.Msisdn;
                jsonParams2.put("Msisdn", sim.Msisdn);

            } else {

                telefon = (prefix.equals("vacio") ? "" : prefix) + editNumber.getText().toString();
                jsonParams2.put("Msisdn", telefon);


            }
            jsonParams2.put("IdApn", idApn);


            JSONObject jsonParams3 = new JSONObject();
            jsonParams3.put("IdApn", idApn);
            jsonParams3.put("StateApn", StateApn);
            jsonParams3.put("OperatorName", operador);
            jsonParams3.put("ApnName", ApnName);

            // Blank or null credentials become "", because org.json drops a key whose value is
            // null. UserName and Password are therefore always present.
            if (UsernameApn == null || UsernameApn.trim().length() == 0) UsernameApn = "";

            if (PasswordApn == null || PasswordApn.trim().length() == 0) PasswordApn = "";

            jsonParams3.put("UserName", UsernameApn);
            jsonParams3.put("Password", PasswordApn);
            jsonParams3.put("IsCustomApn", isCustom);

            jsonParams2.put("Apn", jsonParams3);

            jsonParams.put("simNew", jsonParams2);



            // A plain change goes to "ChangeSim"; a renewal adds typeSim 3 and goes to
            // "ChangetypeSim".
            if (!renoveSIM){
                invokeWSChange("ChangeSim", jsonParams);
            }else {
                jsonParams.put("typeSim", 3);
                invokeWSChange("ChangetypeSim", jsonParams);
            }




        } catch (JSONException e) {
            // When building the JSON fails, the error is only logged and no request is sent.
            e.printStackTrace();
        }


    }

    /**
     * Sends the JSON as a PUT. On result code 1 it goes on to the SMS step; any other code shows
     * the server's error message, and a connection failure shows a dialog.
     */
    public void invokeWSChange(String WS, JSONObject jObject) {
        StringEntity entity = null;

        try {
            // If the entity cannot be built, entity stays null and the PUT is still attempted.
            entity = new StringEntity(jObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String UrlFinal = null;
        try {

            // Only these two endpoint names get a URL; both are built by
            // createChangeVehicleProfileURL.
            if (WS.matches("ChangeSim") || WS.matches("ChangetypeSim")) {
                Log.i(TAG,"SI ES ChangeSim o ChangeTypeSim");
                UrlFinal = wS.createChangeVehicleProfileURL(WS);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.put(this, UrlFinal, entity, "application/json", new TextHttpResponseHandler() {
                // Handlear los datos devueltos por el WS (PUT)
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.i(TAG, "onSuccess");
                    // The result code is parsed with the same helper that parses login responses.
                    responseChange = wS.getResponseLogin(responseString);
                    if (responseChange == 1) {
                        // Enviamos la configuración al dispositivo por SMS
                        if (renoveSIM)
                            EnviaMissatge(dev.deviceTypeId,3);
                        else
                            EnviaMissatge(dev.deviceTypeId,dev.comType);
                    } else {
                        // Si existe un error se muestra un Alert Dialog
                        Log.i(TAG, "responseLogin:" + responseChange);
                        // getErrorMessage turns the result code into a string resource id for the
                        // dialog.
                        int Mensaje = wS.getErrorMessage(responseChange);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
                        alertDialogBuilder.setTitle(R.string.Error);
                        alertDialogBuilder.setMessage(Mensaje);
                        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                }

                // Handlear los datos pedidos, en caso de error
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    // Si se ha producido un error de conexion con el servidor
                    showAlert(R.string.Error, R.string.Noconexion);

                }
            });
        } catch (Exception ex) {

        }
    }

    public void invokeWSChangePlan(String WS, JSONObject jObject) {
    }

    /**
     * Only comType 3 or 4 produces an SMS; any other value does nothing. The command text comes
     * from ATLProtocol and the current ApnName, UsernameApn and PasswordApn. Device type 54 uses
     * the Conc variant of the builder. A returned "UNSUPPORTED" shows an error instead of opening
     * the SMS app.
     */
    public void EnviaMissatge(final int deviceTypeId, int comType) {
        final String message;

        if ((comType == 3) || (comType == 4)) {
            if (deviceTypeId == 54) {
                message = ATLProtocol.getLowRegister2CommandConc(deviceTypeId,this.ApnName,this.UsernameApn,this.PasswordApn);
                if (!message.equals("UNSUPPORTED")) {
                    // Send SMS
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                    smsIntent.setData(Uri.parse("smsto:"+this.telefon));
                    smsIntent.putExtra("sms_body", message);
                    smsIntent.putExtra("exit_on_sent", true);
                    startActivityForResult(smsIntent, 100);
                } else
                    showAlert(R.string.Error, R.string.error100);
            } else {
                // Every other device type uses the general builder with the same APN fields.
                message = ATLProtocol.getLowRegister2Command(deviceTypeId,this.ApnName,this.UsernameApn,this.PasswordApn);
                if (!message.equals("UNSUPPORTED")) {
                    // Send SMS
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                    smsIntent.setData(Uri.parse("smsto:"+this.telefon));
                    smsIntent.putExtra("sms_body", message);
                    smsIntent.putExtra("exit_on_sent", true);
                    startActivityForResult(smsIntent, 100);
                } else
                    showAlert(R.string.Error, R.string.error100);
            }
        }
    }

    /**
     * Shows a success or failure dialog for an SMS result.
     */
    public void processSMSresponse(Boolean OK) {
        if (OK) {
            showAlert(R.string.deviceTab, R.string.smsSentOk);

        } else {
            showAlert(R.string.Error, R.string.smsSentError);

        }
    }

    /**
     * Cannot be dismissed with back. OK stores the device for this user, passing 3 as the last
     * argument, and then opens SettingsActivity.
     */
    public void showAlertChangeOK(int title, int desc) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(desc);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                UsersSQLiteHelper usdbh =
                        new UsersSQLiteHelper(ChangeSimOptions.this, "DBUsers", null, 1);

                SQLiteDatabase db = usdbh.getWritableDatabase();
                usdbh.insertDevice(db,userPrf, dev.imei, dev.deviceName, dev.deviceTypeId, dev.lastPosAltitude, dev.lastPosGpsFix, dev.lastPosGpsTime, dev.lastPosHeading, dev.lastPosLatitude, dev.lastPosLongitude, dev.lastPosSpeed, telefon, 3);
                db.close();
                usdbh.close();
                Intent nexScreen = new Intent(ChangeSimOptions.this, SettingsActivity.class);
                ChangeSimOptions.this.startActivity(nexScreen);
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Plain blocking message dialog; OK only closes it.
     */
    public void showAlert(int title, int desc) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(desc);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();


    }



    /**
     * Cancelable variant: OK opens SettingsActivity, and back only closes the dialog. The Finalize
     * argument is not read.
     */
    public void showAlert(int title, int desc,boolean Finalize) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(desc);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent nexScreen = new Intent(ChangeSimOptions.this, SettingsActivity.class);
                ChangeSimOptions.this.startActivity(nexScreen);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();


    }

    /**
     * Fills both spinners for a plain change from listPrefix, listOperador and the SIM's current
     * APN values. The prefix entry whose ISO code equals the SIM's stateApn is selected, and the
     * operator spinner is set to the SIM's current APN.
     */
    public void printListView(String ApnName, String OperatorName, String PasswordApn, String stateApn, String UsernameApn, int isCustoma, String Msisdn) {
        Log.i(TAG, "printListView");
        values = new ArrayList<String>();
        valuesDef = new ArrayList<String>();
        listPrefix_aux = new ArrayList<>(listPrefix);
        int predeterminado = listPrefix.size();

        // Each prefix becomes "country|phone|iso2". An empty phone is replaced by the marker
        // "vacio", because StringTokenizer merges adjacent delimiters and would otherwise return
        // only two tokens.
        for (int n = 0; n < listPrefix.size(); n++) {
            Locale loc = new Locale("", listPrefix.get(n).getiso2());
            if (listPrefix.get(n).getphone().trim().length() == 0) {
                values.add(loc.getDisplayCountry() + "|" + "vacio" + "|" + listPrefix.get(n).getiso2());
            } else
                values.add(loc.getDisplayCountry() + "|" + listPrefix.get(n).getphone() + "|" + listPrefix.get(n).getiso2());
        }

        // The display country comes first in each string, so the prefixes are sorted
        // alphabetically by country name. From here on, spinner positions refer to this sorted
        // order.
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

        for (int n = 0; n < listPrefix.size(); n++) {

            StringTokenizer st = new StringTokenizer(values.get(n), "|");
            count = st.nextToken();
            prefix = st.nextToken();
            StateApn = st.nextToken();
            // Entries with the "vacio" marker are labelled with two spaces and the country only.
            if (prefix.equals("vacio")) {
                valuesDef.add("  " + count);
            } else
                valuesDef.add(prefix + " " + count);

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesDef);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrefix.setAdapter(adapter);

        // For a renewal the device locale's country is preselected. prefixChanged is called
        // directly, but it only rebuilds the operator list once PVez is true.
        if (renoveSIM){
            int posicion = getPosPais();
            spinnerPrefix.setSelection(posicion);
            prefixChanged(posicion);
        }
        // Finds the entry whose ISO code equals the SIM's stateApn; setting n to size ends the
        // loop. StateApn is left holding that entry's ISO code, or the last entry's code when none
        // matches, and the operator filter below uses it.
        for (int n = 0; n < listPrefix.size(); n++) {
            StringTokenizer st = new StringTokenizer(values.get(n), "|");
            count = st.nextToken();
            prefix = st.nextToken();
            StateApn = st.nextToken();
            if (StateApn.equals(stateApn)) {
                spinnerPrefix.setSelection(n);
                n = listPrefix.size();
            }
        }
        Log.i(TAG, "printListView");
        listOperador_aux = new ArrayList<>();

        // values2 and listOperador_aux are appended together so that their indexes stay aligned.
        for (int n = 0; n < listOperador.size(); n++) {
            if (listOperador.get(n).getstateApn().equals(StateApn)) {
                values2.add(listOperador.get(n).getoperatorName() + " " + listOperador.get(n).getapnName());
                listOperador_aux.add(listOperador.get(n));
            }
        }


        // A custom APN is added as the last entry and selected, which matches the operator
        // listener's "last position" case. Its values are prefilled in the editors.
        if (isCustoma == 1) {
            values2.add(OperatorName + " " + ApnName);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, values2);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOperador.setAdapter(adapter2);
            spinnerOperador.setSelection(values2.size() - 1);
            editOperador.setText(OperatorName);
            editApn.setText(ApnName);
            editUsername.setText(UsernameApn);
            editPass.setText(PasswordApn);
            edtMSISDNPlaceHolder.setText(Msisdn);
            editOperador.setVisibility(View.VISIBLE);
            editApn.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.VISIBLE);
            editPass.setVisibility(View.VISIBLE);
            edtMSISDNPlaceHolder.setVisibility(View.VISIBLE);


        } else if (isCustoma == 0) {
            values2.add(getResources().getString(R.string.AltresOperadors));
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values2);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOperador.setAdapter(adapter2);

            for (int n = 0; n < listOperador_aux.size(); n++) {
                if (listOperador_aux.get(n).getidApn() == sim.getIdApn()) {
                    spinnerOperador.setSelection(n);
                }
            }
        }
    }//printListView

    /**
     * Renewal variant of printListView. The prefix spinner is preselected from the device locale
     * rather than from the SIM, and the operator list always ends with "other operators". Each
     * entry also carries idPrefix as a fourth token, but only the first three are read.
     */
    public void print() {
        Log.i(TAG, "printListView");
        values = new ArrayList<String>();
        valuesDef = new ArrayList<String>();
        listPrefix_aux = new ArrayList<>(listPrefix);
        edtMSISDNPlaceHolder.setText(sim.Msisdn);
        int predeterminado = listPrefix.size();

        for (int n = 0; n < listPrefix.size(); n++) {
            Locale loc = new Locale("", listPrefix.get(n).getiso2());
            if (listPrefix.get(n).getphone().trim().length() == 0) {
                values.add(loc.getDisplayCountry() + "|" + "vacio" + "|" + listPrefix.get(n).getiso2() + "|" + listPrefix.get(n).getidPrefix());
            } else
                values.add(loc.getDisplayCountry() + "|" + listPrefix.get(n).getphone() + "|" + listPrefix.get(n).getiso2() + "|" + listPrefix.get(n).getidPrefix());
        }

        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

        for (int n = 0; n < listPrefix.size(); n++) {

            StringTokenizer st = new StringTokenizer(values.get(n), "|");
            count = st.nextToken();
            prefix = st.nextToken();
            StateApn = st.nextToken();
            valuesDef.add(prefix.equals("vacio") ? "  " + count : prefix + " " + count);

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuesDef);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrefix.setAdapter(adapter);
        //verifica el pais donde esta el usuario
        Locale current = Locale.getDefault();
        String country = current.getCountry();
        for (int n = 0; n < listPrefix.size(); n++) {
            StringTokenizer st = new StringTokenizer(values.get(n), "|");
            count = st.nextToken();
            prefix = st.nextToken();
            StateApn = st.nextToken();
            if (StateApn.equals(country)) {
                spinnerPrefix.setSelection(n);
                n = listPrefix.size();
            }
        }
        Log.i(TAG, "printListView");
        // StateApn now holds the ISO code of the matched entry, or of the last one when no entry
        // matched. Only operators of that country are listed.
        listOperador_aux = new ArrayList<>();

        for (int n = 0; n < listOperador.size(); n++) {
            if (listOperador.get(n).getstateApn().equals(StateApn)) {
                values2.add(listOperador.get(n).getoperatorName() + " " + listOperador.get(n).getapnName());
                listOperador_aux.add(listOperador.get(n));
            }
        }

        values2.add(getResources().getString(R.string.AltresOperadors));
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperador.setAdapter(adapter2);


    }//print


    /**
     * Requests the SIM, operator APNs and prefixes for this user and IMEI. On code 1 it parses all
     * three from the same response and fills the screen, using print for a renewal and
     * printListView otherwise.
     */
    public void invokeWSimOp(String WS) {
        Log.i(TAG, "dins invokeWS");

        String UrlFinal = null;
        if (WS.matches("GetSimWithOptions")) {
            Log.i(TAG,"SI ES GetSimWithOptions");
            UrlFinal = wS.createSimOpURL(WS, userPrf, passwordPrf, imei);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(UrlFinal, new TextHttpResponseHandler() {
            // Handlear los datos devueltos por el WS (GET)
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i(TAG, "onSuccess");
                // The code is parsed with the helper used for event lists; 1 means the data can be
                // read.
                responseSimOp = wS.getResponseListEvents(responseString);
                if (responseSimOp == 1) {
                    // Decodificamos datos en JSON y los guardamos
                    listOperador = wS.getApnData(responseString);
                    listPrefix = wS.getPrefixData(responseString);
                    // sim is assigned before print or printListView runs, because both read it.
                    if(renoveSIM) {
                        sim = wS.getSimData(responseString);
                        print();
                    }else {

                        sim = wS.getSimData(responseString);
                        if (sim != null) printListView(sim.ApnName, sim.OperatorName, sim.Password, sim.StateApn, sim.Username, sim.IsCustomApn, sim.Msisdn);
                    }
                } else {
                    Log.i(TAG, "login incorrecte");
                    // Si ha habido error se muestra un Alert Dialog
                    Log.i(TAG, "responseLogin:" + responseSimOp);
                    int Mensaje = wS.getErrorMessage(responseSimOp);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
                    alertDialogBuilder.setTitle(R.string.Error);
                    alertDialogBuilder.setMessage(Mensaje);
                    alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }

            // Handlear los datos pedidos, en caso de error
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Si se ha producido un error de conexion con el servidor
                showAlert(R.string.Error, R.string.NoconexionIn);

            }
        });
    }//invokeWSimOp


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_sim, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Navigation items. Events opens HistoricalActivtiy for comType 2 or 3 and
        // EventsTableActivity otherwise, both with events=true.
        switch (item.getItemId()) {
            case R.id.action_device:
                // The Concox flag in GlobalVars chooses which device table screen opens.
                if(GlobalVars.getConcox())
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this, DeviceTableActivity.class));

                return true;
            case R.id.action_events:
                if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                    Intent nexScreen = new Intent(this, HistoricalActivtiy.class);
                    nexScreen.putExtra("events", true);
                    startActivity(nexScreen);
                } else {
                    Intent nexScreen = new Intent(this, EventsTableActivity.class);
                    nexScreen.putExtra("events", true);
                    startActivity(nexScreen);
                }
                return true;
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);

    }//onOptionsItemSelected

    /**
     * Returns 1 and shows a dialog when the operator name or the APN is blank, otherwise 0. Only
     * the first blank field is reported, operator name first. Username and password may be empty.
     */
    public int dialogCorrectFieldOp(View view) {

        int error = 0;
        String textError = "", fieldError = "", textError2 = "";

        if (editOperador.getText().toString().trim().length() == 0) {
            textError = getString(R.string.fieldCannotBeEmpty1);
            fieldError = getString(R.string.OpName);
            textError2 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;

        } else if (editApn.getText().toString().trim().length() == 0) {
            textError = getString(R.string.fieldCannotBeEmpty1);
            fieldError = getString(R.string.Apn);
            textError2 = getString(R.string.fieldCannotBeEmpty2);
            error = 1;
        }

        if (error == 1) {
            // The message is put together from three strings around the field name, for example
            // start text, "APN", end text.
            String textError_full = textError + " " + fieldError + " " + textError2;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangeSimOptions.this);
            alertDialogBuilder.setTitle(R.string.Error);
            alertDialogBuilder.setMessage(textError_full);
            alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }


        return error;
    }

    /**
     * Request code 111 repeats the btnChange action and 112 repeats the btnChange2 action once
     * permission is granted. A denial for either shows a cancelable dialog whose OK opens the
     * settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            btnChange.callOnClick();
        } else if (requestCode == 112 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            btnChange2.callOnClick();
        } else if (requestCode == 111 || requestCode == 112) {
            showAlert(R.string.Error, R.string.permisionSMS, false);


        }

    }


    /**
     * Scans the sorted prefix entries for the device locale's ISO code. A later match replaces an
     * earlier one, and -1 is returned when none matches.
     */
    private int getPosPais() {
        int posicion = -1;
        // locale
        String cID= Locale.getDefault().getCountry();

        // Holds the three tokens of one entry: country name, phone prefix and ISO code.
        String [] isocountries= new String[3];

        for (int k=0; k<values.size(); k++){
            StringTokenizer st = new StringTokenizer(values.get(k), "|");
            isocountries[0] = st.nextToken();
            isocountries[1] = st.nextToken();
            isocountries[2] = st.nextToken();
            if (isocountries[2].equals(cID) ){
                posicion = k;
            }
        }

        return posicion;

    }

    /**
     * The first call only sets PVez. Later calls take the selected entry's prefix and ISO code,
     * refilter operators by that code and reset the operator spinner with "other operators" at the
     * end. Any custom-APN entry is dropped, and the new adapter fires the operator listener again.
     */
    private void prefixChanged(int i){
        if (PVez) {
            StringTokenizer st = new StringTokenizer(values.get(i), "|");
            count = st.nextToken();
            prefix = st.nextToken();
            StateApn = st.nextToken();
            values2.clear();
            listOperador_aux = new ArrayList<>();
            for (int n = 0; n < listOperador.size(); n++) {
                if (listOperador.get(n).getstateApn().equals(StateApn)) {
                    values2.add(listOperador.get(n).getoperatorName() + " " + listOperador.get(n).getapnName());
                    listOperador_aux.add(listOperador.get(n));
                }
            }

            values2.add(getResources().getString(R.string.AltresOperadors));
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values2);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOperador.setAdapter(adapter2);
        }
        PVez = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the SMS intent. Any result, sent or not, shows the success dialog
        // that saves the device.
        if (requestCode == 100 )
            showAlertChangeOK(R.string.app_name, R.string.changeSimDetails);
    }
}
