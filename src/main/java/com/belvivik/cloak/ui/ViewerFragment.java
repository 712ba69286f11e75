package com.belvivik.cloak.ui;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Content fragment of the viewer. Any input stream viewer class extends this.
 * 
 */
public class ViewerFragment extends Fragment {

	/**
	 * Content to display, set by the activity before adding; null until then.
	 */
	private Uri stream;

	public Uri getUri() {
		return stream;
	}

	public void setStream(Uri stream) {
		this.stream = stream;
	}

}
