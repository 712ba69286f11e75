/*
 * Result types for the chat user service; only Query carries data, a list of group user info
 * entries and a total.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.ws.data.ChatGroupUserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class ChatUserServiceResult extends ServiceResult
{
	public static class Leave extends ChatUserServiceResult
	{
	}

	public static class Join extends ChatUserServiceResult
	{
	}

	public static class Query extends ChatUserServiceResult
	{
		public List<ChatGroupUserInfo> info;
		public Long total;
	}
}
