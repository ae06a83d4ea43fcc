/*
 * Draws a round gauge for two readings around the view's centre, on a scale of 0 to maxValue.
 * outerPm fills the upper half ring clockwise from the left, and innerPm fills the lower half
 * counter-clockwise from the left. Each half gets a full background arc tinted by the gradient of
 * its reading's band, a thinner arc up to the reading on a smaller radius, a knob at that arc's
 * end, and radial ticks whose last one is highlighted. Sizes and starting readings come from
 * layout attributes. onMeasure sets the centre and rebuilds the gradients, and setValues clamps
 * new readings and asks for a redraw.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import biz.obroza.newwindtools.R;

public class Pm25CycloneView extends View {
    /**
     * One gradient per pollution band; pickGradient chooses among them, and initGradients rebuilds
     * all six around the current centre.
     */
    SweepGradient goodGradient, fairGradient, moderateGradient, unhealthyGradient, veryUnhealthyGradient, hazardousGradient;
    int centerX, centerY;

    int progressRadius, lineRadius;
    int progressWidth, lineWidth, lineCircleWidth;
    Paint progressPaint, innerProgressPaint, circlePaint, scalePaint;

    /**
     * Current readings; setValues keeps them within 0 to maxValue, and each half ring is filled in
     * proportion to its reading over maxValue.
     */
    float outerPm, innerPm;
    /**
     * Degrees between neighbouring tick marks in drawScale.
     */
    float scaleOffset;
    int scaleWidth;
    /**
     * scalePadding insets a normal tick from both edges of the ring band; scaleMaxPadding is the
     * inset for the highlighted last tick.
     */
    int scalePadding, scaleMaxPadding;

    /**
     * The reading that fills a whole half ring; every sweep is a fraction of it.
     */
    float maxValue = 500;
    @ColorInt
    int scaleColor = Color.parseColor("#8fffffff");
    @ColorInt
    int scaleHighlightColor = Color.parseColor("#ffffffff");

    RectF progressRect = new RectF(0, 0, 0, 0);
    RectF lineRect = new RectF(0, 0, 0, 0);

    /**
     * Start and end colours of each band's gradient, in the same band order as pickGradient.
     */
    int[] goodColors = new int[]{
            Color.parseColor("#60dba0"),
            Color.parseColor("#47d8bf"),
    };
    int[] fairColors = new int[]{
            Color.parseColor("#ffd781"),
            Color.parseColor("#ffc851"),
    };

    int[] moderateColors = new int[]{
            Color.parseColor("#fab037"),
            Color.parseColor("#ff8729"),
    };
    int[] unhealthyColors = new int[]{
            Color.parseColor("#ff8b5d"),
            Color.parseColor("#ff2e43"),
    };
    int[] veryUnhealthyColors = new int[]{
            Color.parseColor("#ff564e"),
            Color.parseColor("#e91d34"),
    };
    int[] hazardousColors = new int[]{
            Color.parseColor("#c090e1"),
            Color.parseColor("#9936dd"),
    };

    public Pm25CycloneView(Context context) {
        super(context);
        readAttributes(null);
    }

    public Pm25CycloneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public Pm25CycloneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @RequiresApi
    public Pm25CycloneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    /**
     * Each band includes its upper bound: 35 is still good, 35.5 is fair, and anything above 250
     * is hazardous; e.g. 80 passes 75 and gets moderateGradient.
     */
    private SweepGradient pickGradient(float pm25Value) {
        return pm25Value <= 35
                ? goodGradient
                : pm25Value <= 75
                ? fairGradient
                : pm25Value <= 115
                ? moderateGradient
                : pm25Value <= 150
                ? unhealthyGradient
                : pm25Value <= 250
                ? veryUnhealthyGradient
                : hazardousGradient;
    }

    private void initGradients() {
        // The first colour sits at the gradient's zero angle and blends into the second by a
        // quarter turn; past 0.25 the second colour holds for the rest of the circle.
        float[] offsets = new float[]{0, 0.25f};
        // Gradients use centerX/centerY as they are at this call, so onMeasure builds them again
        // around the measured centre.
        goodGradient = new SweepGradient(centerX, centerY, goodColors, offsets);
        fairGradient = new SweepGradient(centerX, centerY, fairColors, offsets);
        moderateGradient = new SweepGradient(centerX, centerY, moderateColors, offsets);
        unhealthyGradient = new SweepGradient(centerX, centerY, unhealthyColors, offsets);
        veryUnhealthyGradient = new SweepGradient(centerX, centerY, veryUnhealthyColors, offsets);
        hazardousGradient = new SweepGradient(centerX, centerY, hazardousColors, offsets);
    }

    private void drawOuterProgress(Canvas canvas) {
        canvas.save();
        // The half turn puts angle 0 at the left of the centre, so a positive sweep runs clockwise
        // over the top half.
        canvas.rotate(-180, centerX, centerY);

        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setShader(pickGradient(outerPm));
        // The background arc spans -0.1 to 180.0 degrees, a hair over a half turn.
        canvas.drawArc(progressRect, -0.1f, 180.1f, false, progressPaint);

        progressPaint.setStrokeWidth(lineWidth);
        // Maps 0..maxValue to -0.1..180.1 degrees, so a full reading ends at 180.0 like the
        // background; e.g. 250 gives 0.5*180.2-0.1 = 90, the top of the ring.
        float sweep = (outerPm / maxValue) * 180.2f - 0.1f;
        canvas.drawArc(lineRect, -0.1f, sweep, false, progressPaint);

        // After this turn, the point straight above the centre lies where the value arc ends, at
        // radius lineRadius - lineWidth/2, the middle of the value stroke.
        canvas.rotate(sweep + 90, centerX, centerY);
        progressPaint.setStrokeWidth(lineCircleWidth + 1);
        progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, progressPaint);
        // The white disc covers the first disc, and the half-radius gradient dot drawn next sits
        // in its middle, giving a white knob with a coloured centre.
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, circlePaint);
        progressPaint.setStrokeWidth(lineCircleWidth / 2);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth / 2, progressPaint);
        canvas.restore();
    }

    /**
     * The one-argument constructor passes null attrs. The radii, progressWidth and lineCircleWidth
     * fall back to 0 when unset, so the gauge has no size unless the layout supplies them.
     */
    private void readAttributes(AttributeSet attrs) {
        Context context = getContext();

        // The second argument is used when an attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Pm25CycloneView);
        progressRadius = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressRadius, 0);
        lineRadius = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineRadius, 0);
        progressWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressWidth, 0);
        lineCircleWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineCircleWidth, 0);
        lineWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineWidth, 4);
        scaleWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleWidth, 4);
        scalePadding = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scalePadding, 4);
        scaleMaxPadding = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleMaxPadding, 4);
        outerPm = a.getFloat(R.styleable.Pm25CycloneView_outerPm, 0);
        innerPm = a.getFloat(R.styleable.Pm25CycloneView_innerPm, 4);
        scaleOffset = a.getFloat(R.styleable.Pm25CycloneView_scaleOffset, 10);
        a.recycle();

        // Gradients and paints are built only after the sizes are read, because the paints take
        // their stroke widths from them.
        initGradients();
        initPaints();
    }

    private void initPaints() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setDither(true);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);

        innerProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerProgressPaint.setStrokeWidth(progressWidth);
        innerProgressPaint.setDither(true);
        innerProgressPaint.setAntiAlias(true);
        innerProgressPaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStrokeWidth(lineCircleWidth);
        circlePaint.setDither(true);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setStrokeWidth(scaleWidth);
        scalePaint.setDither(true);
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(Color.WHITE);
        scalePaint.setStyle(Paint.Style.STROKE);
    }

    private void drawInnerProgress(Canvas canvas) {
        canvas.save();
        // The same half turn as the outer gauge, but the arcs here sweep negatively, so this
        // reading fills the lower half counter-clockwise from the left.
        canvas.rotate(180, centerX, centerY);

        innerProgressPaint.setStrokeWidth(progressWidth);
        innerProgressPaint.setStyle(Paint.Style.STROKE);
        innerProgressPaint.setShader(pickGradient(innerPm));
        canvas.drawArc(progressRect, 0.1f, -180.1f, false, innerProgressPaint);

        innerProgressPaint.setStrokeWidth(lineWidth);
        // Mirror of the outer sweep: 0 gives +0.1 and maxValue gives -180.1, so a full reading
        // ends at -180.0, where the background arc ends.
        float sweep = (innerPm / maxValue) * -180.2f + 0.1f;
        canvas.drawArc(lineRect, 0.1f, sweep, false, innerProgressPaint);

        canvas.rotate(sweep + 90, centerX, centerY);
        innerProgressPaint.setStrokeWidth(lineCircleWidth + 1);
        innerProgressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, innerProgressPaint);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, circlePaint);
        innerProgressPaint.setStrokeWidth((lineCircleWidth / 2));
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth / 2, innerProgressPaint);
        canvas.restore();
    }

    private void updateRects() {
        // Each rect is inset by half its stroke so the stroke's outer edge lies on the configured
        // radius; e.g. progressRadius 100 and progressWidth 20 give a rect radius of 90 and a band
        // from 80 to 100.
        int lineR = lineRadius - lineWidth / 2;
        float left = centerX - lineR, right = centerX + lineR;
        float top = centerY - lineR, bottom = centerY + lineR;
        lineRect.set(left, top, right, bottom);

        int r = progressRadius - progressWidth / 2;
        left = centerX - r;
        right = centerX + r;
        top = centerY - r;
        bottom = centerY + r;
        progressRect.set(left, top, right, bottom);
    }

    /**
     * Ticks are horizontal segments across the ring band at the left of the centre. The canvas
     * turns scaleOffset degrees about the centre between ticks, so they radiate along the filled
     * part of each half.
     */
    private void drawScale(Canvas canvas) {
        canvas.save();
        float v = (outerPm / maxValue) * 180.2f;
        float offset = -0.1f;
        // v - 0.1 equals the outer sweep, so ticks stop at the end of the value arc. E.g. outerPm
        // 100 and scaleOffset 10 give v = 36.04 and ticks at -0.1, 9.9, 19.9 and 29.9; the last is
        // highlighted because 39.9 passes 35.94. With outerPm 0 the loop still runs once.
        while (offset <= v - 0.1f) {
            // The highlighted tick is the one after which the next step would pass the value's
            // end; it uses scaleHighlightColor and the scaleMaxPadding inset.
            if (offset + scaleOffset > v - 0.1f) {
                scalePaint.setColor(scaleHighlightColor);
                canvas.drawLine(
                        centerX - progressRadius + scaleMaxPadding,
                        centerY,
                        centerX - progressRadius + progressWidth - scaleMaxPadding,
                        centerY,
                        scalePaint);
            } else {
                scalePaint.setColor(scaleColor);
                canvas.drawLine(
                        centerX - progressRadius + scalePadding,
                        centerY,
                        centerX - progressRadius + progressWidth - scalePadding,
                        centerY,
                        scalePaint);
            }
            offset += scaleOffset;
            canvas.rotate(scaleOffset, centerX, centerY);
        }
        canvas.restore();

        /// inner

        canvas.save();
        offset = 0.1f;
        // Here v equals the inner sweep, and offset counts down from 0.1 with negative turns, so
        // the ticks follow the lower half ring.
        v = (innerPm / maxValue) * (-180.2f) + 0.1f;
        while (offset >= v) {
            if (offset - scaleOffset < v) {
                scalePaint.setColor(scaleHighlightColor);
                canvas.drawLine(
                        centerX - progressRadius + scaleMaxPadding,
                        centerY,
                        centerX - progressRadius + progressWidth - scaleMaxPadding,
                        centerY,
                        scalePaint);
            } else {
                scalePaint.setColor(scaleColor);
                canvas.drawLine(
                        centerX - progressRadius + scalePadding,
                        centerY,
                        centerX - progressRadius + progressWidth - scalePadding,
                        centerY,
                        scalePaint);
            }
            offset -= scaleOffset;
            canvas.rotate(-scaleOffset, centerX, centerY);
        }
        canvas.restore();
    }

    /**
     * Readings outside 0 to maxValue are clamped, e.g. setValues(620, -3) stores 500 and 0. The
     * gradient band is chosen from the clamped value at the next draw.
     */
    public void setValues(float outer, float inner) {
        outerPm = outer;
        innerPm = inner;

        if (outerPm < 0) outerPm = 0;
        else if (outerPm > maxValue) outerPm = maxValue;

        if (innerPm < 0) innerPm = 0;
        else if (innerPm > maxValue) innerPm = maxValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The filter adds bitmap filtering and anti-aliasing to every paint used on this canvas.
        canvas.setDrawFilter(
                new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG)
        );
        // Rects are rebuilt on every draw because the centre comes from onMeasure and the sizes
        // can change on state restore.
        updateRects();
        drawOuterProgress(canvas);
        drawInnerProgress(canvas);
        // Ticks are drawn last so they appear over both rings.
        drawScale(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        // Half of each measured size, rounded down for odd sizes, e.g. 301 gives 150.
        centerX = measuredWidth >> 1;
        centerY = measuredHeight >> 1;
        initGradients();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState carries these values; any other state goes
        // straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            progressRadius = bundle.getInt("INSTANCE_PROGRESS_RADIUS");
            progressWidth = bundle.getInt("INSTANCE_PROGRESS_WIDTH");
            lineRadius = bundle.getInt("INSTANCE_LINE_RADIUS");
            lineWidth = bundle.getInt("INSTANCE_LINE_WIDTH");
            lineCircleWidth = bundle.getInt("INSTANCE_LINE_CIRCLE_WIDTH");
            scalePadding = bundle.getInt("INSTANCE_SCALE_PADDING");
            scaleMaxPadding = bundle.getInt("INSTANCE_SCALE_MAX_PADDING");
            // Keys must match onSaveInstanceState exactly, including the spelling of this one.
            scaleWidth = bundle.getInt("INSTANCE_SCALE_WIDTHs");
            outerPm = bundle.getFloat("INSTANCE_OUTER_PM");
            innerPm = bundle.getFloat("INSTANCE_INNER_PM");
            scaleOffset = bundle.getFloat("INSTANCE_SCALE_OFFSET");
            // The superclass gets back its own state, unwrapped from the bundle.
            super.onRestoreInstanceState(bundle.getParcelable("INSTANCE_STATE"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state with the sizes, tick step and readings. maxValue, the colours
        // and the centre are not saved; onMeasure computes the centre again.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("INSTANCE_STATE", super.onSaveInstanceState());
        bundle.putInt("INSTANCE_PROGRESS_RADIUS", progressRadius);
        bundle.putInt("INSTANCE_PROGRESS_WIDTH", progressWidth);
        bundle.putInt("INSTANCE_LINE_RADIUS", lineRadius);
        bundle.putInt("INSTANCE_LINE_WIDTH", lineWidth);
        bundle.putInt("INSTANCE_LINE_CIRCLE_WIDTH", lineCircleWidth);
        bundle.putInt("INSTANCE_SCALE_PADDING", scalePadding);
        bundle.putInt("INSTANCE_SCALE_MAX_PADDING", scaleMaxPadding);
        bundle.putInt("INSTANCE_SCALE_WIDTHs", scaleWidth);
        bundle.putFloat("INSTANCE_SCALE_OFFSET", scaleOffset);
        bundle.putFloat("INSTANCE_OUTER_PM", outerPm);
        bundle.putFloat("INSTANCE_INNER_PM", innerPm);
        return bundle;
    }
}
