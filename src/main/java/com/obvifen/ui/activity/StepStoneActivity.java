/*
 * Opens the capture screen as soon as it is created and finishes itself once paused, so it does
 * not stay behind under CaptureActivity.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvifen.R;
import com.obvifen.zxing.CaptureActivity;

public class StepStoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        startActivity(new Intent(this, CaptureActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
