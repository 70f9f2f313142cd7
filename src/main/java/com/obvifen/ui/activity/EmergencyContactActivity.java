/*
 * Edits the name and phone number of an emergency contact, pre-filled from the Name and Number
 * extras. Saving validates both fields. When the userFlag extra is "1", the values are first sent
 * through UserService.updateEmergencyContacts; otherwise they are returned directly. Each path
 * that saves finishes with RESULT_OK and the trimmed values under the same Name and Number keys.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import java.util.regex.Pattern;

//紧急联系人
public class EmergencyContactActivity extends BaseActivity implements
		OnClickListener {
	
	private EditText et_emergency_name;
	private EditText et_emergency_number;
	private String emergencyName;
	private String emergencyNumber;
	
	String userFlag;
	 private ImageView iv_left;
     private TextView tv_title_name;
     private ImageView iv_right;
     private TextView tv_right;
	private UserModel userModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_contact);
		initTitleBar();
		
		emergencyName=getIntent().getStringExtra("Name");
		emergencyNumber=getIntent().getStringExtra("Number");
		userFlag = getIntent().getStringExtra("userFlag");
		et_emergency_name = (EditText) findViewById(R.id.et_emergency_name);
		et_emergency_number = (EditText) findViewById(R.id.et_emergency_number);
		et_emergency_name.setText(emergencyName);
		et_emergency_number.setText(emergencyNumber);
		
		// Moves the cursor to the end of each pre-filled field. Because it also reads the length
		// of emergencyNumber, this branch relies on Number being passed whenever Name is.
		if (emergencyName!=null) {
			et_emergency_name.setSelection(emergencyName.length());
			et_emergency_number.setSelection(emergencyNumber.length());
		}
		
	}
	
	/**
	 * 初始化 标题栏
	 */
	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		
		tv_title_name.setText(R.string.emergency_contact);
		
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);
		
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(R.string.save);
		tv_right.setOnClickListener(this);
	}
	
	/**
	 * Hands the trimmed field values back to the caller under the keys read in onCreate, then
	 * closes the screen.
	 */
	private void sendResult() {
		Intent data = new Intent();
		data.putExtra("Name", et_emergency_name.getText().toString().trim());
		data.putExtra("Number",
				et_emergency_number.getText().toString().trim());
		setResult(RESULT_OK, data);
		finish();
	}
	private void updateContacts(){
		String emergency_name = et_emergency_name.getText().toString().trim();
		String emergency_number = et_emergency_number.getText().toString()
				.trim();
		// The checks run in order: name, number, then format. The first failure shows a toast and
		// returns without saving.
		if (TextUtils.isEmpty(emergency_name)) {
			Toast.makeText(this, R.string.emergency_name_empty_toast,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(emergency_number)) {
			Toast.makeText(this, R.string.emergency_number_empty_toast,
					Toast.LENGTH_SHORT).show();
			return;
		}else if(!Pattern.matches("^1\\d{10}$", emergency_number)){
            ToastUtils.showToast(EmergencyContactActivity.this,
                    getString(R.string.input_right_phonenumber));
            return;	
		}
		// Only a userFlag of "1" saves on the server. Any other value, including a missing extra,
		// just returns the values to the caller.
		if ("1".equals(userFlag)) {
			UserService userService = new UserService(
					this);
			userService.updateEmergencyContacts(emergency_name,
					emergency_number,
					new ResultCallback<AsynClient.HttpResponse>() {

						public void onSuccess(AsynClient.HttpResponse response) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											EmergencyContactActivity.this,
											R.string.update_success,
											Toast.LENGTH_SHORT).show();
								}
							});
							sendResult();

						};

						// On failure the screen stays open with the server message, so the user
						// can edit and save again.
						public void onFailure(String errorMessage,
								java.lang.Throwable e) {

							ToastUtils.showToast(EmergencyContactActivity.this,
									errorMessage + "," + "修改失败");
							LogUtil.logEvent(EmergencyContactActivity.class,
									null, "updateEmergencyContacts",
									"fail because of:" + errorMessage);
						};
					});
		}else{
			sendResult();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left: {
			finish();
			break;
		}
		case R.id.tv_right: {
			updateContacts();
			break;
		}
		default:
			break;
		}
	}
}
