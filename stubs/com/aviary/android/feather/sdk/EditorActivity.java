// Stand-in for the Aviary photo editor SDK (not served by any registry): the editor, which hands the picture back unchanged.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EditorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().setData(getIntent().getData()).putExtra("bitmap-changed", false));
		finish();
	}
}
