/*
 * Opens three screens that no other test reaches and checks that their views exist. A small PNG
 * written to the files directory gives ViewerActivity an image through the "ex_path" extra.
 * settle() lets the viewer load it before its ImageView drawable is checked. MainActivity and
 * RequestsActivity only need their content view after setup().
 */
package com.belvivik.cloak;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belvivik.cloak.ui.MainActivity;
import com.belvivik.cloak.ui.RequestsActivity;
import com.belvivik.cloak.ui.ViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

public class ScreensTest extends AppTestBase {

	/**
	 * The screens that no job test opens: the image viewer the file list starts, and the two screens
	 * nothing in the app starts, inflate their layouts.
	 */
	@Test
	public void screensWithoutAJobOpen() throws Exception {
		File png = new File(app.getFilesDir(), "seen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// An 8x8 ARGB bitmap is enough for a decodable file; PNG is lossless, so the quality
			// 100 argument has no effect.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				new Intent(app, ViewerActivity.class).putExtra("ex_path", png.getPath())).setup().get();
		settle();
		assertNotNull(((ImageView) viewer.findViewById(R.id.imageview)).getDrawable());

		assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content));
		assertNotNull(Robolectric.buildActivity(RequestsActivity.class).setup().get().findViewById(android.R.id.content));
	}
}
