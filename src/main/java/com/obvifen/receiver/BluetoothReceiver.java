/*
 * Broadcast receiver that reads the Bluetooth adapter state from the intent and writes each power
 * transition to logcat. Only the final on and off states are also recorded through
 * LogUtil.logEvent; the turning-on and turning-off states go to logcat only.
 */
package com.obvifen.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvifen.utils.LogUtil;

public class BluetoothReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no case, so such
        // intents fall through the switch and nothing is logged.
        int intExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (intExtra){
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d("BluetoothReceiver","STATE_ON 手机蓝牙开启");
                LogUtil.logEvent(BluetoothReceiver.class, null, "Bluetooth on", null);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d("BluetoothReceiver","STATE_TURNING_OFF 手机蓝牙正在关闭");
                break;
            case BluetoothAdapter.STATE_OFF:
                Log.d("BluetoothReceiver","STATE_OFF 手机蓝牙关闭");
                LogUtil.logEvent(BluetoothReceiver.class, null, "Bluetooth off", null);
                break;
        }

    }
}
