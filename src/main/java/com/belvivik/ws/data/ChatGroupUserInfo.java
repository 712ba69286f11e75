package com.belvivik.ws.data;

/**
 * A member of a chat group, as listed by the chat user service.
 */
public class ChatGroupUserInfo extends EntityInfo {
}
