// Stand-in for the WeChat app, another app on the phone (a host program, not rebuilt): the package
// com.tencent.mm on Robolectric's package manager, shaped as the OpenSDK checks it (the signature its
// own validation expects, the OPEN_SDK_VERSION meta-data it reads the API level from, a launcher it
// brings forward), and the content provider com.tencent.mm.sdk.comm.provider, which keeps what
// openCustomerServiceChat was given and answers every other query with no cursor.
package com.obvifen.host;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class WeChatStandIn extends ContentProvider {
    static final String PACKAGE = "com.tencent.mm";
    /** The API level it reports: the one MineFragment asks for the customer-service chat. */
    static final int OPEN_SDK_VERSION = 0x2800073A;

    /** What the last openCustomerServiceChat was given. */
    public volatile String appId, corpId, url;

    /** Installs WeChat on this phone; returns its provider, which the SDK's calls reach. */
    public static WeChatStandIn install() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", OPEN_SDK_VERSION);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Launcher");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        return Robolectric.setupContentProvider(WeChatStandIn.class, "com.tencent.mm.sdk.comm.provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("/openCustomerServiceChat".equals(uri.getPath())) {
            appId = args[0];
            corpId = args[1];
            url = args[2];
            System.out.println("[wechat] customer-service chat of corp " + corpId + " at " + url);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
