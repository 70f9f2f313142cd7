/*
 * Lets the user edit one heart-rate alarm threshold, either the upper or the lower one, and
 * returns the accepted value to the caller through setResult. The caller picks the mode by putting
 * a non-empty "HeartRateLimitMax" or "HeartRateLimitMin" extra, and passes both current thresholds
 * as "maxValue" and "minValue". The field starts with the threshold being edited. On save, onClick
 * checks the typed number against fixed limits and against the other threshold, keeping a gap of
 * at least 2 bpm, before it returns the value.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.EditTextHighlighter;
import com.obvifen.utils.ToastUtils;

/**
 * 心率警戒阈值设置页
 */
public class HeartRateLimitMaxActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "HeartRateLimitMaxActivity";

    private EditText editContent;
    private ImageView clearBtn;
    private TextView unitTxt;
    /**
     * These two extras act only as mode flags: their contents are never read, only tested for
     * being empty or null.
     */
    private String heartRateMax;
    private String heartRateMin;
    /**
     * Current thresholds as strings; the one not being edited becomes the bound for the other in
     * onClick, so it must hold an integer string.
     */
    private String maxValue;
    private String minValue;
    private String heartRateValue;

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);
        init();
    }

    private void init() {
        // Must run before the intent handling below, which sets the title through tv_title_name.
        initTitleBar();
        editContent = (EditText) findViewById(R.id.name);
        clearBtn = (ImageView) findViewById(R.id.delete_name_btn);
        unitTxt = (TextView) findViewById(R.id.hint_text);
        // At most three characters, so the parsed value is at most 999 and Integer.valueOf cannot
        // overflow.
        editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        Intent intent = getIntent();
        if (intent != null) {
            maxValue = intent.getStringExtra("maxValue");//最大警戒心率
            minValue = intent.getStringExtra("minValue");//最小警戒心率
            heartRateMax = intent.getStringExtra("HeartRateLimitMax");
            heartRateMin = intent.getStringExtra("HeartRateLimitMin");
            // The max mode wins if both flags are set; with neither, the field starts empty and
            // keeps the default title.
            if (!TextUtils.isEmpty(heartRateMax)) {
                editContent.setText(maxValue);
                tv_title_name.setText(R.string.alarm_set_heart_max);
            } else if (!TextUtils.isEmpty(heartRateMin)) {
                editContent.setText(minValue);
                tv_title_name.setText(R.string.alarm_set_heart_min);
            }
        }
        unitTxt.setText(R.string.alarm_set_heart_unit);
        editContent.setInputType(InputType.TYPE_CLASS_NUMBER);//设置为数字键盘
        editContent.setHint(R.string.input_alarm_setting);
        new EditTextHighlighter(editContent, getResources().getColor(R.color.gray_6), 16).apply();
        // setText leaves the cursor at the start, so it is moved after the prefilled digits.
        editContent.setSelection(editContent.getText().length());//光标移到末尾
        clearBtn.setOnClickListener(this);
    }


    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right://保存
                Intent intent = new Intent();
                heartRateValue = editContent.getText().toString();
                // An empty field only shows a toast and the screen stays open.
                if (TextUtils.isEmpty(editContent.getText().toString())) {
                    ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.input_alarm_setting));
                } else {
                    if (heartRateMax != null) {
                        // Upper threshold must be at least the lower one plus 2, for example
                        // minValue "60" gives 62, so "50" passes the 32 check but fails here with
                        // the range text "62-300".
                        int mCompareValue = Integer.valueOf(minValue) + 2;
                        // Checks run in order and only the first failing one shows its toast;
                        // nothing is returned until all pass.
                        if (Integer.valueOf(heartRateValue) < 32) {
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_more_32bpm));
                        } else if (Integer.valueOf(heartRateValue) < mCompareValue) {
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_values_range) + mCompareValue + "-300");
                        } else if (Integer.valueOf(heartRateValue) > 300) {
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_less_300bpm));
                        } else {
                            // Only the key for the edited side is put, so the caller reads the one
                            // key that matches the mode it started.
                            intent.putExtra("HeartRateLimitMax", heartRateValue);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                    } else if (heartRateMin != null) {
                        // Lower threshold must be at most the upper one minus 2, for example
                        // maxValue "120" gives 118, so "125" shows the range "30-118".
                        int mCompareValue = Integer.valueOf(maxValue) - 2;
                        if (Integer.valueOf(heartRateValue) < 30) {
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_more_30bpm));
                        } else if(Integer.valueOf(heartRateValue) > mCompareValue){
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_values_range) + "30-" + mCompareValue);
                        } else if (Integer.valueOf(heartRateValue) > 298) {
                            ToastUtils.show(HeartRateLimitMaxActivity.this, getString(R.string.remind_less_298bpm));
                        } else {
                            intent.putExtra("HeartRateLimitMin", heartRateValue);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                break;
            case R.id.delete_name_btn:
                // Clearing the text also empties heartRateValue on the next save, which then hits
                // the empty-input toast.
                editContent.setText("");
                editContent.setFocusable(true);
                break;
        }
    }
}
