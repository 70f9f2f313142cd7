/*
 * Runs a Runnable repeatedly on the thread whose Looper built the timer, driven by MSG_TICK
 * messages on one Handler. Each tick posts the task, then schedules the next tick after the
 * current interval while repeating is true, so setInterval takes effect from the next tick.
 */
package com.obvifen.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 *	方便动态改变刷新频率
 */
public class DynamicTimer {
	public static final int MSG_TICK = 1;
	
	 Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		
			if (msg.what == MSG_TICK) {
				if (DynamicTimer.this.task != null){
					Log.i("DynamicTimer", "runnable");
					handler.post(DynamicTimer.this.task);
				}
				
				if (repeating){
					Log.i("DynamicTimer", "send msg");
					handler.sendEmptyMessageDelayed(MSG_TICK, interval);
				}
			}

		}

	};

	private Runnable task = null;

	private long interval = -1;
	private long initialDelay = -1;

	private boolean repeating = true;

	private boolean started = false;

	public void start(Runnable task, long interval) {
		this.task = task;
		this.interval = interval;

		// While already started, a second call only swaps the task and interval that the next tick
		// uses.
		if (!started) {
			/* 预防重复启动 */
			repeating = true;
			handler.removeMessages(MSG_TICK);
			if (initialDelay > 0) {
				handler.sendEmptyMessageDelayed(MSG_TICK, initialDelay);
			} else {
				handler.sendEmptyMessage(MSG_TICK);
			}
			started = true;
		}
	}

	public void startWithDelay(Runnable task, long delay, long interval) {
		this.initialDelay = delay;
		start(task, interval);
	}
	
	public void setInterval(long interval){
		this.interval = interval;
	}

	/**
	 * Ticks already queued are not removed, so one pending tick still posts the task and then
	 * stops rescheduling.
	 */
	public void stop() {
		this.repeating = false;
		this.started = false;
	}
}
