/*
 * Declares the request parameter types for the subscription service under /subscription, with one
 * nested class per operation: listing services, querying, creating, updating and reading. Each
 * class exposes its inputs through getters tagged with @ServiceParam, and the @Authentication
 * params lists name those same parameters. Structured inputs such as query criteria and service
 * licenses are held twice, as a parsed object and as its JSON string. The overloaded setters keep
 * the pair in step, while the annotated getter exposes only the string form.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.config.ServiceLicense;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.RequestType.ServiceRequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServiceParam.Required;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.SubscriptionCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Version(0.2)
@Authentication(required = true)
@ServiceName("SubscriptionService")
@ServicePath("/subscription")
public class SubscriptionServiceRequest extends ServiceRequest
{
	// List services
	@SubServiceId("SERVICES")
	@ServicePath("/services")
	public static class ListServices extends Read {}
	
	// Query for subscriptions
	@Authentication(params = "criteria")
	public static class Query extends Read
	{
		/**
		 * Starts as an empty criteria object rather than null, so getCriteria returns a usable
		 * object before any setter runs; criteriaString stays null until a setter is called.
		 */
		protected SubscriptionCriteria criteria = new SubscriptionCriteria();
		protected String criteriaString;
		
		public SubscriptionCriteria getCriteria() { return criteria; }
		public void setCriteria(SubscriptionCriteria value)
		{
			// A null argument keeps the current criteria, and the string is then rebuilt from that
			// kept object, e.g. setCriteria(null) on a fresh request yields the JSON of the
			// default empty criteria.
			if (value != null) criteria = value;
			criteriaString = JsonUtil.toJsonString(criteria);
		}
		
		public void setCriteria(String json)
		{
			// There is no null guard here: criteria takes whatever the parse returns, and the
			// string keeps the caller's exact text rather than a re-serialized copy.
			criteria = JsonUtil.forJsonString(json, SubscriptionCriteria.class);
			criteriaString = json;
		}
		
		/**
		 * Only the JSON string is declared as the criteria parameter; getCriteria, which returns
		 * the parsed object, carries no annotation.
		 */
		@ServiceParam(required = Required.ALWAYS, validationError = 1005, name = "criteria", allowEmpty = false)
		public String getCriteriaString() { return criteriaString; }
	}
	
	// Create a subscription
	@RequestType(ServiceRequestType.CREATE)
	@Authentication(params = {"customerType", "customerId", "serviceId", "validFrom", "expiry", "serviceLicense"})
	public static class Create extends SubscriptionServiceRequest
	{
		protected String customerId;
		protected String customerType;
		protected String subscriptionServiceId;
		protected Long validFrom;
		protected Long expiry;
		protected ServiceLicense serviceLicense;
		protected String serviceLicenseString;
		
		// Exposed under the name serviceId, which is the name listed in the class's
		// @Authentication params, not the getter's property name.
		@ServiceParam(name = "serviceId", allowEmpty = false, required = Required.ALWAYS, validationError = 8004)
		public String getSubscriptionServiceId() { return subscriptionServiceId; }
		public void setSubscriptionServiceId(String value) { subscriptionServiceId = value; }
		
		// Both validity bounds are optional here, with no required setting, and they share one
		// validation error code.
		@ServiceParam(validationError = 1002)
		public Long getValidFrom() { return validFrom; }
		public void setValidFrom(Long value) { validFrom = value; }
		
		@ServiceParam(validationError = 1002)
		public Long getExpiry() { return expiry; }
		public void setExpiry(Long value) { expiry = value; }
		
		@ServiceParam(validationError = 8002, required = Required.ALWAYS, allowEmpty = false)
		public String getCustomerId() { return customerId; }
		public void setCustomerId(String value) { customerId = value; }
		
		@ServiceParam(validationError = 8001, required = Required.ALWAYS, allowEmpty = false)
		public String getCustomerType() { return customerType; }
		public void setCustomerType(String value) { customerType = value; }

		// Not declared required, but when present it may not be empty.
		@ServiceParam(validationError = 8015, name = "serviceLicense", allowEmpty = false)
		public String getServiceLicenseString() { return serviceLicenseString; }
		// Sets only the string, so the parsed serviceLicense keeps its previous value;
		// setServiceLicense(String) is the setter that updates both.
		public void setServiceLicenseString(String value) { serviceLicenseString = value; }
		
		public ServiceLicense getServiceLicense() { return serviceLicense; }
		public void setServiceLicense(ServiceLicense license)
		{
			serviceLicense = license;
			// Re-serializes the license so the string parameter matches the object just set.
			serviceLicenseString = JsonUtil.toJsonString(license);
		}
		
		public void setServiceLicense(String json)
		{
			serviceLicense = JsonUtil.forJsonString(json, ServiceLicense.class);
			serviceLicenseString = json;
		}
	}
	
	// Update a subscription
	@RequestType(ServiceRequestType.UPDATE)
	@Authentication(params = {"customerType", "subscriptionId", "status", "validFrom", "expiry", "serviceLicense"})
	public static class Update extends SubscriptionServiceRequest
	{
		protected Long expiry;
		protected Long validFrom;
		protected String subscriptionId;
		protected String status;
		// Backs the customerType parameter: the getter and setter use the customer type names,
		// while the field is called type.
		protected String type;
		protected ServiceLicense serviceLicense;
		protected String serviceLicenseString;
		
		// Optional, but when given it must be one of the three listed states.
		@ServiceParam(validationError = 4002, includes = {"ACTIVE", "SUSPENDED", "TERMINATED"}, allowEmpty = false)
		public String getStatus() { return status; }
		public void setStatus(String value) { status = value; }
		
		@ServiceParam(validationError = 8001, required = Required.ALWAYS, includes = {"COMPANY", "USER"}, allowEmpty = false)
		public String getCustomerType() { return type; }
		public void setCustomerType(String value) { type = value; }
		
		@ServiceParam(validationError = 8006, required = Required.ALWAYS, allowEmpty = false)
		public String getSubscriptionId() { return subscriptionId; }
		public void setSubscriptionId(String value) { subscriptionId = value; }
		
		// Unlike Create, validFrom and expiry here carry no validation error code.
		@ServiceParam
		public Long getValidFrom() { return validFrom; }
		public void setValidFrom(Long value) { validFrom = value; }
		
		@ServiceParam
		public Long getExpiry() { return expiry; }
		public void setExpiry(Long value) { expiry = value; }
		
		@ServiceParam(validationError = 8015, name = "serviceLicense", allowEmpty = false)
		public String getServiceLicenseString() { return serviceLicenseString; }
		public void setServiceLicenseString(String value) { serviceLicenseString = value; }
		
		public ServiceLicense getServiceLicense() { return serviceLicense; }
		public void setServiceLicense(ServiceLicense license)
		{
			serviceLicense = license;
			serviceLicenseString = JsonUtil.toJsonString(license);
		}
		
		public void setServiceLicense(String json)
		{
			serviceLicense = JsonUtil.forJsonString(json, ServiceLicense.class);
			serviceLicenseString = json;
		}
	}
	
	// To read a subscription
	@RequestType(ServiceRequestType.READ)
	public static class Read extends SubscriptionServiceRequest {}
	
}
