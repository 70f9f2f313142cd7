/*
 * RecyclerView whose height is capped at a value in pixels set through setMaxHeight; 0, the
 * default, leaves measuring unchanged. The cap is applied in onMeasure before the normal measuring
 * runs.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView no taller than the height set by setMaxHeight.
 */
public class LimitRecyclerView extends RecyclerView {
    private int maxHeight = 0;

    public LimitRecyclerView(Context context) {
        super(context);
    }

    public LimitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps height when the parent leaves it unbounded or offers more than the cap. With max
        // 400, an EXACTLY 600 spec becomes AT_MOST 400, so the list fits its content up to 400. An
        // AT_MOST 300 spec is left unchanged.
        if (maxHeight > 0 && (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightSpec) > maxHeight)) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
