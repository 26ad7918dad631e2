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

/**
 * Builds a stand-alone panel with a hint and a bubble seek bar for the big files threshold,
 * ranging from 10 to 512 in whole numbers. The constructor inflates the layout, configures the
 * bar, seeds it with the passed int threshold and installs a listener. That listener stores the
 * user's value in AppPrefs while dragging and again on release. Callers get the panel through
 * create and attach the result of getView themselves.
 */
public class IntSeekBarPanel {

    /**
     * A soft reference, so the panel alone does not keep the context alive. Saves are skipped once
     * the reference returns null.
     */
    SoftReference<Context> contextRef;

    View rootView;

    BubbleSeekBar seekBar;

    IntSeekBarPanel(Context context, int threshold) {
        contextRef = new SoftReference<>(context);

        // No parent is given, so the caller must attach the returned root view.
        rootView = LayoutInflater.from(context).inflate(R.layout.seekbar_panel, null);

        TextView hint = rootView.findViewById(R.id.seekbar_hint);

        seekBar = rootView.findViewById(R.id.seek_bar);

        hint.setText(R.string.hint_big_files_threshold);

        BubbleConfigBuilder bubbleParams = seekBar.getConfigBuilder();

        bubbleParams.min(10f);
        bubbleParams.max(512f);

        // No float type is set, so the bar works in whole numbers between 10 and 512.
        bubbleParams.build();

        seekBar.setProgress(threshold);

        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Callbacks not flagged as user input are ignored, so only user changes are saved.
                if (!fromUser) {
                    return;
                }

                Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                // Stores the integer progress rather than progressFloat, matching the whole-number
                // range.
                AppPrefs.setBigFilesThreshold(context, progress);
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

                AppPrefs.setBigFilesThreshold(context, progress);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    public static IntSeekBarPanel create(Context context, int threshold) {
        return new IntSeekBarPanel(context, threshold);
    }

    public View getView() {
        return rootView;
    }
}
