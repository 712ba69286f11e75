/*
 * Holds the parameters for the authenticated cloak event service, with Post to update events and
 * Query to read them. Each type keeps a JSON value in two forms, as an object and as its string.
 * Either setter fills the other form, so the two stay in step whichever one is called. Only the
 * string getters carry @ServiceParam, so the string form is what gets validated and signed as the
 * event or criteria parameter.
 */
package com.belvivik.ws.parameter.cloak;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.CloakEventCriteria;
import com.belvivik.ws.data.CloakEventInfo;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@Version( 0.8 )
@ServicePath( "/clkevent" )
@ServiceName( "CloakEventService" )
@Authentication(required = true)
public class CloakEventServiceRequest
	extends ServiceRequest
{
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = "event")
	public static class Post
		extends CloakEventServiceRequest
	{
		/**
		 * Typed form of the event parameter; kept in step with eventString by both setEvents
		 * overloads.
		 */
		private List<CloakEventInfo> events;
		private String eventString;
		public List<CloakEventInfo> getEvents()
			{ return events; }
		
		/**
		 * Serializes the list so that getEventString, the value used as the "event" parameter,
		 * reflects the new events.
		 */
		public void setEvents( List<CloakEventInfo> events )
		{
			this.events = events;
			eventString = JsonUtil.toJsonString(events);
		}
		
		@ServiceParam(name ="event", required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1005)
		public String getEventString()
			{ return eventString; }
		/**
		 * Parses the raw parameter into CloakEventInfo objects. If parsing yields null for a
		 * non-empty string, the string is logged and cleared. The required, non-empty "event"
		 * parameter then reads as absent instead of carrying text that has no usable events.
		 */
		public void setEvents(String events)
		{
			eventString = events;
			this.events = JsonUtil.forJsonString(events, new TypeReference<List<CloakEventInfo>>(){});
			// A null or empty input is not logged: both fields are left exactly as the parse
			// returned them.
			if (this.events == null && ! StringUtil.isNullOrEmpty(events))
			{
				logger.warn("Invalid event string: {}", events);
				eventString = null;
			}
		}
	}
	
	@RequestType(RequestType.ServiceRequestType.READ)
	@Authentication(params = "criteria")
	public static class Query
		extends CloakEventServiceRequest
	{
		private CloakEventCriteria criteria;
		private String criteriaString;
		
		public CloakEventCriteria getCriteria()
			{ return criteria; }
		
		public void setCriteria( CloakEventCriteria criteria )
		{
			this.criteria = criteria;
			this.criteriaString = JsonUtil.toJsonString(criteria);
		}
		
		@ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, validationError = 1005, allowEmpty = false)
		public String getCriteriaString()
			{ return criteriaString; }
		/**
		 * Same parse-and-clear rule as setEvents(String): a non-empty string that does not parse
		 * into CloakEventCriteria is logged, and criteriaString is set to null.
		 */
		public void setCriteria(String criteriaString)
		{
			this.criteriaString = criteriaString;
			this.criteria = JsonUtil.forJsonString(criteriaString, CloakEventCriteria.class);
			if (this.criteria == null && ! StringUtil.isNullOrEmpty(criteriaString))
			{
				logger.warn("Invalid criteria string: {}", criteriaString);
				this.criteriaString = null;
			}
		}
	}
}
