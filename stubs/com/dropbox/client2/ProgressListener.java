// Stand-in for the Dropbox Android SDK v1 (not served by any registry): told how much of an upload was stored.
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
