/*
 * Lets the user choose which sound plays for each tracker event and keeps the choice in the
 * "MyPreferencesBIKE" shared preferences under keys "aEv1" to "aEv13" and "aEvAll", each holding a
 * "title|uri" pair. On start the screen builds the event label list, seeds defaults on first run,
 * and draws one expandable row per distinct sound, with the default notification sound in one
 * table and all other sounds in another. Adding a sound goes through a type chooser, then either a
 * built-in preview list or the system ringtone picker, and ends in the event-switch dialog from
 * mostarEv; that dialog's save button calls Save and redraws the tables. Editing a row reopens the
 * same dialog, and selEv pre-checks the events already tied to that sound. Pending edits live in
 * shared fields (the current title/URI pair, allEv and three lists of event numbers), which Save
 * consumes and then clears.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Activity whose nested dialog and button listeners all read and write the instance fields below.
 * A dialog opened later therefore sees whatever sound pair and event lists an earlier dialog left
 * behind, until Save or mostrSound clears them.
 */
public class ManageSound extends AppCompatActivity {

    /**
     * imei comes from the "currentDevice_imei" preference and may be null. userPrf is the user
     * passed to ReturnDevice whenever an event dialog reloads the device.
     */
    private String imei, userPrf, passwordPrf;
    /**
     * Holds every stored sound setting. The single editor is created in onCreate and reused by
     * ComprovaShared and Save, and each of them ends with commit.
     */
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    WebService wS = new WebService();
    int responseConfig =0;;


    /**
     * tableLayout lists the sound whose stored title equals the system default notification title;
     * tableLayoutC lists every other sound. mostrSound empties and refills both on every call.
     */
    TableLayout tableLayout, tableLayoutC;

    Button btnConfig;

    private Button btnAddSound;

    private Switch swiSIM;
    private TextView txtSIM;
    private ImageView icon;
    /**
     * Type chooser in the add-sound dialog. A button tagged "1" opens the built-in sound list and
     * a button tagged "2" opens the system ringtone picker.
     */
    RadioGroup rg;
    /**
     * Despite the name, this holds the title or built-in key of the sound being edited, such as
     * "MotoAlarm1" or a picked ringtone's title. It becomes the part before "|" in stored values.
     */
    String mRingtoneUri="";
    /**
     * Playable URI string of the sound being edited. It becomes the part after "|" in stored
     * values and is what playsound previews.
     */
    String mRingtoneUriFile="";
    /**
     * Event labels by position: index 0 is the all-events label and indexes 1 to 13 match the
     * "aEv" key numbers and the switch numbers "1" to "13" used in mostarEv.
     */
    List<String> listSounds =new ArrayList<>();
    /**
     * Event numbers, as the strings "1" to "13", that Save writes the current sound pair to in
     * per-event mode.
     */
    List<String> listSoundsNameDif =new ArrayList<>();
    /**
     * Event numbers that already used the current sound when the edit dialog opened. The switch
     * listener uses this list to tell the removal of an existing assignment apart from undoing a
     * fresh one.
     */
    List<String> listSoundsNameDifE =new ArrayList<>();
    /**
     * Labels of the events grouped under one sound. mostrSound rebuilds it for each row, and the
     * events button refills it from the row tag before calling selEv.
     */
    List<String> listSoundsAux =new ArrayList<>();
    /**
     * Distinct titles read from aEv1 to aEv13, in the order they were first seen; each title gets
     * one pair of table rows.
     */
    List<String> listSoundsName =new ArrayList<>();
    /**
     * Event numbers that Save resets to the system default notification title and URI.
     */
    List<String> listSoundsDelete =new ArrayList<>();
    HashMap<Integer,String> myMap = new HashMap<>();
    /**
     * Preview player. Every preview replaces it with a new instance, so isPlaying checks only ever
     * look at the most recent one.
     */
    MediaPlayer mPlayer= new MediaPlayer();
    /**
     * True when one sound applies to all events. It is loaded from the "allEv" preference (default
     * true) and changed by the switches in mostarEv; it picks which branch mostrSound draws and
     * which path Save writes.
     */
    boolean allEv;
    boolean addS=false;

    //Table and Buttons
    TextView tv_no, tv_no2;
    private Button btnDesplegar;
    private Button btnEv, btnSave;
    private Button btnPlay;
    List<DevSettings> listDevSet;
    private TextView txtExternalS;
    TextView t2_v_no,t2_v_no2;
    String dInLabel="";
    String dInLabel2="";
    String dInLabel3="";
    /**
     * Radio group of built-in sounds in the second add-sound dialog.
     */
    private RadioGroup rdgGrupo;

    /**
     * The device's deviceTypeId decides whether event 12 is skipped and the SIM switch hidden
     * (GMT200). mostarEv reloads it from the database each time it opens.
     */
    private Device dev;

    /**
     * Listener for the type chooser. It is rebuilt on every add-sound click, so it always closes
     * over the dialog of that click.
     */
    RadioGroup.OnCheckedChangeListener AListener = null;

