/*
 * Shows Route objects in a RecyclerView with one detail row per route: name, difficulty text and
 * icon, date, distance, time and profile. A row tap passes the route and its bind-time position to
 * the listener given at construction. updateData replaces the list contents and refreshes every
 * row.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MyRoutesDetailArrayAdapter extends RecyclerView.Adapter<MyRoutesDetailArrayAdapter.MyViewHolder> {
    private List<Route> myRoutes = new ArrayList<>();
    private final OnItemClickListener listenerView;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRouteName;
        public TextView tvDate;
        public TextView tvLevel;
        public TextView tvProfile;
        public TextView tvTime;
        public TextView tvDistance;
        public ImageView ivLevel;

        public MyViewHolder(View v) {
            super(v);
            tvRouteName = v.findViewById(R.id.routeName);
            tvLevel = v.findViewById(R.id.tvLevel);
            tvDate = v.findViewById(R.id.routeDate);
            tvProfile = v.findViewById(R.id.tvProfile);
            tvTime = v.findViewById(R.id.tvTime);
            tvDistance = v.findViewById(R.id.tvDistance);
            ivLevel = v.findViewById(R.id.levelicon);
        }

        public void bindFleet(final Route currentRoute, final int position, final OnItemClickListener listenerView) {

            try {
                tvRouteName.setText(currentRoute.getName());
                tvLevel.setText(currentRoute.getDifficulty());
                // Only the part before the first space of getDate() is shown, so a value "A B"
                // shows "A", and a value with no space is shown whole. A null date throws, and the
                // catch leaves the rest of the row unbound.
                String []date = currentRoute.getDate().split(" ");
                tvDate.setText(date[0]);
                tvDistance.setText(String.valueOf(currentRoute.getTotalKms()));
                double x = currentRoute.getTotalTime();
                // The cast binds tighter than the division, so the time is first truncated to int
                // and then divided by 60 as an integer. For example, 150.9 becomes 150 and then 2,
                // shown as "2Min".
                String h = String.valueOf((int) x / 60);
                tvTime.setText(h + "Min");
                tvProfile.setText(currentRoute.getProfile());

                // Difficulty id 1 shows the green icon and 2 the yellow one. Any other value,
                // including 0 or an unknown id, shows red.
                if(currentRoute.getIdDifficulty() == 1)
                    ivLevel.setImageResource(R.drawable.green_circle);
                else if(currentRoute.getIdDifficulty() == 2)
                    ivLevel.setImageResource(R.drawable.yellow_circle);
                else
                    ivLevel.setImageResource(R.drawable.red_circle);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listenerView.onItemClick(currentRoute, position);
                    }
                });
            } catch (Exception e) {
                Log.e("INFO", "Catch MyRoutesArrayAdapter bindFleet " + e.toString());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Route item, int position);
    }

    /**
     * The list is kept by reference. A null list gives zero items until updateData replaces it.
     */
    public MyRoutesDetailArrayAdapter(Context context, List<Route> myRoutes, OnItemClickListener listenerView) {
        this.myRoutes = myRoutes;
        this.context = context;
        this.listenerView = listenerView;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<Route> getData() {
        return this.myRoutes;
    }

    @Override

    public MyRoutesDetailArrayAdapter.MyViewHolder onCreateViewHolder (ViewGroup parent,
    int viewType){
        // create a new view
        View itemLayoutView =
                LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.myrouteitem_details, parent,
                        false);

        return new MyViewHolder(itemLayoutView);
    }

    /**
     * Null data simply empties the list before the refresh. Data is copied before the list is
     * cleared, so the adapter's own list may be passed back; a null list from the constructor is
     * replaced first.
     */
    public void updateData(List data) {
        data = data != null ? new ArrayList<Route>(data) : null;
        if (this.myRoutes == null) this.myRoutes = new ArrayList<>();
        this.myRoutes.clear();

        if (data != null) {
            this.myRoutes.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyRoutesDetailArrayAdapter.MyViewHolder holder,
                                 int position) {
        holder.bindFleet(myRoutes.get(position), position, listenerView);
    }

    @Override
    public int getItemCount() {
        if (this.myRoutes != null)
            return this.myRoutes.size();
        else
            return 0;
    }
}
