package com.belvivik.ws.parameter;

import com.belvivik.util.StatusCode;

import org.slf4j.Logger;

public class ServiceResult extends ServiceParameter {
    public int status = 0;

    public ServiceResult() {
        status = 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Links the parts of a result together; results with parts to link override it. */
    public void merge() {
    }

    /**
     * Status 0 is logged as success at debug level; any other status is logged as a warning with
     * its name and number.
     */
    public void log(Logger logger) {
        if (status == 0) {
            // Reads the field directly, so no request id is generated here and it may be null.
            logger.debug("Request {} successful.", requestId);
        } else {
            logger.warn("Request {} failed with status {}({})", requestId, StatusCode.toString(status), status);
        }
    }
}
