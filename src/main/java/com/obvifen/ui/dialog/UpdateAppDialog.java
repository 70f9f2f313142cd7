/*
 * Shows an update prompt with a title, a message and confirm and cancel buttons, and reports
 * presses through ClickListenerInterface. It uses a layout that holds two panels, hiding the
 * common panel and showing the update panel. init builds the views from the stored texts. It runs
 * in the constructor and again in onCreate, so the second run inflates a fresh view tree from
 * whatever the fields hold at that moment. For this reason setValue writes both the current views
 * and the fields.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

public class UpdateAppDialog extends Dialog {
	private Context context;
	private LinearLayout commonLayout;
	private LinearLayout updateLayout;
	private UpdateAppDialog.ClickListenerInterface clickListenerInterface;

	private String updateTitleMsg;
	private String updateMsg;
	private String confirmButtonText;
	private String cacelButtonText;
	private TextView title;
	private TextView updateContent;
	private TextView confirmBtn;
	private TextView cancelBtn;

	public UpdateAppDialog(Context context, String updateTitleMsg, String updateMsg, String confirmButtonText, String cacelButtonText) {
		super(context,R.style.SetHeadPortraitDialog);
		this.context = context;
		this.updateTitleMsg = updateTitleMsg;
		this.updateMsg = updateMsg;
		this.confirmButtonText = confirmButtonText;
		this.cacelButtonText = cacelButtonText;
        // Running init here makes the views exist right after construction, so setValue can be
        // called before the dialog is first shown.
        init();
	}

	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);// 加载布局
		setContentView(view);

		commonLayout = (LinearLayout) view.findViewById(R.id.common_dialog_layout);
		updateLayout = (LinearLayout) view.findViewById(R.id.update_app_dialog_layout);
		title = (TextView) view.findViewById(R.id.update_title_msg);
		updateContent = (TextView) view.findViewById(R.id.update_msg);
		confirmBtn = (TextView) view.findViewById(R.id.update_confirm_btn);
		cancelBtn = (TextView) view.findViewById(R.id.update_cancel_btn);
		// The inflated layout contains both panels; only the update panel is made visible in this
		// dialog.
		commonLayout.setVisibility(View.GONE);
		updateLayout.setVisibility(View.VISIBLE);
		title.setText(updateTitleMsg);
		updateContent.setText(updateMsg);
		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cacelButtonText);
		confirmBtn.setOnClickListener(new clickListener());
		cancelBtn.setOnClickListener(new clickListener());

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
		// For a 1080-pixel-wide screen the window becomes (int)(1080 × 0.8) = 864 pixels wide.
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕宽度80%
		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void setClicklistener(UpdateAppDialog.ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	public void setValue(String setTitle, String setContentMsg,
						 String setConfirmBtn, String setCacelBtn) {
		title.setText(setTitle);
		updateContent.setText(setContentMsg);
		confirmBtn.setText(setConfirmBtn);
		cancelBtn.setText(setCacelBtn);
		// The texts are stored as well as shown because onCreate calls init again, which rebuilds
		// the views from these fields. Without this, the texts would go back to the constructor's
		// values when the dialog is first shown.
		this.updateTitleMsg = setTitle;
		this.updateMsg = setContentMsg;
		this.confirmButtonText = setConfirmBtn;
		this.cacelButtonText = setCacelBtn;
	}


	// 接口回调
	public interface ClickListenerInterface {
		public void doConfirm();
		public void doCancel();
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the two update-panel button ids are handled. The registered listener is called
			// directly, so setClicklistener must come before any press.
			switch (v.getId()) {
				case R.id.update_confirm_btn://confirm
					clickListenerInterface.doConfirm();
					break;
				case R.id.update_cancel_btn://cancel
					clickListenerInterface.doCancel();//把点击的button实现接口方法传过去，实现外部调用
					break;
			}
		}
	}
}
