/*
 * Lets the user pick allergies from a list fetched from the server and hands the choice back to
 * the caller. onCreate splits the comma-separated names passed in, attaches the adapter and starts
 * the request. The response fills medicalHistories and pre-selects entries whose names match. Each
 * tap toggles an entry, keeps the "no allergy" entry exclusive and rebuilds the comma-joined names
 * and keys. On save the strings are returned through setResult at once, or, when userFlag is "1",
 * only after the keys have been sent to the server.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.MedicalHistory;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AllergyActivity";
    private TextView tv_title_name, tv_right;
    private ImageView iv_right, iv_left;
    ListView allergyListview;
    AllergyAdapter allergyAdapter;
    /**
     * Backing list for the adapter and the source for appendResult; it stays empty until the
     * response arrives, so taps or a save before then act on nothing.
     */
    List<MedicalHistory> medicalHistories = new ArrayList<>();
    /**
     * Comma-joined names and keys of the selected entries, rebuilt in place by appendResult and
     * read by onClick and updateAccount at save time.
     */
    StringBuilder resultBuilder = new StringBuilder();
    StringBuilder resultKeyBuilder = new StringBuilder();
    /**
     * Names the user already had; null when the "allergy" extra is missing, which the loading loop
     * checks before matching.
     */
    String[] userAllergy;
    private String allergy;
    /**
     * Only the exact value "1" makes saving go through the server first; any other value, null
     * included, returns the result at once.
     */
    private String userFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allergy_layout);
        allergy = getIntent().getStringExtra("allergy");
        userFlag = getIntent().getStringExtra("userFlag");
        if (allergy != null) {
            // Split on "," only, so "A, B" yields " B", which will not equal a server name and
            // leaves that entry unselected.
            userAllergy = allergy.split(",");
        }
        initTitleBar();
        allergyListview = (ListView) this.findViewById(R.id.allergy_list);
        allergyAdapter = new AllergyAdapter();
        allergyListview.setAdapter(allergyAdapter);
        getAllergyList();
        allergyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap toggles first and exclusivity is applied afterwards: with "none"
                // selected, tapping A selects A and the else branch clears "none"; tapping "none"
                // while A is selected selects "none" and the first branch clears A.
                medicalHistories.get(position).isSelect = !medicalHistories.get(position).isSelect;
                //如果点了无过敏史,其他都显示不选中,点了其他，无过敏不选中
                if (medicalHistories.get(position).name.equals(getString(R.string.allergy_none)) && medicalHistories.get(position).isSelect) {
                    for (int i = 0; i < medicalHistories.size(); i++) {
                        if (!medicalHistories.get(i).name.equals(getString(R.string.allergy_none))) {
                            medicalHistories.get(i).isSelect = false;
                        }
                    }
                } else {
                    for (int i = 0; i < medicalHistories.size(); i++) {
                        if (medicalHistories.get(i).name.equals(getString(R.string.allergy_none))) {
                            medicalHistories.get(i).isSelect = false;
                        }
                    }
                }
                appendResult();
                allergyAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 拼接用户选则过敏史，并赋值，回传
     */
    private void appendResult() {
        // The same builder objects are read at save time, so they are emptied rather than
        // replaced; appending to the old content would repeat earlier picks.
        resultBuilder.delete(0, resultBuilder.length());
        resultKeyBuilder.delete(0, resultKeyBuilder.length());

        for (MedicalHistory medicalHistory : medicalHistories) {
            if (medicalHistory.isSelect) {
                //拼接名称
                resultBuilder.append(medicalHistory.name).append(",");
                //拼接key
                resultKeyBuilder.append(medicalHistory.key).append(",");
            }
        }
        // Each selected entry leaves a trailing comma: A (key 1) and B (key 2) give "A,B," and
        // "1,2,", which become "A,B" and "1,2". With nothing selected, lastIndexOf returns -1,
        // nothing is deleted, and both results are empty strings.
        int desindex = resultBuilder.lastIndexOf(",");
        int keyindex = resultKeyBuilder.lastIndexOf(",");
        if (desindex != -1 && resultBuilder.length() > desindex)
            resultBuilder.deleteCharAt(resultBuilder.lastIndexOf(","));
        if (keyindex != -1 && resultKeyBuilder.length() > keyindex)
            resultKeyBuilder.deleteCharAt(resultKeyBuilder.lastIndexOf(","));
        Log.d(TAG, "用户选择病史：" + resultBuilder.toString());
        Log.d(TAG, "用户选择病史key：" + resultKeyBuilder.toString());

    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.past_medical_history);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    /**
     * Reads the activity's list directly, so notifyDataSetChanged must follow every change to
     * medicalHistories.
     */
    public class AllergyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return medicalHistories.size();
        }

        @Override
        public MedicalHistory getItem(int position) {
            return medicalHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // New rows inflate and cache their child views in the tag; recycled rows reuse that
            // holder. Text and icon are set on every call, so a recycled row never keeps another
            // entry's state.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(AllergyActivity.this).inflate(R.layout.allergy_item_layout, null);
                viewHolder.allergyName = (TextView) convertView.findViewById(R.id.allergy_name);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MedicalHistory medicalHistory = medicalHistories.get(position);
            viewHolder.allergyName.setText(medicalHistory.name);
            if (medicalHistory.isSelect)
                viewHolder.selectIcon.setBackgroundResource(R.mipmap.checked_true_img);
            else
                viewHolder.selectIcon.setBackgroundResource(R.mipmap.checked_false_img);
            return convertView;
        }

        class ViewHolder {
            TextView allergyName;
            ImageView selectIcon;
        }
    }


    /**
     * 请求后台获取所有过敏史列表，与用户已有的过敏史对比，显示界面
     */
    private void getAllergyList() {
        // Without a network the method returns before the loading dialog is shown, so there is
        // nothing to hide and the list stays empty.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining), 0);

        UserService userService = new UserService(this);

        userService.getAllergyList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The dialog is hidden before parsing, so a JSONException still leaves the screen
                // usable; entries parsed before the failing element stay in the list, but the
                // adapter is not refreshed.
                LoadingDialog.hideLoadingDialog();
                try {
                    // Expects an array of objects, each with a "value" used as the display name
                    // and a "key"; a missing field throws and stops the loop.
                    JSONArray array = new JSONArray(response.body.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String allergyName = object.getString("value");
                        String key = object.getString("key");
                        MedicalHistory medicalHistory = new MedicalHistory();
                        medicalHistory.name = allergyName;
                        medicalHistory.key = key;
                        for (int j = 0; userAllergy != null && j < userAllergy.length; j++) {
                            if (userAllergy[j].equals(allergyName)) {
                                medicalHistory.isSelect = true;
                                Log.d(TAG, medicalHistory.name + "--" + medicalHistory.isSelect);
                            }
                        }
                        medicalHistories.add(medicalHistory);
                    }
                    // Builds the result strings from the pre-selected entries, so saving without
                    // any tap returns the user's existing choice.
                    appendResult();
                    if (allergyAdapter != null)
                        allergyAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error, Throwable e) {
                LogUtil.logEvent(AllergyActivity.class, null, "getAllergyList", "fail because of:" + error);
                LoadingDialog.hideLoadingDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                // With flag "1" the screen stays open until the server accepts the update;
                // otherwise names go back under "result" and keys under "result_key" immediately.
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", resultBuilder.toString());
                    intent.putExtra("result_key", resultKeyBuilder.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

        }
    }

    /**
     * 更新过敏史
     */
    private void updateAccount() {
        UserService userService = new UserService(this);
        // Only the keys are sent; the names are returned to the caller together with them once the
        // update succeeds.
        userService.updateAllergy(resultKeyBuilder.toString(), new
                ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        Log.d(TAG, "更新既往病史成功");
                        Toast.makeText(AllergyActivity.this, R.string.allergy_update_ok, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("result", resultBuilder.toString());
                        intent.putExtra("result_key", resultKeyBuilder.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(String error, Throwable e) {
                        LogUtil.logEvent(AllergyActivity.class, null, "updateAllergy", "fail because of:" + error);
                        Log.d(TAG, "更新既往病史失败");
                        ToastUtils.showToast(AllergyActivity.this, error + ",修改失败");
                    }
                });
    }


}
