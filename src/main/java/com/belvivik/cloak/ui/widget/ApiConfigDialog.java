/*
 * Dialog for entering an API gateway code and, in development builds, the API host, servlet,
 * protocol and port. Values are held in fields: onCreateDialog restores them from a saved bundle
 * and onSaveInstanceState writes them back. The buttons report through the inherited mListener: OK
 * stores the trimmed gateway and sends BUTTON_POSITIVE, cancel sends BUTTON_NEGATIVE, default
 * sends BUTTON_NEUTRAL. The caller reads the getters inside that listener. When Utils.DEV_ENV is
 * false, the host, servlet and spinner views are hidden, so only the gateway can be entered.
 */
package com.belvivik.cloak.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.Constants;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;
import com.belvivik.util.StringUtil;
import com.belvivik.util.Utils;

public class ApiConfigDialog extends OperationDialog {
	private String gateway;
	private String host;
	private String protocol;
	private int port;
	private String servlet;
	private OperationActivity ctx;
	
	/**
	 * The no-argument constructor is what the framework calls when it re-creates the fragment.
	 */
	public ApiConfigDialog() { }
	
	@SuppressLint("ValidFragment")	
	public ApiConfigDialog(OperationActivity context) {
		this.ctx = context;
		Bundle bundle = new Bundle();
		bundle.putBoolean("arg_cancel", true);
		this.setArguments(bundle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		// The bundle is null on first creation. On re-creation it restores what
		// onSaveInstanceState stored, and port falls back to 0.
		if (bundle != null) {
        	gateway = bundle.getString(Constants.EX_GATEWAY);
        	host = bundle.getString(Constants.EX_API_HOST);
        	protocol = bundle.getString(Constants.EX_API_PROTOCOL);
        	port = bundle.getInt(Constants.EX_API_PORT, 0);
        	servlet = bundle.getString(Constants.EX_API_SERVLET);
        }
		Dialog dialog = super.onCreateDialog(bundle);
		dialog.setContentView(R.layout.api_config_layout);
        dialog.setTitle(R.string.title_api_config);
        Button ok = (Button) dialog.findViewById(R.id.button_ok);
        Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
        Button btn_default = (Button) dialog.findViewById(R.id.button_default);
        final EditText companyCode = (EditText) dialog.findViewById(R.id.api_company_code);
        // These local host and servlet views shadow the fields of the same name; the fields are
        // reached through this or ApiConfigDialog.this.
        final EditText host = (EditText) dialog.findViewById(R.id.api_host);
        final EditText servlet = (EditText) dialog.findViewById(R.id.api_servlet);
        Spinner protocols = (Spinner) dialog.findViewById(R.id.api_protocols);
        Spinner ports = (Spinner) dialog.findViewById(R.id.api_ports);
        
        // Fields are copied into the views only when non-empty; the company code view is not
        // prefilled from gateway.
        if (!TextUtils.isEmpty(this.host)) {
        	host.setText(this.host);
        }
        if (!TextUtils.isEmpty(this.servlet)) {
        	servlet.setText(this.servlet);
        }
        
        ok.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The gateway is read from the view only at this point, so getGateway holds the
				// typed code by the time the listener runs.
				setGateway(StringUtil.trimText(companyCode));
				mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			}
        });
        
        cancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
				
			}
        });
        
        btn_default.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);				
			}
        });
        
        companyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event means an editor action such as Done. For a hardware Enter, only
				// ACTION_DOWN clicks OK, so one key press clicks once. Returning false lets the
				// default handling go on.
				if (event == null) {
					ok.performClick();
				} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					ok.performClick();
				}
				
				return false;
			}
        });
        
        // set env
        if (!Utils.DEV_ENV) {
        	// With these views hidden, host, servlet, protocol and port keep their restored values
        	// or defaults, and getServlet falls back to "api".
        	host.setVisibility(View.GONE);
        	servlet.setVisibility(View.GONE);
        	protocols.setVisibility(View.GONE);
        	ports.setVisibility(View.GONE);
        } else {
        	host.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Updates the field, trimmed, after every edit, so it always matches the view.
					ApiConfigDialog.this.host = s.toString().trim();
				}
			});
            	
			servlet.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					ApiConfigDialog.this.servlet = s.toString().trim();					
				}
			});
			servlet.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						// Stores the servlet before clicking OK, just as the OK path stores the
						// gateway.
						setServlet(StringUtil.trimText(servlet));
						ok.performClick();
					}					
					return false;
				}
			});			

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.api_protocols, android.R.layout.simple_spinner_item);				    
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			protocols.setAdapter(adapter);	
			// A spinner reports its first item when it is first laid out, so protocol takes that
			// item without any choice by the user.
			protocols.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Object item = parent.getItemAtPosition(pos);
					if (item != null) {
						setProtocol(item.toString());					
					} else {
						setProtocol(null);
					}								
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}				
			});	
			
			ArrayAdapter<CharSequence> ports_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.api_ports, android.R.layout.simple_spinner_item);				    
			ports_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ports.setAdapter(ports_adapter);	
			ports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Object item = parent.getItemAtPosition(pos);
					if (item != null) {
						try {
							// Entries that do not parse or are not positive leave port unchanged.
							int port = Integer.parseInt(item.toString());
							if (port > 0) {
								setApiPort(port);								
							}
						} catch (Exception e) {}
					} else {
						// Only a null item resets the port to 0.
						setApiPort(0);
					}								
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}				
			});
			
			TextView mlink = (TextView) dialog.findViewById(R.id.gatewayUpgrade);
	        if (mlink != null) {
	        	// Makes links in this text view respond to taps, if the layout contains it.
	        	mlink.setMovementMethod(LinkMovementMethod.getInstance());
	        }
        }
        
		return dialog;
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		if (bundle != null) {
			// The same keys are read back in onCreateDialog.
			bundle.putString(Constants.EX_GATEWAY, gateway);
			bundle.putString(Constants.EX_API_HOST, host);
			bundle.putString(Constants.EX_API_PROTOCOL, protocol);
			bundle.putInt(Constants.EX_API_PORT, port);
			bundle.putString(Constants.EX_API_SERVLET, this.servlet);
		}
	}

	public String getGateway() {
		return gateway;
	}
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	public String getApiHost() {
		return host;
	}
	public void setApiHost(String host) {
		this.host = host;
	}

	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public int getApiPort() {
		return port;
	}
	public void setApiPort(int port) {
		this.port = port;
	}
	public String getServlet() {
		// A null or empty servlet yields "api".
		return !TextUtils.isEmpty(servlet) ? servlet : "api";
	}
	public void setServlet(String servlet) {
		this.servlet = servlet;
	}
}
