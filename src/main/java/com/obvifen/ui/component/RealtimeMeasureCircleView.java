/*
 * Draws a single light gray ring, 6 dp thick, centered in the view and sized to its shorter side;
 * the paint and the reused oval are its only state.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring around the heart rate of the real-time test.
 */
public class RealtimeMeasureCircleView extends View {
    protected final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF oval = new RectF();

    public RealtimeMeasureCircleView(Context context) {
        this(context, null);
    }

    public RealtimeMeasureCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The width is given in dp, as 6 times the density: 18 px at density 3.
        ringPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.rgb(0xE6, 0xE6, 0xE6));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the path, so subtracting the whole stroke width keeps the
        // outer edge half a stroke inside the view: a 300 px wide view with an 18 px stroke gets
        // radius 132, and its outer edge sits at 141.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawOval(oval, ringPaint);
    }
}
