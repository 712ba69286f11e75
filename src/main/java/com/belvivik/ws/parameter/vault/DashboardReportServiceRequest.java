/*
 * Declares a report read request through annotations. The class-level ones set the service name,
 * base path, version and authentication, and the nested Read adds the path template and its
 * parameters, which are read through the annotated getters.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

import java.util.Map;

/**
 * Reads one dashboard report. The report type is a short code of ReportParam.RECORD_TYPES and
 * goes in the path; the report parameters go as one JSON object under "params", dates in epoch
 * milliseconds.
 * <p>
 * The service name, path and parameter names are not fixed by any caller; they follow the other
 * vault services.
 */
@ServiceName("DashboardReportService")
@ServicePath("/report")
@Version(supported=0.6,value=0.6)
@Authentication(required=true)
public class DashboardReportServiceRequest extends ServiceRequest {

    /**
     * The {reportType} placeholder is filled from the getter marked as a PATH parameter.
     */
    @ServicePath("/{reportType}")
    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"reportType","params","offset","limit"})
    public static class Read extends DashboardReportServiceRequest {
        private String reportType;
        private String reportParamsString;
        private Integer offset;
        private Integer limit;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 1005)
        public String getReportType() { return reportType; }
        public void setReportType(String reportType) { this.reportType = reportType; }

        // Required and non-empty; without a setReportParams call the string stays null.
        @ServiceParam(name = "params", required=ServiceParam.Required.ALWAYS, allowEmpty=false)
        public String getReportParamsString() { return reportParamsString; }
        // The map is stored only as its JSON text, so later changes to the map do not reach the
        // request.
        public void setReportParams(Map<String, Object> reportParams) {
            reportParamsString = JsonUtil.toJsonString(reportParams);
        }

        // offset and limit use the default parameter settings and are boxed, so either may stay
        // null.
        @ServiceParam()
        public Integer getOffset() { return offset; }
        public void setOffset(Integer offset) { this.offset = offset; }

        @ServiceParam()
        public Integer getLimit() { return limit; }
        public void setLimit(Integer limit) { this.limit = limit; }
    }
}
