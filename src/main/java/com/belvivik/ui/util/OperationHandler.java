package com.belvivik.ui.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Helper interface to implement an operation handler 
 *
 */
public interface OperationHandler {
	/**
	 * Gets the context for this handler
	 * @return context
	 */
	@NonNull
	public Context getContext();
	/**
	 * Gets the handler for this , used to post the callbacks
	 * @return
	 */
	@NonNull
	public Handler getHandler();
	/**
	 * Indicates whether the callbacks are registered or not
	 * @return
	 */
	public boolean isRegistered();
	/**
	 * Sets the registration flag.
	 * @param register
	 */
	public void setRegistered(boolean register);
	
	/**
	 * Gets the IntentFilter for all callbacks
	 * @return
	 */
	@NonNull
	public IntentFilter getFilter();
	
	/**
	 * gets the callbacks
	 * @return
	 */
	@NonNull
	public Map<String, Method> getCallbacks();
}
