/*
 * Shows a caller-built view with up to two buttons and reports the choice, with its dialog id, to
 * a DialogActionListener. Each way of closing it (the two buttons and Back) also releases the
 * optional Releasable resource and then drops it. Nothing is saved to instance state, and the
 * no-argument constructor leaves the view and listener null with the default ok and cancel labels.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Callback the dialog runs when a button or Back closes it.
     */
    public interface Releasable {
        void release();
    }
    int positiveButtonId = R.string.ok;
    int negativeButtonId = R.string.cancel;
    View contentView;
    DialogActionListener listener;
    int dialogId;
    /**
     * Set to null after release, so release runs at most once, even when Back delivers both its
     * down and up events.
     */
    Releasable resource;

    public CustomDialogFragment() {}

    public CustomDialogFragment(final int dialogId, final DialogActionListener listener, final View contentView, final int positiveButtonId, final int negativeButtonId) {
        this.contentView = contentView;
        this.listener = listener;
        this.dialogId = dialogId;
        this.positiveButtonId = positiveButtonId;
        this.negativeButtonId = negativeButtonId;
    }

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setCustomView(contentView);
        builder.setFocusedButton(2);
        // positiveButtonId goes in the builder's neutral slot and reports onPositive;
        // negativeButtonId goes in the positive slot and reports onNegative. -1 leaves that button
        // out.
        if(positiveButtonId != -1) {
            builder.setNeutralButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onPositive(dialogId);
                    }
                    if(resource != null) {
                        resource.release();
                        resource = null;
                    }
                }
            });
        }
        if(negativeButtonId != -1) {
            builder.setPositiveButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onNegative(dialogId);
                    }
                    if(resource != null) {
                        resource.release();
                        resource = null;
                    }
                }
            });
        }

        final Dialog dialog = builder.create();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
                // Back is always consumed, and on any key action it reports onNegative, releases
                // and dismisses. Other keys go on to the dialog.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onNegative(dialogId);
                    }
                    if(resource != null) {
                        resource.release();
                        resource = null;
                    }
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Outside taps do not close the dialog, so the listener call and the release are not
        // skipped by one.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
