/*
 * Lists the key kinds a CryptoKey can hold; JSON writes each as its constant name.
 */
package com.belvivik.security;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CryptoKeyType {
    PUBLIC, 
    SECRET, 
    SYMMETRIC, 
    HASH,
    DH_PUBLIC,
    DH_PRIVATE,
    DUMMY;
    
    @JsonValue
    public String toString() {
        return name();
    }
}
