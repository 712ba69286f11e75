package com.belvivik.ws.data;

/**
 * A chat key, as returned by the chat key service. The id is the file id.
 */
public class ChatKeyInfo extends EntityInfo {
}
