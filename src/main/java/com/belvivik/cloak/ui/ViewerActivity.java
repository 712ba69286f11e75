/*
 * Shows a file in a viewer fragment chosen from the path's extension: image types get an
 * ImageFragment without a title bar, text-like types get a TextViewer, and other types get no
 * fragment. The path comes from the EX_PATH extra and is given to the fragment as a URI before it
 * is placed in the content frame. Dialog callbacks finish the activity when the error dialog is
 * answered or the current operation dialog is cancelled.
 */
package com.belvivik.cloak.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.belvivik.cloak.R;
import com.belvivik.ui.OperationDialog;
import com.belvivik.util.DocumentTypeHelper;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

/**
 * The Activity which handles the viewing of a file (embedded or video or audio
 * or image or text)...
 */
public class ViewerActivity extends CloakActivity implements OperationDialog.DialogFragmentListener {

	public static final String EX_PATH = "ex_path";
	boolean mBound = false, mForceText = false, mRegistered = false, mDeleted = false;
	ViewerFragment mFragment;
	String mFilePath;
	DocumentTypeHelper.DocumentType mDocumentLocalType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mFilePath = getIntent().getStringExtra(EX_PATH);
		// Without a path, super.onCreate still runs before finish, since an activity must call it.
		if (mFilePath == null) {
			super.onCreate(savedInstanceState);
			showToast(R.string.err_exception);
			finish();
			return;
		}
		mDocumentLocalType = DocumentTypeHelper.getDocumentTypeByExtension(mFilePath);
		ViewerFragment frag = null;
		switch (mDocumentLocalType) {
		case BMP:
		case JPEG:
		case GIF:
		case SVG:
		case TIFF:
		case PNG:
			// Window features must be requested before super.onCreate and setContentView, which is
			// why the type switch runs first.
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			frag = new ImageFragment();
			Bundle bun = new Bundle();
			bun.putString("format", mDocumentLocalType.name());
			frag.setArguments(bun);
			break;

		case HTML:
		case XML:
		case C:
		case CPP:
		case CSharp:
		case CHeader:
		case Java:
		case PythonScript:
		case ShellScript:
		case XAML:
		case Text:
			// Only a flag here; the text fragment itself is created after super.onCreate.
			mForceText = true;
			break;
		default:
			break;
		}

		super.onCreate(savedInstanceState);

		if (mForceText) {
			frag = new TextViewer();
		}
		setContentView(R.layout.viewer);
		mFragment = frag;

		FragmentManager fm = getSupportFragmentManager();
		// commitAllowingStateLoss lets the transaction go through even if the activity state was
		// already saved.
		if (mFragment != null && (fm.getFragments() == null || !fm.getFragments().contains(mFragment))) {
			((ViewerFragment) mFragment).setStream(FileUtils.getUri(new File(mFilePath)));
			fm.beginTransaction().replace(R.id.content_frame, mFragment).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the dialog only when the activity is finishing, not on a plain stop.
		if (isFinishing()) {
			dismissOperationDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		OperationDialog odialog = getOperationDialog();
		// Cancelling finishes only when the cancelled dialog is the current operation dialog.
		if (odialog != null && odialog.getDialog() == dialog ) {
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		OperationDialog oDialog = getOperationDialog();
		if (oDialog != null) {
			// The dialog tagged err finishes the activity after dismissal; other operation dialogs
			// are only dismissed, and with no operation dialog the given dialog is dismissed
			// directly.
			if (oDialog.getStringTag().equals("err")) {
				dismissOperationDialog();
				finish();
			} else {
				dismissOperationDialog();
			}
		} else {
			dialog.dismiss();
		}
	}

}
