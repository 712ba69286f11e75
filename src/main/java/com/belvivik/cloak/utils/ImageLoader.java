/*
 * Loads one image from a URI on a background thread with the support AsyncTaskLoader and hands the
 * Bitmap to the loader's callbacks. The URI and size bound are fixed at construction. Every start
 * forces a fresh decode because no result is cached between loads, and stopping or resetting
 * cancels any load in progress.
 */
package com.belvivik.cloak.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.ui.util.ImageUtils;

public class ImageLoader extends AsyncTaskLoader<Bitmap> {
    private static final ServiceLogger logger = Log.getLogger(ImageLoader.class);

    /**
     * Passed to ImageUtils as both the required width and the required height.
     */
    private int mLongest;
    private Uri mStream;

    public static final String ARG_PATH = "arg_path";
    public static final String ARG_SAMPLE = "arg_sample";
    public static final String ARG_LONGEST = "arg_longest";

    public Uri getUri() {
        return mStream;
    }

    public ImageLoader(@NonNull Context context, @NonNull Uri uriStream, int longest) {
        super(context);
        mLongest = longest;
        mStream = uriStream;
    }

    /**
     * This is where the bulk of our work is done. This function is
     * called in a background thread and should generate a new set of data to be
     * published by the loader.
     */
    @Override
    public Bitmap loadInBackground() {
        logger.info("loadInBackground | longest : {}", mLongest);
        return ImageUtils.decodeSampledBitmapFromUri(getContext(), mStream, mLongest, mLongest);
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a chance
     * to clean up resources.
     */
    @Override
    public void onCanceled(Bitmap data) {
        super.onCanceled(data);
        logger.info("onCanceled");
    }

    /**
     * Sends the result of the load to the registered listener
     * @param data the results
     */
    @Override
    public void deliverResult(Bitmap data) {
        // A result that arrives after the loader has stopped is dropped rather than delivered;
        // with no cached copy, the next start decodes again.
        if (isStarted()) {
            super.deliverResult(data);
            logger.info("deliverResult");
        }
    }

    /**
     * Starts an asynchronous load of the image data. When the result is ready the callbacks
     * will be called on the UI thread.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        logger.info("onStartLoading");
        // Checks if a change has occurred that would invalidate an existing load
        takeContentChanged();

        forceLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        logger.info("onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset() {
        logger.info("onReset");
        // The base reset runs first, then any running load is cancelled; no bitmap is recycled
        // because this class keeps no reference to one.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
