/*
 * Response shapes for the GCM registration service. Query returns matching registration records
 * with a total count, while Register and Unregister carry only the inherited result fields.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.GcmRegInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class GcmRegServiceResult extends ServiceResult {

    public static class Query extends GcmRegServiceResult {
        public Long total;
        public List<GcmRegInfo> info;
    }

    public static class Register extends GcmRegServiceResult {
    }

    public static class Unregister extends GcmRegServiceResult {
    }
}
