/*
 * Builds a centered, full-width dialog from the custom_dialog layout. The dialog has up to three
 * buttons and either a text message or a custom view. Callers set texts, listeners, the focused
 * button index and the content on a Builder, then call create. create hides each button that has
 * no text, wires each shown button to its listener, styles the focused one and fills the content
 * area. It then clears the builder's context and texts, so any setter that reads a string resource
 * must run before create.
 */
package com.rennovan.commonresource.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rennovan.commonresource.R;

/**
 * Dialog subclass that adds no behaviour of its own; Builder.create constructs it with the
 * CustomDialogTheme style.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
    public static  class Builder {
        private Context context;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private String message;
        private  View customView;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        /**
         * Only the positive button reads this flag; the negative and neutral buttons dismiss after
         * their listener in every case.
         */
        private boolean autoDismiss = true;
        /**
         * Chooses the button that gets the focused style: 0 is positive, 1 negative and 2 neutral.
         * The default -1, or any other value, leaves all shown buttons in the plain style.
         */
        int focusedButton = -1;
        /**
         * Picks between the two focused styles in styleButton; this class has no setter for it, so
         * it stays true unless code in the package changes it.
         */
        boolean lightButtons= true;
        /**
         * create calls setCancelable(false) only when this is false; when it is true, the dialog
         * keeps its default cancel behaviour.
         */
        boolean cancelable = true;
        public Builder(Context context) {
            this.context = context;
        }
        public CustomDialog create()  {
            final CustomDialog dialog;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new CustomDialog(context, R.style.CustomDialogTheme);
            // Inflated with no parent, so the layout root's own size params are dropped; the
            // window.setLayout call below supplies the width and height instead.
            View layout = inflater.inflate(R.layout.custom_dialog, null);
            dialog.setContentView(layout);
            final Window window = dialog.getWindow();
            // Stretches the window to the screen width and sizes its height to fit the content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // btn is reused for all three buttons. Each branch either shows the button with its
            // text, style and click handler, or sets it to GONE so it takes no space in the row.
            Button btn = null;
            if (positiveText != null) {
                btn = layout.findViewById(R.id.alert_btn_positive);
                btn.setText(positiveText);
                styleButton(focusedButton==0, btn);

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (positiveListener!=null) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        // Read through the builder at click time. With it false, the dialog stays
                        // open after the positive listener runs.
                        if (Builder.this.autoDismiss) {
                            dialog.dismiss();

                        }
                    }
                });

            } else {
                layout.findViewById(R.id.alert_btn_positive).setVisibility(View.GONE);
            }

            if (negativeText != null) {
                btn = layout.findViewById(R.id.alert_btn_negative);
                btn.setText(negativeText);
                styleButton(focusedButton==1, btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout.findViewById(R.id.alert_btn_negative).setVisibility(View.GONE);
            }

            if (neutralText != null) {
                btn = layout.findViewById(R.id.alert_btn_neutral);
                btn.setText(neutralText);
                styleButton(focusedButton==2, btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (neutralListener != null) {
                            neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout.findViewById(R.id.alert_btn_neutral).setVisibility(View.GONE);
            }
            // A message takes priority: when both a message and a custom view are set, only the
            // message is shown. With neither, the content area stays as inflated.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.alert_dialog_tv)).setText(message);
            } else if (customView != null) {
                ((ViewGroup)layout.findViewById(R.id.alert_custom_content)).removeAllViews();
                ((ViewGroup)layout.findViewById(R.id.alert_custom_content)).addView(customView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }


            // Sets the same layout object again, after its views have been filled in.
            dialog.setContentView(layout);
            // Clearing the window background leaves only the layout's own drawing visible;
            // RGBA_8888 gives the window a pixel format with alpha.
            dialog.getWindow().setBackgroundDrawable(null);
            dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
            if (!cancelable)
                dialog.setCancelable(cancelable);

            // Drops the builder's references to the context, texts and custom view. The listeners,
            // focus index and flags stay, and the click handlers still read the listeners through
            // the builder.
            context = null;
            this.message = null;
            this.positiveText = null;
            this.negativeText = null;
            this.neutralText = null;
            customView = null;
            return dialog;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }
        /**
         * A focused button gets a dark or a soft blue background, depending on lightButtons. Every
         * other shown button gets the white background and the default text colour. This method
         * reads context, so it only works while create still holds it.
         */
        void styleButton(boolean focused, Button btn) {

            if (focused) {
                if (lightButtons) {
                    btn.setBackgroundResource(R.drawable.clr_dark_blue_background);
                    btn.setTextColor(context.getResources().getColor(R.color.focusedButtonText));
                } else {
                    btn.setBackgroundResource(R.drawable.clr_soft_blue_background);
                    btn.setTextColor(context.getResources().getColor(R.color.myColorPrimary));
                }
            }
            else {
                btn.setBackgroundResource(R.drawable.clr_white_background);
                btn.setTextColor(context.getResources().getColor(R.color.defaultButtonText));
            }
        }
        public Builder setFocusedButton(int buttonIdx) {
            focusedButton = buttonIdx;
            return this;
        }


        /**
         * Casts the resource's CharSequence to String, so the resource must hold plain text. Like
         * the two button setters below, it needs the context and must be called before create.
         */
        public Builder setMessage(int messageRes) {
            this.message = (String) context.getText(messageRes);
            return this;
        }

        public Builder setMessageText(String text) {
            message = text;
            return this;
        }

        public Builder setNeutralButton(int neutralBtnRes, final DialogInterface.OnClickListener listener) {
            this.neutralText = (String) context.getText(neutralBtnRes);
            this.neutralListener = listener;
            return this;
        }

        public Builder setPositiveButton(int positiveBtnRes, final DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveBtnRes);
            this.positiveListener = listener;
            return this;
        }

    }
}
