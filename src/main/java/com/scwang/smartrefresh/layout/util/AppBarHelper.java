/*
 * Links a CoordinatorLayout content view to an AppBarOffsetListener. Nested scrolling on the
 * refresh layout is turned off. Every direct AppBarLayout child then reports, on each offset
 * change, whether it is fully expanded and whether it is fully collapsed.
 */
package com.scwang.smartrefresh.layout.util;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.listener.AppBarOffsetListener;

public class AppBarHelper {

    public static void enableCoordinatorScroll(View targetView, RefreshKernel kernel, final AppBarOffsetListener listener) {
        // Catching Throwable rather than Exception also absorbs linkage errors, so any failure
        // here leaves the call a no-op.
        try {
            if (targetView instanceof CoordinatorLayout) {
                kernel.getRefreshLayout().setEnableNestedScroll(false);
                bindAppBarListeners((ViewGroup) targetView, listener);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 绑定 AppBar 监听器
     */
    private static void bindAppBarListeners(ViewGroup coordinator , final AppBarOffsetListener listener) {
        // Only direct children are checked. Each call adds new listeners, so repeated calls on one
        // coordinator stack them.
        for (int i = coordinator.getChildCount() -1; i >=0; i--) {
            View child = coordinator.getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Example: with a scroll range of 300, an offset of -300 gives 300 - 300 =
                        // 0, so expanded is false and collapsed is true. An offset of 0 gives
                        // expanded true.
                        listener.onOffsetChanged(verticalOffset >= 0, appBarLayout.getTotalScrollRange() + verticalOffset <= 0);
                    }
                });
            }
        }
    }
}
