/*
 * Draws a CO2 gauge as a ring: a wide gradient band, a thinner arc whose sweep grows clockwise
 * from the lower left by up to 270 degrees with the value, a white knob at the arc's end, and
 * radial ticks up to the current value. readAttributes takes sizes from layout attributes and
 * builds the gradients and paints. onMeasure then fixes the center and rebuilds the gradients
 * around it. Each onDraw recomputes the two bounding rects from the radii, then draws the band and
 * knob before the ticks. setCo2Val clamps the value into 0..maxCo2 and requests a redraw, and the
 * sizes and value survive state save and restore through a Bundle.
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
 * 圆环视图
 */
public class Co2NewWindView extends View {

  /**
   * Outer radius in pixels of the wide gradient band; ticks are laid across this band.
   */
  int progressRadius;
  /**
   * Outer radius of the thin value arc; the knob is centered on this arc's stroke.
   */
  int lineRadius;
  int progressWidth;
  int lineWidth;
  /**
   * Radius of the knob disk; the colored dot inside it has half this radius.
   */
  int lineCircleWidth;
  int scaleWidth;
  /**
   * Inset of each unlit tick from both edges of the band; scaleMaxPadding is the inset for the lit
   * tick, so the two values set the ticks' relative lengths.
   */
  int scalePadding;
  int scaleMaxPadding;
  /**
   * Value being shown. setCo2Val keeps it within 0..maxCo2; values from attributes or restored
   * state are used as read.
   */
  float outerPm;
  /**
   * Value that maps to the full 270 degree sweep; for example 2500 gives 2500 / 5000 * 270 = 135
   * degrees.
   */
  float maxCo2 = 5000.0f;
  /**
   * Degrees between neighbouring ticks; it must be positive for the tick loop in drawScale to
   * advance.
   */
  float scaleOffset;

  /**
   * Center of the view, set in onMeasure; it stays at 0,0 until the first measure.
   */
  int centerX, centerY;

  SweepGradient gradientGreen;
  SweepGradient gradientYellow;
  SweepGradient gradientAmber;
  SweepGradient gradientCoral;
  SweepGradient gradientRed;
  SweepGradient gradientPurple;

  Paint progressPaint;
  Paint circlePaint;
  Paint scalePaint;

  @ColorInt
  int unlitTickColor = Color.parseColor("#8fffffff");
  @ColorInt
  int litTickColor = Color.WHITE;

  RectF progressRect = new RectF(0, 0, 0, 0);
  RectF lineRect = new RectF(0, 0, 0, 0);

  /**
   * Each palette has three colors for stops 0, 0.5 and 1; the first and last match, so the sweep
   * shows no seam where 360 degrees meets 0.
   */
  int[] greenColors = {
          Color.parseColor("#60dba0"), Color.parseColor("#47d8bf"), Color
          .parseColor("#60dba0")
  };
  int[] yellowColors = {
          Color.parseColor("#ffd781"), Color.parseColor("#ffc851"), Color
          .parseColor("#ffd781")
  };
  int[] amberColors = {
          Color.parseColor("#fab037"), Color.parseColor("#ff8729"), Color
          .parseColor("#fab037")
  };
  int[] coralColors = {
          Color.parseColor("#ff8b5d"), Color.parseColor("#ff2e43"), Color
          .parseColor("#ff8b5d")
  };
  int[] redColors = {
          Color.parseColor("#ff564e"), Color.parseColor("#e91d34"), Color
          .parseColor("#ff564e")
  };
  int[] purpleColors = {
          Color.parseColor("#c090e1"), Color.parseColor("#9936dd"), Color
          .parseColor("#c090e1")
  };

  public Co2NewWindView(Context context) {
    super(context);
    readAttributes(null);
  }

