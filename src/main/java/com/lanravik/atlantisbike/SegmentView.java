/*
 * Shows day, week and month buttons and highlights whichever one is tapped. onCreate inflates the
 * layout, and initSegmentButtons registers the activity as each button's click listener and keeps
 * the buttons in a list in that order. onClick then gives the tapped button the aceptar_estado
 * background and the other two bloqueo_estado.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SegmentView extends AppCompatActivity implements View.OnClickListener {

    private Context mContext;
    /**
     * Indexes 0, 1 and 2 hold day, week and month, and onClick relies on this order; the list
     * stays null until initSegmentButtons runs.
     */
    private List<Button> buttonList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.segment_test_activity);

        this.mContext = this;

        initSegmentButtons();
    }

    private void initSegmentButtons() {
        buttonList = new ArrayList<>();
        Button btn_day = findViewById(R.id.btn_day);
        Button btn_week = findViewById(R.id.btn_week);
        Button btn_month = findViewById(R.id.btn_month);
        btn_day.setOnClickListener(this);
        btn_week.setOnClickListener(this);
        btn_month.setOnClickListener(this);
        buttonList.add(btn_day);
        buttonList.add(btn_week);
        buttonList.add(btn_month);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_day:
                buttonList.get(0).setBackgroundResource(R.drawable.aceptar_estado);
                buttonList.get(1).setBackgroundResource(R.drawable.bloqueo_estado);
                buttonList.get(2).setBackgroundResource(R.drawable.bloqueo_estado);
                break;
            case R.id.btn_week:
                buttonList.get(0).setBackgroundResource(R.drawable.bloqueo_estado);
                buttonList.get(1).setBackgroundResource(R.drawable.aceptar_estado);
                buttonList.get(2).setBackgroundResource(R.drawable.bloqueo_estado);
                break;
            case R.id.btn_month:
                buttonList.get(0).setBackgroundResource(R.drawable.bloqueo_estado);
                buttonList.get(1).setBackgroundResource(R.drawable.bloqueo_estado);
                buttonList.get(2).setBackgroundResource(R.drawable.aceptar_estado);
                break;
            // Only the three buttons have this listener, so other ids leave the backgrounds
            // unchanged.
            default:
                break;
        }
    }
}
