/*
 * Shows a view built by the caller in the shared dialog style at 80% of the screen width. It adds
 * no listeners and keeps no reference to the view, so the caller wires up the buttons.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvifen.R;

/**
 * 显示调用方传入视图的对话框，按钮由调用方绑定
 */
public class PaceMakerDialog extends Dialog {

	public PaceMakerDialog(Context context, View view) {
		super(context, R.style.SetHeadPortraitDialog);
		setContentView(view);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕宽度80%
		dialogWindow.setAttributes(lp);
	}
}
