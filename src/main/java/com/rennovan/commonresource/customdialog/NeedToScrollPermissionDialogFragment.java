/*
 * Shows a dialog that plays a looping hint: a small list of three rows scrolls up by one row, the
 * middle row (the app's own name and icon) pulses and is marked selected, then the list is hidden
 * behind a label while a finger animation plays, and the cycle starts again. The fragment holds
 * the dialog id, message, app name and icon id, and builds a ScrollHint in onCreateDialog whose
 * constructor starts the loop at once. Both buttons and the Back key report to the
 * DialogActionListener with the dialog id and then release the ScrollHint, which stops the loop.
 */
package com.rennovan.commonresource.customdialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class NeedToScrollPermissionDialogFragment extends DialogFragment {
    ScrollHint scrollHint;
    /**
     * Held softly, so the garbage collector may clear it; every use checks get() for null before
     * calling the listener.
     */
    SoftReference<DialogActionListener> callbackRef;
    protected int dialogId;
    String text;
    String appName;
    int iconId;
    /**
     * Either button resource may be set to -1 to leave that button out of the dialog.
     */
    protected int positiveButtonRes = R.string.settings;
    protected int negativeButtonRes = R.string.cancel;

    /**
     * Values go straight into the fields through restoreArguments instead of setArguments. The
     * callback is never saved, so after the fragment is re-created the listener falls back to the
     * host activity in onCreateDialog.
     */
    public static NeedToScrollPermissionDialogFragment newInstance(int dialogId, String text, String appName, int imgId, DialogActionListener callback) {
        NeedToScrollPermissionDialogFragment fragment = new NeedToScrollPermissionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("dlg_id", dialogId);
        bundle.putString("dlg_text", text);
        bundle.putString("dlg_app_name", appName);
        bundle.putInt("dlg_icon_id", imgId);
        fragment.restoreArguments(bundle);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * Reads the same four keys that saveArguments writes; a missing key leaves 0 for the ids and
     * null for the strings.
     */
    void restoreArguments(Bundle savedInstanceState) {
        dialogId = savedInstanceState.getInt("dlg_id");
        text = savedInstanceState.getString("dlg_text");
        appName = savedInstanceState.getString("dlg_app_name");
        iconId = savedInstanceState.getInt("dlg_icon_id");
    }

    void saveArguments(Bundle saveBundle) {
        saveBundle.putInt("dlg_id", dialogId);
        saveBundle.putString("dlg_text", text);
        saveBundle.putString("dlg_app_name", appName);
        saveBundle.putInt("dlg_icon_id", iconId);
    }

    void setCallback(DialogActionListener callback) {
        callbackRef = new SoftReference<>(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Covers re-creation, where the soft reference is gone or was never set; the host activity
        // is used only if it implements DialogActionListener.
        if ((callbackRef == null || callbackRef.get() == null) && getActivity() instanceof DialogActionListener) {
            callbackRef = new SoftReference<>((DialogActionListener) getActivity());
        }
        // Saved state wins over the values set by newInstance, since the fields must be refilled
        // after re-creation.
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }
        // Creating the hint already starts its scroll animation, so the loop runs before the
        // dialog is shown.
        scrollHint = new ScrollHint(this.getContext(), text, appName, iconId);
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setCustomView(scrollHint.getView());
        builder.setFocusedButton(2);
        if (positiveButtonRes != -1) {
            // The settings button goes on the builder's neutral slot, and a click on it reports
            // onPositive.
            builder.setNeutralButton(positiveButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onPositive(dialogId);
                    }
                    // Release runs once; setting the field to null makes the other handlers skip
                    // it.
                    if (scrollHint != null) {
                        scrollHint.release();
                        scrollHint = null;
                    }
                }
            });
        }
        if (negativeButtonRes != -1) {
            // The cancel button goes on the builder's positive slot and reports onNegative.
            builder.setPositiveButton(negativeButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onNegative(dialogId);
                    }
                    if (scrollHint != null) {
                        scrollHint.release();
                        scrollHint = null;
                    }
                }
            });
        }
        Dialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back acts like the negative button; all other keys go on to the dialog
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onNegative(dialogId);
                    }
                    if (scrollHint != null) {
                        scrollHint.release();
                        scrollHint = null;
                    }
                    // Dismissed by hand because returning true below consumes the Back event, so
                    // the dialog would not close on its own.
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Only the buttons or Back can close the dialog, so every exit path passes through a
        // release of the hint.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the four values survive re-creation and reach restoreArguments in
        // onCreateDialog.
        saveArguments(outState);
    }

    /**
     * Owns the inflated hint layout and the three animations that chain into each other through
     * their end callbacks.
     */
    static class ScrollHint {
        private View rootView;
        View hintLabel;
        RecyclerView list;
        View hintView;
        private ImageView iconView;
        HintAdapter adapter;
        AnimatedVectorDrawableCompat iconAnimation;
        ValueAnimator scrollAnimator;
        ValueAnimator pulseAnimator;
        /**
         * Starts a new cycle: scrolling restarts, the label is hidden and the list shown again.
         * Any exception here is caught and ignored.
         */
        Runnable hideHintRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    scrollAnimator.start();
                    hintLabel.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        };

        public ScrollHint(Context ctx, String text, String appName, int iconId) {
            rootView = LayoutInflater.from(ctx).inflate(R.layout.settings_layout, null);
            ((TextView)rootView.findViewById(R.id.tv_message)).setText(text);
            list = rootView.findViewById(R.id.scroll_list);
            hintLabel = rootView.findViewById(R.id.hint_label);
            int itemHeight = ctx.getResources().getDimensionPixelSize(R.dimen.item_height);

            // Starts hidden because each cycle begins with the list visible and scrolling.
            hintLabel.setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.title)).setText(appName);
            ((ImageView)rootView.findViewById(R.id.hint_icon)).setImageResource(iconId);
            iconView = rootView.findViewById(R.id.finger);
            iconAnimation = AnimatedVectorDrawableCompat.create(ctx, R.drawable.anim_finger);
            iconView.setImageDrawable(iconAnimation);
            // When the finger animation ends, the next cycle starts 1000 ms later; once release
            // has set iconView to null, nothing more is posted and the loop stops.
            iconAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    if (iconView == null) {
                        return;
                    }
                    iconView.postDelayed(hideHintRunnable, 1000);
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
            list.setLayoutManager(layoutManager);

            adapter = new HintAdapter(ctx, appName, iconId);
            list.setAdapter(adapter);

            // Scroll the list by one item, then pulse the selectable item, then play the finger animation and repeat
            scrollAnimator = ValueAnimator.ofInt(0, -ctx.getResources().getDimensionPixelSize(R.dimen.item_height));
            scrollAnimator.setDuration(1300);
            // Pulse values 20, 10, 20 become scales of value/20, so 1.0, 0.5, 1.0 over 800 ms.
            pulseAnimator = ValueAnimator.ofInt(20, 10, 20);
            pulseAnimator.setDuration(800);

            pulseAnimator.addListener(new Animator.AnimatorListener() {
                private void showLabel() {
                    hintLabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (iconView == null) {
                        return;
                    }
                    // Swaps the list for the label, which shows 10 ms later, starts the finger
                    // animation and clears the selection, so the app's row is unselected when the
                    // list reappears.
                    list.setVisibility(View.INVISIBLE);
                    iconView.postDelayed(this::showLabel, 10);
                    iconAnimation.start();
                    adapter.setSelectedPosition(-1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            scrollAnimator.addUpdateListener(this::onScrollUpdate);

            scrollAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Looked up again on each cycle from the whole layout, which includes the
                    // list's bound item views; it may be null and is checked before use.
                    hintView = rootView.findViewById(R.id.select);
                    // The previous cycle's listener goes first, so each frame runs one.
                    pulseAnimator.removeAllUpdateListeners();
                    // A fresh listener is added for each cycle and captures the hintView found
                    // just above.
                    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (iconView == null || animation == null) {
                                return;
                            }
                            int value = (int)animation.getAnimatedValue();
                            if (hintView != null) {
                                hintView.setScaleX((float)value / 20);
                                hintView.setScaleY((float)value / 20);
                            }
                            // Marks the app's row as selected when the pulse reaches its smallest
                            // scale.
                            if (value == 10) {
                                adapter.setSelectedPosition(1);
                            }
                        };
                    });
                    pulseAnimator.start();
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            scrollAnimator.start();
        }

        private void onScrollUpdate(ValueAnimator animation) {
            int value = (int)animation.getAnimatedValue();
            LinearLayoutManager layoutManager = (LinearLayoutManager)list.getLayoutManager();
            // A negative offset moves item 0 above the list's top edge by that many pixels, which
            // scrolls smoothly without using the RecyclerView's own scroll state.
            layoutManager.scrollToPositionWithOffset(0, value);
        }

        public View getView() {
            return rootView;
        }

        /**
         * Each animator is cancelled, detached and nulled only if it is running at that moment.
         * iconView is cleared in every case, which stops the listeners' null checks from going on
         * and so ends the loop.
         */
        public void release() {
            if (scrollAnimator != null && scrollAnimator.isRunning()) {
                scrollAnimator.removeAllUpdateListeners();
                scrollAnimator.removeAllListeners();
                scrollAnimator.cancel();
                scrollAnimator = null;
            }
            if (iconAnimation != null && iconAnimation.isRunning()) {
                // Callbacks are cleared before stop so the end callback cannot post another cycle.
                iconAnimation.clearAnimationCallbacks();
                iconAnimation.stop();
                iconAnimation = null;
            }
            if (pulseAnimator != null && pulseAnimator.isRunning()) {
                pulseAnimator.removeAllListeners();
                pulseAnimator.removeAllUpdateListeners();
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
            if (iconView != null) {
                // Removes any pending cycle restart that the finger animation's end callback has
                // already posted.
                iconView.removeCallbacks(hideHintRunnable);
                iconView = null;
            }
        }

        /**
         * Three fixed rows: a generic entry, the app's own entry, and another generic entry. Only
         * the middle one uses the selectable layout.
         */
        public class HintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            List<HintItem> items = new ArrayList<>();
            /**
             * -1 means no row is selected; the animation sets this only to -1 or 1.
             */
            int selectedPosition = -1;

            public HintAdapter(Context ctx, String appName, int iconId) {
                items.add(new HintItem(R.mipmap.ic_list_item, ctx.getResources().getString(R.string.info)));
                items.add(new HintItem(iconId, appName));
                items.add(new HintItem(R.mipmap.ic_list_item, ctx.getResources().getString(R.string.info)));
            }

            private void bindItem(ItemViewHolder holder, int position) {
                HintItem item = items.get(position);
                holder.label.setText(item.label);
                holder.icon.setImageResource(item.iconRes);
            }

            private void bindSelectableItem(SelectableViewHolder holder, int position) {
                HintItem item = items.get(position);
                holder.label.setText(item.label);
                holder.icon.setImageResource(item.iconRes);
                holder.itemView.setSelected(selectedPosition == position);
            }

            /**
             * Redraws only on a change between none and some row. For example, -1 to 1 redraws row
             * 1, and 1 to -1 redraws row 1 again; a direct move between two rows triggers no
             * redraw.
             */
            public void setSelectedPosition(int value) {
                int prevPos = selectedPosition;
                selectedPosition = value;
                if (prevPos == -1 && selectedPosition != -1) {
                    notifyItemChanged(selectedPosition);
                } else if (selectedPosition == -1 && prevPos != -1) {
                    notifyItemChanged(prevPos);
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                return super.getItemId(position);
            }

            @Override
            public int getItemViewType(int position) {
                // Row 1 is view type 0 (selectable) and every other row is type 1;
                // onCreateViewHolder and onBindViewHolder rely on this same mapping.
                return position == 1 ? 0 : 1;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (getItemViewType(position) == 0) {
                    bindSelectableItem((SelectableViewHolder)holder, position);
                } else {
                    bindItem((ItemViewHolder) holder, position);
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (viewType == 0) {
                    // This layout has to contain the R.id.select view that the pulse animation
                    // scales.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_selectable_item, parent, false);
                    return new SelectableViewHolder(view);
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);
                return new ItemViewHolder(view);
            }

            class ItemViewHolder extends RecyclerView.ViewHolder {
                ImageView icon;
                TextView label;
                ItemViewHolder(@NonNull View itemView) {
                    super(itemView);
                    icon = itemView.findViewById(R.id.icon);
                    label = itemView.findViewById(R.id.label);
                }
            }

            class SelectableViewHolder extends RecyclerView.ViewHolder {
                ImageView icon;
                ImageView select;
                TextView label;
                SelectableViewHolder(@NonNull View itemView) {
                    super(itemView);
                    icon = itemView.findViewById(R.id.icon);
                    label = itemView.findViewById(R.id.label);
                    select = itemView.findViewById(R.id.select);
                }
            }

            class HintItem {
                int iconRes;
                String label;

                public HintItem(int iconRes, String label) {
                    this.iconRes = iconRes;
                    this.label = label;
                }
            }
        }
    }
}
