// Stand-in for SmartRefreshLayout 1.x's layout view (not served by any registry). It wraps one content view:
// pulling the content down from its top calls the refresh listener, pulling it up from its end calls the
// load-more listener; finishRefresh/finishLoadMore end that state. No header or footer is drawn.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.ScrollChecker;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    // A pull counts once the finger has travelled this far.
    private static final int TRIGGER_DP = 60;

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private RefreshState mState = RefreshState.None;
    private boolean mNoMoreData;
    private float mDownY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = TRIGGER_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return startPull(ev.getY() - mDownY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startPull(dy)) {
                    // The content follows the finger at half speed.
                    getChildAt(0).setTranslationY(mState == RefreshState.PullDownToRefresh ? Math.max(0, dy) / 2 : Math.min(0, dy) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getChildCount() > 0) {
                    // The content jumps back to its place with no animation, even when a refresh
                    // or load starts; the library animates it back and keeps its header or footer
                    // open while refreshing or loading.
                    getChildAt(0).setTranslationY(0);
                }
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mState == RefreshState.PullDownToRefresh && released && dy >= mTriggerDistance) {
                    mState = RefreshState.Refreshing;
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh(this);
                    }
                } else if (mState == RefreshState.PullUpToLoad && released && -dy >= mTriggerDistance) {
                    mState = RefreshState.Loading;
                    if (mLoadMoreListener != null) {
                        mLoadMoreListener.onLoadMore(this);
                    }
                } else if (mState == RefreshState.PullDownToRefresh || mState == RefreshState.PullUpToLoad) {
                    mState = RefreshState.None;
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts a pull when the finger moves past the touch slop towards an edge the content cannot scroll
     * past; returns whether a pull is under way.
     */
    private boolean startPull(float dy) {
        if (mState == RefreshState.None && getChildCount() > 0) {
            View content = getChildAt(0);
            if (dy > mTouchSlop && !ScrollChecker.canScrollUp(content)) {
                mState = RefreshState.PullDownToRefresh;
            } else if (dy < -mTouchSlop && !mNoMoreData && !ScrollChecker.canScrollDown(content)) {
                mState = RefreshState.PullUpToLoad;
            }
        }
        return mState == RefreshState.PullDownToRefresh || mState == RefreshState.PullUpToLoad;
    }

    @Override
    public RefreshLayout setEnableNestedScroll(boolean enabled) {
        // Only the view's own nested-scrolling flag changes; the stub's touch handling never reads
        // it, unlike the library, which uses nested scrolling to work with scrolling children.
        setNestedScrollingEnabled(enabled);
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    // success would choose the header's "done"/"failed" text; the stand-in draws no header.
    @Override
    public RefreshLayout finishRefresh(boolean success) {
        return finishRefresh(0, success, null);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed, boolean success, final Boolean noMoreData) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.Refreshing) {
                    mState = RefreshState.None;
                }
                if (noMoreData != null) {
                    mNoMoreData = noMoreData;
                }
            }
        }, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        return finishLoadMore(0, success, false);
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed, boolean success, final boolean noMoreData) {
        // success is ignored here, as the stub has no footer to show a result on.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.Loading) {
                    mState = RefreshState.None;
                }
                mNoMoreData = noMoreData;
            }
        }, delayed);
        return this;
    }
}
