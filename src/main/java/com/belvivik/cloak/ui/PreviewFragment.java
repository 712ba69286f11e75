/*
 * Shows a preview image in the cloak flow, with a send-request button and a cancel button. The
 * preview Uri is restored from saved instance state and drawn through a Bitmap loader whose
 * callbacks this fragment implements. Without a Uri, placeholder text shows on a silver
 * background. Send-request finishes the activity with RESULT_OK and its own launch intent as the
 * result, cancel just finishes it, and getPreviewPath turns the preview Uri into a file path for
 * callers.
 */
package com.belvivik.cloak.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.ImageLoader;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.net.URISyntaxException;

public class PreviewFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap> {

    Button mCancel;
    Button mSendRequest;
    ImageView mPreview;
    TextView mPreviewText;
    Uri fileUri;
    Uri previewUri;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // fileUri comes from the launch arguments, while previewUri is restored only from saved
        // state.
        fileUri = (Uri) bundle.getParcelable(CloakShareActivity.Args.ARG_URI.name());
        if (saved != null && saved.containsKey("uri")) {
            previewUri = (Uri) saved.getParcelable("uri");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen expects a CloakActivity host and turns on the Up arrow.
        CloakActivity ac = (CloakActivity) getActivity();
        ac.setTitle(R.string.cloak_file);
        if (ac.getSupportActionBar() != null) {
            ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ac.supportInvalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the preview Uri lets a recreated fragment reload the same image in setupWidgets.
        outState.putParcelable("uri", previewUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle saved) {
        super.onCreateView(inflater, root, saved);
        View v = null;
        if (root != null) {
            v = inflater.inflate(R.layout.preview_screen, root, false);
            setupWidgets(v);
        }
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        // After items from other screens are cleared, add-recipients is always shown as an action
        // here.
        MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.add_recipients);
        item.setIcon(R.drawable.account_multiple_plus);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    private void setupWidgets(View v) {
        mPreview = (ImageView) v.findViewById(R.id.iv_preview);
        mSendRequest = (Button) v.findViewById(R.id.bt_request);
        mCancel = (Button) v.findViewById(R.id.bt_cancel);
        mPreviewText = (TextView) v.findViewById(R.id.tv_preview_text);

        mSendRequest.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        loadPreview(previewUri);
    }

    @Override
    public void onClick(View v) {
        Activity csa = getActivity();
        switch(v.getId()) {
            case R.id.bt_request:
                // The activity's own launch intent is returned as the result data, so the caller
                // gets back what it sent.
                csa.setResult(Activity.RESULT_OK, csa.getIntent());
                csa.finish();
                break;
            case R.id.bt_cancel:
                csa.finish();
                break;
        }
    }

    private static final int LOADER_IMAGE = 1;

    private void loadPreview(Uri uri) {
        // With no Uri the placeholder text shows on silver. With one, the background is
        // transparent so the loaded bitmap shows.
        mPreviewText.setVisibility(uri == null ? View.VISIBLE : View.INVISIBLE);
        mPreview.setBackgroundColor(getResources().getColor(uri == null ? R.color.silver : android.R.color.transparent));
        if (uri != null) {
            // The field must hold the Uri before the loader starts, because onCreateLoader reads
            // previewUri and the args bundle carries only the size.
            previewUri = uri;
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Bundle args = new Bundle();
            args.putInt("arg_longest", (int) (300 * metrics.density));
            LoaderManager lm = getLoaderManager();
            Loader<Bitmap> loader = lm.getLoader(LOADER_IMAGE);
            // restartLoader is used when the loader already exists, so a changed Uri is loaded
            // afresh rather than served from the cached result.
            if (loader == null)
                lm.initLoader(LOADER_IMAGE, args, this);
            else
                lm.restartLoader(LOADER_IMAGE, args, this);
        }
    }

    public String getPreviewPath() {
        String filePath = null;
        try {
            // The path is null when there is no preview or when the Uri is malformed, which is
            // only logged.
            filePath = previewUri != null ? FileUtils.getPath(getActivity(), previewUri) : null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
        // Returns null when no preview Uri is set.
        return previewUri != null ? new ImageLoader(getActivity(), previewUri, bundle.getInt("arg_longest")) : null;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A null bitmap keeps the current image.
        if (bitmap != null)
            mPreview.setImageBitmap(bitmap);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

}
