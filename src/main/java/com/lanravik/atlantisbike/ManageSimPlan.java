/*
 * Shows the device's SIM contract and lets the user renew it, switch to another plan or change the
 * SIM. invokeWSsim fetches contract details with an async HTTP GET. showSimData turns the response
 * into date labels, a progress bar, remaining-time text and a list of actions. setClickListener
 * maps list positions back to those actions. Its dialogs either open the renewal URL in a browser,
 * start ChangeSimOptions, or send a plan change through invokeWSglobalSim, which refetches the
 * details on success. The fields currentplan, alternativeplans and values are shared state: they
 * are filled by the fetch and read by every click handler, so the click listener is only installed
 * after a successful fetch.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;

public class ManageSimPlan extends AppCompatActivity {


    TextView txtFechaExp;
    TextView txtFechaIni;
    String fechaIni;
    String fechaExp;
    /**
     * Bound to the view with id valuefechaExp; it receives the remaining months or days text, not
     * the expiry date.
     */
    private TextView countDown;
    private long initialTime;
    private CountDownTimer countDownTimer;
    Button btnRenovate;
    Button btnSetSIM;
    private Date presentDate;
    private Date eventDate;
    private Calendar calendar2;
    private Calendar calendar;
    ListView liViEvents ;
    /**
     * Only read by setDates; it starts as an empty string, so the fixed fallback dates are used
     * only if something assigns null.
     */
    String fechasPlan="";
    int mes1,mes2,dia1,dia2,any1,any2;
    Device dev;
    List<String> listLinks = new ArrayList<String>() ;

    WebService wS = new WebService();
    /**
     * Written by both response handlers, so it always holds the code of the most recent response
     * of either kind.
     */
    int responseConfig = 0;
    /**
     * Entry i is shown at list position i + 1, after the renew entry.
     */
    ArrayList<SimPlan> alternativeplans = new ArrayList<SimPlan>();
    TextView txtFi, txtIni;
    String urlrenove="";
    ProgressBar seekBar2;
    /**
     * List labels built by showSimData. It stays null until a response with valid dates arrives,
     * and setClickListener uses its length to find the last position.
     */
    String[] values ;
    /**
     * Only set to true before opening the renewal URL; nothing here sets it back, so every later
     * onResume refetches.
     */
    public boolean Renovacion =false;
    ProgressBar progressBar;

    /**
     * Null until the first successful fetch; the dialogs and the plan-change URL dereference it.
     */
    SimPlan currentplan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sim_plan);
        countDown = (TextView)findViewById(R.id.valuefechaExp);
        txtIni = (TextView) findViewById(R.id.txtIni);
        txtFi = (TextView) findViewById(R.id.txtFi);
        txtFechaIni = (TextView) findViewById(R.id.valuefechaIni);
        liViEvents = (ListView)findViewById(R.id.list_links);
        seekBar2 = (ProgressBar)findViewById(R.id.seekBar2);
        progressBar = (ProgressBar)findViewById(R.id.progressBarSIM);

        // Fetches only while a network is active. Otherwise the layout defaults stay and no click
        // listener is ever installed.
        if(isOnline())
            invokeWSsim("GetSIMContractDetails");
    }
    @Override
    protected void onPause()
    {
        Log.i ("INFO", "onPause MAIN");
        // Also refetches when the screen is left, so the response may update views of a paused
        // activity.
        if(isOnline())
            invokeWSsim("GetSIMContractDetails");

        super.onPause();
    }

    public void printListView(){
        Log.i ("INFO", "printListView");
        // This local array shadows the field values, so the click listener's position checks keep
        // using the field.
        String[] values = new String[]{
                "Paquete Compra 1",
                "Paquete Compra 2",
                getResources().getString(R.string.dontRenove),
        };
        LinksArrayAdapter adapter = new LinksArrayAdapter(this,
                values);
        liViEvents.setAdapter(adapter);
    }
    /**
     * Takes the first two "|"-separated tokens and keeps the text before the first space of each.
     * For example, "01/02/2020 10:00|01/02/2021 10:00" gives fechaIni "01/02/2020" and fechaExp
     * "01/02/2021". Fewer than two tokens makes nextToken throw NoSuchElementException.
     */
    public void setDates()
    {
        String [] fechas = new String[2];
        if(fechasPlan != null) {
            StringTokenizer tokens = new StringTokenizer(fechasPlan, "|");

            for (int i = 0; i<2; i++) {
                String next = tokens.nextToken();
                fechas[i] = next;
            }
            fechaIni = fechas[0].split(" ")[0];
            fechaExp = fechas[1].split(" ")[0];
        }else
        {
            fechaIni = "08/11/2016";
            fechaExp = "08/11/2017";
        }
    }


    public void invokeWSsim(String action)
    {
        String url = null;

        try {
            Log.i ("INFO", "dins invokeWS");

            // matches with a plain literal needs the whole action string to equal it; any other
            // action leaves url null.
            if (action.matches("GetSIMContractDetails"))
            {
                Log.i ("INFO", "SI ES GetSIMContractDetails");

                // The URL carries the stored user, password and IMEI plus the device language
                // code.
                url = wS.createSIMContractsUrl(GlobalVars.getUserDB(), GlobalVars.getPassDB(), GlobalVars.getImeiDB(), Locale.getDefault().getLanguage(), action);
            }

            // Create client
            AsyncHttpClient client = new AsyncHttpClient();

            // Execute request
                client.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        Log.i("INFO", "onSuccess");
                        // Code 1 means success. Code 351 is shown both as a dialog and in the
                        // start-date label. Any other code is only logged, and the progress bar
                        // stays visible.
                        responseConfig = wS.getResponseConfig(s);
                        if (responseConfig == 1) {
                            progressBar.setVisibility(View.INVISIBLE);
                            showSimData(s);
                            Log.i("response", s);
                            // Installed only after a successful response, so taps before that do
                            // nothing; each later success replaces the listener.
                            setClickListener();
                        } else if(responseConfig == 351)
                        {
                            showAlertError(R.string.Error,R.string.error351);
                            seekBar2.setVisibility(View.INVISIBLE);
                            txtFechaIni.setText(getString(R.string.error351));
                        }
                        else {
                            Log.i("INFO", "getListDevices incorrecte");
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // Failure is only logged; the progress bar stays visible and the list
                        // keeps its previous content.
                        Log.e("INFO", "onFailure");
                        Log.e("INFO", "i:" + i + " s:" + s);
                    }
                });

        } catch (Exception ex)
        {
            // Errors while building the URL or starting the request show a generic error dialog.
            showAlertError(R.string.Error, R.string.error100);
    }
    }

    private void showSimData(String s)
    {
        try {
            // Both plans are parsed from the same body; a JSONException skips all view updates
            // below.
            currentplan = wS.getCurrentSimPlan(s);
            alternativeplans= wS.getAlternativeSimPlans(s);
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            // The server sends 14-digit timestamps, which are shown as days. For example,
            // "20230115093000" becomes "15/01/2023".
            DateFormat df2 = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = null;
            Date date3 = null;

            try {
                // The raw value is set first and then replaced by the formatted date. If either
                // date fails to parse, both labels are cleared, and the branch below treats the
                // SIM as having no contract.
                txtIni.setText(currentplan.getSimActivationDate());
                date = df2.parse(currentplan.getSimActivationDate());
                date3 = df2.parse(currentplan.getSimExpirationDate());
                txtFi.setText(df.format(date3));
                txtIni.setText(df.format(date));
            }catch (ParseException pEx)
            {
                txtIni.setText("");
                txtFi.setText("");
            }


            // Empty labels mean no valid dates. The list then holds only the change-SIM entry, and
            // the click listener sends every tap to the change-SIM dialog.
            if ((txtIni.getText().equals("") || txtIni.getText().equals(null)) && (txtFi.getText().equals("") || txtFi.getText().equals(null)))
            {
                String[] avis = new String[1];
                txtFechaIni.setText(getResources().getString(R.string.simadvice));
                countDown.setText("");

                avis[0] = getString(R.string.changesim);
                LinksArrayAdapter adapter = new LinksArrayAdapter(this, avis);
                liViEvents.setAdapter(adapter);

            } else

            if ((!txtIni.getText().equals("") && !txtIni.getText().equals(null)) || (!txtFi.getText().equals("") && !txtFi.getText().equals(null)))
            {

                //Calculo de o seekbar
                date = df2.parse(currentplan.getSimActivationDate());
                // The dates are parsed again because the earlier locals are out of scope for this
                // calculation.
                date3 = df2.parse(currentplan.getSimExpirationDate());

                // The millisecond difference is divided by the milliseconds in a day and
                // truncated, then one is added so both end days count. Activation 20230101000000
                // and expiration 20231231000000 give 364, so max is 365; with 65 pending days,
                // progress is 300.
                long difference2 = date3.getTime() - date.getTime();
                int days = (int) (difference2 / (1000 * 60 * 60 * 24));
                Log.i ("difference", String.valueOf(days));
                days=days+1;
                seekBar2.setMax(days);
                // Total days minus the PENDING days gives the ACTIVE days
                seekBar2.setProgress(days-currentplan.getPendingDays());

                // Above 30 pending days, the text is given in months. For example, 90 ×
                // 0.03285491120 ≈ 2.96, which the int cast truncates to 2. The "%2d" pads the
                // number to two characters.
                if(currentplan.getPendingDays() > 30 ){
                    double PendingMonths = currentplan.getPendingDays() * 0.03285491120;
                    String finalPendingMonths = String.format(getResources().getString(R.string.Tequedan) + " %2d " + getResources().getString(R.string.meses), (int)PendingMonths);
                    countDown.setText(finalPendingMonths);
                }else{
                    String texto = String.format(getResources().getString(R.string.Tequedan) + " %2d " + getResources().getString(R.string.dias),currentplan.getPendingDays());
                    countDown.setText(texto);
                }

                // Zero pending days replaces the start-date label with the expired text; the
                // action list is still built.
                if(currentplan.getPendingDays() == 0){
                  txtFechaIni.setText(getResources().getString(R.string.simExpired));

                }
                // Position 0 is renew, positions 1..n are the alternatives, and the last position
                // is change SIM. With two alternatives, the length is 4 and positions 1 and 2 map
                // to alternativeplans 0 and 1.
                values = new String[alternativeplans.size()+2];
                values[0] = getString(R.string.renove);
                for (int i = 0; i < alternativeplans.size(); i++) {
                    values[i + 1] = getString(R.string.changeto) + " " + alternativeplans.get(i).getName();
                }
                values[values.length - 1] = getString(R.string.changesim);
                LinksArrayAdapter adapter = new LinksArrayAdapter(this, values);
                liViEvents.setAdapter(adapter);
            }

        } catch (JSONException e) {

            e.printStackTrace();
            liViEvents.setAdapter(null);
            showAlertError(R.string.Error, R.string.error100);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.i("catch", e.toString());
        }

    }

    /**
     * Confirmation dialog for switching to an alternative plan; its message joins three strings
     * with the plan name and its pending days.
     */
    public void showAlert(int title, int desc1,int desc2,int desc3, final String idNewPlan,final String planName,final String pendingDays)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            String message = getString(desc1)+ " " + planName +"?\n" + getString(desc2)+" "+pendingDays+" "+ getString(desc3);
            builder.setMessage(message);

            builder.setCancelable(true);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // The check uses the current plan's pending days, not the chosen plan's;
                        // with none left, the change is refused before any request.
                        if(currentplan.getPendingDays() > 0) {
                            progressBar.setVisibility(View.VISIBLE);
                            invokeWSglobalSim("ChangeSIMplan", idNewPlan);
                        }else {

                            showAlertError(R.string.Error, R.string.cantchangesimplan);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Single-button informational dialog; any failure to build or show it is ignored.
     */
    public void showAlertError(int title, int desc)
    {
        try
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(desc);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });


            AlertDialog alert11 = builder.create();
            alert11.show();
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * With renewal false, the OK button opens ChangeSimOptions with the extra renoveSIM set to
     * true. With renewal true, it opens the current plan's URL in a browser.
     */
    public void showAlertChange(int alert, int info, Boolean renewal)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(alert);

            builder.setMessage(getString(info));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        if(!renewal) {
                            Intent intentChange = new Intent(ManageSimPlan.this, ChangeSimOptions.class);
                            intentChange.putExtra("renoveSIM", true);
                            startActivity(intentChange);
                        }else {
                            // Set before leaving for the browser so that onResume refetches the
                            // contract when the user returns.
                            Renovacion = true;
                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( currentplan.getUrl() ) );
                            startActivity( browse );
                        }
                    } catch (Exception ex) {
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Sends the current plan id and the chosen plan id with a PUT request. Errors while building
     * or sending it are swallowed, leaving the progress bar shown by showAlert visible.
     */
    public void invokeWSglobalSim(String action, String planID)
    {
        String url = null;

        try {
            Log.i ("INFO", action);

            if (action.matches("ChangeSIMplan"))
            {
                Log.i ("INFO", "SI ES ChangeSIMplan ");
                // currentplan is non-null here because this path starts from a list that only
                // exists after a successful fetch.
                url = wS.createChangeSimUrl(GlobalVars.getUserDB(), GlobalVars.getPassDB(), GlobalVars.getImeiDB(), action, String.valueOf(currentplan.getIdPlan()),planID);
            }

            // Create client
            AsyncHttpClient client = new AsyncHttpClient();

            client.put(url, new TextHttpResponseHandler()
            {
                @Override
                public void onSuccess(int i, Header[] headers, String s)
                {

                    Log.i("INFO", "onSuccess");
                    // Uses getResponseSim rather than getResponseConfig to read the result code of
                    // this reply.
                    responseConfig = wS.getResponseSim(s);
                    if (responseConfig==1)
                    {
                        // The spinner is hidden only when this refetch succeeds with code 1.
                        invokeWSsim("GetSIMContractDetails");
                        Log.i ("response-1", s);
                        showAlertError(R.string.changesim, R.string.changeSimSuccess);
                    }else if(responseConfig==0)
                    {
                        // Codes 0 and any other value get the same error dialog; they differ only
                        // in the log tag.
                        progressBar.setVisibility(View.INVISIBLE);
                        showAlertError(R.string.Error, R.string.cantchangesimcomercial);

                        Log.i ("response0", s);


                    }else
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        showAlertError(R.string.Error, R.string.cantchangesimcomercial);
                        Log.i ("response1", s);

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable)
                {
                    // Hides the spinner but shows no dialog, so a failed change is visible only in
                    // the log.
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.e("INFO", "onFailure");
                    Log.e("INFO", "i:" + i + " s:" + s);

                }
            });

        } catch (Exception ex)
        {
        }
    }

    private void setClickListener()
    {
        // Positions follow the layout built in showSimData; any exception, such as a null values
        // array, is only logged.
        liViEvents.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.i ("INFO", "onListItemClic");
                try
                {
                    // With no valid dates, the list holds a single change-SIM entry, so every
                    // position opens that dialog.
                    if((txtIni.getText().equals("") || txtIni.getText().equals(null)) && (txtFi.getText().equals("") || txtFi.getText().equals(null))){

                        Log.i ("ShowAlert", "ShowAlert");
                        showAlertChange(R.string.changesim,R.string.norenove, false);
                    }else {

                        if(position == 0){
                            showAlertChange(R.string.renove,R.string.renoveUrl, true);
                        }

                        else if (position == values.length-1 ){
                            showAlertChange(R.string.changesim,R.string.norenove, false);
                        } else {

                            Log.i ("ShowAlert", "ShowAlert");
                            showAlert(R.string.changeglobaltitle,R.string.changeglobaldesc1,R.string.changeglobaldesc2, R.string.changeglobaldesc3,String.valueOf(alternativeplans.get(position-1).getIdPlan()), alternativeplans.get(position-1).getName(),String.valueOf(alternativeplans.get(position-1).getPendingDays()));
                        }
                    }

                }catch (Exception ex)
                {
                    Log.i ("Catch", ex.toString());
                }
            }


        });
    }

    /**
     * onResume also runs right after onCreate, but Renovacion is false then, so only the onCreate
     * fetch happens.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i ("INFO", "onResume");
        try {
            if(Renovacion ){
                if(isOnline())
                    invokeWSsim("GetSIMContractDetails");
            }
        } catch (Exception ex)
        {
        }



    }
    private boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null with no default network, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_map:
                startActivity(new Intent(this,RouteMapActivity.class));
                return true;
            case R.id.action_device:
                // The Concox flag chooses which device table activity opens.
                if(GlobalVars.getConcox())
                    startActivity(new Intent(this,DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this,DeviceTableActivity.class));
                return true;
            case R.id.action_events:
                // Communication types 2 and 3 open the historical screen; all others open the
                // events table, both with the events extra set.
                if(GlobalVars.getdev().getcomType()==2 ||GlobalVars.getdev().getcomType()==3) {
                    Intent menuActivity = new Intent(this, HistoricalActivtiy.class);
                    menuActivity.putExtra("events", true);
                    startActivity(menuActivity);
                }else {
                    Intent menuActivity = new Intent(this, EventsTableActivity.class);
                    menuActivity.putExtra("events", true);
                    startActivity(menuActivity);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this,SettingsActivity.class));
                return true;
        }

        // Unhandled item ids fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


}
