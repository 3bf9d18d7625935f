/*
 * Shows the trust-circle alerts for the user's device and starts the screens that create or edit
 * one. onCreate checks the contacts permission. invokeWS then fetches the alerts and the credit
 * total, the device is loaded from the local database, and the number of event types is stored in
 * GlobalVars. imprimeixDades fills the list, naming each entry from contacts when the permission
 * allows it. New contacts come either from the contact picker or, when the permission is refused,
 * from CargarView's manual dialog, whose prefix spinner is filled by invokeWSPrefix and
 * printListView. The device type decides which editor activity starts, and every start carries the
 * current credit total.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class CirculoConfianzaActivity extends AppCompatActivity {

    //ListView
    ListView liViEvents;
    /**
     * Alerts returned by the server, in server order; row positions in the list view map one to
     * one onto this list, so the click handler indexes it directly by position.
     */
    List<AvisosClass> listAvisos;
    /**
     * Device read from the local database, or taken from GlobalVars when that read throws; its
     * deviceTypeId chooses between the Concox editor and the other editor.
     */
    Device dev;
    int[] Eventos;
    /**
     * Prefix rows stored as "country|phone|iso2|id" and sorted; entry i here matches spinner row i
     * in valuesDef, which is what lets the manual dialog read the selected row back.
     */
    List<String> values;
    /**
     * Spinner labels in the form "phone country", built from values in the same sorted order.
     */
    List<String> valuesDef;

    private Spinner spinnerPrefix;
    private Button btnClose;
    private Button buttonAdd;
    private ContactsManager contacts;

    /**
     * Request code used by the add button; a refusal under this code opens the manual-entry dialog
     * instead of the picker.
     */
    private static final int READ_CONTACTS_REQUEST_CODE = 111;
    /**
     * Request code used by onCreate when the permission is missing; either answer still loads the
     * alert list.
     */
    private static final int READ_CONTACTS_REQUEST_CODE_NEW = 112;
    // Used for AsyncHttpClient
    private int responseWS = 0;
    private TextView txtCreditos;
    private String userPrf;
    private String passwordPrf;
    String imei;

    /**
     * Builds the request URLs and parses the server replies for both requests made here.
     */
    private WebService wS = new WebService();
    /**
     * Sent as the fourth parameter of the alert request.
     */
    String appType = "1";
    int getDeviceTypeIdAv = 0;
    /**
     * Credits reported by the server; it stays 0 until an alert reply arrives, so until then both
     * add paths show the no-credits dialog.
     */
    int TotalCreditos = 0;

    String Phone = "";
    /**
     * Status parsed from the prefix reply; only 1 means the list can be used.
     */
    int responseListPrefix = 0;
    List<Prefix> listPrefix = new ArrayList<Prefix>();


    //ListView custom in  DIALOG
    String count = "";
    /**
     * count, prefix, StateApn and idPrefix are scratch fields, overwritten every time a values
     * entry is split into its four tokens.
     */
    String prefix = "";
    String StateApn = "";
    int idPrefix = 0;
    List<Prefix> listPrefix_aux;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contacts = new ContactsManager(CirculoConfianzaActivity.this);
        super.onCreate(savedInstanceState);
        // Credentials and IMEI come from GlobalVars and are sent with the alert request.
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();

        setContentView(R.layout.activity_circulo_confianza);
        // The add button checks the contacts permission first, then the credit total, and only
        // then opens the contact picker.
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(CirculoConfianzaActivity.this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {

                    //Si tenim validacio de contactes!
                    //Ens mirem si te crèdits disponibles
                    if (TotalCreditos == 0) {
                        // With no credits an error dialog is shown and no editor is started.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CirculoConfianzaActivity.this);
                        // set title
                        alertDialogBuilder.setTitle(R.string.Error);
                        // set dialog message
                        alertDialogBuilder.setMessage(R.string.InfoNoCredits).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();
                    } else{
                        // The picked contact comes back through onActivityResult.
                        contacts.selectContact();
                    }
                }else{

                    // The answer arrives in onRequestPermissionsResult under
                    // READ_CONTACTS_REQUEST_CODE.
                    ActivityCompat.requestPermissions(CirculoConfianzaActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_REQUEST_CODE);
                }
            }
        });

        // Without the permission the load moves to onRequestPermissionsResult; when offline
        // nothing is requested and the list stays empty.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            if (isOnline()) {
                // cas 1 makes imprimeixDades resolve names from contacts, which the granted
                // permission allows here; the parameters go in the order user, password, IMEI, app
                // type.
                invokeWS(1, "GetAvisosmovil", userPrf, passwordPrf, imei, appType);

                //Agafamos device de la dabatase!!
                UsersSQLiteHelper usdbsh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
                SQLiteDatabase db = usdbsh.getWritableDatabase();

                //Segons comunicacio
                Device dev_prev;
                try {
                    // If reading the local database throws, the device held in GlobalVars is used
                    // instead.
                    dev_prev = usdbsh.ReturnDevice(db, userPrf);
                } catch (Exception e) {
                    dev_prev = GlobalVars.getdev();
                }
                dev = dev_prev;
                usdbsh.close();


                //Definim les capçeleres
                //Depenent del proocol
                if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) //CONCOX
                {
                    // Llista d’esdeveniments a mostrar
                    GlobalVars.setNumEv(7);

                } else {
                    // Number of event types the editors show: 7 for Concox, 14 for GMT200 and 15
                    // for any other type.
                    boolean mes_events_gmt200 = (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.GMT200);
                    // Llista d’esdeveniments a mostrar
                    int max_events_gmt200 = 14;
                    int max_events = 15;
                    GlobalVars.setNumEv(mes_events_gmt200 ? max_events_gmt200 : max_events);
                }
                GlobalVars.setAvisosS(getResources().getString(R.string.AvisosT));
                GlobalVars.setAvisosText(getResources().getString(R.string.AvisosText));

            }
        }
        else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_REQUEST_CODE_NEW);
        }

        liViEvents = (ListView) findViewById(R.id.list_events);
        // A tapped row opens the editor in update mode, passing that alert's events, the credit
        // total and "phone/name" as dades.
        liViEvents.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                Log.i("INFO", "onListItemClic");
                listAvisos.get(position).getPhone();

                //Concoxin va a través de un altre activity
                if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) {
                    // Concox devices are edited in their own activity; the extras match those of
                    // the other branch.
                    Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaConcoxActivity.class);
                    call_Activity.putExtra("cas", "UpdateAvis"); //Indiquem que fer...
                    // AvisosActius carries the alert's event data exactly as getEventos returns
                    // it.
                    call_Activity.putExtra("AvisosActius", listAvisos.get(position).getEventos());// Programacio actual sense mascares
                    call_Activity.putExtra("credits", TotalCreditos);
                    call_Activity.putExtra("dades", listAvisos.get(position ).getPhone()+"/"+listAvisos.get(position).getName()); //Dades de nom i telf

                    startActivity(call_Activity);
                } else { //--> ANTIC GMT200
                    // For an alert with phone 600111222 and name Home, dades is "600111222/Home".
                    Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaActivity.class);
                    call_Activity.putExtra("cas", "UpdateAvis"); //Indiquem que fer...
                    call_Activity.putExtra("AvisosActius", listAvisos.get(position).getEventos());// Programacio actual sense mascares
                    call_Activity.putExtra("dades", listAvisos.get(position ).getPhone()+"/"+listAvisos.get(position).getName()); //Dades de nom i telf
                    call_Activity.putExtra("credits", TotalCreditos);

                    startActivity(call_Activity);
                }


            }
        }); //OnItemClickListener

    }//ON CREATE


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ContactsManager checks whether the result belongs to it and, on success, hands back the
        // picked value.
        super.onActivityResult(requestCode, resultCode, data);
        contacts.onActivityResult(requestCode, resultCode, data, new ContactsManager.onSelectedEmail() {
            @Override
            public void onSuccess(String email) {

                //Autoalta !!
                if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) {
                    //Y entrará a NEWAvisos
                    Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaConcoxActivity.class);
                    // The picked value goes into dades unchanged, and cas "newAvis" opens the
                    // editor to create an alert.
                    call_Activity.putExtra("credits", TotalCreditos);
                    call_Activity.putExtra("cas", "newAvis");
                    call_Activity.putExtra("dades", email);
                    startActivity(call_Activity);
                }else {
                    Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaActivity.class);
                    call_Activity.putExtra("cas", "newAvis");
                    call_Activity.putExtra("credits", TotalCreditos);
                    call_Activity.putExtra("dades", email);
                    startActivity(call_Activity);

                }

            }

            // A failed or cancelled pick does nothing.
            @Override
            public void onFailure() {
            }
        });
    }


    /**
     * Returns true only when there is an active network and it reports itself connected; a null
     * NetworkInfo, which means no active network, gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
  /*
*This checks network connectivity and if network is avaiable it will retrn true else it will return false...
*/
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else
            return false;

    }

    /**
     * Fetches the alerts and the credit total; cas passes through to imprimeixDades and decides
     * how names are filled in. Only the "GetAvisosmovil" action builds a URL.
     */
    public void invokeWS(final int cas, String accion, String... parametros) {
        Log.i("INFO", "dins invokeWS");
        String urlWS = null;

        // matches takes a regex, but this literal has no special characters, so the test is plain
        // equality.
        if (accion.matches("GetAvisosmovil")) {
            urlWS = wS.createListAvisosMovilURL(parametros[0], parametros[1], parametros[2], parametros[3], accion);
            Log.i("INFO", "url built for " + accion);
        }

        // Llama al WS
        AsyncHttpClient client = new AsyncHttpClient();

        // The callbacks run when the request completes, so the list and credits update after
        // onCreate has returned.
        client.get(urlWS, new TextHttpResponseHandler() {

            /**
             * On Success
             */
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");

                // Code 1 reads the credits and the list and draws the list. Code 322 updates only
                // the credits and leaves the list as it was. Any other code shows the error
                // message mapped from it.
                responseWS = wS.getResponseListDevices(s);
                if (responseWS == 1) {

                    TotalCreditos = wS.getCreditosMan(s);
                    listAvisos = wS.geteventosdAv(s);
                    imprimeixDades(cas);

                } else if (responseWS == 322) {

                    TotalCreditos = wS.getCreditosMan(s);


                } else {
                    Log.i("INFO", "GetAvisosmovil incorrecte");
                    Log.i("INFO","responseWS:" + responseWS);
                    // Saca mensaje de error
                    int msg = wS.getErrorMessage(responseWS);
                    // Muestra mensaje de error
                    showAlert(R.string.Error, msg);
                }
            }
            /**
             * On failure
             */
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable t) {
                // On a transport failure a dialog is shown and the list keeps whatever it held
                // before.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                // Shows alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CirculoConfianzaActivity.this);
                // set title
                alertDialogBuilder.setTitle(R.string.Error);
                // set dialog message
                alertDialogBuilder.setMessage("No es pot connectar amb el servidor, Mostrem ultimes dades guardades").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });
    }


    /**
     * Sets each alert's display name and attaches a new adapter. With cas 1 the name is whatever
     * getContactDisplayNameByNumber returns for the phone; otherwise the phone number itself is
     * used as the name.
     */
    public void imprimeixDades(int cas) {
        for (int i = 0; i < listAvisos.size(); i++) {
            //Si ha entrat per pulsar no cal agafarç
            if(cas == 1){
                listAvisos.set(i, listAvisos.get(i));
                listAvisos.get(i).setName(contacts.getContactDisplayNameByNumber(listAvisos.get(i).getPhone()));
            }else{
                listAvisos.set(i, listAvisos.get(i));
                listAvisos.get(i).setName(listAvisos.get(i).getPhone());
            }
            //Propagamos nombres
        }
        // A new adapter replaces the old one on each call, so every load redraws from listAvisos.
        AvisosAdapter EventosAdapter = new AvisosAdapter(this, listAvisos);
        liViEvents.setAdapter(EventosAdapter);


    }


    //Missatge per pantalla d'alarma
    public void showAlert(int title, int msg) {
        // Dialog whose message is a resource id; setCancelable(false) means only OK closes it.
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false).
                setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    //Missatge per pantalla d'alarma
    public void showAlert(int title, String msg) {
        // Same dialog, for a message given as text.
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false).
                setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known item starts another screen and returns true to mark the item handled; any
        // other item goes to the superclass.
        switch (item.getItemId()) {

            case R.id.action_settings:
                startActivity(new Intent(CirculoConfianzaActivity.this, SettingsActivity.class));
                return true;

            case R.id.action_device:  //Call Device activity
                // The device table screen is chosen by GlobalVars.getConcox, not by dev.
                if (GlobalVars.getConcox()) {
                    startActivity(new Intent(CirculoConfianzaActivity.this, DeviceTableActivityConcox.class));
                }else {
                    startActivity(new Intent(CirculoConfianzaActivity.this, DeviceTableActivity.class));
                }
                return true;

            case R.id.action_map:  //Call Map activity
                startActivity(new Intent(CirculoConfianzaActivity.this, RouteMapActivity.class));
                return true;

            case R.id.action_events:  //Call Events activity
                // comType 2 or 3 opens the history screen, any other value opens the events table;
                // both receive events=true.
                if (GlobalVars.getdev().getcomType()==2 || GlobalVars.getdev().getcomType()==3){
                    Intent i = new Intent(CirculoConfianzaActivity.this,HistoricalActivtiy.class);
                    i.putExtra("events",true);
                    startActivity(i);
                }else {
                    Intent i = new Intent(CirculoConfianzaActivity.this,EventsTableActivity.class);
                    i.putExtra("events",true);
                    startActivity(i);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both request codes return after they are handled, so neither case falls through.
        switch (requestCode) {
            /*-- Processing the return of Contacts Permission request --*/
            case READ_CONTACTS_REQUEST_CODE: {
                // If granted, pick a contact
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contacts.selectContact();

                } else {
                    //Ens vol posar manualment!!
                    CargarView();
                }
                return;
            }

            case READ_CONTACTS_REQUEST_CODE_NEW: {
                // If it's a successful message, the corresponding data is queried
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isOnline()) {
                        // Same load as in onCreate, with cas 1 because contact names can now be
                        // read.
                        invokeWS(1, "GetAvisosmovil", userPrf, passwordPrf, imei, appType);

                        //Agafamos device de la dabatase!!
                        UsersSQLiteHelper usdbsh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
                        SQLiteDatabase db = usdbsh.getWritableDatabase();

                        //Segons comunicacio
                        Device dev_prev;
                        try {
                            dev_prev = usdbsh.ReturnDevice(db, userPrf);
                        } catch (Exception e) {
                            dev_prev = GlobalVars.getdev();
                        }
                        dev = dev_prev;
                        usdbsh.close();


                        //Definim les capçeleres
                        //Depenent del proocol
                        if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) //CONCOX
                        {
                            // Llista d’esdeveniments a mostrar
                            GlobalVars.setNumEv(7);

                        } else {
                            boolean mes_events_gmt200 = (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.GMT200);
                            // Llista d’esdeveniments a mostrar
                            int max_events_gmt200 = 14;
                            int max_events = 15;
                            GlobalVars.setNumEv(mes_events_gmt200 ? max_events_gmt200 : max_events);
                        }
                        GlobalVars.setAvisosS(getResources().getString(R.string.AvisosT));
                        GlobalVars.setAvisosText(getResources().getString(R.string.AvisosText));

                    }


                } else {
                    // The permission was refused, but the list still loads; cas 2 shows phone
                    // numbers as names because contacts cannot be read.
                    if (isOnline()) {
                        invokeWS(2, "GetAvisosmovil", userPrf, passwordPrf, imei, appType);

                        //Agafamos device de la dabatase!!
                        UsersSQLiteHelper usdbsh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
                        SQLiteDatabase db = usdbsh.getWritableDatabase();

                        //Segons comunicacio
                        Device dev_prev;
                        try {
                            dev_prev = usdbsh.ReturnDevice(db, userPrf);
                        } catch (Exception e) {
                            dev_prev = GlobalVars.getdev();
                        }
                        dev = dev_prev;
                        usdbsh.close();


                        //Definim les capçeleres
                        //Depenent del proocol
                        if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) //CONCOX
                        {
                            // Llista d’esdeveniments a mostrar
                            GlobalVars.setNumEv(7);

                        } else {
                            boolean mes_events_gmt200 = (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.GMT200);
                            // Llista d’esdeveniments a mostrar
                            int max_events_gmt200 = 14;
                            int max_events = 15;
                            GlobalVars.setNumEv(mes_events_gmt200 ? max_events_gmt200 : max_events);
                        }
                        GlobalVars.setAvisosS(getResources().getString(R.string.AvisosT));
                        GlobalVars.setAvisosText(getResources().getString(R.string.AvisosText));

                    }

                }
                return;
            }

        }
    }


    /**
     * Manual-entry dialog. With no credits only an error is shown. Otherwise it inflates the
     * prefix template, wires the add and close buttons, asks the server for prefixes and shows the
     * dialog at once, before the spinner is filled.
     */
    public void CargarView() {
        //Iniciar això si tenim credits!!
        if (TotalCreditos == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CirculoConfianzaActivity.this);
            // set title
            alertDialogBuilder.setTitle(R.string.Error);
            // set dialog message
            alertDialogBuilder.setMessage(R.string.InfoNoCredits).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                }
            });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        } else {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CirculoConfianzaActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.template_security_circle, null);
            dialogBuilder.setView(dialogView);

            final EditText edt = (EditText) dialogView.findViewById(R.id.edtTel);

            // buttonAdd now points at the dialog's button; the layout button keeps the listener
            // set in onCreate.
            buttonAdd = (Button) dialogView.findViewById(R.id.buttonAdd);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // An empty or blank number shows the PermisionTel error and starts no editor.
                    if (edt.getText().toString().trim().length() == 0) {
                        showAlert(R.string.Error, R.string.PermisionTel);
                    } else if (values == null || spinnerPrefix.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                        // No prefix row is available yet, so no editor is started.
                    } else {
/*ESTO SON LOS TOKENS*/
                        StringTokenizer tokens = new StringTokenizer(values.get(spinnerPrefix.getSelectedItemPosition()), "|");
                        count = tokens.nextToken();
                        prefix = tokens.nextToken();
                        StateApn = tokens.nextToken();
                        idPrefix = Integer.valueOf(tokens.nextToken());
                        if (prefix.equals("vacio")) {
                            prefix = "";
                        }

                        //Concoxin va a través de un altre activity
                        if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX) { //--> CONCOX
                            Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaConcoxActivity.class);

                            call_Activity.putExtra("cas", "newAvis"); //Indiquem que fer...
                            // Both halves of dades are the prefix plus the typed number: prefix
                            // "+34" with 600111222 gives "+34600111222/+34600111222".
                            call_Activity.putExtra("dades", prefix + edt.getText().toString() + "/" + prefix + edt.getText().toString()); //Dades de nom i telf
                            call_Activity.putExtra("credits", TotalCreditos);


                            startActivity(call_Activity);
                        }else{ //--> ANTIC GMT200
                            Intent call_Activity = new Intent(CirculoConfianzaActivity.this, NewCirculoConfianzaActivity.class);
                            call_Activity.putExtra("cas", "newAvis"); //Indiquem que fer...
                            call_Activity.putExtra("credits", TotalCreditos);
                            call_Activity.putExtra("dades", prefix + edt.getText().toString() + "/" + prefix + edt.getText().toString()); //Dades de nom i telf


                            startActivity(call_Activity);


                        }

                    }
                }
            });


            btnClose = (Button) dialogView.findViewById(R.id.btnClose);

            // The dialog is created before the close listener is set so that the listener can
            // dismiss it.
            final AlertDialog b = dialogBuilder.create();
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    b.dismiss();
                }
            });
            spinnerPrefix = (Spinner) dialogView.findViewById(R.id.spinnerPrefix);
            // The reply fills spinnerPrefix, so the spinner has to be found before this call.
            invokeWSPrefix("ListPrefix");

            b.show();
        }
    }


    /**
     * Loads the phone-prefix list; only the "ListPrefix" action builds a URL.
     */
    public void invokeWSPrefix(String accion) {
        Log.i("INFO", "dins invokeWS");
        String urlWS = null;

        if (accion.matches("ListPrefix")) {
            Log.i("INFO", "SI ES ListPrefix");
            urlWS = wS.createListPrefixURL(accion);
            Log.i("INFO", urlWS);
        }

        // Llama al WS
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(urlWS, new TextHttpResponseHandler() {

            /**
             * On Success
             */
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");

                // Code 1 stores the list in GlobalVars and rebuilds the spinner; any other code
                // shows the error message mapped from it.
                responseListPrefix = wS.getResponseListEvents(s);
                if (responseListPrefix == 1) {

                    GlobalVars.setListPrefix(wS.getListPrefix(s));
                    // listPrefix reads back the list just stored, so the spinner always uses the
                    // newest reply.
                    listPrefix = GlobalVars.getListPrefix();


                    printListView();

                } else {
                    // Cuando la respuesta es distinta de 1
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO","responseLogin:" + responseListPrefix);
                    // Saca mensaje de error
                    int msg = wS.getErrorMessage(responseListPrefix);
                    // Muestra mensaje de error
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CirculoConfianzaActivity.this);
// set title
                    alertDialogBuilder.setTitle(R.string.Error);
// set dialog message
                    alertDialogBuilder.setMessage(msg).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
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
            /**
             * On failure
             */
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable t) {
                // Any transport failure shows the no-connection message and leaves the spinner
                // unchanged.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Builds the spinner rows from listPrefix and preselects the row whose ISO2 code matches the
     * country of the device locale.
     */
    public void printListView() {
        Log.i("INFO", "printListView");
        values = new ArrayList<String>();

        valuesDef = new ArrayList<String>();

//Creamos una nueva Array
        listPrefix_aux = new ArrayList<Prefix>(listPrefix);
        for (int index = 0; index < listPrefix.size(); index++) {

            //Si tenemos contacto, lo mostramos;
            //Si no, tendremos un no definido !
            Locale loc = new Locale("", listPrefix.get(index).getiso2());
            // A blank phone becomes "vacio" so that every entry keeps four tokens; StringTokenizer
            // skips empty fields, which would move the ISO2 code and the id into the wrong
            // positions.
            if (listPrefix.get(index).getphone().trim().length() == 0) {

                // Example: iso2 "ES", phone "+34" and id 7 give "Spain|+34|ES|7" when the default
                // locale is English, because getDisplayCountry uses the default locale.
                values.add(loc.getDisplayCountry() + "|" + "vacio" + "|" + listPrefix.get(index).getiso2() + "|" + listPrefix.get(index).getidPrefix());

            } else {
                values.add(loc.getDisplayCountry() + "|" + listPrefix.get(index).getphone() + "|" + listPrefix.get(index).getiso2() + "|" + listPrefix.get(index).getidPrefix());

            }
        }

        // A case-insensitive sort orders rows by displayed country name, since the name is the
        // leading field.
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
       /*ESTO SON LOS TOKENS*/
        for (int index = 0; index < listPrefix.size(); index++) {
            // Splits the sorted entries again so the spinner labels follow the same order as
            // values.
            StringTokenizer tokens = new StringTokenizer(values.get(index), "|");
            count = tokens.nextToken();
            prefix = tokens.nextToken();
            StateApn = tokens.nextToken();
            idPrefix = Integer.valueOf(tokens.nextToken());
            // Example: "Spain|+34|ES|7" becomes the label "+34 Spain".
            valuesDef.add(prefix.equals("vacio") ? "  " + count : prefix + " " + count);
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(CirculoConfianzaActivity.this, android.R.layout.simple_spinner_item, valuesDef);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrefix.setAdapter(adapter);

        // Country code of the default locale, compared with the ISO2 token of each row.
        String str = Locale.getDefault().getCountry();
        //Comprobamos que se sime indexof con el ISO2
       /*ESTO SON LOS TOKENS*/
        for (int index = 0; index < listPrefix.size(); index++) {
            StringTokenizer tokens = new StringTokenizer(values.get(index), "|");
            count = tokens.nextToken();
            prefix = tokens.nextToken();
            StateApn = tokens.nextToken();
            idPrefix = Integer.valueOf(tokens.nextToken());

            // The first row that matches is selected, and setting index to the size ends the loop.
            if (StateApn.equals(str)) {
                spinnerPrefix.setSelection(index);
                index = listPrefix.size();
            }


        }


    }


}
