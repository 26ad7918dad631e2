// Small working replacement for the autoimageslider library's SliderView
// (com.smarteist.autoimageslider), written for this project.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A pager over the pages of a SliderViewAdapter, with a "position/count" indicator at the
 * bottom and optional auto cycling.
 */
public class SliderView extends FrameLayout {
    private static final long CYCLE_DELAY_MILLIS = 2500;

    private final ViewPager pager;
    private final TextView indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 0) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            }
            handler.postDelayed(this, CYCLE_DELAY_MILLIS);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        indicator.setBackgroundColor(0x80000000);
        indicator.setPadding(16, 4, 16, 4);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setSliderAdapter(final SliderViewAdapter<?> adapter) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = adapter.createPage(container, position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        updateIndicator();
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        pager.setPageTransformer(false, animation.transformer);
    }

    /** The page indicator. */
    public View getPagerIndicator() {
        // Here the indicator is a TextView reading "current/count", unlike the library, whose
        // indicator is a dot-style page indicator view.
        return indicator;
    }

    /** Turns auto cycling through the pages on or off. */
    public void setAutoCycle(boolean autoCycle) {
        handler.removeCallbacks(cycle);
        if (autoCycle) {
            handler.postDelayed(cycle, CYCLE_DELAY_MILLIS);
        }
    }

    /** Shows the page at position. */
    public void setCurrentPagePosition(int position) {
        pager.setCurrentItem(position, false);
        updateIndicator();
    }

    private void updateIndicator() {
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        indicator.setText(count == 0 ? "" : (pager.getCurrentItem() + 1) + "/" + count);
    }
}
