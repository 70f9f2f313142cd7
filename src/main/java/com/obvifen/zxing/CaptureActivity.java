/*
 * Scans a QR code from the camera preview and submits the decoded text as an activation code. The
 * flow runs from surface creation to a camera permission request. permissionSuccess then opens the
 * camera, and a one-shot preview callback decodes a single frame. If decoding fails, the callback
 * is armed again for the next frame; if it succeeds, the code is posted to the server. A
 * successful activation stores the token, reloads the user and opens ChoiceDoctorActivity. The
 * camera is released when the surface or the activity is destroyed.
 */
package com.obvifen.zxing;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvifen.R;
import com.obvifen.model.Hospital;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.ui.activity.ChoiceDoctorActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 扫描激活码二维码：相机预览帧交给zxing解码，解出的激活码提交激活后进入选择医院界面
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
    public static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * permissionSuccess compares against this code to tell the camera grant apart from other
     * grants.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Holds null whenever the camera is closed. openCamera, closeCamera and scanAgain all use this
     * null check to know the camera state.
     */
    private Camera camera;
    /**
     * A single reader is reused for every frame and reset after each decode attempt.
     */
    private QRCodeReader reader = new QRCodeReader();
    /**
     * Set from the activation reply just before loadUser runs, so it holds that reply's value when
     * startChoiceDoctor puts it into the intent.
     */
    private String activateExpirationTime;

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_input_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initTitleBar();
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceHolder = surfaceView.getHolder();
        // The camera is opened only once the surface exists, because the preview needs the
        // holder's surface.
        surfaceHolder.addCallback(this);
        tv_input_code = (TextView) findViewById(R.id.tv_input_code);
        tv_input_code.setOnClickListener(this);
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_title_name.setText(R.string.capture_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_input_code:
                // 手动输入激活码
                startActivity(new Intent(this, InputActivateCodeActivity.class));
                // Finishing the scanner runs onDestroy, which releases the camera.
                finish();
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The permission request fires again each time the surface is recreated, for example after
        // the screen comes back from the background.
        requestPermission(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera whenever the preview surface goes away, so the camera is not held
        // while hidden.
        closeCamera();
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == REQUEST_CAMERA) {
            openCamera();
        }
    }

    private void openCamera() {
        // Prevents a second open if a permission grant arrives while the camera is already open.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when the device has no back-facing camera. It throws when
            // the camera is busy or access is refused; both cases end in the toast below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera fail " + e.getMessage());
        }
        if (camera == null) {
            ToastUtils.showToast(this, getString(R.string.capture_camera_error));
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Rotates only the on-screen preview for portrait; the frames delivered to onPreviewFrame
        // keep the sensor's orientation.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        camera.startPreview();
        // A one-shot callback delivers only the next frame. Each later attempt must arm it again,
        // which onPreviewFrame does on a decode failure and scanAgain does on a rejected reply.
        // While an activation is pending, no frames are decoded.
        camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before the camera is released, so no frame is delivered to a
            // released camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 每次只取一帧解码，未识别到二维码时再取下一帧
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview frame uses the default NV21 format, and the luminance source reads its first
        // width*height bytes as the Y plane. For a 1280x720 preview, that is the first 921600
        // bytes. The whole frame is used, with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Throws a ReaderException when the frame holds no readable QR code.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Log.d(TAG, "扫描到的激活码长度为：" + result.getText().length());
            // The callback is not armed again here, so scanning pauses until the activation reply
            // decides what happens next.
            activate(result.getText());
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Placed in finally, so the reader is cleared after both a success and a failure.
            reader.reset();
        }
    }

    /**
     * The null check covers the case where the camera was closed while the request was pending.
     */
    private void scanAgain() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void activate(String code) {
        LoadingDialog.createLoadingDialog(this, "");
        new UserService(this).postActiviteInfo(code, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                LoadingDialog.hideLoadingDialog();
                try {
                    // getBoolean and getString throw JSONException when a key is missing. That
                    // case goes to the catch block, so a reply without "token" is handled like an
                    // unreadable reply and scanning resumes.
                    JSONObject jsonObject = new JSONObject(data.body.toString());
                    if (jsonObject.getBoolean("success")) {
                        String expirationTime = jsonObject.getString("expirationTime");
                        Log.d(TAG, "激活码有效期--" + expirationTime);
                        DeviceUtils.setToken(CaptureActivity.this, jsonObject.getString("token"));
                        activateExpirationTime = expirationTime;
                        loadUser();
                    } else {
                        ToastUtils.show(CaptureActivity.this, jsonObject.getString("message"));
                        scanAgain();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    scanAgain();
                }
            }

            @Override
            public void onFailure(String msg, Throwable e) {
                LoadingDialog.hideLoadingDialog();
                // A request failure closes the scanner without showing a message.
                finish();
            }
        });
    }

    /**
     * 激活后刷新用户信息：到期日晚于现在为已激活，并保存关联用户个数
     */
    private void loadUser() {
        new UserService(BaseApplication.getInstance()).getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                UserModel userModel = (UserModel) data.toObject(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);
                // The date is parsed in the default time zone. The VIP flag is set true only when
                // that moment lies after now; for example, "2030-01-01 00:00:00" gives true. An
                // empty or unparseable date leaves the flag unchanged.
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(userModel.expirationTime).getTime();
                        DeviceUtils.setVip(BaseApplication.getInstance(), end > System.currentTimeMillis());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // limitUserNum is stored even when the expiration time is empty.
                DeviceUtils.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);
                startChoiceDoctor();
            }

            @Override
            public void onFailure(String msg, Throwable e) {
                // Failing to load the user still moves on; startChoiceDoctor then uses whatever
                // user model the application already holds.
                startChoiceDoctor();
            }
        });
    }

    private void startChoiceDoctor() {
        // 激活后选择医院，保存后进入激活结果界面
        Intent intent = new Intent(CaptureActivity.this, ChoiceDoctorActivity.class);
        intent.putExtra("expirationTime", activateExpirationTime);
        UserModel userModel = BaseApplication.getInstance().getUserModel();
        // The hospital extras are added only when the user model has an organization; otherwise
        // only expirationTime is passed.
        if (userModel != null && userModel.organization != null) {
            Hospital hospital = userModel.organization;
            intent.putExtra("hospitalName", hospital.name);
            intent.putExtra("hospitalId", hospital.id);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // surfaceDestroyed also calls closeCamera, and the null check makes the second call do
        // nothing.
        closeCamera();
    }
}
