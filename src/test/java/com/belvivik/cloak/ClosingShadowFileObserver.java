/*
 * Replaces Robolectric's FileObserver shadow so that stopping an observer also closes the watch
 * service that shadow holds. The static block runs once, when the class loads, and installs a
 * default uncaught-exception handler that drops ClosedWatchServiceException and passes anything
 * else on.
 */
package com.belvivik.cloak;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.lang.reflect.Field;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.WatchService;

/**
 * Robolectric's FileObserver opens an inotify watch service per observer and never closes it, so a
 * test JVM runs out of inotify instances after some hundred sign-ins. This one closes it when the
 * observer stops, as Android releases its watch (the watcher thread then ends on the closed service,
 * which is not an error).
 */
@Implements(FileObserver.class)
public class ClosingShadowFileObserver extends ShadowFileObserver {

	static {
		// The handler in place before is kept so every other uncaught exception still reaches it,
		// or is printed when there was none.
		final Thread.UncaughtExceptionHandler other = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (e instanceof ClosedWatchServiceException)
				return;
			if (other != null)
				other.uncaughtException(thread, e);
			else
				e.printStackTrace();
		});
	}

	@Implementation
	@Override
	protected void stopWatching() {
		super.stopWatching();
		try {
			// The shadow's private watchService field is read by reflection; a missing field or a
			// failed close turns into IllegalStateException.
			Field f = ShadowFileObserver.class.getDeclaredField("watchService");
			f.setAccessible(true);
			((WatchService) f.get(this)).close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
