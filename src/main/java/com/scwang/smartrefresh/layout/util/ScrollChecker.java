/*
 * Decides whether a touch point lies where the content has reached an edge, walking down the view
 * tree to the visible child under the point. canScrollAtPoint and canPullUpAtPoint each return
 * false as soon as a visible view on that path can still scroll in the direction they test, or a
 * child tagged "fixed" is hit. isPointInChild maps the point into each child's coordinates.
 * canScrollDown and canScrollUp wrap canScrollVertically, with list and scrollY fallbacks below
 * API 14.
 */
package com.scwang.smartrefresh.layout.util;

import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ScrollChecker {

    /**
     * Returns false while a visible view on the path can still scroll in the positive direction.
     * At the deepest view reached, isContent true forces true; otherwise that view must be able to
     * scroll in the negative direction.
     */
    public static boolean canScrollAtPoint(@NonNull View contentView, PointF point, boolean isContent) {
        if (canScrollDown(contentView) && contentView.getVisibility() == View.VISIBLE) {
            return false;
        }

        // A container that scrolls itself is judged as a whole. Otherwise only the topmost visible
        // child under the point, searched from the highest index down, decides.
        if(contentView instanceof ViewGroup && point != null && !ScrollHelper.isScrollable(contentView)) {
            ViewGroup group = ((ViewGroup) contentView);
            int childCount = group.getChildCount();
            PointF pointf = new PointF();
            for (int i = childCount; i > 0; i--) {
                View child = group.getChildAt(i - 1);
                if (isPointInChild(group, child, point.x, point.y, pointf)) {
                    if ("fixed".equals(child.getTag())) {
                        return false;
                    }
                    // The point is shifted into the child's coordinates for the recursive call and
                    // shifted back after it, so the caller's PointF is unchanged on return.
                    point.offset(pointf.x, pointf.y);
                    boolean can = canScrollAtPoint(child, point, isContent);
                    point.offset(-pointf.x, -pointf.y);
                    return can;
                }
            }
        }

        return isContent || canScrollUp(contentView);
    }

    /**
     * Works like canScrollAtPoint for the negative direction, but it descends into any hit child,
     * even a self-scrolling container. With no hit, no point or no children, it returns true.
     */
    public static boolean canPullUpAtPoint(@NonNull View contentView, PointF point) {
        if (canScrollUp(contentView) && contentView.getVisibility() == View.VISIBLE) {
            return false;
        }

        if(contentView instanceof ViewGroup && point != null) {
            ViewGroup group = (ViewGroup) contentView;
            int childCount = group.getChildCount();
            PointF pointf = new PointF();
            // Children are searched from the highest index down, as in canScrollAtPoint.
            for (int i = childCount; i > 0; i--) {
                View child = group.getChildAt(i - 1);
                if (isPointInChild(group, child, point.x, point.y, pointf)) {
                    if ("fixed".equals(child.getTag())) {
                        return false;
                    }
                    point.offset(pointf.x, pointf.y);
                    boolean can = canPullUpAtPoint(child, point);
                    point.offset(-pointf.x, -pointf.y);
                    return can;
                }
            }
        }
        return true;
    }


    /**
     * 否能够滚动提供一个兼容
     * @param view 滚动视图
     * @return 是否能够滚动提供一个兼容
     */
    public static boolean canScrollDown(@NonNull View view) {
        // Below API 14, a list can scroll down when its last visible position is under childCount
        // - 1, or its last child's bottom exceeds the bottom padding. An empty list cannot. Other
        // views use getScrollY.
        if (Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                if (count > 0) {
                    return absListView.getLastVisiblePosition() < count - 1
                            || group.getChildAt(count - 1).getBottom() > view.getPaddingBottom();
                }
                return false;
            }
            return view.getScrollY() < 0;
        }

        return view.canScrollVertically(1);
    }

    public static boolean canScrollUp(@NonNull View view) {
        // Same fallback toward the top: a non-empty list whose first visible position is past 0,
        // or whose first child's top is above the top padding. Other views need a positive
        // scrollY.
        if (Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                ViewGroup group = (ViewGroup) view;
                return group.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || group.getChildAt(0).getTop() < view.getPaddingTop());
            }
            return view.getScrollY() > 0;
        }
        return view.canScrollVertically(-1);
    }

    /**
     * 判断一个点在（parent 对 view 坐标系内的）某个点在一个子View内部
     * @param child 子View
     * @param px 点的坐标 x 方向
     * @param py 点的坐标 y 方向
     * @param pointfTerm 输出修改后的点的坐标
     * @return 点落在子view 范围内的真值
     */
    public static boolean isPointInChild(@NonNull View parent, @NonNull View child,float px, float py, PointF pointfTerm) {
        if(child.getVisibility() != View.VISIBLE) {
            return false;//当View 不可见的时候，则点无论如何都不会落在 View 内
        }

        float[] point = new float[] {px, py};
        // Example: parent scrollY 100, child top 300 and point y 250 give 250 + 100 - 300 = 50.
        // That is a hit if the child is taller than 50, and pointfTerm then gets the offset 50 -
        // 250 = -200.
        point[0] += parent.getScrollX() - child.getLeft();
        point[1] += parent.getScrollY() - child.getTop();
        // The bounds are half-open, so a point exactly at the width or height lies outside.
        boolean isHit = point[0] >= 0 && point[1] >= 0
                && point[0] < child.getWidth() && point[1] < child.getHeight();

        if(isHit && pointfTerm != null) {
            pointfTerm.set(point[0] - px, point[1] - py);
        }

        return isHit;
    }
}
