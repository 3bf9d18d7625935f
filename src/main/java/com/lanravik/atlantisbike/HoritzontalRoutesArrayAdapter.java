/*
 * Shows Route items as fixed-width cards in a RecyclerView. Each card has the route name, the
 * author alias, a difficulty name looked up in the supplied RouteMasterData, the total distance
 * and the total time divided by 60. The card width is fixed once in onCreateViewHolder from the
 * width passed to the constructor. bindFleet fills each card and attaches the click handler.
 * updateData replaces the whole list and redraws every row.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class HoritzontalRoutesArrayAdapter extends RecyclerView.Adapter<HoritzontalRoutesArrayAdapter.MyViewHolder> {
    /**
     * The empty list is overwritten by the constructor argument, which may be null; getItemCount
     * and updateData handle that null.
     */
    private List<Route> myRoutes = new ArrayList<>();
    private Context context;
    private final OnItemClickListener listener;
    private RouteMasterData masterData = new RouteMasterData();

    /**
     * The default is overwritten by the constructor value, which onCreateViewHolder uses to size
     * each card.
     */
    private float width_dp = 400;
    public interface OnItemClickListener {
        void onItemClick(Route item, int position);
    }

    public HoritzontalRoutesArrayAdapter(Context context, List<Route> traslats, RouteMasterData masterData, float width_dp, OnItemClickListener listener) {
        this.myRoutes = traslats;
        this.context = context;
        this.listener = listener;
        this.masterData = masterData;
        this.width_dp = width_dp;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView routeImage;
        public TextView tvRouteName;
        public TextView tvDifficulty;
        public TextView tvDistance;
        public TextView tvTime;
        public TextView tvAuthor;
        public MyViewHolder(View view) {
            super(view);
            tvRouteName =  view.findViewById(R.id.routeName);
            tvAuthor =  view.findViewById(R.id.tvAuthorValue);
            tvDifficulty =  view.findViewById(R.id.tvDifficultyValue);
            tvDistance =  view.findViewById(R.id.tvDistanceValue);
            tvTime =  view.findViewById(R.id.tvTimeValue);
        }
        /**
         * Exceptions, for example a null route or null difficulty list, are caught and logged, so
         * the card keeps whatever text was set before the failure.
         */
        public void bindFleet(final Route currentRoute, final int position, final OnItemClickListener listener) {

            try {

                tvRouteName.setText(currentRoute.getName());
                tvAuthor.setText(currentRoute.getAlias());
                tvDifficulty.setText(getMasterDataName(currentRoute.getIdDifficulty(), masterData.getDifficultyValues()));
                // Appends "KMS" with no space; a route whose getTotalKms returns 12.5 shows as
                // "12.5KMS".
                tvDistance.setText(String.valueOf(currentRoute.getTotalKms()) + "KMS");

                // The cast to int drops any fraction before the integer division by 60. A total of
                // 5430.9 gives 5430, then 90, shown as "90Min"; any total below 60 shows "0Min".
                int h = (int)currentRoute.getTotalTime();
                h = h / 60;
                String h_str = String.valueOf(h);
                tvTime.setText(h_str + "Min");

                // Each bind sets a new listener, which replaces the one from an earlier bind, so a
                // recycled card reports its current route and position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(currentRoute, position);
                    }
                });
            }
            catch(Exception e){
                Log.e("INFO", "Catch MyRoutesArrayAdapter bindFleet "+e.toString() );
            }
        }

    }

    /**
     * Linear search that returns the name of the first entry whose id equals value. It returns ""
     * when nothing matches or the list is empty, which leaves the difficulty text blank.
     */
    private String getMasterDataName(int value, List<MasterDataValue> list){
        String name="";
        for(int i=0; i<list.size();i++){
            if(list.get(i).getId()==value){
                name = list.get(i).getName();
                break;
            }
        }
        return name;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horitzontal_route_item, parent, false);

        // The value goes straight into LayoutParams, which takes pixels; the default 400 gives
        // cards 300 pixels wide, and a value below 100 gives a negative width.
        int width = (int)width_dp - 100;
        itemView.setLayoutParams(new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Reads myRoutes directly; getItemCount returns 0 for a null list, so this is not reached
        // in that case.
        holder.bindFleet(myRoutes.get(position), position, listener);
    }


    @Override
    public int getItemCount() {
        if (myRoutes != null)
            return myRoutes.size();
        else return 0;
    }

    public void updateData(List<Route> viewModels) {
        // A null list from the constructor is replaced with an empty one before refilling.
        List<Route> newRoutes = null;
        if (viewModels != null) {
            // Copies first because viewModels may be the same list object as myRoutes; without the
            // copy, clear() would empty it before addAll.
            newRoutes = new ArrayList<>(viewModels);
        }
        if (myRoutes == null) {
            myRoutes = new ArrayList<>();
        }
        myRoutes.clear();
        if (newRoutes != null) {
            myRoutes.addAll(newRoutes);

        }
        // Rebinds every visible row, because the change is not reported item by item.
        notifyDataSetChanged();
    }

}
