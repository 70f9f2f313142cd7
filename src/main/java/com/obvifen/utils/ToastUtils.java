/*
 * Shows short or long toasts from any thread. A call made off the main thread posts itself again
 * to the main looper and returns. The posted call then runs on the main thread and shows the
 * toast. The other public methods are aliases for these two.
 */
package com.obvifen.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Callers show toasts from the BLE and network threads too: those are handed to the main thread.
 */
public class ToastUtils {

    public static void show(final Context context, final String message) {
        // On a thread without a looper, myLooper() is null, which also differs from the main
        // looper, so those calls are reposted too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, message);
                }
            });
            // Returning here keeps the toast from also being built on the background thread, where
            // Toast.makeText fails without a looper.
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }

    public static void showToastMessage(Context context, String message) {
        show(context, message);
    }

    public static void showWarning(Context context, String message) {
        show(context, message);
    }

    /**
     * Uses the same hop to the main thread as show, but with LENGTH_LONG.
     */
    public static void showLong(final Context context, final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLong(context, message);
                }
            });
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, String message) {
        showLong(context, message);
    }
}
