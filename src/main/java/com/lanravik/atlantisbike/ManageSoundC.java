/*
 * Lets the user give alarm sounds to the tracker's event types and keeps those choices in the
 * "MyPreferencesBIKE" shared preferences. Each event has a key "aEv<code>" that holds "title|uri".
 * The codes are 2 to 7 and 0, and "aEvAll" holds the sound used when one sound covers every event.
 * On start, Omplellista fills the event labels, ComprovaShared seeds defaults on the first run,
 * and mostrSound builds the tables by grouping events that share a sound. The dialogs from
 * mostarEv and selEv collect switch changes into code lists that Save writes back. Save then
 * triggers a rebuild. mRingtoneUri, mRingtoneUriFile, allEv and those lists are state that the
 * dialogs and Save share.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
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
 * Activity state is shared across several nested dialogs and listeners, so most fields are
 * package-level and get changed by whichever dialog is open; only one dialog flow at a time keeps
 * them consistent.
 */
public class ManageSoundC extends AppCompatActivity {
    /**
     * Preference store that holds every sound assignment; the editor below is the one used for all
     * writes, and changes reach disk only when commit is called.
     */
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    private Device dev;
    private Button btnAddSound;
    WebService wS = new WebService();
    private String imei;
    private String userPrf;
    private String passwordPrf;
    private Button btnDesplegar;
    private Button btnPlay;
    private Button btnEv;
    private Button btnSave;
    Button btnConfig;
    TableLayout tableLayout;
    TableLayout tableLayoutC;
    TextView t2_v_no;
    TextView t2_v_no2;
    TextView tv_no;
    TextView tv_no2;
    int responseConfig = 0;
    List<DevSettings> listDevSet;
    /**
     * True when one sound covers all events; it is loaded from the "allEv" preference, flipped by
     * the switches in mostarEv, and decides both which branch mostrSound renders and which branch
     * Save writes.
     */
    boolean allEv;
    /**
     * Holds the sound's display title, not a URI; Save stores it as the part before "|".
     */
    String mRingtoneUri = ""; //titulo sonido
    /**
     * Holds the sound's URI string, stored after "|"; playsound parses it to play a preview.
     */
    String mRingtoneUriFile = ""; //ruta sonido
    /**
     * Event labels by position: 0 is the all-events label, 1 to 7 are the events whose preference
     * codes are 2 to 7 and then 0, as the lookups in mostrSound show.
     */
    List<String> listSounds = new ArrayList<String>();
    /**
     * Preference codes (as strings "0", "2".."7") that Save will set to the chosen sound; filled
     * by switch toggles and by selEv.
     */
    List<String> listSoundsNameDif = new ArrayList<String>();
    /**
     * Codes that already used the current sound when the edit dialog opened, so switching one off
     * means resetting it rather than just dropping it.
     */
    List<String> listSoundsNameDifE = new ArrayList<String>();
    /**
     * Scratch list of event labels for the row being built or edited; it is cleared and refilled
     * before each use.
     */
    List<String> listSoundsAux = new ArrayList<String>();
    /**
     * Distinct sound titles found in the preferences, one table row pair per entry.
     */
    List<String> listSoundsName = new ArrayList<String>();
    /**
     * Codes that Save resets to the device's default notification sound.
     */
    List<String> listSoundsDelete = new ArrayList<String>();
    HashMap<Integer, String> myMap = new HashMap<Integer, String>();
    /**
     * Single player shared by previews and the play buttons; it is replaced with a new instance
     * before each playback, so isPlaying checks always refer to the latest one.
     */
    MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Set to true when the add flow starts and to false when an existing row is edited.
     */
    boolean addS = false;
    String dInLabel = "";
    String dInLabel2 = "";
    String dInLabel3 = "";
    RadioGroup rg;
    /**
     * Listener for the choose-type radio group, rebuilt each time the add button is tapped so it
     * captures that tap's dialog.
     */
    RadioGroup.OnCheckedChangeListener AListener = null;
    private RadioGroup rdgGrupo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: Omplellista must fill listSounds before ComprovaShared, whose seeding
        // loop runs over its size, and both must run before mostrSound reads the seeded keys.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sound);
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        // Null when no device has been stored under "currentDevice_imei".
        imei = sharedpreferences.getString("currentDevice_imei", null);
        dev = GlobalVars.getdev();

