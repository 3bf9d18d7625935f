/*
 * Shows a short data-protection notice from a bundled HTML asset chosen by the device's display
 * language, with a button to the full privacy policy screen. onStart and onStop raise and lower
 * the shared activity counter in GlobalVars. onRestart reads that counter to log a return from the
 * background when it is zero.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class DataProtectionActivity extends AppCompatActivity {

    private Button btnreadmore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_protection);

        // Shows the up arrow in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.i("INFO", "onCreate:" + Locale.getDefault().getDisplayLanguage());

        // Assignació de components
        btnreadmore = (Button) findViewById(R.id.btnreadmore);
        WebView mWebView = (WebView) findViewById(R.id.webView_legal_notice);
        // A colour of 0 is fully transparent, so the layout's background shows behind the page.
        mWebView.setBackgroundColor(0);
        mWebView.getSettings().setJavaScriptEnabled(true);

        btnreadmore.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Intent intent = new Intent(DataProtectionActivity.this, PrivacityPoliticActivity.class);
                startActivity(intent);
            }
            });

        // getDisplayLanguage names the language in the default locale, so Catalan gives "català"
        // and Spanish "español"; every other language falls back to the English page.
        if (Locale.getDefault().getDisplayLanguage().matches("català")){
            mWebView.loadUrl("file:///android_asset/politic-short-ca.html"); // in catalan
        }else{
            if (Locale.getDefault().getDisplayLanguage().matches("español")){
                mWebView.loadUrl("file:///android_asset/politic-short-es.html"); // in spanish
            }else{
                mWebView.loadUrl("file:///android_asset/politic-short-en.html"); // in english
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart LegalNoticeActivity");
        super.onRestart();

        // A count of zero means no activity had started before this restart.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop LegalNoticeActivity");
        super.onStop();
        // Lowered on every stop and raised on every start, so the counter tracks how many screens
        // are currently started.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart LegalNoticeActivity");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }
}
