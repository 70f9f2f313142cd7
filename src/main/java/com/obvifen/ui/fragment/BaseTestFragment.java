/*
 * Base for measurement fragments nested inside HomeFragment, giving them shared helpers around a
 * test run. Subclasses implement resetUI, startTimer and stopTimer, and stopTest calls them in
 * turn after releasing the application-wide lock. On every resume it refreshes its references to
 * the host activity and the parent fragment. It also checks whether GPS is on and offers to open
 * location settings, and it can send the user to this app's settings page when a permission is
 * needed.
 */
package com.obvifen.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvifen.R;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BottomDialog;

public abstract class BaseTestFragment extends BaseFragment {

    public static final String TAG = "BaseTestFragment";
    /**
     * Set in onResume, so this and homeFragment stay null until the first resume.
     */
    public Activity activity;
    public HomeFragment homeFragment;
    public static final int REQUEST_OPEN_GPS = 4;
    public static final int SLEEP_QUALITY_REQUEST_CODE = 1;



    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Returning null means this base supplies no view of its own.
        return null;
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
        activity = getActivity();
        // The cast assumes the parent fragment is a HomeFragment. Any other parent throws
        // ClassCastException, and with no parent the field becomes null.
        homeFragment = (HomeFragment) getParentFragment();
    }

    @Override
    public void onLazyLoad()
    {
        Log.i(TAG, "测量模块onLazyLoad");
    }


    public abstract void resetUI();

    public abstract void startTimer();

    public abstract void stopTimer();

    public void startTest() {

    }


    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void checkGPSState(){
        // Does nothing when GPS is already on. Otherwise a bottom dialog offers to open the system
        // location settings.
        if(!isGPSEnable()){
            new BottomDialog.Builder(getActivity())
                    .setTitle(R.string.remind)
                    .setTipMessage(R.string.open_gps_dialog_msg)
                    .setConfirmClickListener(R.string.set_button_text, new BottomDialog.OnConfirmClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Started from the fragment, so the result returns to this fragment's
                            // onActivityResult with REQUEST_OPEN_GPS as the request code.
                            startActivityForResult(intent, REQUEST_OPEN_GPS);
                        }
                    })
                    .setCancelClickListener(R.string.cancel, new BottomDialog.OnCancelClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    public boolean isGPSEnable(){
        // Uses the application object's service, so the check does not depend on the fragment's
        // activity. Only the GPS provider is checked, not network location.
        LocationManager locationManager
                = (LocationManager) BaseApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG,"GPS 开？"+isGPSEnabled);
        return isGPSEnabled;
    }

    public void showTipsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.remind_str)) // 提示标题
                .setMessage(getResources().getString(R.string.need_authority))// 提示内容
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {// 取消按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {// 确定按钮
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                startAppSettings();
                            }
                        })
                .show();
    }


    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the settings screen on this app's own details page, where the
        // user can grant permissions.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivity(intent);
    }


    /**
     * The lock is released first, then the subclass stops its timer, then resetUI returns the
     * screen to its idle state.
     */
    public void stopTest() {
        BaseApplication.getInstance().setLock(false);
        stopTimer();
        resetUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
