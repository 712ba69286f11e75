/*
 * Dialog with four sign-in provider buttons and a cancel button. Each provider button stores a
 * fixed lowercase provider name, then sends BUTTON_POSITIVE through the inherited mListener, where
 * the caller reads getProvider. Cancel sends BUTTON_NEGATIVE and leaves provider unchanged. The
 * choice is not saved to instance state, so a re-created dialog starts with a null provider.
 */
package com.belvivik.cloak.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belvivik.cloak.R;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;

public class OAuthSelectDialog extends OperationDialog {

	private String provider;
	private OperationActivity ctx;
	
	/**
	 * The no-argument constructor is what the framework calls when it re-creates the fragment.
	 */
	public OAuthSelectDialog() { }
	
	@SuppressLint("ValidFragment")	
	public OAuthSelectDialog(OperationActivity context) {
		this.ctx = context;
		Bundle bundle = new Bundle();
		bundle.putBoolean("arg_cancel", true);
		this.setArguments(bundle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		Dialog dialog = super.onCreateDialog(bundle);
		dialog.setContentView(R.layout.oauth_select);
        dialog.setTitle(R.string.title_oauth_select);
        Button btnGoogle = (Button) dialog.findViewById(R.id.btnGoogle);
        Button btnFacebook = (Button) dialog.findViewById(R.id.btnFacebook);
        Button btnDropbox = (Button) dialog.findViewById(R.id.btnDropbox);
        Button btnBox = (Button) dialog.findViewById(R.id.btnBox);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        
        btnGoogle.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The provider is set before the listener is called, so getProvider already
        		// returns it inside the listener.
        		provider = "google";
        		mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        	}
        });
        
        btnFacebook.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		provider = "facebook";
        		mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        	}
        });
        
        btnDropbox.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		provider = "dropbox";
        		mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        	}
        });
        
        btnBox.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		provider = "box";
        		mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        	}
        });
        
        btnCancel.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The provider keeps its last value, which is null unless setProvider or an
        		// earlier button set it.
        		mListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        	}
        });
        
		return dialog;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		// Lets a caller preset or clear the value that getProvider returns.
		this.provider = provider;
	}
}
