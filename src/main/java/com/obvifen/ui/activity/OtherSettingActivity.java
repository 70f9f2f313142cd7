/*
 * Shows and toggles the fatigue analysis on/off setting kept by DeviceUtils, with the button icon
 * always matching the stored value.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obvifen.R;
import com.obvifen.utils.DeviceUtils;

public class OtherSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cancelBtn, isOpenBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        cancelBtn = (ImageView) findViewById(R.id.other_cancel_btn);
        isOpenBtn = (ImageView) findViewById(R.id.open_or_close_btn);

        cancelBtn.setOnClickListener(this);
        isOpenBtn.setOnClickListener(this);

        // The icon starts from the stored value, not from a default.
        if (DeviceUtils.isFatigueAnalysisOpen()) {
            isOpenBtn.setImageResource(R.drawable.btn_h_open);
        } else {
            isOpenBtn.setImageResource(R.drawable.btn_close);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.other_cancel_btn:
                finish();
                break;
            case R.id.open_or_close_btn:
                // The current stored value picks the branch: open becomes closed and closed
                // becomes open, and the icon changes with it.
                if (DeviceUtils.isFatigueAnalysisOpen()) {
                    isOpenBtn.setImageResource(R.drawable.btn_close);
                    DeviceUtils.setFatigueAnalysisOpen(false);
                } else {
                    isOpenBtn.setImageResource(R.drawable.btn_h_open);
                    DeviceUtils.setFatigueAnalysisOpen(true);
                }
                break;
        }
    }
}
