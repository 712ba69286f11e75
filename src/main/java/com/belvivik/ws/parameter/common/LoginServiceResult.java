/*
 * Response shapes for the login service steps. Unlike the other result classes here, each nested
 * class extends ServiceResult directly rather than LoginServiceResult. Read returns a timestamp
 * and salt, which default to 0 and null. Create returns session and user details along with
 * service, certificate and subscription lists, and Update returns only skey.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.ServiceInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class LoginServiceResult extends ServiceResult {

    public static class Read extends ServiceResult {
        public long ts = 0;
        public String salt = null;
    }

    public static class Create extends ServiceResult {

        public List<String> services = null;
        public UserProfileInfo profile;
        public String userId;
        public String circleId;
        public String sid;
        public String skey;
        public String userStatus;
        public Boolean mfaPending;

        // mapping of services to service info
        public Map<String, ServiceInfo> serviceInfo = null;
        // the company's certificate info
        public List<CompanyCertificateInfo> companyCertificateInfo = null;
        // company subscriptions
        public List<CompanySubscriptionInfo> companySubscriptions = null;
        // user-level subscriptions
        public List<UserSubscriptionInfo> userSubscriptions = null;

        public String pass;
        public String companyId;
        public String certId;
        public String role;
    }

    public static class Update extends ServiceResult {
        public String skey;
    }

    public static class Delete extends ServiceResult {
    }
}
