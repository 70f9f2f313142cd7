/*
 * Shows a non-cancelable loading dialog built from either a caller-supplied layout or a default
 * progress layout. init builds the content from onCreate, and show then centres the window and
 * makes it wrap its content.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvifen.R;

public class LoadingDialog2 extends Dialog {
	private Context context;
	/**
	 * Zero means no custom layout was given, and init falls back to the default one.
	 */
	private int resourceLayout = 0;

	/**
	 * 构造方法，可传入自定义的布局
	 */
	public LoadingDialog2(Context context, int resourceLayout) {
		super(context, R.style.SetHeadPortraitDialog);
		this.resourceLayout = resourceLayout;
		this.context = context;
	}

	public LoadingDialog2(Context context) {
		super(context, R.style.SetHeadPortraitDialog);
		this.context = context;
	}

	public void init() {
		LayoutInflater inflater = LayoutInflater.from(context);// 获取布局加载器
		View contentsViews;
		if (resourceLayout == 0) {
			contentsViews = inflater.inflate(R.layout.dialog_loadprogress,
					null);// 获取布局内容
		} else {
			contentsViews = inflater.inflate(resourceLayout, null);// 获取布局内容
		}

		setContentView(contentsViews);// 设置布局内容
		setCancelable(false);

		// 设置dialog面板大小
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 获取屏幕的宽高
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 80% of the screen width, truncated: a 1080-pixel-wide screen gives 864. show later
		// replaces this with WRAP_CONTENT, because onCreate, and so init, runs inside super.show()
		// before the new attributes are set.
		lp.width = (int) ((double) dm.widthPixels * 0.8);
		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void setValue(String values, String msg,String titleColor,String msgColor) {

	}

	@Override
	public void show() {
		super.show();
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// 去除边框对话框
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
		getWindow().setAttributes(layoutParams);
		Log.e("LoadDialog","dialog");
	}
}
