package com.lanravik.atlantisbike;

import android.os.Bundle;
import android.view.View;

/**
 * Alert editor for Concox devices: the same editor, without the events that a Concox device has
 * no command for (digital input alarm, jamming and emergency).
 */
public class NewCirculoConfianzaConcoxActivity extends NewCirculoConfianzaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((View) findViewById(R.id.swiAlarm).getParent()).setVisibility(View.GONE);
        for (int id : new int[]{R.id.swiJammingIn, R.id.swiJammingOut, R.id.swiEmergencyIn, R.id.swiEmergencyOut}) {
            findViewById(id).setVisibility(View.GONE);
        }
    }
}
