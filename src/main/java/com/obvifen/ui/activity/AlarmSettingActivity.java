/*
 * Shows and edits alert switches and heart-rate limits. On create it fetches the saved settings
 * from AlarmSettingService and maps the response into the alarmState boolean array: 23 entries in
 * full alarm mode, 7 otherwise. It stores the model, the limits and the array in BaseApplication,
 * then builds the list over that array. Tapping a limit row launches HeartRateLimitMaxActivity for
 * a result, and onActivityResult writes the returned limit back into the fields. Leaving through
 * the back key or the left title icon copies alarmState and both limits into the stored model,
 * uploads it, and finishes once the upload reports back, whether it succeeded or failed.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.adapter.AlarmAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "AlarmSettingActivity";
  //最大心率限制
  private static final int HEART_RATE_MAX = 21;
  //最小心率限制
  private static final int HEART_RATE_MIN = 22;
  private ImageView iv_left;
  private TextView tv_title_name;
  private ImageView iv_right;
  private TextView tv_right;
  /**
   * Switch states in list order. The array is null until the first successful fetch. The
   * index-to-field mapping in getAlarmSetting must match the one in setAlarmSettingInfo, or
   * switches are saved to the wrong fields.
   */
  boolean alarmState[];
  /**
   * The limits are kept as strings because they travel to the editor as Intent string extras. They
   * are parsed with Integer.valueOf when stored in BaseApplication or uploaded, so they must hold
   * decimal digits.
   */
  String heartRateLimitMax = "100";
  String heartRateLimitMin = "60";

  /**
   * Created in initAlarmSettingView. Limit results can only come from taps on that list, so the
   * adapter is set by the time onActivityResult uses it.
   */
  private AlarmAdapter alarmAdapter;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_setting_layout);
    // The title bar is wired before the fetch, so the back icon already works while the request is
    // in flight; leaving then finds alarmState null and just finishes.
    initTitleBar();
    getAlarmSetting();
  }

  /**
   * 获取警报设置信息
   */
  private void getAlarmSetting() {
    //1.判断网络连接
    if (!NetworkUtils.isNetworkAvailable()) {
      Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT)
          .show();
      // Returning here leaves alarmState null, so no list is built and leaving the screen skips the
      // upload.
      return;
    }
    // The dialog is hidden in both callbacks, so each reply closes it.
    LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
    //2.获取预警设置信息
    new AlarmSettingService(this)
        .getAlarmSetting(
            new ResultCallback<AsynClient.HttpResponse>() {
              @Override
              public void onFailure(String errorMsg, Throwable exception) {
                LogUtil.logEvent(AlarmSettingActivity.class, null, "getAlarmSetting",
                    "fail because of:" + errorMsg);
                Log.d(TAG, "预警设置信息获取失败");
                LoadingDialog.hideLoadingDialog();
                ToastUtils.showToast(AlarmSettingActivity.this, errorMsg);
              }

              @Override
              public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                Log.d(TAG, "预警设置信息获取成功");
                AlarmSettingModel alarmSettingModel;
                // The same mode check is repeated in the click handler and in setAlarmSettingInfo.
                // All three must agree, or the indices map to different fields.
                if (DeviceUtils.isFullAlarmMode(AlarmSettingActivity.this)) {
                  alarmState = new boolean[23];
                  // An empty body means there are no saved settings. Entries 0 and 1 start on and
                  // the other 21 stay off, since a new boolean array is all false.
                  if (TextUtils.isEmpty(String.valueOf(response.body))) {
                    alarmState[0] = true;
                    alarmState[1] = true;
                    alarmState[2] = false;
                    alarmSettingModel = new AlarmSettingModel();
                    alarmSettingModel.asys = true;
                    alarmSettingModel.vfvta = true;
                    alarmSettingModel.tacVoice = false;
                    alarmSettingModel.heartRateLimitMax = 100;
                    alarmSettingModel.heartRateLimitMin = 60;
                  } else {
                    alarmSettingModel = (AlarmSettingModel) response.toObject(AlarmSettingModel.class);
                    // Entries 0 and 1 are forced on whatever the server returned;
                    // setAlarmSettingInfo later copies them into asys and vfvta.
                    alarmState[0] = true;
                    alarmState[1] = true;
                    alarmState[2] = alarmSettingModel.tac;
                    alarmState[3] = alarmSettingModel.brd;
                    alarmState[4] = alarmSettingModel.vta;
                    alarmState[5] = alarmSettingModel.vbrd;
                    alarmState[6] = alarmSettingModel.nsvt;
                    alarmState[7] = alarmSettingModel.vrt;
                    alarmState[8] = alarmSettingModel.run;
                    alarmState[9] = alarmSettingModel.cpt;
                    alarmState[10] = alarmSettingModel.mti;
                    alarmState[11] = alarmSettingModel.bgm;
                    alarmState[12] = alarmSettingModel.tgm;
                    alarmState[13] = alarmSettingModel.vpb;
                    alarmState[14] = alarmSettingModel.ireg;
                    alarmState[15] = alarmSettingModel.af;
                    alarmState[16] = alarmSettingModel.pas;
                    alarmState[17] = alarmSettingModel.mis;
                    alarmState[18] = alarmSettingModel.pns;
                    alarmState[19] = alarmSettingModel.pnp;
                    alarmState[20] = alarmSettingModel.pnc;
                    alarmState[21] = alarmSettingModel.stealert;
                    alarmState[22] = alarmSettingModel.stdalert;
                  }

                } else {
                  alarmState = new boolean[7];
                  // With no saved settings, all seven switches start off and the limits default to
                  // 100 and 60.
                  if (TextUtils.isEmpty(String.valueOf(response.body))) {
                    alarmState[0] = false;
                    alarmState[1] = false;
                    alarmState[2] = false;
                    alarmState[3] = false;
                    alarmState[4] = false;
                    alarmState[5] = false;
                    alarmState[6] = false;
                    alarmSettingModel = new AlarmSettingModel();
                    alarmSettingModel.heartRateLimitMax = 100;
                    alarmSettingModel.heartRateLimitMin = 60;
                  } else {
                    alarmSettingModel = (AlarmSettingModel) response.toObject(AlarmSettingModel.class);
                    // The seven entries map in order to tac, brd, ireg, af, vpb, pas and mis, and
                    // setAlarmSettingInfo reads them back with the same indices.
                    alarmState[0] = alarmSettingModel.tac;
                    alarmState[1] = alarmSettingModel.brd;
                    alarmState[2] = alarmSettingModel.ireg;
                    alarmState[3] = alarmSettingModel.af;
                    alarmState[4] = alarmSettingModel.vpb;
                    alarmState[5] = alarmSettingModel.pas;
                    alarmState[6] = alarmSettingModel.mis;
                  }
                }
                // The integer limits become strings, e.g. 100 becomes "100", for the extras sent
                // to the limit editor.
                heartRateLimitMax = String.valueOf(alarmSettingModel.heartRateLimitMax);
                heartRateLimitMin = String.valueOf(alarmSettingModel.heartRateLimitMin);
                //设置最大心率限制
                BaseApplication.getInstance()
                    .setHeartRateMax(alarmSettingModel.heartRateLimitMax);
                //设置最小心率限制
                BaseApplication.getInstance()
                    .setHeartRateMin(alarmSettingModel.heartRateLimitMin);
                //保存预警设置信息
                BaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);
                //保存预警信息数组
                BaseApplication.getInstance().setAlarmState(alarmState);
                Log.d(TAG, "get heartRateLimitMax ====== " + heartRateLimitMax);
                Log.d(TAG, "get heartRateLimitMin ====== " + heartRateLimitMin);
                // The list is built only after alarmState exists, because the adapter is given this
                // array.
                initAlarmSettingView();
              }
            });
  }

  /**
   * 初始化警报列表
   */
  private void initAlarmSettingView() {

    // String.valueOf of an int is never empty, so after a fetch these keep the fetched values; the
    // checks only restore 100 and 60 when a field is empty.
    if (TextUtils.isEmpty(heartRateLimitMax)) {
      heartRateLimitMax = "100";
    }
    if (TextUtils.isEmpty(heartRateLimitMin)) {
      heartRateLimitMin = "60";
    }

    ListView alarmList = findViewById(R.id.alarm_list);
    // The adapter gets the same array reference that setAlarmSettingInfo later reads, so whatever
    // the array holds at exit is what gets uploaded.
    alarmAdapter = new AlarmAdapter(this, alarmState);
    alarmList.setAdapter(alarmAdapter);
    alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In full mode the limit rows sit at positions 2 and 3, otherwise at 0 and 1. A row opens
        // the editor only while the alarmState entry at its own position is true, so tapping
        // position 2 with alarmState[2] false does nothing.
        if (DeviceUtils.isFullAlarmMode(AlarmSettingActivity.this)) {
          //最大限制心率
          if (position == 2 && alarmState[2]) {
            Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
            // Both rows launch HeartRateLimitMaxActivity. The extra key HeartRateLimitMax or
            // HeartRateLimitMin tells it which limit to edit, and both current values are sent
            // along with it.
            intent.putExtra("HeartRateLimitMax", "HeartRateLimitMax");
            intent.putExtra("maxValue", heartRateLimitMax);
            intent.putExtra("minValue", heartRateLimitMin);
            startActivityForResult(intent, HEART_RATE_MAX);
          }
          //最小限制心率
          if (position == 3 && alarmState[3]) {
            Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
            intent.putExtra("HeartRateLimitMin", "HeartRateLimitMin");
            intent.putExtra("minValue", heartRateLimitMin);
            intent.putExtra("maxValue", heartRateLimitMax);
            startActivityForResult(intent, HEART_RATE_MIN);
          }
        } else {
          //最大限制心率
          if (position == 0 && alarmState[0]) {
            Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
            intent.putExtra("HeartRateLimitMax", "HeartRateLimitMax");
            intent.putExtra("maxValue", heartRateLimitMax);
            intent.putExtra("minValue", heartRateLimitMin);
            startActivityForResult(intent, HEART_RATE_MAX);
          }
          //最小限制心率
          if (position == 1 && alarmState[1]) {
            Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
            intent.putExtra("HeartRateLimitMin", "HeartRateLimitMin");
            intent.putExtra("minValue", heartRateLimitMin);
            intent.putExtra("maxValue", heartRateLimitMax);
            startActivityForResult(intent, HEART_RATE_MIN);
          }
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled editor leaves both limits unchanged.
    if (resultCode == RESULT_CANCELED) {
      Log.d(TAG, "RESULT_CANCELED==========");
    } else {
      // requestCode is HEART_RATE_MAX (21) or HEART_RATE_MIN (22), the codes passed to
      // startActivityForResult in the click handler.
      switch (requestCode) {
        case HEART_RATE_MAX:
          if (resultCode == RESULT_OK) {
            // The editor must return digits under the same key it was launched with, because
            // Integer.valueOf parses the value at once.
            heartRateLimitMax = data.getStringExtra("HeartRateLimitMax");
            BaseApplication.getInstance().setHeartRateMax(Integer.valueOf(heartRateLimitMax));
            // Redraws the list rows from the adapter after the limit changes.
            alarmAdapter.notifyDataSetChanged();
            Log.d("Max=======", heartRateLimitMax);
          }
          break;
        case HEART_RATE_MIN:
          if (resultCode == RESULT_OK) {
            heartRateLimitMin = data.getStringExtra("HeartRateLimitMin");
            BaseApplication.getInstance().setHeartRateMin(Integer.valueOf(heartRateLimitMin));
            alarmAdapter.notifyDataSetChanged();
            Log.d("Min=========", heartRateLimitMin);
          }
          break;
      }
    }
  }

  private void initTitleBar() {
    iv_left = findViewById(R.id.iv_left);
    tv_title_name = findViewById(R.id.tv_title_name);
    iv_right = findViewById(R.id.iv_right);
    tv_right = findViewById(R.id.tv_right);
    tv_title_name.setText(R.string.set_warning);
    iv_left.setOnClickListener(this);
    iv_right.setVisibility(View.GONE);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first back event is handled; repeats from a held key fall through to super.
    // Returning true consumes the key, so the activity is finished by setAlarmSettingInfo's
    // callbacks and not by the default back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      setAlarmSettingInfo();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * 设置预警信息
   */
  private void setAlarmSettingInfo() {

    AlarmSettingService service = new AlarmSettingService(this);
    // The model stored during the fetch is updated in place and then uploaded.
    AlarmSettingModel alarmSettingModel = BaseApplication.getInstance().getAlarmSettingModel();
    // alarmState is null only when no fetch succeeded, so there is nothing to upload.
    if (alarmState == null) {
      finish();
    } else {
      // The full-mode indices mirror the fetch mapping, 0 through 22, field by field.
      if (DeviceUtils.isFullAlarmMode(this)) {
        alarmSettingModel.asys = alarmState[0];
        alarmSettingModel.vfvta = alarmState[1];
        alarmSettingModel.tac = alarmState[2];
        alarmSettingModel.brd = alarmState[3];
        alarmSettingModel.vta = alarmState[4];
        alarmSettingModel.vbrd = alarmState[5];
        alarmSettingModel.nsvt = alarmState[6];
        alarmSettingModel.vrt = alarmState[7];
        alarmSettingModel.run = alarmState[8];
        alarmSettingModel.cpt = alarmState[9];
        alarmSettingModel.mti = alarmState[10];
        alarmSettingModel.bgm = alarmState[11];
        alarmSettingModel.tgm = alarmState[12];
        alarmSettingModel.vpb = alarmState[13];
        alarmSettingModel.ireg = alarmState[14];
        alarmSettingModel.af = alarmState[15];
        alarmSettingModel.pas = alarmState[16];
        alarmSettingModel.mis = alarmState[17];
        alarmSettingModel.pns = alarmState[18];
        alarmSettingModel.pnp = alarmState[19];
        alarmSettingModel.pnc = alarmState[20];
        alarmSettingModel.stealert = alarmState[21];
        alarmSettingModel.stdalert = alarmState[22];
        // Fields that have no switch on this screen are uploaded as false in both modes.
        alarmSettingModel.etac = false;
        alarmSettingModel.ebrd = false;
        alarmSettingModel.svta = false;
        alarmSettingModel.svcpt = false;
        alarmSettingModel.svbgm = false;
        alarmSettingModel.svtgm = false;
        alarmSettingModel.svpb = false;
        alarmSettingModel.pvcs = false;
        alarmSettingModel.potront = false;
      } else {
        // The compact-mode indices 0 to 6 go back to tac, brd, ireg, af, vpb, pas and mis. Every
        // field not shown in this mode is cleared to false.
        alarmSettingModel.tac = alarmState[0];
        alarmSettingModel.brd = alarmState[1];
        alarmSettingModel.ireg = alarmState[2];
        alarmSettingModel.af = alarmState[3];
        alarmSettingModel.asys = false;
        alarmSettingModel.vfvta = false;
        alarmSettingModel.vta = false;
        alarmSettingModel.vbrd = false;
        alarmSettingModel.nsvt = false;
        alarmSettingModel.vrt = false;
        alarmSettingModel.run = false;
        alarmSettingModel.cpt = false;
        alarmSettingModel.mti = false;
        alarmSettingModel.bgm = false;
        alarmSettingModel.tgm = false;
        alarmSettingModel.vpb = alarmState[4];
        alarmSettingModel.pas = alarmState[5];
        alarmSettingModel.mis = alarmState[6];
        alarmSettingModel.pns = false;
        alarmSettingModel.pnp = false;
        alarmSettingModel.pnc = false;
        alarmSettingModel.stealert = false;
        alarmSettingModel.stdalert = false;
        alarmSettingModel.etac = false;
        alarmSettingModel.ebrd = false;
        alarmSettingModel.svta = false;
        alarmSettingModel.svcpt = false;
        alarmSettingModel.svbgm = false;
        alarmSettingModel.svtgm = false;
        alarmSettingModel.svpb = false;
        alarmSettingModel.pvcs = false;
        alarmSettingModel.potront = false;
      }

      // Both limit strings are parsed here, e.g. "120" becomes 120, so the fields must still be
      // numeric when the user leaves.
      alarmSettingModel.heartRateLimitMax = Integer.valueOf(heartRateLimitMax);
      alarmSettingModel.heartRateLimitMin = Integer.valueOf(heartRateLimitMin);

      // finish is called from both callbacks, so the screen stays open until the upload answers,
      // and a failure is shown as a toast first.
      service.updateAlarmSetting(alarmSettingModel, new ResultCallback<AsynClient.HttpResponse>() {
        @Override
        public void onFailure(String errorMsg, Throwable exception) {
          LogUtil.logEvent(AlarmSettingActivity.class, null, "updateAlarmSetting",
              "fail because of:" + errorMsg);
          Log.d(TAG, "设置心电预警失败");
          ToastUtils.showToast(AlarmSettingActivity.this, errorMsg);
          AlarmSettingActivity.this.finish();
        }

        @Override
        public void onSuccess(AsynClient.HttpResponse response) {
          Log.d(TAG, "设置心电预警成功");
          AlarmSettingActivity.this.finish();
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    // initTitleBar registers only the left icon with this listener; tapping it saves and exits the
    // same way as the back key.
    switch (v.getId()) {
      case R.id.iv_left:
        setAlarmSettingInfo();
        break;
    }
  }
}
