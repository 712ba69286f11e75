/*
 * Shows a preview image and a message naming the file's creator, with request and cancel buttons.
 * The launching intent must carry the RES_CREATOR_UNAME and RES_PREVIEW_FILE extras. Request
 * returns RESULT_OK with all of the launching intent's extras copied back. Cancel closes the
 * screen without setting a result, so the caller receives the default cancelled result.
 */
package com.belvivik.cloak.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class KeyRequestActivity extends CloakActivity implements View.OnClickListener {

	ImageView mPreview;
	TextView mPreviewText;
	Button mSendRequest;
	Button mCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.preview_screen);
	    setupWidgets();
	}

	/**
	 * The preview path extra must be present, because new File(null) throws.
	 */
	private void setupWidgets() {
	    mSendRequest = (Button) findViewById(R.id.bt_request);
        mCancel = (Button) findViewById(R.id.bt_cancel);
        mPreview = (ImageView) findViewById(R.id.iv_preview);
        mPreviewText = (TextView) findViewById(R.id.tv_preview_text);
        
        Intent i = getIntent();
        String name = i.getStringExtra(CloakService.Params.Uncloak.RES_CREATOR_UNAME.name());
        String text = getString(R.string.no_rights_to_image, name);
        mPreviewText.setText(text);
        mPreview.setImageURI(FileUtils.getUri(new File(i.getStringExtra(CloakService.Params.Uncloak.RES_PREVIEW_FILE.name()))));
        
        mSendRequest.setOnClickListener(this);
        mCancel.setOnClickListener(this);
	}
	
	/**
	 * Dialog button clicks are ignored on this screen.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

	@Override
	public void onClick(View v) {
		// Clicks from views other than the two buttons do nothing.
		switch (v.getId()) {
		case R.id.bt_request:
			{
				Intent i = new Intent();
				// The result copies every extra the caller sent, so the caller gets back which
				// file and creator the request is for.
				i.putExtras(getIntent());
				setResult(Activity.RESULT_OK, i);
			}
			// falls through: the request result is set, then the screen closes
		case R.id.bt_cancel:
			finish();
		}
	}

}
