/*
 * Renders a stored ECG as three stacked strips on a pink grid. setData points the view at the
 * shared sample bytes and the rate, selectEvents and seekTo move the first shown sample and the
 * marks, and onDraw decodes the 16-bit samples in view into one path per row. start, shown and
 * marks are shared with subclasses, which page and play by moving start and asking for a redraw.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 波形回顾: draws the filtered recording that ReportDetailActivity leaves in BaseApplication
 * (16-bit big-endian samples) on ECG paper, ROWS rows of ROW_SECONDS each from sample start on,
 * with a red line at each marked event start.
 */
public class ReportWaveView extends View {
    protected static final int ROWS = 3;
    protected static final int ROW_SECONDS = 8;

    protected byte[] data;
    /**
     * Samples per second. It stays 125 unless the model gives a positive rate, and every
     * conversion here between samples and seconds uses it.
     */
    protected int sampleRate = 125;
    private float resolution = 4.8828f; // μV per unit
    protected int start = 0;
    protected int shown = -1; // sample of the event shown
    /**
     * Sample indexes drawn as red vertical lines; only those that fall on the current page appear.
     */
    protected List<Integer> marks = new ArrayList<>();

    private final Paint gridPaint = new Paint();
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint();
    private final Path path = new Path();

    public ReportWaveView(Context context) {
        this(context, null);
    }

    public ReportWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.rgb(0xF6, 0xC8, 0xC8));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(2f);
        wavePaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));
        markPaint.setColor(Color.RED);
        markPaint.setStrokeWidth(2f);
    }

    /**
     * May be called off the UI thread.
     */
    public void setData(EcgDataModel model) {
        // The bytes come from the application, not from the model. Only the rate and the
        // resolution are taken from the model, and a zero or negative value there keeps the
        // previous one.
        data = BaseApplication.getInstance().getEcgSources();
        if (model.samplingrate > 0) {
            sampleRate = model.samplingrate;
        }
        if (model.resolution > 0) {
            resolution = model.resolution;
        }
        start = 0;
        shown = -1;
        marks = new ArrayList<>();
        // postInvalidate is used instead of invalidate because invalidate must run on the UI
        // thread.
        postInvalidate();
    }

    /**
     * Shows the event from two seconds before its start.
     */
    public void selectEvents(EcgEvent event) {
        marks.clear();
        // Any earlier marks are replaced by this one event.
        marks.add(toSample(event.getInitoffset()));
        seekTo(marks.get(0));
    }

    protected int toSample(long offsetMs) {
        // Multiplies before dividing, in long arithmetic, and truncates: 1500 ms at 125 Hz gives
        // 187.
        return (int) (offsetMs * sampleRate / 1000);
    }

    protected void seekTo(int sample) {
        shown = sample;
        // Two seconds of lead-in, clamped at the first sample: at 125 Hz an event at sample 1250
        // starts the page at 1000, and one at sample 100 starts it at 0.
        start = Math.max(0, sample - 2 * sampleRate);
        postInvalidate();
    }

    protected int pageSamples() {
        // Three rows of 8 s each: 3000 samples at 125 Hz.
        return ROWS * ROW_SECONDS * sampleRate;
    }

    protected int sampleCount() {
        // Two bytes per sample; an odd trailing byte is ignored.
        return data == null ? 0 : data.length / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn until layout gives the view a size.
        if (width == 0 || height == 0) {
            return;
        }
        float rowHeight = height / (float) ROWS;
        // Each row spans 3 mV vertically, and the full width spans ROW_SECONDS.
        float pxPerMv = rowHeight / 3;
        float pxPerSecond = width / (float) ROW_SECONDS;
        // 0.2 s by 0.5 mV squares
        for (float x = 0; x <= width; x += pxPerSecond / 5) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y = 0; y <= height; y += pxPerMv / 2) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        // The field is read once, so a setData from another thread cannot swap the array in the
        // middle of a draw.
        byte[] samples = data;
        if (samples == null) {
            return;
        }
        int perRow = ROW_SECONDS * sampleRate;
        float dx = width / (float) perRow;
        for (int row = 0; row < ROWS; row++) {
            float base = rowHeight * (row + 0.5f);
            path.reset();
            for (int i = 0; i < perRow; i++) {
                // Row r continues where row r-1 ended, at start + r*perRow; the loop stops at the
                // end of the data and leaves the rest of the row blank.
                int s = start + row * perRow + i;
                if (s >= samples.length / 2) {
                    break;
                }
                // The high byte is shifted with its sign and the low byte is masked: bytes FF 38
                // give -200.
                short v = (short) ((samples[2 * s] << 8) | (samples[2 * s + 1] & 0xFF));
                // the no-sample codes 0x8000..0x8002 lie on the baseline
                float y = base - (v <= -32766 ? 0 : v) * resolution / 1000 * pxPerMv;
                if (i == 0) {
                    // Each row's path restarts at the left edge.
                    path.moveTo(0, y);
                } else {
                    path.lineTo(i * dx, y);
                }
            }
            canvas.drawPath(path, wavePaint);
        }
        for (int mark : marks) {
            int offset = mark - start;
            // Marks before start or past the end of the page are skipped.
            if (offset >= 0 && offset < pageSamples()) {
                // The offset splits into a row and a column: with start at 1000 and a mark at 1250
                // at 125 Hz, offset 250 lands in row 0 at a quarter of the width.
                float x = offset % perRow * dx;
                int row = offset / perRow;
                canvas.drawLine(x, row * rowHeight, x, (row + 1) * rowHeight, markPaint);
            }
        }
    }
}
