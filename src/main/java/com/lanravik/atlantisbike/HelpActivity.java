/*
 * Shows the help page in a WebView with a transparent background and JavaScript turned on. The
 * page is a bundled asset chosen by the default locale's display language, with English as the
 * fallback. The lifecycle overrides only log and call the superclass.
 */
package com.lanravik.atlantisbike;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Log.i("INFO","onCreate:"+ Locale.getDefault().getDisplayLanguage());

            WebView web = (WebView) findViewById(R.id.webView_help);

            // An ARGB value with zero alpha, so the WebView is fully transparent and the layout's
            // own background shows through.
            web.setBackgroundColor(0x00000000);
            web.getSettings().setJavaScriptEnabled(true);

            // String.matches needs the whole display-language string to equal the pattern,
            // case-sensitive. Any other name, including a different capitalisation, falls through
            // to the English page.
            if(Locale.getDefault().getDisplayLanguage().matches("català")) {
                web.loadUrl("file:///android_asset/help-ca.html");
            }else if(Locale.getDefault().getDisplayLanguage().matches("español")) {
                web.loadUrl("file:///android_asset/help-es.html");
            }else {
                web.loadUrl("file:///android_asset/help-en.html");
            }

    }

    protected void onRestart() {
        Log.i("INFO", "onRestart RegisterStep1Activity");
        super.onRestart();

        // A zero count in GlobalVars is logged as a return from the background; nothing else
        // happens here.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
    };
    protected void onStop() {
        Log.i("INFO", "onStop RegisterStep1Activity");
        super.onStop();

    };
    protected void onStart() {
        Log.i("INFO", "onStart RegisterStep1Activity");
        super.onStart();
    }

}
