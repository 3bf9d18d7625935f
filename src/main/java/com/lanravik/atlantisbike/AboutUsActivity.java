/*
 * Shows the about screen. onCreate fills in the version label, swaps the title image when the
 * GlobalVars.getConcox() flag is set, and makes the contact text open a web page in an external
 * viewer. The options menu sends the user to the events, device, settings and map screens,
 * choosing the target activity from GlobalVars flags and the current device's comType. onStart and
 * onStop keep GlobalVars' running-activities counter in step, and onRestart reads that counter to
 * detect a return from background.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView txt_version=(TextView) findViewById(R.id.txtversion);
        txt_version.setText("v 2.9.6.4");

        // Shows the up arrow in the action bar; this class has no branch for it, so the press
        // falls through to super.onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.i("INFO", "onCreate:" + Locale.getDefault().getDisplayLanguage());

        ImageView titol = (ImageView) findViewById(R.id.imgTitle);
        // The title image is replaced only when the getConcox flag is set; otherwise the image
        // from the layout stays.
        if (GlobalVars.getConcox()) {
            titol.setImageResource(R.drawable.logo_app_one_line_under_go);
        }

        final TextView link = (TextView) findViewById(R.id.txtHttpMailAtlantis);
        // LinkMovementMethod makes any link spans inside the text respond to touches, while the
        // click listener below opens the fixed page for a tap anywhere on the view.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String var="https://www.company.example";
                // ACTION_VIEW with an https Uri hands the page to whichever installed app handles
                // web links; startActivity throws ActivityNotFoundException if there is none.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(var));
                startActivity(i);
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about_us, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_events) {
            // A comType of 2 or 3 opens HistoricalActivtiy and any other value opens
            // EventsTableActivity; both get the boolean extra "events" set to true.
            if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                Intent historicalactivity = new Intent(this, HistoricalActivtiy.class);
                historicalactivity.putExtra("events", true);
                startActivity(historicalactivity);
            }
            else {
                Intent eventstableactivity = new Intent(this, EventsTableActivity.class);
                eventstableactivity.putExtra("events", true);
                startActivity(eventstableactivity);

            }


            return true;
        }
        if (id == R.id.action_device) {
            // getConcox is tested before getATL100, so if both flags are set,
            // DeviceTableActivityConcox is the screen that opens.
            if (GlobalVars.getConcox()) {
                Intent devicetableconcoxactivity = new Intent(this, DeviceTableActivityConcox.class);
                startActivity(devicetableconcoxactivity);
            }
            else if(GlobalVars.getATL100()){
                Intent devicetabla100= new Intent(this, DeviceTableActivityATL100.class);
                startActivity(devicetabla100);
            }
            else {
                Intent devicetableactivity = new Intent(this, DeviceTableActivity.class);
                startActivity(devicetableactivity);
            }
            return true;
        }

        if (id == R.id.action_settings) {
            Intent settingsactivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsactivity);
            return true;
        }
        if (id == R.id.action_map) {
            Intent mapsactivity = new Intent(this, RouteMapActivity.class);
            startActivity(mapsactivity);
            return true;
        }

        // Ids not handled above, including the up arrow, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart AboutUsActivity");

        super.onRestart();

        // onRestart runs before onStart, so this activity has not yet added itself to the counter;
        // a value of 0 here means every activity of the app had stopped, which is logged as a
        // return from background.
        if(GlobalVars.getActivities()==0) {
            Log.i("INFO","BACK FROM BACKGROUND");
        }

    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onStop() {
        Log.i("INFO", "onStop AboutUsActivity");
        super.onStop();
        // Undoes the increment made in onStart, so while this activity is stopped the counter
        // counts only the app's other started activities.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    /**
     * Called when starting the activity
     */
    @Override
    protected void onStart() {
        Log.i("INFO", "onStart AboutUsActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }
}
