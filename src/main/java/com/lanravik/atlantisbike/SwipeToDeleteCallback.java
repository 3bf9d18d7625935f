package com.lanravik.atlantisbike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-left-to-delete support for a RecyclerView. Rows cannot be dragged; while a row is swiped
 * to the left a red background with a delete icon is drawn in the space it uncovers. Subclasses
 * only implement onSwiped and attach the callback with an ItemTouchHelper.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final Paint backgroundPaint = new Paint();
    private final Drawable deleteIcon;

    public SwipeToDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT);
        backgroundPaint.setColor(Color.parseColor("#F44336"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            View itemView = viewHolder.itemView;
            int right = itemView.getRight();
            int left = right + (int) dX;
            c.drawRect(left, itemView.getTop(), right, itemView.getBottom(), backgroundPaint);

            if (deleteIcon != null) {
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int iconHeight = deleteIcon.getIntrinsicHeight();
                int iconWidth = deleteIcon.getIntrinsicWidth();
                int iconMargin = Math.max(0, (itemHeight - iconHeight) / 2);
                int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
                int iconRight = right - iconMargin;
                int iconLeft = iconRight - iconWidth;
                // The icon appears only once the uncovered area is wide enough to hold it.
                if (iconLeft > left) {
                    deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconTop + iconHeight);
                    deleteIcon.draw(c);
                }
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
