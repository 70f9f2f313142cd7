/*
 * Resets a forgotten password by phone number. The user first requests a verification code, then
 * submits phone, code and new password. Both actions read the inputs through getValue and validate
 * the phone before calling ForgetPasswordService. A successful code request starts a shared
 * 60-second countdown that keeps the get-code label unclickable, and a successful change finishes
 * the screen. Text watchers cap the phone at 11 characters and the password at 12, strip spaces
 * from the password, and show or hide the clear button.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.ForgetPasswordService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import java.util.regex.Pattern;

public class ForgetPasswordActivity extends BaseActivity implements OnClickListener {
	private ImageView iv_left;
	private TextView tv_title_name;
	private ImageView iv_right;
	private TextView tv_right;
	private EditText et_login_user;
	private EditText et_verification_code;
	private EditText et_login_pwd;
	private ImageView iv_pwd_show_hide, iv_del;
	private TextView tv_getcode, tv_sure_change;
	private final String TAG = "ForgetPasswordActivity";

	private boolean isUserNameEmpty = true;
	private boolean isVerifiy_codeEmpty = true;
	private boolean isPWDEmpty = true;
	private boolean isPWDShow = false;
	private String phone = "";
	private String code = "";
	private String newPassword = "";
	/**
	 * Runs for 60000 ms and ticks every 100 ms. The label shows whole seconds left, so at 59999 ms
	 * it reads 59 followed by the suffix string. The same instance is reused for every request and
	 * is cancelled in onDestroy.
	 */
	private TimeCount time = new TimeCount(60000, 100);
	/**
	 * 11 matches the digit count required by the phone pattern. 12 is also the upper bound of the
	 * 4 to 12 password check in getChange.
	 */
	private int NUMBER_MAX_LEN = 11;
	private int PWD_MAX_LEN = 12;

	/**
	 * 验证码点击的倒计时
	 *
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tv_getcode.setText(R.string.getverficode_again);
			tv_getcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickability is cleared on every tick, so the label stays disabled for the whole
			// countdown. onFinish re-enables it and restores the retry text.
			tv_getcode.setClickable(false);
			tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_layout);
		init();

	}

	@Override
	protected void onDestroy() {
		// Cancelling before teardown stops later ticks from writing to this screen's views.
		time.cancel();
		super.onDestroy();
	}

	private void init() {
		initTitleBar();
		tv_sure_change = (TextView) findViewById(R.id.tv_sure_change);
		tv_getcode = (TextView) findViewById(R.id.tv_getcode);
		et_login_user = (EditText) findViewById(R.id.et_login_user);
		et_verification_code = (EditText) findViewById(R.id.et_verification_code);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		iv_pwd_show_hide = (ImageView) this.findViewById(R.id.iv_pwd_show_hide);
		iv_del = (ImageView) this.findViewById(R.id.iv_del);
		tv_getcode.setOnClickListener(this);
		tv_sure_change.setOnClickListener(this);
		iv_pwd_show_hide.setOnClickListener(this);
		iv_del.setOnClickListener(this);
		et_login_user.addTextChangedListener(new PhoneEditChangedListener());
		et_login_pwd.addTextChangedListener(new PWDEditChangedListener());
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.title_forget_pwd);
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);
	}

	/**
	 * Copies the three inputs, untrimmed, into fields. getChange and getCode call it first so that
	 * validation and the service calls see the current text.
	 */
	public void getValue() {
		phone = et_login_user.getText().toString();
		code = et_verification_code.getText().toString();
		newPassword = et_login_pwd.getText().toString();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.tv_getcode:
			getCode();
			break;
		case R.id.tv_sure_change:
			getChange();
			break;
		case R.id.iv_pwd_show_hide:
			// Switches between masked and plain text and keeps isPWDShow in step with the icon.
			// The cursor is then put back at the end of the text.
			if (isPWDShow) {
				et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
				isPWDShow = false;
			} else {
				et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
				isPWDShow = true;
			}
			et_login_pwd.setSelection(et_login_pwd.getText().length());
			break;
		case R.id.iv_del:
			et_login_user.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * Stops at the first failed check, in this order: phone empty, phone not 1 followed by ten
	 * digits, password length outside 4 to 12, password not only letters and digits, code empty.
	 * For example, "abc" fails the length check, while "abc_12" passes it but fails the pattern.
	 * Only if every check passes is changePassword called.
	 */
	private void getChange() {
		getValue();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches("^1\\d{10}$", phone)) {

			Toast.makeText(this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
		} else if (newPassword.length() < 4 || newPassword.length() > PWD_MAX_LEN) {
			Toast.makeText(this, getString(R.string.input_4_12_phonenumber), Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", newPassword)) {
			Toast.makeText(this, getString(R.string.password_numbers_letters), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, getString(R.string.register_verification_code), Toast.LENGTH_SHORT).show();
		} else {
			changePassword();
		}
	}

	/**
	 * Applies the same phone checks as getChange. For example, 13800000000 passes, while
	 * 23800000000 or a ten-digit number shows the invalid-number toast.
	 */
	private void getCode() {
		getValue();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches("^1\\d{10}$", phone)) {
			Toast.makeText(this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
		} else {
			getVerifyCode();
		}
	}

	/**
	 * Sends the values captured by getValue. Success shows a toast and closes the screen. Failure
	 * logs the error text and passes it to ErrorService.forgetPasswordError.
	 */
	private void changePassword() {
		ForgetPasswordService mService = new ForgetPasswordService(this);
		mService.changePassword(phone, code, newPassword, new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Toast.makeText(ForgetPasswordActivity.this, getString(R.string.change_success), Toast.LENGTH_SHORT)
						.show();
				finish();
			}

			@Override
			public void onFailure(String error, Throwable e) {
				LogUtil.logEvent(ForgetPasswordActivity.class, null, "changePassword", "fail because of:" + error);
				ErrorService errorService = new ErrorService(ForgetPasswordActivity.this);
				errorService.forgetPasswordError(error);

			}
		});
	}

	// 手机号编辑框监听
	class PhoneEditChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(et_login_user.getText().toString())) {
				iv_del.setVisibility(View.GONE);
			} else {
				iv_del.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
			// Length is measured after trim. Truncation keeps the first 11 characters and moves
			// the cursor to the end. The resulting setText fires this watcher again, but the text
			// is then short enough, so it stops there.
			String editPhoneStr = et_login_user.getText().toString().trim();
			// 超过最大长度时截断
			if (editPhoneStr.length() > NUMBER_MAX_LEN) {
				ToastUtils.showWarning(ForgetPasswordActivity.this, getString(R.string.input_too_much));
				editPhoneStr = editPhoneStr.substring(0, NUMBER_MAX_LEN);
				et_login_user.setText(editPhoneStr);
				et_login_user.setSelection(editPhoneStr.length());
			}
		}

	}

	// 密码编辑框变化监听
	class PWDEditChangedListener implements TextWatcher {
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Removes every space by splitting on it and joining the pieces, so "ab cd" becomes
			// "abcd". The setText re-enters the watcher, which then finds no space and does
			// nothing.
			if (s.toString().contains(" ")) {
				String[] str = s.toString().split(" ");
				String str1 = "";
				for (int i = 0; i < str.length; i++) {
					str1 += str[i];
				}
				et_login_pwd.setText(str1);
				et_login_pwd.setSelection(str1.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {
			String editPWDStr = et_login_pwd.getText().toString().trim();
			// 超过最大长度时截断
			if (editPWDStr.length() > PWD_MAX_LEN) {
				ToastUtils.showWarning(ForgetPasswordActivity.this, getString(R.string.input_too_much));
				editPWDStr = editPWDStr.substring(0, PWD_MAX_LEN);
				et_login_pwd.setText(editPWDStr);
				et_login_pwd.setSelection(editPWDStr.length());
			}
		}
	}

	// 验证码编辑框监听
	class VerifyCodeEditTextChange implements TextWatcher {
		CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty code disables the confirm label and any text enables it. The label's
			// clickability is then recomputed from all three flags.
			if (TextUtils.isEmpty(et_verification_code.getText().toString())) {
				isVerifiy_codeEmpty = true;
				tv_sure_change.setEnabled(false);
			} else {
				isVerifiy_codeEmpty = false;
				tv_sure_change.setEnabled(true);
			}
			updateSureButtonBg();

		}
	}

	private void updateSureButtonBg() {
		// The confirm label is clickable only when none of the three empty flags is set.
		if (isUserNameEmpty || isVerifiy_codeEmpty || isPWDEmpty) {
			tv_sure_change.setClickable(false);
		} else {
			tv_sure_change.setClickable(true);
		}
	}

	private void getVerifyCode() {
		// Reads the phone from the field again. Since getCode has just run getValue, this is the
		// same text that passed validation.
		String phoneNumber = et_login_user.getText().toString();
		ForgetPasswordService mService = new ForgetPasswordService(ForgetPasswordActivity.this);
		mService.getForgetPasswordVerifyCode(phoneNumber, new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG, "验证码获取成功");
				// The countdown starts only after the server accepts the request. Each successful
				// request restarts the single 60 s timer.
				time.cancel();
				time.start();
			}

			@Override
			public void onFailure(String error, Throwable e) {
				LogUtil.logEvent(ForgetPasswordActivity.class, null, "getVerifyCode", "fail because of:" + error);
				ToastUtils.showToast(ForgetPasswordActivity.this, error);

				// Resets the label to the retry text and makes it clickable, so the user can ask
				// again without waiting for a countdown.
				tv_getcode.setText(R.string.getverficode_again);
				tv_getcode.setClickable(true);

			}
		});
	}
}
