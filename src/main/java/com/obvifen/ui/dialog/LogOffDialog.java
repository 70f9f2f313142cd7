/*
 * Asks the user to confirm logging out in a bottom sheet with cancel and confirm buttons, passing
 * the choice to a ClickListenerInterface. onCreate inflates the layout and routes both buttons to
 * onClick, and show makes the window span the screen width at the bottom.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 退出登录对话框
 */
public class LogOffDialog extends Dialog implements View.OnClickListener{

    public LogOffDialog.ClickListenerInterface clickListenerInterface;

    private TextView bt_cancel;
    private TextView bt_confirm;

    public LogOffDialog(@NonNull Context context) {
        super(context, R.style.SetHeadPortraitDialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_cancel:
                // Without a listener both buttons return early, so cancel does not close the
                // dialog either.
                if(null==clickListenerInterface){
                    return;
                }
                clickListenerInterface.logOffFalse();
                dismiss();
                break;
            case R.id.bt_confirm:
                if(null==clickListenerInterface){
                    return;
                }
                // Confirm leaves the dialog open; logOffTrue is responsible for dismissing it if
                // needed.
                clickListenerInterface.logOffTrue();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_log_off);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_confirm = findViewById(R.id.bt_confirm);
        bt_cancel.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    public void setClicklistener(LogOffDialog.ClickListenerInterface clickListenerInterface){
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show(), which runs onCreate on the first show, so the full-width bottom
        // placement and zero decor padding are applied to the created window on every show.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 去除边框对话框
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(layoutParams);
    }

    public interface ClickListenerInterface {
        public void  logOffTrue();
        public void logOffFalse();
    }
}
