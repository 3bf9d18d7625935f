/*
 * Shows the signed-in user's friend circle: their own profile, friend requests received, requests
 * sent, and accepted friends, each in its own table. On every resume, and after every successful
 * change, invokeWS fetches the whole circle with a GET and the mostra* methods rebuild all four
 * views from the parsed response. User actions (answering or cancelling a request, adding a
 * friend, editing the profile, toggling location sharing) each send one PUT through
 * AsyncHttpClient and re-fetch the circle on success. Per-user values such as the sharing flag,
 * each friend's avatar colour and local aliases live in SharedPreferences under keys prefixed with
 * the user name. The PVez flag keeps switch changes made by code from being sent back to the
 * server.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network callback runs on the main thread through the TextHttpResponseHandler, so the
 * handlers below update views and show dialogs directly.
 */
public class FriendsActivity extends AppCompatActivity {
    Button buttonAdd;
    Button btnNew;
    EditText edtAlias;
    EditText edtName;
    EditText edtInfo;
    private Button btnConfigProf;
    Button btnConfig;
    Button btnDelete;
    Button btnUpdate;
    Button btnCancel;
    Button btnDeny;
    Button btnAccept;
    private Button btnClose;
    TableLayout tableLayout;
    TableLayout tableLayoutS;
    TableLayout tableLayoutA;
    TableRow tr;
    TextView tv_no;
    TextView tv_no2;
    ImageView imgIcon;
    ImageView imgIcon2;
    ProgressBar progressBarNewFriend;
    /**
     * Result code of the last profile update, read in invokeWSChange; 1 means success.
     */
    int responseChange;
    RadioGroup rg;
    /**
     * Request direction sent with SetFriendRequestState: 2 for a request this user received, 1 for
     * one this user sent.
     */
    int requestType = 0;
    /**
     * Answer sent with SetFriendRequestState: 1 accepts a received request, -1 denies a received
     * request or cancels a sent one.
     */
    int State=0;
    int rows=3;
    int rbSelected=1;

    /**
     * Credentials copied from GlobalVars in onCreate; every web service URL and JSON body in this
     * class is built from these two fields.
     */
    private String userPrf;
    private String passwordPrf;
    private TextView txtNomPerfil;
    private TextView txtInfo;
    private Switch swiBloqueo;
    /**
     * Builds the service URLs and parses each response into result codes, the profile and the
     * request and friend lists.
     */
    private WebService wS = new WebService();
    private int responseWS = 0;
    private SharedPreferences sharedpreferences;
    /**
     * Stays null until the first successful GetFriendCircleDetails response, so the profile editor
     * refuses to open before then.
     */
    ProfileFriend Myprofile;
    /**
     * Replaced wholesale on each circle fetch; row click handlers look items up by position in
     * whatever list these fields hold at click time.
     */
    List<Request> listReceived = new ArrayList<Request>();
    List<Request> listSent = new ArrayList<Request>();
    List<Friends> listFriends = new ArrayList<Friends>();
    /**
     * False while the next change to the sharing switch should be swallowed instead of sent to the
     * server. The listener sets it to true on the swallowed change, so only later, user-made
     * changes are sent.
     */
    boolean PVez = false;
    Switch SwBloqueo;

    private SharedPreferences.Editor editor;
    /**
     * Avatar colour, 1 to 10, chosen for the friend row currently being built in mostraFriends and
     * read by the icon switch on that same row.
     */
    int color=1;



