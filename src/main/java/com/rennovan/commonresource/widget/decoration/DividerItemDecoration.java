/*
 * RecyclerView decoration that reserves space per adapter position in getItemOffsets and paints
 * drawables into that space in onDraw. Position 0 gets a header before it, the last position gets
 * the footer after it, and every other position gets the divider after it. The space along the
 * list axis is the drawable's intrinsic height for vertical lists and its intrinsic width
 * otherwise, and a null drawable takes no space. Both passes skip views that have no adapter
 * position, and the bounds Rect is reused for every child.
 */
package com.rennovan.commonresource.widget.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider between the items of a list, and optionally a header drawable above the first
 * item and a footer drawable after the last one. Orientation 1 is vertical, 0 horizontal.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation other than 1 is treated as horizontal.
     */
    private static final int VERTICAL = 1;

    private final int orientation;
    private final Rect bounds = new Rect();
    private Drawable divider;
    private Drawable header;
    private Drawable footer;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // The theme's list divider until setDrawable is called.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // This is null when the theme does not define the attribute, and size() then returns 0 for
        // it.
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setDrawable(Drawable drawable) {
        // None of the setters asks the list to re-lay out or redraw; that is left to the caller.
        divider = drawable;
    }

    public void setHeaderDrawable(Drawable drawable) {
        header = drawable;
    }

    public void setFooterDrawable(Drawable drawable) {
        footer = drawable;
    }

    private int size(Drawable drawable) {
        if (drawable == null) {
            return 0;
        }
        return orientation == VERTICAL ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // Views without an adapter position get no extra space.
            outRect.set(0, 0, 0, 0);
            return;
        }
        int before = position == 0 ? size(header) : 0;
        // Example for a vertical list of three items with a header of 4, a divider of 1 and a
        // footer of 8: position 0 gets top 4 and bottom 1, position 1 gets bottom 1, and position
        // 2 gets bottom 8. The last item receives the footer instead of the divider, never both.
        int after = position == state.getItemCount() - 1 ? size(footer) : size(divider);
        if (orientation == VERTICAL) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null) {
            return;
        }
        canvas.save();
        int start;
        int end;
        if (orientation == VERTICAL) {
            // With clipToPadding, dividers span only the inner width and drawing is clipped to the
            // padded area; without it, they run edge to edge.
            start = parent.getClipToPadding() ? parent.getPaddingLeft() : 0;
            end = parent.getWidth() - (parent.getClipToPadding() ? parent.getPaddingRight() : 0);
            if (parent.getClipToPadding()) {
                canvas.clipRect(start, parent.getPaddingTop(), end, parent.getHeight() - parent.getPaddingBottom());
            }
        } else {
            start = parent.getClipToPadding() ? parent.getPaddingTop() : 0;
            end = parent.getHeight() - (parent.getClipToPadding() ? parent.getPaddingBottom() : 0);
            if (parent.getClipToPadding()) {
                canvas.clipRect(parent.getPaddingLeft(), start, parent.getWidth() - parent.getPaddingRight(), end);
            }
        }
        // Uses the state's item count, the same count getItemOffsets uses, so both passes agree on
        // which position is last.
        int last = state.getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // The decorated bounds include the offsets set in getItemOffsets, so the header fits
            // the leading edge of this rect and the trailing drawable fits its trailing edge.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            Drawable after = position == last ? footer : divider;
            if (orientation == VERTICAL) {
                // Adding the translation makes the drawables move with their items during
                // animations.
                int top = bounds.top + Math.round(child.getTranslationY());
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                if (position == 0 && header != null) {
                    header.setBounds(start, top, end, top + size(header));
                    header.draw(canvas);
                }
                if (after != null) {
                    after.setBounds(start, bottom - size(after), end, bottom);
                    after.draw(canvas);
                }
            } else {
                int left = bounds.left + Math.round(child.getTranslationX());
                int right = bounds.right + Math.round(child.getTranslationX());
                if (position == 0 && header != null) {
                    header.setBounds(left, start, left + size(header), end);
                    header.draw(canvas);
                }
                if (after != null) {
                    after.setBounds(right - size(after), start, right, end);
                    after.draw(canvas);
                }
            }
        }
        // Restoring undoes the clip so it does not affect drawing that happens after this
        // decoration.
        canvas.restore();
    }
}
