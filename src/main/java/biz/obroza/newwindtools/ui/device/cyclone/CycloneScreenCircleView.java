/*
 * Draws a fixed grey track arc with a coloured progress arc on top of it, both taken from a circle
 * whose centre lies below the view so that only an upper segment shows. onMeasure fixes the circle
 * geometry, setLevel picks the progress colour and animates progressSweep, and each animation
 * frame posts an invalidate so that onDraw redraws both arcs. The stroke width comes from the
 * AqiCircleView styleable attributes. The two colours and the paint are fixed in init.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import biz.obroza.newwindtools.R;

public class CycloneScreenCircleView extends View {

    /**
     * Applied to the paint in init. drawArcs also uses half of it as a downward shift so the
     * stroke along the top edge stays inside the view.
     */
    int strokeWidth;

    int trackColor;
    int progressColor;

    Paint paint;

    /**
     * The two angles are in degrees. drawArcs rotates the canvas by 90 + startAngle = 230, so the
     * 80-degree track runs from 230 to 310 in canvas terms and is centred on straight up.
     */
    float startAngle = 140;
    float sweepAngle = 80;

    /**
     * Current progress arc length in degrees, from 0 to sweepAngle for levels 0 to 100. It is
     * written only by the animator in setLevel.
     */
    float progressSweep = 0;


    int centerX;
    int centerY;
    int radius;

    RectF arcRect = new RectF();



    public CycloneScreenCircleView(Context context) {
        super(context);
        init(null);
    }

    public CycloneScreenCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CycloneScreenCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi
    public CycloneScreenCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // With a null AttributeSet, as the one-argument constructor passes, the returned array
        // still works and the default below is used.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AqiCircleView);

        // Stroke width defaults to 10 px.
        strokeWidth = typedArray.getDimensionPixelOffset(R.styleable.AqiCircleView_aqiStrokeWidth, 10);
        typedArray.recycle();

        trackColor = Color.parseColor("#e3eef6");
        progressColor = Color.parseColor("#4CD964");

        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(4));
        paint.setAntiAlias(true);
    }

    /**
     * Each band includes its upper bound, so 25 falls in the first band and 26 in the second.
     * Levels below 0 fall in the first band, and levels above 75, including anything above 100,
     * fall in the last.
     */
    public int colorForLevel(int level) {
        if (level <= 25) {
            return Color.parseColor("#dd5044");
        } else if (level <= 50) {
            return Color.parseColor("#ff8900");
        } else if (level <= 75) {
            return Color.parseColor("#ffce44");
        } else {
            return Color.parseColor("#00b052");
        }
    }

    void drawArcs(Canvas canvas) {
        canvas.save();
        // The bounding rectangle's top edge sits at y = 0, so without this shift the upper half of
        // the stroke would be cut off.
        canvas.translate(0, strokeWidth / 2);


        float left = centerX - radius, right = centerX + radius, top = centerY - radius, bottom = centerY + radius;

        arcRect.set(left, top, right, bottom);

        // Rotating the canvas rather than passing startAngle to drawArc lets both arcs start at
        // drawing angle 0. The pivot is the circle centre, so the rectangle stays in place.
        canvas.rotate(90 + startAngle, centerX, centerY);

        paint.setColor(trackColor);
        canvas.drawArc(arcRect, 0, sweepAngle, false, paint);

        paint.setColor(progressColor);


        // The progress arc is drawn after the track from the same start, so it covers the track's
        // first progressSweep degrees.
        canvas.drawArc(arcRect, 0, progressSweep, false, paint);

        // Undoes the translate and rotate so that later drawing on this canvas is unaffected.
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArcs(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // The radius equals centerY, so the circle's top touches y = 0. For example, a 200 x 50
        // content area gives centerX 100, centerY 150 and radius 150, and only the top segment of
        // the circle falls inside the view.
        centerX = availableWidth >> 1;
        centerY = centerX + availableHeight;
        radius = centerY;
    }

    public void setLevel(int level) {

        progressColor = colorForLevel(level);

        // Maps level 0..100 onto the track: 50 gives 40 degrees, animated at 8 ms per degree, so
        // 320 ms.
        final float target = level * sweepAngle / 100.0F;
        // With a single value the animator runs from 0 to target, so each call regrows the arc
        // from empty. Level 0 gives a zero duration.
        ValueAnimator animator = ValueAnimator.ofFloat(target);
        animator.setDuration((long) (target * 8));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressSweep = (Float) animation.getAnimatedValue();
                // postInvalidate is used because it may be called off the UI thread, which queues
                // the onDraw that picks up the new sweep.
                postInvalidate();
            }
        });
        animator.start();
    }
}
