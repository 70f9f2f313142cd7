/*
 * Draws over the parent ring an arc that starts at the top and sweeps clockwise by progress
 * divided by max. The arc copies the ring's stroke width, so it covers the ring exactly.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.obvifen.R;

/**
 * The quick test's ring, filled clockwise from the top by progress out of max.
 */
public class FastMeasureCircleView extends RealtimeMeasureCircleView {
    protected final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;
    private int max = 1;

    public FastMeasureCircleView(Context context) {
        this(context, null);
    }

    public FastMeasureCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(ringPaint.getStrokeWidth());
        arcPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));
    }

    public void setProgress(int progress, int max) {
        // Progress is clamped to max: setProgress(150, 100) stores 100 and draws a full circle.
        this.progress = Math.min(progress, max);
        this.max = max;
        invalidate();
    }

    public void reset() {
        // Keeps the current max, so a later setProgress call need not repeat it.
        setProgress(0, max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Start angle -90 is twelve o'clock. Progress 25 of max 100 gives a 90° sweep, ending at
        // three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / max, false, arcPaint);
    }
}
