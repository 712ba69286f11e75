/*
 * Forwards email verification requests to VerificationClient and returns the client's last status
 * code from each call rather than a result object, so callers must interpret that code.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.ws.client.common.VerificationClient;

public class VerificationProxy extends ServiceProxy {

	private VerificationClient client;
	
	public VerificationProxy(Context context) {
		super(context);
		this.client = new VerificationClient(getManager());		
		setLastClient(client);
	}

	public VerificationProxy(ServiceProxyManager manager) {
		super(manager);
		this.client = new VerificationClient(getManager());
		setLastClient(client);
	}
	
	public int requestEmail(String email) {
		client.resendVerificaitonEmail(email);
		return client.getLastStatus();
	}
	
	public int verify(String email, String code) {
		client.verify(email, code);		
		return client.getLastStatus();
	}
}
