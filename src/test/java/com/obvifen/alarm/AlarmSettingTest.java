/*
 * Covers the alarm settings reached from the Mine tab, and the heart-rate limit editor they open.
 * The first test turns on one row's alarm and voice, edits its limit through the editor, leaves
 * with back to save, and checks that a fresh Main start loads the saved values into the
 * application object. The other two tests launch the editor directly through save, with the extras
 * the list would pass, and check its bounds through refused and accepted.
 */
package com.obvifen.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.AlarmSettingActivity;
import com.obvifen.ui.activity.HeartRateLimitMaxActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm settings from Mine, saved on leaving, and loaded by Main at its start. */
public class AlarmSettingTest extends JobRun {

    /** Hands the result of a screen opened for a result back to the screen that opened it, as the system does. */
    protected void returnResult(Activity caller, Activity callee) {
        // The callee must already be finishing, since its result code and data are read from it as
        // they stand.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle(0);
    }

    private View row(ListView list, int position, int id) {
        // getChildAt counts only the rows on screen, so the adapter position is offset by the
        // first visible one. Position 2 with row 0 at the top is child 2, and a row scrolled out
        // of view has no child.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void switchesVoiceAndLimitAreSavedOnLeavingAndLoadedByMain() throws Exception {
        register("13800000011", "abc12345", "王五");
        MainActivity main = signIn("13800000011", "abc12345");
        main.navigation.setSelectedItemId(R.id.navigation_mine);
        idle(500);
        tap(main, R.id.ll_warning);
        AlarmSettingActivity alarms = follow(AlarmSettingActivity.class);
        ListView list = alarms.findViewById(R.id.alarm_list);
        // More than three child views means rows 2 and 3 are laid out and reachable through row().
        waitUntil("the alarm list", () -> list.getAdapter() != null && list.getChildCount() > 3);
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("100", ((TextView) row(list, 2, R.id.tv_heart_rate)).getText().toString());

        // the tachycardia limit is not editable while its alarm is off
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle(0);
        assertFalse(wasStarted(HeartRateLimitMaxActivity.class));

        // Turning the row's alarm on makes its limit editable. Toggling the voice sets the value
        // that is later checked as tacVoice.
        row(list, 2, R.id.alarm_switch_btn).performClick();
        idle(0);
        row(list, 2, R.id.iv_sound_state).performClick();
        idle(0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        HeartRateLimitMaxActivity limit = follow(HeartRateLimitMaxActivity.class);
        // The editor opens with the row's current limit. Saving 120 and feeding the result back
        // updates the row.
        assertEquals("100", text(limit, R.id.name));
        type(limit, R.id.name, "120");
        tap(limit, R.id.tv_right);
        returnResult(alarms, limit);
        idle(100);
        assertEquals("120", ((TextView) row(list, 2, R.id.tv_heart_rate)).getText().toString());

        // The last dialog shown is kept, so leaving the screen can be checked not to show another
        // one.
        Dialog loading = ShadowDialog.getLatestDialog();
        alarms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil("the settings to be saved", alarms::isFinishing);
        assertSame("no fetch with its loading dialog on the closing screen", loading, ShadowDialog.getLatestDialog());

        // the next start of Main loads them for the detector
        BaseApplication app = BaseApplication.getInstance();
        // Clearing the model and the maximum ensures the values checked below come from Main's own
        // load.
        app.setAlarmSettingModel(null);
        app.setHeartRateMax(0);
        main.finish();
        launch(MainActivity.class);
        waitUntil("Main to load the alarm settings", () -> app.getAlarmSettingModel() != null);
        assertEquals(120, app.getHeartRateMax());
        // The minimum was never edited, so it stays 60. Index 2 is the alarm turned on above, and
        // index 3 stayed off.
        assertEquals(60, app.getHeartRateMin());
        assertTrue(app.getAlarmState()[2]);
        assertFalse(app.getAlarmState()[3]);
        assertTrue(app.getAlarmSettingModel().tacVoice);
    }

    /** Opens the limit editor as the alarm list does for row 2 (max) or 3 (min), types a value and saves. */
    private HeartRateLimitMaxActivity save(String mode, String max, String min, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeartRateLimitMaxActivity.class);
        // The mode name is both the key and the value of its extra; accepted reads the saved value
        // back under the same key.
        intent.putExtra(mode, mode);
        intent.putExtra("maxValue", max);
        intent.putExtra("minValue", min);
        HeartRateLimitMaxActivity limit = launch(HeartRateLimitMaxActivity.class, intent);
        type(limit, R.id.name, value);
        tap(limit, R.id.tv_right);
        return limit;
    }

    private void refused(String mode, String max, String min, String value, String toast) {
        HeartRateLimitMaxActivity limit = save(mode, max, min, value);
        // The typed value is the assertion message, so a failing case names itself.
        assertFalse(value, limit.isFinishing());
        assertEquals(value, toast, lastToast());
    }

    private void accepted(String mode, String max, String min, String value) {
        HeartRateLimitMaxActivity limit = save(mode, max, min, value);
        assertTrue(value, limit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(limit).getResultCode());
        assertEquals(value, shadowOf(limit).getResultIntent().getStringExtra(mode));
    }

    @Test
    public void theMaxIsAtLeast32AndTwoAboveTheMinAndAtMost300() {
        refused("HeartRateLimitMax", "100", "60", "", "请输入报警心率");
        // With min 20, min plus 2 is only 22, so 31 is refused by the floor of 32 instead.
        refused("HeartRateLimitMax", "100", "20", "31", "心率上限不能小于32次/分");
        // With min 60 the allowed range is 62 to 300, so 61 gets the range message, while 62 and
        // 300 pass.
        refused("HeartRateLimitMax", "100", "60", "61", "有效范围：62-300");
        refused("HeartRateLimitMax", "100", "60", "301", "心率上限不能大于300次/分");
        accepted("HeartRateLimitMax", "100", "60", "62");
        accepted("HeartRateLimitMax", "100", "60", "300");
    }

    @Test
    public void theMinIsAtLeast30AndTwoBelowTheMax() {
        refused("HeartRateLimitMin", "100", "60", "29", "心率下限不能小于30次/分");
        // The upper bound is max minus 2, so 98 for max 100 and 298 for max 300, as the message
        // shows.
        refused("HeartRateLimitMin", "100", "60", "99", "有效范围：30-98");
        refused("HeartRateLimitMin", "300", "60", "299", "有效范围：30-298");
        accepted("HeartRateLimitMin", "100", "60", "30");
        accepted("HeartRateLimitMin", "100", "60", "98");
    }
}
