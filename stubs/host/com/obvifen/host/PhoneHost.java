package com.obvifen.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.activity.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the app here, not part of the app: it plays the phone. It starts the backend
 * stand-in, launches the launcher activity (AppStartActivity) at a 360x640dp xhdpi screen, follows
 * each activity the app starts, prints the trail and writes a PNG of each screen and dialog to
 * target/screens/. What a person would do on a screen is given as -Dtaps=a,b,...: each is the id
 * name of a view to click (in the dialog on top, else the activity), "name=text" to type text into
 * that view ({captcha} is the captcha the screen shows, {sms} the SMS code sent to the phone number
 * typed in et_login_user), or "swipe" to turn a pager on.
 * Run: mvn -B test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps=tv_sure,swipe,swipe,enter]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File screens = new File("target/screens");
    private int shot;

    private BackendStandIn server;

    @Test
    public void start() throws Exception {
        server = BackendStandIn.start();
        BasicService.STAND_IP = "127.0.0.1";   // the charging stand's address: here, this machine
        WeChatStandIn.install();               // the WeChat app on this phone
        runStartedServices();
        screens.mkdirs();
        for (File f : screens.listFiles()) f.delete();
        show(Robolectric.buildActivity(AppStartActivity.class).setup());
        settle();
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.isEmpty()) continue;
            tap(tap.trim());
            settle();
        }
        System.out.println("[host] done; screens in " + screens.getAbsolutePath());
    }

    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    /** The system's part for services: runs each one the app started and hands its binder to bindService. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                running.add(service);
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
            } catch (ClassNotFoundException e) {
                System.out.println("[host] no such service: " + intent.getComponent());
            }
        }
    }

    /** The end of the app's process: the system destroys the services it runs. */
    public static void endServices() {
        for (ServiceController<? extends Service> service : running) service.destroy();
        running.clear();
    }

    /** Lets the app run for a while of its own time and real time, following what it starts. */
    private void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            follow();
        }
        snap("settled");
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("[host] intent outside the app: " + next);
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (bringForward(cls, next)) continue;
                if (!stack.isEmpty()) stack.peek().pause().stop();
                show(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                System.out.println("[host] no such activity: " + next.getComponent());
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            System.out.println("[host] finished " + done.get().getClass().getSimpleName());
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                try {   // the result goes back to the activity that asked for one
                    shadowOf(stack.peek().get()).receiveResult(done.get().getIntent(),
                            shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                } catch (NullPointerException startedWithoutRequest) {
                    // receiveResult finds no request code for it
                }
                stack.peek().restart().resume();
                snap("back");
            }
        }
    }

    /**
     * The system's part for launchMode singleTask: when such an activity is already in the stack,
     * the ones above it finish and it gets the intent through onNewIntent, instead of a second one.
     */
    private boolean bringForward(Class<? extends Activity> cls, Intent next) throws PackageManager.NameNotFoundException {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0);
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        ActivityController<? extends Activity> found = null;
        for (ActivityController<? extends Activity> c : stack) if (cls.isInstance(c.get())) found = c;
        if (found == null) return false;
        ActivityController<? extends Activity> top = stack.peek();
        while (stack.peek() != found) {
            ActivityController<? extends Activity> above = stack.pop();
            System.out.println("[host] finished " + above.get().getClass().getSimpleName());
            if (above == top) above.pause().stop();   // the others are stopped already
            above.destroy();
        }
        System.out.println("[host] brought forward " + cls.getSimpleName());
        found.newIntent(next).restart().resume();
        snap("forward");
        return true;
    }

    private void show(ActivityController<? extends Activity> controller) {
        stack.push(controller);
        System.out.println("[host] started " + controller.get().getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();
        snap("start");
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
    }

    private void tap(String name) {
        View root = top();
        if (root == null) return;
        if (name.equals("swipe")) {
            ViewPager pager = find(root, ViewPager.class);
            if (pager != null) pager.setCurrentItem(pager.getCurrentItem() + 1);
            System.out.println("[host] swipe");
            return;
        }
        String[] typed = name.split("=", 2);
        View view = byName(root, typed[0]);
        System.out.println("[host] " + (typed.length == 2 ? "type " : "tap ") + name + (view == null ? " (not on screen)" : ""));
        if (view == null) return;
        if (typed.length == 1) {
            view.performClick();
            return;
        }
        String text = typed[1].replace("{captcha}", String.valueOf(server.lastCaptcha()));
        if (text.contains("{sms}")) {
            text = text.replace("{sms}", server.lastSmsCode(((TextView) byName(root, "et_login_user")).getText().toString()));
        }
        ((TextView) view).setText(text);
    }

    private static View byName(View root, String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.obvifen");
        return id == 0 ? null : root.findViewById(id);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void snap(String why) {
        View root = top();
        if (root == null || stack.isEmpty()) return;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        String name = String.format("%02d-%s-%s.png", ++shot, stack.peek().get().getClass().getSimpleName(), why);
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("[host] no picture: " + e);
        }
        System.out.println("[host] screen " + name);
    }
}
