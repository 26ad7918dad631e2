/*
 * Builds a standalone slider view from the slider_dialog layout. It wires an ImageSliderAdapter
 * over the given items with the selection listener, manual paging only, a zoom-out transition and
 * the given start page. Callers take the finished view from getRootView.
 */
package com.ralrobex.master.all.imageslider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrobex.master.all.R;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.List;

public class SliderPage {
    private View rootView;
    SliderView slider;

    public SliderPage(Context context, ImageSliderAdapter.SelectionListener listener, List<ImageSliderAdapter.ImageItem> items, int startPosition) {
        // Inflated with no parent, so the root's layout parameters are left to whatever later adds
        // the view.
        rootView = LayoutInflater.from(context).inflate(R.layout.slider_dialog,null);
        slider = rootView.findViewById(R.id.imageSlider);
        slider.getPagerIndicator().setClickable(false);

        ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(context,items);
        imageSliderAdapter.setSelectionListener(listener);
        slider.setSliderAdapter(imageSliderAdapter);
        slider.setAutoCycle(false);
        slider.setCurrentPagePosition(startPosition);
        slider.setSliderTransformAnimation(SliderAnimations.ZOOMOUTTRANSFORMATION);
    }
    /**
     * Static factory that takes the listener first and calls the constructor.
     */
    public static SliderPage create(ImageSliderAdapter.SelectionListener listener, Context context, List<ImageSliderAdapter.ImageItem> items , int startPosition) {
        return new SliderPage(context,listener,items,startPosition);
    }

    public View getRootView() {
        return rootView;
    }
}
