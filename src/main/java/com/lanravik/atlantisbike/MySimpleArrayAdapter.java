/*
 * Builds list rows from a label array and a matching array of flags that picks one of two icons
 * for each row. Both values and push_reception are indexed by the same position, so push_reception
 * must be at least as long as values.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Clase encargada de adaptar un ArrayList de elementos a una lista con un diseño especifico
 */

public class MySimpleArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    private final int[] ids;
    private final boolean[] push_reception;

    public MySimpleArrayAdapter(Context context, String[] values, int[] ids, boolean[] push_reception) {
        // The superclass receives values, so the row count comes from that array.
        super(context, R.layout.rowlayout, values);
        this.context = context;
        this.values = values;
        this.ids = ids;
        this.push_reception = push_reception;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
        ImageView image_icon = (ImageView) rowView.findViewById(R.id.icon);
        TextView textView = (TextView) rowView.findViewById(R.id.label);

        textView.setText(values[position]);
        textView.setTextSize(15);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        if (push_reception[position] == true)
            image_icon.setImageResource(R.mipmap.action_events);
        else
            image_icon.setImageResource(R.mipmap.buit_and);
        return rowView;
    }

}
