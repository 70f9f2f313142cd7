/*
 * Shows a fixed-width progress dialog with a title, a message and a percentage bar, which the user
 * cannot dismiss. The constructor keeps the texts and a starting percent, and init then inflates
 * the layout, fills the views and sizes the window. onCreate runs init again when the dialog is
 * first shown. Later updates go through setValue, which refreshes both the bar and the percent
 * label.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvifen.R;

public class BleUploadDialog extends Dialog {

    private String title = "";
    private String content = "";
    private int progressNum;

    private TextView tv_title;
    private TextView tv_content;
    private TextView progress_number;
    private Context context;
    private ProgressBar progress_bar;

    public BleUploadDialog(Context context, String title, String content, int progressNum) {
        super(context,R.style.SetHeadPortraitDialog);
        this.context = context;
        this.title = title;
        this.content = content;
        if (progressNum > 100 || progressNum < 0) { //进度值超出范围直接取值为0
            this.progressNum = 0;
        } else {
            this.progressNum = progressNum;
        }
        // init runs here so that setValue has views to update even before show. onCreate later
        // inflates a fresh copy, and the view fields move to it.
        init();
    }



    public void init(){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ble_upload, null);
        setContentView(view);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        progress_number = (TextView) view.findViewById(R.id.progress_number);
        progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        tv_title.setText(title);
        tv_content.setText(content);
        progress_number.setText(progressNum + "%");
        progress_bar.setProgress(progressNum);
        //获取对话框所在的窗体
        Window dialogWindow = getWindow();
        //获取窗体的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //宽度设置为屏幕宽度的80%
        lp.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.8);
        //设置窗体属性
        dialogWindow.setAttributes(lp);

        // The width set above is 80% of the screen, e.g. 1080 pixels give 864. Neither the back
        // key nor an outside tap closes the dialog, so the caller has to dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void setValue(int progressNum) {
        // Unlike the constructor, which resets an out-of-range value to 0, this method ignores it
        // and leaves the last shown progress in place.
        if (progressNum > 100 || progressNum < 0) {
            return;
        }
        this.progressNum = progressNum;
        progress_number.setText(progressNum + "%");
        progress_bar.setProgress(progressNum);
    }
}
