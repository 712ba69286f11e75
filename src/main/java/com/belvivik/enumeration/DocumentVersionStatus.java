/*
 * Version states NORMAL and LOCKED; toString returns the name, with no Jackson annotation.
 */
package com.belvivik.enumeration;

public enum DocumentVersionStatus {
    NORMAL,
    LOCKED;

    @Override
    public String toString() {
        return name();
    }
}
