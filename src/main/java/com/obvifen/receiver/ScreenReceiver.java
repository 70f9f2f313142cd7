/*
 * Records screen-on, screen-off and user-present broadcasts as ScreenLock events through
 * LogUtil.logEvent; any other action is ignored.
 */
package com.obvifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvifen.utils.LogUtil;

public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every broadcast and read only within the same onReceive call.
     */
    private String action = null;
    @Override
    public void onReceive(Context context, Intent intent) {

        action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogUtil.logEvent(ScreenReceiver.class, null, "ScreenLock", "Screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LogUtil.logEvent(ScreenReceiver.class, null, "ScreenLock", "Screen off");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            LogUtil.logEvent(ScreenReceiver.class, null, "ScreenLock", "Screen present");
        }

    }
}
