/*
 * Draws a live ECG trace on a transparent SurfaceView. When built with an EcgMeasureController, it
 * subscribes to its stream, and each batch of points is handed to a single worker thread that
 * calls doDraw. doDraw locks a narrow strip of the surface, draws the new segments and pace marks,
 * and moves the cursor drawN, which wraps back to the left edge after one width. The flag set by
 * the surface callbacks and the executor that release shuts down decide whether new batches are
 * still drawn.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lien.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.ble.ecg.StreamListener;
import com.obvifen.ble.ecg.EcgMeasureController;
import com.obvifen.model.UserModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class WaveView extends SurfaceView implements SurfaceHolder.Callback {
    //绘制线程
    private ExecutorService drawServer = null;
    private SurfaceHolder mholder;
    /**
     * Index of the current point column; its x position is drawN * intervalPix.
     */
    int drawN = 0;
    private Canvas canvas;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private Paint mPaint = null;
    private int intervalPix = 0;
    /**
     * Vertical gain applied to the trace around the view's middle.
     */
    public double zengyi = 1; // 图形放大倍数

    /**
     * Points per sweep; with a 2 px step this is half the measured width, e.g. 540 for 1080 px.
     */
    private int wavePagePoint = 0; //图形 循环宽度

    private int sum_point = 0;
    private EcgMeasureController ecgTest;
    protected boolean isOpenPACE = false;
    /**
     * Set false by surfaceDestroyed so no batch is queued while there is no surface to draw on.
     */
    private boolean flag = true;

    public WaveView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#00000000"));
        Init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    public WaveView(Context context, EcgMeasureController ecgTest) {
        super(context);
        this.ecgTest = ecgTest;
        Init();
    }

    // 初始化 服务
    private void Init() {
        // A single thread keeps batches drawn one at a time and in arrival order.
        drawServer = Executors.newSingleThreadExecutor();

        UserModel userModel = BaseApplication.getInstance().getUserModel();
        if (userModel != null && userModel.isPaceMaker != null) {
            isOpenPACE = BaseApplication.getInstance().getUserModel().isPaceMaker;
        }

        // Only subscribes when ecgTest is already set, which holds for the constructor that
        // assigns it before calling Init.
        addBleDataStreamListener();
        mholder = getHolder();
        // Drawing above the window plus a translucent format lets the trace sit over other views.
        setZOrderOnTop(true);//置于顶层
        mholder.setFormat(PixelFormat.TRANSPARENT);// 设置surfaceview 透明
        mholder.addCallback(this); //设置Surface生命周期回调

        if (mPaint == null) {
            mPaint = new Paint();
        }
    }



    /**
     * 绘制波形
     */
    private void doDraw(final OutPointsInfo[] outPointsInfos ){
        xBaseData = measuredHeight / 2 - 3; //基线 中间偏上

        //实体条 冲刷层
        Rect rectClear = new Rect();
        // The strip covers 38 px starting at the current column, so lines drawn here replace those
        // left from the previous sweep.
        rectClear.left = drawN * intervalPix;
        rectClear.top = 0;
        rectClear.right = rectClear.left + 38;
        rectClear.bottom = measuredHeight;

        Paint paintClear = new Paint();
        paintClear.setStyle(Paint.Style.FILL_AND_STROKE);
        paintClear.setStrokeWidth(5f);
        paintClear.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintClear.setColor(Color.WHITE);//绘制实心矩形  全部为白色。

        //黑色pace
        Paint paintPace = new Paint();
        paintPace.setStyle(Paint.Style.FILL_AND_STROKE);
        paintPace.setStrokeWidth(5f);
        paintPace.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintPace.setColor(Color.BLACK);

        Paint penPace = new Paint(Paint.ANTI_ALIAS_FLAG);
        penPace.setTextSize(25);
        penPace.setColor(Color.RED);
        penPace.setTextAlign(Paint.Align.LEFT);

        //画笔
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);// 设置抗锯齿的画笔

        mPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));

        //pace
        final Rect rectPace = new Rect();
        rectPace.left = drawN * intervalPix;
        rectPace.top = 0;
        rectPace.bottom = 20;

        if(mholder == null){
            return;
        }
        // Locks only the strip, which limits how much of the surface is redrawn for this batch.
        canvas = mholder.lockCanvas(rectClear);
        if (canvas == null){
            return;
        }
        // 冲刷
        canvas.drawRect(rectClear, paintClear);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // 处理波形数据
        float xVal ;
        // Reads indices 0 to 2, so each batch must hold at least three entries.
        for (int nIndex = 0; nIndex < 3; nIndex++) {

            if (outPointsInfos[nIndex] == null) {
                // A null point still advances the cursor, which leaves a gap in the trace.
                if (++drawN >= wavePagePoint) {
                    drawN = 0;
                }
                continue;
            }

            float v = outPointsInfos[nIndex].ecgPoint[0];

            sum_point++;
            // Example with height 400, gain 1 and v = 0: xVal = 200 - 3 - 200 = -3, and y = -3.3 +
            // 200 = 196.7, close to the baseline at 197.
            xVal = (512 - v) / 1024 * measuredHeight - 3 - measuredHeight / 2;

            double y = xVal * 1.1 * zengyi + measuredHeight / 2;

            float yVal = (float) y;

            // The first segment of a session starts from the baseline.
            if (oldVal == null || oldVal[0] == 0) {
                oldVal[0] = xBaseData;
            }
            // Points flagged with pnSQA value 1 are drawn flat on the baseline.
            if (outPointsInfos[nIndex].pnSQA[0] == 1) {
                yVal = xBaseData;
            }

            canvas.drawLine(drawN * intervalPix, oldVal[0], (drawN + 1)
                    * intervalPix, yVal, mPaint); // 画线图形.


            // Pace marks are a 2 px wide black bar from y 20 to 80, drawn only for points not
            // flattened above.
            if (outPointsInfos[nIndex].pnSQA[0] != 1 && outPointsInfos[nIndex].nIsPACE) {
                rectPace.left = drawN * intervalPix;
                rectPace.right = drawN * intervalPix + 2;
                rectPace.top = 20;
                rectPace.bottom = 80;
                canvas.drawRect(rectPace, paintPace);// 竖线式
                Log.d("WaveView", "draw pace");
            }

            // The end of this segment becomes the start of the next.
            oldVal[0] = yVal;
            if (++drawN >= wavePagePoint) {
                drawN = 0;
            }
        }
        // 刷新屏幕
        mholder.unlockCanvasAndPost(canvas);
    }

    /**
     * Holds the y of the last drawn point across batches.
     */
    private float[] oldVal = new float[1];

    /**
     * 重写onDraw
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private float xBaseData;//基线坐标

    /**
     * 流式数据回调监听
     */
    public StreamListener<OutPointsInfo> bleDataStream = new StreamListener<OutPointsInfo>() {
        @Override
        public void onStreamData(final OutPointsInfo[] data) {
            // Reads the field once, so a release on another thread between the check and the
            // submit cannot cause a null call.
            ExecutorService server = drawServer;
            if(flag && server != null){
                try {
                    server.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null || data.length == 0) {
                                return;
                            }
                            doDraw(data);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    Log.d("WaveView", "batch dropped");
                }
            }
        }

        @Override
        public void connectionLoss() {

        }
    };

    /**
     * 未指定大小时默认为200
     *
     * @param measureSpec
     * @return
     */
    private int measure(int measureSpec) {
        int result = 200;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Uses 200 only when the parent sets no limit; both AT_MOST and EXACTLY take the given
        // size.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    public void addBleDataStreamListener() {
        if (ecgTest == null) {
            return;
        }
        ecgTest.sessionListener.addListener(bleDataStream);
    }

    public void removeBleDataStreamListener() {
        if (ecgTest == null) {
            return;
        }
        ecgTest.sessionListener.removeListener(bleDataStream);
    }

    /**
     * 自定义View最重要的方法， 决定View的大小
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        // With a 2 px step, one sweep of wavePagePoint points spans the full width.
        intervalPix = 2;
        wavePagePoint = measuredWidth / 2;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void release() {
        removeBleDataStreamListener();
        // Stops the draw thread after any batch already queued; later batches are dropped in
        // onStreamData.
        drawServer.shutdown();
        drawServer = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("Wave", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("Wave", "surfaceCreated");
        // Clears the whole new surface to transparent before batches start drawing on it.
        canvas = holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        holder.unlockCanvasAndPost(canvas);
        flag = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("Wave", "surfaceDestroyed");
        flag = false;
    }
}
