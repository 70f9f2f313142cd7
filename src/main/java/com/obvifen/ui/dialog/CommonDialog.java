/*
 * Builds a two-button confirm dialog from a layout that holds both a general section and an update
 * section. The constructor inflates the layout, fills the title, message and button texts, hides
 * the update part and sets the window to 80% of the screen width. Button clicks go through one
 * inner listener to the interface set with setClicklistener. Nothing here dismisses the dialog, so
 * the callbacks must.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 确定/取消两个按钮的提示对话框：共用提示布局的通用部分，隐藏更新部分
 */
public class CommonDialog extends Dialog {
	private Context context;
	private CommonDialog.ClickListenerInterface clickListenerInterface;

	private String titleMsg;
	private String remindMsg;
	private String confirmButtonText;
	private String cacelButtonText;
	private TextView title;
	private TextView remind;
	/**
	 * Public so a caller can restyle or relabel the confirm button before or after show().
	 */
	public TextView confirmBtn;
	private TextView cancelBtn;

	/**
	 * 构造时即加载布局，show()之前即可修改按钮
	 */
	public CommonDialog(Context context, String titleMsg, String remindMsg, String confirmButtonText, String cacelButtonText) {
		super(context, R.style.SetHeadPortraitDialog);
		this.context = context;
		this.titleMsg = titleMsg;
		this.remindMsg = remindMsg;
		this.confirmButtonText = confirmButtonText;
		this.cacelButtonText = cacelButtonText;
		// init runs here, so the views exist as soon as the dialog is constructed.
		init();
	}

	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);// 加载布局
		setContentView(view);

		LinearLayout commonLayout = (LinearLayout) view.findViewById(R.id.common_dialog_layout);
		LinearLayout updateLayout = (LinearLayout) view.findViewById(R.id.update_app_dialog_layout);
		title = (TextView) view.findViewById(R.id.title_msg);
		remind = (TextView) view.findViewById(R.id.remind_content_msg);
		confirmBtn = (TextView) view.findViewById(R.id.dialog_confirm_btn);
		cancelBtn = (TextView) view.findViewById(R.id.dialog_cancel_btn);
		// Both sections share the one layout; only the general section is shown.
		commonLayout.setVisibility(View.VISIBLE);
		updateLayout.setVisibility(View.GONE);
		title.setText(titleMsg);
		remind.setText(remindMsg);
		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cacelButtonText);
		// Both buttons share one listener class, which tells them apart by view id.
		confirmBtn.setOnClickListener(new clickListener());
		cancelBtn.setOnClickListener(new clickListener());

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕宽度80%
		dialogWindow.setAttributes(lp);
	}

	public void setClicklistener(CommonDialog.ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	// 接口回调
	public interface ClickListenerInterface {
		public void doConfirm();
		public void doCancel();
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.dialog_confirm_btn://confirm
					// clickListenerInterface must be set before any click, because it is not
					// checked for null.
					clickListenerInterface.doConfirm();
					break;
				case R.id.dialog_cancel_btn://cancel
					clickListenerInterface.doCancel();//把点击的button实现接口方法传过去，实现外部调用
					break;
			}
		}
	}
}
