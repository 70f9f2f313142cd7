/*
 * Polls the Wi-Fi scan results once a second for an SSID containing the device name, and publishes
 * a de-duplicated list to BleConstants.scanResults. run() prepares a looper, posts the first
 * message and blocks in Looper.loop(). Each handled message scans and re-posts itself until found
 * is set. stop() sets found, drops pending messages and quits the worker looper so that run()
 * returns.
 */
package com.obvifen.scan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obvifen.ble.BleConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetWifiListInfoThread implements Runnable{
	private  Context context;
	private final String tag = GetWifiListInfoThread.class.getSimpleName();
	private final String deviceSsid = "FitPatch-H1";
	private boolean found = false;
	private volatile Looper workerLooper;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this object, and its messages are handled on that thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Polls every 1000 ms until found. While isStandWifiFound is set the scan is skipped,
			// but polling goes on.
			if(!BleConstants.isStandWifiFound){
				scanWifi();
			}
			if (!found){
				handler.sendEmptyMessageDelayed(0 , 1000);
			}
		}
	};

	public GetWifiListInfoThread(Context context){
		this.context = context;
	}

	/**
	 * stop auto connect
	 */
	public void stop() {
		found = true;
		handler.removeMessages(0);
		Looper looper = workerLooper;
		if (looper != null) {
			looper.quit();
		}
	}






	public List<ScanResult> scanWifi(){
		WifiManager localWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Returns the results of the last system scan; this call does not start a new one.
		List<ScanResult> list = localWifiManager.getScanResults();
		List<ScanResult> lsitResult = new ArrayList<ScanResult>();
		if(list != null && list.size()>0) {

			HashMap<String ,Integer> results = new HashMap<>();

			for (int i=0; i<list.size(); i++) {
				ScanResult scanResult = list.get(i);
				Log.e(tag, "搜索的wifi-ssid:"+scanResult.SSID);

				// keep one entry per SSID and capabilities
				if (!scanResult.SSID.isEmpty()) {
					String key = scanResult.SSID + " " + scanResult.capabilities;
					if (!results.containsKey(key)) {
						results.put(key, i);
						lsitResult.add(scanResult);
					}
				}

				if(scanResult.SSID.contains(deviceSsid)){
					BleConstants.isStandWifiFound = true;
					found = true;
				}
			}

			// The list is replaced only when the scan returned entries; an empty scan keeps the
			// previous list.
			BleConstants.scanResults = lsitResult;
		}else{
			Log.e(tag, "没有搜索到wifi");
		}

		return lsitResult;
	}


	/**
	 * Start the periodic wifi scan
     */
	@Override
	public void run() {
		found =false;
		Looper.prepare();
		workerLooper = Looper.myLooper();
		handler.sendEmptyMessage(0);
		Looper.loop();
		workerLooper = null;
	}
}