    /**
     * Reads preferences and global session values, prepares the event list and stored defaults,
     * draws the sound tables, and wires the add-sound button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sound);
        // All sound settings live in this private preferences file; the editor is opened once and
        // kept for later writes.
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        editor=sharedpreferences.edit();
        userPrf=GlobalVars.getUserDB();
        passwordPrf=GlobalVars.getPassDB();
        imei=sharedpreferences.getString("currentDevice_imei",null);
        // mostrSound reads dev.deviceTypeId while drawing rows, so GlobalVars must already hold a
        // device here.
        dev=GlobalVars.getdev();

        // Order matters: Omplellista fills listSounds, ComprovaShared uses its size as the seeding
        // loop bound, and mostrSound uses it to label events. With an empty list nothing would be
        // seeded and every label lookup would throw and be logged.
        Omplellista();
        ComprovaShared();
        mostrSound();

        btnAddSound=(Button) findViewById(R.id.btnAddSound);
        // Add-sound flow: the type chooser, then either the built-in list or the system picker,
        // and finally the event-switch dialog where the user saves.
        btnAddSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addS=true;
                // Edits left by an event dialog closed without saving are dropped.
                listSoundsNameDif.clear();
                listSoundsNameDifE.clear();
                listSoundsDelete.clear();

                AlertDialog.Builder builder = new AlertDialog.Builder(ManageSound.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.choose_type_sound, null);
                builder.setView(dialogView);
                // Kept final so the nested listeners can dismiss this chooser once a later step
                // finishes.
                final Dialog dialog = builder.create();
                dialog.show();

                rg = (RadioGroup) dialogView.findViewById(R.id.rgSound);

                // Preselects the first built-in sound as the current pair. The URI uses the
                // android.resource scheme with the app's package name and a fixed number, and the
                // pair stays current until a radio button or the picker replaces it.
                mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755034";
                mRingtoneUri = "MotoAlarm1";

                AListener = new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {

                        // The tag is read as a string, so the layout's tags "1" and "2" pick the
                        // branch below; a button with any other tag does nothing.
                        RadioButton check = (RadioButton) group.findViewById(checkedId);

                        String tag = String.valueOf(check.getTag());

                        switch (tag)
                        {
                            case "1":
                                // Second dialog listing the built-in sounds, each with an
                                // immediate preview.
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(ManageSound.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogView2 = inflater.inflate(R.layout.sound_atlantis, null);
                                builder2.setView(dialogView2);
                                final Dialog dialog2 = builder2.create();
                                dialog2.show();

                                rdgGrupo=(RadioGroup)dialogView2.findViewById(R.id.rgSonido);
                                // Each choice sets both halves of the current pair and previews
                                // it. Stopping the running preview first keeps two sounds from
                                // overlapping, because playsound always creates a new player.
                                // btnSave is the field assigned further down; it is already set by
                                // the time the user taps a choice.
                                rdgGrupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        btnSave.setVisibility(View.VISIBLE);
                                        if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                        }
                                        // Each radio id maps to a fixed key that is stored as the
                                        // title. mostrSound later turns these same keys back into
                                        // localized names, so a key changed here must be changed
                                        // in those comparisons too.
                                        if(checkedId==R.id.radioButton1){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755034";
                                            mRingtoneUri= "MotoAlarm1";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton2){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755035";
                                            mRingtoneUri="MotoAlarm2";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton3){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755036";
                                            mRingtoneUri="MotoAlarm3";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton4){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755037";
                                            mRingtoneUri="MotoAlarm4";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton5){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755032";
                                            mRingtoneUri="Sirena3";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton6){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755033";
                                            mRingtoneUri="Sirena5";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton7){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755031";
                                            mRingtoneUri="Sirena10";
                                            playsound();
                                        }else if (checkedId==R.id.radioButton8){
                                            mRingtoneUriFile = "android.resource://" + getPackageName() + "/2131755028";
                                            mRingtoneUri="bateriabaja";
                                            playsound();
                                        }
                                    }
                                });


                                // Reassigns the shared btnSave field to this dialog's button;
                                // mostarEv later reassigns it to its own save button.
                                btnSave=(Button) dialogView2.findViewById(R.id.buttonAddE);
                                btnSave.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Nothing is stored yet: this opens the event-switch
                                        // dialog in add mode, and only its save button runs Save.
                                        // Both chooser dialogs close now, and the current pair
                                        // stays set for that next dialog.
                                        mostarEv(false, true);
                                        dialog.dismiss();
                                        dialog2.dismiss();
                                    }
                                });

                                // Leaving here closes both dialogs. The current pair stays set,
                                // but nothing is written to preferences.
                                Button btnExit=(Button) dialogView2.findViewById(R.id.btnExit);
                                btnExit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        dialog2.dismiss();
                                    }
                                });

                                break;
                            case "2":
                                // Opens the system picker for notification sounds. Request code
                                // 999 is matched in onActivityResult, which continues the flow.
                                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
                                // The current sound's URI is passed as the picker's preselected
                                // entry; the other branch sends an explicit null Uri extra.
                                if (mRingtoneUriFile!= null) {
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUriFile));
                                }else{
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                                }
                                startActivityForResult(intent, 999);

                                // The chooser closes right away, and the picker's result arrives
                                // later in onActivityResult.
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                // The listener is attached after the dialog is shown, so it reacts only to the
                // user's taps.
                rg.setOnCheckedChangeListener(AListener);
            }
        });
    }

    /**
     * Rebuilds both tables from the stored preferences. In per-event mode it groups event keys by
     * stored title; in all-events mode it draws one row from "aEvAll". Each sound gets a header
     * row (name, expand, play and events buttons) followed by a collapsed detail row listing its
     * event labels.
     */
    public void mostrSound(){
        // Clearing the pending lists means any unsaved switch edits are dropped on every redraw.
        listSoundsName.clear();
        listSoundsNameDif.clear();
        listSoundsNameDifE.clear();
        listSoundsDelete.clear();
        tableLayout = (TableLayout) findViewById(R.id.tblnot);
        tableLayoutC = (TableLayout) findViewById(R.id.tblcustom);
        tableLayout.removeAllViews();
        tableLayoutC.removeAllViews();

        // Title of the current system default notification sound. A group whose stored title
        // equals it goes to the default table; the comparison is by title only.
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String nameDef= RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this);

