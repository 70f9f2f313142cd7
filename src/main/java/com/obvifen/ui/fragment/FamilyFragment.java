package com.obvifen.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.activity.NewFamilyActivity;
import com.obvifen.ui.adapter.MyFamillyRecyclerViewAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FamilyFragment extends BaseFragment implements MyFamillyRecyclerViewAdapter.OnListFragmentInteractionListener,MyFamillyRecyclerViewAdapter.OnFamillyDetailListener{
    public static final String TAG = "FamilyFragment";
    public static final int UPDATE_LIST = 1;

    private ImageView iv_add_family; // 添加家人的按钮
    private RelativeLayout rl_new_family;  //添加新家人的入口
    private RecyclerView recyclerView;

    private MyFamillyRecyclerViewAdapter adapter;
    private List<UserModel> familyItemList = new ArrayList<>();
    private LinearLayout ll_empty;
    private Button bt_add;
    private TextView tv_add_tip;
    private UserModel mUserModel;
    private TextView personCountMsg;

    @Override
    public void onLazyLoad() {

    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return null;
    }

    @Override
    public void initEvent() {

    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FamilyFragment() {
    }

    private boolean isVIP = false;  //该账号是否为VIP，决定能不能添加家人
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_LIST:
                    if (null != familyItemList && familyItemList.size()>0){
                        recyclerView.setVisibility(View.VISIBLE);
                        ll_empty.setVisibility(View.GONE);
                        adapter.setFamillyList(familyItemList);
                        tv_add_tip.setVisibility(View.VISIBLE);

                        if (isAdded()){
                            String add_tip = getString(R.string.already_add,mUserModel.limitUserNum);
                            tv_add_tip.setText(add_tip);
                        }

                    }else {
                        recyclerView.setVisibility(View.GONE);
                        ll_empty.setVisibility(View.VISIBLE);
                        tv_add_tip.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }

            //是否为VIP账号，不是则无法显示按钮
            if (DeviceUtils.getVip(BaseApplication.getInstance())){
                iv_add_family.setVisibility(View.VISIBLE);
                bt_add.setVisibility(View.VISIBLE);
            }else {
                iv_add_family.setVisibility(View.INVISIBLE);
                bt_add.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_familly_list, container, false);

        // 初始化视图view
        iv_add_family = (ImageView) view.findViewById(R.id.iv_add_familly);
        rl_new_family = (RelativeLayout) view.findViewById(R.id.rl_new_familly);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
        bt_add = (Button) view.findViewById(R.id.bt_add);
        tv_add_tip = (TextView) view.findViewById(R.id.tv_add_tip);
        personCountMsg = (TextView) view.findViewById(R.id.tv_count);

        //设置RecyclerViw的属性
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(R.color.gray_line2)));
        adapter = new MyFamillyRecyclerViewAdapter(familyItemList, this,this);
        recyclerView.setAdapter(adapter);

        // 跳转到添加家人界面
        iv_add_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn2AddFamilyActivity();
            }
        });

        // 跳转到输入新家人信息的界面
        rl_new_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewFamilyActivity.class);
                startActivity(intent);
            }
        });

        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn2AddFamilyActivity();
            }
        });

        if (DeviceUtils.getVip(BaseApplication.getInstance())){
            iv_add_family.setVisibility(View.VISIBLE);
            bt_add.setVisibility(View.VISIBLE);
        }else {
            iv_add_family.setVisibility(View.INVISIBLE);
            bt_add.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getUser();//获取用户信息

        getAddUserRequest();//获取添加家人的申请数量，显示小红点
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != handler){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 跳转到添加界面
     */
    private void turn2AddFamilyActivity() {
        Intent intent = new Intent(getActivity(), AddFamilyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    List<AddUserModel> addUserModelList= new ArrayList<>();

    /**
     * 获取未读的添加家人申请
     */
    private void getAddUserRequest(){
        UserService userService = new UserService(getContext());
        userService.getAddRequestList(new ResultCallback<HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable e) {
                personCountMsg.setVisibility(View.GONE);
                LogUtil.logEvent(NewFamilyActivity.class,null,"getAddRequestList","fail because of:"+msg);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                String data = response.body.toString();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(data).getAsJsonArray();
                Gson gson = new Gson();
                Log.i("FamilyFragment","上次请求列表："+addUserModelList.size()+",获取新的"+data);
                //清空原来的数据
                addUserModelList.clear();
                AddUserModel addUserModel;
                for (JsonElement elements : array) {
                    addUserModel = gson.fromJson(elements, AddUserModel.class);
                    if (Integer.valueOf(addUserModel.status)==1&&!addUserModel.isRead){
                        addUserModelList.add(addUserModel);
                    }
                }
                if (addUserModelList.size()>0){
                    personCountMsg.setVisibility(View.VISIBLE);
                }else {
                    personCountMsg.setVisibility(View.GONE);
                }
                personCountMsg.setText(String.valueOf(addUserModelList.size()));
            }
        });
    }
    /**
     * 获取用户家人的列表
     */
    private void getFamilyList() {
        UserService userService = new UserService(getActivity());
        userService.getFamillyList(new ResultCallback<HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable e) {
                LogUtil.logEvent(FamilyFragment.class, null, "getFamilyList", "fail ");
                Log.d(TAG, "获取家人列表失败:");
                handler.sendEmptyMessage(UPDATE_LIST);
                e.printStackTrace();
            }

            @Override
            public void onSuccess(HttpResponse response) {
                String data = response.body.toString();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(data).getAsJsonArray();
                Gson gson = new Gson();
                Log.d(TAG, "成功获取家人列表" + array.size());
                //清空原来的数据
                familyItemList.clear();
                UserModel userModel;
                for (JsonElement elements : array) {
                    userModel = gson.fromJson(elements, UserModel.class);
                    familyItemList.add(userModel);
                }
                handler.sendEmptyMessage(UPDATE_LIST);
            }
        });
    }


    private void getUser() {
        UserService userService = new UserService(getContext());
        userService.getUserByAccountId(new ResultCallback<HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable e) {
                LogUtil.logEvent(FamilyFragment.class, null, "getUserByAccountId", "fail ");

                Log.d(TAG, "get user失败");

                if(msg.contains("Network") && isAdded()){
                    ToastUtils.show(getActivity(),getString(R.string.net_error));
                }
            }

            @Override
            public void onSuccess(HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                mUserModel = (UserModel) response.toObject(UserModel.class);
                //调用获取家人列表
                getFamilyList();
                if (null != mUserModel) {
                    if (!TextUtils.isEmpty(mUserModel.expirationTime)) {
                        try {
                            //到期时间晚于当前时间则为VIP
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());

                            if (simpleDateFormat.parse(mUserModel.expirationTime).getTime() > curDate.getTime()){
                                isVIP = true;
                                Log.d(TAG,"该用户为VIP，到期日为"+mUserModel.expirationTime);
                            }else {
                                isVIP = false;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }else {
                       isVIP = false;
                    }

                    //保存该用户对应的VIP信息，并将用户添加家人最大数写入缓存
                    DeviceUtils.setVip(BaseApplication.getInstance(),isVIP);
                    DeviceUtils.setLimitUserNum(BaseApplication.getInstance(),mUserModel.limitUserNum);
                }
            }
        });
    }


    @Override
    public void onClick(UserModel familyItem) {
        //点击后跳转到家人报告界面
        Intent intent = new Intent(getActivity(), FamilyReportTabActivity.class);
        intent.putExtra("FamilyItem", familyItem);//将家人信息传递
        startActivity(intent);
    }

    @Override
    public void onListFragmentInteraction(final UserModel item,final int position) {
        //监听实现接口，删除该成员
        final CommonDialog dialog = new CommonDialog(getActivity(), getString(R.string.remind), getString(R.string.dialog_delete_family_content, item.fullName), getString(R.string.delete), getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                // 删除家人
                new UserService(getActivity()).deleFamilly(String.valueOf(item.id), new ResultCallback<HttpResponse>() {
                    @Override
                    public void onFailure(String msg, Throwable e) {
                        LogUtil.logEvent(FamilyFragment.class, null, "del Family", "fail ");

                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.delete_family_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(HttpResponse response) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.delete_family_success, Toast.LENGTH_SHORT).show();
                        }
                        adapter.removeByPosition(position);
                        handler.sendEmptyMessage(UPDATE_LIST);
                    }
                });
                dialog.dismiss();
            }
        });
    }
}
