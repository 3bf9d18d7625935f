/*
 * Shows the full legal notice from a bundled HTML page chosen by device language, and offers menu
 * shortcuts to settings, the map, the device table and the events screens. onCreate picks the page
 * once, and the menu handler only starts other activities. onStop lowers the activity count held
 * in GlobalVars, and onRestart reads that count to log a return from the background when it is
 * zero.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LegalNoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.i("INFO", "onCreate:" + Locale.getDefault().getDisplayLanguage());

        WebView webView = (WebView) findViewById(R.id.webView_legal_notice);
        // Fully transparent ARGB value, so the layout's own background shows behind the page.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);

        // getDisplayLanguage names the language in the default locale's own language, so a Catalan
        // device yields "català" and a Spanish one "español". The patterns hold no regex
        // metacharacters, so matches works as an exact comparison. Any other language, French for
        // example, falls back to the English page.
        if (Locale.getDefault().getDisplayLanguage().matches("català"))
            webView.loadUrl("file:///android_asset/legal-ca.html");
        else if (Locale.getDefault().getDisplayLanguage().matches("español"))
            webView.loadUrl("file:///android_asset/legal-es.html");
        else
            webView.loadUrl("file:///android_asset/legal-en.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_legal_notice, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            case R.id.action_map: {
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            }
            case R.id.action_device: {
                if (GlobalVars.getConcox())
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                else
                    startActivity(new Intent(this, DeviceTableActivity.class));
                return true;
            }   case R.id.action_events: {
                // Devices whose comType is 2 or 3 get the historical screen, and every other
                // comType gets the events table. Both are opened with the "events" extra set to
                // true.
                if (GlobalVars.getdev().getcomType()!=2 && GlobalVars.getdev().getcomType()!=3) {
                    Intent intent = new Intent(this, EventsTableActivity.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart LegalNoticeActivity");
        super.onRestart();
        // Zero means every counted activity had stopped, which the log treats as coming back from
        // the background.
        if (GlobalVars.getActivities()==0) Log.i("INFO", "BACK FROM BACKGROUND");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop LegalNoticeActivity");
        super.onStop();
        // Each stop lowers the shared count that onRestart compares with zero.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart LegalNoticeActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }
}
