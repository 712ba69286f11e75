/*
 * Holds the response bodies for the subscription service, with one nested class per request type.
 * ListServices and Query extend Read. Query returns subscriptions split into user and company
 * lists, together with String-keyed maps of companies, services and users and a total count.
 * Create returns the new id and status, and Update and Read add no fields.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.CompanyInfo;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.ServiceInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class SubscriptionServiceResult extends ServiceResult
{
	// Get services for subscription
	public static class ListServices extends Read
	{
		public List<ServiceInfo> services;
	}
	
	// Get subscriptions
	public static class Query extends Read
	{
		public List<UserSubscriptionInfo> userSubscriptions;
		public List<CompanySubscriptionInfo> companySubscriptions;
		public Map<String, CompanyInfo> companies;
		public Map<String, ServiceInfo> services;
		public Map<String, UserInfo> users;
		public Long total;
	}
	
	public static class Create extends SubscriptionServiceResult
	{
		public String id;
		public String subscriptionStatus;
	}
	
	public static class Update extends SubscriptionServiceResult {}
	
	// Read result
	public static class Read extends SubscriptionServiceResult {}
}
