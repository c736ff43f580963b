/*
 * Builds dialogs from one shared layout. Builder collects a title, a message, button texts with
 * listeners, and an optional body view or body layout id; create() inflates the layout, fills or
 * hides each part and returns the dialog without showing it. The title bar appears only when
 * setShowTitle(true) was called, which either setTitle does. A button is hidden when its text is
 * null. The body comes from the first one set of message, contentView and layoutResId, and the
 * later ones are ignored.
 */
package cn.elrotia.gaoshou.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;

/**
 * Dialog subclass with no behaviour of its own; Builder.create gives it the CommonDialog theme and
 * the filled layout.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public CommonDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        /**
         * Used both for reading string resources and for inflating and theming the dialog in
         * create().
         */
        private Context context;
        private String title;
        private String message;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private View contentView;
        private int layoutResId;
        /**
         * False until a setTitle call or setShowTitle(true); while false, create hides the whole
         * title_layout even if a title string was stored.
         */
        private boolean showTitle=false;
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            setShowTitle(true);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            setShowTitle(true);
            return this;
        }

        /**
         * Can also turn the title bar off after setTitle, leaving the stored text unused.
         */
        public Builder setShowTitle(boolean showTitle){
            this.showTitle=showTitle;
            return this;
        }
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setContentLayout(int layoutResId){
            this.layoutResId=layoutResId;
            return this;
        }
        /**
         * With a null listener the button is still shown with this text, but create attaches no
         * click handler to it.
         */
        public Builder setPositiveButton(int positiveButtonText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context
                    .getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = positiveButtonText;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context
                    .getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                DialogInterface.OnClickListener listener) {
            this.negativeText = negativeButtonText;
            this.negativeListener = listener;
            return this;
        }

        public CommonDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // instantiate the dialog with the custom Theme
            final CommonDialog dialog = new CommonDialog(context, R.style.CommonDialog);
            // Inflated with no parent, so the root's own layout params are dropped; addContentView
            // supplies full width and wrapped height instead.
            View layout = inflater.inflate(R.layout.common_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // With showTitle true, a null title still shows the bar, with empty text.
            if (showTitle) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            } else {
                layout.findViewById(R.id.title_layout).setVisibility(View.GONE);
            }
            // set the confirm button
            if (positiveText!=null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                if (positiveListener != null) {
                    layout.findViewById(R.id.positiveButton)
                            .setOnClickListener(new View.OnClickListener() {
                                // The handler only forwards the dialog and BUTTON_POSITIVE to the
                                // listener; nothing here dismisses the dialog, so the listener
                                // must do that if it is wanted.
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }

            if (negativeText!=null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.negativeButton)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // As with the positive button, dismissing is left to the
                                    // listener, which receives BUTTON_NEGATIVE.
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body, taken out of an earlier dialog's body
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView);
            } else if (layoutResId != 0) {
                // The inflated view is stored back into contentView, so a second create() on this
                // builder takes the contentView branch and moves that same view out of the first
                // dialog instead of inflating a new one.
                contentView = inflater.inflate(layoutResId, null);
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView);
            }
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Calls create() and then shows the result, so the returned dialog is already on screen;
         * each call builds a new dialog from the builder's current state.
         */
        public CommonDialog show() {
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
