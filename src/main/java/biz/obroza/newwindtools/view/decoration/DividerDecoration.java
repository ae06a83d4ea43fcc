/*
 * Leaves a gap of size pixels under each item in getItemOffsets, then fills that gap with a
 * rectangle in onDraw. Instances come only from Builder, because the constructor is private.
 */
package biz.obroza.newwindtools.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of one size and color below every item of a vertical list. Without a color the
 * line is transparent, a plain gap.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;

    private DividerDecoration(int color, int size) {
        paint.setColor(color);
        this.size = size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is offset, so the last item also gets a line under it.
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line follows the child while it moves: bottom 200, margin 8 and translation 12.4
            // give top 220, so the line fills 220 to 220 + size.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + size, paint);
        }
    }

    public static class Builder {
        private Context context;
        private int color = Color.TRANSPARENT;
        /**
         * Stays 0 unless setSizeRes is called, and then there is no gap and nothing is drawn.
         */
        private int size;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setSizeRes(@DimenRes int sizeRes) {
            // The dimension is turned into whole pixels for the current screen density.
            this.size = context.getResources().getDimensionPixelSize(sizeRes);
            return this;
        }

        public DividerDecoration build() {
            return new DividerDecoration(color, size);
        }
    }
}
