/*
 * Exercises the help screens reached from Home and the Mine tab: tutorials, the shop page,
 * customer chat, feedback, About with its version check and update download, clearing old cache
 * files, and exiting with back. Each test starts with member, which passes the first-launch
 * agreement, registers and signs in, then taps views and waits for asynchronous results. The exit
 * test installs a SecurityManager so that System.exit throws instead of ending the process, and
 * restores the previous manager afterwards. The last test binds a patch from Home and starts a
 * recording before pressing back.
 */
package com.obvifen.help;

import android.app.Dialog;
import com.obvifen.host.PatchStandIn;
import com.obvifen.host.WeChatStandIn;
import com.obvifen.ble.ecg.EcgMeasureManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvifen.JobRun;
import com.obvifen.service.FitPatchService;
import com.obvifen.R;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.TutorialsActivity;
import com.obvifen.ui.activity.TutorialsImagesActivity;
import com.obvifen.ui.activity.TutorialsVideoActivity;
import com.obvifen.ui.activity.UserAgreemetActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tutorials, shop, customer service, feedback, about, clearing the cache, exit. */
public class HelpTest extends JobRun {

    /** A member signed in after the app's first start (privacy agreed, welcome pages passed). */
    protected MainActivity member(String phone) throws Exception {
        // Finishes the first-launch activity, then registers and signs in, and returns the Main
        // screen that signIn opened.
        agreeOnFirstLaunch().finish();
        register(phone, "abc12345", "吴九");
        return signIn(phone, "abc12345");
    }

