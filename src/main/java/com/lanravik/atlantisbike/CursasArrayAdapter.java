/*
 * Shows each EventCursa as one RecyclerView row with its name, start date, a subscribed label and
 * a logo. The logo is fetched over the network on a background thread. Row taps go to the
 * OnItemClickListener with the event and its position. The adapter keeps the list it is given as a
 * reference rather than a copy, and updateData refills that same list in place before telling the
 * RecyclerView to redraw.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class CursasArrayAdapter extends RecyclerView.Adapter<CursasArrayAdapter.MyViewHolder> {

    /**
     * One listener is shared by every row; each bind hands it to the holder, which wires it to
     * that row's click.
     */
    private final OnItemClickListener listenerView;
    /**
     * The constructor replaces this empty list with the caller's list object, so the caller and
     * the adapter share one list.
     */
    private List<EventCursa> myEvents = new ArrayList<>();
    private Context context;

    // Constructor
    public CursasArrayAdapter(Context context, List<EventCursa> myDeviceList, OnItemClickListener listenerView) {
        this.myEvents = myDeviceList;
        this.context = context;
        this.listenerView = listenerView;
    }

    /**
     * Returns the live backing list, so changes made through it show after the next notify.
     */
    public List<EventCursa> getData(){
        return myEvents;
    }

    @Override
    public CursasArrayAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_cursa, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CursasArrayAdapter.MyViewHolder myViewHolder, int position) {
        myViewHolder.bindFleet(myEvents.get(position), position, listenerView);
    }

    @Override
    public int getItemCount() {
        // The constructor may receive a null list, so a null list counts as zero rows instead of
        // throwing.
        return myEvents != null ? myEvents.size() : 0;
    }

    /**
     * Copies the new elements first, so the caller may pass back the shared list, then clears the
     * backing list (made if the constructor got null) and refills it; a null argument leaves an
     * empty list. notifyDataSetChanged then rebinds every visible row.
     */
    public void updateData(List list) {
        list = list != null ? new ArrayList<EventCursa>(list) : null;
        if (myEvents == null) myEvents = new ArrayList<>();
        myEvents.clear();
        if (list != null) {
            myEvents.addAll(list);
        }
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTitleEvent;
        public TextView tvDate;
        public TextView tvSubscribed;
        public ImageView ivEvent;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvTitleEvent = (TextView) itemView.findViewById(R.id.tvTitle);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvSubscribed = (TextView) itemView.findViewById(R.id.tvSubscribed);
            ivEvent = (ImageView) itemView.findViewById(R.id.ivEvent);
        }

        /**
         * Fills the row's views from the event. Any exception is only logged, so one bad event
         * leaves a partly filled row instead of crashing the list.
         */
        public void bindFleet(final EventCursa currentEvent, final int position, final OnItemClickListener listenerView) {
            try {
                tvTitleEvent.setText(currentEvent.getnameEvent());
                tvDate.setText(currentEvent.getstartDate());
                setSubscriptionState(tvSubscribed, currentEvent);
                setImageUrl(ivEvent, currentEvent);

                // The listener is replaced on every bind, so a tap reports the event and position
                // of the latest binding of this recycled view.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listenerView.onItemClick(currentEvent, position);

                    }
                });
            } catch (Exception e) {
                Log.e("INFO", "Catch CursasArrayAdapter bindFleet " + e.toString());
            }
        }
    }

    /**
     * An empty logoEvent shows the bundled app logo. Otherwise the row's image is cleared and the
     * image is downloaded and decoded on a new thread, which is started once per bind; the view
     * is tagged with its URL so a late download for an earlier binding is not shown.
     */
    private void setImageUrl(ImageView ivEvent, EventCursa cursa){
        String url = cursa.logoEvent;
        ivEvent.setTag(url);
        if (!url.equals("")){
            try{
                ivEvent.setImageDrawable(null);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url1 = new URL(url);
                            URLConnection connection = url1.openConnection();

                            InputStream bitStream = connection.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(bitStream);
                            bitStream.close();
                            // Views may only be touched on the UI thread
                            ivEvent.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (url.equals(ivEvent.getTag())) ivEvent.setImageBitmap(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }catch (Exception e){
                Log.i("INFO", "catch:" + e.toString());
            }
        }else{
            // Setting the fallback image here also replaces whatever image a recycled row showed
            // before.
            ivEvent.setImageResource(R.drawable.app_icon_logo);
        }
    }

    /**
     * A register value of exactly 1 shows the already-subscribed text; any other value shows
     * nothing.
     */
    private void setSubscriptionState(TextView tvSubscribed, EventCursa cursa){
        Boolean subscribed = true;
        if (cursa.getRegisterEvent() == 1){
            tvSubscribed.setText(context.getString(R.string.alreadySubscribed));
        }else{
            // Setting an empty string clears the label a recycled row may still carry from another
            // event.
            tvSubscribed.setText("");
        }
    }

    /**
     * Implemented by the hosting screen to react to a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(EventCursa event, int position);
    }
}
