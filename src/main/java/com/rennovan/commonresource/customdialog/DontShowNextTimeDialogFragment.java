/*
 * A prompt whose custom view holds a message and an image that toggles between checked and
 * unchecked drawables when tapped. The toggle state lives in the checked field and is passed, with
 * the dialog id, to PermissionCallback when the user allows, rejects or presses Back. The fields
 * are package-private and set from outside, and nothing here saves them to instance state. A
 * button id of -1 leaves that button out.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

public class DontShowNextTimeDialogFragment extends DialogFragment {
    String message;
    /**
     * Starting state of the toggle; the image's click listener flips it, so the callbacks see the
     * choice at the moment of the click.
     */
    boolean checked;
    int positiveButtonId = R.string.ok;
    int negativeButtonId = R.string.cancel;
    PermissionCallback listener;
    int dialogId;

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Inflated with a null parent. The layout must contain R.id.checkbox and R.id.message,
        // since the findViewById results are used without null checks.
        final View contentView = inflater.inflate(R.layout.dontShowNextTimeDialog, null);
        final AppCompatImageView imageView = contentView.findViewById(R.id.checkbox);
        // Set from the field first so the image matches checked whenever the dialog is rebuilt.
        imageView.setImageResource(checked ? R.drawable.checked : R.drawable.unchecked);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                checked = !checked;
                imageView.setImageResource(checked ? R.drawable.checked : R.drawable.unchecked);
            }
        });
        final TextView textView = contentView.findViewById(R.id.message);
        textView.setText(message);

        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setCustomView(contentView);
        builder.setFocusedButton(2);
        // positiveButtonId in the neutral slot maps to onPermissionAllowed, and negativeButtonId
        // in the positive slot maps to onPermissionRejected; both receive the current checked
        // value.
        if(positiveButtonId != -1) {
            builder.setNeutralButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onPermissionAllowed(dialogId, checked);
                    }
                }
            });
        }
        if(negativeButtonId != -1) {
            builder.setPositiveButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onPermissionRejected(dialogId, checked);
                    }
                }
            });
        }

        final Dialog dialog = builder.create();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    // Only ACTION_DOWN rejects and dismisses, so one press fires once. Back is
                    // always consumed; other keys go on to the dialog.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (listener != null) {
                            listener.onPermissionRejected(dialogId, checked);
                        }
                        dialog.dismiss();
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Outside taps are ignored, so the user must answer through a button or Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
