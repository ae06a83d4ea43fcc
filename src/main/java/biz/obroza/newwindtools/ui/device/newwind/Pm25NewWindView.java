/*
 * Draws a PM2.5 gauge: a full ring painted with a sweep gradient whose palette depends on the
 * current value, a thinner arc of up to 270 degrees proportional to that value with a round marker
 * at its tip, and radial ticks across the ring up to the same angle. readAttributes takes sizes
 * and the starting value from XML, onMeasure sets the center, and onDraw recomputes the arc bounds
 * before drawing ring, arc and ticks in that order. setPm25Val clamps a new value and requests a
 * redraw, and geometry and value are kept across recreation in a nested Bundle.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import biz.obroza.newwindtools.R;

/**
 * PM2.5 圈
 */
public class Pm25NewWindView extends View {

    // 最大值
    float maxPm = 500f;

    // 值偏移
    float scaleOffset;

    // 渲染器
    SweepGradient gradientGood;
    SweepGradient gradientMild;
    SweepGradient gradientModerate;
    SweepGradient gradientUnhealthy;
    SweepGradient gradientVeryUnhealthy;
    SweepGradient gradientHazardous;

    // 刻度半径
    int progressRadius;
    // 刻度宽度
    int progressWidth;
    // 最外层线长度
    int lineRadius;
    // 最外层线宽度
    int lineWidth;
    // 最外层线圆圈宽度
    int lineCircleWidth;

    /**
     * progressPaint draws the ring, the value arc and the marker's colored disks, with width,
     * style and shader switched inside drawProgress; lineCirclePaint fills the white disk of the
     * marker.
     */
    Paint progressPaint, lineCirclePaint;

    // 刻度画笔
    Paint scalePaint;
    // 刻度画笔宽度
    int scaleWidth;

    // 进度和刻度偏移
    int scalePadding;
    /**
     * Inset at both ends of the last, highlighted tick, used instead of scalePadding so that tick
     * can differ in length.
     */
    int scaleMaxPadding;
    // 刻度颜色及末端刻度高亮颜色
    @ColorInt
    int scaleColor = Color.parseColor("#8fffffff");
    @ColorInt
    int scaleHighlightColor = Color.WHITE;

    // 中心点坐标
    int centerX, centerY;

    /**
     * Square bounds of the ring and of the value arc, each inset in updateRects by half its stroke
     * width from progressRadius or lineRadius.
     */
    RectF progressRect = new RectF(0, 0, 0, 0);
    RectF lineRect = new RectF(0, 0, 0, 0);

    // 当前圈外围进度
    float outerPm;

    // 颜色
    int[] colorsGood = new int[]{
        Color.parseColor("#60dba0"),
        Color.parseColor("#47d8bf"),
        Color.parseColor("#60dba0")
    };
    int[] colorsMild = new int[]{
        Color.parseColor("#ffd781"),
        Color.parseColor("#ffc851"),
        Color.parseColor("#ffd781")
    };
    int[] colorsModerate = new int[]{
        Color.parseColor("#fab037"),
        Color.parseColor("#ff8729"),
        Color.parseColor("#fab037")
    };
    int[] colorsUnhealthy = new int[]{
        Color.parseColor("#ff8b5d"),
        Color.parseColor("#ff2e43"),
        Color.parseColor("#ff8b5d")
    };
    int[] colorsVeryUnhealthy = new int[]{
        Color.parseColor("#ff564e"),
        Color.parseColor("#e91d34"),
        Color.parseColor("#ff564e")
    };
    int[] colorsHazardous = new int[]{
        Color.parseColor("#c090e1"),
        Color.parseColor("#9936dd"),
        Color.parseColor("#c090e1")
    };

    public Pm25NewWindView(Context context) {
        super(context);
        readAttributes(null);
    }

    public Pm25NewWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public Pm25NewWindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Pm25NewWindView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    /**
     * Picks the ring palette by inclusive upper bounds 35, 75, 115, 150 and 250, with anything
     * higher getting the last one; for example 80 is above 75 but not above 115, so
     * gradientModerate, and exactly 35 still gives gradientGood.
     */
    private SweepGradient gradientForValue(float pm){
        SweepGradient gradient = null;
        if (pm <= 35){
            gradient = gradientGood;
        }else if (pm <= 75){
            gradient = gradientMild;
        }else if (pm <= 115) {
            gradient = gradientModerate;
        }else if (pm <= 150){
            gradient = gradientUnhealthy;
        }else if (pm <= 250){
            gradient = gradientVeryUnhealthy;
        }else {
            gradient = gradientHazardous;
        }
        return gradient;
    }

