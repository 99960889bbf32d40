/*
 * Reserves one pixel after each child in getItemOffsets and paints that gap in onDraw, using the
 * colour resolved in the constructor. Both methods pick the bottom edge or the right edge from the
 * same orientation value, so they must stay in step. Any value other than
 * LinearLayoutManager.VERTICAL is treated as horizontal.
 */
package es.brasalor.messenger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel line of the given colour after each row (LinearLayoutManager.VERTICAL) or column
 * (HORIZONTAL).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation, int colorRes) {
        this.orientation = orientation;
        // The colour is resolved once from the resource id; later theme changes do not touch the
        // paint.
        paint.setColor(ContextCompat.getColor(context, colorRes));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // A one-pixel gap below each item; the horizontal case puts it to the right instead.
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only children currently attached to the RecyclerView get a line. onDraw paints beneath
        // the item views, inside the gap that getItemOffsets reserved.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View hijo = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Example: a child whose bottom is at 120 gets a rectangle from y 120 to 121,
                // across its full width.
                c.drawRect(hijo.getLeft(), hijo.getBottom(), hijo.getRight(), hijo.getBottom() + 1, paint);
            } else {
                c.drawRect(hijo.getRight(), hijo.getTop(), hijo.getRight() + 1, hijo.getBottom(), paint);
            }
        }
    }
}
