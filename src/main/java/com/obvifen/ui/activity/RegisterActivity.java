/*
 * Registers a new account by phone number, password and verification code, then logs the user in
 * automatically. The user first loads a captcha image, and getInputcode() validates the phone and
 * captcha before getVerifyCode() asks the server for a code and starts a 60-second TimeCount on
 * the get-code label. register() validates the form and sends the user to the agreement screen
 * until onActivityResult() sets isAgreed. It then calls registerAccount(), whose success calls
 * login(), which stores the token and calls loadUser(). Three empty-field flags, updated by text
 * watchers, decide through updateRegisterButtonBg() whether the register button is enabled.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for every tappable view wired in init(), and as the global-layout
 * listener registered on the decor view in onCreate().
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener{
	private final String TAG= "RegisterActivity";
	private ImageView iv_left;//左边图标
	private TextView tv_title_name;//标题
	private ImageView iv_right;//右边图标
	private TextView tv_right;//右边文本
	private TextView tv_getcode;//获取验证码
	private TextView tv_protocol;;//用户协议
	private TextView tv_zhengce;//隐私协议
	private TextView tv_login;//马上登录
	private EditText et_login_user;//登录帐号输入框
	private EditText et_verification_code;//验证码输入框
	private EditText et_login_pwd;//密码输入框
	private ImageView iv_pwd_show_hide;//密码是否显示切换按钮
	private Button bt_register;//注册按钮
	private ImageView iv_del;//删除输入按钮
	private View rootView;
	/**
	 * Starts false, so the first valid register tap opens the agreement screen instead of
	 * registering; only onActivityResult() changes it.
	 */
	private boolean isAgreed=false;
	/**
	 * Both agreement launches use this code, and onActivityResult() does not check it, so a result
	 * from the protocol link also sets isAgreed.
	 */
	public static final int AGREEMEN_REQUEST_CODE = 101;
	/**
	 * All three flags start true to match the empty fields, so the register button starts
	 * disabled; only the afterTextChanged callbacks update them.
	 */
	private boolean isUserNameEmpty= true;//帐号是否为空
	private boolean isVerifiy_codeEmpty = true;//验证码是否为空
	private boolean isPWDEmpty = true;//密码是否为空
	private boolean isPWDShow = false;//密码是否选择显示
	private EditText pictureCode;
	private ImageView pictureCodeImg;
	private TextView changePictureCode;
	/**
	 * Equals the length accepted by the phone pattern, which is a 1 followed by ten digits.
	 */
	private int NUMBER_MAX_LEN=11;// 账号输入最长位数
	/**
	 * Also the upper bound in register()'s length check; the password pattern hard-codes the same
	 * 12.
	 */
	private int PWD_MAX_LEN=12;// 用户密码最长输入位数
	/**
	 * At most one countdown is kept: a successful code request cancels and replaces it, and
	 * onDestroy() cancels it.
	 */
	private TimeCount timeCount;
	/**
	 * Checks run in order, and the first failure shows a toast and stops, so no request is sent.
	 * For example, "13800000000" passes the pattern, but a 10-digit number or one starting with 2
	 * does not.
	 */
	private void getInputcode() {
		String userAccount = et_login_user.getText().toString();
		String codes = pictureCode.getText().toString();
		//获取验证码
		if (TextUtils.isEmpty(userAccount)) {
			ToastUtils.showToast(this, getString(R.string.phonenumber_hint));
			return;
		}
		//手机号：以1开头的11位数字
		if (!Pattern.matches("^1\\d{10}$", userAccount)) {
			ToastUtils.showToast(this, getString(R.string.input_right_phonenumber));
			return;
		}

		if (TextUtils.isEmpty(codes)){
			ToastUtils.showToast(this, getString(R.string.picture_code_hint));
			return;
		}

		getVerifyCode();
	}
	/**
	 * Memory and disk caching are both off, so every call downloads a fresh captcha from the same
	 * fixed URL; this is what makes the change-captcha link show a new image.
	 */
	private void getPictureCode(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		String imageUrl = "https://api.example/api/verification/captcha";
		Log.e("imageUrl====",imageUrl);
		ImageLoader.getInstance().displayImage(imageUrl,pictureCodeImg,options);
	}

	//获取用户信息
	private void loadUser(){
		UserService service = new UserService(BaseApplication.getInstance());
		service.getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String msg, Throwable e) {
				LogUtil.logEvent(LoginActivity.class, null, "getUser", "fail because of:" + msg);
				Log.d(TAG,"getuser失败");
				DeviceUtils.setHasLogin(false, RegisterActivity.this);
				ToastUtils.showToast(RegisterActivity.this, msg);
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {

				Log.d(TAG,"获取用户信息成功");
				UserModel userModel = (UserModel) response.toObject(UserModel.class);
				BaseApplication.getInstance().setUserModel(userModel);
				String expirationTime = userModel.expirationTime;

				// The VIP flag stays false unless the expiration time parses in the given pattern
				// and is later than the current time. A parse failure is only printed and also
				// leaves it false.
				boolean isVip = false;
				if(!TextUtils.isEmpty(expirationTime)){
					try {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(System.currentTimeMillis());//获取当前时间

						if (simpleDateFormat.parse(expirationTime).getTime() > date.getTime()){
							isVip = true;
							Log.d(TAG,"该用户为VIP，到期日为"+expirationTime);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				// Saved in every success case and overwrites the false value written by login().
				DeviceUtils.setVip(BaseApplication.getInstance(),isVip);
				DeviceUtils.setLimitUserNum(BaseApplication.getInstance(),userModel.limitUserNum);

				// The activity navigates onward and finishes only when fullName is empty;
				// otherwise it stays on this screen.
				if(TextUtils.isEmpty(userModel.fullName)) {//去完善页面
					Intent intent = new Intent(RegisterActivity.this, UserMessageActivity.class);
					intent.putExtra("userModel", userModel);
					intent.putExtra("userFlag","2");
					startActivity(intent);
					finish();

				}
			}
		});
	}

	/**
	 * Inner class so its callbacks can update tv_getcode directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 计时完毕时触发
			tv_getcode.setText(R.string.getverficode_again);
			// Makes the label tappable again once the countdown ends.
			tv_getcode.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			tv_getcode.setClickable(false);
			tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));
		}
	}
	/**
	 * Reads both fields again rather than taking them from getInputcode(). On failure it restores
	 * the label and makes it tappable; on success it starts a 60-second countdown that ticks every
	 * second.
	 */
	private void getVerifyCode() {

		String userAccount = et_login_user.getText().toString();
		String codes = pictureCode.getText().toString();
		new RegisterService(this).getRegisterVerifyCode(userAccount,codes,new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String msg, Throwable e) {
				LogUtil.logEvent(RegisterActivity.class, null, "getVerifyCode", "fail because of:" + msg);
				ToastUtils.showToast(RegisterActivity.this,msg);
				tv_getcode.setText(R.string.getverficode_again);
				tv_getcode.setClickable(true);

			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG,"验证码获取成功");
				// Cancelling the previous timer stops two countdowns from writing to the same
				// label.
				if (timeCount != null) {
					timeCount.cancel();
				}
				timeCount = new TimeCount(60000, 1000);
				timeCount.start();
			}
		});
	}

	/**
	 * Opens the login screen without finishing this activity.
	 */
	private void goBack() {
		startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
	}

	/**
	 * Must run after setContentView(), because every view here comes from findViewById(). The
	 * early updateRegisterButtonBg() call runs while all flags are still true, so it disables the
	 * button before any watcher is attached.
	 */
	private void init(){
		iv_left = (ImageView)findViewById(R.id.iv_left);
		tv_title_name = (TextView)findViewById(R.id.tv_title_name);
		iv_right = (ImageView)findViewById(R.id.iv_right);
		tv_right = (TextView)findViewById(R.id.tv_right);
		tv_title_name.setText(R.string.register);
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);

		tv_getcode = (TextView)findViewById(R.id.tv_getcode);
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);
		tv_zhengce = (TextView)findViewById(R.id.tv_zhengce);
		tv_login = (TextView)findViewById(R.id.tv_login);
		et_login_user = (EditText)findViewById(R.id.et_login_user);
		et_verification_code = (EditText)findViewById(R.id.et_verification_code);
		et_login_pwd = (EditText)findViewById(R.id.et_login_pwd);
		bt_register = (Button) findViewById(R.id.bt_register);
		iv_pwd_show_hide = (ImageView)findViewById(R.id.iv_pwd_show_hide);
		iv_del = (ImageView)findViewById(R.id.iv_del);
		pictureCode = (EditText)findViewById(R.id.picture_code);
		pictureCodeImg = (ImageView) findViewById(R.id.picture_code_img);
		changePictureCode = (TextView)findViewById(R.id.change_picture_code);

		tv_getcode.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);
		tv_zhengce.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		iv_pwd_show_hide.setOnClickListener(this);
		iv_del.setOnClickListener(this);
		changePictureCode.setOnClickListener(this);
		updateRegisterButtonBg();

		et_login_user.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//帐号超过最大长度时截断
				String mAccount = RegisterActivity.this.et_login_user.getText().toString().trim();
				if (mAccount.length() > NUMBER_MAX_LEN){
					ToastUtils.showLongToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.input_too_much));
					mAccount = mAccount.substring(0,NUMBER_MAX_LEN);
					RegisterActivity.this.et_login_user.setText(mAccount);
					RegisterActivity.this.et_login_user.setSelection(mAccount.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The delete icon is shown only while the account field has text.
				if (TextUtils.isEmpty(s)){
					isUserNameEmpty = true;
					iv_del.setVisibility(View.GONE);
				}else {
					isUserNameEmpty = false;
					iv_del.setVisibility(View.VISIBLE);
				}

				updateRegisterButtonBg();
			}
		});

		et_verification_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)){
					isVerifiy_codeEmpty = true;
				}else {
					isVerifiy_codeEmpty = false;
				}
				updateRegisterButtonBg();
			}
		});

		et_login_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//密码超过最大长度时截断
				String mPWD = RegisterActivity.this.et_login_pwd.getText().toString().trim();
				if (mPWD.length() > PWD_MAX_LEN){
					ToastUtils.showLongToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.input_too_much));
					mPWD = mPWD.substring(0,PWD_MAX_LEN);
					RegisterActivity.this.et_login_pwd.setText(mPWD);
					RegisterActivity.this.et_login_pwd.setSelection(mPWD.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)){
					isPWDEmpty = true;
				}else {
					isPWDEmpty = false;
				}
				updateRegisterButtonBg();
			}
		});
	}

	/**
	 * Called after a successful registration with the same account and password the user typed.
	 */
	private void login(String username,String pwd) {
		new LoginService(this).login(username,pwd,new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String msg, Throwable e) {
				LogUtil.logEvent(RegisterActivity.class, null, "login", "fail because of:" + msg);
				Log.d(TAG, "登录失败");
				ToastUtils.showToast(RegisterActivity.this, msg);
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				// All login state is written before loadUser() runs, so that step starts from a
				// logged-in device state.
				LoginResultModel loginResultModel = (LoginResultModel) response.toObject(LoginResultModel.class);
				DeviceUtils.setToken(RegisterActivity.this,loginResultModel.token);
				DeviceUtils.setHasLogin(true,RegisterActivity.this);
				// Starts as non-VIP; loadUser() then sets the real value from the expiration
				// time.
				DeviceUtils.setVip(RegisterActivity.this,false);
				DeviceUtils.setAccountId(RegisterActivity.this,String.valueOf(loginResultModel.accountId));
				DeviceUtils.setRememberLogin(true,RegisterActivity.this);

				loadUser();
			}
		});
	}


	/**
	 * Validates in order and stops at the first failure with its own toast. For example, "abc"
	 * fails the 4–12 length check, while "abc_12" passes the length check but fails the
	 * letters-and-digits pattern.
	 */
	private void register() {
		String account= et_login_user.getText().toString();
		String pwd= et_login_pwd.getText().toString();
		String verfiy_codeString = et_verification_code.getText().toString();

		if (TextUtils.isEmpty(account)) {
			ToastUtils.showToast(this, getString(R.string.phonenumber_hint));
			return;
		}
		//手机号：以1开头的11位数字
		if (!Pattern.matches("^1\\d{10}$", account)) {
			ToastUtils.showToast(this, getString(R.string.input_right_phonenumber));
			return;
		}

		if (TextUtils.isEmpty(verfiy_codeString)) {
				ToastUtils.showToast(this, getString(R.string.please_input_verificode));
				return;
			}

		if (TextUtils.isEmpty(pwd)) {
				ToastUtils.showToast(this,getString(R.string.please_input_pwd));
				return;
			}
		//密码长度4-12位
		if(pwd.length() < 4 || pwd.length() > PWD_MAX_LEN){
			ToastUtils.showToast(this,getString(R.string.please_ensure_4_12_pwd));
			return;
		}

		//密码只能由数字和字母组成
		if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", pwd)) {
			ToastUtils.showToast(this, getString(R.string.password_numbers_letters));
			return;
		}

		// Returns without registering, so after agreeing the user has to tap register again.
		if(!isAgreed) {
			Intent intent = new Intent(this, UserAgreemetActivity.class);
			startActivityForResult(intent, AGREEMEN_REQUEST_CODE);
			return;
		}

		//保存登录名
		DeviceUtils.saveAccount(et_login_user.getText().toString().trim());
		// register() runs from onClick on the UI thread, so runOnUiThread() runs registerAccount()
		// right away.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				registerAccount();
			}
		});
	}

	/**
	 * Builds the request from the current field values plus fixed values for locked and code.
	 */
	private void registerAccount() {

		String phoneNumberString = et_login_user.getText().toString();
		String verficodeString = et_verification_code.getText().toString();
		RegisterModel registerModel = new RegisterModel();
		registerModel.phone = phoneNumberString;
		registerModel.verifyCode = verficodeString;
		registerModel.locked = true;
		registerModel.password = et_login_pwd.getText().toString();
		registerModel.code = "200018";
		new RegisterService(this).register(registerModel, new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String msg, Throwable e) {
				LogUtil.logEvent(RegisterActivity.class, null, "registerAccount", "fail because of:" + msg);
				Log.d(TAG,"注册--"+msg);
				// Failures go to ErrorService with the server message, and this method shows no
				// toast of its own.
				new ErrorService(RegisterActivity.this).registerError(msg);
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Toast.makeText(RegisterActivity.this,getString(R.string.regidther_success),Toast.LENGTH_SHORT).show();
				//自动登录
				login(et_login_user.getText().toString(),et_login_pwd.getText().toString());
			}
		});
	}

	/**
	 * The button is enabled and gets the selector background only when all three fields are
	 * non-empty.
	 */
	private void updateRegisterButtonBg(){
		if (isUserNameEmpty || isVerifiy_codeEmpty || isPWDEmpty){
			bt_register.setClickable(false);
			bt_register.setBackgroundResource(R.drawable.bt_register_uable);
		}else {
			bt_register.setClickable(true);
			bt_register.setBackgroundResource(R.drawable.bt_register_selector);
		}
	}

	/**
	 * Any result other than RESULT_OK clears the agreement, including backing out of the agreement
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			isAgreed = true;
		}else{
			isAgreed = false;
		}
	}

	/**
	 * The order matters: the layout is set before init() looks up views, and the captcha loads
	 * after pictureCodeImg is assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.acitivty_register);
		init();
		rootView = getWindow().getDecorView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		getPictureCode();
	}

	/**
	 * Cancelling here stops onTick() and onFinish() from touching views after the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (timeCount != null) {
			timeCount.cancel();
			timeCount = null;
		}
		super.onDestroy();
	}

	/**
	 * Compares the root view height with the visible window frame to tell whether the soft
	 * keyboard is likely showing.
	 */
	@Override
	public void onGlobalLayout() {
		//判断窗口可见区域大小
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		//屏幕高度和Window可见区域高度差值超过阈值时认为软键盘显示中
		int heightDifference = rootView.getRootView().getHeight() - (r.height());

		// The threshold is 100 dp in pixels; on a density-3 screen that is 300 px.
		if (heightDifference > Math.round(QMUIDisplayHelper.dp2px(this,100))) {
			int[] location = new int[2];
			et_login_pwd.getLocationOnScreen(location);
		}
	}

	/**
	 * The back key opens the login screen and then hands the event to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches on the id of the tapped view; each id corresponds to a listener set in init().
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.iv_left:
				goBack();
				break;
			case R.id.tv_getcode:
				getInputcode();
				break;
			case R.id.tv_protocol:

				Intent intent=new Intent(RegisterActivity.this, UserAgreemetActivity.class);
				startActivityForResult(intent,AGREEMEN_REQUEST_CODE );
				break;
			// Opens the same agreement activity with a flag extra but without asking for a result,
			// so isAgreed is left unchanged.
			case R.id.tv_zhengce:
				Intent intent1 = new Intent(RegisterActivity.this, UserAgreemetActivity.class);//跳转到隐私协议页面
				intent1.putExtra("flag",12);
				startActivity(intent1);
				break;
			case R.id.tv_login:
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				break;
			case R.id.bt_register:
				register();
				break;
			case R.id.iv_pwd_show_hide:
				// Swaps the transformation method, icon and flag together, so the next tap
				// reverses this one.
				if (isPWDShow){ //显示状态，隐藏
					et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
					isPWDShow = false;
				}else {
					et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
					isPWDShow = true;
				}
				// Keeps the cursor at the end of the password after the display mode changes.
				et_login_pwd.setSelection(et_login_pwd.getText().length());
				break;
			case R.id.iv_del:
				// Clearing the field fires its watcher, which hides this icon and disables the
				// register button.
				et_login_user.setText("");
				break;
			case R.id.change_picture_code:
				getPictureCode();
				break;
		}
	}

}
