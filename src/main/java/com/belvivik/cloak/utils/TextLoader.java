/*
 * Reads a content URI's full text on a background thread through the content resolver; the loader
 * framework drives it through onStartLoading, onStopLoading and onReset.
 */
package com.belvivik.cloak.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.FileUtil;
import com.belvivik.util.ResourceUtil;

import java.io.InputStream;

/**
 * Loads the whole text at a URI as UTF-8; the result is null when it cannot be read.
 */
public class TextLoader extends AsyncTaskLoader<String> {
    private static final ServiceLogger logger = Log.getLogger(TextLoader.class);

    private Uri mUri;

    public TextLoader(@NonNull Context context, @NonNull Uri uri) {
        super(context);
        mUri = uri;
    }

    @Override
    public String loadInBackground() {
        InputStream in = null;
        try {
            in = getContext().getContentResolver().openInputStream(mUri);
            // The whole stream is read into memory before decoding, so a large text costs its full
            // size as bytes and again as a String.
            return new String(FileUtil.readStreamToByteArray(in), "UTF-8");
        } catch (Exception e) {
            logger.warn("Failed to read text from {}", mUri, e);
            return null;
        } finally {
            // Runs on success and failure alike, so the stream is closed whichever way the load
            // ends.
            ResourceUtil.tryClose(in);
        }
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start loads the text again.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }
}
