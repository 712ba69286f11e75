/*
 * Defines the user service request types under /u: a criteria query, create, update and delete.
 * Create keeps user info and profile both as parsed objects and as JSON strings, and it clears a
 * string whose parse fails. It also masks the password before parameter logging and rejects a
 * terminated user once the inherited validation passes. Update reuses all of this by extending
 * Create and adds the {user} path parameter, while Delete carries only that path parameter.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.enumeration.UserStatus;
import com.belvivik.util.JsonUtil;
import com.belvivik.validator.Validator;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.RequestType.ServiceRequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServiceParam.Required;
import com.belvivik.ws.annotation.ServiceParams;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.UserCriteria;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.ServiceRequest;

import java.util.Map;

@Version(supported = 0.2, value = 0.5)
@Authentication(required = true)
@ServiceName("UserService")
@ServicePath("/u")
public class UserServiceRequest extends ServiceRequest
{
	/**
	 * One Validator instance shared by all requests of this class and its nested subclasses.
	 */
	protected static Validator validator = new Validator();
	
	// Get the users from search (read)
	@RequestType(ServiceRequestType.READ)
	@Version(supported = 0.5, value = 0.5)
	@Authentication(params = {"criteria"})
	public static class Query extends UserServiceRequest 
	{
		// Starts null, so getCriteria returns null until a setter runs.
		private UserCriteria criteria;
		private String criteriaString = null;
		
		public UserCriteria getCriteria() { return criteria; }
		public void setCriteria(UserCriteria value)
		{
			criteria = value;
			criteriaString = JsonUtil.toJsonString(criteria);
		}
		
		@ServiceParam(required = Required.ALWAYS, validationError = 1005, name = "criteria", allowEmpty = false)
		public String getCriteriaString() { return criteriaString; }
		public void setCriteria(String value)
		{
			// The raw text is stored before parsing, so criteriaString holds the caller's exact
			// JSON whatever the parse returns.
			criteriaString = value;
			criteria = JsonUtil.forJsonString(value, UserCriteria.class);
		}
	}

	// New user (create)
	@RequestType(ServiceRequestType.CREATE)
	@Authentication(params = {"info", "profile"})
	public static class Create extends UserServiceRequest
	{
		protected UserInfo info = null;
		protected String infoString = null;
		protected UserProfileInfo profile = null;
		protected String profileString = null;
		
		public UserInfo getInfo() { return info; }
		public void setInfo(UserInfo paramInfo)
		{
			info = paramInfo;
			infoString = JsonUtil.toJsonString(paramInfo);
		}
		
		public void setInfo(String json)
		{
			infoString = json;
			info = JsonUtil.forJsonString(json, UserInfo.class);
			// A non-null string that yields no object counts as a failed parse: the warning is
			// logged and infoString is cleared, so getInfoString reports null instead of the
			// unparsable text; a null argument just leaves both fields null.
			if (json != null && info == null)
			{
				logger.warn("UserInfo deserializtion failed.");
				infoString = null;
			}
		}
		
		@ServiceParam(allowEmpty = false, validationError = 3006, required = Required.ALWAYS, applyValidator = true, name = "info")
		public String getInfoString() { return infoString; }
		
		public UserProfileInfo getProfile() { return profile; }
		public void setProfile(UserProfileInfo paramInfo)
		{
			profile = paramInfo;
			profileString = JsonUtil.toJsonString(paramInfo);
		}
		
		public void setProfile(String json)
		{
			profileString = json;
			profile = JsonUtil.forJsonString(json, UserProfileInfo.class);
			// Same failure handling as setInfo, except that the warning includes the offending
			// JSON.
			if (json != null && profile == null) 
			{
				logger.warn("Profile deserializtion failed. offending string: {}", json);
				profileString = null;
			}
		}
		
		@ServiceParam(allowEmpty = false, validationError = 3006, required = Required.ALWAYS, applyValidator = true, name = "profile")
		public String getProfileString() { return profileString; }
		
		@Override
		protected void logParameters(Map<String, Object> parameters)
		{
			// Do not log password info
			if (parameters != null)
			{
				String value = null;
				if (parameters.containsKey("info"))
				{
					// Clone, strip password and pass to super
					value = parameters.get("info").toString();
					// Parsing gives a separate object, so setting its password to the placeholder
					// leaves the original string untouched; if the parse yields null, the entry is
					// passed on as received.
					UserInfo clone = JsonUtil.forJsonString(value, UserInfo.class);
					if (clone != null)
					{
						clone.setPassword("** Password stripped **");
						parameters.put("info", JsonUtil.toJsonString(clone, true));
					}
				}
				
				// The map belongs to the caller, so after logging the original info string is put
				// back; value is non-null only when the info key was present, which marks whether
				// a restore is needed.
				super.logParameters(parameters);
				
				// Return password to original
				if (value != null) parameters.put("info", value);
			}
		}

		@Override
		public int validate()
		{
			int stat = super.validate();
			
			// Only a successful base validation (0) leads to the status check, and any nonzero
			// result from super is returned unchanged; e.g. if super returns 0 and info has status
			// TERMINATED, the result is 4002.
			if (stat == 0)
			{
				// Make sure not terminated
				if (info != null && info.hasStatus(UserStatus.TERMINATED)) stat = 4002;
				else stat = 0;
			}
			
			return stat;
		}
	}
	
	// Update a user's info (update)
	@RequestType(ServiceRequestType.UPDATE)
	@ServicePath("/{user}")
	@ServiceParams({@ServiceParam(validationError = 3006, applyValidator = true, name = "info", allowEmpty = false),
	                @ServiceParam(validationError = 3006, applyValidator = true, name = "profile", allowEmpty = false)})
	@Authentication(params = {"user"})
	public static class Update extends UserServiceRequest.Create
	{
		// Path value naming the user to update; body parsing, password masking and validate all
		// come from Create, while the class-level declarations repeat info and profile without
		// required = ALWAYS.
		protected String user;
		
		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 2006)
		public String getUser() { return user; }
		public void setUser(String value) { user = value; }
	}
	
	// Delete a user
	@RequestType(ServiceRequestType.DELETE)
	@ServicePath("/{user}")
	@Authentication(params = {"user"})
	public static class Delete extends UserServiceRequest
	{
		// Path value naming the user to delete; unlike Update, Delete inherits none of Create's
		// body handling.
		protected String user;
		
		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 2006)
		public String getUser() { return user; }
		public void setUser(String value) { user = value; }
	}
}
