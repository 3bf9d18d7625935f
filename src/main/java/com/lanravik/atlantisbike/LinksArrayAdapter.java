/*
 * Renders a string array as list rows that each hold a single line of text ending with a next-page
 * arrow.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LinksArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String [] values;

    public LinksArrayAdapter(Context context, String[] values) {
        super(context, R.layout.linklayout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from linklayout; convertView is not used, so nothing
        // carries over from an earlier row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.linklayout, parent, false);
        RelativeLayout layoutRelative = (RelativeLayout) rowView.findViewById(R.id.lilaText);
        TextView textView = (TextView) rowView.findViewById(R.id.title);

        // position indexes the same array that was handed to the superclass, so it stays within
        // the bounds of values.
        textView.setText(values[position]);
        textView.setTextSize(14);
        // Together with setSingleLine, a long title is cut with an ellipsis at the end instead of
        // wrapping. The arrow goes in the right-hand drawable slot.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);
        textView.setSingleLine();
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_next_page, 0);
        layoutRelative.setGravity(Gravity.CENTER_VERTICAL);

        return rowView;
    }

}