    /**
     * Wires up the profile header and the buttons only; the tables are first filled by the fetch
     * that onResume starts right after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        // All state this screen keeps between runs lives in this private preference file, keyed
        // per user by prefixing userPrf.
        this.sharedpreferences = getSharedPreferences("MyPreferencesBIKE",
                Context.MODE_PRIVATE);
        this.editor = this.sharedpreferences.edit();

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();

        txtNomPerfil = (TextView) findViewById(R.id.txtNomPerfil);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        swiBloqueo = (Switch) findViewById(R.id.swiLoc);
        btnConfigProf = (Button) findViewById(R.id.btnConfigProfile);
        btnNew = (Button) findViewById(R.id.btnNew);

        // The "Friends" flag defaults to true, so the ten colour-used flags are cleared only the
        // first time this user opens the screen. The commit here also writes the flags that
        // InicializaColores queued on the editor.
        Boolean InicialitzaColors=sharedpreferences.getBoolean(userPrf + "Friends",true);
        if (InicialitzaColors)
        {
            InicializaColores();
            editor.putBoolean(userPrf + "Friends", false);
            editor.commit();
        }


        // Opens a dialog for editing the user's alias and short info, pre-filled from the last
        // fetched profile.
        btnConfigProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No profile has loaded yet, so there is nothing to edit and the dialog is not
                // shown.
                if (Myprofile == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                View viewInflated = getLayoutInflater().inflate(R.layout.template_config_profile, null);
                builder.setView(viewInflated);
                final Dialog dialog = builder.create();
                dialog.show();
                btnClose=(Button) viewInflated.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // These field references point at the dialog's widgets, which CreaJson reads when
                // building the update.
                edtName = (EditText) viewInflated.findViewById(R.id.edtAliasPlaceHolder);
                edtInfo = (EditText) viewInflated.findViewById(R.id.edtProfileInfo);
                edtName.setText(Myprofile.getAlias());
                edtInfo.setText((Myprofile.getShortProfileInfo()));
                btnConfig = (Button) viewInflated.findViewById((R.id.btnUpadateProfile));
                btnConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An alias or info that is empty or only whitespace is rejected with an
                        // alert, and the dialog stays open.
                        if (edtName.getText().toString().trim().length() == 0 ||
                                edtInfo.getText().toString().trim().length() == 0) {
                            showAlert(R.string.Error, R.string.fillfriends);
                        } else {CreaJson(dialog);
                        }
                    }
                });
            }
        });

        // Opens the add-friend dialog, in which the user enters the alias of the person to invite.
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While GlobalVars reports OPENAPP mode, new friend requests are refused with an
                // information alert.
                if (GlobalVars.getOPENAPP()) {
                    showAlert(R.string.Attention, R.string.InfoOpen);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                    View viewInflated = getLayoutInflater().inflate(R.layout.template_new_friend, null);
                    builder.setView(viewInflated);
                    progressBarNewFriend = (ProgressBar) viewInflated.findViewById(R.id.progressBarNewFriend);
                    final Dialog dialog = builder.create();
                    dialog.show();
                    btnClose=(Button) viewInflated.findViewById(R.id.btnClose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    buttonAdd = (Button) viewInflated.findViewById(R.id.buttonAdd);
                    edtAlias = (EditText) viewInflated.findViewById(R.id.edtAliasB);
                    buttonAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Text made only of spaces counts as empty, but a non-empty alias is
                            // sent untrimmed.
                            if (edtAlias.getText().toString().trim().length() != 0) {
                                // The spinner replaces the Add button until the request finishes;
                                // both callbacks of invokeWSNewFriend swap them back.
                                progressBarNewFriend.setVisibility(View.VISIBLE);
                                buttonAdd.setVisibility(View.INVISIBLE);
                                String NewFriend[] = {userPrf, passwordPrf, edtAlias.getText().toString()};
                                invokeWSNewFriend(dialog, "NewFriendRequest", NewFriend);
                            } else {
                                showAlert(R.string.Error, R.string.fillfriends);
                            }
                        }
                    });
                }
            }
        });

        // Sends sharing changes to the server, except in OPENAPP mode, where the switch cannot be
        // turned off.
        swiBloqueo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!GlobalVars.getOPENAPP()) {
                    // The first change after PVez is cleared comes from mostraPerfil or
                    // revierteCompartir setting the switch in code. That change only re-arms the
                    // flag, so the server's own value is not echoed back to it.
                    if (PVez) {
                    invokeWSsetShared(userPrf, passwordPrf, isChecked, "SetShareLocationMode");
                    editor.putBoolean(userPrf + "compartir", isChecked);
                    editor.commit();
                }
                else {
                    PVez=true;
                }
                }
                else {
                    // In OPENAPP mode, turning sharing off is undone at once and nothing is sent.
                    // Re-checking the switch fires this listener again with true, which does
                    // nothing.
                    if (isChecked==false)
                    {
                        swiBloqueo.setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * Reuses the vehicle-profile menu, so this screen shows the same action bar entries as that
     * one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    /**
     * Each handled item opens another screen and returns true; any other id falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_map:

                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            case R.id.action_device:
                // The device list screen depends on GlobalVars.getConcox(), which selects between
                // two separate table activities.
                if(GlobalVars.getConcox()){
                    Intent intent= new Intent( this, DeviceTableActivityConcox.class);
                    startActivity(intent);
                }
                else{
                    Intent intent= new Intent( this, DeviceTableActivity.class);
                    startActivity(intent); }
                return true;
            case R.id.action_events:
                // Devices with comType 2 or 3 show events in the historical screen; any other type
                // uses the events table. Both screens receive the same "events" extra.
                if (GlobalVars.getdev().getcomType()==2 || GlobalVars.getdev().getcomType()==3) {
                    Intent tabla = new Intent(this, HistoricalActivtiy.class);
                    tabla.putExtra("events", true);
                    startActivity(tabla);
                } else {
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when there is an active network that reports itself connected; callers use it to
     * skip a refresh when offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Fetches the full friend circle with a GET and redraws the profile header and all three
     * tables. Every successful change in this class, and every onResume, ends up calling this.
     */
    public void invokeWS(String nameWS, String... params) {
        Log.i("INFO", "dins invokeWS" + params[0]);
        String URL = null;
        // Only GetFriendCircleDetails is mapped to a URL; params[0] and params[1] are the user
        // name and password.
        if (nameWS.matches("GetFriendCircleDetails")) {
            URL = wS.createListDevicesURL(params[0], params[1], nameWS);
            Log.i("INFO", "url:" + nameWS);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // A result code of 1 means the body holds the circle; any other code is turned
                // into a string resource and shown in an alert.
                responseWS = wS.getResponseListDevices(s);
                if (responseWS == 1) {
                    // The profile is read and shown first, because mostraFriends below takes the
                    // user's own sharing flag from it.
                    Myprofile=wS.getProfile(s);
                    mostraPerfil();
                    listReceived=wS.getReceivedRequests(s);
                    // A list that parses to null leaves its table showing the rows from the
                    // previous fetch; an empty list clears the table.
                    if(listReceived!=null){
                        mostraReceived();
                    }
                    listSent=wS.getSentRequests(s);
                    if(listSent!=null){
                        mostraSent();
                    }
                    listFriends=wS.getfriends(s);
                    if(listFriends!=null){
                        // Passes the user's own sharing setting, so that every friend gets the
                        // locked icon while this user is not sharing.
                        mostraFriends(Myprofile.getShareLocationEnabled());
                    }


                } else {
                    Log.i("INFO", "getListDevices incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    int errorCode = wS.getErrorMessage(responseWS);
                    showAlert(R.string.Error, errorCode);
                }
            }

            // Network or HTTP failure: only a generic error alert is shown, and the tables keep
            // their current rows.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                showAlert(R.string.Error, R.string.error100);
            }
        });

    }

    /**
     * Copies the fetched profile into the header and the switch and caches the sharing flag under
     * "compartir". The switch is set with PVez handling in mind so that this update is not sent to
     * the server.
     */
    public void mostraPerfil() {
        txtNomPerfil.setText(Myprofile.getAlias());
        txtInfo.setText(Myprofile.getShortProfileInfo());
        // When this call changes the switch, the listener fires and, if PVez is still false,
        // swallows the change.
        swiBloqueo.setChecked(Myprofile.getShareLocationEnabled());
        // When sharing is off, setChecked may not fire the listener at all, so the flag is
        // re-armed here directly so that the user's next tap is sent.
        if (!swiBloqueo.isChecked()) {
            PVez = true;
        }
        // The "compartir" key always mirrors the last value confirmed by the server or set by the
        // user.
        editor.putBoolean(userPrf + "compartir", Myprofile.getShareLocationEnabled());
        editor.commit();
    }
    /**
     * Rebuilds the received-requests table. Tapping a row asks whether to accept the request, and
     * both answers are sent to the server at once.
     */
    public void mostraReceived() {
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        // se vacía la tabla.
        tableLayout.removeAllViews();
        // Each row's view id is set to its index in listReceived, so the click handler can find
        // its request without keeping a reference to it.
        for (int i = 0; i < listReceived.size(); i++) {
            final View tableRow = LayoutInflater.from(this).inflate(R.layout.table_item, null, false);
            tv_no = (TextView) tableRow.findViewById(R.id.tv_no);
            tv_no2 = (TextView) tableRow.findViewById(R.id.tv_no2);
            btnDeny = (Button) tableRow.findViewById(R.id.btnDeny);
            tv_no2.setText(getResources().getString(R.string.AceptText));
            tv_no.setText(listReceived.get(i).getAlias());
            tableRow.setTag("Tag" + i);
            tableRow.setId(i);
            tableLayout.addView(tableRow);
            requestType=2;
            // The dialog's Yes button accepts the request and No denies it; dismissing it by other
            // means sends nothing.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                    // getId() returns the index stored above. For example, the third row has id 2
                    // and shows listReceived.get(2).
                    builder.setMessage(getResources().getString(R.string.RequestText) + " " + listReceived.get(tableRow.getId()).getAlias());
                    builder.setTitle(R.string.alertDialog);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK button pressed
                            State = 1;
                            // Direction 2 marks this as a request received by this user; State is
                            // 1 here, which accepts.
                            int idpro = listReceived.get(tableRow.getId()).getidProfile();
                            invokeWSsetRequest(userPrf, passwordPrf, idpro, 2, State, "SetFriendRequestState");
                            // The row leaves the table immediately, before the server answers; the
                            // refresh after a successful change redraws the table from server
                            // data.
                            tableLayout.removeView(tableRow);
                        }
                    });
                    // The No button sends State -1 with the same direction 2, which denies the
                    // request rather than just closing the dialog.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel button pressed
                            State = -1;
                            int idpro = listReceived.get(tableRow.getId()).getidProfile();
                            invokeWSsetRequest(userPrf, passwordPrf, idpro, 2, State, "SetFriendRequestState");
                            tableLayout.removeView(tableRow);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Rebuilds the sent-requests table; tapping a row offers to cancel that request.
     */
    public void mostraSent() {
        tableLayoutS = (TableLayout) findViewById(R.id.tableLayoutSend);
        tableLayoutS.removeAllViews();

        for (int i = 0; i < listSent.size(); i++) {
            final View tableRow = LayoutInflater.from(this).inflate(R.layout.table_item_send, null, false);



            tv_no = (TextView) tableRow.findViewById(R.id.tv_no);

            tv_no2 = (TextView) tableRow.findViewById(R.id.tv_no2);
            btnCancel = (Button) tableRow.findViewById(R.id.btnCancel);
            tv_no.setText(listSent.get(i).getAlias());
            tv_no2.setText(getResources().getString(R.string.CancelText));
            tableRow.setTag("Tag" + i);
            // As in mostraReceived, the view id is the row's index in listSent and is used by the
            // click handler to find the request.
            tableRow.setId(i);
            btnCancel.setTag("Cancel" + i);
            tableLayoutS.addView(tableRow);
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                    builder.setMessage(getResources().getString(R.string.CancelRequestText) +" "+ listSent.get(tableRow.getId()).getAlias());
                    builder.setTitle(R.string.alertDialog);
                    // Cancelling sends direction 1 (sent by this user) with State -1 and removes
                    // the row without waiting for the reply.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK button pressed
                            requestType = 1;
                            State=-1;
                            int idpro = listSent.get(tableRow.getId()).getidProfile();
                            invokeWSsetRequest(userPrf, passwordPrf, idpro, requestType, State,"SetFriendRequestState");
                            tableLayoutS.removeView(tableRow);
                        }
                    });
                    // No only closes the dialog; unlike the received-requests table, nothing is
                    // sent.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel button pressed
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Rebuilds the friends table. Each row shows an avatar colour kept stable across runs, a
     * status icon derived from both sides' sharing and lock flags, and the locally stored alias if
     * one exists.
     */
    public void mostraFriends(boolean locationEnabled) {

        tableLayoutA = (TableLayout) findViewById(R.id.tableLayoutAcept);
        tableLayoutA.removeAllViews();
        for (int i = 0; i < listFriends.size(); i++) {
            final View tableRow = LayoutInflater.from(this).inflate(R.layout.table_item_aceptadas, null, false);
            tv_no = (TextView) tableRow.findViewById(R.id.tv_no);
            btnConfig = (Button) tableRow.findViewById(R.id.btnConfig);
            imgIcon=(ImageView) tableRow.findViewById(R.id.imageView2);
            imgIcon2=(ImageView) tableRow.findViewById(R.id.imageView4);
            tableRow.setTag("Tag" + i);
            tableRow.setId(i);
            tv_no.setTag("txt" + i);
            btnConfig.setTag("Config" + i);
            // Colour and alias preferences are keyed by user name plus the friend's profile id, so
            // they follow the friend rather than the row position.
            int idPro=listFriends.get(i).getprofile().getidProfile();
            // A friend who already has a colour keeps it, and that colour is marked used again.
            // This restores the used flag if the flags were cleared.
            Boolean ColorActualizado=sharedpreferences.getBoolean(userPrf + idPro+"colorUpdated",false);
            if (ColorActualizado)
            {
                color=sharedpreferences.getInt(userPrf + idPro+"color",1);
                editor.putBoolean(userPrf + "colorUsed"+color,true);
                editor.commit();
            }
            else {
                // A new friend starts from the colour matching its row position, cycling through 1
                // to 10. For example, row 0 gets 1, row 9 gets 10 and row 12 gets 3.
                color=(i%10)+1;
                Boolean ColorUsed=sharedpreferences.getBoolean(userPrf + "colorUsed"+color,false );
                if (i>10){
                    if (color>10) {
                        color = 1;
                    }
                }
                int intentos=0;
                // Steps forward, wrapping from 10 back to 1, until an unused colour is found, for
                // at most 10 tries. Starting at 4 with 4 used and 5 free gives 5. If all ten are
                // used, the loop runs through every colour and stops on the starting one, 4.
                while (ColorUsed && intentos<10) {
                    color++;
                    intentos++;
                    if (color > 10) {
                        color = 1;
                    }
                ColorUsed=sharedpreferences.getBoolean(userPrf + "colorUsed"+color,false); }
                // The chosen colour is saved for this friend and marked used, so later builds and
                // new friends see it.
                editor.putInt(userPrf + idPro+"color",color);
                editor.putBoolean(userPrf + idPro+"colorUpdated", true);
                editor.putBoolean(userPrf + "colorUsed"+color,true);
                editor.commit();
            }

            // Status icon, checked in this order: this user not sharing gives the locked icon; the
            // friend locked or lockedBy (the test holds whenever either flag is set) gives locked;
            // the friend not visible on the map gives the not-visible icon; the friend not sharing
            // gives locked; otherwise the accepted icon is shown.
            if (locationEnabled==false){imgIcon2.setImageResource(R.drawable.bloqueo_estado);}
            else if (listFriends.get(tableRow.getId()).getLockedBy()||(listFriends.get(tableRow.getId()).getLocked()&&!listFriends.get(tableRow.getId()).getLockedBy())){
                imgIcon2.setImageResource(R.drawable.bloqueo_estado);
            }
            else if (listFriends.get(tableRow.getId()).getVisibleOnMap()==false){
                imgIcon2.setImageResource(R.drawable.novisible_estado);
            }

            else if (listFriends.get(tableRow.getId()).getprofile().getShareLocationEnabled()==false){
                imgIcon2.setImageResource(R.drawable.bloqueo_estado);
            }
            else{imgIcon2.setImageResource(R.drawable.aceptar_estado);}
            // A local alias stored under the friend's profile id overrides the alias the server
            // sent.
            String alias= sharedpreferences.getString(userPrf +
                            idPro+"alias",  listFriends.get(i).getprofile().getAlias());
            tv_no.setText(alias);
            // Maps colours 1 to 10 to the ten avatar images; the loop above keeps the colour in
            // that range.
            switch (color){
                case 1: imgIcon.setImageResource(R.mipmap.friends_1);break;
                case 2:imgIcon.setImageResource(R.mipmap.friend_2);break;
                case 3:imgIcon.setImageResource(R.mipmap.friend_3);break;
                case 4:imgIcon.setImageResource(R.mipmap.friend_4);break;
                case 5:imgIcon.setImageResource(R.mipmap.friend_5);break;
                case 6:imgIcon.setImageResource(R.mipmap.friend_6);break;
                case 7:imgIcon.setImageResource(R.mipmap.friend_7);break;
                case 8:imgIcon.setImageResource(R.mipmap.friend_8);break;
                case 9:imgIcon.setImageResource(R.mipmap.firend_9);break;
                case 10:imgIcon.setImageResource(R.mipmap.friend_10);break;

            }
            tableLayoutA.addView(tableRow);
            // Opens the friend settings screen, passing the friend's id, all lock, visibility and
            // sharing flags, and the displayed alias as extras.
            tableRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent= new Intent( FriendsActivity.this, ConfigFriendsActivity.class);
                    intent.putExtra("idProfile", listFriends.get(tableRow.getId()).getprofile().getidProfile());
                    intent.putExtra("visibleOnMap",listFriends.get(tableRow.getId()).getVisibleOnMap());
                    intent.putExtra("locked",listFriends.get(tableRow.getId()).getLocked());
                    intent.putExtra("lockedBy",listFriends.get(tableRow.getId()).getLockedBy());
                    intent.putExtra("shareLocation",listFriends.get(tableRow.getId()).getprofile().getShareLocationEnabled());
                    intent.putExtra("LocationEnabled",listFriends.get(tableRow.getId()).getLocationEnabled());
                    String aliasCompartido = sharedpreferences.getString(userPrf +
                                    listFriends.get(tableRow.getId()).getprofile().getidProfile()+"alias", listFriends.get(tableRow.getId()).getprofile().getAlias());
                    intent.putExtra("alias", aliasCompartido );
                    startActivity(intent);
                }
            });
            // The row's config button starts the same screen with the same extras as a tap on the
            // row.
            btnConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= new Intent( FriendsActivity.this, ConfigFriendsActivity.class);
                    intent.putExtra("idProfile", listFriends.get(tableRow.getId()).getprofile().getidProfile());
                    intent.putExtra("visibleOnMap",listFriends.get(tableRow.getId()).getVisibleOnMap());
                    intent.putExtra("locked",listFriends.get(tableRow.getId()).getLocked());
                    intent.putExtra("lockedBy",listFriends.get(tableRow.getId()).getLockedBy());
                    intent.putExtra("shareLocation",listFriends.get(tableRow.getId()).getprofile().getShareLocationEnabled());
                    intent.putExtra("LocationEnabled",listFriends.get(tableRow.getId()).getLocationEnabled());
                    String aliasCompartido = sharedpreferences.getString(userPrf +
                            listFriends.get(tableRow.getId()).getprofile().getidProfile()+"alias", listFriends.get(tableRow.getId()).getprofile().getAlias());
                    intent.putExtra("alias", aliasCompartido );
                    startActivity(intent);
                }
            });
        }
    }


    /**
     * Queues false for the ten colour-used flags without committing; onCreate's commit right after
     * this call writes them.
     */
    public void InicializaColores(){
            for (int j=1;j<=10;j++){editor.putBoolean(userPrf + "colorUsed"+j,false);}
    }

    /**
     * Builds the profile update body {user, password, myProfile: {IdProfile, Alias,
     * ShortProfileInfo, ShareLocationEnabled}} and sends it. The dialog is passed on so that it
     * closes only after the server accepts the change.
     */
    public void CreaJson (final Dialog dialog) {
        JSONObject jsonCamp = null;
        try {
            jsonCamp = new JSONObject();
            jsonCamp.put("user", userPrf);
            jsonCamp.put("password", passwordPrf);
            JSONObject jsonCamp2 = new JSONObject();
            jsonCamp2.put("IdProfile", Myprofile.getidProfile());
            jsonCamp2.put("Alias", edtName.getText().toString());
            jsonCamp2.put("ShortProfileInfo", edtInfo.getText().toString());
            // The current switch state is sent with the update, so editing the alias or info keeps
            // the sharing setting the user sees.
            jsonCamp2.put("ShareLocationEnabled", swiBloqueo.isChecked());
            jsonCamp.put("myProfile", jsonCamp2);
            invokeWSChange("SetUserProfile", jsonCamp, dialog);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a JSON body with a PUT. On success it closes the given dialog and refreshes the
     * circle; on error the dialog stays open and an alert explains why.
     */
    public void invokeWSChange(final String nameWS, final JSONObject jsonParams, final Dialog dialog) {
        StringEntity params = null;
        String URL = null;
        try {
            // The body is encoded as UTF-8 so that aliases with non-ASCII characters reach the
            // server intact.
            params = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nameWS.matches("SetUserProfile")) {
            Log.i("INFO", "SI ES SetUserProfile");
            URL = wS.createChangeVehicleProfileURL(nameWS);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The Context argument ties the request to this activity, and the body is sent with an
        // application/json content type.
        client.put(FriendsActivity.this, URL, params, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // The response is parsed with the login parser, and only code 1 counts as success.
                responseChange = wS.getResponseLogin(s);
                if (responseChange == 1) {
                    // The dialog closes only on success; the refresh runs only when a network is
                    // available.
                    dialog.dismiss();
                    if(isOnline())
                    {
                        String getList[]={userPrf, passwordPrf};
                        invokeWS("GetFriendCircleDetails", getList);
                    }

                } else {
                    Log.i("INFO", "responseLogin:" + responseChange);
                    int errorCode = wS.getErrorMessage(responseChange);
                    // Other codes are mapped to a string resource and shown in a dismissable error
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(errorCode);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }

            // A transport failure shows the no-connection alert and leaves the editor open so the
            // user can retry.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });
    }

    /**
     * Sends a friend request to the alias in params[2], with params[0] and params[1] as the
     * credentials. The URL carries everything, so the PUT has no body.
     */
    public void invokeWSNewFriend(final Dialog dialog,String nameWS, String... params) {

        String URL=null;
        if (nameWS.matches("NewFriendRequest")) {
            Log.i("INFO", "NewFriendRequest");
            URL = wS.createNewFriendURL(params[0], params[1], params[2], nameWS);

        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.put(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // Spinner and Add button are restored on every outcome, so the user can retry from
                // the same dialog.
                progressBarNewFriend.setVisibility(View.INVISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
                // Code 1 confirms the request; 329, 330 or 331, and 332 each get their own
                // message, and any other code goes through the shared error mapping.
                int responseChange = wS.getResponseChangeDeviceName(s);
                if (responseChange == 1) {
                    // On success the dialog closes and the circle is fetched again, so the new
                    // request shows up in the sent table.
                    showAlert(R.string.information,R.string.okrequest);
                    dialog.dismiss();
                    if (isOnline()) {
                        String getList[] = {userPrf, passwordPrf};
                        invokeWS("GetFriendCircleDetails", getList);
                    }
                }
                else if (responseChange==329) {showAlert(R.string.Error,R.string.error329);}
                else if (responseChange==330 || responseChange==331){showAlert(R.string.Error,R.string.error330);}
                else if (responseChange==332){showAlert(R.string.Error,R.string.error332);}
                else{
                    Log.i("INFO", "Error");
                    Log.i("INFO", "responseWS:" + responseChange);
                    int errorCode = wS.getErrorMessage(responseChange);
                    showAlert(R.string.Error, errorCode);
                }
            }

            // Failure leaves the dialog open with the entered alias so the same request can be
            // sent again.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                progressBarNewFriend.setVisibility(View.INVISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });

    }

    /**
     * Sends an answer to a friend request: typeRequest gives the direction (2 received, 1 sent)
     * and State the answer (1 accept, -1 deny or cancel).
     */
    public void invokeWSsetRequest(String userName, String userPass, int idProfile, final int typeRequest, final int State,String nameWS ) {

        String URL=null;
        if (nameWS.matches("SetFriendRequestState")) {
            Log.i("INFO", "SetFriendRequestState");
            URL = wS.createSetRequestURL(userPrf, passwordPrf, idProfile, typeRequest, State,nameWS);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.put(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int responseWS = wS.getResponseChangeDeviceName(s);
                // Only an accepted received request (type 2, State 1) gets the managedrequest2
                // message; denials and cancellations share managedrequest.
                if (responseWS == 1){
                    if (typeRequest==2){
                        if (State==1) {
                            showAlert(R.string.information, R.string.managedrequest2);
                        }
                        else {showAlert(R.string.information, R.string.managedrequest);}}
                    else {showAlert(R.string.information, R.string.managedrequest);}
                    // The refresh that follows rebuilds the tables from the server, replacing the
                    // rows already removed by hand.
                    if(isOnline())
                    {
                        String getList[]={userPrf, passwordPrf};
                        invokeWS("GetFriendCircleDetails", getList);
                    }


                }
                else{
                    Log.i("INFO", "Error");
                    Log.i("INFO", "responseWS:" + responseWS);
                    int errorCode = wS.getErrorMessage(responseWS);
                    showAlert(R.string.Error, errorCode);
                }
            }

            // The row was already removed, so after a failure it stays hidden until the next
            // successful circle fetch.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });

    }


    /**
     * Undoes a sharing change the server did not accept by flipping the switch back and the cached
     * "compartir" value. It acts only if the switch still shows the value that was sent.
     */
    private void revierteCompartir(boolean bloqueo) {
        if (swiBloqueo.isChecked() == bloqueo) {
            // Clearing PVez first makes the listener swallow the setChecked below, so the rollback
            // is not sent to the server as a new change.
            PVez = false;
            swiBloqueo.setChecked(!bloqueo);
            editor.putBoolean(userPrf + "compartir", !bloqueo);
            editor.commit();
        }
    }

    /**
     * Sends the new sharing mode for this user, where bloqueo is the switch's new checked state.
     * On any error the switch is rolled back to match the server.
     */
    public void invokeWSsetShared(String userName, String userPass, final boolean bloqueo, String nameWS) {
        String URL=null;
        if (nameWS.matches("SetShareLocationMode")) {
            Log.i("INFO", "SetShareLocationMode");
            URL = wS.createShareURL(userPrf, passwordPrf, bloqueo, nameWS);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.put(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int responseWS = wS.getResponseChangeDeviceName(s);
                // Success triggers a refresh, which re-reads the profile and redraws the friend
                // icons that depend on this user's sharing flag.
                if (responseWS == 1){
                    String getList[]={userPrf, passwordPrf};
                    invokeWS("GetFriendCircleDetails", getList);
                }
                else {
                    // Rollback happens before the alert, so the switch already shows the previous
                    // value while the error is on screen.
                    revierteCompartir(bloqueo);
                    int errorCode = wS.getErrorMessage(responseWS);
                    showAlert(R.string.Error, errorCode);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A transport failure is treated like a rejected change: the switch is reverted
                // and the no-connection alert is shown.
                revierteCompartir(bloqueo);
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });

    }

    /**
     * Shows a modal alert from two string resource ids with a single OK button.
     */
    public void showAlert(int title, int mess) {
        // Any exception while building or showing the dialog is caught and dropped, so callers
        // never fail because of this alert.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(mess);
            // Not cancelable: the alert closes only through OK, not through Back or a touch
            // outside it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same alert with a literal message string; this variant lets exceptions reach the caller.
     */
    public void showAlert(int title, String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(mess);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Runs after onCreate and again each time the activity returns to the foreground, including
     * after the friend settings screen opened from a row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");
        // When offline, no request is made and the tables keep whatever they last showed.
        if (isOnline()) {
            invokeWS("GetFriendCircleDetails", userPrf, passwordPrf);

        }

    }
}