    protected View mineTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        idle(0);
        return main.findViewById(R.id.ll_about_us).getRootView();
    }

    private static void touch(View v, int action, float x, float y) {
        // Both the down time and the event time are the current uptime, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tutorialsFromTheHomeBannerAndFromMine() throws Exception {
        MainActivity main = member("13800000021");
        tap(main, R.id.iv_tutorials);
        TutorialsImagesActivity images = follow(TutorialsImagesActivity.class);
        View image = images.findViewById(R.id.tbiv);
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, 10);   // drag the long image to its end
        touch(image, MotionEvent.ACTION_MOVE, image.getWidth() / 2f, -20000);
        touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f, -20000);
        // Decodes only the asset's bounds; outWidth is the image's pixel width, used to turn image
        // pixels into view pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(images.getAssets().open("other.jpg"), null, size);
        // the "more tutorials" button, 170 to 340 image pixels above the image's end
        float y = image.getHeight() - 255f * image.getWidth() / size.outWidth;
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, y);
        touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f, y);
        TutorialsActivity list = follow(TutorialsActivity.class);
        ListView items = list.findViewById(R.id.tutorials_listview);
        waitUntil("the tutorials", () -> items.getAdapter() != null);
        // Two tutorials are listed, and the item at position 1 opens the video screen.
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(null, 1, 0);
        TutorialsVideoActivity video = follow(TutorialsVideoActivity.class);
        assertEquals("https://static-files.example/tutorials/measure.html",
                shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());

        mineTab(main).findViewById(R.id.ll_tutorial).performClick();
        follow(TutorialsActivity.class);
        // the banner's X hides it for good
        tap(main, R.id.iv_tutorials_delete);
        // Finishing and relaunching Main shows that the hidden banner stays hidden.
        main.finish();
        MainActivity again = launch(MainActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.rl_tutorials).getVisibility());
    }

    @Test
    public void shopCustomerServiceAndFeedback() throws Exception {
        MainActivity main = member("13800000022");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_buy).getVisibility());
        tap(main, R.id.tv_buy);
        ShopActivity shop = follow(ShopActivity.class);
        WebView web = shop.findViewById(R.id.wv);
        // Polls for the loaded URL because the store page loads asynchronously.
        waitUntil("the store page", () -> "https://static-files.example/shop/index.html".equals(shadowOf(web).getLastLoadedUrl()));

        View mine = mineTab(main);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_mall).getVisibility());
        // no WeChat on this phone: the tap does nothing
        mine.findViewById(R.id.ll_contact_us).performClick();
        // No started activity means the tap did nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // with WeChat installed, the tap opens the chat of MineFragment's corp and url
        WeChatStandIn weChat = WeChatStandIn.install();
        mine.findViewById(R.id.ll_contact_us).performClick();
        // The installed handler records the corp id and url it was opened with.
        assertEquals("YOUR_CORP_ID", weChat.corpId);
        assertEquals("https://work.weixin.qq.com/kfid/YOUR_KFID", weChat.url);

        // Feedback fills the contact field with the account phone, which is known only once the
        // profile has loaded.
        waitUntil("the profile", () -> !text(main, R.id.username_msg).isEmpty());
        mine.findViewById(R.id.ll_feedback).performClick();
        FeedBackActivity feedback = follow(FeedBackActivity.class);
        assertEquals("13800000022", text(feedback, R.id.et_contact));
        tap(feedback, R.id.bt_submit);
        // Empty content is refused on the phone: the toast shows and nothing is stored on the
        // server.
        assertEquals(feedback.getString(R.string.feedback_empty_toast), lastToast());
        assertTrue(server.feedback("13800000022").isEmpty());
        type(feedback, R.id.et_content, "测量时贴片偶尔断开");
        tap(feedback, R.id.bt_submit);
        // A successful submit finishes the screen; then the success toast shows and the server
        // holds the text.
        waitUntil("the feedback to go", feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_success_toast), lastToast());
        assertEquals("测量时贴片偶尔断开", server.feedback("13800000022").get(0).get("content").getAsString());
    }

    @Test
    public void aboutOffersAnUpdateOnlyForANewerVersionAndShowsThePrivacyText() throws Exception {
        MainActivity main = member("13800000023");
        mineTab(main).findViewById(R.id.ll_about_us).performClick();
        AboutOurActivity about = follow(AboutOurActivity.class);
        // The installed version is shown as V2.9.4; with the server's version file at 14, the
        // check only shows a dialog with an OK button.
        assertEquals(about.getString(R.string.app_name) + "V2.9.4", text(about, R.id.lifeon_app_version));
        assertEquals("V2.9.4", text(about, R.id.check_new));
        waitUntil("the version file", () -> "14".equals(DeviceUtils.getVersion(about)));
        tap(about, R.id.check_version_layout);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest.isShowing() && latest.findViewById(R.id.dialog_ok_btn) != null);
        latest.findViewById(R.id.dialog_ok_btn).performClick();

        tap(about, R.id.tv_zhengce);
        UserAgreemetActivity privacy = follow(UserAgreemetActivity.class);
        assertEquals(privacy.getString(R.string.agreement), text(privacy, R.id.tv_title_name));
        assertEquals(View.GONE, privacy.findViewById(R.id.ll_bottom).getVisibility());

        byte[] apk = "PK new release".getBytes();
        // Seeding release 15 makes the server's version newer, so the next check shows the update
        // dialog with its version and notes.
        server.seedAppRelease(15, "2.9.5", "修复已知问题", apk);
        about.finish();
        mineTab(main).findViewById(R.id.ll_about_us).performClick();
        AboutOurActivity next = follow(AboutOurActivity.class);
        waitUntil("the new version file", () -> "15".equals(DeviceUtils.getVersion(next)));
        tap(next, R.id.check_version_layout);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(R.id.update_title_msg)).getText().toString().endsWith("2.9.5"));
        assertEquals("修复已知问题", ((TextView) update.findViewById(R.id.update_msg)).getText().toString());
        update.findViewById(R.id.update_confirm_btn).performClick();
        Intent install = null;
        // Tries up to 100 times at 50 ms each, about 5 s, idling the main looper before each look.
        for (int i = 0; i < 100 && install == null; i++) {   // not waitUntil: it takes the started intents
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(next).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The download is saved under Cunw/apk with the version in its name and must equal the
        // seeded bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "Cunw/apk/ecg_2.9.5.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void clearingTheCacheRemovesOnlyTestFilesOlderThan30Days() throws Exception {
        MainActivity main = member("13800000024");
        File dir = new File(Environment.getExternalStorageDirectory(), "Cunw/test");
        dir.mkdirs();
        // One day is 86,400,000 ms; the files are dated 31 and 29 days back, on either side of the
        // 30-day cutoff.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        File old = new File(dir, "ecgData_1"), recent = new File(dir, "ecgData_2");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(recent.toPath(), new byte[]{2});
        old.setLastModified(now - 31 * day);
        recent.setLastModified(now - 29 * day);
        View mine = mineTab(main);
        mine.findViewById(R.id.ll_clear).performClick();
        waitUntil("the cache to be cleared", () -> main.getString(R.string.clear_cache_finished).equals(lastToast()));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = member("13800000025");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        SecurityManager system = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so only exit is stopped; it throws with
        // the status, which the catch reads.
        System.setSecurityManager(new SecurityManager() {   // the process ends: catch it instead
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkPermission(java.security.Permission p, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(main.getString(R.string.exit_app), lastToast());
            // Waiting 2.3 s lets the two-second window lapse, so the next press asks again instead
            // of exiting.
            Thread.sleep(2300);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);   // too late: asks again
            try {
                // This press comes within two seconds of the one before, so it exits with status
                // 1.
                main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
                throw new AssertionError("did not exit");
            } catch (SecurityException exit) {
                assertEquals("exit 1", exit.getMessage());
            }
        } finally {
            // The previous manager is restored even when an assertion fails.
            System.setSecurityManager(system);
        }
        // Exiting also stops FitPatchService.
        assertEquals(FitPatchService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }
    @Test
    public void backWhileRecordingAsksAndFinishEndsTheRecording() throws Exception {
        MainActivity main = member("13800000026");
        server.seedAuthCode("AC2024000026", 1, 1, 30);   // the server records only for an activated account
        activate("AC2024000026").finish();
        phoneReady();
        PatchStandIn patch = PatchStandIn.install("FP0000000026", "C0:FF:EE:00:00:26");
        bindFromHome(main, patch);
        // A battery level above zero shows the patch is connected and reporting before measuring
        // starts.
        waitUntil("the patch's battery", () -> BaseApplication.getInstance().getBattery() > 0);
        tap(main, R.id.ll_start);
        waitUntil("the patch to measure", patch::isMeasuring);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While recording, back opens a dialog instead of the exit toast; continue closes it and
        // the patch keeps measuring.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.bt_continue).performClick();
        assertFalse(ask.isShowing());
        assertTrue(patch.isMeasuring());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Finish in the second dialog ends the recording.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_finish).performClick();
        waitUntil("the recording to end", () -> !EcgMeasureManager.getInstance().isRecording());
    }
}
