/*
 * Two certificate kinds; toString returns the name but carries no Jackson annotation.
 */
package com.belvivik.enumeration;

public enum CompanyCertificateType {
    DOCUMENT,
    ROOT;

    @Override
    public String toString() {
        return name();
    }
}
