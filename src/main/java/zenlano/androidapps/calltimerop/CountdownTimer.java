/*
 * An abstract countdown that calls onTick about every intervalMs and onFinish once durationMs has
 * passed, measured with elapsedRealtime. The Handler is created with the object, so callbacks run
 * on the constructing thread's Looper. cancel removes pending messages.
 */
package zenlano.androidapps.calltimerop;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public abstract class CountdownTimer {

	private final long durationMs;
	private final long intervalMs;
	private long endTime;
	
	public CountdownTimer(long durationMs, long intervalMs) {
		this.durationMs = durationMs;
		this.intervalMs = intervalMs;
	}
	
	public final void cancel() {
		handler.removeMessages(MSG);
	}
	
	public abstract void onFinish();
	
	public abstract void onTick(long millisRemaining);
	
	public final synchronized CountdownTimer start() {
		
		if (DebugFlags.debugEnabled) {
			Log.d("CallTimer", "Timer started. Duration: " + durationMs);
		}
		
		// A zero or negative duration finishes immediately and synchronously, and posts nothing.
		if (durationMs <= 0) {
			onFinish();
		} else {
			endTime = SystemClock.elapsedRealtime() + durationMs;
			Message msg = handler.obtainMessage(MSG);
			handler.sendMessage(msg);
			
		}
		return this;
	}
	
	/**
	 * Not synchronized. A negative value shortens the countdown, and the change takes effect at
	 * the next handler message.
	 */
	public void extend(long additional) {
		endTime += additional;
	}
	
	private static final int MSG = 1;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			synchronized (CountdownTimer.this) {
				
				final long millisLeft = endTime - SystemClock.elapsedRealtime();
				
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < intervalMs) {
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);
					// Example: interval 1000, onTick takes 2500 ms: delay -1500, then -500, then
					// 500.
					long delay = lastTickStart + intervalMs - SystemClock.elapsedRealtime();
					
					// skip ticks that were missed while onTick ran
					while (delay < 0) {
						delay += intervalMs;
					}
					
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
			
		}
	};
}
