package com.belvivik.ws.data;

/**
 * A GCM registration, as listed by the GCM registration service.
 */
public class GcmRegInfo extends EntityInfo {
}
