package com.belvivik.chat;

/**
 * One message of a chat send request (ChatMessageServiceRequest.Send), which carries a list of
 * them as JSON. The app reads none of their properties, so none are bound here.
 */
public class ChatMessage {
}
