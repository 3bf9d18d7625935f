/*
 * Shows the privacy policy as a local HTML asset in a WebView, choosing Catalan, Spanish or
 * English from the device language. It also keeps the shared activity counter in GlobalVars,
 * adding one in onStart and removing one in onStop.
 */
package com.lanravik.atlantisbike;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class PrivacityPoliticActivity extends AppCompatActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacity_politic);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Log.i("INFO", "onCreate:"+Locale.getDefault().getDisplayLanguage());
		WebView view = (WebView) findViewById(R.id.webView_legal_notice);
		// An ARGB value with zero alpha, so the WebView background is transparent.
		view.setBackgroundColor(0x00000000);
		view.getSettings().setJavaScriptEnabled(true);
		// getDisplayLanguage names the language in the default locale's own language, so a Catalan
		// or Spanish device yields these exact strings; any other language loads the English page.
		if (Locale.getDefault().getDisplayLanguage().matches("català")) {
			view.loadUrl("file:///android_asset/politic-ca.html");
		} else if (Locale.getDefault().getDisplayLanguage().matches("español")) {
			view.loadUrl("file:///android_asset/politic-es.html");
		} else {
			view.loadUrl("file:///android_asset/politic-en.html");
		}
	}

	@Override
	protected void onRestart(){
		Log.i("INFO", "onRestart LegalNoticeActivity");
		super.onRestart();
        // onRestart runs before onStart adds one, so a count of zero means no other activity was
        // started when this one came back.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");
        }
	}

	@Override
	protected void onStop() {
		Log.i("INFO", "onStop LegalNoticeActivity");
		super.onStop();
        // Must stay paired with the increment in onStart, or the counter used by onRestart drifts.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);
	}

	@Override
	protected void onStart() {
		Log.i("INFO", "onStart LegalNoticeActivity");
		super.onStart();
        GlobalVars.setActivities((GlobalVars.getActivities() + 1));
	}
}
