/*
 * Holds a service endpoint as four public mutable fields and converts between that form and a URL
 * string. fromString splits a string with API_PATTERN. getServiceUrl rebuilds the URL, optionally
 * appending the app segment and a request's service path.
 */
package com.belvivik.ws.client;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.parameter.ServiceRequest;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceApi implements Cloneable {
	public static final String VERSION = "0.8";
	
	/**
	 * Group 1 is an optional http or https scheme, group 2 a host without colon or slash, group 3
	 * optional port digits, group 4 at most one path segment; matching ignores case.
	 */
	public static final String API_REGEX = "^(?:(https?)\\://)?([^\\:\\/]+)(?:\\:(\\d+))?/?([^/]*)$";
	public static final Pattern API_PATTERN = Pattern.compile(API_REGEX, Pattern.CASE_INSENSITIVE);
	
	public String protocol;
	public String host;
	public int port;
	public String app;
	
	public ServiceApi() {
		super();
	}
	public ServiceApi(String protocol, String host, int port, String app) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.app = app;
	}
	/**
	 * A null source is ignored and leaves every field unchanged.
	 */
	public void copyFrom(ServiceApi api) {
		if (api != null) {
			this.protocol = api.protocol;
			this.host = api.host;
			this.app = api.app;
			this.port = api.port;
		}
	}
	/*
	 * Parses <protocol>://<host>:<port>/<app>
	 */
	public static ServiceApi fromString(String api) {
		ServiceApi api2 = null;
		if (!StringUtil.isNullOrEmpty(api)) {
			Matcher m = API_PATTERN.matcher(api);
			// Input with more than one path segment, such as "host/a/b", fails the match, so null
			// is returned.
			if (m.matches()) {
				String protocol = m.group(1);
				String host = m.group(2);
				String portStr = m.group(3);
				// A missing port leaves group 3 null; a null result here becomes port 0, which
				// getServiceUrl omits.
				Integer port = StringUtil.getInteger(portStr);
				String app = m.group(4);
				// Example: "host:8443/shop" gives protocol null, host "host", port 8443, app
				// "shop".
				api2 = new ServiceApi(protocol, host, port == null ? 0: port, app);
			}
		}
		return api2;
	}
	public String getServiceUrl(ServiceRequest req) {
		return getServiceUrl(req, true);
	}
	/**
	 * @return the API upto <protocol>://<host>:<port>
	 */
	public String getHostUrl() {
		// Passes no request and no app, so only scheme, host and any non-default port are
		// produced.
		return getServiceUrl(null, false);
	}
	public String getServiceUrl(ServiceRequest req, boolean includeApps) {
		// The normalised protocol is written back to the field, so a null protocol becomes "http"
		// permanently.
		if (protocol == null) {
			protocol = "http";
		} else {
			protocol = protocol.toLowerCase(Locale.ENGLISH);
		}
		if (!protocol.equals("http") && !protocol.equals("https")) {
			throw new IllegalArgumentException("Unsupported protocol " + protocol);
		}
		StringBuilder s = new StringBuilder();
		s.append(protocol).append("://").append(host);
		// the port is omitted when unset or the protocol's default
		if (port != 0 && ((protocol.equals("http") && port != 80) || (protocol.equals("https") && port != 443))) {
			s.append(":").append(port);
		}
		if (includeApps) {
			s.append("/").append(app);
		}
		if (req != null) {
			s.append(req.getServicePath());
		}
		return s.toString();
	} 
}
