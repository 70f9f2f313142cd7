/*
 * Shows a tall image at the view's full width, decoding only the band that is currently visible.
 * setImage reads the image size, then keeps a BitmapRegionDecoder and requests layout. onMeasure
 * sets mScale and the first band in mRect. Drags (onScroll) and flings (onFling, then
 * computeScroll) move mRect vertically, and each onDraw decodes that band into a reused bitmap.
 * The listener hears when the top or bottom edge is reached, and when a quick tap lands in a fixed
 * area near the image bottom.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 长图控制器
 */

public class TutorialsBigImageView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    private BitmapRegionDecoder mDecode;
    private Bitmap mBitmap;
    private int mImageWidth;
    private int mViewWidth;
    private int mViewHeight;
    private int mImageHeight;
    private float mScale;

    /**
     * Bounds of the tap area in image pixels, scaled by mScale in onTouch; mTop and mBottom are
     * distances up from the image bottom, mLeft and mRight are distances from the left edge.
     */
    private float mTop = 340;
    private float mBottom = 170;
    private float mLeft = 140;
    private float mRight = 950;

    private LongImageListener mLongImageListener;

    /**
     * The visible band in image coordinates; it always spans the full image width, and only top
     * and bottom change.
     */
    private Rect mRect=new Rect();

    private BitmapFactory.Options mOption = new BitmapFactory.Options();

    public TutorialsBigImageView(Context context) {
        this(context,null);
    }

    public TutorialsBigImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialsBigImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //手势识别器
        mGestureDetector = new GestureDetector(context, this);
        setOnTouchListener(this);

        //初始化scroller的
        mScroller = new Scroller(context);
    }


    @Override
    public void computeScroll() {
        super.computeScroll();
        if(mScroller.isFinished()){
            return;
        }
        if(mScroller.computeScrollOffset()){//如果正在滑动相关参数自己更新
            mRect.top=mScroller.getCurrY();
            mRect.bottom=mRect.top+(int)(mViewHeight/mScale);
            invalidate();//图片重绘
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops a running fling so a new touch holds the image where it is.
        if(!mScroller.isFinished()){
            mScroller.forceFinished(true);
        }
        // Returning true lets onTouch report the down as handled, so the view keeps getting the
        // rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 最主要的方法，实现图片的更新
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mDecode==null){
            return;
        }
        // Decodes into the previous bitmap to avoid a new allocation per frame; inMutable, set in
        // setImage, allows this reuse.
        mOption.inBitmap = mBitmap;
        mBitmap = mDecode.decodeRegion(mRect, mOption);

        Matrix matrix=new Matrix();
        // The band is in image pixels; scaling by mScale stretches it to the view width.
        matrix.setScale(mScale,mScale);
        canvas.drawBitmap(mBitmap,matrix,null);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 惯性 根据速度滑动
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //滑动的时候velocityY和window是反的 所以要使用负数
        mScroller.fling(0,mRect.top,0,(int)-velocityY,0,0,0,mImageHeight-(int)(mViewHeight/mScale));
        // Max Y is the highest band top that keeps the band inside the image; e.g. image height
        // 5000, view height 1920 and mScale 1.5 give 5000 - 1280 = 3720.
        return false;

    }

    /**
     * 测量view , 决定rec 初始化一些屏幕相关参数
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth=getMeasuredWidth();
        mViewHeight=getMeasuredHeight();
        mRect.top=0;
        mRect.left=0;
        mRect.right=mImageWidth;

        // Example: a 1080 px wide view and a 720 px wide image give mScale 1.5, and a 1920 px tall
        // view then shows 1280 image rows.
        mScale=mViewWidth/(float)mRect.right;
        mRect.bottom=(int)(mViewHeight/mScale);
    }

    /**
     * 滑动的时候 恢复rect属性 同时图片重绘
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up, which moves the band further down the
        // image.
        mRect.offset(0,(int)distanceY);

        // Clamps to the top edge; the listener is called on every scroll event made while at the
        // edge.
        if(mRect.top <= 0){
            mRect.top=0;
            mRect.bottom=(int)(mViewHeight/mScale);
            if (mLongImageListener != null) {
                mLongImageListener.top();
            }
        }
        // Clamps so the band ends exactly at the image bottom.
        if(mRect.bottom>=mImageHeight){
            mRect.top=mImageHeight-(int)(mViewHeight/mScale);
            mRect.bottom=mImageHeight;
            if (mLongImageListener != null) {
                mLongImageListener.bottom();
            }
        }

        //图片重绘
        invalidate();

        return false;
    }

    float mPositionY = 0;
    long mPositionMes = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float positionY = event.getY();

        if(event.getAction()==MotionEvent.ACTION_DOWN){
            mPositionY = positionY;
            mPositionMes = System.currentTimeMillis();
        }else if(event.getAction()==MotionEvent.ACTION_UP){
            long currentTimeMillis = System.currentTimeMillis();
            // Counts as a tap only if the finger moved less than 50 px and was down less than 300
            // ms.
            if(Math.abs(mPositionY-positionY)<50&&(currentTimeMillis-mPositionMes)<300){
                // Distance from the tap to the bottom of the view.
                float motionY = v.getHeight() - positionY;
                // Falls back to the fit-to-width scale if onMeasure has not yet set it.
                if(mScale==0){
                    mScale = mViewWidth / (float) mImageWidth;
                }

                // Screen height of the image still below the view; zero when scrolled to the
                // bottom.
                float bottomOffset = (mImageHeight - mRect.bottom) * mScale;
                float topLimit = mTop*mScale;
                float bottomLimit = mBottom * mScale;
                float leftLimit = mLeft * mScale;
                float rightLimit = mRight * mScale;

                float motionX = event.getX();
                // motionY + bottomOffset is the tap's screen distance from the image bottom, which
                // must lie between the scaled mBottom and mTop. Example: mScale 1.5 at the bottom
                // gives a 255 to 510 px range, and x must lie between 210 and 1425.
                if(motionX>leftLimit&&motionX<rightLimit&&motionY<topLimit&&motionY+bottomOffset>bottomLimit&&motionY+bottomOffset<topLimit){
                    if (mLongImageListener != null) {
                        mLongImageListener.click1();
                    }
                }
            }
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * 图片源
     */
    public void setImage(InputStream inputStream){
        //不加载到内存 获取图片的宽高
        mOption.inJustDecodeBounds=true;
        inputStream = new BufferedInputStream(inputStream);
        // Marking with no limit lets the buffer keep every byte read, so reset can rewind after
        // the bounds pass.
        inputStream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(inputStream,null,mOption);
        mImageWidth=mOption.outWidth;
        mImageHeight=mOption.outHeight;

        mOption.inMutable = true;
        // RGB_565 uses 2 bytes per pixel instead of 4, with no alpha.
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;
        mOption.inJustDecodeBounds = false;

        try {
            inputStream.reset();
            mDecode=BitmapRegionDecoder.newInstance(inputStream,false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs onMeasure again so mScale and mRect use the new image width.
        requestLayout();
    }


    public interface LongImageListener{
        void top();
        void bottom();
        void click1();
    }

    public void setLongImageListener(LongImageListener imageListener) {
        this.mLongImageListener = imageListener;
    }
}
