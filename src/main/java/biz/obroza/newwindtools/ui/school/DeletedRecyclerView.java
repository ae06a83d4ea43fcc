/*
 * Lets a list row slide sideways to reveal a delete button. On ACTION_DOWN, onTouchEvent hit-tests
 * the visible children to find the touched adapter position and gets that row's slide, parent and
 * delete views from its CommonViewHolder. On ACTION_MOVE, once the finger has moved past the touch
 * slop from the down point, the slide layout scrolls by the horizontal step, clamped between zero
 * and deleteWidth. Every event is also passed to RecyclerView's own onTouchEvent. computeScroll
 * applies a running Scroller animation to the slide layout, and saved state is wrapped in a
 * Bundle.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.adapter.CommonViewHolder;

public class DeletedRecyclerView extends RecyclerView {
  /**
   * X of the previous event; it is updated after every event, and its difference from the current
   * X is the step for a move.
   */
  private int lastX = 0;
  private int downX;
  private int downY;
  private int moveX;
  private int touchSlop;
  private Rect hitRect;
  private int selectedPosition;
  private LinearLayout slideLayout;
  private View parentLayout;
  private View deleteView;
  private Scroller scroller;
  /**
   * Upper bound for the slide layout's scrollX, the R.dimen.x60 size in pixels.
   */
  private int deleteWidth;

  public DeletedRecyclerView(Context context) {
    this(context, null);
  }

  public DeletedRecyclerView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DeletedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // A horizontal move no farther than this from downX does not slide the row.
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    deleteWidth = context.getResources().getDimensionPixelOffset(R.dimen.x60);
    scroller = new Scroller(context, new LinearInterpolator(context, null));
  }

  @Override public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      slideLayout.scrollTo(scroller.getCurrX(), scroller.getCurrY());
      invalidate();
    }
  }

  @Override protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      super.onRestoreInstanceState(((Bundle) state).getParcelable("INSTANCE_STATE"));
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("INSTANCE_STATE", super.onSaveInstanceState());
    return bundle;
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    int x = (int) e.getX();
    int y = (int) e.getY();
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downY = y;
        // The cast needs a LinearLayoutManager; any other layout manager throws ClassCastException
        // here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        Rect frame = hitRect;
        if (frame == null) {
          hitRect = new Rect();
          frame = hitRect;
        }
        // find the touched child among the visible ones; a touch between or below the rows
        // finds none and slides nothing
        selectedPosition = -1;
        slideLayout = null;
        // Child i is taken as adapter position firstPosition + i. For example, with first visible
        // position 5 and a touch inside child 2, selectedPosition becomes 7.
        for (int i = getChildCount() - 1; i >= 0; i--) {
          final View child = getChildAt(i);
          if (child.getVisibility() == VISIBLE) {
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
              selectedPosition = firstPosition + i;
            }
          }
        }
        if (selectedPosition >= 0) {
          // Turns the position back into a child index to get that row's holder, which must be a
          // CommonViewHolder.
          CommonViewHolder viewHolder = (CommonViewHolder) getChildViewHolder(getChildAt(selectedPosition - firstPosition));
          slideLayout = viewHolder.findView(R.id.slideDeleteLayout);
          parentLayout = viewHolder.findView(R.id.parentLayout);
          deleteView = viewHolder.findView(R.id.deviceDeleteTv);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        moveX = x;
        if (slideLayout != null && Math.abs(moveX - downX) > touchSlop) {
          int distance;
          int scrollX = slideLayout.getScrollX();
          // A positive step means the finger moved left, which uncovers more of the delete button.
          // Example: lastX 100 and x 90 give 10; with scrollX 55 and deleteWidth 60, 55+10 exceeds
          // 60, so the step becomes 5 and scrollX ends at 60.
          distance = lastX - x;
          // keep the slide layout between closed and fully showing the delete button
          if (distance < 0 && scrollX + distance < 0) {
            distance = -scrollX;
          } else if (distance > 0 && scrollX + distance > deleteWidth) {
            distance = deleteWidth - scrollX;
          }
          slideLayout.scrollBy(distance, 0);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (slideLayout != null) {
          slideLayout.getScrollX();
        }
        postInvalidate();
        break;
    }

    lastX = x;
    // The event always goes through RecyclerView's own handling as well, and its return value is
    // passed back.
    return super.onTouchEvent(e);
  }
}
