/*
 * Declares the single read operation of the chat key service at /chat/key, whose parameters are an
 * id and a group id.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("ChatKeyService")
@ServicePath("/chat/key")
@Version(value = 0.9, supported = 0.9)
public class ChatKeyServiceRequest extends ServiceRequest
{
	@Authentication(params = { "id", "groupId" })
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class GetKey extends ChatKeyServiceRequest
	{
		private String id;
		private String groupId;

		// Unlike the other chat requests, both parameters use ServiceParam with no attributes, so
		// the annotation's defaults apply to id and groupId.
		@ServiceParam
		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		@ServiceParam
		public String getGroupId()
		{
			return groupId;
		}

		public void setGroupId(String groupId)
		{
			this.groupId = groupId;
		}
	}
}
