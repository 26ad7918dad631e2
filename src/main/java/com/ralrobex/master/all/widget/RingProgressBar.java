/*
 * Custom view that draws a full faint ring and, over it, a rounded arc whose sweep is proportional
 * to progress. setProgress stores the value and invalidates, and onDraw then fits the ring into
 * the largest square that sits centred inside the padding.
 */
package com.ralrobex.master.all.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc from the top, clockwise, showing a progress of 0 to 100.
 */
public class RingProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int progress;

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The width is 3 multiplied by the display density, so it scales with screen density; both
        // paints share it and onDraw uses half of it as the oval inset.
        strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(Color.parseColor("#33888888"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#FF4081"));
    }

    /**
     * Values above 100 are drawn as 100.
     */
    public void setProgress(int progress) {
        // Only the upper end is capped, and the stored value feeds the arc sweep directly.
        this.progress = Math.min(progress, 100);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Side of the largest square inside the padding; for example, a 200×100 view with no
        // padding gives 100, placed at left 50 and top 0 by the next two lines.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float inset = strokeWidth / 2f;
        // Inset by half the stroke because a stroke is centred on the oval's edge, so without it
        // half the ring would be cut off at the view bounds.
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, ringPaint);
        // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint);
    }
}
