/*
 * Shows a non-cancelable dialog with a title, a message and one confirm button whose tap is passed
 * to a ClickListenerInterface. The constructor only stores the three texts. init, run from
 * onCreate, inflates the layout, fills the views, hooks up the button and sets the window to 80%
 * of the screen width.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 单按钮提示对话框
 */
public class OneButtonDialog extends Dialog {
	private ClickListenerInterface clickListenerInterface;
	private Context context;
	private String titleMsg;
	private String remindMsg;
	private String confirmButtonText;
	private TextView title;
	private TextView remind;
	private TextView confirmBtn;

	public OneButtonDialog(Context context,String titleMsg,String remindMsg,String confirmButtonText) {
		super(context, R.style.SetHeadPortraitDialog);
		this.context = context;
		this.titleMsg = titleMsg;
		this.remindMsg = remindMsg;
		this.confirmButtonText = confirmButtonText;
	}

	public void init() {
		View contentsViews = LayoutInflater.from(context).inflate(R.layout.dialog_onebtn_layout,
					null);// 获取布局内容
		setContentView(contentsViews);// 设置布局内容

		title = contentsViews.findViewById(R.id.title_msg);
		remind = contentsViews.findViewById(R.id.remind_content_msg);
		confirmBtn = contentsViews.findViewById(R.id.dialog_confirm_btn);
		title.setText(titleMsg);
		remind.setText(remindMsg);
		confirmBtn.setText(confirmButtonText);
		// The button does not dismiss the dialog; doConfirm decides whether to close it.
		confirmBtn.setOnClickListener(new clickListener());

		// 默认true为可以点击外部dismiss
		setCancelable(false);
		// 设置dialog面板大小
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 获取屏幕的宽高
		DisplayMetrics dm = context.getResources()
		.getDisplayMetrics();
		// Truncated to int: a 720-pixel-wide screen gives 576.
		lp.width = (int) ((double) dm.widthPixels * 0.8);
		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	//设置确定按钮监听器
	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	private class clickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			switch (v.getId()){

				case R.id.dialog_confirm_btn :
					// Called without a null check, so setClicklistener must have been called
					// before the user can tap the button.
					clickListenerInterface.doConfirm();
					break;
			}
		}
	}
	public interface ClickListenerInterface {
		public void doConfirm();
	}
}
