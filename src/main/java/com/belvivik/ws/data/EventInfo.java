/*
 * Holds one recorded event as public fields that Jackson reads and writes directly, skipping
 * unknown JSON properties instead of failing.
 */
package com.belvivik.ws.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties( ignoreUnknown=true )
public class EventInfo extends EntityInfo {
    public Date eventTimeStamp;
    public String eventType;
    public String status;
    public String ipAddr;
    public String assetTag;
    public String requestId;
    public String username;
    public String userId;
    public String companyId;
    public String endpointId;
}