    /**
     * Builds one sweep gradient per palette around (centerX, centerY); readAttributes calls it
     * before measuring, while the center is still 0,0, and onMeasure calls it again with the real
     * center.
     */
    private void initGradients(){
        // Each palette repeats its first color last, so with stops at 0, 0.5 and 1 the gradient
        // meets itself without a seam where the circle closes.
        float[] positions = new float[]{0,0.5f,1};
        gradientGood = new SweepGradient(centerX, centerY, colorsGood, positions);
        gradientMild = new SweepGradient(centerX, centerY, colorsMild, positions);
        gradientModerate = new SweepGradient(centerX, centerY, colorsModerate, positions);
        gradientUnhealthy = new SweepGradient(centerX, centerY, colorsUnhealthy, positions);
        gradientVeryUnhealthy = new SweepGradient(centerX, centerY, colorsVeryUnhealthy, positions);
        gradientHazardous = new SweepGradient(centerX, centerY, colorsHazardous, positions);
    }
    private void drawProgress(Canvas canvas) {
        //画布旋转
        canvas.save();
        // Turning by -225 degrees moves angle 0 from 3 o'clock to the lower left, so the arc runs
        // clockwise through the top to the lower right, starting where drawScale's -45 turn puts
        // the first tick.
        canvas.rotate(-225, centerX, centerY);

        progressPaint.setStrokeWidth(progressWidth);
        // Reset to STROKE on every draw because the marker code below leaves this paint in FILL.
        progressPaint.setStyle(Paint.Style.STROKE);

        progressPaint.setShader(gradientForValue(outerPm));
        canvas.drawArc(progressRect, 0, 360, false, progressPaint);

        progressPaint.setStrokeWidth(lineWidth);

        // Example: outerPm 250 with maxPm 500 gives 250 / 500 * 270 = 135 degrees; values set
        // through setPm25Val keep this between 0 and 270.
        float lineSweepAngle = outerPm / maxPm * 270;

        canvas.drawArc(lineRect, 0f, lineSweepAngle, false, progressPaint);

        //画布旋转
        canvas.rotate(lineSweepAngle + 90, centerX, centerY);
        progressPaint.setStrokeWidth(lineCircleWidth + 1);
        progressPaint.setStyle(Paint.Style.FILL);
        // The extra turn of sweep + 90 brings the arc's end straight above the center, and
        // lineRadius - lineWidth / 2 puts the marker on the arc stroke's centerline; a colored
        // disk, a white disk of the same size over it, then a half-radius colored disk leave a
        // white ring around a colored dot.
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, progressPaint);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, lineCirclePaint);
        progressPaint.setStrokeWidth(lineCircleWidth / 2);
        canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth / 2, progressPaint);

        canvas.restore();
    }

    /**
     * Every constructor calls this, so gradients and paints exist before the first draw; radii and
     * ring and marker widths default to 0 pixels, the other sizes to 4.
     */
    private void readAttributes(AttributeSet attrs) {

        // 读取属性
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Pm25CycloneView);

        progressRadius = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressRadius, 0);
        lineRadius = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineRadius, 0);
        progressWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressWidth, 0);
        lineCircleWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineCircleWidth, 0);

        lineWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineWidth, 4);
        scaleWidth = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleWidth, 4);
        scalePadding = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scalePadding, 4);
        scaleMaxPadding = a.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleMaxPadding, 4);
        outerPm = a.getFloat(R.styleable.Pm25CycloneView_outerPm, 0);
        scaleOffset = a.getFloat(R.styleable.Pm25CycloneView_scaleOffset, 10);

        a.recycle();

        initGradients();
        initPaints();
    }

    /**
     * Stroke widths copied here come from the attributes just read; drawProgress overrides
     * progressPaint's width on each draw.
     */
    private void initPaints() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setDither(true);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);

        lineCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineCirclePaint.setStrokeWidth(lineCircleWidth);
        lineCirclePaint.setDither(true);
        lineCirclePaint.setAntiAlias(true);
        lineCirclePaint.setColor(Color.WHITE);
        lineCirclePaint.setStyle(Paint.Style.FILL);

        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setStrokeWidth(scaleWidth);
        scalePaint.setDither(true);
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(Color.WHITE);
        scalePaint.setStyle(Paint.Style.STROKE);

    }


    /**
     * Draws one tick every scaleOffset degrees from 0 up to the value angle, each a horizontal
     * line across the ring band left of center, turning the canvas by scaleOffset after each so
     * the turns accumulate.
     */
    private void drawScale(Canvas canvas) {
        //画布旋转
        canvas.save();
        // -45 moves the 9 o'clock tick position to the lower left, where drawProgress's arc
        // starts.
        canvas.rotate(-45, centerX, centerY);

        float tickStep = scaleOffset;

        float lastEndPosition = outerPm / maxPm * 270f;

        // Example: outerPm 250 gives 135 degrees; with a 10 degree step ticks fall at 0, 10, ...
        // 130, fourteen in all, and only the one at 130 has i + 10 past 135, so it alone is
        // highlighted.
        for (float i = 0; i <= lastEndPosition; i+= tickStep) {
            if (i + tickStep > lastEndPosition){
                scalePaint.setColor(scaleHighlightColor);
                // Both tick kinds span from progressRadius inward by progressWidth, less padding
                // at each end, so they stay inside the ring's stroke.
                canvas.drawLine(centerX - progressRadius + scaleMaxPadding, centerY, centerX - progressRadius + progressWidth - scaleMaxPadding, centerY, scalePaint);
            } else {
                scalePaint.setColor(scaleColor);
                canvas.drawLine(centerX - progressRadius + scalePadding, centerY, centerX - progressRadius + progressWidth - scalePadding, centerY, scalePaint);
            }
            canvas.rotate(scaleOffset, centerX, centerY);
        }

        canvas.restore();
    }

    /**
     * Strokes are centered on the oval's edge, so each rect is inset by half the stroke;
     * lineRadius 100 with lineWidth 4 gives a rect 98 pixels from center and a stroke spanning 96
     * to 100.
     */
    private void updateRects() {

        int adjust = lineRadius - lineWidth / 2;

        lineRect.set(centerX - adjust, centerY - adjust, centerX + adjust, centerY + adjust);

        adjust = progressRadius - progressWidth / 2;
        progressRect.set(centerX - adjust, centerY - adjust, centerX + adjust, centerY + adjust);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears no flags and forces antialiasing and bitmap filtering on everything drawn to this
        // canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        updateRects();
        drawProgress(canvas);
        drawScale(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        // Halving by shift gives the center; a width of 301 gives centerX 150.
        centerX = w >> 1;
        centerY = h >> 1;
        initGradients();
    }

    private final static String INSTANCE_PROGRESS_RADIUS = "INSTANCE_PROGRESS_RADIUS";
    private final static String INSTANCE_PROGRESS_WIDTH = "INSTANCE_PROGRESS_WIDTH";
    private final static String INSTANCE_LINE_RADIUS = "INSTANCE_LINE_RADIUS";
    private final static String INSTANCE_LINE_WIDTH = "INSTANCE_LINE_WIDTH";
    private final static String INSTANCE_LINE_CIRCLE_WIDTH = "INSTANCE_LINE_CIRCLE_WIDTH";
    private final static String INSTANCE_SCALE_PADDING = "INSTANCE_SCALE_PADDING";
    private final static String INSTANCE_SCALE_MAX_PADDING = "INSTANCE_SCALE_MAX_PADDING";
    private final static String INSTANCE_SCALE_OFFSET = "INSTANCE_SCALE_OFFSET";

    private final static String INSTANCE_SCALE_WIDTHs = "INSTANCE_SCALE_WIDTHs";
    private final static String INSTANCE_OUTER_PM = "INSTANCE_OUTER_PM";

    private final static String INSTANCE_STATE = "INSTANCE_STATE";

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            progressRadius = bundle.getInt(INSTANCE_PROGRESS_RADIUS);
            progressWidth = bundle.getInt(INSTANCE_PROGRESS_WIDTH);
            lineRadius = bundle.getInt(INSTANCE_LINE_RADIUS);
            lineWidth = bundle.getInt(INSTANCE_LINE_WIDTH);
            lineCircleWidth = bundle.getInt(INSTANCE_LINE_CIRCLE_WIDTH);
            scalePadding = bundle.getInt(INSTANCE_SCALE_PADDING);
            scaleMaxPadding = bundle.getInt(INSTANCE_SCALE_MAX_PADDING);
            scaleWidth = bundle.getInt(INSTANCE_SCALE_WIDTHs);
            outerPm = bundle.getFloat(INSTANCE_OUTER_PM);
            scaleOffset = bundle.getFloat(INSTANCE_SCALE_OFFSET);

            // View's own state sits nested under INSTANCE_STATE and has to be unwrapped before
            // passing it up.
            state = bundle.getParcelable(INSTANCE_STATE);
            super.onRestoreInstanceState(state);
            return;
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Bundle bundle = new Bundle();

        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());

        bundle.putInt(INSTANCE_PROGRESS_RADIUS, progressRadius);
        bundle.putInt(INSTANCE_PROGRESS_WIDTH, progressWidth);
        bundle.putInt(INSTANCE_LINE_RADIUS, lineRadius);
        bundle.putInt(INSTANCE_LINE_WIDTH, lineWidth);
        bundle.putInt(INSTANCE_LINE_CIRCLE_WIDTH, lineCircleWidth);
        bundle.putInt(INSTANCE_SCALE_PADDING, scalePadding);
        bundle.putInt(INSTANCE_SCALE_MAX_PADDING, scaleMaxPadding);
        bundle.putInt(INSTANCE_SCALE_WIDTHs, scaleWidth);
        bundle.putFloat(INSTANCE_SCALE_OFFSET, scaleOffset);
        bundle.putFloat(INSTANCE_OUTER_PM, outerPm);

        return bundle;
    }

    /**
     * Clamps into 0..maxPm, so 600 becomes 500 and -5 becomes 0, then invalidate schedules onDraw
     * to redraw palette, arc and ticks.
     */
    public void setPm25Val(float outerPm) {

        this.outerPm = outerPm;
        if (this.outerPm < 0) {
            this.outerPm = 0;
        } else if (this.outerPm > maxPm) {
            this.outerPm = maxPm;
        }
        invalidate();

    }
}
