/*
 * Starts and stops endless view animations. One is a spin about the view's centre; the latest spin
 * is kept in a static field so it can be cancelled later. The other is a repeating fade.
 */
package com.obvifen.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 动画工具类
 */
public class AnimationUtils2 {

    public static String ANIMATION_TAG = "AnimationUtil";

    /**
     * Shared by all views: each startRotateAnimation call replaces it, so cancelRotateAnimation
     * only cancels the most recent one.
     */
    private static RotateAnimation rotateAnimation;

    /**
     * Accepts a null view and still cancels the stored rotation.
     */
    public static void cancelRotateAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }

        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }


    /**
     * One full turn every 800 ms, repeated forever; view must be non-null.
     */
    public static void startRotateAnimation(View view) {
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(800);// 持续时间
        rotateAnimation.setFillAfter(true);// 如果不加后果是回到原地
        rotateAnimation.setInterpolator(new LinearInterpolator());// 动画速率，一直执行，均匀
        rotateAnimation.setRepeatCount(Animation.INFINITE);// 一直重复执行
        rotateAnimation.setRepeatMode(Animation.RESTART);// 从头开始
        view.startAnimation(rotateAnimation);// 启动动画
    }


    /**
     * 停止动画
     */
    public static void stopAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * time is the length in milliseconds of one half-cycle. REVERSE mode makes the view fade in,
     * fade out, and repeat.
     */
    public static void startFadeAnimation(View mImg, int time) {
        AlphaAnimation am = new AlphaAnimation(0f, 1.0f);// 从0到1
        am.setDuration(time);// 持续时间
        am.setInterpolator(new LinearInterpolator());// 动画速率，一直执行，均匀
        am.setRepeatCount(Animation.INFINITE);// 一直重复执行
        am.setRepeatMode(Animation.REVERSE);// 循环倒序
        mImg.startAnimation(am);
    }
}
