package biz.obroza.newwindtools.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import biz.obroza.newwindtools.R;

/**
 * Thin page-loading bar. Its filled width moves slowly toward the last progress given (0-100);
 * onProgressFinish runs it quickly to the end and hides it until the next onProgressStart.
 */
public class SlowlyProgressBar extends View {
    // Animation time per percent of width: slow while loading, fast when finishing.
    private static final long SLOW_MS_PER_PERCENT = 20;
    private static final long FAST_MS_PER_PERCENT = 3;

    private Paint paint = new Paint();
    private float shownProgress;
    private boolean finishing;
    private ValueAnimator animator;

    public SlowlyProgressBar(Context context) {
        this(context, null);
    }

    public SlowlyProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlowlyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /**
     * Ignored after onProgressFinish until the next onProgressStart, so a late 100 from the page
     * cannot stop the bar from hiding.
     */
    public void setProgress(int progress) {
        if (finishing) {
            return;
        }
        animateTo(progress, SLOW_MS_PER_PERCENT);
    }

    public void onProgressStart() {
        stopAnimation();
        finishing = false;
        shownProgress = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void onProgressFinish() {
        finishing = true;
        animateTo(100, FAST_MS_PER_PERCENT);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
    }

    private void animateTo(int progress, long msPerPercent) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(shownProgress, progress);
        animator.setDuration((long) (Math.abs(progress - shownProgress) * msPerPercent));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Listeners are dropped first, because cancel() also reports the end and would hide the bar.
     */
    private void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * shownProgress / 100f, getHeight(), paint);
    }
}
