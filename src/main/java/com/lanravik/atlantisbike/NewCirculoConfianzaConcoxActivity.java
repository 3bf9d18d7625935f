package com.lanravik.atlantisbike;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import java.util.Arrays;

/**
 * Alert editor for Concox devices: the same editor, offering the seven events a Concox device
 * reports (its event filter and the circle's count of 7): battery sabotage, low internal battery,
 * low battery (30001 on Concox), overspeed, unauthorized movement, position request and
 * unauthorized displacement (31600). Alarm input, zones, jamming, emergency, SIM and battery
 * readings are hidden.
 */
public class NewCirculoConfianzaConcoxActivity extends NewCirculoConfianzaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((View) findViewById(R.id.swiAlarm).getParent()).setVisibility(View.GONE);
        ((View) findViewById(R.id.swiSIM).getParent()).setVisibility(View.GONE);
        for (int id : new int[]{R.id.swiInsideZ, R.id.swiOutsideZ, R.id.swiJammingIn, R.id.swiJammingOut,
                R.id.swiEmergencyIn, R.id.swiEmergencyOut, R.id.swiLecturas}) {
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.swiDesplazamiento).setVisibility(View.VISIBLE);
    }

    @Override
    public void GetIds() {
        super.GetIds();
        for (int i = 0; i < Eventos.length; i++) {
            if (Eventos[i] == 10009) Eventos[i] = 30001;
        }
        if (((Switch) findViewById(R.id.swiDesplazamiento)).isChecked()) {
            Eventos = Arrays.copyOf(Eventos, Eventos.length + 1);
            Eventos[Eventos.length - 1] = 31600;
        }
    }

    @Override
    public void PrintEvents() {
        for (int i = 0; i < Eventos.length; i++) {
            if (Eventos[i] == 30001) Eventos[i] = 10009;
            if (Eventos[i] == 31600) ((Switch) findViewById(R.id.swiDesplazamiento)).setChecked(true);
        }
        super.PrintEvents();
    }
}
