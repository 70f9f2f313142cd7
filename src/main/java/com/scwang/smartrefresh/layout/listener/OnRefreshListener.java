/*
 * Single-method callback receiving the non-null RefreshLayout on a refresh event.
 */
package com.scwang.smartrefresh.layout.listener;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * 刷新 事件监听器
 */
public interface OnRefreshListener {

    void onRefresh(@NonNull RefreshLayout refreshlayout);

}
