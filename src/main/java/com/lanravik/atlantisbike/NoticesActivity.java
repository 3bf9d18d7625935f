/*
 * Fetches the user's notices from a web service, filters and trims them, and shows them as a
 * tappable list. The request runs from onCreate and again from onResume, and only when a network
 * is connected. invokeWS builds the URL through WebService and issues an asynchronous GET. On a
 * success code its callback stores the parsed list in listNotices and calls ControlNotices, which
 * drops entries and hands over to printListView to build the adapter. The click listener reads
 * listNotices by row index, so row positions must stay aligned with that list.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class NoticesActivity extends AppCompatActivity {

    /**
     * Credentials copied from GlobalVars each time a request is prepared, so changes made
     * elsewhere are picked up on the next onResume.
     */
    String userPrf, passwordPrf, imeiPrf;
    SharedPreferences sharedpreferences;
    WebService wS;
    ListView liViNotices;
    /**
     * Replaced wholesale by each successful response, so it may be null after parsing; the click
     * listener and printListView both index into whatever list is current.
     */
    List<Notice> listNotices = new ArrayList<Notice>();
    /**
     * Result code of the last response; 1 means the list can be read, any other value selects an
     * error message.
     */
    int responseListNotices = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wS = new WebService ();
        liViNotices = (ListView) findViewById(R.id.list_notices);

        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", MODE_PRIVATE);

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();

        // invokeWS builds the URL from the first three entries; the fourth and fifth are only
        // written to its log line.
        String[] params = new String[]{userPrf, passwordPrf, imeiPrf, String.valueOf(30), String.valueOf(false)};

        if (isOnline()){
            invokeWS("GetNotices", params);
        }

        // Row position indexes listNotices directly, which holds because printListView fills the
        // adapter arrays in the same order as the list.
        liViNotices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                Intent i;
                Log.i("INFO", "onListItemClic");

                // Only types 1, 2 and 3 open another screen; taps on any other type do nothing.
                switch (listNotices.get(position).getTypeNotice()) {

                    case 1:
                        i = new Intent(NoticesActivity.this, ManageCredits.class);
                        startActivity(i);
                        break;
                    case 2:
                        i = new Intent(NoticesActivity.this, ManageSimPlan.class);
                        // Passes the raw notice value, which for type 2 is the whole "id|date"
                        // string, not just the date.
                        i.putExtra("fechaExp", listNotices.get(position).getValueNotice());
                        startActivity(i);
                        break;
                    case 3:
                        i = new Intent(NoticesActivity.this, FriendsActivity.class);
                        startActivity(i);
                        break;
                }
            }});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                Intent map = new Intent(NoticesActivity.this, RouteMapActivity.class);
                startActivity(map);
                return true;
            case R.id.action_device:
                // The device screen is chosen by the global device flag.
                if (GlobalVars.getConcox()) {
                    Intent device = new Intent(NoticesActivity.this, DeviceTableActivityConcox.class);
                    startActivity(device);
                }else{
                    Intent device = new Intent(NoticesActivity.this, DeviceTableActivity.class);
                    startActivity(device);
                }
                return true;
            case R.id.action_events:
                // Communication types 2 and 3 go to the historical screen; every other type goes
                // to the events table, both with the same "events" extra.
                if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
                    Intent events = new Intent(NoticesActivity.this, HistoricalActivtiy.class);
                    events.putExtra("events", true);
                    startActivity(events);
                } else {
                    Intent events = new Intent(NoticesActivity.this, EventsTableActivity.class);
                    events.putExtra("events", true);
                    startActivity(events);
                }
                return true;
            case R.id.action_settings:
                Intent settings = new Intent(NoticesActivity.this, SettingsActivity.class);
                startActivity(settings);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any exception while building the URL or starting the request is caught and the request is
     * skipped silently.
     */
    public void invokeWS(String mode, String... params){
        String metodo = null;

        try {
            Log.i("INFO", "dins invokeWS" + params[0] + params[2] + params[3] + params[4]);
            // matches tests the whole string as a pattern, so only an exact "GetNotices" sets the
            // URL; otherwise metodo stays null.
            if (mode.matches("GetNotices")) {
                Log.i("INFO", "SI ES GetNotices");
                metodo = wS.createListNumNoticesURL(params[0], params[1], params[2], mode);
                Log.i("INFO", "GetNotices URL created");
            }

            AsyncHttpClient client = new AsyncHttpClient();
        client.get(metodo, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // The list is read only when this code is 1; any other code shows a dialog and
                // leaves the previous list and adapter in place.
                responseListNotices = wS.getResponseListNotices(s);
                if (responseListNotices == 1) {
                    // A null result is allowed here; ControlNotices turns it into the "no notices"
                    // dialog.
                    listNotices = wS.getListNotices(s);
                    try {
                        ControlNotices();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        liViNotices.setAdapter(null);
                    }
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListNotices);
                    // getErrorMessage maps the code to a string resource id, which setMessage then
                    // resolves.
                    int errorMessage = wS.getErrorMessage(responseListNotices);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NoticesActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert;
                    alert = builder.create();
                    alert.show();

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // Network or HTTP failures are only logged, and no dialog is shown.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });
        }catch(Exception e){}
    }

    /**
     * Must run before printListView: it removes every notice whose type has no description, so
     * printListView never leaves empty slots in its arrays.
     */
    public void ControlNotices() throws ParseException {

        if (listNotices == null) {
            liViNotices.setAdapter(null);
            AlertDialog.Builder builder = new AlertDialog.Builder(NoticesActivity.this);
            builder.setTitle(R.string.notificationTitle);//TITULO DEL CUADRO DE DIALOGO
            builder.setMessage(R.string.notNotice);//MENSAJE DEL CUADRO DE DIALOGO
            // Not cancelable, so the user has to press OK to close it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // walk backwards over the original size, dropping notices without a description
            int j = listNotices.size()-1;
            int size = listNotices.size();
            // Walks from the end so a removal never shifts the entries still to be checked. With
            // size 3 it checks indexes 2, 1 and 0, and the loop count stays at the original size.
            for (int i = 0; i < size; i++) {
                if (wS.getNoticeDescription(listNotices.get(j).getTypeNotice()) == 0) {
                    listNotices.remove(j);

                }
                j--;
            }

            //only 20 last notifications
            if ((listNotices.size()-1)>20){
                // The condition holds only at 22 or more notices, so a list of 21 is kept whole.
                // At 30 it keeps indexes 10 to 29, the last 20 in server order.
                List<Notice> l = listNotices.subList((listNotices.size()-20),(listNotices.size()));
                // Copied because subList is a view backed by the old list.
                listNotices = new ArrayList<Notice>(l);
            }

            printListView();
        }
    }

    /**
     * Builds three parallel arrays of titles, subtitles and icons, one slot per notice, which
     * NoticesArrayAdapter reads by the same position.
     */
    public void printListView() throws ParseException {
        Log.i("INFO", "printListViewAvisos");
        String[] values = new String[listNotices.size()];
        String[] sub = new String[listNotices.size()];
        int[] image = new int[listNotices.size()];

            for (int i = 0; i < listNotices.size(); i++) {
                int descnot = wS.getNoticeDescription(listNotices.get(i).getTypeNotice());
                // A zero description would leave the three slots null, but ControlNotices has
                // already removed those types.
                if (descnot != 0) {
                    if (listNotices.get(i).getTypeNotice() == 1) {
                        // The value must be an integer string, or parseInt throws
                        // NumberFormatException. A value of 0 shows "no credits" and any other
                        // value shows "few credits".
                        if (Integer.parseInt(listNotices.get(i).getValueNotice()) == 0){
                            values[i] = getString(R.string.noCredits)+":";
                        }else {
                            values[i] = getString(R.string.fewCredits) + ":";
                        }
                        sub[i] = getString(R.string.notice1) + ": " + listNotices.get(i).getValueNotice();
                        image[i] = (wS.getEventImage(listNotices.get(i).getTypeNotice()));
                    } else if (listNotices.get(i).getTypeNotice() == 2) {
                        // Expects "id|dd/MM/yyyy". With fewer than two tokens, nextToken throws
                        // NoSuchElementException.
                        StringTokenizer tokensFin = new StringTokenizer(listNotices.get(i).getValueNotice(), "|");
                        String[] idExp = new String[2];
                        for (int j = 0; j < 2; j++) {
                            idExp[j] = tokensFin.nextToken();
                        }
                        Date actualDate = new Date();

                        // The parsed date is midnight at the start of that day, and parse throws
                        // ParseException on a malformed date.
                        final Date expirationDate = new java.sql.Date(new SimpleDateFormat("dd/MM/yyyy").parse(idExp[1]).getTime());
                        // fractional days until expiration
                        double differenceInDaysList = (expirationDate.getTime() - actualDate.getTime()) / 8.64E07;
                        Log.i("differenceInDaysList", String.valueOf(differenceInDaysList));
                        // Divides by 8.64E07, the number of milliseconds in a day. The expiration
                        // date is at midnight, so on the expiry day itself the result is negative,
                        // for example -0.5 at noon, and the notice shows as expired.
                        String fechaExp = new SimpleDateFormat("dd/MM/yyyy").format(expirationDate);
                        Log.i("fechaExp", String.valueOf(expirationDate));

                        if (differenceInDaysList <= 0) {
                            values[i] = getString(R.string.simExpired)+":";
                        } else {
                            values[i] = getString(R.string.simnearExpired) +":";
                        }
                        sub[i] = getString(R.string.expirationDate) + ": " + fechaExp;
                        image[i] = (wS.getEventImage(listNotices.get(i).getTypeNotice()));
                    } else if (listNotices.get(i).getTypeNotice() == 3) {
                        // Counts above 1 use the plural strings; 0 and 1 both use the singular
                        // ones.
                        if (Integer.parseInt(listNotices.get(i).getValueNotice()) > 1) {
                            values[i] = getString(R.string.tienes) + " " + listNotices.get(i).getValueNotice()
                                    + " " + getString(R.string.requestsFriends);
                            sub[i] = getString(R.string.seeFriends);
                        } else {
                            values[i] = getString(R.string.tienes) + " " + listNotices.get(i).getValueNotice()
                                    + " " + getString(R.string.requestsFriendOne);
                            sub[i] = getString(R.string.seeFriendsOne);
                        }
                        image[i] = (wS.getEventImage(listNotices.get(i).getTypeNotice()));
                    } else{
                        // Other types use the resource from getNoticeDescription as the title and
                        // the raw value as the subtitle.
                        values[i] = getString(descnot);
                        sub[i] = listNotices.get(i).getValueNotice();
                        image[i] = (wS.getEventImage(listNotices.get(i).getTypeNotice()));
                    }
                }
            }


                // Rebuilt on every render, so each new response replaces the whole list.
                NoticesArrayAdapter adapter = new NoticesArrayAdapter(this, values, sub, image);
                liViNotices.setAdapter(adapter);

        }



    /**
     * TimeUnit.DAYS.convert truncates toward zero, so 36 hours gives 1 and -36 hours gives -1.
     */
    private long differenceInDays(Date expirationDate, Date actualDate) {
        long duration = expirationDate.getTime() - actualDate.getTime();
        Log.i ("differenceInDays", String.valueOf(duration));
        return TimeUnit.DAYS.convert(duration,TimeUnit.MILLISECONDS);
    }

    /**
     * Goes through the float's decimal string before rounding half up, so round(2.345f, 2) works
     * on "2.345" and gives 2.35.
     */
    public static float round (float value, int precision) {
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Android calls this right after onCreate, so on the first display both this request and the
     * one in onCreate run. Later resumes refresh the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");

        if (isOnline()) {
            userPrf = GlobalVars.getUserDB();
            passwordPrf = GlobalVars.getPassDB();
            imeiPrf = GlobalVars.getImeiDB();
            String[] params = new String[]{userPrf, passwordPrf, imeiPrf, String.valueOf(30), String.valueOf(false)};
            invokeWS("GetNotices", params);
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(NoticesActivity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
