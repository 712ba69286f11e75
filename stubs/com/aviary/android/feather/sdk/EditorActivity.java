// Stand-in for the Aviary photo editor SDK (not served by any registry): the editor, which makes one plain edit of its own, the picture covered by a solid mask, into a new file that it hands back.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EditorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bitmap picture;
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			try {
				picture = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			Bitmap edited = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(edited).drawColor(Color.DKGRAY);
			File out = new File(getCacheDir(), "edited-" + System.currentTimeMillis() + ".jpg");
			OutputStream os = new FileOutputStream(out);
			try {
				edited.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				os.close();
			}
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)).putExtra("bitmap-changed", true));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
