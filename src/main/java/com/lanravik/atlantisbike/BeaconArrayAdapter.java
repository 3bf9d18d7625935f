/*
 * Shows paired beacons as list rows, each with a connection icon, an alarm button and a settings
 * button. getView builds every row from the shared PairedBeacon list. The alarm button's listener
 * passes the row position to SetAlarm, which broadcasts the beacon's address, and the settings
 * button's listener passes it to startConfigs, which opens BluetoothSettingsActivity for that
 * beacon.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BeaconArrayAdapter extends ArrayAdapter<PairedBeacon> {
    private final Context context;
    /**
     * The same list handed to the superclass; getView and both button handlers read it directly by
     * position.
     */
    private final ArrayList<PairedBeacon> pb;

    public BeaconArrayAdapter(Context context, ArrayList<PairedBeacon> pdData) {
        super(context, R.layout.beaconlayout, pdData);
        this.context = context;
        this.pb = pdData;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is never reused.
            View rowView = inflater.inflate(R.layout.beaconlayout, parent, false);

            RelativeLayout ly = (RelativeLayout) rowView.findViewById(R.id.lilaText);

            ImageButton imgButton = (ImageButton) rowView.findViewById(R.id.btnAlarm);
            imgButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // position is final and captured separately for each row, so each button acts
                    // on the beacon shown in its own row.
                    SetAlarm(position);
                }
            });

            ImageButton btnCnfg = (ImageButton) rowView.findViewById(R.id.btnConfig);
            btnCnfg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startConfigs(position);
                }
            });

            TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);


            txtTitle.setText(pb.get(position).getName());

            txtTitle.setTextSize(15);

            // A connected beacon gets the tick icon; any other beacon gets the cross.
            if (pb.get(position).getConnected()) {
                imageView.setImageResource(R.mipmap.icontik);
            } else {
                imageView.setImageResource(R.mipmap.iconcross);

            }
            // The alarm button starts hidden and is shown only for beacons that have an alarm;
            // INVISIBLE keeps its space, so the rows stay aligned.
            imgButton.setVisibility(View.INVISIBLE);
            if (pb.get(position).getHasAlarm()) imgButton.setVisibility(View.VISIBLE);

            return rowView;


        } catch (Exception ex) {
            // Any exception while building the row is logged here, and null is returned instead of
            // a view.
            Log.d("Catch", ex.toString());
            return null;
        }
    }

    public void SetAlarm(int position) {
        try {
            Log.d("RangingActivity", "List clicked on position: " + position);
            String target = pb.get(position).getAddress();
            // Sends a broadcast with action "SetAlarm" and the beacon's address under
            // "addressAlarm"; only receivers registered for that action get it.
            Intent intentThread = new Intent("SetAlarm");
            intentThread.putExtra("addressAlarm", target);
            context.sendBroadcast(intentThread);
        } catch (Exception ex) {
            Log.d("Catch", ex.toString());
        }
    }

    public void startConfigs(int position){


        try{

            Log.d("BluetoothActivity", "List clicked on position: " + position + " CONFIGS");
            PairedBeacon beacon=pb.get(position);
            // Address, name, connection state and alarm flag go to the settings screen as extras.
            Intent i = new Intent(context,BluetoothSettingsActivity.class);
            i.putExtra("address",beacon.getAddress());
            i.putExtra("name",beacon.getName());
            i.putExtra("connected",beacon.getConnected());
            i.putExtra("alarm",beacon.getHasAlarm());
            context.startActivity(i);

        }
        catch (Exception ex){
            Log.d("Catch",ex.toString());
        }

    }

}
