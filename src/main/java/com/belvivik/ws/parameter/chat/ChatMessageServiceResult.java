/*
 * Result types for the message service: Send returns a list of integer statuses, and Query returns
 * message info with a total.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.ws.data.ChatMessageInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class ChatMessageServiceResult extends ServiceResult
{
	public static class UpdateStatus extends ChatMessageServiceResult
	{

	}

	public static class Send extends ChatMessageServiceResult
	{
		public List<Integer> statuses;
	}

	public static class Query extends ChatMessageServiceResult
	{
		public List<ChatMessageInfo> info;
		public Long total;
	}
}
