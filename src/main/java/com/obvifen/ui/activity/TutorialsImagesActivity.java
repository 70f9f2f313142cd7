/*
 * Shows a tutorial picture in a TutorialsBigImageView. The picture comes from a bundled asset
 * chosen by the int extra "type": 0 picks other.jpg and any other value picks holter.jpg. onCreate
 * sets the layout, wires the title bar so back closes the screen, reads type, then hands the asset
 * stream to the view. The view's click1 callback replaces this screen with TutorialsActivity. A
 * second loader reads the same kind of picture over HTTP on a background thread and posts the
 * stream to the view through runOnUiThread.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.component.TutorialsBigImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * 教程详情页
 */
public class TutorialsImagesActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private Context mContext;
    private TutorialsBigImageView tbiv;

    // 0  其他
    // 非0  holter

    public int type;

    /**
     * Keeps type at 0, the "other" tutorial, until onCreate replaces it from the intent.
     */
    public TutorialsImagesActivity() {
        type = 0;
    }

    /**
     * Looks up the shared title-bar views, so it must run after setContentView; before that,
     * findViewById returns null.
     */
    private void initTitleBar() {
        iv_back = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);

        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.tutorial);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        // 不显示右按钮
        iv_right.setVisibility(View.GONE);
    }

    /**
     * 通过url加载图片
     */
    private void loadingImageView() {
        // NetworkOnMainThreadException
        // 首先需要开启线程
        new Thread(new Runnable() {
            // The URL, connection and stream calls all report failure as IOException, including
            // MalformedURLException, which is a subclass. Any failure is only printed, and the
            // view keeps whatever it showed.
            @Override public void run() {
                try {
                    // 2.获取图片的地址
                    String url =
                            "http://tutorials.example/tutorials/other.jpg?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1608612265&Signature=YOUR_SIGNATURE";
                    // 3.创建URL对象
                    java.net.URL url1 = new java.net.URL(url);
                    // 4.获取该连接
                    URLConnection urlConnection = url1.openConnection();
                    // 5.连接网络
                    urlConnection.connect();
                    // 6.获取该输入流信息
                    final InputStream is = urlConnection.getInputStream();

                    // 7.将输入流交给tbiv显示
                    if (is != null) {
                        /*
                         * 子线程中不能直接更新控件，使用runOnUiThread让主线程去显示图片
                         */
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                tbiv.setImage(is);
                            }
                        });
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_images);
        initTitleBar();

        mContext = this;

        // A missing extra yields 0, which selects other.jpg; for example, type 2 opens holter.jpg.
        type = getIntent().getIntExtra("type", 0);

        // tbiv must be bound before the listener and setImage calls below use it.
        tbiv = findViewById(R.id.tbiv);

        tbiv.setLongImageListener(new TutorialsBigImageView.LongImageListener() {
            @Override public void top() {

            }

            @Override public void bottom() {

            }

            // Starts TutorialsActivity and then finishes this one, so pressing back from there
            // does not return here.
            @Override public void click1() {
                Intent intent = new Intent(TutorialsImagesActivity.this, TutorialsActivity.class);
                startActivity(intent);
                TutorialsImagesActivity.this.finish();
            }
        });

        // A missing asset makes open throw IOException, which is printed and leaves the view
        // without an image.
        try {
            InputStream is;
            if (type == 0) {
                is = getAssets().open("other.jpg");
            } else {
                is = getAssets().open("holter.jpg");
            }
            if (is != null) {
                // The stream is closed right after setImage returns, so the view must read what it
                // needs during that call.
                tbiv.setImage(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