        Omplellista();
        ComprovaShared();
        mostrSound();
        btnAddSound = (Button) findViewById(R.id.btnAddSound);
        // Add flow: choose between the bundled sounds (tag "1") and the system picker (tag "2"),
        // then assign the sound to events in mostarEv.
        btnAddSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that a new assignment is being added, not an existing row being edited.
                addS = true;
                // Edits left by an event dialog closed without saving are dropped.
                listSoundsNameDif.clear();
                listSoundsNameDifE.clear();
                listSoundsDelete.clear();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(ManageSoundC.this);
                View mView = getLayoutInflater().inflate(R.layout.choose_type_sound, null);
                mBuilder.setView(mView);
                final AlertDialog dialog = mBuilder.create();
                dialog.show();
                rg = (RadioGroup) mView.findViewById(R.id.rgSound);
                // Preselects the first bundled sound so that title and URI are both set even
                // before any radio button is tapped.
                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131755034";
                mRingtoneUri = "MotoAlarm1";
                //LISTENER A
                AListener = new RadioGroup.OnCheckedChangeListener() {

                    // The radio buttons' tag decides the path, so layout tags "1" and "2" must
                    // stay in step with these cases.
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Reads the tag of the checked button, not its id; String.valueOf turns a
                        // missing tag into "null", which matches no case and does nothing.
                        String selectedValue = String.valueOf(((RadioButton) group.findViewById(checkedId)).getTag());
                        switch (selectedValue) {
                            case "1": {
                                // Bundled-sound dialog: every radio button sets both the title and
                                // the resource URI, then plays a preview.
                                final AlertDialog.Builder mBuilder = new AlertDialog.Builder(ManageSoundC.this);
                                View mView = getLayoutInflater().inflate(R.layout.sound_atlantis, null);
                                mBuilder.setView(mView);
                                final AlertDialog dialogA = mBuilder.create();
                                dialogA.show();
                                rdgGrupo = (RadioGroup) mView.findViewById(R.id.rgSonido);

                                // Each pick overwrites mRingtoneUri and mRingtoneUriFile, so the
                                // last sound tapped is the one saved.
                                rdgGrupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup radioGroup, int soundId) {
                                        // Save is made visible only after a sound has been picked
                                        // in this dialog.
                                        btnSave.setVisibility(View.VISIBLE);
                                        // Stops any preview still playing before playsound makes a
                                        // new player, so two previews never overlap.
                                        if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                        }

                                        // Each case pairs a fixed title with an android.resource
                                        // URI built from the package name and a numeric resource
                                        // suffix; the titles must match the names that mostrSound
                                        // translates for display.
                                        switch (soundId) {
                                            case R.id.radioButton1:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755034";
                                                mRingtoneUri = "MotoAlarm1";
                                                playsound();
                                                break;
                                            case R.id.radioButton2:

                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755035";
                                                mRingtoneUri = "MotoAlarm2";
                                                playsound();

                                                break;
                                            case R.id.radioButton3:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755036";
                                                mRingtoneUri = "MotoAlarm3";
                                                playsound();

                                                break;
                                            case R.id.radioButton4:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                                        getPackageName() + "/2131755037";
                                                mRingtoneUri = "MotoAlarm4";
                                                playsound();

                                                break;
                                            case R.id.radioButton5:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755032";
                                                mRingtoneUri = "Sirena3";
                                                playsound();

                                                break;
                                            case R.id.radioButton6:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755033";
                                                mRingtoneUri = "Sirena5";
                                                playsound();

                                                break;
                                            case R.id.radioButton7:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755031";
                                                mRingtoneUri = "Sirena10";
                                                playsound();

                                                break;
                                            case R.id.radioButton8:
                                                mRingtoneUriFile = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +

                                                        getPackageName() + "/2131755028";
                                                mRingtoneUri = "bateriabaja";
                                                playsound();

                                                break;
                                        }


                                    }
                                });
                                // Hands the picked sound to the event-selection dialog in
                                // new-notification mode, then closes both the type chooser and
                                // this dialog.
                                btnSave = (Button) mView.findViewById(R.id.buttonAddE);
                                btnSave.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The false, true arguments choose the new-notification
                                        // layout; selEv is not called, so no switches are preset.
                                        mostarEv(false, true);
                                        dialog.dismiss();
                                        dialogA.dismiss();
                                    }
                                });
                                // Closes both dialogs without saving; the title and URI fields
                                // keep their last values.
                                Button btnExit = mView.findViewById(R.id.btnExit);
                                btnExit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        dialogA.dismiss();
                                    }
                                });
                            }
                            break;

                            // System ringtone picker limited to notification sounds; the result
                            // comes back to onActivityResult with request code 999.
                            case "2": {
                                // We are going to create an intent to request the user pick a ringtone.
                                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                // Title of the dialog
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
                                // Passes the current sound URI as the existing URI; mRingtoneUri is
                                // never null here because it was just set to "MotoAlarm1".
                                if (mRingtoneUri != null) {
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUriFile));
                                } else {
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                                }
                                // Start the activity - we handle returning in onActivityResult
                                startActivityForResult(intent, 999);
                                // The chooser is closed before the picker returns, and
                                // onActivityResult opens the event dialog by itself.
                                dialog.dismiss();
                            }
                            break;
                        }
                    }
                };
                // The listener is attached only after the dialog is shown and the group looked up,
                // so the preselection set in code triggers nothing.
                rg.setOnCheckedChangeListener(AListener);
            }
        });

    }

    /**
     * Rebuilds both sound tables from the preferences. Per-event mode makes one header and detail
     * row pair for each distinct sound; all-events mode makes a single pair. Each header row's tag
     * holds a code-derived index, and each detail row's tag holds the event labels joined with
     * "|".
     */
    public void mostrSound() {
        // Clears the edit lists too, because any edit dialog that was open has been saved or
        // abandoned by the time the tables rebuild.
        listSoundsName.clear();
        listSoundsNameDif.clear();
        listSoundsNameDifE.clear();
        listSoundsDelete.clear();
        tableLayout = (TableLayout) findViewById(R.id.tblnot);
        tableLayoutC = (TableLayout) findViewById(R.id.tblcustom);
        // Removes old rows first, otherwise each save would add duplicate rows under the old ones.
        tableLayout.removeAllViews();
        tableLayoutC.removeAllViews();
        // The device's default notification title decides which table a row goes to: rows using it
        // go to tblnot, all others to tblcustom.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, uri);
        String strRingtoneTitle = r.getTitle(this);
        if (!allEv) {
            // Gathers the distinct titles stored under aEv2 to aEv7; keys that do not split into
            // two tokens throw and are skipped by the empty catch.
            for (int i = 2; i < 8; i++) {
                try {
                    String evPrf = sharedpreferences.getString("aEv" + i, "def");
                    StringTokenizer st = new StringTokenizer(evPrf, "|");
                    String RingtoneD = st.nextToken();
                    String RingtoneU = st.nextToken();
                    if (!listSoundsName.contains(RingtoneD)) {
                        listSoundsName.add(RingtoneD);
                    }
                } catch (Exception e) {
                }
            }
            // aEv0 is read outside any try, so unlike the loop above its title is always added
            // when the key has two tokens.
            String evPrf = sharedpreferences.getString("aEv" + 0, "def");
            StringTokenizer st = new StringTokenizer(evPrf, "|");
            String RingtoneD = st.nextToken();
            String RingtoneU = st.nextToken();
            if (!listSoundsName.contains(RingtoneD)) {
                listSoundsName.add(RingtoneD);
            }
            // One header row (name and buttons) and one detail row (event list) are built for each
            // distinct title.
            for (int i = 0; i < listSoundsName.size(); i++) {
                listSoundsAux.clear();
                final View tableRow = LayoutInflater.from(this).inflate(R.layout.table_list_sounds_ev, null, false);
                final View tableRowinfo = LayoutInflater.from(this).inflate(R.layout.table_name_list_sounds_ev, null, false);
                btnDesplegar = (Button) tableRowinfo.findViewById(R.id.btn_desplegar);
                btnPlay = (Button) tableRowinfo.findViewById(R.id.btnPlay);
                btnEv = (Button) tableRowinfo.findViewById(R.id.btn_events);
                tv_no = (TextView) tableRow.findViewById(R.id.txtconfig);
                tv_no2 = (TextView) tableRowinfo.findViewById(R.id.txtsoundname);
                // With a single distinct sound there is nothing to move events between, so the
                // edit button is hidden.
                if (listSoundsName.size() < 2) {
                    btnEv.setVisibility(View.GONE);
                }
                // j is the preference code and k = j - 1 is the label index; for example, a title
                // stored under aEv4 sets tag 3 and lists listSounds.get(3). When several codes
                // match, the last one wins the tag.
                for (int j = 2, k = 1; j < 8; j++, k++) {
                    try {
                        String evPr = sharedpreferences.getString("aEv" + j, "def");
                        StringTokenizer stE = new StringTokenizer(evPr, "|");
                        String RingtoneDE = stE.nextToken();
                        String RingtoneUE = stE.nextToken();
                        if (RingtoneDE.equals(listSoundsName.get(i))) {
                            tableRowinfo.setTag(k);
                            listSoundsAux.add(listSounds.get(k));
                            tv_no.setText(tv_no.getText() + listSounds.get(k) + "\n");
                        }
                    } catch (Exception e) {
                    }
                }
                // Code 0 maps to label index 7; matching it sets the tag to 0, overriding any tag
                // set in the loop above.
                try {
                    String evPr = sharedpreferences.getString("aEv" + 0, "def");
                    StringTokenizer stE = new StringTokenizer(evPr, "|");
                    String RingtoneDE = stE.nextToken();
                    String RingtoneUE = stE.nextToken();
                    if (RingtoneDE.equals(listSoundsName.get(i))) {
                        tableRowinfo.setTag(0);
                        listSoundsAux.add(listSounds.get(7));
                        tv_no.setText(tv_no.getText() + listSounds.get(7) + "\n");
                    }
                } catch (Exception e) {
                }
                // Joins the labels by prepending: with listSoundsAux [A, B] the tag goes "" to
                // "A|" to "B|A|". StringTokenizer skips the empty trailing token when it is split
                // later.
                tableRow.setTag("");
                for (int j = 0; j < listSoundsAux.size(); j++) {
                    tableRow.setTag(listSoundsAux.get(j) + "|" + tableRow.getTag());
                }
                // A row is added only if at least one event uses this sound, so a title with no
                // matching event leaves no empty row.
                if (listSoundsName.get(i).equals(strRingtoneTitle) && (tv_no.getText().length() != 0)) {
                    tv_no2.setText(listSoundsName.get(i));
                    tableLayout.addView(tableRowinfo);
                    tableLayout.addView(tableRow);
                    tableRow.setVisibility(View.GONE);
                } else {
                    if (tv_no.getText().length() != 0) {
                        String ev;
                        // Bundled sounds are stored under fixed titles and shown through
                        // translated string resources; any other title is shown as stored.
                        if (listSoundsName.get(i).equals("MotoAlarm1")) {
                            ev = getString(R.string.MotoAlarm1);
                        } else if (listSoundsName.get(i).equals("MotoAlarm2")) {
                            ev = getString(R.string.MotoAlarm2);
                        } else if (listSoundsName.get(i).equals("MotoAlarm3")) {
                            ev = getString(R.string.MotoAlarm3);
                        } else if (listSoundsName.get(i).equals("MotoAlarm4")) {
                            ev = getString(R.string.MotoAlarm4);
                        } else if (listSoundsName.get(i).equals("Sirena3")) {
                            ev = getString(R.string.Siren3);
                        } else if (listSoundsName.get(i).equals("Sirena5")) {
                            ev = getString(R.string.Siren5);
                        } else if (listSoundsName.get(i).equals("Sirena10")) {
                            ev = getString(R.string.Siren10);
                        } else if (listSoundsName.get(i).equals("bateriabaja")) {
                            ev = getString(R.string.bateriabaja);
                        } else {
                            ev = listSoundsName.get(i);
                        }
                        tv_no2.setText(ev);
                        tableLayoutC.addView(tableRowinfo);
                        tableLayoutC.addView(tableRow);
                        tableRow.setVisibility(View.GONE);
                    }
                }

                // Expands or collapses this row's event list; the listener captures its own
                // tableRow, so each header only toggles its own row.
                btnDesplegar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tableRow.getVisibility() == View.GONE) {

                            tableRow.setVisibility(View.VISIBLE);
                        } else {
                            tableRow.setVisibility(View.GONE);
                        }
                    }
                });
                // Edit dialog for an existing sound: loads its title and URI into the shared
                // fields so Save writes the same sound to any newly switched events.
                btnEv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addS = false;
                        listSoundsNameDif.clear();
                        listSoundsNameDifE.clear();
                        listSoundsDelete.clear();
                        // Reads the key for the header row's tag: tag 0 reads aEv0, any other tag m
                        // reads aEv(m + 1).
                        Object tag = tableRowinfo.getTag();
                        String evPr = sharedpreferences.getString("aEv" + (tag.equals(0) ? 0 : (int) tag + 1), "def");
                        StringTokenizer stEv = new StringTokenizer(evPr, "|");
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(ManageSoundC.this, uri);
                        String strRingtoneTitle = r.getTitle(ManageSoundC.this);
                        mRingtoneUri = stEv.nextToken();
                        mRingtoneUriFile = stEv.nextToken();
                        boolean comprovar = false;
                        // comprovar is true for the default notification sound or a missing key;
                        // selEv then locks the events already checked so they can't be switched
                        // off.
                        if (mRingtoneUri.equals("def") || mRingtoneUri.equals(strRingtoneTitle)) {
                            comprovar = true;
                        } else {
                            comprovar = false;
                        }
                        // mostarEv attaches the switch listeners before selEv presets the
                        // switches, so the presets run through the listener as well.
                        View mView = mostarEv(comprovar, false);
                        listSoundsAux.clear();
                        // Rebuilds the label list from the detail row's tag because listSoundsAux
                        // was overwritten for later rows while the table was built.
                        StringTokenizer st = new StringTokenizer(tableRow.getTag().toString(), "|");
                        while (st.hasMoreTokens()) {// bucle de partició
                            listSoundsAux.add(st.nextToken());
                        }
                        selEv(mView, comprovar); // mostrar

                    }
                });
                // Plays or stops this row's sound; a second tap while playing stops it instead of
                // restarting.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String evPr;
                            // Tag 0 reads aEv0; any other tag m reads aEv(m + 1), so tag 3 plays
                            // the sound stored under aEv4.
                            if (tableRowinfo.getTag().equals(0)) {
                                evPr = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                            } else {
                                int m = (int) tableRowinfo.getTag();
                                evPr = sharedpreferences.getString("aEv" + (m + 1), "def");
                            }
                            StringTokenizer stEv = new StringTokenizer(evPr, "|");
                            String first = stEv.nextToken();
                            String second = stEv.nextToken();
                            // Define ringtone uri to play
                            Uri myUri = Uri.parse(second);
                            if (mPlayer.isPlaying()) {
                                // Stop the ringtone, if it's playing
                                mPlayer.stop();
                            } else {
                                // A new player is made for each playback because a stopped
                                // MediaPlayer can't be started again without preparing it again.
                                mPlayer.release();
                                mPlayer = new MediaPlayer();
                                // Set audio stream type for the media player
                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                // Set uri to the media player
                                try {
                                    mPlayer.setDataSource(getApplicationContext(), myUri);
                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "You might not set the URI correctly!",
                                            Toast.LENGTH_LONG).show();
                                } catch (SecurityException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "You might not set the URI correctly!",
                                            Toast.LENGTH_LONG).show();
                                } catch (IllegalStateException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "You might not set the URI correctly!",
                                            Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // prepare is synchronous and blocks the UI thread while the source
                                // loads.
                                try {
                                    mPlayer.prepare();
                                } catch (IllegalStateException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "You might not set the URI correctly!",
                                            Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "You might not set the URI correctly!",
                                            Toast.LENGTH_LONG).show();
                                }

                                /*
                                 * Start playing the sound
                                 */
                                mPlayer.start();
                            }

                        } catch (Exception e) {
                            // Catches failures from tokenizing, such as a key holding only "def",
                            // and from start; nothing is shown to the user.
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // All-events mode shows a single row that lists every event label and uses the sound
            // stored in aEvAll.
            listSoundsAux.clear();
            final View tableRow = LayoutInflater.from(this).inflate(R.layout.table_list_sounds_ev, null, false);
            final View tableRowinfo = LayoutInflater.from(this).inflate(R.layout.table_name_list_sounds_ev, null, false);
            btnDesplegar = (Button) tableRowinfo.findViewById(R.id.btn_desplegar);
            btnPlay = (Button) tableRowinfo.findViewById(R.id.btnPlay);
            btnEv = (Button) tableRowinfo.findViewById(R.id.btn_events);
            // Skips index 0, the all-events label; the tag ends at 0 because the last index, 7,
            // maps to code 0, so play reads aEv0.
            for (int j = 1; j < listSounds.size(); j++) {
                tv_no = (TextView) tableRow.findViewById(R.id.txtconfig);
                tv_no2 = (TextView) tableRowinfo.findViewById(R.id.txtsoundname);
                listSoundsAux.add(listSounds.get(j));
                tv_no.setText(tv_no.getText() + listSounds.get(j) + "\n");
                if (j == 7) {
                    tableRowinfo.setTag(0);
                } else {
                    tableRowinfo.setTag(j);
                }
            }
            // Editing is hidden here because there is only one sound to edit.
            btnEv.setVisibility(View.GONE);
            tableRow.setTag("");
            for (int i = 0; i < listSoundsAux.size(); i++) {
                tableRow.setTag(listSoundsAux.get(i) + "|" + tableRow.getTag());
            }
            try {
                // aEvAll goes through the same table choice as per-event rows: the default
                // notification title goes to tblnot, any other title to tblcustom.
                String evPrf = sharedpreferences.getString("aEvAll", "def");
                StringTokenizer st = new StringTokenizer(evPrf, "|");
                String Ringtone = st.nextToken();
                String RingtoneUri = st.nextToken();
                if (Ringtone.equals(strRingtoneTitle)) {
                    tv_no2.setText(Ringtone);
                    tableLayout.addView(tableRowinfo);
                    tableLayout.addView(tableRow);
                    tableRow.setVisibility(View.GONE);
                } else {
                    String evp;
                    if (Ringtone.equals("MotoAlarm1")) {
                        evp = getString(R.string.MotoAlarm1);
                    } else if (Ringtone.equals("MotoAlarm2")) {
                        evp = getString(R.string.MotoAlarm2);
                    } else if (Ringtone.equals("MotoAlarm3")) {
                        evp = getString(R.string.MotoAlarm3);
                    } else if (Ringtone.equals("MotoAlarm4")) {
                        evp = getString(R.string.MotoAlarm4);
                    } else if (Ringtone.equals("Sirena3")) {
                        evp = getString(R.string.Siren3);
                    } else if (Ringtone.equals("Sirena5")) {
                        evp = getString(R.string.Siren5);
                    } else if (Ringtone.equals("Sirena10")) {
                        evp = getString(R.string.Siren10);
                    } else if (Ringtone.equals("bateriabaja")) {
                        evp = getString(R.string.bateriabaja);
                    } else {
                        evp = Ringtone;
                    }
                    tv_no2.setText(evp);
                    tableLayoutC.addView(tableRowinfo);
                    tableLayoutC.addView(tableRow);
                    tableRow.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            // Same expand and collapse toggle as in per-event mode.
            btnDesplegar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tableRow.getVisibility() == View.GONE) {

                        tableRow.setVisibility(View.VISIBLE);
                    } else {
                        tableRow.setVisibility(View.GONE);
                    }
                }
            });

            // Same edit flow as per-event mode, but listSoundsAux is cleared before mostarEv
            // instead of after.
            btnEv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addS = false;
                    listSoundsAux.clear();
                    listSoundsNameDif.clear();
                    listSoundsNameDifE.clear();
                    listSoundsDelete.clear();
                    String evPr = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                    StringTokenizer stEv = new StringTokenizer(evPr, "|");
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(ManageSoundC.this, uri);
                    String strRingtoneTitle = r.getTitle(ManageSoundC.this);
                    mRingtoneUri = stEv.nextToken();
                    mRingtoneUriFile = stEv.nextToken();
                    boolean comprovar = false;
                    if (mRingtoneUri.equals("def") || mRingtoneUri.equals(strRingtoneTitle)) {
                        comprovar = true;
                    } else {
                        comprovar = false;
                    }
                    View mView = mostarEv(comprovar, false);
                    StringTokenizer st = new StringTokenizer(tableRow.getTag().toString(), "|");
                    while (st.hasMoreTokens()) {// bucle de partició
                        listSoundsAux.add(st.nextToken());
                    }
                    selEv(mView, comprovar); // mostrar

                }
            });
            // Same play and stop logic; with the tag set to 0 in this branch it always reads aEv0.
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String evPr;
                        if (tableRowinfo.getTag().equals(0)) {
                            evPr = sharedpreferences.getString("aEv" + tableRowinfo.getTag(), "def");
                        } else {
                            int m = (int) tableRowinfo.getTag();
                            evPr = sharedpreferences.getString("aEv" + (m + 1), "def");
                        }
                        StringTokenizer stEv = new StringTokenizer(evPr, "|");
                        String first = stEv.nextToken();
                        String second = stEv.nextToken();
                        // Define ringtone uri to play
                        Uri myUri = Uri.parse(second);
                        if (mPlayer.isPlaying()) {
                            // Stop the ringtone, if it's playing
                            mPlayer.stop();
                        } else {
                            mPlayer.release();
                            mPlayer = new MediaPlayer();
                            // Set audio stream type for the media player
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            // Set uri to the media player
                            try {
                                mPlayer.setDataSource(getApplicationContext(), myUri);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(),
                                        "You might not set the URI correctly!",
                                        Toast.LENGTH_LONG).show();
                            } catch (SecurityException e) {
                                Toast.makeText(getApplicationContext(),
                                        "You might not set the URI correctly!",
                                        Toast.LENGTH_LONG).show();
                            } catch (IllegalStateException e) {
                                Toast.makeText(getApplicationContext(),
                                        "You might not set the URI correctly!",
                                        Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                mPlayer.prepare();
                            } catch (IllegalStateException e) {
                                Toast.makeText(getApplicationContext(),
                                        "You might not set the URI correctly!",
                                        Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                Toast.makeText(getApplicationContext(),
                                        "You might not set the URI correctly!",
                                        Toast.LENGTH_LONG).show();
                            }

                            /*
                             * Start playing the sound
                             */
                            mPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //MOSTRAR ALERTA EXITO
    public void showAlert(int title, int message) {
        // Non-cancelable OK dialog; this overload takes the message as a string resource id.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    //MOSTRAR MISSATGE ERROR
    public void showAlert(int title, String message) {
        // Same dialog, but with a literal message string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    //LLISTA DELS TIPUS D'EVENTS
    public void Omplellista() {
        // Rebuilt from scratch on every call, so calling it again after Save keeps exactly eight
        // entries and the positions fixed.
        listSounds.clear();
        listSounds.add(getResources().getString(R.string.AllEvents));
        // Opens the user database and queries its labels through the helper.
        UsersSQLiteHelper dbUsList = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase dbList = dbUsList.getWritableDatabase();
        dbUsList.SelectLabels(dbList);
        dbList.close();
        dbUsList.close();
        // The order of these adds sets the label indexes that mostrSound, selEv and the switch
        // codes rely on.
        listSounds.add(getResources().getString(R.string.batterySabotage));
        listSounds.add(getResources().getString(R.string.lowInternalBattery));
        listSounds.add(getResources().getString(R.string.lowBattery));
        listSounds.add(getResources().getString(R.string.velocity));
        listSounds.add(getResources().getString(R.string.unathorizedMovement));
        listSounds.add(getResources().getString(R.string.requestPosition));
        listSounds.add(getResources().getString(R.string.desNoAut));
    }

    //MOSTRAR EVENTS I OPCIONS DE SONIDO
    public View mostarEv(final boolean dinam, boolean nuvelEv) {
        // Shows the event-selection dialog and returns its view so the caller can preset switches.
        // nuvelEv picks the new-notification layout or the edit layout; both must contain the same
        // switch ids and buttonAddE.
        AlertDialog.Builder mbuilder = new AlertDialog.Builder(ManageSoundC.this);
        final View mView;
        if (nuvelEv) {
            mView = getLayoutInflater().inflate(R.layout.activity_new_notification_s_c, null);
        } else {
            mView = getLayoutInflater().inflate(R.layout.activity_notification_sound_ev_c, null);
        }
        // The all-events switch is looked up first so its listener can be attached before the
        // per-event ones.
        final Switch swiAll = (Switch) mView.findViewById(R.id.swiAll);
        mbuilder.setView(mView);
        final AlertDialog dialog = mbuilder.create();
        dialog.show();

        // One listener for all switches, keyed by view id. Each event switch maps to a code:
        // sabotage 2, internal 3, battery low 4, overspeed 5, unauthorised movement 6, request 7,
        // des 0.
        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                switch (compoundButton.getId()) {
                    // Any individual toggle clears allEv, so saving writes only the listed codes.
                    case R.id.swiSabotage:
                        allEv = false;
                        // Switching on adds the code once; the contains check keeps duplicates out
                        // when selEv and the listener both add it.
                        if (b) {
                            listSoundsDelete.remove("2");
                            if (listSoundsNameDif.contains("2") == false) {
                                listSoundsNameDif.add("2");
                            }
                        } else {
                            // Switching off a code that was already assigned removes it from the
                            // save list and queues it for reset to the default sound.
                            if (listSoundsNameDifE.contains("2")) {
                                listSoundsNameDif.remove("2");
                                if (listSoundsDelete.contains("2") == false) {
                                    listSoundsDelete.add("2");
                                }
                            } else {
                                // Switching off a code added during this dialog just undoes the
                                // add and cancels any queued reset.
                                listSoundsNameDif.remove("2");
                                listSoundsDelete.remove("2");
                            }
                        }

                        break;
                    case R.id.swiInternal:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("3");
                            if (listSoundsNameDif.contains("3") == false) {
                                listSoundsNameDif.add("3");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("3")) {
                                listSoundsNameDif.remove("3");
                                if (listSoundsDelete.contains("3") == false) {
                                    listSoundsDelete.add("3");

                                }
                            } else {
                                listSoundsNameDif.remove("3");
                                listSoundsDelete.remove("3");
                            }
                        }
                        break;
                    case R.id.swiBatteryLow:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("4");
                            if (listSoundsNameDif.contains("4") == false) {
                                listSoundsNameDif.add("4");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("4")) {
                                listSoundsNameDif.remove("4");
                                if (listSoundsDelete.contains("4") == false) {
                                    listSoundsDelete.add("4");

                                }
                            } else {
                                listSoundsNameDif.remove("4");
                                listSoundsDelete.remove("4");
                            }
                        }
                        break;
                    case R.id.swiOverspeed:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("5");
                            if (listSoundsNameDif.contains("5") == false) {
                                listSoundsNameDif.add("5");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("5")) {
                                listSoundsNameDif.remove("5");
                                if (listSoundsDelete.contains("5") == false) {
                                    listSoundsDelete.add("5");

                                }
                            } else {
                                listSoundsNameDif.remove("5");
                                listSoundsDelete.remove("5");
                            }
                        }
                        break;
                    case R.id.swiMovNoA:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("6");
                            if (listSoundsNameDif.contains("6") == false) {
                                listSoundsNameDif.add("6");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("6")) {
                                listSoundsNameDif.remove("6");
                                if (listSoundsDelete.contains("6") == false) {
                                    listSoundsDelete.add("6");

                                }
                            } else {
                                listSoundsNameDif.remove("6");
                                listSoundsDelete.remove("6");
                            }
                        }
                        break;

                    case R.id.swiRequest:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("7");
                            if (listSoundsNameDif.contains("7") == false) {
                                listSoundsNameDif.add("7");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("7")) {
                                listSoundsNameDif.remove("7");
                                if (listSoundsDelete.contains("7") == false) {
                                    listSoundsDelete.add("7");

                                }
                            } else {
                                listSoundsNameDif.remove("7");
                                listSoundsDelete.remove("7");
                            }
                        }
                        break;
                    case R.id.swiDes:
                        allEv = false;
                        if (b) {
                            listSoundsDelete.remove("0");
                            if (listSoundsNameDif.contains("0") == false) {
                                listSoundsNameDif.add("0");
                            }
                        } else {
                            if (listSoundsNameDifE.contains("0")) {
                                listSoundsNameDif.remove("0");
                                if (listSoundsDelete.contains("0") == false) {
                                    listSoundsDelete.add("0");

                                }
                            } else {
                                listSoundsNameDif.remove("0");
                                listSoundsDelete.remove("0");
                            }
                        }
                        break;

                    // Switching this on checks and locks every event switch. Switching it off only
                    // unlocks them and leaves them checked.
                    case R.id.swiAll:
                        Log.i("INFO", "FUNCIONA");
                        if (b) {
                            ((Switch) mView.findViewById(R.id.swiSabotage)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiInternal)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiBatteryLow)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiOverspeed)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiMovNoA)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiRequest)).setChecked(true);
                            ((Switch) mView.findViewById(R.id.swiDes)).setChecked(true);

                            ((Switch) mView.findViewById(R.id.swiSabotage)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiInternal)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiBatteryLow)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiOverspeed)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiMovNoA)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiRequest)).setEnabled(false);
                            ((Switch) mView.findViewById(R.id.swiDes)).setEnabled(false);
                            // Set after the child setChecked calls, because each of them runs this
                            // listener and clears allEv.
                            allEv = true;
                        } else {
                            // Turning off all-events mode leaves the individual codes in
                            // listSoundsNameDif, so Save applies the sound to each one still
                            // listed.
                            allEv = false;
                            ((Switch) mView.findViewById(R.id.swiSabotage)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiInternal)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiBatteryLow)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiOverspeed)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiMovNoA)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiRequest)).setEnabled(true);
                            ((Switch) mView.findViewById(R.id.swiDes)).setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        // Listeners go on before any setChecked from selEv, so presets fill the code lists just as
        // user taps do.
        swiAll.setOnCheckedChangeListener(switchListener);
        Switch swiSabotage = (Switch) mView.findViewById(R.id.swiSabotage);
        swiSabotage.setOnCheckedChangeListener(switchListener);
        Switch swiInternal = (Switch) mView.findViewById(R.id.swiInternal);
        swiInternal.setOnCheckedChangeListener(switchListener);
        Switch swiBatteryLow = (Switch) mView.findViewById(R.id.swiBatteryLow);
        swiBatteryLow.setOnCheckedChangeListener(switchListener);
        Switch swiOverspeed = (Switch) mView.findViewById(R.id.swiOverspeed);
        swiOverspeed.setOnCheckedChangeListener(switchListener);
        Switch swiMovNoA = (Switch) mView.findViewById(R.id.swiMovNoA);
        swiMovNoA.setOnCheckedChangeListener(switchListener);
        Switch swiRequest = (Switch) mView.findViewById(R.id.swiRequest);
        swiRequest.setOnCheckedChangeListener(switchListener);
        Switch swiDes = (Switch) mView.findViewById(R.id.swiDes);
        swiDes.setOnCheckedChangeListener(switchListener);

        // Saving closes the dialog and rebuilds labels and tables so the new assignment shows at
        // once.
        btnSave = (Button) mView.findViewById(R.id.buttonAddE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save uses whatever title, URI and code lists the shared fields hold at this
                // moment.
                Save();
                dialog.dismiss();
                Omplellista();
                mostrSound();
            }
        });
        // The returned view is the inflated dialog content that selEv needs for presetting.
        return mView;
    }

    //SELECCIONAR VALORES PREVIOS
    public void selEv(View mView, boolean comprovar) {
        // Presets the switches from listSoundsAux, the event labels currently using the edited
        // sound. In all-events mode everything is checked and locked.
        if (allEv) {
            ((Switch) mView.findViewById(R.id.swiAll)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiSabotage)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiInternal)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiBatteryLow)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiOverspeed)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiMovNoA)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiRequest)).setChecked(true);
            ((Switch) mView.findViewById(R.id.swiDes)).setChecked(true);

            ((Switch) mView.findViewById(R.id.swiSabotage)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiInternal)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiBatteryLow)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiOverspeed)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiMovNoA)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiRequest)).setEnabled(false);
            ((Switch) mView.findViewById(R.id.swiDes)).setEnabled(false);
        } else {
            // Labels are matched against the string resources, so these checks depend on the same
            // resources Omplellista used.
            for (int i = 0; i < listSoundsAux.size(); i++) {
                if (getResources().getString(R.string.batterySabotage).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiSabotage)).setChecked(true);
                    allEv = false;
                    // For the default sound the switch is locked. Otherwise the code goes into
                    // both the save list and the already-assigned list, so switching it off later
                    // queues a reset.
                    if (comprovar) {

                        ((Switch) mView.findViewById(R.id.swiSabotage)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("2") == false) {
                            listSoundsNameDif.add("2");
                        }
                        if (listSoundsNameDifE.contains("2") == false) {
                            listSoundsNameDifE.add("2");
                        }
                    }
                }
                if (getResources().getString(R.string.lowInternalBattery).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiInternal)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiInternal)).setEnabled(false);
                    } else {
                        // Right after setChecked(true) this check is always true, so the code is
                        // recorded as for the other events.
                        if (((Switch) mView.findViewById(R.id.swiInternal)).isChecked()) {
                            if (listSoundsNameDif.contains("3") == false) {
                                listSoundsNameDif.add("3");
                            }
                            if (listSoundsNameDifE.contains("3") == false) {
                                listSoundsNameDifE.add("3");
                            }
                        }

                    }

                }
                if (getResources().getString(R.string.lowBattery).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiBatteryLow)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiBatteryLow)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("4") == false) {
                            listSoundsNameDif.add("4");
                        }
                        if (listSoundsNameDifE.contains("4") == false) {
                            listSoundsNameDifE.add("4");
                        }
                    }
                }
                if (getResources().getString(R.string.velocity).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiOverspeed)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiOverspeed)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("5") == false) {
                            listSoundsNameDif.add("5");
                        }
                        if (listSoundsNameDifE.contains("5") == false) {
                            listSoundsNameDifE.add("5");
                        }
                    }
                }
                if (getResources().getString(R.string.unathorizedMovement).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiMovNoA)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiMovNoA)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("6") == false) {
                            listSoundsNameDif.add("6");
                        }
                        if (listSoundsNameDifE.contains("6") == false) {
                            listSoundsNameDifE.add("6");
                        }
                    }

                }

                if (getResources().getString(R.string.requestPosition).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiRequest)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiRequest)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("7") == false) {
                            listSoundsNameDif.add("7");
                        }
                        if (listSoundsNameDifE.contains("7") == false) {
                            listSoundsNameDifE.add("7");
                        }
                    }
                }

                if (getResources().getString(R.string.desNoAut).equals(listSoundsAux.get(i))) {
                    ((Switch) mView.findViewById(R.id.swiDes)).setChecked(true);
                    allEv = false;
                    if (comprovar) {
                        ((Switch) mView.findViewById(R.id.swiDes)).setEnabled(false);
                    } else {
                        if (listSoundsNameDif.contains("0") == false) {
                            listSoundsNameDif.add("0");
                        }
                        if (listSoundsNameDifE.contains("0") == false) {
                            listSoundsNameDifE.add("0");
                        }
                    }
                }

            }
        }
    }

    //SI HA ESCOJIDO EL VALOR DEL RingtoneManager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code that the picker branch in onCreate used; other results are
        // ignored.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                //the selected audio.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                    return;
                }
                // Stores the picked URI and asks RingtoneManager for its title, which becomes the
                // saved display name.
                mRingtoneUriFile = uri.toString();
                Ringtone r = RingtoneManager.getRingtone(ManageSoundC.this, uri);
                mRingtoneUri = r.getTitle(ManageSoundC.this);
                // Opens the event dialog in new-notification mode, as the bundled-sound save
                // button does.
                View mView = mostarEv(false, true);
            }
        }

    }

    //COMPROVA SI LA CONFIGURACIÓ ES LA PRIMERA VEGADA
    public void ComprovaShared() {
        // A missing "allEv" key means all-events mode, so the first launch shows the single
        // all-events row.
        allEv = sharedpreferences.getBoolean("allEv", true);
        boolean pvez = sharedpreferences.getBoolean("Pvez", true);

        // "Pvez" marks the first run; the defaults are written once and the flag is then cleared.
        if (pvez) {
            // With eight labels this writes aEv1 to aEv7 with the device's default notification as
            // "title|uri"; aEvAll gets the same value on every pass.
            for (int i = 1; i < listSounds.size(); i++) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mRingtoneUriFile = uri.toString();
                Ringtone r = RingtoneManager.getRingtone(ManageSoundC.this, uri);
                mRingtoneUri = r.getTitle(ManageSoundC.this);
                editor.putString("aEv" + (i), mRingtoneUri + "|" + mRingtoneUriFile);
                editor.putString("aEvAll", mRingtoneUri + "|" + mRingtoneUriFile);
            }
            editor.putString("aEv" + 0, mRingtoneUri + "|" + mRingtoneUriFile);
            editor.putBoolean("Pvez", false);
            // commit writes synchronously, so mostrSound, which runs next in onCreate, reads the
            // seeded keys.
            editor.commit();
        }

    }

    //GUARDA LOS VALORS
    public void Save() {
        // Writes the chosen title and URI as "title|uri" under either every event key or only the
        // toggled ones, then clears the edit lists.
        if (allEv) {
            editor.putBoolean("allEv", allEv);
            editor.putString("aEvAll", mRingtoneUri + "|" + mRingtoneUriFile);
            // With eight labels, i runs from 1 to 6 and writes aEv2 to aEv7; aEv0 is written
            // separately below.
            for (int i = 1; i < listSounds.size() - 1; i++) {
                editor.putString("aEv" + (i + 1), mRingtoneUri + "|" + mRingtoneUriFile);
            }
            editor.putString("aEv" + 0, mRingtoneUri + "|" + mRingtoneUriFile);
        } else {

            editor.putBoolean("allEv", allEv);
            // Only the codes switched on, or preset by selEv, get the new sound; events not listed
            // keep their stored sound.
            for (int j = 0; j < listSoundsNameDif.size(); j++) {
                editor.putString("aEv" + listSoundsNameDif.get(j), mRingtoneUri + "|" + mRingtoneUriFile);
            }
            // Reset codes get the device's default notification title and URI, in the same
            // "title|uri" format.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(ManageSoundC.this, uri);
            String strRingtoneTitle = r.getTitle(ManageSoundC.this);
            String strRingtoneUri = uri.toString();
            // Resets run after the assignments, so a code in both lists ends up with the default
            // sound.
            for (int j = 0; j < listSoundsDelete.size(); j++) {
                editor.putString("aEv" + listSoundsDelete.get(j), strRingtoneTitle + "|" + strRingtoneUri);
            }
        }
        editor.commit();
        // Clears the lists after the commit so the next dialog starts with no pending changes.
        listSoundsNameDif.clear();
        listSoundsNameDifE.clear();
        listSoundsDelete.clear();
    }

   /*--------------------------------SHOW MENU OPTIONS-------------------------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    /**
     * Navigation menu: events, device, map and settings open their own activities.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_events:
                // Communication types 2 and 3 open the historical view; every other type opens the
                // events table. Both get the "events" flag.
                if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {

                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            case R.id.action_device:
                // The global Concox flag chooses which device table activity to open.
                if (GlobalVars.getConcox()) {
                    Intent intent = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, DeviceTableActivity.class);
                    startActivity(intent);
                }
                // Unlike the other items, this one falls through to the superclass, whose result
                // is returned.
                break;
            case R.id.action_map:
                Intent intent = new Intent(this, RouteMapActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_settings:
                // User chose the "Settings" item, show the app settings UI...
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            default:
                break;

        }
        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays a preview of mRingtoneUriFile with a new player; callers stop any current preview
     * first.
     */
    public void playsound() {
        try {
            // Uses the URI field, not the title, so the URI must be set before this is called.
            Uri uri = Uri.parse(mRingtoneUriFile);
            mPlayer.release();
            mPlayer = new MediaPlayer();
            // Set audio stream type for the media player
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Set uri to the media player
            try {
                mPlayer.setDataSource(getApplicationContext(), uri);
            } catch (IllegalArgumentException e) {
                Toast.makeText(getApplicationContext(),
                        "You might not set the URI correctly!",
                        Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Toast.makeText(getApplicationContext(),
                        "You might not set the URI correctly!",
                        Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(),
                        "You might not set the URI correctly!",
                        Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If setDataSource failed, prepare and start throw as well; prepare's errors show a
            // toast and start's land in the outer catch.
            try {
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(),
                        "You might not set the URI correctly!",
                        Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(),
                        "You might not set the URI correctly!",
                        Toast.LENGTH_LONG).show();
            }

            /*
             * Start playing the sound
             */
            mPlayer.start();

        } catch (Exception e) {
            // Errors reaching this point are only logged; the user gets no message for them.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }

}
