/*
 * Shows the short legal notice, chosen by device language in the same way as the full notice
 * screen, with an accept button that stores the user's details for autologin and then opens the
 * map. The GlobalVars activity count is lowered in onStop and checked for zero in onRestart.
 */
package com.lanravik.atlantisbike;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LegalNoticeLoginActivity extends AppCompatActivity {
    Button btnLegalNoticeLogin;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice_login);
            Log.i("INFO", "onCreate:" + Locale.getDefault().getDisplayLanguage());

        WebView webView = (WebView) findViewById(R.id.webView_legal_notice_login);
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);

        // The same language test as the full notice: "català" and "español" select the Catalan and
        // Spanish short pages, and anything else gets the English one.
        if (Locale.getDefault().getDisplayLanguage().matches("català"))
            webView.loadUrl("file:///android_asset/legal-short-ca.html");
        else if (Locale.getDefault().getDisplayLanguage().matches("español"))
            webView.loadUrl("file:///android_asset/legal-short-es.html");
        else
            webView.loadUrl("file:///android_asset/legal-short-en.html");

        btnLegalNoticeLogin = (Button) findViewById(R.id.btnAcceptLegalNoticeLogin);

        btnLegalNoticeLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast throws ClassCastException unless the application object is a GlobalVars
                // instance.
                GlobalVars glo = ((GlobalVars) getApplicationContext());
                GlobalVars.getVersionLast();
                // Opens DBUsers at version 1, the same name and version ManageConsumption uses
                // when it reads the user's device.
                UsersSQLiteHelper usdbh = new UsersSQLiteHelper(LegalNoticeLoginActivity.this, "DBUsers", null, 1);
                SQLiteDatabase dbu = usdbh.getWritableDatabase();
                //Insertem detalls usuari BBDD per autologin
                usdbh.InsertDetails(dbu);
                //Iniciem activitat
                Intent intent = new Intent(LegalNoticeLoginActivity.this, RouteMapActivity.class);
                // Tags the map intent with calling-activity 2, the value this screen uses to
                // identify itself as the caller.
                int callingActivity = GlobalVars.ACTIVITY_LEGALNOTICE;
                intent.putExtra("calling-activity", callingActivity);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart MAIN");
        super.onRestart();
        if (GlobalVars.getActivities()==0) Log.i("INFO", "BACK FROM BACKGROUND");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop MAIN");
        super.onStop();
        // Each stop lowers the shared count that onRestart compares with zero.
        GlobalVars.setActivities(GlobalVars.getActivities()-1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart MAIN");
        super.onStart();
        GlobalVars.setActivities(GlobalVars.getActivities()+1);
    }
}
