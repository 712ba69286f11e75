package com.belvivik.cloak;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.belvivik.cloak.ui.MainActivity;
import com.belvivik.cloak.ui.RequestsActivity;
import com.belvivik.cloak.ui.ViewerActivity;
import com.belvivik.ui.TimerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

	/**
	 * The screens that no job test opens: the image viewer the file list starts, and the two screens
	 * nothing in the app starts, inflate their layouts; the requests screen saves its page.
	 */
	@Test
	public void screensWithoutAJobOpen() throws Exception {
		File png = new File(app.getFilesDir(), "seen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				new Intent(app, ViewerActivity.class).putExtra("ex_path", png.getPath())).setup().get();
		settle();
		assertNotNull(((ImageView) viewer.findViewById(R.id.imageview)).getDrawable());

		assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content));
		Bundle saved = new Bundle();
		Robolectric.buildActivity(RequestsActivity.class).setup().saveInstanceState(saved);
		assertTrue(saved.containsKey(RequestsActivity.EX_PAGE));
	}

	/**
	 * The timer runs each callback once an interval, also after a pause and resume within one, and a
	 * callback may add callbacks.
	 */
	@Test
	public void timerCallbacks() {
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class);
		List<Object> keys = new ArrayList<>();
		int[] runs = {0};
		for (int i = 0; i < 2; i++) {
			keys.add(new Object());
			timer.get().addTimerCallback(keys.get(i), () -> {
				runs[0]++;
				keys.add(new Object());
				timer.get().addTimerCallback(keys.get(keys.size() - 1), () -> { });
			});
		}
		timer.setup().pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		int before = runs[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer.get().getInterval()));
		assertEquals(before + 2, runs[0]);
	}
}
