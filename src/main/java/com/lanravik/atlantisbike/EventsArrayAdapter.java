/*
 * Shows a list of Events as RecyclerView rows whose text, icons and arrow come from parallel
 * arrays indexed by row position, while the row count comes from listEvents. Tapping a row's title
 * looks up the event and the matching valuesEqtiquetsDI and iconsValues entries at the row's
 * current position and, if that event's gpsFix is not 0, opens MapsEventActivity with its time,
 * coordinates, fix, event code and icon. removeItem and restoreItem shift every array in step with
 * the list and keep one removed row so it can be put back.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EventsArrayAdapter extends RecyclerView.Adapter<EventsArrayAdapter.MyViewHolder> {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        ImageView imageView;
        TextView textViewTitle;
        TextView textViewSub;
        RelativeLayout lltext;
        RelativeLayout relativeLayout;

        public MyViewHolder (View v){
            super(v);
            lltext = (RelativeLayout)v.findViewById(R.id.lilaText) ;
            imageView = (ImageView)v.findViewById(R.id.icon);
            textViewTitle = (TextView)v.findViewById(R.id.title);
            textViewSub = (TextView)v.findViewById(R.id.sub);

        }


    }

    /**
     * Used to start MapsEventActivity from the click listener.
     */
    private final Context context;
    /**
     * removeItem shifts these arrays together with listEvents, so they keep lining up with it.
     */
    private final String[] values;
    private final String[] subValues;
    private final int[] icon;
    private final int[] gpsFix;
    private final String[] valuesEqtiquetsDI;
    private int[] iconsValues;
    private final List<Events> listEvents;
    private final String[] subValuesEqtiquetsDI;
    /**
     * Hold the entries of the last removed row only; a second removeItem overwrites them before
     * any restore.
     */
    private String removedValue, removedSubValue, removedValueEqtiquetsDI, removedSubValueEqtiquetsDI;
    private int removedIcon, removedGpsFix, removedIconsValue;
    private ArrayList<String> data;

    public EventsArrayAdapter(Context context, String[] names, String[] status, int[] icon, int[] gpsFix
            , List<Events> listEvents, String[] valuesEqtiquetsDI, String[] subValuesEqtiquetsDI
            , int[] icons) {
        // data is passed into the constructor
        this.context = context;
        this.values = names;
        this.subValues = status;
        this.icon = icon;
        this.gpsFix = gpsFix;
        this.listEvents = listEvents;
        this.valuesEqtiquetsDI = valuesEqtiquetsDI;
        this.subValuesEqtiquetsDI = subValuesEqtiquetsDI;
        this.iconsValues = icons;
    }

    // inflates the row layout from xml when needed
    @Override
    public EventsArrayAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.eventslayout, parent, false);
        EventsArrayAdapter.MyViewHolder myViewHolder = new EventsArrayAdapter.MyViewHolder(view);
        return myViewHolder;
    }
    // binds the data to the view at each position in RecyclerView
    @Override
    public void onBindViewHolder(EventsArrayAdapter.MyViewHolder holder, final int position) {

        // Every array must have at least getItemCount() entries, since each is indexed by the same
        // position as listEvents.
        holder.imageView.setImageResource(icon[position]);

        holder.textViewTitle.setText(values[position]);
        // setTextSize(float) takes scaled pixels, so both lines are 14sp.
        holder.textViewTitle.setTextSize(14);
        holder.textViewSub.setText(subValues[position]);
        holder.textViewSub.setTextSize(14);

        holder.textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
        holder.textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
        holder.textViewTitle.setHorizontallyScrolling(false);
        // A single line with an end ellipsis cuts long titles short instead of wrapping them.
        holder.textViewTitle.setSingleLine();

        // The arrow is driven by the gpsFix array; the click handler decides from the event's own
        // gpsFix field instead.
        if (gpsFix[position] == 1)
            holder.textViewTitle.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.ic_action_next_page,0);
        else
            // recycled rows must not keep the arrow of a previous item
            holder.textViewTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        holder.lltext.setGravity(Gravity.CENTER_VERTICAL);

        // A click reads listEvents and the arrays at the row's current index, which moves up
        // when an earlier row is removed.
        holder.textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the row is no longer in the adapter, for example while its
                // removal is being animated, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String time = Util.formatDateTime(listEvents.get(position).gpsTime);
                float lat = listEvents.get(position).latitude;
                float lon = listEvents.get(position).longitude;
                int fix = listEvents.get(position).gpsFix;
                String eventCode = valuesEqtiquetsDI [position];
                int eventIcon = iconsValues [position];

                // Events with a gpsFix of 0 open nothing.
                if(fix != 0){
                    Intent i = new Intent(context, MapsEventActivity.class);

                    i.putExtra("time",time);
                    i.putExtra("lat",lat);
                    i.putExtra("lon",lon);
                    i.putExtra("fix",fix);
                    i.putExtra("eventcode", eventCode);
                    i.putExtra("eventiconcode", eventIcon);
                    context.startActivity(i);
                }
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count comes from the list alone; the arrays keep their length through removals.
        return listEvents.size();
    }

    /**
     * Saves the row's entries first, then removes the event and shifts the arrays up. For example,
     * with 5 events and position 1, the list drops to 4, n is 3 and indices 2 to 4 move to 1 to 3;
     * slot 4 keeps a copy that lies past the item count.
     */
    public void removeItem(int position) {
        removedValue = values[position];
        removedSubValue = subValues[position];
        removedIcon = icon[position];
        removedGpsFix = gpsFix[position];
        removedValueEqtiquetsDI = valuesEqtiquetsDI[position];
        removedSubValueEqtiquetsDI = subValuesEqtiquetsDI[position];
        removedIconsValue = iconsValues[position];
        listEvents.remove(position);
        // the later rows' labels, times, icons and fixes move up with their events
        int n = listEvents.size() - position;
        System.arraycopy(values, position + 1, values, position, n);
        System.arraycopy(subValues, position + 1, subValues, position, n);
        System.arraycopy(icon, position + 1, icon, position, n);
        System.arraycopy(gpsFix, position + 1, gpsFix, position, n);
        // When the same array was passed for two parameters, it is shifted only once; shifting it
        // twice would move its entries two places.
        if (valuesEqtiquetsDI != values) System.arraycopy(valuesEqtiquetsDI, position + 1, valuesEqtiquetsDI, position, n);
        if (subValuesEqtiquetsDI != subValues) System.arraycopy(subValuesEqtiquetsDI, position + 1, subValuesEqtiquetsDI, position, n);
        if (iconsValues != icon) System.arraycopy(iconsValues, position + 1, iconsValues, position, n);
        // notify the item removed by position
        // to perform recycler view delete animations
        notifyItemRemoved(position);

    }

    /**
     * Undoes the last removeItem at the same position: the arrays are shifted before the event is
     * added, so n uses the smaller size. With 4 events and position 1, n is 3 and indices 1 to 3
     * move to 2 to 4, which needs arrays longer than the current list, as they are after a
     * removal. The saved entries are written back whatever item is passed.
     */
    public void restoreItem(Events item, int position) {
        // the later rows move back down and the removed row's entries are put back
        int n = listEvents.size() - position;
        System.arraycopy(values, position, values, position + 1, n);
        System.arraycopy(subValues, position, subValues, position + 1, n);
        System.arraycopy(icon, position, icon, position + 1, n);
        System.arraycopy(gpsFix, position, gpsFix, position + 1, n);
        if (valuesEqtiquetsDI != values) System.arraycopy(valuesEqtiquetsDI, position, valuesEqtiquetsDI, position + 1, n);
        if (subValuesEqtiquetsDI != subValues) System.arraycopy(subValuesEqtiquetsDI, position, subValuesEqtiquetsDI, position + 1, n);
        if (iconsValues != icon) System.arraycopy(iconsValues, position, iconsValues, position + 1, n);
        values[position] = removedValue;
        subValues[position] = removedSubValue;
        icon[position] = removedIcon;
        gpsFix[position] = removedGpsFix;
        valuesEqtiquetsDI[position] = removedValueEqtiquetsDI;
        subValuesEqtiquetsDI[position] = removedSubValueEqtiquetsDI;
        iconsValues[position] = removedIconsValue;
        listEvents.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Returns the list the adapter reads, not a copy.
     */
    public List<Events> getData() {
        return listEvents;
    }
}
