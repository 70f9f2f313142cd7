/*
 * Shows a dialog with a title, a message and three buttons, and passes each button press to a
 * caller-supplied ClickListenerInterface. The constructor only stores the texts. init runs from
 * onCreate: it inflates the layout, fills the views from the stored texts, attaches one listener
 * class to all three buttons and sets the window width to 80% of the screen. A listener must be
 * registered with setClicklistener before any button is pressed, and setValue works only once
 * onCreate has built the views.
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
 * 三个按钮的提示对话框
 */
public class ThreeButtonDialog extends Dialog {
	/**
	 * Used in init to inflate the layout and to read the display metrics for the window width.
	 */
	private Context context;

	private ThreeButtonDialog.ClickListenerInterface clickListenerInterface;
	private String titleMsg;
	private String remindMsg;
	private String confirmButtonText;
	private String cacelButtonText;
	private String centerButtonText;
	private TextView title;
	private TextView remind;
	private TextView confirmBtn;
	private TextView cancelBtn;
	private TextView centerBtn;

	public ThreeButtonDialog(Context context, String titleMsg, String remindMsg, String confirmButtonText,
							 String centerButtonText, String cacelButtonText) {
		// The style resource sets the window's look. The texts are only stored here because the
		// views do not exist until init runs.
		super(context, R.style.SetHeadPortraitDialog);
		this.context = context;
		this.titleMsg = titleMsg;
		this.remindMsg = remindMsg;
		this.confirmButtonText = confirmButtonText;
		this.centerButtonText = centerButtonText;
		this.cacelButtonText = cacelButtonText;
	}

	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_threebtn_layout, null);// 加载布局
		setContentView(view);

		title = (TextView) view.findViewById(R.id.title_msg);
		remind = (TextView) view.findViewById(R.id.remind_content_msg);
		confirmBtn = (TextView) view.findViewById(R.id.dialog_confirm_btn);
		cancelBtn = (TextView) view.findViewById(R.id.dialog_cancel_btn);
		centerBtn = (TextView) view.findViewById(R.id.dialog_center_btn);
		title.setText(titleMsg);
		remind.setText(remindMsg);
		confirmBtn.setText(confirmButtonText);
		centerBtn.setText(centerButtonText);
		cancelBtn.setText(cacelButtonText);
		confirmBtn.setOnClickListener(new clickListener());
		cancelBtn.setOnClickListener(new clickListener());
		centerBtn.setOnClickListener(new clickListener());

		// The width comes from the screen, not the layout. For a 1080-pixel-wide screen, 1080 ×
		// 0.8 = 864 pixels after the int cast. The height is left as the window already had it.
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕宽度80%
		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void setClicklistener(ThreeButtonDialog.ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	/**
	 * Replaces four of the texts on the views that are already built; the center button keeps its
	 * text. Before onCreate has run, the view fields are still null, so this must come after the
	 * dialog is created.
	 */
	public void setValue(String setTitle, String setRemindMsg,
						 String setConfirmBtn, String setCacelBtn) {
		title.setText(setTitle);
		remind.setText(setRemindMsg);
		confirmBtn.setText(setConfirmBtn);
		cancelBtn.setText(setCacelBtn);
	}


	// 接口回调
	public interface ClickListenerInterface {
		public void doConfirm();
		public void doCenter();
		public void doCancel();
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// One listener class serves all three buttons, so the view id picks the callback. An
			// id outside the three cases does nothing. The registered listener is called directly,
			// so setClicklistener must come before any press.
			switch (v.getId()) {
				case R.id.dialog_confirm_btn://confirm
					clickListenerInterface.doConfirm();
					break;
				case R.id.dialog_center_btn://center
					clickListenerInterface.doCenter();
					break;
				case R.id.dialog_cancel_btn://cancel
					clickListenerInterface.doCancel();//把点击的button实现接口方法传过去，实现外部调用
					break;
			}
		}
	}

}
