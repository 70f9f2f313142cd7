/*
 * Keeps one app-wide loading dialog in the static loadingDialog field, shown full screen with a
 * spinning image and a message. Both createLoadingDialog overloads build a plain Dialog from the
 * loading layout, close an earlier one that is still showing, make the new one non-cancelable and
 * show it. hideLoadingDialog closes and forgets it, and getDialog exposes the current reference.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

public class LoadingDialog extends Dialog {

    /**
     * Shared by all callers; null before the first create and after hideLoadingDialog.
     */
    public static Dialog loadingDialog;
    public static String msg;

    public LoadingDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns null and shows nothing when context is null. Any loading dialog already showing is
     * dismissed before it is replaced.
     */
    public static Dialog createLoadingDialog(Context context, String msg){
        if (context==null){
            return null;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog,null);
        LinearLayout layout = dialogView.findViewById(R.id.dialog_view);
        ImageView imageView = dialogView.findViewById(R.id.img);
        TextView tipTextView = dialogView.findViewById(R.id.tipTextView);

        //使用AniamtionUtils加载动画
        Animation animation = AnimationUtils.loadAnimation(context,R.anim.loading_animation);
        imageView.startAnimation(animation);
        tipTextView.setText(msg);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The shown dialog is a plain Dialog, not a LoadingDialog, so this class's constructor
        // plays no part in it.
        loadingDialog = new Dialog(context,R.style.Dialog_Fullscreen);
        // Not cancelable, so the back key cannot close it; code must close it through
        // hideLoadingDialog or by dismissing the returned reference.
        loadingDialog.setCancelable(false);
        // The inner dialog_view layout becomes the content, stretched to fill the window in both
        // directions.
        loadingDialog.setContentView(layout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * May be null, or a dialog that a caller has already dismissed directly.
     */
    public static Dialog getDialog() {
        return loadingDialog;
    }

    public static void hideLoadingDialog() {
        if (null != loadingDialog) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The reference is cleared whether or not the dialog was showing.
            loadingDialog=null;
        }
    }

    /**
     * Like the two-argument overload, this dismisses any loading dialog already showing before
     * it replaces the reference.
     */
    public static Dialog createLoadingDialog(Context context, String msg, int type){
        if (context==null){
            return null;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog,null);
        LinearLayout layout = dialogView.findViewById(R.id.dialog_view);
        ImageView imageView = dialogView.findViewById(R.id.img);
        TextView tipTextView = dialogView.findViewById(R.id.tipTextView);
        Animation animation = AnimationUtils.loadAnimation(context,R.anim.loading_animation);
        imageView.startAnimation(animation);
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        loadingDialog = new Dialog(context,R.style.Dialog_Fullscreen);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Here the message is set after the content is attached, but still before show, so it is
        // in place when the dialog appears.
        tipTextView.setText(msg);
        loadingDialog.show();
        return loadingDialog;
    }
}
