/*
 * Common base for request and result objects. It gives each object a JSON form, a request id made
 * on first use and handed to its logger, and a list of validator error codes. When JSON
 * serialization throws, the error JSON for status 1015 is returned in its place.
 */
package com.belvivik.ws.parameter;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;

import java.util.List;
import java.util.Random;

public class ServiceParameter  {

    protected String requestId;
    protected ServiceLogger logger = Log.getLogger(getClass());
    protected List<Integer> validatorErrors  = null;

    public byte[] toJson() {
    	byte[] output;
    	try {
            output = JsonUtil.toJson(this);
    	} catch (Exception e) {
            output = StatusCode.getJsonErrorString(1015).getBytes();
    	}
    	return output;
    }

    public String toJsonString() {
    	String output;
    	try {
            output = JsonUtil.toJsonString(this);
    	} catch (Exception e) {
            output = StatusCode.getJsonErrorString(1015);
    	}
    	return output;
    }

    /**
     * Generates a random 64-bit value as hex on first call and keeps it, so later calls return the
     * same id; an id set earlier through setRequestId is returned instead.
     */
    public String getRequestId() {
        if (this.requestId != null) {
            return this.requestId;
        } else {
            Random r = new Random();
            this.requestId = StringUtil.getHexString(r.nextLong());
            logger.setRequestId(this.requestId);
            return this.requestId;
        }
    }

    /**
     * Null or empty ids are ignored, keeping any id already set or leaving one to be generated on
     * the next get.
     */
    public void setRequestId(String requestId) {
        if (!StringUtil.isNullOrEmpty(requestId)) {
            this.requestId = requestId;
            this.logger.setRequestId(requestId);
        }
    }

    public List<Integer> getValidatorErrors() {
        return validatorErrors;
    }

    public void setValidatorErrors(List<Integer> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }
}