  public Co2NewWindView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  public Co2NewWindView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(attrs);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public Co2NewWindView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    readAttributes(attrs);
  }

  /**
   * Chooses the palette by value: up to 1000 gives green, above 1000 up to 1500 gives coral, and
   * above 1500 gives purple. For example, 1200 gives coral.
   */
  private SweepGradient pickGradient(float co2) {
    if (co2 <= 1000) {
      return gradientGreen;

    } else if (co2 <= 1500) {
      return gradientCoral;

    } else {
      return gradientPurple;
    }
  }

  /**
   * A SweepGradient keeps the center it was built with, so this has to run again whenever centerX
   * or centerY change.
   */
  private void initGradients() {
    float[] stops = new float[]{
            0, 0.5f, 1f,
    };

    gradientGreen = new SweepGradient(centerX, centerY, greenColors, stops);
    gradientYellow = new SweepGradient(centerX, centerY, yellowColors, stops);
    gradientAmber = new SweepGradient(centerX, centerY, amberColors, stops);
    gradientCoral = new SweepGradient(centerX, centerY, coralColors, stops);
    gradientRed = new SweepGradient(centerX, centerY, redColors, stops);
    gradientPurple = new SweepGradient(centerX, centerY, purpleColors, stops);
  }

  /**
   * Draws the band, the value arc and the knob in one rotated frame. Rotating by -225 degrees
   * moves drawArc's zero angle from three o'clock to the lower left, so the arc grows clockwise
   * from there.
   */
  private void drawProgress(Canvas canvas) {
    canvas.save();
    canvas.rotate(-225, centerX, centerY);
    progressPaint.setStrokeWidth(progressWidth);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setShader(pickGradient(outerPm));
    canvas.drawArc(progressRect, 0, 360, false, progressPaint);

    // The value arc reuses the same paint and gradient with the thinner stroke; a value of 0 gives
    // an empty arc and maxCo2 gives a 270 degree arc.
    progressPaint.setStrokeWidth(lineWidth);
    canvas.drawArc(lineRect, 0, outerPm / maxCo2 * 270, false, progressPaint);

    // The knob point starts at twelve o'clock, 90 degrees before the arc's zero angle, so turning
    // by 90 plus the sweep lands it on the arc's end. With a 135 degree sweep the canvas turns 225
    // degrees further.
    canvas.rotate(90 + outerPm / maxCo2 * 270, centerX, centerY);
    progressPaint.setStrokeWidth(lineCircleWidth + 1);
    progressPaint.setStyle(Paint.Style.FILL);
    // The y position is the middle of the arc's stroke. The code draws a gradient disk, then a
    // white disk of the same radius, then a gradient dot of half the radius, which leaves a white
    // knob with a colored center.
    canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, progressPaint);
    canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth, circlePaint);

    progressPaint.setStrokeWidth(lineCircleWidth / 2);
    canvas.drawCircle(centerX, centerY - lineRadius + lineWidth / 2, lineCircleWidth / 2, progressPaint);

    // Undoes both rotations so that drawScale starts from the unrotated canvas.
    canvas.restore();
  }

  /**
   * Reads sizes and the start value from the Pm25CycloneView styleable, then builds the gradients
   * and paints. Pixel offsets truncate toward zero. Every constructor calls this before measure,
   * so the gradients built here are centered at 0,0 until onMeasure rebuilds them.
   */
  private void readAttributes(AttributeSet attrs) {
    // With null attrs, every field takes the default given here.
    final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Pm25CycloneView);
    progressRadius = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressRadius, 0);
    lineRadius = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineRadius,0);

    progressWidth = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_progressWidth, 0);
    lineCircleWidth = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineCircleWidth,0);
    lineWidth = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_lineWidth, 4);

    scaleWidth = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleWidth, 4);

    scalePadding = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scalePadding,
            4);
    scaleMaxPadding = typedArray.getDimensionPixelOffset(R.styleable.Pm25CycloneView_scaleMaxPadding,
            4);

    outerPm = typedArray.getFloat(R.styleable.Pm25CycloneView_outerPm, 0.f);
    scaleOffset = typedArray.getFloat(R.styleable.Pm25CycloneView_scaleOffset, 10);
    // The TypedArray is released once every value has been read from it.
    typedArray.recycle();

    initGradients();
    initPaints();
  }

  /**
   * Sets up three paints. progressPaint gets a new stroke width, style and shader on each draw.
   * circlePaint fills the white knob, and scalePaint draws the ticks with its color switched per
   * tick.
   */
  private void initPaints() {
    // progress
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStrokeWidth(progressWidth);
    progressPaint.setDither(true);
    progressPaint.setAntiAlias(true);
    progressPaint.setStyle(Paint.Style.STROKE);
    // circle
    circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setStrokeWidth(lineCircleWidth);
    circlePaint.setDither(true);
    circlePaint.setAntiAlias(true);
    circlePaint.setColor(Color.WHITE);
    circlePaint.setStyle(Paint.Style.FILL);
    // scale
    scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    scalePaint.setStrokeWidth(scaleWidth);
    scalePaint.setDither(true);
    scalePaint.setAntiAlias(true);
    scalePaint.setColor(Color.WHITE);
    scalePaint.setStyle(Paint.Style.STROKE);
  }


  /**
   * Draws ticks only from the start angle up to the current sweep. Each tick is a horizontal
   * segment across the band at nine o'clock, and rotating by -45 first puts it at the lower left,
   * where the arc begins.
   */
  private void drawScale(Canvas canvas) {
    canvas.save();
    canvas.rotate(-45, centerX, centerY);
    final float progress = outerPm / maxCo2 * 270;
    // one tick per scaleOffset degrees; the last tick reached is drawn highlighted
    for (float offset = 0; offset <= progress; offset += scaleOffset) {
      // Example with scaleOffset 10 and a sweep of 135: ticks sit at 0, 10, ..., 130, fourteen in
      // all, and only the tick at 130 is lit because 140 passes 135. A value of zero still draws
      // one lit tick at 0.
      if (offset + scaleOffset > progress) {
        scalePaint.setColor(litTickColor);
        canvas.drawLine(centerX - progressRadius + scaleMaxPadding, centerY,
                centerX - progressRadius + progressWidth - scaleMaxPadding, centerY, scalePaint);
      } else {
        scalePaint.setColor(unlitTickColor);
        canvas.drawLine(centerX - progressRadius + scalePadding, centerY,
                centerX - progressRadius + progressWidth - scalePadding, centerY, scalePaint);
      }
      // Rotation accumulates, so each tick lands scaleOffset degrees clockwise from the one
      // before.
      canvas.rotate(scaleOffset, centerX, centerY);
    }
    canvas.restore();
  }

  /**
   * Insets each rect by half its stroke so the stroke's outer edge lands on the radius. With
   * progressRadius 100 and progressWidth 20, the rect radius is 90 and the band covers 80 to 100.
   */
  private void updateRects() {
    int lr = lineRadius - lineWidth / 2;
    lineRect.set(centerX - lr, centerY - lr, centerX + lr, centerY + lr);

    int r = progressRadius - progressWidth / 2;
    progressRect.set(centerX - r, centerY - r, centerX + r, centerY + r);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Clears no flags and sets anti-aliasing and bitmap filtering on every paint drawn through
    // this canvas.
    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    // The rects are rebuilt on each frame because the center and radii can change after measure or
    // restore.
    updateRects();
    drawProgress(canvas);
    drawScale(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // The center is half the measured size, since a shift right by one halves the value; for
    // example, 301 gives 150.
    centerX = width >> 1;
    centerY = height >> 1;
    initGradients();
  }


  @Override
  protected void onRestoreInstanceState(Parcelable state) {

    // A state that is not a Bundle goes to the superclass unchanged. The keys read here must match
    // the ones written in onSaveInstanceState exactly.
    if (state instanceof Bundle) {
      // Restore State
      final Bundle bundle = (Bundle) state;

      progressRadius = bundle.getInt("INSTANCE_PROGRESS_RADIUS");
      progressWidth = bundle.getInt("INSTANCE_PROGRESS_WIDTH");
      lineRadius = bundle.getInt("INSTANCE_LINE_RADIUS");
      lineWidth = bundle.getInt("INSTANCE_LINE_WIDTH");
      lineCircleWidth = bundle.getInt("INSTANCE_LINE_CIRCLE_WIDTH");
      scalePadding = bundle.getInt("INSTANCE_SCALE_PADDING");
      scaleMaxPadding = bundle.getInt("INSTANCE_SCALE_MAX_PADDING");
      scaleWidth = bundle.getInt("INSTANCE_SCALE_WIDTHs");
      outerPm = bundle.getFloat("INSTANCE_OUTER_PM");
      scaleOffset = bundle.getFloat("INSTANCE_SCALE_OFFSET");
      // The superclass gets back the state it saved, not the whole Bundle.
      state = bundle.getParcelable("INSTANCE_STATE");
    }
    super.onRestoreInstanceState(state);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();

    // Neither maxCo2 nor the center is saved; onMeasure sets the center again.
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

    return bundle;
  }

  /**
   * Clamps the value into 0..maxCo2, so 6200 becomes 5000 and -3 becomes 0, then asks for a
   * redraw.
   */
  public void setCo2Val(float co2Val) {
    outerPm = co2Val;
    if (outerPm < 0) {
      outerPm = 0;
    } else if (outerPm > maxCo2) {
      outerPm = maxCo2;
    }

    invalidate();
  }
}
