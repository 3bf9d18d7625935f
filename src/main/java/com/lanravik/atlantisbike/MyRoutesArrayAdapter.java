/*
 * Shows a list of Route objects in a RecyclerView, with the row layout chosen by the layoutType
 * given at construction. Each holder shows the route's name and difficulty and passes row taps to
 * listenerView. Only with layoutType 1 does the edit icon get a click handler, which passes taps
 * to listenerEdit. updateData replaces the contents and refreshes the whole list.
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

public class MyRoutesArrayAdapter extends RecyclerView.Adapter<MyRoutesArrayAdapter.MyViewHolder> {
    private List<Route> myRoutes = new ArrayList<>();
    private final OnItemClickListener listenerView;
    private final OnItemClickListener listenerEdit;
    private Context context;
    private int layoutType = 1;// 1 = myroute_item_layout, 3 = route_list_item, otherwise
    // userroute_item_layout

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRouteName;
        public TextView tvLevel;
        public ImageView ivEdit;
        public ImageView routeImage;

        /**
         * ivEdit is used only when layoutType is 1, so the other layouts need not contain that
         * view.
         */
        public MyViewHolder(View v) {
            super(v);
            tvRouteName = (TextView) v.findViewById(R.id.routeName);
            tvLevel = (TextView) v.findViewById(R.id.routeLevel);

            ivEdit = (ImageView) v.findViewById(R.id.ivEdit);
        }

        /**
         * Binds one route to the row. The click handlers capture the route and the position at
         * bind time, so if items move without a rebind, a tap reports the old position. Any
         * exception, such as a null view, is logged and leaves the row partly bound.
         */
        public void bindFleet(final Route currentRoute, final int position,
                              final OnItemClickListener listenerView,
                              final OnItemClickListener listenerEdit) {

            try {
                tvRouteName.setText(currentRoute.getName());
                tvLevel.setText(currentRoute.getDifficulty());

                if (layoutType == 1) {
                    ivEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listenerEdit.onItemClick(currentRoute, position);
                        }
                    });
                }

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

    public MyRoutesArrayAdapter(Context context, List<Route> myRoutes, int layoutType,
                                OnItemClickListener listenerView,
                                OnItemClickListener listenerEdit) {
        // The list is kept by reference, not copied, so the caller's later changes show up after
        // the next notify. A null list makes getItemCount return 0.
        this.myRoutes = myRoutes;
        this.context = context;
        this.listenerView = listenerView;
        this.listenerEdit = listenerEdit;
        this.layoutType = layoutType;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<Route> getData() {
        return this.myRoutes;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                    int viewType) {
        View itemLayoutView;

        if (layoutType == 1)
            itemLayoutView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.myroute_item_layout, parent,
                    false);
        else if (layoutType == 3)
            itemLayoutView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.route_list_item, parent,
                            false);
        else
            itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .userroute_item_layout, parent,
                    false);

        MyViewHolder rcv = new MyViewHolder(itemLayoutView);

        return rcv;
    }

    /**
     * Data is copied before the list is cleared, so passing the adapter's own list keeps its
     * routes; null data empties the view (a null list from the constructor is replaced first).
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
    public void onBindViewHolder(MyViewHolder holder,
                                 int position) {
        holder.bindFleet(myRoutes.get(position), position, listenerView, listenerEdit);
    }

    @Override
    public int getItemCount() {
        if (this.myRoutes != null)
            return this.myRoutes.size();
        else
            return 0;
    }
}
