/*
 * Shows the details of the bound patch device and lets the user check its firmware or switch it
 * off. Each onResume calls bindData, which loads the stored record for the saved Bluetooth address
 * and fills the views, so changes made elsewhere show up on return. With network access, the
 * version row either opens the update dialog, whose success callback repaints the status on the UI
 * thread, or shows a latest-version dialog. The power-off button opens a confirmation dialog, and
 * its confirm action sends the shutdown request in closeDevice.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

public class FitpatchSettingActivity extends BaseActivity implements OnClickListener {

	private ImageView iv_left;
	private TextView tv_title_name;
	private ImageView iv_right;
	private TextView tv_right;
	private TextView tv_add_name;

	private TextView firmwareversion;

	private TextView serialnumber;
	private TextView hardware_number;
	private TextView light_switch;

	private TextView powerfrequencyfilter;
	private TextView highpassfiltervalue;
	private Button powerOffDeviceBtn;

	private FrameLayout ll_set_light, ll_set_bo, ll_set_g_bo, ll_set_name, check_version_layout;
	private static final int SEX_NAME = 11;
	private static final int SEX_LIGHT = 12;
	private static final int SEX_WIFI = 13;
	private static final int SEX_HEIGHT = 14;
	private static final int SEX_G_BO = 15;
	private static final int SEX_JIAOZ = 16;
	private static final int SEX_BANBEN = 17;
	DBFitPatch dbFitPatch;
	String firmwareVersionNum;
	private TextView fireware_up_info;
	String firmwareNewVersion;
	PaceMakerDialog laststVersionDialog;
	private String deviceMac;
	private final String TAG = "FitpatchSettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_fitpatch_setting);
		init();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();

	}

	private void init() {
		initTitleBar();
		ll_set_light = (FrameLayout) findViewById(R.id.ll_set_light);
		ll_set_bo = (FrameLayout) findViewById(R.id.ll_set_bo);
		ll_set_g_bo = (FrameLayout) findViewById(R.id.ll_set_g_bo);
		ll_set_name = (FrameLayout) findViewById(R.id.ll_set_name);
		check_version_layout = (FrameLayout) findViewById(R.id.check_version_layout);

		tv_add_name = (TextView) findViewById(R.id.tv_add_name);
		light_switch = (TextView) findViewById(R.id.light_switch);
		fireware_up_info = (TextView) findViewById(R.id.version_name);
		powerfrequencyfilter = (TextView) findViewById(R.id.powerfrequencyfilter);
		highpassfiltervalue = (TextView) findViewById(R.id.highpassfiltervalue);
		serialnumber = (TextView) findViewById(R.id.serialnumber);
		hardware_number = (TextView) findViewById(R.id.hardware_number);
		powerOffDeviceBtn = (Button) findViewById(R.id.power_off_device_btn);

		// firmwareversion and fireware_up_info are looked up with the same id, so both fields
		// refer to one view. In bindData the update-status text, written last, is what stays
		// visible.
		firmwareversion = (TextView) findViewById(R.id.version_name);

		check_version_layout.setOnClickListener(this);
		powerOffDeviceBtn.setOnClickListener(this);
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.about_ble);
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);
	}

	/**
	 * Reloads the record on every call, keyed by the address from DeviceUtils. It relies on the
	 * query returning a record, because its fields are read directly. firmwareNewVersion is
	 * captured here and shown later by the upgrade callback.
	 */
	public void bindData() {
		deviceMac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
		dbFitPatch = FitpatchDaoOpe.queryByMac(deviceMac);
		firmwareVersionNum = dbFitPatch.getFirmwareVersion();
		firmwareNewVersion = DeviceUtils.getFirmwareVersion();

		tv_add_name.setText(dbFitPatch.deviceName);

		serialnumber.setText(dbFitPatch.serialNumber);

		hardware_number.setText(dbFitPatch.model);
		// Boxed value: 1 maps to strong, and any other value or null maps to weak. The null check
		// must come first, because comparing a null Byte with 1 unboxes it and throws.
		Byte ecgFilterStrengthInt = dbFitPatch.ecgFilterStrength;
		if (null != ecgFilterStrengthInt) {
			if (ecgFilterStrengthInt == 1) {
				highpassfiltervalue.setText(R.string.strong);

			} else {
				highpassfiltervalue.setText(R.string.weak);
			}
		} else {
			highpassfiltervalue.setText(R.string.weak);
		}

		// The power-frequency label is fixed at 50 Hz whatever the record holds.
		powerfrequencyfilter.setText(R.string.hz50);

		// A ledSwitch of 0 shows trun_on, and any other value shows trun_off.
		if (dbFitPatch.ledSwitch == 0) {
			light_switch.setText(R.string.trun_on);
		} else {
			light_switch.setText(R.string.trun_off);

		}

		firmwareversion.setText(dbFitPatch.firmwareVersion);
		// While the application flag reports a pending update, the row shows NEW in the highlight
		// color instead of the stored version.
		if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
			fireware_up_info.setText("NEW");
			fireware_up_info.setTextColor(getResources().getColor(R.color.version_color));
		} else {
			fireware_up_info.setText(firmwareVersionNum);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.check_version_layout:

			// Without network access only a toast appears. With it, a pending update opens the
			// update dialog, and otherwise the latest-version dialog opens.
			if (NetworkUtils.isNetworkAvailable()) {
				if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
					FirmwareUpdateUtil.getInstance().showUpdateDialog(this, new FirmwareUpdateUtil.FirmwareUpdateCallback() {
						@Override
						public void onSuccess() {
							// 固件升级成功，更新UI
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d("FitpatchSettingActivity", "固件升级成功");

									// The flag is read again after the upgrade. Only once it is
									// cleared does the row show firmwareNewVersion from bindData
									// in the normal value color.
									if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
										fireware_up_info.setText("NEW");
										fireware_up_info.setTextColor(getResources().getColor(R.color.version_color));
									} else {
										fireware_up_info.setText(firmwareNewVersion);
										fireware_up_info.setTextColor(getResources().getColor(R.color.value_color));
									}
								}
							});
						}
						// A failed upgrade leaves the row unchanged.
						@Override
						public void onFail() {
						}
					});

				} else {
					lastVersionDialog();
				}
			} else {
				ToastUtils.showToast(this, "网络异常，无法检测新的固件版本");
			}

			break;
		case R.id.power_off_device_btn:
			creatShutdownDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 最新版本提示对话框
	 */
	private void lastVersionDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.latest_version_layout, null);
		TextView confirm = (TextView) layout.findViewById(R.id.dialog_ok_btn);
		TextView info = (TextView) layout.findViewById(R.id.remind_content_msg);
		info.setText("心贴固件已经是最新版本了");
		// The dialog is kept in a field so the confirm listener can dismiss it. Each call builds a
		// new dialog and replaces the reference.
		laststVersionDialog = new PaceMakerDialog(this, layout);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				laststVersionDialog.dismiss();

			}
		});
		laststVersionDialog.show();
	}

	/**
	 * 关机对话框
	 */
	public void creatShutdownDialog() {
		final CommonDialog shutdownDialog = new CommonDialog(this, getString(R.string.remind),
				getString(R.string.sure_shutdown_device), getString(R.string.fitpatch_shutdown),
				getString(R.string.cancel));
		shutdownDialog.show();
		// Confirm dismisses the dialog before closeDevice sends the shutdown request. Cancel only
		// dismisses it.
		shutdownDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
			@Override
			public void doConfirm() {
				shutdownDialog.dismiss();
				closeDevice();

			}

			@Override
			public void doCancel() {
				shutdownDialog.dismiss();

			}

		});
	}

	/**
	 * Sends LogPackets.Type49. On success it disconnects, returns to MainActivity and finishes
	 * this screen. On failure it only logs, and the screen stays open.
	 */
	private void closeDevice() {
		BleManager.getInstance().bleDevice.sendRequest(new LogPackets.Type49(), new ResultCallback<BleResponse>() {
			@Override
			public void onSuccess(BleResponse response) {
				// Disconnect from the device
				BleManager.getInstance().disconnect();
				// MainActivity is started before this screen finishes. The toast below still uses
				// this activity as its context.
				Intent intent = new Intent(FitpatchSettingActivity.this, MainActivity.class);
				startActivity(intent);
				finish();

				Log.e("设备关机  SysPowerManager", "onSuccess " + EventTypeUtils.toText(response.getPayload()));
				ToastUtils.showToast(FitpatchSettingActivity.this, getString(R.string.shutdown_device_success));
			}

			@Override
			public void onFailure(Throwable e) {
				String error = e.getMessage();
				LogUtil.logEvent(FitpatchSettingActivity.class, null, "closeDevice", "fail because of:" + error);
				Log.e("设备关机  SysPowerManager", "onFailure" + e.toString());
			}
		});
	}

}
