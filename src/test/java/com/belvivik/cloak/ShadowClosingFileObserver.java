package com.belvivik.cloak;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.lang.reflect.Field;
import java.nio.file.WatchService;

/**
 * Robolectric's FileObserver keeps its watch service (an inotify instance of the user) open after
 * stopWatching, where Android frees it; with a few per test the whole run soon has none left.
 */
@Implements(FileObserver.class)
public class ShadowClosingFileObserver extends ShadowFileObserver {
	@Implementation
	@Override
	protected void stopWatching() {
		super.stopWatching();
		try {
			Field f = ShadowFileObserver.class.getDeclaredField("watchService");
			f.setAccessible(true);
			((WatchService) f.get(this)).close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
