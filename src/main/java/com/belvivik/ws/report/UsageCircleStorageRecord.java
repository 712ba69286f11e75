/*
 * Plain holder for one storage-usage row of a circle: a Double usage, the circle's id and name,
 * and a timestamp. It is registered in ReportParam under "usc". Fields are public, so direct
 * access and the accessors reach the same values.
 */
package com.belvivik.ws.report;

import java.util.Date;

public class UsageCircleStorageRecord {
	public Double 	usage;
	public String 	circleId;
    public String 	circleName;
    public Date   	timestamp;
    
    public UsageCircleStorageRecord() {}
    
    /**
     * Arguments are taken in the order usage, circle id, circle name, timestamp.
     */
    public UsageCircleStorageRecord(Double usage, String circleId, String circleName, Date timestamp) {
        this.usage = usage;
        this.circleId = circleId;
        this.circleName = circleName;
        this.timestamp = timestamp;
    }

    public Double getUsage() {
        return usage;
    }

    public void setUsage(Double usage) {
        this.usage = usage;
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getCircleName() {
        return circleName;
    }

    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
