/*
 * Holds the name constant for a single supported service, SAP_AUTH.
 */
package com.belvivik.ws.cmp.params;

public class CmpSupportedServices {

	public static final String SAP_AUTH = "SAP_AUTH";
}
