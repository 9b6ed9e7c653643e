package com.driver.hire_me.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread: once at startRepeatCall, then once more each time the callback
 * re-arms it with setTimerForRepeat, after the given period, until stopRepeatCall.
 */
public class RepeatTimerManager {

	public interface RepeatTimerManagerCallBack {
		void onRepeatPerfrom();

		void onStopRepeatPerfrom();
	}

	private final RepeatTimerManagerCallBack callBack;
	private final long period;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// running is checked again here, so a tick that was already taken off the queue when
			// stopRepeatCall cleared it calls nothing.
			if (running) callBack.onRepeatPerfrom();
		}
	};

	public RepeatTimerManager(RepeatTimerManagerCallBack callBack, long period) {
		this.callBack = callBack;
		this.period = period;
	}

	public void startRepeatCall() {
		running = true;
		// Removing first keeps a restart from leaving two ticks queued.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	/** Schedules the next call one period from now, replacing one already scheduled. */
	public void setTimerForRepeat() {
		handler.removeCallbacks(tick);
		if (running) handler.postDelayed(tick, period);
	}

	public void stopRepeatCall() {
		running = false;
		handler.removeCallbacks(tick);
		// This runs on every stop, even when the timer was not running.
		callBack.onStopRepeatPerfrom();
	}

	public boolean isRunning() {
		return running;
	}
}
