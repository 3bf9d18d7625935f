/*
 * Binds gallery items to image cells. Tapping a cell whose image id is non-zero opens
 * ManageIOLabelsActivity with origin "gallery", the tapped title and the sensor number. Just
 * before the launch, the image and label caches held here are written back to GlobalVars. Both
 * caches are read from GlobalVars when the adapter is built. When sensorSel is 1, the tapped title
 * replaces the image cache first.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private ArrayList<CreateGalleryList> galleryList;
    private Context context;

    private int sensorSel = 0;
    private String idsImagesChange = "";
    private String labelsCache = "";

    public GalleryAdapter(Context context, ArrayList<CreateGalleryList> galleryList, int sensorSel) {
        this.galleryList = galleryList;
        this.context = context;
        this.sensorSel = sensorSel;

        // These are copies taken when the adapter is built. Each tap writes them back to
        // GlobalVars, replacing whatever GlobalVars held at that point.
        this.idsImagesChange = GlobalVars.getImagesEventsCache();

        this.labelsCache = GlobalVars.getLabelsCache();
    }

    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        //Setting image resources
        holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.img.setImageResource(galleryList.get(position).getImage_ID());


        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // 0 is never a valid Android resource id, so tapping a cell with id 0 does
                    // nothing.
                    if (galleryList.get(position).getImage_ID() != 0) {
                        setIdsImagtges(position);
                        Intent returnIntent = new Intent(context, ManageIOLabelsActivity.class);

                        returnIntent.putExtra("origin", "gallery");
                        returnIntent.putExtra("idImageChange", galleryList.get(position).getImage_title());
                        returnIntent.putExtra("sensorChange", sensorSel);

                        GlobalVars.setImagesEventsCache(idsImagesChange);
                        GlobalVars.setLabelsCache(labelsCache);

                        Log.i("idImageID", String.valueOf(galleryList.get(position).getImage_ID()));
                        Log.i("idImageSEN", String.valueOf(sensorSel));
                        // Needed because the context may be the application context, and starting
                        // an activity from a non-Activity context requires a new task.
                        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(returnIntent);
                    }
                }catch (Exception e){

                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView img;

        public ViewHolder(final View itemView) {
            super(itemView);

            img = itemView.findViewById(R.id.img);

        }
    }

    /**
     * Only sensor 1 changes the cache. For example, with sensorSel 1, tapping the cell titled
     * "Img1" sets idsImagesChange to "Img1". With any other sensor value, the value read from
     * GlobalVars is kept.
     */
    private void setIdsImagtges(int imagePosSelected){
        try {
            if (sensorSel == 1) {
                idsImagesChange = String.valueOf(galleryList.get(imagePosSelected).getImage_title());
            }
        }catch (Exception e){

        }
    }
}
