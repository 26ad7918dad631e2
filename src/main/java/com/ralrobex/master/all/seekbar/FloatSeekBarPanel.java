/*
 * Builds a stand-alone panel with a hint and a bubble seek bar for the blurry images threshold,
 * ranging from 1 to 10 with float values. The constructor inflates the layout, configures the bar,
 * seeds it with the passed threshold and installs a listener. That listener writes user changes to
 * AppPrefs both while dragging and on release. Callers obtain the panel through create and place
 * the result of getView themselves.
 */
package com.ralrobex.master.all.seekbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.rennovan.commonresource.seekbar.BubbleConfigBuilder;
import com.rennovan.commonresource.seekbar.BubbleSeekBar;

import java.lang.ref.SoftReference;

public class FloatSeekBarPanel {

    /**
     * Held through a soft reference so the panel does not keep the context reachable on its own.
     * The listener skips saving once the reference has been cleared.
     */
    SoftReference<Context> contextRef;

    View rootView;

    BubbleSeekBar seekBar;

    FloatSeekBarPanel(Context context, float threshold) {
        contextRef = new SoftReference<>(context);

        // Inflated with no parent, so the root stays unattached until the caller adds the result
        // of getView.
        rootView = LayoutInflater.from(context).inflate(R.layout.seekbar_panel, null);

        TextView hint = rootView.findViewById(R.id.seekbar_hint);

        seekBar = rootView.findViewById(R.id.seek_bar);

        hint.setText(R.string.hint_blurry_images_threshold);

        BubbleConfigBuilder bubbleParams = seekBar.getConfigBuilder();

        bubbleParams.min(1f);
        bubbleParams.max(10f);
        bubbleParams.floatType();
        bubbleParams.showProgressInFloat();

        // build applies the range and float settings before the initial progress is set below.
        bubbleParams.build();

        seekBar.setProgress(threshold);

        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only changes flagged as coming from the user are saved; others return early.
                if (!fromUser) {
                    return;
                }

                Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                AppPrefs.setBlurImagesThreshold(context, progressFloat);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                AppPrefs.setBlurImagesThreshold(context, progressFloat);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    public static FloatSeekBarPanel create(Context context, float threshold) {
        return new FloatSeekBarPanel(context, threshold);
    }

    public View getView() {
        return rootView;
    }
}
