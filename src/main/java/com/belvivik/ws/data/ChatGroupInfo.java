package com.belvivik.ws.data;

/**
 * A chat group, as listed by the chat group service.
 */
public class ChatGroupInfo extends EntityInfo {
}
