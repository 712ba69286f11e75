/*
 * Base client that turns a ServiceRequest into an HTTP call through a ServiceProxyManager. The
 * manager supplies the endpoint, credential, timestamp and context. getResult maps the request
 * type to an HTTP method. The raw method checks setup, signs and validates requests that need
 * login, then sends with retries through HttpUtils; the typed overloads parse the returned JSON
 * bytes. The int status field is shared across all steps: each failing step overwrites it, and
 * logResult copies the server's status, so getLastStatus reports whatever happened last.
 */
package com.belvivik.ws.client;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.security.CryptoEngine;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.parameter.ServiceRequest;
import com.belvivik.ws.parameter.ServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.transaction.HttpUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceClient {
	/*
	 * Session timeouts in milli seconds
	 */
	public static long SESSION_VALIDITY = 10 * 60 * 1000;
	/**
	 * 60 * 60 * 1000 is 3,600,000 ms, one hour; the validity above is 600,000 ms, ten minutes.
	 */
	public static long SESSION_TIMEOUT = 60 * 60 * 1000;
	/**
	 * RETRY and RETRY_INTERVAL are static and drive the send loop in method(...): up to 3
	 * attempts, with a 1000 ms sleep only after an IOException.
	 */
	public static int RETRY = 3;
	public static int RETRY_INTERVAL = 1000;
	
	protected static Date sLAST_REQUEST_TIME = new Date();
	
	/**
	 * Created from the runtime class, so subclasses log under their own name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	protected ServiceProxyManager manager;
	
	/**
	 * Last timestamp obtained from the manager for signing, overwritten by every sign call.
	 */
	protected long timestamp = 0;
	protected String signature;	
	protected CryptoEngine ce = CryptoEngine.getInstance();
	/**
	 * Zero counts as success in the validation check; failures set 100001 when not set up, 100002
	 * for a null or INVALID request, 100004 when no response arrives, 100007 on other send errors
	 * and 1006 when no result parses.
	 */
	protected int status = 0;
	protected String requestId = null;
	protected List<Integer> validatorErrors;
	
	private int retryCount = 3;
	private int retryDelay = 200;
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getLastStatusMessage() {
		return StatusCode.toString(status);
	}
	
	public int getLastStatus() {
		return status;
	}

	public void setLastStatus(int lastStatus) {
		this.status = lastStatus;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		// Negative values are ignored and the previous count is kept; setRetryDelay below follows
		// the same rule.
		if (retryCount >= 0) {
			this.retryCount = retryCount;
		}
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public void setRetryDelay(int retryDelay) {
		if (retryDelay >= 0) {
			this.retryDelay = retryDelay;
		}
	}

	/**
	 * Nothing is cached here; each call asks the manager, so a credential replaced there is seen
	 * at once.
	 */
	public UserCredential getUserCredential() {
		return manager.getCredential();
	}

	public ServiceApi getApi() {
		return manager.getServiceApi();
	}
	
	public void init() {
	}
	
	public ServiceClient(ServiceProxyManager manager) {
		// Rejected up front because most accessors delegate straight to the manager.
		if (manager == null) {
			throw new IllegalArgumentException("Manager cannot be null.");
		}
		setManager(manager);
	}

	public boolean sign(ServiceRequest p) {
		boolean ok = false;
		if (p == null || getUserCredential() == null || 
				getUserCredential().getSessionKey() == null) {
			logger.error("Unable to compute signature because client was not setup properly.");
		} else if (manager == null) {
			logger.error("Service manager must be set.");
		} else {
			// The timestamp is set on the request before getAuthString is read, so the new
			// timestamp is present when the text to be signed is built.
			timestamp = manager.getTimestamp();
			p.setTimestamp(timestamp);
			String text = p.getAuthString();
			try {
				byte[] k = StringUtil.
						getByteArray(getUserCredential().getSessionKey());

				// HMAC over the auth string, keyed with the session key bytes; the result is
				// stored both in the field and on the request.
				signature = ce.simpleHmac(text, k);
				p.setSignature(signature);
			} catch (Exception e) {
				logger.error("Unable to compute request signature.", e);
				// Any signing exception returns false and leaves the request without a new
				// signature.
				return ok;
			}
			logger.debug("AuthString: {}", text);			
			logger.debug("Signature : {}", signature);
			ok = true;
		}
		return ok;
	}
	
	public Context getContext() {
		return manager == null ? null : manager.getContext();
	}
	public boolean isInitialized() {
		boolean ok = true;
		// An unsupported protocol makes getServiceUrl throw IllegalArgumentException here, and it
		// is not caught.
		if (getApi() == null || getApi().getServiceUrl(null) == null) {
			status = 100001;
			ok = false;
		}
		return ok;
	}
	public boolean hasSession() {
		// True only when a credential exists and both its session id and session key are
		// non-empty.
		return (getUserCredential() == null || 
				TextUtils.isEmpty(getUserCredential().getSessionId()) || 
				TextUtils.isEmpty(getUserCredential().getSessionKey())) == false;
	}
	public boolean isWebLogin() {
		return manager.isWebLoginMode();
	}
	
	public HttpUtils.HttpMethod getMethod(RequestType.ServiceRequestType rtype) {
		// CREATE maps to PUT, READ to GET, UPDATE to POST and DELETE to DELETE; any other type
		// maps to INVALID.
		return rtype == RequestType.ServiceRequestType.CREATE ? HttpUtils.HttpMethod.PUT : (
			   rtype == RequestType.ServiceRequestType.READ   ? HttpUtils.HttpMethod.GET : (
			   rtype == RequestType.ServiceRequestType.UPDATE ? HttpUtils.HttpMethod.POST : (
			   rtype == RequestType.ServiceRequestType.DELETE ? HttpUtils.HttpMethod.DELETE : 
				   HttpUtils.HttpMethod.INVALID)));		
	}
	public <T extends ServiceResult> T getResult(ServiceRequest req, Class<T> clazz) {
		T r = null;
		// Null or INVALID requests fail with status 100002 before any HTTP work.
		if (req != null && req.getRequestType() != RequestType.ServiceRequestType.INVALID) {
			r = method(getMethod(req.getRequestType()), req, clazz);
		} else {
			status = 100002;
		}
		return r;
	}
	
	public <T extends ServiceResult> T getResult(ServiceRequest req, TypeReference<T> clazz) {
		T r = null;
		if (req != null && req.getRequestType() != RequestType.ServiceRequestType.INVALID) {
			r = method(getMethod(req.getRequestType()), req, clazz);
		} else {
			status = 100002;
		}
		return r;
	}
	
	protected boolean prepareCredentials(ServiceRequest req) {
		boolean ok = true;
		// Signing is the only preparation step; a false result stops the send in method(...).
		if (!sign(req)) {
			logger.error("Unable to sign request.");
			ok = false;
		}
		return ok;
	}
	
	protected void logResult(ServiceRequest req, ServiceResult result) {
		if (result != null) {
			// The server's own status and requestId replace the client's, so a server-side error
			// becomes getLastStatus.
			requestId = result.getRequestId();
			status = result.status;
			logger.info("Status {}({}) for service {}, serviceId={}, requestId={}", 
					StatusCode.toString(result.status), result.status, req.getServicePath(), 
					req.getWebServiceId(), result.getRequestId());
		} else {
			// A response that parsed to null is recorded as 1006.
			status = 1006;
			logger.info("Service {} returned invalid result.", req.getWebServiceId());
		}
	}
	/**
	 * Returns and lazy loads the validator errors.
	 * @return validator errors
	 */
	public List<Integer> getValidatorErrors() {
		if (validatorErrors == null) {
			validatorErrors = new LinkedList<Integer>();
		}
		return validatorErrors;
	}

	public void setValidatorErrors(List<Integer> validatorErrors) {
		// A null list is ignored, keeping the current one.
		if (validatorErrors != null) {
			this.validatorErrors = validatorErrors;
		}
	}
	
	public boolean initialized(boolean login_required) {
		boolean initialized = false;
		if (getApi() == null || getApi().getServiceUrl(null) == null) {
			// no request() allowed
			logger.error("Client API was not setup properly.");
			status = 100001;
		} else if (login_required && (	getUserCredential() == null || 
				getUserCredential().isValid() == false)) {
			// request() requiring login but credential was not set
			logger.error("Login required but user credential was not set properly.");
			logger.error("User credential present: {}", getUserCredential() != null);
			status = 100001;			
		} else {
			initialized = true;
		}
		return initialized;
	}
	/**
	 * Executes a method given a request and converts the resulting JSON string to
	 * the designated <tt>ServiceResult</tt> object type.
	 * 
	 * If an error occurret, {@link #getLastStatusMessage()} will contain
	 * the error.
	 * @param <T>
	 * @param method the HTTP method
	 * @param req the request to be executed
	 * @param ref the service result type reference
	 * @return the service result object or null in case of an error
	 */
	public <T extends ServiceResult> T method(HttpUtils.HttpMethod method, ServiceRequest req, TypeReference<T> ref) {
		byte[] response = method(method, req);
		T t = null;
		if (response == null) {
			// already logged
		} else {
			// If parsing yields null, logResult records 1006; a null response means the raw method
			// already set the status.
			t = JsonUtil.forJsonString(response, ref);
			logResult(req, t);
		}
		return t;	
	}
	
	public <T extends ServiceResult> T method(HttpUtils.HttpMethod method, ServiceRequest req, Class<T> clazz) {
		byte[] response = method(method, req);
		T t = null;
		if (response == null) {
			// already logged
		} else {
			t = JsonUtil.forJsonString(response, clazz);
			logResult(req, t);
		}
		return t;	
	}
	
	/**
	 * Executes a method given a request and returns the raw byte array of the response.
	 * If an error occurret, {@link #getLastStatusMessage()} will contain
	 * the error.
	 * 
	 * @param method the HTTP method 
	 * @param req the request to be executed
	 * @return response from the server that was invoking the request or null if 
	 * an error occured.
	 */
	@SuppressWarnings("null")
	protected byte[] method(HttpUtils.HttpMethod method, ServiceRequest req) {
		byte[] response = null;
		if (req == null) {
			// A null request throws instead of returning null.
			throw new IllegalArgumentException("Null request");
		}
		if (!isInitialized()) {
			logger.error("Service client is not initialized!");
		} else {
			// The credential is attached before the login check, so validation and signing below
			// see it.
			req.setUserCredential(getUserCredential());
			if (!initialized(req.isLoginRequired())) {
				logger.error("Service client is not initialized.");
				status = 100001;
			} else {
				// The full URL is the API's base URL plus the request's service path.
				String url = getApi().getServiceUrl(req);
				if (url == null) {
					logger.error("Service API information was not provided");
				} else {
					logger.debug("Using service url {}", url);
					
					// Only requests needing login are signed and validated; the others are sent
					// unsigned.
					if (req.isLoginRequired() && !prepareCredentials(req)) {
						// already logged
					} else {
						if (req.isLoginRequired()) {
							// On a non-zero validation code, a ServiceResult JSON carrying that
							// code is returned in place of a server reply, so typed callers parse
							// it and logResult records the same status.
							status = req.validate();
							if (status != 0) {
								logger.warn("request validation failed on the client side: {}", 
										StatusCode.toString(status));
								validatorErrors = req.getValidatorErrors();
								ServiceResult r = new ServiceResult();
								r.status = status;
								response = JsonUtil.toJson(r);
								return response;
							}
						}
						
						// Breaks on the first non-null response. An IOException is logged and
						// followed by a 1000 ms sleep. Any other exception sets 100007 and retries
						// immediately, as does a null reply. Example: two IOExceptions and then a
						// success take about 2000 ms of sleeping.
						for (int i=0; i<RETRY; i++) {
							try {
								response = HttpUtils.execute(getContext(), method, url, req.getParameters());
								if (response != null)
									break;
							} catch (IOException e) {
								logger.error("Unable to get response.", e);
								try {
									Thread.sleep(RETRY_INTERVAL);
								} catch (InterruptedException e1) {
									// An interrupt only gets logged; the loop carries on with the
									// next attempt.
									logger.error("Thread interrupted. ", e1);
								}							
							} catch (Exception e) {
								status = 100007;
							}
						}
						if (response == null) {
							logger.error("Unable to get response.");
							// Overwrites any 100007 set inside the loop once all attempts fail.
							status = 100004;
						} else {
							try {
								// Logs at most the first 512 characters; any decoding or substring
								// error is swallowed, so logging never changes the returned bytes.
								if (response.length < 512) {
									logger.debug("Got response: {}", new String(response, "utf8"));
								} else {
									logger.debug("Got response: {}", new String(response, "utf8").substring(0, 512));
								}
							} catch (Exception e) {
								// ignored
							}
						}
					}
				}
			}
		}
		// Null on any failure, with status already set by the failing step.
		return response;
	}
 	public void setManager(ServiceProxyManager manager) {
		// Replaces the manager with no null check, unlike the constructor.
		this.manager = manager;
	}
 	
}
