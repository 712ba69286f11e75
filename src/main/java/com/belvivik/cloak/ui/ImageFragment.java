/*
 * Shows one image in a zoomable view, decoded off the main thread by ImageLoader through a loader.
 * onCreate reads the "format" argument. onCreateView inflates the view. onActivityCreated works
 * out the target size and starts the loader for the URI from getUri(). onLoadFinished sets the
 * bitmap and animates the zoom.
 */
package com.belvivik.cloak.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.ImageLoader;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.DocumentTypeHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageFragment extends ViewerFragment implements LoaderManager.LoaderCallbacks<Bitmap> {

    private static final ServiceLogger logger = Log.getLogger(ImageFragment.class);

    /**
     * Id of the single loader this fragment runs.
     */
    public static final int LOADER_IMAGE = 0x01;

    /** visible throughout lifetime **/
    private ImageViewTouch mImageView;

    private DocumentTypeHelper.DocumentType mFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Enum.valueOf throws if "format" is missing or does not name a DocumentType, so callers
        // must set that argument.
        mFormat = DocumentTypeHelper.DocumentType.valueOf(args.getString("format"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is created and mImageView stays null.
        if (null == container) {
            return null;
        } else {
            View v = inflater.inflate(R.layout.image_viewer, container, false);
            mImageView = (ImageViewTouch) v.findViewById(R.id.imageview);
            return v;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Despite its name, min ends up holding the longer screen side, halved. A 1080x1920
        // display gives 960 as "arg_longest".
        int min = displayMetrics.heightPixels;
        int max = displayMetrics.widthPixels;
        min = min > max ? min : max;
        min /= 2;
        Bundle args = new Bundle();
        args.putInt("arg_longest", min);
        LoaderManager mgr = getLoaderManager();
        // initLoader reuses an existing loader and its result after re-creation, so the image is
        // not decoded again.
        mgr.initLoader(LOADER_IMAGE, args, this);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new ImageLoader(getActivity(), getUri(), args.getInt("arg_longest"));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A failed decode returns null and leaves the view unchanged. Otherwise the image zooms to
        // scale 1 over 500 ms.
        if (null != bitmap) {
            mImageView.setImageBitmap(bitmap);
            mImageView.zoomTo(1.0f, 500L);
        }
    }

    /**
     * Nothing to release here; the bitmap stays in the view.
     */
    @Override
    public void onLoaderReset(Loader<Bitmap> arg0) {
    }
}
