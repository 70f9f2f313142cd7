package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lien.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.ble.ecg.EcgMeasureController;
import com.obvifen.ble.ecg.StreamListener;

import java.util.Arrays;

/**
 * Live ECG trace of a running test: the batches from the controller's stream are written into a
 * buffer of one point per 2 px that is swept left to right, with a gap ahead of the newest point.
 */
public class RealWaveView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] points = new float[0];
    private int drawN = 0;
    private EcgMeasureController ecgTest;

    public RealWaveView(Context context) {
        this(context, null);
    }

    public RealWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        mPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));
    }

    /**
     * Starts drawing the points of this test's stream; a stream drawn before is left.
     */
    public void startWork(EcgMeasureController ecgTest) {
        release();
        this.ecgTest = ecgTest;
        ecgTest.sessionListener.addListener(bleDataStream);
    }

    /**
     * Leaves the stream and clears the trace.
     */
    public void release() {
        if (ecgTest != null) {
            ecgTest.sessionListener.removeListener(bleDataStream);
            ecgTest = null;
        }
        synchronized (this) {
            Arrays.fill(points, Float.NaN);
            drawN = 0;
        }
        postInvalidate();
    }

    private final StreamListener<OutPointsInfo> bleDataStream = new StreamListener<OutPointsInfo>() {
        @Override
        public void onStreamData(OutPointsInfo[] data) {
            synchronized (RealWaveView.this) {
                if (points.length == 0) {
                    return;
                }
                for (OutPointsInfo point : data) {
                    // a missing point leaves a gap, a point without signal lies on the baseline
                    points[drawN] = point == null ? Float.NaN : point.pnSQA[0] == 1 ? 0 : point.ecgPoint[0];
                    drawN = (drawN + 1) % points.length;
                }
            }
            postInvalidate();
        }

        @Override
        public void connectionLoss() {
        }
    };

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        points = new float[w / 2];
        Arrays.fill(points, Float.NaN);
        drawN = 0;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float base = getHeight() / 2f;
        // as in WaveView: 1024 units span the height, larger values higher
        float scale = getHeight() / 1024f * 1.1f;
        for (int i = 1; i < points.length; i++) {
            // 16 points ahead of the newest are left blank
            int ahead = (i - drawN + points.length) % points.length;
            if (ahead < 16 || Float.isNaN(points[i - 1]) || Float.isNaN(points[i])) {
                continue;
            }
            canvas.drawLine((i - 1) * 2, base - points[i - 1] * scale, i * 2, base - points[i] * scale, mPaint);
        }
    }
}
