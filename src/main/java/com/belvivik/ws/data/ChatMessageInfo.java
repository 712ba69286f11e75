package com.belvivik.ws.data;

/**
 * A chat message, as listed by the chat message service.
 */
public class ChatMessageInfo extends EntityInfo {
}
