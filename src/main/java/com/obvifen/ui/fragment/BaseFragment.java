/*
 * Base fragment that builds its view through initView and then initEvent. It calls onLazyLoad
 * once, at the first moment the activity has been created and the page is visible to the user. It
 * also reports whether storage access is granted for the running Android version.
 */
package com.obvifen.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类：initView生成视图，initEvent绑定事件，页面首次对用户可见时调用一次onLazyLoad
 */
public abstract class BaseFragment extends Fragment {

    private boolean isViewCreated = false;
    private boolean isVisibleToUser = false;
    /**
     * Set once and never cleared, so becoming visible again does not load again.
     */
    private boolean isLoaded = false;

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container);

    public abstract void initEvent();

    public abstract void onLazyLoad();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = initView(inflater, container);
        // initEvent runs after initView, so it can bind to the views just built.
        initEvent();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewCreated = true;
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Either callback may arrive first, so both try the load; lazyLoad runs it only when both
        // flags are set.
        lazyLoad();
    }

    private void lazyLoad() {
        if (isViewCreated && isVisibleToUser && !isLoaded) {
            isLoaded = true;
            onLazyLoad();
        }
    }

    /**
     * 存储权限：安卓11及以上为所有文件访问权限，6.0以上为读写权限
     */
    public boolean isHasSdCardPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Before 6.0, storage permissions are granted at install time.
        return true;
    }
}
