/*
 * Each pass of start() builds the activity named by the current intent and lets posted work run.
 * It draws the activity to a numbered PNG if it is still open, then takes the next intent the
 * application recorded as started. The loop ends when none is pending, so the run follows the
 * whole launch chain.
 */
package com.belvivik.cloak;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as the launcher would (not part of the test run):
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The backend stand-in runs on loopback and the app is pointed at it (AppTestBase). Each activity
 * the launch starts is followed, and each screen it shows is drawn to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		assertTrue(app instanceof CloakApplication);
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// n counts only the screens that are drawn, so the first open screen is saved as 1- plus
		// its simple class name plus .png, and screens that finish at once take no number.
		int n = 0;
		while (next != null) {
			Activity a = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle();
			System.out.println("Started " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
			if (!a.isFinishing())
				draw(a, new File(dir, ++n + "-" + a.getClass().getSimpleName() + ".png"));
			next = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void draw(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup, 720 by 1280 pixels at
		// w360dp-h640dp-xhdpi if the window fills the screen. NATIVE graphics mode lets draw
		// produce real pixels.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
	}
}
