/*
 * Result types for the chat group service, one nested class per request operation; Remove and
 * Update add no fields to ServiceResult.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.ws.data.ChatGroupInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class ChatGroupServiceResult extends ServiceResult
{
	public static class Remove extends ChatGroupServiceResult
	{
	}

	public static class Update extends ChatGroupServiceResult
	{
	}

	public static class Create extends ChatGroupServiceResult
	{
		public String id;
	}

	public static class Query extends ChatGroupServiceResult
	{
		public List<ChatGroupInfo> info;
		public Long total;
	}
}
