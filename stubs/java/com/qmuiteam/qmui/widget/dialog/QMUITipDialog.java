// Stand-in for QMUI Android 1.x's QMUITipDialog with its Builder (not served by any registry): a small dark box with a
// loading spinner or a success/fail mark and a tip text.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        public static final int ICON_TYPE_LOADING = 1;
        public static final int ICON_TYPE_SUCCESS = 2;
        public static final int ICON_TYPE_FAIL = 3;

        private final Context mContext;
        private int mIconType;
        private CharSequence mTipWord;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setIconType(int iconType) {
            mIconType = iconType;
            return this;
        }

        public Builder setTipWord(CharSequence tipWord) {
            mTipWord = tipWord;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(mContext);
            LinearLayout box = new LinearLayout(mContext);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int padding = QMUIDisplayHelper.dp2px(mContext, 20);
            box.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE6000000);
            background.setCornerRadius(QMUIDisplayHelper.dp2px(mContext, 12));
            box.setBackground(background);
            if (mIconType == ICON_TYPE_LOADING) {
                // The stub shows a plain platform ProgressBar here, whereas QMUI draws its own
                // QMUILoadingView spinner.
                box.addView(new ProgressBar(mContext));
            } else if (mIconType == ICON_TYPE_SUCCESS || mIconType == ICON_TYPE_FAIL) {
                TextView mark = new TextView(mContext);
                // The stub writes the mark as a text check or cross, where QMUI shows image icons.
                mark.setText(mIconType == ICON_TYPE_SUCCESS ? "\u2713" : "\u2717");
                mark.setTextColor(Color.WHITE);
                mark.setTextSize(36);
                box.addView(mark);
            }
            if (!TextUtils.isEmpty(mTipWord)) {
                TextView tip = new TextView(mContext);
                tip.setText(mTipWord);
                tip.setTextColor(Color.WHITE);
                box.addView(tip);
            }
            dialog.setContentView(box);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        }
    }
}
