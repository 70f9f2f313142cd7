/*
 * Base class for app screens. It registers with EventBus only for subclasses that have @Subscribe
 * methods. It fetches and caches the server's app version and store URL, and offers a download and
 * install when that cached version is newer than the build. It also creates the app's storage
 * folders, prompts for GPS, checks storage permission per Android version, and wraps runtime
 * permission requests. Subclasses react by overriding permissionSuccess and onActivityResult.
 * checkAppForUpdate only reads values that getAppInfo saved through DeviceUtils. Those replies
 * arrive asynchronously, so calling both back to back compares against whatever was saved earlier.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.AppBuildConfig;
import com.obvifen.R;
import com.obvifen.model.AppInfoModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.UpdateAppDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.FileDownloader;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：权限申请、GPS检查、应用目录与版本更新
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * 打开系统定位设置，返回到子类的onActivityResult
     */
    public static final int REQUEST_OPEN_GPS = 4;
    /**
     * 安装APK，AboutOurActivity在取消安装时提示
     */
    public static final int REQUEST_INSTALL_APK = 2;
    /**
     * The request code requestLocationPermission passes. Subclasses receive it in
     * permissionSuccess once both location permissions are granted.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 5;
    /**
     * Relative to the external storage root. downloadApk hands it to FileDownloader and later
     * rebuilds the same path to find the file, so both uses must agree.
     */
    private static final String APK_DIR = "Cunw/apk";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread, so Runnables posted here run on that thread.
     */
    protected Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 有@Subscribe方法的界面才注册EventBus
        if (hasSubscriber()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRegistered check covers screens that skipped registration in onCreate because they
        // have no @Subscribe method.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private boolean hasSubscriber() {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取服务器上的应用版本信息并保存
     */
    public void getAppInfo() {
        // The version request and the app-info request below run independently, and their replies
        // can arrive in either order.
        new AppVersionService(this).getAppVersion(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                try {
                    // optString returns an empty string for a missing key. A reply without
                    // versionCode therefore saves an empty version, and checkAppForUpdate treats
                    // that as no update.
                    JSONObject json = new JSONObject(response.body.toString());
                    DeviceUtils.setVersion(BaseApplication.getInstance(), json.optString("versionCode"));
                    DeviceUtils.setVersionDisplay(BaseApplication.getInstance(), json.optString("versionDisplay"));
                    DeviceUtils.setReleaseNote(BaseApplication.getInstance(), json.optString("releaseNote"));
                    DeviceUtils.setApkPath(BaseApplication.getInstance(), json.optString("apkPath"));
                    Log.i(TAG, "getAppInfo versionCode=" + json.optString("versionCode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                // Unqualified getClass() here runs on the anonymous callback, so the log names
                // that inner class rather than the activity.
                LogUtil.logEvent(getClass(), null, "getAppInfo", "fail because of:" + message);
            }
        });
        // 商城地址：首页和我的页面有地址时才显示商城入口
        new UserService(this).getAPPInfo(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // Only storeUrl is saved from this reply; the share texts it also carries are not
                // kept here.
                DeviceUtils.setShopUrl(((AppInfoModel) response.toObject(AppInfoModel.class)).storeUrl);
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.logEvent(getClass(), null, "getAPPInfo", "fail because of:" + message);
            }
        });
    }

    /**
     * 服务器版本号大于当前版本时提示更新，确认后下载并安装
     */
    public void checkAppForUpdate() {
        String versionCode = DeviceUtils.getVersion(this);
        // The isEmpty test returns before Integer.valueOf can see an empty value; a stored value
        // that is not a whole number makes valueOf throw NumberFormatException. Example: a stored
        // 42 against a VERSION_CODE of 41 shows the dialog, while 41 or less returns.
        if (TextUtils.isEmpty(versionCode) || Integer.valueOf(versionCode) <= AppBuildConfig.VERSION_CODE) {
            return;
        }
        // The title is the update title text followed by the server's display version. The release
        // note and, later, the APK path also come from the values getAppInfo cached.
        final UpdateAppDialog dialog = new UpdateAppDialog(this,
                getString(R.string.app_update_title) + DeviceUtils.getVersionDisplay(this),
                DeviceUtils.getReleaseNote(this), getString(R.string.app_update_confirm), getString(R.string.cancel));
        dialog.setClicklistener(new UpdateAppDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                dialog.dismiss();
                // The APK path is read at confirm time, so a getAppInfo reply that arrived while
                // the dialog was open is the one used.
                downloadApk(DeviceUtils.getApkPath(BaseActivity.this));
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void downloadApk(final String url) {
        // The loading dialog stays up until onFailure or onSuccess hides it; onProgress leaves it
        // unchanged.
        LoadingDialog.createLoadingDialog(this, getString(R.string.app_downloading));
        FileDownloader.getInstance().download(url, APK_DIR, new FileDownloader.DownloadListener() {
            @Override
            public void onFailure() {
                // Each callback switches to the UI thread before touching dialogs or toasts, since
                // the downloader may call back from another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.hideLoadingDialog();
                        ToastUtils.showToast(BaseActivity.this, getString(R.string.app_download_fail));
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.hideLoadingDialog();
                        // The file name is the part of the URL after its last slash. For a URL
                        // ending in /dl/app.apk, the file is app.apk under Cunw/apk in external
                        // storage. A URL with no slash gives lastIndexOf -1, so the whole URL
                        // becomes the name.
                        File apk = new File(new File(Environment.getExternalStorageDirectory(), APK_DIR),
                                url.substring(url.lastIndexOf("/") + 1));
                        installApk(apk);
                    }
                });
            }

            @Override
            public void onProgress(int currentLength) {
            }
        });
    }

    private void installApk(File apk) {
        // Hands the installer a FileProvider content URI instead of a file URI, which Android 7.0
        // and later reject with FileUriExposedException when passed to another app.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(FileProvider.getUriForFile(this, BaseApplication.FILE_PROVIDER, apk));
        // Gives the installer temporary read access to that content URI; without it the installer
        // cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the installer to report the outcome to onActivityResult under REQUEST_INSTALL_APK.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, REQUEST_INSTALL_APK);
    }

    /**
     * 创建应用使用的目录
     */
    public void createDir() {
        String root = Environment.getExternalStorageDirectory().getPath();
        // Each path is appended to the external storage root. mkdirs also creates missing parents
        // such as Cunw, and its boolean result is not checked.
        String[] dirs = {"/Cunw/test", "/Cunw/log", "/PatchData", "/ExampleCo/head"};
        for (String dir : dirs) {
            File file = new File(root + dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * GPS已开时不处理，否则提示打开系统定位设置
     */
    public void checkGPSState() {
        // Only the GPS provider is tested; network-based location being on does not count.
        if (!isGPSEnable()) {
            new BottomDialog.Builder(this)
                    .setTitle(R.string.remind)
                    .setTipMessage(R.string.open_gps_dialog_msg)
                    .setConfirmClickListener(R.string.set_button_text, new BottomDialog.OnConfirmClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The outcome reaches the subclass's onActivityResult with
                            // REQUEST_OPEN_GPS. Nothing here checks GPS again afterwards.
                            startActivityForResult(intent, REQUEST_OPEN_GPS);
                        }
                    })
                    .setCancelClickListener(R.string.cancel, new BottomDialog.OnCancelClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    public boolean isGPSEnable() {
        LocationManager locationManager
                = (LocationManager) BaseApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "GPS 开？" + isGPSEnabled);
        return isGPSEnabled;
    }

    /**
     * 存储权限：安卓11及以上为所有文件访问权限，6.0以上为读写权限
     */
    public boolean isHasSdCardPermission() {
        // On Android 11 and later the answer comes only from the all-files access switch; the read
        // and write runtime permissions are not consulted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write must be granted; either one alone returns false.
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Below Android 6.0, storage permissions are granted at install time, so true is returned
        // without checking.
        return true;
    }

    /**
     * 已全部授权时直接回调permissionSuccess，否则申请未授予的权限
     */
    public void requestPermission(String[] permissions, int requestCode) {
        // Collects only the permissions not yet granted, so the system dialog asks for just those.
        // For example, with fine location granted and coarse location not, only coarse location is
        // requested, and permissionSuccess waits for that answer.
        List<String> needRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(permission);
            }
        }
        if (needRequest.isEmpty()) {
            // Called synchronously when nothing is missing, so subclasses get the same callback
            // whether or not a system dialog appeared. An empty permissions array also ends up
            // here.
            permissionSuccess(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, needRequest.toArray(new String[0]), requestCode);
        }
    }

    public void requestLocationPermission() {
        requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false for an empty result, which Android delivers when the request is
        // interrupted, so that case shows the tips dialog instead of reporting success.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single denial among several marks the whole request as failed; there is no
            // callback for partial success.
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            permissionSuccess(requestCode);
        } else {
            // Every request code leads to the same tips dialog on denial; subclasses get no
            // per-code failure callback.
            showTipsDialog();
        }
    }

    /**
     * 权限全部授予后回调，子类按requestCode处理
     */
    public void permissionSuccess(int requestCode) {
        // The base version only logs, so a subclass that does not override it sees nothing happen
        // after a grant.
        Log.i(TAG, "permissionSuccess " + requestCode);
    }

    /**
     * 取消只关闭对话框，确定打开本应用的系统设置页
     */
    public void showTipsDialog() {
        // AlertDialog buttons dismiss the dialog by themselves, so the empty negative listener
        // still closes it.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.remind_str)) // 提示标题
                .setMessage(getResources().getString(R.string.need_authority))// 提示内容
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {// 取消按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {// 确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startAppSettings();
                            }
                        })
                .show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page. startActivity returns no result, so
        // the user comes back manually and permissions must be checked again afterwards.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
