/*
 * Shows a report score: the score is rounded once, drawn as text in the centre and passed as
 * progress out of 100 to the ring arc.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The report's score: the ring filled by score out of 100, the score in the middle.
 */
public class FractionCircleView extends FastMeasureCircleView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public FractionCircleView(Context context) {
        this(context, null);
    }

    public FractionCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 28 is scaled by scaledDensity, so the text follows the user's font-size setting like 28
        // sp.
        textPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(arcPaint.getColor());
    }

    public void setText(Float score) {
        // A score of 87.6 becomes the text "88" and a 316.8° sweep (360 × 88 / 100).
        text = String.valueOf(Math.round(score));
        setProgress(Math.round(score), 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit centred on the view's middle.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
