/*
 * Plain holder for a storage-usage value kept as a BigInteger, with its java.sql.Timestamp. It is
 * registered in ReportParam under "usi".
 */
package com.belvivik.ws.report;

import java.math.BigInteger;
import java.sql.Timestamp;

public class UsageStorageByUserId {
	public BigInteger 		usage;
	public Timestamp 		timestamp;
    
    public UsageStorageByUserId() {}
    
    /**
     * Arguments are taken in the order usage, then timestamp.
     */
    public UsageStorageByUserId(BigInteger usage, Timestamp timestamp) {
        this.usage = usage;
        this.timestamp = timestamp;
    }

    public BigInteger getUsage() {
        return usage;
    }

    public void setUsage(BigInteger usage) {
        this.usage = usage;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
