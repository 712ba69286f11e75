/*
 * A typed ObjectList of Fingerprint objects tagged FINGERPRINT_LIST, whose toString renders it
 * through the inherited toJsonString.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;

@SuppressWarnings("serial")
public class FingerprintList extends ObjectList<Fingerprint> {

    public FingerprintList() {
        type = DataObjectType.FINGERPRINT_LIST;
    }
    public FingerprintList(String id) {
        this.id = id;
        type = DataObjectType.FINGERPRINT_LIST;
    }
    public String toString() {
        return toJsonString(this);
    }
}
