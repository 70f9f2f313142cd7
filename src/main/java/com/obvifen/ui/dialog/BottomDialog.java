/*
 * Builds a bottom-sheet style dialog with an optional title, a message, a confirm button and an
 * optional cancel button. Builder collects texts and callbacks in its setters, and create inflates
 * the layout, applies them and returns a new BottomDialog. Setters called after create have no
 * effect on the dialog it returned. When the dialog is shown, onCreate pins the window to the
 * bottom, removes the decor padding and sizes it. Button taps only forward the dialog to the
 * callbacks, so dismissing it is up to them.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvifen.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class BottomDialog extends Dialog {

    public BottomDialog(Context context) {
        super(context, R.style.QMUI_BottomSheet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        int width = QMUIDisplayHelper.getScreenWidth(getContext());
        int height = QMUIDisplayHelper.getScreenHeight(getContext());
        // Width is the shorter screen side, so the sheet does not stretch in landscape, e.g. a
        // 1920 by 1080 screen gives 1080.
        lp.width = width >= height ? height : width;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder
    {
        private Context ctx;
        private TextView dialog_msg;
        private TextView dialog_title;
        private TextView dialog_cancel_btn;
        private TextView dialog_confirm_btn;
        private CharSequence tipMsg;
        /**
         * Holds the last dialog made by create; each call replaces it.
         */
        private BottomDialog dialog;
        private OnCancelClickListener cancelClickListener;
        private OnConfirmClickListener confirmClickListener;
        private CharSequence cancelButtonText;
        private CharSequence confirmButtonText;
        private CharSequence title;
        private View line;

        public Builder(Context context)
        {
            this.ctx = context;
        }

        @SuppressWarnings("deprecation")
        public Dialog create()
        {
            dialog = new BottomDialog(ctx);
            // A final local, so each click handler reports the dialog from this create call even
            // if a later call reassigns the dialog field.
            final BottomDialog shown = dialog;

            View layout = LayoutInflater.from(ctx).inflate(R.layout.bottom_dialog_layout, null);
            dialog_title = layout.findViewById(R.id.dialog_title);
            dialog_msg = layout.findViewById(R.id.dialog_msg);
            dialog_confirm_btn = layout.findViewById(R.id.dialog_confirm_btn);
            dialog_cancel_btn = layout.findViewById(R.id.dialog_cancel_btn);
            line = layout.findViewById(R.id.line);
            // A null or empty title hides the title view entirely.
            if (TextUtils.isEmpty(title)) {
                dialog_title.setVisibility(View.GONE);
            } else {
                dialog_title.setVisibility(View.VISIBLE);
                dialog_title.setText(title);
            }
            dialog_msg.setText(tipMsg);
            dialog_confirm_btn.setText(confirmButtonText);
            dialog_cancel_btn.setText(cancelButtonText);
            // Without a cancel callback, the cancel button and its divider line are hidden and
            // only confirm remains. Setting the cancel text alone does not show the button.
            if (cancelClickListener == null) {
                dialog_cancel_btn.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
            dialog_confirm_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Without a confirm callback, the button stays visible but does nothing when
                    // tapped.
                    if (confirmClickListener != null)
                        confirmClickListener.onClick(shown);
                }
            });
            dialog_cancel_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (cancelClickListener != null)
                        cancelClickListener.onClick(shown);
                }
            });

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Text and callback are set together. A null callback hides the cancel button when create
         * runs.
         */
        public Builder setCancelClickListener(CharSequence cancelButtonText,
                                              OnCancelClickListener cancelClickListener)
        {
            this.cancelButtonText = cancelButtonText;
            this.cancelClickListener = cancelClickListener;
            return this;
        }

        public Builder setConfirmClickListener(CharSequence confirmButtonText,
                OnConfirmClickListener confirmClickListener) {
            this.confirmButtonText = confirmButtonText;
            this.confirmClickListener = confirmClickListener;
            return this;
        }

        public Builder setTipMessage(CharSequence tipMsg)
        {
            this.tipMsg = tipMsg;
            return this;
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        /**
         * The resource overloads resolve the string at once through the builder's context.
         */
        public Builder setTipMessage(int resId)
        {
            tipMsg = ctx.getResources().getString(resId);
            return this;
        }

        public Builder setTitle(int resId)
        {
            title = ctx.getResources().getString(resId);
            return this;
        }

        public Builder setCancelClickListener(int resId, OnCancelClickListener cancelClickListener)
        {
            cancelButtonText = ctx.getResources().getString(resId);
            this.cancelClickListener = cancelClickListener;
            return this;
        }

        public Builder setConfirmClickListener(int resId, OnConfirmClickListener confirmClickListener)
        {
            confirmButtonText = ctx.getResources().getString(resId);
            this.confirmClickListener = confirmClickListener;
            return this;
        }
    }

    /**
     * Both callbacks receive the dialog so that they can dismiss it.
     */
    public interface OnCancelClickListener
    {
        void onClick(BottomDialog dialog);
    }

    public interface OnConfirmClickListener {
        void onClick(BottomDialog dialog);
    }

}
