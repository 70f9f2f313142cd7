/*
 * Shows a guide of three full-screen images in a ViewPager, with one indicator dot per page whose
 * background marks the current page. initViewPager builds the page views first, and initPoint then
 * sizes the dot array from them. On each page change, the dots are redrawn and the enter button is
 * shown only on the last page. That button opens LoginActivity and closes the guide.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {


    private ViewPager vp;

    //底部小点的图片
    private ImageView[] ivPointArray;

    //放置图片view的集合
    private List<View> viewList;

    //引导页的资源
    private int[] imageIdArray;

    private ImageView iv_point;

    private TextView enter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        enter = (TextView) findViewById(R.id.enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting login keeps Back from returning to the guide.
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                WelcomeActivity.this.finish();

            }
        });
        //初始化引导图片列表
        initViewPager();

        //初始化底部小点
        initPoint();
    }

    private void initPoint() {

        ivPointArray = new ImageView[viewList.size()];

        for (int i = 0; i < viewList.size(); i++) {
            iv_point = new ImageView(this);
            // Each dot is 30 by 30 pixels with 30-pixel margins on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(30, 30));
            params.setMargins(30, 30, 30, 30);
            iv_point.setLayoutParams(params);
            ivPointArray[i] = iv_point;
            //第一个页面需要设置为选中状态，这里采用两张不同的图片
            if (i == 0) {
                iv_point.setBackgroundResource(R.drawable.image_indicator_focus);
            } else {
                iv_point.setBackgroundResource(R.drawable.image_indicator);
            }
        }
    }


    private void initViewPager() {

        vp = (ViewPager) findViewById(R.id.guide_vp);
        //实例化图片id
        imageIdArray = new int[]{R.drawable.bg_guide1, R.drawable.bg_guide2, R.drawable.bg_guide3_2};
        //实例化图片view的集合
        viewList = new ArrayList<View>();

        //加载
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // All pages share one MATCH_PARENT params object, and each page shows its image as a
        // background.
        for (int imageId : imageIdArray) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(params);
            iv.setBackgroundResource(imageId);
            viewList.add(iv);
        }

        //加载适配器
        vp.setAdapter(new GuidePageAdapter(viewList));

        //设置viewpager滑动监听
        vp.setOnPageChangeListener(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event closes the guide, since a repeat count of 0 skips held-key
        // repeats; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }


    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }


    @Override
    public void onPageSelected(int position) {

        // Marks the selected dot and resets the rest. For position 1, dot 1 gets focus while dots
        // 0 and 2 get the plain image.
        for (int i = 0; i < imageIdArray.length; i++) {
            //循环遍历切换小点
            ivPointArray[position].setBackgroundResource(R.drawable.image_indicator_focus);
            if (position != i) {
                ivPointArray[i].setBackgroundResource(R.drawable.image_indicator);
            }
        }
        // With three images the last index is 2, so the enter button appears only on the third
        // page.
        if (position == imageIdArray.length - 1) {
            enter.setVisibility(View.VISIBLE);
        } else {
            enter.setVisibility(View.GONE);
        }
    }

}
