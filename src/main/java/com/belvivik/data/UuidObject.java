/*
 * A contract for objects whose UUID string can be read and replaced.
 */
package com.belvivik.data;

public interface UuidObject {
    String getUuid();
    void setUuid(String uuid);
}
