// Stand-in for the Aviary photo editor SDK (not served by any registry): builds the intent that opens the editor on a picture.
package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

public final class AviaryIntent {
	private AviaryIntent() {
	}

	/**
	 * The editor hands the picture back as it is, so the output options change nothing.
	 */
	public static class Builder {
		private final Intent intent;

		public Builder(Context context) {
			intent = new Intent(context, EditorActivity.class);
		}

		public Builder setData(Uri uri) {
			intent.setData(uri);
			return this;
		}

		public Builder withOutputSize(MegaPixels size) {
			return this;
		}

		public Builder withOutputFormat(Bitmap.CompressFormat format) {
			return this;
		}

		public Builder withVibrationEnabled(boolean enabled) {
			return this;
		}

		public Builder withToolList(ToolLoaderFactory.Tools[] tools) {
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
