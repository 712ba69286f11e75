package com.belvivik.ws.data;

/**
 * The PIN entry of a CMP user, as listed or updated by the CMP PIN service. The PIN itself is
 * not part of it.
 */
public class CmpUserPinInfo extends EntityInfo {
}
