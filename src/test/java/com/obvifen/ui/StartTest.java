/*
 * Covers the launch paths through AppStartActivity. A first launch shows a dialog: agreeing clears
 * the first-launch flag, and cancelling closes the app and keeps the flag. Later launches open
 * Main when a valid login is stored and Login otherwise. Checks for screens that must not open
 * wait three seconds first, so a delayed start would already have happened.
 */
package com.obvifen.ui;

import android.support.design.widget.BottomNavigationView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.WelcomeActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first launch, and resuming the session at launch. */
public class StartTest extends JobRun {

    @Test
    public void firstLaunchAgreeLeadsThroughTheWelcomePagesToLogin() {
        agreeOnFirstLaunch();
        assertFalse(DeviceUtils.isFirstLaunch(BaseApplication.getInstance()));
    }

    @Test
    public void firstLaunchCancelClosesAndAsksAgainNextTime() {
        AppStartActivity start = launch(AppStartActivity.class);
        // Cancel finishes the start screen, and the flag stays set so the dialog shows again on
        // the next launch.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(start.isFinishing());
        assertTrue(DeviceUtils.isFirstLaunch(BaseApplication.getInstance()));
        idle(3000);
        assertFalse(wasStarted(WelcomeActivity.class));
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        agreeOnFirstLaunch().finish();
        // A fresh start screen that is backed out of and destroyed before its wait ends.
        ActivityController<AppStartActivity> start = Robolectric.buildActivity(AppStartActivity.class).setup();
        start.get().onBackPressed();
        start.pause().stop().destroy();
        idle(3000);
        assertFalse(wasStarted(LoginActivity.class));
    }

    @Test
    public void aStoredLoginOpensMainWithItsFourTabs() throws Exception {
        agreeOnFirstLaunch();
        register("13800000001", "abc12345", "张三");
        signIn("13800000001", "abc12345").finish();

        launch(AppStartActivity.class);
        MainActivity main = follow(MainActivity.class);
        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        // A stored login skips Login, and Main's bottom bar has four items.
        assertEquals(4, tabs.getMenu().size());
    }

    @Test
    public void withoutALoginOrPastItsDeadlineLoginOpens() throws Exception {
        agreeOnFirstLaunch();
        launch(AppStartActivity.class);
        follow(LoginActivity.class);
        assertFalse(wasStarted(MainActivity.class));

        // A 1-second token followed by 1.5 s of real sleep leaves the stored login past its
        // deadline.
        server.setTokenLifetimeSeconds(1);
        register("13800000002", "abc12345", "李四");
        signIn("13800000002", "abc12345").finish();
        Thread.sleep(1500);
        launch(AppStartActivity.class);
        follow(LoginActivity.class);
        assertFalse(wasStarted(MainActivity.class));
    }
}
