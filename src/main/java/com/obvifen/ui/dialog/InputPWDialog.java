/*
 * Shows a bottom sheet with a password field and cancel and confirm buttons, reporting the result
 * through a ClickListenerInterface. onCreate inflates the layout and routes both button clicks to
 * onClick, and show stretches the window across the bottom of the screen.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 输入密码对话框
 */
public class InputPWDialog extends Dialog implements View.OnClickListener{

    public ClickListenerInterface clickListenerInterface;

    private TextView bt_cancel;
    private TextView bt_confirm;

    public InputPWDialog(@NonNull Context context) {
        super(context);
    }
    private EditText etPwd;

    @Override
    public void onClick(View v) {
        String pwd;
        switch (v.getId()){
            // Cancel reports and closes only when a listener is set; without one the tap does
            // nothing.
            case R.id.bt_cancel:
                if(null!=clickListenerInterface){
                    clickListenerInterface.onFalse();
                    dismiss();
                }
                break;
            case R.id.bt_confirm:
                if(null!=clickListenerInterface){
                    // Leading and trailing spaces are dropped, so "  abc " arrives as "abc"; the
                    // dialog stays open, and dismissing it is left to the listener.
                    pwd=etPwd.getText().toString().trim();
                    clickListenerInterface.onTrue(pwd);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_pwd);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_confirm = findViewById(R.id.bt_confirm);
        etPwd = findViewById(R.id.etPwd);
        bt_cancel.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    public void setClicklistener(InputPWDialog.ClickListenerInterface clickListenerInterface){
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), which creates the dialog and calls onCreate on the first show,
        // so this placement is applied to the created window on every show.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 去除边框对话框
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(layoutParams);
    }

    public interface ClickListenerInterface {
        public void onTrue(String pwd);
        public void onFalse();

    }
}
