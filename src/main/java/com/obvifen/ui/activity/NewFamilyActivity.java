/*
 * Shows the list of add requests fetched from UserService and refetches it on every onResume.
 * getAddUserRequest parses the JSON array reply with Gson into the shared addUserModelList and
 * drops requests with status "4". It then gives the list to the adapter on the UI thread and posts
 * UPDATE_LIST so the handler picks between the list and the empty text. onCreate must set up the
 * views and adapter before the first onResume fetch, because the callback and the handler both use
 * them. Tapping a row opens AgreeActivity with that request.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.NewFamillyAdapter;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加亲友
 */
public class NewFamilyActivity extends BaseActivity implements NewFamillyAdapter.OnListItemListener{
    public static final String TAG = "NewFamilyActivity";
    /**
     * Message code for the handler, which ignores any other code.
     */
    public static final int UPDATE_LIST = 1;

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    private NewFamillyAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * One list instance is shared by the adapter, the fetch callback and the handler, and it is
     * refilled in place rather than reassigned.
     */
    private List<AddUserModel> addUserModelList = new ArrayList<>();
    private TextView tv_empty;

    /**
     * A Handler made with no looper argument binds to the current thread's looper, here the main
     * thread, so handleMessage may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_LIST) {
                // The list is never reassigned, so empty is the real case: no requests shows
                // tv_empty and hides the RecyclerView.
                if (addUserModelList != null && addUserModelList.size() > 0) {
                    tv_empty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.setUsers(addUserModelList);
                } else {
                    tv_empty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }
    };


    private void getAddUserRequest() {
        UserService userService = new UserService(this);

        userService.getAddRequestList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMsg, Throwable e) {
                LogUtil.logEvent(NewFamilyActivity.class, null, "getAddRequestList", "fail because of:" + errorMsg);
                ToastUtils.showToast(NewFamilyActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {

                final String jsonResultStr = response.body.toString();

                // The body must be a top-level JSON array, since getAsJsonArray throws for any
                // other JSON type.
                JsonArray jsonArray = new JsonParser().parse(jsonResultStr).getAsJsonArray();
                Gson gson = new Gson();
                AddUserModel addUserModel;
                Log.i(TAG, "上次请求列表：" + addUserModelList.size() + ",获取新的" + jsonResultStr);
                // Clearing first stops results from earlier resumes piling up, e.g. three old rows
                // plus three fetched rows would otherwise show six.
                addUserModelList.clear();
                // requests with status "4" are left out of the list
                for (JsonElement jsonElement : jsonArray) {
                    addUserModel = gson.fromJson(jsonElement, AddUserModel.class);
                    // Calling equals on the literal means a request with a null status is kept
                    // rather than throwing.
                    if (!("4".equals(addUserModel.status)))
                        addUserModelList.add(addUserModel);
                }
                Log.i(TAG, "获取添加家人请求列表：" + addUserModelList.size());

                // The adapter update is posted to the main thread whatever thread this callback
                // runs on.
                NewFamilyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setUsers(addUserModelList);
                        adapter.notifyDataSetChanged();
                    }
                });
                // Sent after the runnable is posted, so the visibility switch follows the adapter
                // refresh.
                handler.sendEmptyMessage(UPDATE_LIST);
            }
        });
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.new_familly);

        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewFamilyActivity.this.finish();
            }
        });
        // tv_right is looked up but left unchanged here.
        iv_right.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_familly);
        initTitleBar();
        recyclerView = (RecyclerView) findViewById(R.id.rv_familly_list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        // The adapter gets the same list instance that later fetches refill.
        adapter = new NewFamillyAdapter(addUserModelList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ColorDividerDecoration(this, 0));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null drops every pending message, so a late UPDATE_LIST cannot touch views
            // after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onItemClick(AddUserModel addUserModel) {
        Intent intent = new Intent(this, AgreeActivity.class);
        // putExtra accepts the model, so AddUserModel is Serializable or Parcelable.
        intent.putExtra("AddUserModel", addUserModel);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "=====onResume=====");
        // Fetching on each resume refreshes the list when the user comes back from AgreeActivity.
        getAddUserRequest();
    }
}
