/*
 * Shows a permission-style prompt with the app's name, an icon, a message and an animated image,
 * built on CustomDialog with a custom view. Allow sits on the builder's neutral button, which is
 * styled as focused, and deny sits on its positive button. Allow reports onPositive, while deny or
 * the back key report onNegative, each with dialogId. The listener is the hosting activity when it
 * implements DialogActionListener, held through a SoftReference. The dialog id, message, app name
 * and icon survive recreation through the saved-state bundle.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.commonresource.R;

import java.lang.ref.SoftReference;

public class SimplePermissionDialogFragment extends DialogFragment {

    /**
     * Passed back to the listener so the host can tell which prompt was answered.
     */
    protected int dialogId;
    /**
     * Setting either button resource to -1 leaves that button out of the dialog.
     */
    protected int positiveButtonRes = R.string.allow;
    protected int negativeButtonRes = R.string.deny;
    String message;
    String appName;
    int iconId ;
    /**
     * A soft reference, so callbacks are skipped once the referent has been cleared.
     */
    SoftReference<DialogActionListener> listenerRef;
    DialogView dialogView;

    /**
     * These keys must match the ones written in saveState.
     */
    void restoreState(Bundle savedInstanceState) {
        dialogId = savedInstanceState.getInt("dlg_id");
        message = savedInstanceState.getString("dlg_text");
        appName = savedInstanceState.getString("dlg_app_name");
        iconId = savedInstanceState.getInt("dlg_icon_id");
    }
    void saveState(Bundle outState) {
        outState.putInt("dlg_id", dialogId);
        outState.putString("dlg_text", message);
        outState.putString("dlg_app_name", appName);
        outState.putInt("dlg_icon_id", iconId);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keeps a listener that is already set and still reachable; otherwise uses the activity
        // when it implements the interface.
        if (listenerRef == null || listenerRef.get() == null) {
            if (getActivity() instanceof DialogActionListener) {
                listenerRef = new SoftReference<>((DialogActionListener)  getActivity());
            }
        }
        // Runs before DialogView is built, so the restored text, name and icon reach the view.
        if (savedInstanceState!=null)
            restoreState(savedInstanceState);

        dialogView = new DialogView(getContext(), message, appName, iconId);
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setCustomView(dialogView.getView());
        // Index 2 is the neutral button, which holds allow below.
        builder.setFocusedButton(2);
        if (positiveButtonRes != -1) {
            // Allow is placed on the neutral button, which always dismisses after this listener
            // runs.
            builder.setNeutralButton(positiveButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogActionListener callback = listenerRef != null ? listenerRef.get() : null;
                    if (callback != null) {
                        callback.onPositive(dialogId);
                    }
                    // Stops the icon animation loop; the null check covers a view that has already
                    // been released.
                    if (dialogView!=null) {
                        dialogView.release();
                        dialogView = null;
                    }
                }
            });
        }

        if (negativeButtonRes != -1) {
            // Deny is placed on the builder's positive button, which dismisses because autoDismiss
            // stays true.
            builder.setPositiveButton(negativeButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogActionListener callback = listenerRef != null ? listenerRef.get() : null;
                    if (callback != null) {
                        callback.onNegative(dialogId);
                    }
                    if (dialogView!=null) {
                        dialogView.release();
                        dialogView = null;
                    }
                }
            });
        }


        Dialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back counts as deny. Other keys go on to the dialog, so focus can move and the
                // focused button can be pressed. It only closes through its buttons or back.
                if (keyCode == KeyEvent.KEYCODE_BACK) { // KEYCODE_BACK == 4
                    DialogActionListener callback = listenerRef != null ? listenerRef.get() : null;
                    if (callback != null) {
                        callback.onNegative(dialogId);
                    }
                    if (dialogView!=null) {
                        dialogView.release();
                        dialogView = null;
                    }
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the four prompt fields after the base class has written its state.
        saveState(outState);
    }


    /**
     * Owns the inflated prompt view and loops the icon animation. Each run that ends posts
     * pulseRunnable one second later, which starts the animation again, until release is called.
     */
    class DialogView {

        View rootView;
        AppCompatImageView iconImage;
        AnimatedVectorDrawableCompat animation;
        /**
         * Restarts the animation only if it has not been released.
         */
        Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                AnimatedVectorDrawableCompat localAnim = animation;
                if (localAnim!=null) {
                    localAnim.start();
                }
            }
        };
        public DialogView(Context context, String message, String appName, int appIcon) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rootView = inflater.inflate(R.layout.permission_request_dialog, null);
            TextView textView = rootView.findViewById(R.id.txt_message);
            textView.setText(message);
            TextView textTitle = rootView.findViewById(R.id.title);
            textTitle.setText(appName);
            iconImage = rootView.findViewById(R.id.applogo);
            AppCompatImageView appLogo = rootView.findViewById(R.id.app_icon);
            appLogo.setImageResource(appIcon);
            animation  = AnimatedVectorDrawableCompat.create( context, R.drawable.ic_animated_vector_drawable);
            iconImage.setImageDrawable(animation);
            animation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // release sets iconImage to null, so no further restart is posted after that.
                    if (iconImage!=null) {
                        iconImage.postDelayed(pulseRunnable, 1000);
                    }
                }
            });
            animation.start();
        }

        public View getView() {
            return rootView;
        }

        /**
         * Cancels any pending restart, then stops the animation and drops its callbacks if it is
         * still running.
         */
        public void release() {
            if (iconImage!=null) {
                iconImage.removeCallbacks(pulseRunnable);
                iconImage = null;
            }
            if (animation!=null && animation.isRunning()) {
                animation.clearAnimationCallbacks();
                animation.stop();
                animation = null;
            }
        }

    }

}
