/*
 * Result of the key read: the matching key info entries, in a public list field.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.ws.data.ChatKeyInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class ChatKeyServiceResult extends ServiceResult
{
	public static class GetKey extends ChatKeyServiceResult
	{
		public List<ChatKeyInfo> info;
	}
}
