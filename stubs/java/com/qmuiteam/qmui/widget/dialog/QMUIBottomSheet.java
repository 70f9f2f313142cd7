// Stand-in for QMUI Android 1.x's QMUIBottomSheet with its grid builder (not served by any registry): a dialog at the
// bottom of the screen with a row of icon items and a button; an item tap goes to the builder's listener.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

/**
 * Builds a dialog pinned to the bottom of the screen, full width, with items in one row, or two
 * when any item has a style other than 0, and an optional button that dismisses it. Each item tap
 * passes the item view and the dialog from the latest build() call to the listener. Unlike QMUI,
 * which slides the sheet up when it opens, this stub adds no animation of its own.
 */
public class QMUIBottomSheet extends Dialog {

    public QMUIBottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class BottomGridSheetBuilder {

        public interface OnSheetItemClickListener {
            void onClick(QMUIBottomSheet dialog, View itemView);
        }

        private final Context mContext;
        // Items added with style 0 go on the first line, the others on the second.
        private final LinearLayout mFirstLine;
        private final LinearLayout mSecondLine;
        private OnSheetItemClickListener mListener;
        private CharSequence mButtonText;
        private QMUIBottomSheet mDialog;

        public BottomGridSheetBuilder(Context context) {
            mContext = context;
            mFirstLine = new LinearLayout(context);
            mSecondLine = new LinearLayout(context);
        }

        public BottomGridSheetBuilder addItem(int imageRes, CharSequence text, Object tag, int style) {
            LinearLayout item = new LinearLayout(mContext);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            int padding = QMUIDisplayHelper.dp2px(mContext, 12);
            item.setPadding(0, padding, 0, padding);
            ImageView icon = new ImageView(mContext);
            icon.setImageResource(imageRes);
            item.addView(icon, new LinearLayout.LayoutParams(QMUIDisplayHelper.dp2px(mContext, 48), QMUIDisplayHelper.dp2px(mContext, 48)));
            TextView label = new TextView(mContext);
            label.setText(text);
            item.addView(label);
            item.setTag(tag);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(mDialog, v);
                    }
                }
            });
            (style == 0 ? mFirstLine : mSecondLine).addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return this;
        }

        public BottomGridSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public BottomGridSheetBuilder setButtonText(CharSequence buttonText) {
            mButtonText = buttonText;
            return this;
        }

        public QMUIBottomSheet build() {
            mDialog = new QMUIBottomSheet(mContext);
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            content.addView(mFirstLine);
            if (mSecondLine.getChildCount() > 0) {
                content.addView(mSecondLine);
            }
            if (mButtonText != null) {
                TextView button = new TextView(mContext);
                button.setText(mButtonText);
                button.setGravity(Gravity.CENTER);
                int padding = QMUIDisplayHelper.dp2px(mContext, 14);
                button.setPadding(0, padding, 0, padding);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                content.addView(button);
            }
            mDialog.setContentView(content);
            Window window = mDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return mDialog;
        }
    }
}
