/*
 * Shows a list of EventCursa items as RecyclerView rows inflated from gallery_event_item, each row
 * with the event's name and a picture. The picture comes from the bitmaps list at the same
 * position, so the two lists are read as parallel lists. Row taps are passed back through
 * OnItemClickListener with the item and its position.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GalleryEventsAdapter extends RecyclerView.Adapter<GalleryEventsAdapter.ViewHolder> {

    private List<EventCursa> galleryList;
    private Context context;
    /**
     * Indexed with the same position as galleryList, so it needs at least as many entries; a
     * shorter list makes bitmaps.get throw inside the try block below.
     */
    private List<Bitmap> bitmaps;
    private final OnItemClickListener listenerView;

    public interface OnItemClickListener {
        void onItemClick(EventCursa item, int position);
    }

    public GalleryEventsAdapter(Context context, List<EventCursa> galleryList, List<Bitmap> bitmaps, OnItemClickListener listener) {
        this.galleryList = galleryList;
        this.context = context;
        this.listenerView = listener;
        this.bitmaps = bitmaps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_event_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception while binding is only logged, so a failing row stays on screen with
        // whatever the earlier steps had already set.
        try{

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the row was bound, not the holder's current
                    // adapter position, so the item reported is the one at that index in
                    // galleryList at click time.
                    listenerView.onItemClick(galleryList.get(position),position);

                }
            });

            holder.title.setText(galleryList.get(position).getnameEvent());
            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A null bitmap clears the image, so a recycled holder does not keep showing the
            // previous row's picture.
            if(bitmaps.get(position)!=null)
                holder.img.setImageBitmap(bitmaps.get(position));
            else
                holder.img.setImageDrawable(null);

        }catch(Exception e){
            Log.e("INFO", "catch onBindViewHolder: "+e.toString() );
        }
    }


    @Override
    public int getItemCount() {
        // Only galleryList sets the row count; bitmaps is never consulted here.
        return galleryList.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder  {
        private TextView title;
        private ImageView img;
        public ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);
            img = view.findViewById(R.id.img);
        }
    }
}
