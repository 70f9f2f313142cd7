/*
 * Lets the user pick a hospital (and, when the doctor row is visible, a doctor) and saves that
 * choice to the account. onCreate starts fetching the hospital list through UserService and
 * pre-fills the current choice from intent extras. Tapping the hospital row opens a dialog whose
 * list is backed by HospitalAdapter, and picking a row writes hospitalId and hospitalName. The
 * save button sends hospitalId and any doctorId through updateUserInfo, patches the cached account
 * on success and finishes. When an expirationTime extra is present, the back key is blocked and a
 * successful save opens ActivateResultActivity first.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvifen.R;
import com.obvifen.model.Doctor;
import com.obvifen.model.Hospital;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDoctorActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "ChoiceDoctorActivity";

    /**
     * The current selection: updateAccount sends hospitalId and doctorId, and hospitalName is
     * copied into the cached account after a successful save.
     */
    String hospitalName;
    String doctorName;
    String hospitalId;
    String doctorId;

    /**
     * Values passed in by the caller, read once in onCreate to pre-fill the screen.
     */
    String intentDoctorName;
    String intentHospitalName;
    String intentDoctorId;
    String intentHospitalId;
    /**
     * When non-empty, the back key is swallowed and a successful save continues to
     * ActivateResultActivity with this value.
     */
    String expirationTime; // 到期时间

    /**
     * The network callbacks replace both lists wholesale. The adapter reads these fields on every
     * call, so it sees the new list after notifyDataSetChanged.
     */
    private List<Hospital> hospitalList = new ArrayList<Hospital>();
    private List<Doctor> doctorList = new ArrayList<Doctor>();
    private Hospital selectHospital;
    private Doctor selectDoctor;

    PaceMakerDialog hospitalDialog;
    PaceMakerDialog doctorDialog;

    /**
     * One adapter instance serves whichever dialog was opened last. Each dialog creates a new one,
     * and the fetch callbacks refresh only the current instance.
     */
    private HospitalAdapter hospitalAdapter;

    private FrameLayout hospitalLayout;
    private FrameLayout doctorLayout;

    private TextView hospitalNameMsg;
    private TextView doctorNameMsg;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_doctor_layout);
        initTitleBar();

        hospitalLayout = (FrameLayout) findViewById(R.id.hospital_layout);
        doctorLayout = (FrameLayout) findViewById(R.id.doctor_layout);
        hospitalNameMsg = (TextView) findViewById(R.id.hospital_name_msg);
        doctorNameMsg = (TextView) findViewById(R.id.doctor_name_msg);

        hospitalLayout.setOnClickListener(this);
        doctorLayout.setOnClickListener(this);

        // The request starts before the extras are read. Its callback only touches hospitalList
        // and hospitalAdapter, so its order relative to the extras below does not matter.
        getHospitalList();// 获取到 所有的医院信息！

        Intent intent = getIntent();
        intentDoctorName = intent.getStringExtra("doctorName");
        intentHospitalName = intent.getStringExtra("hospitalName");
        intentDoctorId = intent.getStringExtra("doctorId");
        intentHospitalId = intent.getStringExtra("hospitalId");
        expirationTime = intent.getStringExtra("expirationTime");

        if (!TextUtils.isEmpty(intentDoctorName)) {
            doctorNameMsg.setText(intentDoctorName);
        }
        if (!TextUtils.isEmpty(intentHospitalName)) {
            hospitalNameMsg.setText(intentHospitalName);
        }
        if (!TextUtils.isEmpty(intentDoctorId)) {
            doctorId = intentDoctorId;
        }
        // hospitalName is taken from the extras only together with an id. A save without a new
        // pick therefore writes the name that came in with that id.
        if (!TextUtils.isEmpty(intentHospitalId)) {
            hospitalId = intentHospitalId;
            hospitalName = intentHospitalName;
        }
        // The doctor row is hidden, so on this screen only the hospital can be picked and the
        // doctor id comes from the extras.
        doctorLayout.setVisibility(View.GONE);
    }

    /**
     * 初始化 标题栏
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.title_select_hospital);

        iv_left.setVisibility(View.GONE);
        iv_right.setVisibility(View.GONE);

        // The text button on the right is the save action. The left icon is hidden, so the screen
        // is left through save or the back key.
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    /**
     * Chooses what HospitalAdapter lists: 1 means hospitals and 2 means doctors. getCount and
     * getItem treat every value other than 1, including the initial 0, as doctors.
     */
    private int selectHospitalOrDoctor;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left: {
                finish();
                break;
            }
            case R.id.tv_right: {
                // Saving needs a hospital id, either from a pick or from the hospitalId extra; a
                // doctor is optional.
                if (TextUtils.isEmpty(hospitalId)) {
                    ToastUtils.showToast(ChoiceDoctorActivity.this,
                            getString(R.string.select_hospital));
                } else {
                    updateAccount();
                }
                break;
            }
            case R.id.hospital_layout:
                selectHospitalOrDoctor = 1;

                // Opening the hospital picker blanks the doctor text, since a new hospital may not
                // match the old doctor.
                doctorNameMsg.setHint(R.string.select_doctor);
                doctorNameMsg.setText("");
                createHispitalDialog();
                break;
            case R.id.doctor_layout:
                // The doctor picker opens only when doctorList has entries, which getDoctorList
                // fills for one hospital id.
                if (doctorList == null || doctorList.size() == 0) {
                    ToastUtils.showToast(ChoiceDoctorActivity.this,
                            getString(R.string.select_doctor_empty));
                } else {
                    selectHospitalOrDoctor = 2;
                    createDoctorDialog();
                }
                break;
        }
    }

    /**
     * 保存账户信息
     */
    private void updateAccount() {
        UserService userService = new UserService(ChoiceDoctorActivity.this);
        UserModel userModel = new UserModel();
        // Only the organization fields are set. organizationUserId stays unset when no doctor id
        // is known, for example after switching hospitals.
        userModel.organizationId = hospitalId;

        if (!TextUtils.isEmpty(doctorId)) {
            userModel.organizationUserId = doctorId;
        }

        userService.updateUserInfo(userModel, new ResultCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.logEvent(ChoiceDoctorActivity.class, null,
                        "updateUserInfo", "fail because of:" + errorMessage);
                Log.d(TAG, "保存信息失败");
                // The screen stays open when the save fails so the user can try again. The
                // callback already runs on the main thread.
                ToastUtils.showToast(ChoiceDoctorActivity.this, errorMessage);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "保存信息成功");
                UserModel userModelTemp = BaseApplication.getInstance().getUserModel();
                // Updates the cached account organization in place rather than reloading it.
                // hospitalName is set by a pick in the hospital dialog or from the intent extras.
                Hospital hospital = userModelTemp.organization;
                if (hospital != null) {
                    hospital.name = hospitalName;
                    hospital.id = hospitalId;
                }
                // With an expiration time the flow continues to ActivateResultActivity; either way
                // this screen closes after a successful save.
                if (!TextUtils.isEmpty(expirationTime)) {
                    Intent intent = new Intent(ChoiceDoctorActivity.this,
                            ActivateResultActivity.class);
                    intent.putExtra("expirationTime", expirationTime);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * 选择 医生 对话框
     */
    private void createDoctorDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.hospital_layout, null);

        final ListView listView = (ListView) view.findViewById(R.id.hospital_list);
        TextView confirmBtn = (TextView) view.findViewById(R.id.hospital_confirm_btn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.hospital_cancel_btn);

        doctorDialog = new PaceMakerDialog(this, view);

        hospitalAdapter = new HospitalAdapter(this);
        listView.setAdapter(hospitalAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The position indexes doctorList directly because every row reports id 0.
                selectDoctor = doctorList.get(i);
                doctorId = selectDoctor.organizationUserId;
                doctorName = selectDoctor.organizationUserName;
                doctorNameMsg.setText(doctorName);
                hospitalAdapter.notifyDataSetChanged();
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doctorDialog.dismiss();
            }

        });
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doctorDialog.dismiss();
            }
        });
        doctorDialog.show();
    }

    /**
     * 选择 医院 对话框
     */
    private void createHispitalDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.hospital_layout, null);

        final ListView listView = (ListView) view.findViewById(R.id.hospital_list);
        TextView confirmBtn = (TextView) view.findViewById(R.id.hospital_confirm_btn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.hospital_cancel_btn);

        hospitalDialog = new PaceMakerDialog(this, view);

        hospitalAdapter = new HospitalAdapter(this);
        listView.setAdapter(hospitalAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                selectHospital = hospitalList.get(position);
                // Changing hospital drops the doctor. With hospitalId "A" and a pick whose id is
                // "B", doctorId becomes null and the save sends no organizationUserId; picking the
                // same hospital again keeps the doctor.
                if (!TextUtils.equals(selectHospital.id, hospitalId)) {
                    doctorId = null;
                }
                hospitalId = selectHospital.id;
                hospitalName = selectHospital.name;
                hospitalNameMsg.setText(hospitalName);
                // Refreshes the rows so the check mark moves to the picked hospital. The dialog
                // stays open until confirm or cancel, and both only dismiss it because the choice
                // is already stored.
                hospitalAdapter.notifyDataSetChanged();
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hospitalDialog.dismiss();
            }

        });
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hospitalDialog.dismiss();
            }
        });
        hospitalDialog.show();
    }

    /**
     * 获取医院列表
     */
    private void getHospitalList() {
        UserService userService = new UserService(ChoiceDoctorActivity.this);
        userService.getHispitalList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                // TODO 提示获取失败
                LogUtil.logEvent(ChoiceDoctorActivity.class, null,
                        "getHispitalList", "fail because of:" + errorMessage);
                Log.d(TAG, "获取医院列表失败----");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取医院列表成功----");
                // The body is parsed as a JSON array of hospitals, and Gson builds a fresh list
                // that replaces the field.
                String bodyContent = response.body.toString();
                hospitalList.clear();
                Gson gson = new Gson();
                hospitalList = gson.fromJson(bodyContent,
                        new TypeToken<List<Hospital>>() {
                        }.getType());
                // The refresh is posted to the UI thread and is skipped while no dialog has
                // created an adapter. A dialog opened later reads the filled list directly.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (hospitalAdapter != null) {
                            hospitalAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * 根据 医院 获取 医生列表
     */
    private void getDoctorList(String organizationId) {
        // Fetches the doctors of one hospital id and replaces doctorList with the parsed result.
        UserService userService = new UserService(this);
        userService.getDoctorList(organizationId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {

                LogUtil.logEvent(ChoiceDoctorActivity.class, null,
                        "getDoctorList", "fail because of:" + errorMessage);
                Log.d(TAG, "医生列表获取失败----");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "医生列表获取成功----");
                String bodyContent = response.body.toString();
                if (doctorList != null) {
                    doctorList.clear();
                }

                Gson gson = new Gson();
                // The parsed list replaces the field, so the doctor picker checks its size rather
                // than relying on the cleared old list.
                doctorList = gson.fromJson(bodyContent,
                        new TypeToken<List<Doctor>>() {
                        }.getType());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (hospitalAdapter != null) {
                            hospitalAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists hospitals or doctors according to selectHospitalOrDoctor, using the same row layout
     * for both.
     */
    public class HospitalAdapter extends BaseAdapter {

        private Context context;

        public HospitalAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (selectHospitalOrDoctor == 1) {
                return hospitalList.size();
            } else {
                return doctorList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (selectHospitalOrDoctor == 1) {
                return hospitalList.get(position);
            } else {
                return doctorList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listeners use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled. A view is inflated only when convertView is null, and its
            // ViewHolder is kept in the tag so later calls skip findViewById.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.hospital_item_layout, null);
                holder = new ViewHolder();
                holder.hospitalNameMsg = (TextView) convertView
                        .findViewById(R.id.hospital_name_msg);
                holder.hospitalCheckedImg = (ImageView) convertView
                        .findViewById(R.id.hospital_checked_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The check mark shows on the row whose hospital id equals hospitalId. For example,
            // with hospitalId "B" only the row for hospital "B" shows it.
            if (hospitalList.get(position).id.equals(hospitalId)) {
                holder.hospitalCheckedImg.setVisibility(View.VISIBLE);
            } else {
                holder.hospitalCheckedImg.setVisibility(View.GONE);
            }

            // A value of 1 shows hospital names and 2 shows doctor names; any other value leaves
            // the recycled text unchanged.
            if (selectHospitalOrDoctor == 1) {
                holder.hospitalNameMsg.setText(hospitalList.get(position).name);
            } else if (selectHospitalOrDoctor == 2) {
                holder.hospitalNameMsg.setText(doctorList.get(position).organizationUserName);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's views between getView calls.
     */
    public class ViewHolder {
        TextView hospitalNameMsg;
        ImageView hospitalCheckedImg;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While expirationTime is set, the back key is always consumed, so the screen can be left
        // only by a successful save. A toast prompts for a hospital if none is chosen yet.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!TextUtils.isEmpty(expirationTime)) {
                if (TextUtils.isEmpty(hospitalId)) {
                    ToastUtils.showToast(ChoiceDoctorActivity.this,
                            getString(R.string.select_hospital));
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
