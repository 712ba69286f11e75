/*
 * A DataObject tagged FINGERPRINT whose equality is decided by the contents of its inherited data
 * bytes.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;

@SuppressWarnings("serial")
public class Fingerprint extends DataObject {

    public Fingerprint() {
        type = DataObjectType.FINGERPRINT;
    }
    public Fingerprint(String id) {
        super(DataObjectType.FINGERPRINT, id);
    }

    @Override
    public boolean equals(Object o) {
        boolean        z = false;
        // An object of any other class, subclasses included, is never equal. Two null data arrays
        // are equal, while a null against a non-null array, or arrays of differing length, are
        // unequal.
        if ((o != null) && (o.getClass() == getClass())) {
            Fingerprint fp = (Fingerprint) o;
            byte[]      b = fp.getData();
            if ((b == null) && (data == null)) return true;
            if ((b == null) || (data == null)) return false;
            if (b.length != data.length) return false;
            for (int i = 0; i < b.length; i++)
                if (b[i] != data[i]) return false;
            return true;
        }
        return z;
    }
}
