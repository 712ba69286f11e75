/*
 * Registers a user through RegistrationClient. The field-by-field overload builds a
 * UserRegistrationInfo and passes it to the object overload. That overload checks the input and
 * either records a validation status or calls the client, then copies the client and its
 * user-exists flag into the result.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.ws.client.common.RegistrationClient;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.proxy.parameter.RegisterUserResult;

public class UserRegistrationProxy extends ServiceProxy {

	private RegistrationClient client;

	
	public UserRegistrationProxy(Context context) {
		super(context);
		this.client = new RegistrationClient(getManager());
		setLastClient(client);
	}

	public UserRegistrationProxy(ServiceProxyManager manager) {
		super(manager);
		this.client = new RegistrationClient(getManager());
		setLastClient(client);
	}
	
	public RegisterUserResult register(UserRegistrationInfo.ServiceType type, String username
			, String couponCode, boolean receiveUpdates, String password) {
		UserRegistrationInfo user = new UserRegistrationInfo();
		user.setServiceType(type);
		user.setUsername(username);
		user.setCouponCode(couponCode);
		user.setReceiveUpdates(receiveUpdates);
		user.setPassword(password);
		return register(user);		
	}
	
	public RegisterUserResult register(UserRegistrationInfo info) {
		RegisterUserResult r = new RegisterUserResult();
		// A null info, an empty username or a missing service type sets status 100002 without
		// contacting the client.
		if (info == null || TextUtils.isEmpty(info.getUsername()) || info.getServiceType() == null) {
			lastStatus = 100002; 
			r.setStatus(lastStatus);
		} else {
			// On this path lastStatus is left unchanged.
			client.register(info);
			
			r.setClient(client);
			r.setUserExists(client.isUserExists());
		}
		return r;
	}
	
}
