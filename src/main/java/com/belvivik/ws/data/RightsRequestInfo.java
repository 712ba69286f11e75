package com.belvivik.ws.data;

/**
 * A request for access rights to a resource, as created or listed by the rights service.
 */
public class RightsRequestInfo extends EntityInfo {
}
