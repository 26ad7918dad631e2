/*
 * Custom view drawing a circular liquid gauge. onMeasure asks for a 120 dp square by default;
 * onDraw paints a faint disc, clips to the circle, fills two phase-shifted sine waves below a
 * water line derived from the level, and then writes the level as text. The setters only store a
 * value and invalidate, so each change is read on the next draw. One Paint and two Paths are
 * reused across draws, so every drawing step sets the colour and style it needs before drawing.
 */
package com.ralrobex.master.all.ypwaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled up to a level of 0 to 100 by two sine waves, a back and a front one, with the
 * level written as "N%" in the middle. The waves shift as the level changes.
 */
public class YPWaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circlePath = new Path();
    private final Path wavePath = new Path();
    private final float density;
    private int frontColor = Color.parseColor("#2196F3");
    private int backColor = Color.parseColor("#902196F3");
    private int textColor = Color.WHITE;
    private int level;

    public YPWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YPWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    /**
     * Colour of the text.
     */
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /**
     * Colour of the front wave.
     */
    public void setFrontWaveColor(int color) {
        frontColor = color;
        invalidate();
    }

    /**
     * Colour of the back wave.
     */
    public void setBackWaveColor(int color) {
        backColor = color;
        invalidate();
    }

    /**
     * Level from 0 to 100.
     */
    public void setProgress(int level) {
        // Clamped on both sides, so 150 becomes 100 and -5 becomes 0.
        this.level = Math.max(0, Math.min(level, 100));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (120 * density);
        // resolveSize keeps 120 dp when the parent leaves the size free, takes an exact size as
        // given, and shrinks to an AT_MOST limit when that limit is smaller.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Example: radius 120 gives amplitude 10, and level 50 then puts waterY at cy + 130 - 260
        // × 0.5 = cy.
        float amplitude = radius / 12f;
        // The troughs start below the circle at 0 and the crests end above it at 100.
        float waterY = cy + radius + amplitude - 2f * (radius + amplitude) * level / 100f;
        // The phase turns a full 2π every 25 levels, so the wave shapes repeat at levels 0, 25, 50
        // and so on.
        double phase = level * Math.PI / 25.0;

        // A faint circle of the back colour shows the empty part.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backColor);
        // setAlpha after setColor replaces the colour's alpha with a quarter of it, for example
        // 200 becomes 50. drawWave's own setColor later restores the full alpha of its colour.
        paint.setAlpha(Color.alpha(backColor) / 4);
        canvas.drawCircle(cx, cy, radius, paint);

        canvas.save();
        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The wave fills are rectangles from the circle's left to its right and down to its
        // bottom, so the clip trims them to the circle. The save/restore pair removes the clip
        // before the text is drawn.
        canvas.clipPath(circlePath);
        // The back wave is drawn first so the front wave paints over it, and its extra
        // quarter-turn offset keeps the two crests apart.
        drawWave(canvas, cx - radius, cx + radius, cy + radius, waterY, amplitude, phase + Math.PI / 2, backColor);
        drawWave(canvas, cx - radius, cx + radius, cy + radius, waterY, amplitude, phase, frontColor);
        canvas.restore();

        paint.setColor(textColor);
        paint.setTextSize(radius / 2.5f);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // far enough to centre the glyphs vertically on cy.
        canvas.drawText(level + "%", cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }

    /**
     * Builds a closed shape that starts at the bottom-left corner, follows one full sine period
     * across the width, then drops to the bottom-right corner. It fills that shape in the given
     * colour using the shared paint's current fill style.
     */
    private void drawWave(Canvas canvas, float left, float right, float bottom, float waterY,
                          float amplitude, double phase, int color) {
        wavePath.reset();
        wavePath.moveTo(left, bottom);
        float width = right - left;
        // Samples every 2 px; because of the float steps, the last sample may fall short of right.
        for (float x = left; x <= right; x += 2f) {
            wavePath.lineTo(x, waterY + amplitude * (float) Math.sin(2 * Math.PI * (x - left) / width + phase));
        }
        // Ends the curve exactly at right; sin(2π + phase) equals the value at left, so the period
        // finishes at the height where it began.
        wavePath.lineTo(right, waterY + amplitude * (float) Math.sin(2 * Math.PI + phase));
        wavePath.lineTo(right, bottom);
        wavePath.close();
        paint.setColor(color);
        canvas.drawPath(wavePath, paint);
    }
}
