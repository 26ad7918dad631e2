/*
 * Draws a scan effect: a circle filled with a sweep gradient that rotates continuously, beneath
 * three concentric rings. The constructors read colors from XML attributes, build the paints and
 * start an endless five-second rotation animator whose updates call postInvalidate. Each onDraw
 * recomputes the center, radius and shader from the current size, then rotates only the filled
 * circle to the animator's current angle.
 */
package com.rennovan.commonresource.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.rennovan.commonresource.R;

public class CircleScanView extends View {

    private Paint strokePaint;
    private Paint fillPaint;
    private Matrix rotateMatrix;
    ValueAnimator rotateAnimator;
    private int strokeColor = Color.parseColor("#ffffff");
    private int scanColor = Color.parseColor("#90ff0000");
    private int gradientEndColor = Color.parseColor("#20ff0000");
    private int strokeWidth = 2;
    private int centerX;
    private int centerY;
    private int radius;
    Shader sweepShader;
    /**
     * Built from the default colors when the fields are initialized; initAttributes overwrites the
     * entries when attributes are given.
     */
    final int[] gradientColors = {scanColor, gradientEndColor};
    /**
     * The gradient runs from the first color at the start of the sweep to the second at its end.
     */
    final float[] gradientPositions = {0, 1};

    public CircleScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, context);
    }

    public CircleScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, context);
    }

    private int dpToPx(Context context, float dp) {
        // Rounds to nearest: 2 dp at density 2.75 is 5.5, plus 0.5 gives 6.0, truncated to 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void updateCenter() {
        // Local drawing coordinates, so a translation does not move the center. A 200x100 view has
        // its center at (100, 50) and a radius of 50.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        radius = (getWidth() > getHeight() ? getHeight() : getWidth()) / 2;
        // Rebuilt on every call because its center depends on the view's current size.
        sweepShader = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
    }

    private void initAttributes(AttributeSet attrs, Context context) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleScanView);
            strokeColor = a.getColor(R.styleable.CircleScanView_strokeColor, strokeColor);
            scanColor = a.getColor(R.styleable.CircleScanView_scanColor, scanColor);
            gradientEndColor = a.getColor(R.styleable.CircleScanView_gradientEndColor, gradientEndColor);
            a.recycle();
            // The sweep gradient follows the configured colors
            gradientColors[0] = scanColor;
            gradientColors[1] = gradientEndColor;
        }
        // Replaces the field default of 2 px with 2 dp converted to pixels, whether or not
        // attributes were given.
        strokeWidth = dpToPx(context, 2);
        // The paints read strokeColor, scanColor and strokeWidth, so they are built only after
        // those are set.
        initPaints();
        rotateMatrix = new Matrix();
        rotateAnimator = ValueAnimator.ofFloat(0, 360);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setDuration(5000);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame only requests a redraw; onDraw reads the current angle from
                // the animator itself.
                CircleScanView.this.postInvalidate();
            }
        });
        rotateAnimator.start();
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint();
        fillPaint.setColor(scanColor);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateCenter();
        fillPaint.setShader(sweepShader);
        rotateMatrix.reset();
        // Rotates by the animated angle, 0 to 360, around the center; the save/restore pair limits
        // the rotation to the filled circle, so the rings stay still.
        rotateMatrix.postRotate((float) rotateAnimator.getAnimatedValue(), centerX, centerY);
        canvas.save();
        canvas.concat(rotateMatrix);
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.restore();
        // Rings sit at one third, two thirds and the full radius, each pulled in by the stroke
        // width; with radius 150 and stroke 6 they are 44, 94 and 144.
        canvas.drawCircle(centerX, centerY, radius/3-strokeWidth, strokePaint);
        canvas.drawCircle(centerX, centerY, radius*2/3-strokeWidth, strokePaint);
        canvas.drawCircle(centerX, centerY, radius-strokeWidth, strokePaint);
    }

}
