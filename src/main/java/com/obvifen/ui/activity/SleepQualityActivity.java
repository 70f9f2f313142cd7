/*
 * Lets the user pick a sleep quality from a server-supplied list and submit it before an analysis
 * step. onCreate sets "sleep-quality-good" as the default selection, starts the list fetch and
 * attaches the adapter. The fetch callback fills qualityList (keys in server order) and qualityMap
 * (key to display text) and then redraws the list. Tapping a row makes its key the selection and
 * redraws, so only that row shows the check mark. The start button sends the selected key through
 * UserService, sets RESULT_OK and finishes without waiting for the upload's outcome.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.SleepQuality;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SleepQualityActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SleepQualityActivity";
    /**
     * Maps each quality key to its display text, which the adapter shows as the row title.
     */
    HashMap<String, String> qualityMap;
    /**
     * Keys in list order, so row position i shows qualityList.get(i). A key repeated in the
     * response appears twice here, while the map keeps only the last value for it.
     */
    List<String> qualityList;
    Button bt_start_analyse;
    ListView sleep_quality_list;
    MyAdapter adapter;
    /**
     * Key of the selected quality. It is set to "sleep-quality-good" in onCreate, so a default is
     * sent even if the user taps nothing.
     */
    String selectSleepQuality;
    /**
     * Display text of the tapped row. In this class it is only logged, and it stays null until a
     * row is tapped.
     */
    String selectSleepQualityValue;

    public SleepQualityActivity() {
        qualityMap = new HashMap<>();
        qualityList = new ArrayList<>();
    }

    /**
     * Sends the key to the server. Both outcomes are only recorded through LogUtil, and nothing on
     * screen changes.
     */
    private void postSleepQuality(String sleepQuality) {
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.putSleepQuality(sleepQuality, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String s, Throwable e) {
                LogUtil.logEvent(SleepQualityActivity.class, null, "Post SleepQuality fail", null);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                LogUtil.logEvent(SleepQualityActivity.class, null, "Post SleepQuality success", null);
            }
        });
    }

    public void getSleepQualityList(){
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getSleepQulityList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String s, Throwable e) {
                LogUtil.logEvent(getClass(), null, "ECG Record End", "getSleepQualityList fail");
                Log.e(TAG, "获取睡眠质量列表失败");
                e.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.i(TAG, "获取睡眠质量列表成功");
                String json = httpResponse.body.toString();
                JsonParser p = new JsonParser();
                JsonArray dataObject = p.parse(json).getAsJsonArray();
                Gson gson = new Gson();
                // Both collections are cleared together, so row positions and map entries stay in
                // step with the new response.
                qualityMap.clear();
                qualityList.clear();
                for (JsonElement e : dataObject) {
                    SleepQuality sleepQuality = gson.fromJson(e, SleepQuality.class);
                    qualityList.add(sleepQuality.key);
                    qualityMap.put(sleepQuality.key, sleepQuality.value);
                }
                // The adapter reads qualityList and qualityMap directly, so this redraw is what
                // makes the new rows appear.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_start_analyse:
                // The activity finishes right after starting the request, so the caller receives
                // RESULT_OK whether or not the upload later succeeds.
                postSleepQuality(selectSleepQuality);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_quality_layout);
        bt_start_analyse = findViewById(R.id.bt_start_analyse);
        sleep_quality_list = findViewById(R.id.sleep_quality_list);
        bt_start_analyse.setOnClickListener(this);
        getSleepQualityList();
        selectSleepQuality = "sleep-quality-good";
        adapter = new MyAdapter();
        sleep_quality_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes qualityList, which is the same list getView uses for that
                // row.
                selectSleepQuality = qualityList.get(i);
                selectSleepQualityValue = qualityMap.get(selectSleepQuality);
                adapter.notifyDataSetChanged();
                Log.i(TAG, "Select key=" + selectSleepQuality + ",value=" + selectSleepQualityValue);
            }
        });
        sleep_quality_list.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public class ViewHolder {
        ImageView sleepQualityImg;
        TextView sleepQualityTitle;
        ImageView checkedImg;
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return qualityList.size();
        }

        @Override
        public Object getItem(int i) {
            return qualityList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            if (view == null) {
                // A row view is inflated only when no recycled view is passed in, and its holder
                // is kept in the view's tag for reuse.
                view = LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.sleep_quality_item_layout, null);
                holder = new SleepQualityActivity.ViewHolder();
                holder.sleepQualityImg = (ImageView) view.findViewById(R.id.sleep_quality_img);
                holder.sleepQualityTitle = (TextView) view.findViewById(R.id.sleep_quality_title);
                holder.checkedImg = (ImageView) view.findViewById(R.id.checked_img);
                view.setTag(holder);
            } else {
                holder = (SleepQualityActivity.ViewHolder) view.getTag();
            }

            // The row title is the display text from qualityMap. The icon is chosen from three
            // known keys, for example "sleep-quality-bad" gets the bad image; any other key leaves
            // the icon as it was.
            holder.sleepQualityTitle.setText(qualityMap.get(qualityList.get(i)));
            if ("sleep-quality-ok".equals(qualityList.get(i))) {
                holder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_ok_img);
            } else if ("sleep-quality-bad".equals(qualityList.get(i))) {
                holder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_bad_img);
            } else if ("sleep-quality-good".equals(qualityList.get(i))) {
                holder.sleepQualityImg.setImageResource(R.mipmap.sleep_quality_good_img);
            }
            // The check mark is shown only on the row whose key equals selectSleepQuality. Every
            // other row, and every row when the selection is empty, hides it, so recycled rows
            // never carry a stale mark.
            if (!TextUtils.isEmpty(selectSleepQuality)) {
                if (selectSleepQuality.equals(qualityList.get(i))) {
                    holder.checkedImg.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedImg.setVisibility(View.GONE);
                }
            } else {
                holder.checkedImg.setVisibility(View.GONE);
            }
            return view;

        }
    }
}
