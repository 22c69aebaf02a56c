/*
 * The tick runs the task and then reposts itself, so each gap is half a second plus the task's own
 * time. The first run comes half a second after start.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens use it
 * to blink the current time while paused.
 */
public class BlinkTimer {

	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		// Clearing first keeps a second start from running two ticks at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
