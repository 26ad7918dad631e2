/*
 * A message dialog built with CustomDialog.Builder that reports the pressed button, with its
 * dialog id, to a DialogActionListener. newInstance sets the listener and fills the fields through
 * the same bundle keys that saveState writes and restoreState reads, so onCreateDialog can rebuild
 * the fields after the fragment is recreated. The listener sits in a static SoftReference shared
 * by every instance, and onCreateDialog falls back to the hosting activity when that reference
 * holds nothing usable. A button id of -1 leaves that button out.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.SoftReference;

public class ConfirmationDialogFragment extends DialogFragment {
    String message;
    int dialogId;
    /**
     * Button label resource ids; -1 leaves that button out.
     */
    int okButtonId = R.string.ok;
    int cancelButtonId = R.string.cancel;

    /**
     * Static, so each setListener call replaces the listener for every instance. A soft reference
     * can be cleared under memory pressure, which is why each use checks get() for null.
     */
    static SoftReference<DialogActionListener> listenerRef;

    /**
     * Values go straight into the fields through restoreState. The bundle is not set as fragment
     * arguments, so after recreation the fields come back only from the state saved in
     * onSaveInstanceState.
     */
    public static ConfirmationDialogFragment newInstance(final int dialogId, final DialogActionListener listener, final String message, final int okButtonId, final int cancelButtonId) {
        final ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        fragment.setListener(listener);

        final Bundle bundle = new Bundle();
        bundle.putInt("dlg_id", dialogId);
        bundle.putString("dlg_message", message);
        bundle.putInt("dlg_ok_id", okButtonId);
        bundle.putInt("dlg_cancel_id", cancelButtonId);
        fragment.restoreState(bundle);
        return fragment;
    }

    /**
     * dialogId and message are read without a presence check, giving 0 and null when their keys
     * are absent.
     */
    void restoreState(final Bundle savedInstanceState) {
        dialogId = savedInstanceState.getInt("dlg_id");
        message = savedInstanceState.getString("dlg_message");
        // Absent keys keep the defaults R.string.ok and R.string.cancel.
        if(savedInstanceState.containsKey("dlg_ok_id")) {
            okButtonId = savedInstanceState.getInt("dlg_ok_id");
        }
        if(savedInstanceState.containsKey("dlg_cancel_id")) {
            cancelButtonId = savedInstanceState.getInt("dlg_cancel_id");
        }
    }

    void saveState(final Bundle outState) {
        outState.putInt("dlg_id", dialogId);
        outState.putString("dlg_message", message);
        outState.putInt("dlg_ok_id", okButtonId);
        outState.putInt("dlg_cancel_id", cancelButtonId);
    }

    void setListener(final DialogActionListener listener) {
        listenerRef = new SoftReference<>(listener);
    }

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Falls back to the hosting activity when no listener is held, for example after a null
        // listener or a cleared reference, or when the one held is an activity destroyed since,
        // as after a rotation.
        if(listenerRef == null || listenerRef.get() == null || listenerRef.get() instanceof Activity && ((Activity)listenerRef.get()).isDestroyed()) {
            if(getActivity() instanceof DialogActionListener) {
                listenerRef = new SoftReference<>((DialogActionListener) getActivity());
            }
        }
        // Saved state overrides the current fields, so a recreated fragment shows the same
        // message, buttons and id.
        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessageText(message);
        builder.setFocusedButton(2);
        // The ok label goes in the builder's neutral slot and reports onPositive; the cancel label
        // goes in the positive slot and reports onNegative. Each click re-reads listenerRef, so it
        // reaches whichever listener is current at click time.
        if(okButtonId != -1) {
            builder.setNeutralButton(okButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPositive(dialogId);
                    }
                }
            });
        }
        if(cancelButtonId != -1) {
            builder.setPositiveButton(cancelButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onNegative(dialogId);
                    }
                }
            });
        }

        final Dialog dialog = builder.create();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
                // Back is always consumed. Without a cancel button it does nothing. With one, only
                // ACTION_DOWN reports onNegative and dismisses, so each press fires once. Other
                // keys go on to the dialog.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if(cancelButtonId != -1) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onNegative(dialogId);
                            }
                            dialog.dismiss();
                        }
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Touches outside the dialog do not cancel it, so closing goes through a button or Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the four keys alongside the superclass state, so restoreState finds them in the
        // bundle that onCreateDialog later receives.
        saveState(outState);
    }
}
