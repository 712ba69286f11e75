package com.belvivik.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for activity that wants to receive periodic timer calls
 * 
 */
public class TimerActivity extends OperationActivity {

	private static final String EX_INTERVAL = "timer_interval";
	/**
	 * Lower bound in ms. setInterval ignores smaller values, so a restored value below 500 leaves
	 * the 1000 ms default.
	 */
	public static final long MIN_INTERVAL = 500;
	private long interval = 1000;
	/**
	 * Keys are held weakly, so a callback disappears once its key is otherwise unreachable. A
	 * callback that references its own key keeps that key alive.
	 */
	private Map<Object, Runnable> callbacks = new WeakHashMap<>();
	private TimerHandler handler = new TimerHandler(this);

	/**
	 * @return interval for refresh callbacks in milliseconds. Defaults to 1
	 *         second.
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * @param interval
	 *            in milliseconds. Should be at least MIN_INTERVAL, else it
	 *            will be ignored.
	 */
	public void setInterval(long interval) {
		if (interval >= MIN_INTERVAL) {
			this.interval = interval;
		}
	}

	/**
	 * @param key
	 *            to be looked up
	 * @return true if a callback is available for the key, else false
	 */
	public synchronized boolean hasTimerCallback(Object key) {
		return key == null ? false : callbacks.containsKey(key);
	}

	/**
	 * Add a timer callback to the activity. The key will only be stored as a
	 * weak reference and will be removed if its garbage collected
	 * 
	 * @param key
	 *            (hashable) for the callback
	 * @param callback
	 *            to be added. If the key or callback are null, it will not be
	 *            added.
	 */
	public synchronized void addTimerCallback(Object key, Runnable callback) {
		if (key != null && callback != null) {
			logger.debug("Adding callback for {}", key);
			callbacks.put(key, callback);
		}
	}

	/**
	 * Removes the timer callback for a specific key.
	 * 
	 * @param key
	 *            for the callback
	 */
	public synchronized void removeTimerCallback(Object key) {
		if (callbacks.remove(key) != null) {
			logger.debug("Removed callback for {}", key);
		}
	}

	/**
	 * Clears all timer callbacks
	 */
	public synchronized void clearTimerCallbacks() {
		callbacks.clear();
	}

	/**
	 * @return a copy of all available callbacks, so a callback may add or remove callbacks
	 */
	public synchronized Collection<Runnable> getTimerCallbacks() {
		return new ArrayList<Runnable>(callbacks.values());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EX_INTERVAL, getInterval());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(EX_INTERVAL)) {
			setInterval(savedInstanceState.getLong(EX_INTERVAL));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The timer runs only while the activity is resumed. start() posts the first tick
		// immediately.
		super.onResume();
		logger.debug("Starting timer at interval: {}", getInterval());
		handler.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		logger.debug("Stopping timer.");
		handler.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive.
	 */
	public static class TimerHandler extends Handler {

		private static final int MSG = 1;
		private Logger logger = LoggerFactory.getLogger(getClass());
		private WeakReference<TimerActivity> ref;
		private boolean started = false;

		public TimerHandler(TimerActivity context) {
			this.ref = new WeakReference<TimerActivity>(context);
		}

		public void start() {
			started = true;
			sendMessage(obtainMessage(MSG));
		}

		public void stop() {
			started = false;
			removeMessages(MSG);
		}

		@Override
		public void handleMessage(Message msg) {
			// A stopped timer ends the chain by not rescheduling; stop() also drops the pending
			// message, so a restart within one interval runs a single chain.
			if (!started) {
				logger.info("Timer stopped.");
			} else {
				TimerActivity context = ref.get();
				// Once the activity has been collected, the chain ends without rescheduling.
				if (context != null) {
					Collection<Runnable> callbacks = context.getTimerCallbacks();
					if (callbacks != null && !callbacks.isEmpty()) {
						for (Runnable c : callbacks) {
							// Each callback's exception is caught, so one failing callback does
							// not skip the others or stop the rescheduling.
							try {
								c.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// schedule next run
					sendMessageDelayed(obtainMessage(MSG), context.getInterval());
				}
			}
		}

	}

}
