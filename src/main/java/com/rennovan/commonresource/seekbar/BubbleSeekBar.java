/*
 * Custom horizontal slider whose value is a float kept between min and max and snapped by round()
 * to whole numbers or tenths. Touches map the x position along the track to a value in seekTo,
 * which notifies the listener only when the value changes. Lifting or cancelling a touch reports
 * the final value twice: first action-up, then finally. Settings go out through getConfigBuilder
 * and come back through applyParams, which re-snaps the current progress and re-measures the view.
 */
package com.rennovan.commonresource.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Horizontal seek bar between a float min and max: a track, the filled part up to the thumb, the
 * thumb and the current value drawn above it. Configured through getConfigBuilder(), which returns
 * a builder holding the current settings.
 */
public class BubbleSeekBar extends View {

    /**
     * The progress changed; the finger was lifted; finally, after the lift.
     */
    public interface OnProgressChangedListener {
        /**
         * progress is the snapped float rounded to an int, and progressFloat is the snapped float
         * itself.
         */
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * A single paint serves the track, the fill, the thumb and the text, so onDraw sets its colour
     * and stroke before each use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f;
    private float max = 100f;
    private float progress = 0f;
    private boolean floatType;
    private boolean showProgressInFloat;
    private boolean showThumbText = true;
    private int trackColor = Color.parseColor("#D6D6D6");
    private int progressColor = Color.parseColor("#FF4081");
    private int thumbColor = Color.parseColor("#FF4081");
    private int trackHeight = DeviceUtils.dpToPx(2);
    private float thumbRadius = DeviceUtils.dpToPx(8);
    /**
     * Inset of the track at both ends, added on top of the view's own padding.
     */
    private float padding = DeviceUtils.dpToPx(16);
    private int textSize = DeviceUtils.spToPx(14);
    /**
     * True from touch down until up or cancel; while it is set, onDraw draws the thumb 1.5 times
     * larger.
     */
    private boolean dragging;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    /**
     * Returns a builder filled with the current settings; its build() applies it.
     */
    public BubbleConfigBuilder getConfigBuilder() {
        // Copies every current value, so calling build() on an unchanged builder rebuilds the same
        // bar.
        BubbleConfigBuilder params = new BubbleConfigBuilder(this);
        params.min = min;
        params.max = max;
        params.floatType = floatType;
        params.showProgressInFloat = showProgressInFloat;
        params.showThumbText = showThumbText;
        params.trackColor = trackColor;
        params.progressColor = progressColor;
        params.thumbColor = thumbColor;
        params.trackHeight = trackHeight;
        params.thumbRadius = thumbRadius;
        params.padding = padding;
        return params;
    }

    /**
     * Accepts any BubbleParams, but only a BubbleConfigBuilder carries the range and float
     * switches; a plain BubbleParams leaves those as they were.
     */
    void applyParams(BubbleParams params) {
        if (params instanceof BubbleConfigBuilder) {
            BubbleConfigBuilder range = (BubbleConfigBuilder) params;
            min = range.min;
            // A max below min is raised to min; for example, min 10 and max 5 give the
            // single-value range 10..10.
            max = Math.max(range.max, range.min);
            floatType = range.floatType;
            showProgressInFloat = range.showProgressInFloat;
        }
        showThumbText = params.showThumbText;
        trackColor = params.trackColor;
        progressColor = params.progressColor;
        thumbColor = params.thumbColor;
        trackHeight = params.trackHeight;
        thumbRadius = params.thumbRadius;
        padding = params.padding;
        // Re-snaps the kept progress to the new range and step. requestLayout is needed because
        // the thumb radius and the text flag change the measured height.
        progress = round(progress);
        requestLayout();
        invalidate();
    }

    /**
     * Sets the progress, kept between min and max, and tells the listener with fromUser false.
     */
    public void setProgress(float value) {
        // Unlike seekTo, setProgress notifies the listener even when the value did not change.
        progress = round(value);
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), progress, false);
        }
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private float round(float value) {
        // Clamps first, then snaps: with floatType, 3.14 becomes 3.1 because 31.4 rounds to 31;
        // without it, 3.6 becomes 4.
        value = Math.max(min, Math.min(max, value));
        return floatType ? Math.round(value * 10f) / 10f : Math.round(value);
    }

    private int getProgress() {
        // Math.round rounds halves up, so a progress of 2.5 reports 3.
        return Math.round(progress);
    }

    private float trackStart() {
        return getPaddingLeft() + padding;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - padding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Twice the radius times 1.5 fits the enlarged thumb; a radius of 8 px reserves 24 px. The
        // text size and a 4 dp gap are added on top when text is shown.
        int height = (int) (thumbRadius * 2f * 1.5f) + getPaddingTop() + getPaddingBottom();
        if (showThumbText) {
            height += textSize + DeviceUtils.dpToPx(4);
        }
        // The width follows the parent's spec; the height is the wanted size unless the parent
        // constrains it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = trackStart();
        float end = trackEnd();
        // The thumb centre sits 1.5 radii above the bottom padding, so the enlarged thumb reaches
        // that padding but stays inside it.
        float centerY = getHeight() - getPaddingBottom() - thumbRadius * 1.5f;
        // Linear mapping: with a track from 40 to 440, a range of 0 to 100 and progress 25, thumbX
        // is 140. The max > min test avoids a division by zero on a single-value range.
        float thumbX = max > min ? start + (end - start) * (progress - min) / (max - min) : start;

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(trackColor);
        paint.setStrokeWidth(trackHeight);
        canvas.drawLine(start, centerY, end, centerY, paint);
        paint.setColor(progressColor);
        // The filled part is stroked slightly wider than the track so it fully covers the track
        // beneath it.
        paint.setStrokeWidth(trackHeight + DeviceUtils.dpToPx(1));
        canvas.drawLine(start, centerY, thumbX, centerY, paint);

        paint.setColor(thumbColor);
        canvas.drawCircle(thumbX, centerY, dragging ? thumbRadius * 1.5f : thumbRadius, paint);

        if (showThumbText) {
            // The default locale decides the decimal separator, so some locales show a comma.
            String text = showProgressInFloat ? String.format(Locale.getDefault(), "%.1f", progress)
                    : String.valueOf(getProgress());
            // Places the text baseline just above the top of the enlarged thumb.
            canvas.drawText(text, thumbX, centerY - thumbRadius * 1.5f - DeviceUtils.dpToPx(4), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false, so the touch is not consumed and can go to other
            // views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture once the drag has
                    // begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                seekTo(event.getX());
                // Returning true on down is what keeps the later move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            // Cancel is reported exactly like up, also with fromUser true.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    // Always in this order, action-up then finally, and both calls carry the same
                    // values.
                    listener.getProgressOnActionUp(this, getProgress(), progress, true);
                    listener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void seekTo(float x) {
        float start = trackStart();
        float end = trackEnd();
        // An x beyond either end gives a fraction outside 0..1, which round clamps; for example, x
        // 20 on a track from 40 to 440 gives -0.05 and resolves to min.
        float fraction = end > start ? (x - start) / (end - start) : 0f;
        float value = round(min + (max - min) * fraction);
        // Notifies only when snapping lands on a new value, so moves within one step send nothing.
        boolean changed = value != progress;
        progress = value;
        if (changed && listener != null) {
            listener.onProgressChanged(this, getProgress(), progress, true);
        }
        invalidate();
    }
}
