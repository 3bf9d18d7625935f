/*
 * Turns the three parallel arrays from NoticesActivity into list rows, each with an icon, a
 * single-line title cut off with an ellipsis, and a subtitle. The values array also sets the item
 * count, so the other two arrays must be at least as long.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoticesArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final String[] subValues;
	private final int[] icon;

	public NoticesArrayAdapter(Context context, String[] values, String[] subValues, int[] icon) {
		super(context, R.layout.eventslayout, values);
		this.context = context;
		this.values = values;
		this.subValues = subValues;
		this.icon = icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated from noticelayout on every call, and convertView is ignored, so
		// the layout given to the superclass is never displayed.
		View rowView = inflater.inflate(R.layout.noticelayout, parent, false);
		RelativeLayout lilaText = (RelativeLayout) rowView
				.findViewById(R.id.lilaText);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		TextView subtView = (TextView) rowView.findViewById(R.id.sub);

		// Reads icon, title and subtitle at the same position, so all three arrays must keep the
		// order of the notice list.
		imageView.setImageResource(icon[position]);
		titleView.setText(values[position]);
		titleView.setTextSize(14);
		subtView.setText(subValues[position]);
		subtView.setTextSize(14);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setHorizontallyScrolling(false);
		titleView.setSingleLine();
		lilaText.setGravity(Gravity.CENTER_VERTICAL);

		return rowView;
	}
}