        int i, j;
        if(!allEv) {

            //Fill list--- listSoundsName

            for(int t=1;t<14;t++) {
                try{
                    String msg = sharedpreferences.getString("aEv" + t, "def");
                    StringTokenizer tokenizer1 = new StringTokenizer(msg, "|");
                    String mRU=tokenizer1.nextToken();
                    tokenizer1.nextToken();
                    if(!listSoundsName.contains(mRU)) {
                        listSoundsName.add(mRU);
                    }
                }catch (Exception e){}
            }

            // One header/detail row pair per distinct title, built on each pass through this loop.
            for (i = 0; i < listSoundsName.size(); i++) {
                listSoundsAux.clear();
                // tableRow is the detail row with the event label text; tableRowinfo is the header
                // row with the sound name and its buttons.
                final View tableRow = LayoutInflater.from(ManageSound.this).inflate(R.layout.table_list_sounds_ev, null, false);
                final View tableRowinfo = LayoutInflater.from(ManageSound.this).inflate(R.layout.table_name_list_sounds_ev, null, false);
                // These fields are overwritten on each pass. The listeners set later in the same
                // pass use the buttons found here and the final locals tableRow and tableRowinfo,
                // so each row's buttons act on their own rows.
                btnDesplegar=(Button) tableRowinfo.findViewById(R.id.btn_desplegar);
                btnPlay=(Button) tableRowinfo.findViewById(R.id.btnPlay);
                btnEv=(Button) tableRowinfo.findViewById(R.id.btn_events);
                tv_no=(TextView)tableRow.findViewById(R.id.txtconfig);
                tv_no2 =(TextView)tableRowinfo.findViewById(R.id.txtsoundname);
                //Hide the events button when only one sound is in use
                if(listSoundsName.size()<2){
                    btnEv.setVisibility(View.GONE);
                }

                // Scans every event key for the ones stored with this sound's title.
                for (j = 1; j <14; j++) {
                    if(ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.GMT200) {
                        try {
                            String msg = sharedpreferences.getString("aEv" + j, "def");
                            StringTokenizer tokenizer1 = new StringTokenizer(msg, "|");
                            String mRU = tokenizer1.nextToken();
                            tokenizer1.nextToken();

                            if (mRU.equals(listSoundsName.get(i))) {
                                // The header tag ends as the last matching event number, and the
                                // events and play buttons later read "aEv" plus this tag to get
                                // the sound's pair. Example: if aEv2 and aEv5 both hold
                                // "MotoAlarm1", the tag becomes 5.
                                tableRowinfo.setTag(j);
                                listSoundsAux.add(listSounds.get(j));
                                // One label per line. The length of this text later decides
                                // whether the row pair is added to a table at all.
                                tv_no.setText(tv_no.getText() + listSounds.get(j) + "\n");
                            }

                        } catch (Exception ex) {
                            System.out.println("erorr: "+ex.getMessage());
                            System.out.println("total lista: "+listSounds.size());
                            System.out.println("LA i : "+i);
                            System.out.println("LA j : "+j);
                        }
                    }else{
                        // For GMT200 devices, when j reaches 12 it is bumped to 13, and the loop's
                        // own increment then ends the loop after that pass. Event 12, which is the
                        // SIM entry in listSounds, is therefore never grouped, matching the hidden
                        // SIM switch in mostarEv.
                        if(j==12){
                            j++;
                        }
                        try {
                            String msg = sharedpreferences.getString("aEv" + j, "def");
                            StringTokenizer tokenizer1 = new StringTokenizer(msg, "|");
                            String mRU = tokenizer1.nextToken();
                            tokenizer1.nextToken();

                            if (mRU.equals(listSoundsName.get(i))) {
                                tableRowinfo.setTag(j);
                                listSoundsAux.add(listSounds.get(j));
                                tv_no.setText(tv_no.getText() + listSounds.get(j) + "\n");
                            }

                        } catch (Exception ex) {
                            System.out.println("erorr: "+ex.getMessage());
                            System.out.println("total lista: "+listSounds.size());
                            System.out.println("LA i : "+i);
                            System.out.println("LA j : "+j);
                        }
                    }
                }

                // Builds the tag as labels joined by "|" in reverse order with a trailing
                // separator: [A, B] gives "" then "A|" then "B|A|". StringTokenizer ignores the
                // trailing "|", and order does not matter because selEv compares each label with
                // every switch.
                tableRow.setTag("");
                for(int t=0;t<listSoundsAux.size();t++){
                    tableRow.setTag(listSoundsAux.get(t)+"|" +tableRow.getTag());
                }

                //Showing or hiding the information
                if(listSoundsName.get(i).equals(nameDef) && tv_no.getText().length()!=0){
                    tv_no2.setText(listSoundsName.get(i));
                    tableLayout.addView(tableRowinfo);
                    tableLayout.addView(tableRow);
                    tableRow.setVisibility(View.GONE);
                }else if((tv_no.getText().length()!=0)){
                    // Built-in keys are shown as their localized strings; any other title, such as
                    // one from the system picker, is shown as stored.
                    String textName="";
                    if(listSoundsName.get(i).equals("MotoAlarm1")){
                        textName=getString(R.string.MotoAlarm1);
                    }else if(listSoundsName.get(i).equals("MotoAlarm2")){
                        textName=getString(R.string.MotoAlarm2);
                    }else if(listSoundsName.get(i).equals("MotoAlarm3")){
                        textName=getString(R.string.MotoAlarm3);
                    }else if(listSoundsName.get(i).equals("MotoAlarm4")){
                        textName=getString(R.string.MotoAlarm4);
                    }else if(listSoundsName.get(i).equals("Sirena3")){
                        textName=getString(R.string.Siren3);
                    }else if(listSoundsName.get(i).equals("Sirena5")){
                        textName=getString(R.string.Siren5);
                    }else if(listSoundsName.get(i).equals("Sirena10")){
                        textName=getString(R.string.Siren10);
                    }else if(listSoundsName.get(i).equals("bateriabaja")){
                        textName=getString(R.string.bateriabaja);
                    }else{
                        textName=listSoundsName.get(i);
                    }
                    tv_no2.setText(textName);
                    tableLayoutC.addView(tableRowinfo);
                    tableLayoutC.addView(tableRow);
                    // The detail row starts collapsed and is opened by the expand button.
                    tableRow.setVisibility(View.GONE);
                }

                // Toggles only this row's detail between GONE and VISIBLE.
                btnDesplegar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v){
                        if (tableRow.getVisibility() == View.GONE) {
                            tableRow.setVisibility(View.VISIBLE);
                        } else {
                            tableRow.setVisibility(View.GONE);
                        }
                    }
                });

                // Edit flow: loads the pair stored under this row's tag as the current pair, so
                // saving reassigns the same sound. isDef is true for "def" or the default title,
                // and selEv then disables the matching switches so events on the default sound
                // cannot be removed here.
                btnEv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addS=false;
                        listSoundsNameDif.clear();
                        listSoundsNameDifE.clear();
                        listSoundsDelete.clear();
                        String msg = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                        StringTokenizer tokenizer = new StringTokenizer(msg, "|");
                        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        String nameDef2=RingtoneManager.getRingtone(ManageSound.this, defaultRingtoneUri).getTitle(ManageSound.this);
                        mRingtoneUri=tokenizer.nextToken();
                        mRingtoneUriFile=tokenizer.nextToken();
                        boolean isDef=false;
                        if(mRingtoneUri.equals("def") || mRingtoneUri.equals(nameDef2)){
                            isDef=true;
                        }
                        // mostarEv must run first: selEv needs the view it returns, and the switch
                        // listeners it registers are what record event numbers when selEv checks
                        // switches.
                        View view=mostarEv(isDef, false);
                        // The list is refilled from this row's tag because the build loop left it
                        // holding only the last sound's labels.
                        listSoundsAux.clear();
                        tokenizer = new StringTokenizer(tableRow.getTag().toString(), "|");
                        while (tokenizer.hasMoreTokens()) {
                            listSoundsAux.add(tokenizer.nextToken());
                        }
                        selEv(view, isDef);
                    }
                });



                // Acts as a toggle: a tap while a preview plays stops it; otherwise a fresh player
                // is built from the URI stored under this row's tag.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String msg;
                            // Both branches read the key "aEv" plus the tag. If the row never got
                            // a tag, getTag returns null, equals throws NullPointerException, the
                            // outer catch takes it, and nothing plays.
                            if (tableRowinfo.getTag().equals(0)) {
                                msg = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                            } else {
                                int actualLabel = (Integer) tableRowinfo.getTag();
                                msg = sharedpreferences.getString("aEv" + actualLabel, "def");
                            }
                            StringTokenizer tokenizer = new StringTokenizer(msg, "|");
                            // The first token is the title and is skipped; the second is the URI
                            // to play.
                            tokenizer.nextToken();
                            String route_sound = tokenizer.nextToken();
                            Uri notification = Uri.parse(route_sound);
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                            } else {
                                mPlayer.release();
                                mPlayer = new MediaPlayer();
                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // A failed setDataSource only shows a toast. prepare and start
                                // still run, and their IllegalStateException becomes a toast or
                                // reaches the outer catch.
                                try {
                                    mPlayer.setDataSource(getApplicationContext(), notification);
                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                                } catch (SecurityException e) {
                                    Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                                } catch (IllegalStateException e) {
                                    Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mPlayer.prepare();
                                } catch (IllegalStateException e) {
                                    Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                                }
                                mPlayer.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }else{
            // All-events mode: a single header/detail pair stands for every event, and its name
            // comes from "aEvAll".
            listSoundsAux.clear();
            final View tableRow = LayoutInflater.from(ManageSound.this).inflate(R.layout.table_list_sounds_ev, null, false);
            final View tableRowinfo = LayoutInflater.from(ManageSound.this).inflate(R.layout.table_name_list_sounds_ev, null, false);
            btnDesplegar=(Button) tableRowinfo.findViewById(R.id.btn_desplegar);
            btnPlay=(Button) tableRowinfo.findViewById(R.id.btnPlay);
            btnEv=(Button) tableRowinfo.findViewById(R.id.btn_events);
            // i runs from 1 to size-1, so with 14 labels it covers events 1 to 13 and excludes the
            // all-events label. The header tag ends as the last event number handled.
            for (i = 1; i < listSounds.size(); i++) {
                if(ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.GMT200) {
                    tv_no=(TextView)tableRow.findViewById(R.id.txtconfig);
                    tv_no2 =(TextView)tableRowinfo.findViewById(R.id.txtsoundname);
                    listSoundsAux.add(listSounds.get(i));
                    tv_no.setText(tv_no.getText() + listSounds.get(i) + "\n");
                    tableRowinfo.setTag(i);
                }else{
                    // Same GMT200 skip as the per-event branch: 12 is bumped to 13, and the loop
                    // ends after that pass.
                    if(i==12){
                        i++;
                    }
                    tv_no=(TextView)tableRow.findViewById(R.id.txtconfig);
                    tv_no2 =(TextView)tableRowinfo.findViewById(R.id.txtsoundname);
                    listSoundsAux.add(listSounds.get(i));
                    tv_no.setText(tv_no.getText() + listSounds.get(i) + "\n");
                    tableRowinfo.setTag(i);
                }
            }
            // Every event shares one sound in this mode, so the events button is hidden.
            btnEv.setVisibility(View.GONE);
            tableRow.setTag("");
            for(int t=0;t<listSoundsAux.size();t++){
                tableRow.setTag(listSoundsAux.get(t)+"|" +tableRow.getTag());
            }

            // A missing or one-token "aEvAll" throws, and the empty catch leaves both tables
            // empty.
            try {
                String msg = sharedpreferences.getString("aEvAll", "def");
                StringTokenizer tokenizer1 = new StringTokenizer(msg, "|");
                String mRU = tokenizer1.nextToken();
                tokenizer1.nextToken();

                if (mRU.equals(nameDef)) {
                    tv_no2.setText(mRU);
                    tableLayout.addView(tableRowinfo);
                    tableLayout.addView(tableRow);
                    // The detail row starts collapsed and is opened by the expand button.
                    tableRow.setVisibility(View.GONE);
                } else {
                    // Same key-to-localized-name mapping as the per-event branch; titles that
                    // match no built-in key are shown as stored.
                    if (mRU.equals("MotoAlarm1")) {
                        mRU = getString(R.string.MotoAlarm1);
                    } else if (mRU.equals("MotoAlarm2")) {
                        mRU = getString(R.string.MotoAlarm2);
                    } else if (mRU.equals("MotoAlarm3")) {
                        mRU = getString(R.string.MotoAlarm3);
                    } else if (mRU.equals("MotoAlarm4")) {
                        mRU = getString(R.string.MotoAlarm4);
                    } else if (mRU.equals("Sirena3")) {
                        mRU = getString(R.string.Siren3);
                    } else if (mRU.equals("Sirena5")) {
                        mRU = getString(R.string.Siren5);
                    } else if (mRU.equals("Sirena10")) {
                        mRU = getString(R.string.Siren10);
                    } else if (mRU.equals("bateriabaja")) {
                        mRU = getString(R.string.bateriabaja);
                    }
                    tv_no2.setText(mRU);
                    tableLayoutC.addView(tableRowinfo);
                    tableLayoutC.addView(tableRow);
                    tableRow.setVisibility(View.GONE);
                }
            }catch (Exception e){}

            btnDesplegar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    if (tableRow.getVisibility() == View.GONE) {
                        tableRow.setVisibility(View.VISIBLE);
                    } else {
                        tableRow.setVisibility(View.GONE);
                    }
                }
            });



            // Same edit flow as the per-event branch, using this row's tag (the last event number)
            // to load the current pair.
            btnEv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addS=false;
                    listSoundsAux.clear();
                    listSoundsNameDif.clear();
                    listSoundsNameDifE.clear();
                    listSoundsDelete.clear();
                    String msg = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                    StringTokenizer tokenizer = new StringTokenizer(msg, "|");
                    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    String nameDef2=RingtoneManager.getRingtone(ManageSound.this, defaultRingtoneUri).getTitle(ManageSound.this);
                    mRingtoneUri=tokenizer.nextToken();
                    mRingtoneUriFile=tokenizer.nextToken();
                    boolean isDef=false;
                    if(mRingtoneUri.equals("def") || mRingtoneUri.equals(nameDef2)){
                        isDef=true;
                    }
                    View view=mostarEv(isDef, false);
                    tokenizer = new StringTokenizer(tableRow.getTag().toString(), "|");
                    while (tokenizer.hasMoreTokens()) {
                        listSoundsAux.add(tokenizer.nextToken());
                    }
                    selEv(view, isDef);
                }
            });


            // Same play/stop toggle as the per-event rows.
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String msg;
                        // allEv was true when this row was drawn; both branches read "aEv" plus
                        // the tag either way.
                        if (tableRowinfo.getTag().equals(0) || allEv) {
                            msg = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                        } else {
                            int actualLabel = (Integer) tableRowinfo.getTag();
                            msg = sharedpreferences.getString("aEv" + actualLabel, "def");
                        }
                        StringTokenizer tokenizer = new StringTokenizer(msg, "|");
                        tokenizer.nextToken();
                        String route_sound = tokenizer.nextToken();
                        Uri notification = Uri.parse(route_sound);
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        } else {
                            mPlayer.release();
                            mPlayer = new MediaPlayer();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            try {
                                mPlayer.setDataSource(getApplicationContext(), notification);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                            } catch (SecurityException e) {
                                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                            } catch (IllegalStateException e) {
                                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                mPlayer.prepare();
                            } catch (IllegalStateException e) {
                                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
                            }
                            mPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Modal alert that cannot be cancelled by back or outside taps and closes only through its OK
     * button; this overload takes a string resource id for the message.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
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

    /**
     * Same alert as above, with the message given as literal text.
     */
    public void showAlert(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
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

    /**
     * Rebuilds the event labels in a fixed order. Position n is the key "aEv" plus n and the
     * switch number n, so reordering these calls breaks the link to stored keys and to the label
     * matching in selEv and mostrSound.
     */
    public void Omplellista(){
        listSounds.clear();
        // Index 0 is the all-events label. Label loops in mostrSound start at 1, while Save in
        // all-events mode also writes "aEv0".
        listSounds.add(getResources().getString(R.string.AllEvents));
        UsersSQLiteHelper usdbh =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        // The global label is read right after SelectLabels. When it is non-empty, its first "|"
        // token replaces the generic alarm label; selEv applies the same rule, so the labels
        // match.
        usdbh.SelectLabels(db);
        usdbh.close();

        if(GlobalVars.getdInLabelDB().length()!=0) {
            StringTokenizer t1 = new StringTokenizer(GlobalVars.getdInLabelDB(), "|");
            listSounds.add(t1.nextToken());
        }else{
            listSounds.add(getResources().getString(R.string.alarm));
        }
        listSounds.add(getResources().getString(R.string.batterySabotage));
        listSounds.add(getResources().getString(R.string.lowInternalBattery));
        listSounds.add(getResources().getString(R.string.lowBattery));
        listSounds.add(getResources().getString(R.string.velocity));
        listSounds.add(getResources().getString(R.string.unathorizedMovement));
        listSounds.add(getResources().getString(R.string.requestPosition));
        listSounds.add(getResources().getString(R.string.InsideZoneEv));
        listSounds.add(getResources().getString(R.string.OutsideZoneEv));
        listSounds.add(getResources().getString(R.string.JammingInEv));
        listSounds.add(getResources().getString(R.string.JammingOutEv));
        listSounds.add(getResources().getString(R.string.SIMManipulation));
        listSounds.add(getResources().getString(R.string.batteryLevelReading));
    }

    /**
     * Opens the event-switch dialog for the current sound pair: addSound picks the
     * new-notification layout (add flow) or the edit layout. It reloads the device, hides the SIM
     * row for GMT200, wires every switch to one listener, and returns the inflated view so the
     * caller can preset the switches. Its save button commits, closes and redraws.
     */
    public View mostarEv(boolean isDef, boolean addSound){
        AlertDialog.Builder builder = new AlertDialog.Builder(ManageSound.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView;
        if(addSound) {
            dialogView = inflater.inflate(R.layout.activity_new_notification_s, null);
        }else{
            dialogView = inflater.inflate(R.layout.activity_notification_sound_ev, null);
        }
        builder.setView(dialogView);
        // Shown before the lookups below; the child views already exist once the layout is
        // inflated.
        final Dialog dialog = builder.create();
        dialog.show();

        UsersSQLiteHelper usdbh1 =
                new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh1.getWritableDatabase();

        // Reloads the device for the stored user; any exception falls back to the global device.
        try {
            dev=usdbh1.ReturnDevice(db,userPrf);
        }catch (Exception e){
            dev=GlobalVars.getdev();
        }

        txtExternalS=(TextView) dialogView.findViewById(R.id.txtAlarmC);

        // GMT200 devices hide the SIM switch, its text and its icon. INVISIBLE keeps their layout
        // space. This matches the skip of event 12 in mostrSound.
        if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.GMT200) {
            swiSIM = (Switch) dialogView.findViewById(R.id.swiSIM);
            txtSIM = (TextView) dialogView.findViewById(R.id.txtSIM);
            icon = (ImageView) dialogView.findViewById(R.id.iconS);
            icon.setVisibility(View.INVISIBLE);
            txtSIM.setVisibility(View.INVISIBLE);
            swiSIM.setVisibility(View.INVISIBLE);
        }

        usdbh1.SelectLabels(db);
        usdbh1.close();
        // The full label string is shown here, while Omplellista and selEv use only its first "|"
        // token.
        if(GlobalVars.getdInLabelDB().length()>0) {
            txtExternalS.setText(GlobalVars.getdInLabelDB());
        }else{
            txtExternalS.setText(getResources().getString(R.string.alarm));
        }

        // One listener for all switches, branching on the view id. Every per-event branch clears
        // allEv, so any single event change switches Save to per-event mode.
        CompoundButton.OnCheckedChangeListener listener = new
                CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        switch (buttonView.getId())
                        {
                            // Checking "all" first checks each event switch; each call fires this
                            // listener again, which adds that event's number to listSoundsNameDif
                            // and clears allEv. The switches are then disabled, and allEv is set
                            // to true only after those calls, so the cascaded calls cannot leave
                            // it false.
                            case R.id.swiAll:
                                Log.i("INFO", "FUNCIONA");
                                if(isChecked) {
                                    ((Switch)dialogView.findViewById(R.id.swiAlarm)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiSabotage)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiInternal)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiBatteryLow)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiOverspeed)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiMovNoA)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiRequest)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiInsideZ)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiOutsideZ)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiJammingIn)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiJammingOut)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiSIM)).setChecked(true);
                                    ((Switch) dialogView.findViewById(R.id.swiLectura)).setChecked(true);


                                    ((Switch) dialogView.findViewById(R.id.swiAlarm)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiSabotage)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiInternal)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiBatteryLow)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiOverspeed)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiMovNoA)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiRequest)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiInsideZ)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiOutsideZ)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiJammingIn)).setEnabled(false);
                                    ((Switch) dialogView.findViewById(R.id.swiJammingOut)).setEnabled(false);
                                    ((Switch)dialogView.findViewById(R.id.swiSIM)).setEnabled(false);

                                    ((Switch)dialogView.findViewById(R.id.swiLectura)).setEnabled(false);

                                    allEv=true;
                                }else{
                                    // Unchecking "all" only re-enables the switches. They stay
                                    // checked and their numbers stay in listSoundsNameDif, so Save
                                    // then writes the sound to every event one by one.
                                    allEv=false;
                                    ((Switch)dialogView.findViewById(R.id.swiAlarm)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiSabotage)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiInternal)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiBatteryLow)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiOverspeed)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiMovNoA)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiRequest)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiInsideZ)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiOutsideZ)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiJammingIn)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiJammingOut)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiSIM)).setEnabled(true);
                                    ((Switch)dialogView.findViewById(R.id.swiLectura)).setEnabled(true);
                                }
                                break;
                            // Per-event pattern, here for event 1: checking adds the number once.
                            // Unchecking an event that held this sound when the dialog opened (it
                            // is in listSoundsNameDifE) queues it in listSoundsDelete for a reset
                            // to default. Unchecking a fresh check simply drops it from both
                            // lists. Example: the sound was on event 1, the user unchecks it, and
                            // Save writes the default pair to "aEv1".
                            case R.id.swiAlarm:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("1");
                                    if(!listSoundsNameDif.contains("1")){
                                        listSoundsNameDif.add("1");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("1")){
                                        listSoundsNameDif.remove("1");
                                        if(!listSoundsDelete.contains("1")) {
                                            listSoundsDelete.add("1");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("1");
                                        listSoundsDelete.remove("1");
                                    }
                                }
                                break;
                            case R.id.swiSabotage:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("2");
                                    if(!listSoundsNameDif.contains("2")){
                                        listSoundsNameDif.add("2");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("2")){
                                        listSoundsNameDif.remove("2");
                                        if(!listSoundsDelete.contains("2")) {
                                            listSoundsDelete.add("2");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("2");
                                        listSoundsDelete.remove("2");
                                    }
                                }
                                break;
                            case R.id.swiInternal:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("3");
                                    if(!listSoundsNameDif.contains("3")){
                                        listSoundsNameDif.add("3");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("3")){
                                        listSoundsNameDif.remove("3");
                                        if(!listSoundsDelete.contains("3")) {
                                            listSoundsDelete.add("3");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("3");
                                        listSoundsDelete.remove("3");
                                    }
                                }
                                break;
                            case R.id.swiBatteryLow:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("4");
                                    if(!listSoundsNameDif.contains("4")){
                                        listSoundsNameDif.add("4");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("4")){
                                        listSoundsNameDif.remove("4");
                                        if(!listSoundsDelete.contains("4")) {
                                            listSoundsDelete.add("4");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("4");
                                        listSoundsDelete.remove("4");
                                    }
                                }
                                break;
                            case R.id.swiOverspeed:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("5");
                                    if(!listSoundsNameDif.contains("5")){
                                        listSoundsNameDif.add("5");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("5")){
                                        listSoundsNameDif.remove("5");
                                        if(!listSoundsDelete.contains("5")) {
                                            listSoundsDelete.add("5");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("5");
                                        listSoundsDelete.remove("5");
                                    }
                                }
                                break;
                            case R.id.swiMovNoA:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("6");
                                    if(!listSoundsNameDif.contains("6")){
                                        listSoundsNameDif.add("6");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("6")){
                                        listSoundsNameDif.remove("6");
                                        if(!listSoundsDelete.contains("6")) {
                                            listSoundsDelete.add("6");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("6");
                                        listSoundsDelete.remove("6");
                                    }
                                }
                                break;
                            case R.id.swiRequest:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("7");
                                    if(!listSoundsNameDif.contains("7")){
                                        listSoundsNameDif.add("7");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("7")){
                                        listSoundsNameDif.remove("7");
                                        if(!listSoundsDelete.contains("7")) {
                                            listSoundsDelete.add("7");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("7");
                                        listSoundsDelete.remove("7");
                                    }
                                }
                                break;
                            case R.id.swiInsideZ:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("8");
                                    if(!listSoundsNameDif.contains("8")){
                                        listSoundsNameDif.add("8");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("8")){
                                        listSoundsNameDif.remove("8");
                                        if(!listSoundsDelete.contains("8")) {
                                            listSoundsDelete.add("8");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("8");
                                        listSoundsDelete.remove("8");
                                    }
                                }
                                break;
                            case R.id.swiOutsideZ:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("9");
                                    if(!listSoundsNameDif.contains("9")){
                                        listSoundsNameDif.add("9");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("9")){
                                        listSoundsNameDif.remove("9");
                                        if(!listSoundsDelete.contains("9")) {
                                            listSoundsDelete.add("9");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("9");
                                        listSoundsDelete.remove("9");
                                    }
                                }
                                break;
                            case R.id.swiJammingIn:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("10");
                                    if(!listSoundsNameDif.contains("10")){
                                        listSoundsNameDif.add("10");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("10")){
                                        listSoundsNameDif.remove("10");
                                        if(!listSoundsDelete.contains("10")) {
                                            listSoundsDelete.add("10");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("10");
                                        listSoundsDelete.remove("10");
                                    }
                                }
                                break;
                            case R.id.swiJammingOut:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("11");
                                    if(!listSoundsNameDif.contains("11")){
                                        listSoundsNameDif.add("11");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("11")){
                                        listSoundsNameDif.remove("11");
                                        if(!listSoundsDelete.contains("11")) {
                                            listSoundsDelete.add("11");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("11");
                                        listSoundsDelete.remove("11");
                                    }
                                }
                                break;
                            // The SIM switch is event 12; it is hidden for GMT200 devices, so
                            // there it normally never fires.
                            case R.id.swiSIM:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("12");
                                    if(!listSoundsNameDif.contains("12")){
                                        listSoundsNameDif.add("12");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("12")){
                                        listSoundsNameDif.remove("12");
                                        if(!listSoundsDelete.contains("12")) {
                                            listSoundsDelete.add("12");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("12");
                                        listSoundsDelete.remove("12");
                                    }
                                }
                                break;
                            // This switch is event 13, the last label in listSounds.
                            case R.id.swiLectura:
                                allEv=false;
                                if(isChecked){
                                    listSoundsDelete.remove("13");
                                    if(!listSoundsNameDif.contains("13")){
                                        listSoundsNameDif.add("13");
                                    }
                                }else{
                                    if(listSoundsNameDifE.contains("13")){
                                        listSoundsNameDif.remove("13");
                                        if(!listSoundsDelete.contains("13")) {
                                            listSoundsDelete.add("13");
                                        }
                                    }else{
                                        listSoundsNameDif.remove("13");
                                        listSoundsDelete.remove("13");
                                    }
                                }
                                break;
                        }
                    }
                };

        ((Switch)dialogView.findViewById(R.id.swiAll)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiAlarm)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiSabotage)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiInternal)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiBatteryLow)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiOverspeed)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiMovNoA)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiRequest)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiInsideZ)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiOutsideZ)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiJammingIn)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiJammingOut)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiSIM)).setOnCheckedChangeListener(listener);
        ((Switch)dialogView.findViewById(R.id.swiLectura)).setOnCheckedChangeListener(listener);


        // Reassigns the shared field again; this is the button that persists the dialog's choices.
        btnSave=(Button) dialogView.findViewById(R.id.buttonAddE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save commits the pair and clears the pending lists; Omplellista and mostrSound
                // then redraw from the committed preferences. mostrSound picks its branch from the
                // allEv value that Save has just stored.
                Save();
                dialog.dismiss();
                Omplellista();
                mostrSound();
            }
        });

        // The dialog stays open after returning; the caller uses this view to preset switches with
        // selEv.
        return dialogView;
    }

    /**
     * Presets the edit dialog's switches from the current state. In all-events mode it checks the
     * "all" switch; otherwise it compares each label in listSoundsAux with every event label and
     * checks the matching switches, recording their numbers as already assigned unless the sound
     * is the default.
     */
    public void selEv(View view, boolean isDef){
        if(allEv){  /* ALL EVENTS CHECKBOX */
            Switch mSwitch = (Switch)view.findViewById(R.id.swiAll);
            // If "all" was unchecked, checking it fires the listener from mostarEv, which checks
            // and disables the event switches and sets allEv. The calls that follow find those
            // switches already checked, and a switch that does not change fires no listener.
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiAlarm);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiSabotage);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiInternal);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiBatteryLow);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiOverspeed);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiMovNoA);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiMovNoA);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiRequest);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiInsideZ);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiOutsideZ);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiJammingIn);
            mSwitch.setChecked(true);
            mSwitch = (Switch)view.findViewById(R.id.swiJammingOut);
            mSwitch.setChecked(true);
            mSwitch=(Switch)view.findViewById(R.id.swiSIM);
            mSwitch.setChecked(true);



            ((Switch)view.findViewById(R.id.swiAlarm)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiSabotage)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiInternal)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiBatteryLow)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiOverspeed)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiMovNoA)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiRequest)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiInsideZ)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiOutsideZ)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiJammingIn)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiJammingOut)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiSIM)).setEnabled(false);
            ((Switch)view.findViewById(R.id.swiLectura)).setEnabled(false);


        }else{

            // The alarm label is derived exactly as in Omplellista, so the text stored in
            // listSoundsAux can match it.
            UsersSQLiteHelper usdbh=
                    new UsersSQLiteHelper(this, "DBUsers",null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.SelectLabels(db);
            usdbh.close();

            String labelAlarm="";
            if(GlobalVars.getdInLabelDB().length()!=0) {
                StringTokenizer t1 = new StringTokenizer(GlobalVars.getdInLabelDB(), "|");
                labelAlarm=t1.nextToken();
            }else{
                labelAlarm=getResources().getString(R.string.alarm);
            }
            // For each grouped label, setChecked fires the shared listener, which adds the event
            // number to listSoundsNameDif. For the default sound the switch is disabled instead;
            // otherwise the number also goes into listSoundsNameDifE. Example: a sound on events 2
            // and 5 gives both lists {"2","5"}; unchecking 5 later leaves listSoundsNameDif {"2"}
            // and listSoundsDelete {"5"}.
            for(int i = 0; i < listSoundsAux.size();
                i++){
                if((labelAlarm).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiAlarm)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiAlarm)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("1")){
                            listSoundsNameDif.add("1");
                        }
                        if(!listSoundsNameDifE.contains("1")){
                            listSoundsNameDifE.add("1");
                        }
                    }
                }

                // Same rule for event 2, matched against the batterySabotage label.
                if((getResources().getString(R.string.batterySabotage)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiSabotage)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiSabotage)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("2")){
                            listSoundsNameDif.add("2");
                        }
                        if(!listSoundsNameDifE.contains("2")){
                            listSoundsNameDifE.add("2");
                        }
                    }
                }
                if((getResources().getString(R.string.lowInternalBattery)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiInternal)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiInternal)).setEnabled(false);
                    }else {
                        // Records event 3 only if its switch reads as checked after the setChecked
                        // call above.
                        if (((Switch) view.findViewById(R.id.swiInternal)).isChecked()) {
                            if (!listSoundsNameDif.contains("3")) {
                                listSoundsNameDif.add("3");
                            }
                            if (!listSoundsNameDifE.contains("3")) {
                                listSoundsNameDifE.add("3");
                            }
                        }
                    }
                }
                if((getResources().getString(R.string.lowBattery)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiBatteryLow)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiBatteryLow)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("4")){
                            listSoundsNameDif.add("4");
                        }
                        if(!listSoundsNameDifE.contains("4")){
                            listSoundsNameDifE.add("4");
                        }
                    }
                }
                if((getResources().getString(R.string.velocity)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiOverspeed)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiOverspeed)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("5")){
                            listSoundsNameDif.add("5");
                        }
                        if(!listSoundsNameDifE.contains("5")){
                            listSoundsNameDifE.add("5");
                        }
                    }
                }
                if((getResources().getString(R.string.unathorizedMovement)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiMovNoA)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiMovNoA)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("6")){
                            listSoundsNameDif.add("6");
                        }
                        if(!listSoundsNameDifE.contains("6")){
                            listSoundsNameDifE.add("6");
                        }
                    }
                }
                if((getResources().getString(R.string.requestPosition)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiRequest)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiRequest)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("7")){
                            listSoundsNameDif.add("7");
                        }
                        if(!listSoundsNameDifE.contains("7")){
                            listSoundsNameDifE.add("7");
                        }
                    }
                }
                if((getResources().getString(R.string.InsideZoneEv)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiInsideZ)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiInsideZ)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("8")){
                            listSoundsNameDif.add("8");
                        }
                        if(!listSoundsNameDifE.contains("8")){
                            listSoundsNameDifE.add("8");
                        }
                    }
                }
                if((getResources().getString(R.string.OutsideZoneEv)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiOutsideZ)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiOutsideZ)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("9")){
                            listSoundsNameDif.add("9");
                        }
                        if(!listSoundsNameDifE.contains("9")){
                            listSoundsNameDifE.add("9");
                        }
                    }
                }
                if((getResources().getString(R.string.JammingInEv)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiJammingIn)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiJammingIn)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("10")){
                            listSoundsNameDif.add("10");
                        }
                        if(!listSoundsNameDifE.contains("10")){
                            listSoundsNameDifE.add("10");
                        }
                    }
                }
                if((getResources().getString(R.string.JammingOutEv)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiJammingOut)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiJammingOut)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("11")){
                            listSoundsNameDif.add("11");
                        }
                        if(!listSoundsNameDifE.contains("11")){
                            listSoundsNameDifE.add("11");
                        }
                    }
                }
                // Event 12 is matched against the SIMManipulation label; for GMT200 devices it
                // never appears in listSoundsAux, because mostrSound skips it.
                if((getResources().getString(R.string.SIMManipulation)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiSIM)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiSIM)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("12")){
                            listSoundsNameDif.add("12");
                        }
                        if(!listSoundsNameDifE.contains("12")){
                            listSoundsNameDifE.add("12");
                        }
                    }
                }
                // Event 13 is matched against the ev31608 string resource.
                if((getResources().getString(R.string.ev31608)).equals(listSoundsAux.get(i))){
                    ((Switch)view.findViewById(R.id.swiLectura)).setChecked(true);
                    allEv=false;
                    if(isDef){
                        ((Switch)view.findViewById(R.id.swiLectura)).setEnabled(false);
                    }else{
                        if(!listSoundsNameDif.contains("13")){
                            listSoundsNameDif.add("13");
                        }
                        if(!listSoundsNameDifE.contains("13")){
                            listSoundsNameDifE.add("13");
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the system picker result started with request code 999; a cancelled picker or
     * another request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999 && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picker returns no URI when "Silent" is chosen
            if (uri != null) {
                // The picked URI becomes the playable half of the current pair, and the ringtone's
                // title becomes the stored title that mostrSound displays as is.
                mRingtoneUriFile = uri.toString();
                mRingtoneUri = RingtoneManager.getRingtone(this, uri).getTitle(this);
                // Continues the add flow just as the built-in list does, by opening the
                // event-switch dialog in add mode.
                mostarEv(false, true);
            }
        }
    }

    /**
     * Loads allEv, whose default of true makes a fresh install start in all-events mode. On first
     * run it also seeds every event key and "aEvAll" with the system default notification title
     * and URI, so mostrSound finds a two-token value everywhere.
     */
    public void ComprovaShared(){
        allEv=sharedpreferences.getBoolean("allEv",true);
        boolean jaComp = sharedpreferences.getBoolean("Pvez",true);

        if (jaComp) {
            // d runs from 1 to size-1, so with 14 labels it writes aEv1 to aEv13. This is why
            // Omplellista must run first.
            for(int d = 1; d < listSounds.size(); d++) {
            Uri defaultRingtoneUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The current pair is left set to the default sound as a side effect.
            mRingtoneUriFile = defaultRingtoneUri.toString();
            mRingtoneUri = RingtoneManager.getRingtone(this, defaultRingtoneUri).getTitle(this);
                editor.putString("aEv" + d, mRingtoneUri+"|"+mRingtoneUriFile);
                // Rewritten with the same value on every pass; only the last write matters.
                editor.putString("aEvAll", mRingtoneUri+"|"+mRingtoneUriFile);
            }
            // Clearing "Pvez" means seeding runs only once per preferences file, and commit stores
            // the values before mostrSound reads them.
            editor.putBoolean("Pvez", false);
            editor.commit();
        }

    }

    /**
     * Writes the current pair. In all-events mode it stores the pair in "aEvAll" and in every
     * "aEv" key from 0 to size-1. In per-event mode it stores the pair for each number in
     * listSoundsNameDif, then writes the default pair for each number in listSoundsDelete. The
     * pending lists are cleared afterwards.
     */
    public void Save(){
        if(allEv){
            editor.putBoolean("allEv", allEv);
            editor.putString("aEvAll", mRingtoneUri+"|"+mRingtoneUriFile);
            // Starts at 0, so "aEv0" is written too, although the label loops in mostrSound never
            // read it.
            for(int i=0;i<listSounds.size();i++) {
                editor.putString("aEv"+String.valueOf(i), mRingtoneUri+"|"+mRingtoneUriFile);
            }
        }else {
            editor.putBoolean("allEv", allEv);
            for (int j = 0; j < listSoundsNameDif.size(); j++) {
                editor.putString("aEv"+listSoundsNameDif.get(j), mRingtoneUri+"|"+mRingtoneUriFile);
            }
            // The default is looked up at save time, so a reset event takes whatever the system
            // default notification sound is at that moment.
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String nameDef2=RingtoneManager.getRingtone(ManageSound.this, defaultRingtoneUri).getTitle(ManageSound.this);
            String routeDefFile=defaultRingtoneUri.toString();
            for (int h = 0; h < listSoundsDelete.size(); h++) {
                editor.putString("aEv"+listSoundsDelete.get(h), nameDef2+"|"+routeDefFile);
            }
        }
        // commit writes synchronously, so the redraw that follows in mostarEv reads the new
        // values.
        editor.commit();
        // Emptied so the next dialog starts with no pending edits.
        listSoundsNameDif.clear();
        listSoundsNameDifE.clear();
        listSoundsDelete.clear();
    }

    /**
     * Inflates the shared vehicle-profile menu for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu navigation: each item starts another screen of the app.
        switch (item.getItemId()) {
            case R.id.action_events:
                // Devices with comType 2 or 3 go to the historical screen; all others go to the
                // events table, and both receive the "events" extra.
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
                    Intent i = new Intent(this, HistoricalActivtiy.class);
                    i.putExtra("events", true);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, EventsTableActivity.class);
                    i.putExtra("events", true);
                    startActivity(i);
                }
                return true;
            case R.id.action_settings:
                Intent mainSettingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(mainSettingsIntent);
                return true;
            case R.id.action_map:
                Intent intent = new Intent(this, RouteMapActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_device:
                // The device list screen depends on the global Concox flag.
                if(GlobalVars.getConcox()){
                    Intent intentDevices = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intentDevices);
                }else {
                    Intent intentDevices = new Intent(this, DeviceTableActivity.class);
                    startActivity(intentDevices);
                }
                // Unlike the other cases, this one falls through to the superclass result instead
                // of returning true.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Previews mRingtoneUriFile with a fresh player on the music stream. A data-source or prepare
     * error shows a toast, but the remaining steps still run, and any exception thrown by start
     * reaches the outer catch, which only prints it.
     */
    public void playsound(){
        try {


            Uri notification = Uri.parse(mRingtoneUriFile);
            mPlayer.release();
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(getApplicationContext(), notification);
            } catch (IllegalArgumentException e) {
                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
            }
            mPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }
}
