/*
 * Fragment that shows the text behind the viewer's URI, which TextLoader loads in the background
 * through the loader manager under loader id 1. The view is inflated in onCreateView, the loader
 * starts once the activity exists, and onLoadFinished writes the result into the view.
 */
package com.belvivik.cloak.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.TextLoader;

public class TextViewer extends ViewerFragment implements LoaderManager.LoaderCallbacks<String> {
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // No containing frame, so there is no view hierarchy to create.
            return null;
        }
        final View view = inflater.inflate(R.layout.text_viewer, container, false);
        mTextView = (TextView) view.findViewById(R.id.tv_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a running loader with id 1 if one exists, so a recreated fragment
        // reconnects to it instead of starting a new load.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new TextLoader(getActivity(), getUri());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The view is absent when onCreateView returned null, so the result is dropped.
        if (mTextView == null) {
            return;
        }
        // Text is set only while the view is empty, so a repeated delivery does not replace text
        // already shown.
        if (data != null && mTextView.getText() == null || mTextView.getText().length() == 0) {
            mTextView.setText(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }
}
