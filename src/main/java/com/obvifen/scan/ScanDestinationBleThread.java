/*
 * Runs one ten-second BLE scan for a device named exactly FitPatch-H1 and records a match in
 * BleConstants.isStandBleFound. run() prepares a looper on the calling thread, starts the scan,
 * and quits that looper after the same ten seconds so the thread ends. The scanStopped flag guards
 * each stopScan call. Whichever comes first, a match, the timeout or stopScan(), stops the scan,
 * and the others then do nothing.
 */
package com.obvifen.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.ble.BleConstants;
import com.obvifen.ui.component.BaseApplication;

import java.util.List;

public class ScanDestinationBleThread implements Runnable{
    private final String tag = ScanDestinationBleThread.class.getSimpleName();
    private final String deviceName = "FitPatch-H1";
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothManager manager;
    private ScanCallback scanCallback;
    private  boolean scanStopped = false;
    private final int scanPeriod = 10000;//搜索十秒


    public ScanDestinationBleThread() {
        initBluetooth ();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initBluetooth(){
        manager = (android.bluetooth.BluetoothManager) BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, so scanner may stay null
        // here; startScan fetches it again.
        scanner = adapter.getBluetoothLeScanner();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopScan(){
        if (!scanStopped && scanner != null){
            scanStopped = true;
            scanner.stopScan(scanCallback);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startScan(){
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                super.onScanResult(callbackType, result);

                String bleName = result.getDevice().getName();
                Log.e(tag,"ble name = " + bleName );
                // Needs an exact name match. The match sets isStandBleFound and ends the scan early.
                if(bleName!=null&&bleName.equals(deviceName)){
                    BleConstants.isStandBleFound = true;
                    if (!scanStopped){
                        scanStopped = true;
                        scanner.stopScan(scanCallback);
                    }
                }

            }
        };

        /* Start scanning and stop it after the scan period */
        if (scanner==null){
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner==null){
            scanStopped = true;
            // With no scanner, marking the scan as stopped makes later stopScan calls do nothing;
            // run() still waits out the period before quitting.
            return;
        }
        scanner.startScan(scanCallback);
        // The no-argument Handler needs a looper on the current thread, so startScan must run
        // where Looper.prepare has been called, as run() does; on any other thread this throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scanStopped){
                    scanStopped = true;
                    scanner.stopScan(scanCallback);
                }
            }
        }, scanPeriod);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void run() {
        // Reset so that a reused instance can scan and stop again.
        scanStopped = false;
        Looper.prepare();
        startScan();
        final Looper looper = Looper.myLooper();
        // This timer is posted after the stop timer in startScan with the same delay, so it is
        // queued behind that timer and the scan is stopped before the looper quits.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                looper.quitSafely();
            }
        }, scanPeriod);
        Looper.loop();
    }
}
