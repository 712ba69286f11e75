/*
 * Four endpoint states from PENDING to TERMINATED, a plain enum with no methods.
 */
package com.belvivik.enumeration;

public enum EndpointStatus {
    PENDING,
    ENABLED,
    DISABLED,
    TERMINATED
}
