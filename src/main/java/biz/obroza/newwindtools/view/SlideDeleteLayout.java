package biz.obroza.newwindtools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Row layout that DeletedRecyclerView scrolls sideways to reveal the delete view laid out past its
 * right edge. It counts as open while it is scrolled at all.
 */
public class SlideDeleteLayout extends LinearLayout {
    private Scroller scroller;

    public SlideDeleteLayout(Context context) {
        this(context, null);
    }

    public SlideDeleteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideDeleteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
    }

    public boolean isOpened() {
        return getScrollX() > 0;
    }

    /**
     * Scrolls back to 0, hiding the delete view again.
     */
    public void close() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }
}
