/*
 * A two-string DataObject whose constructors set its type to PAIR and whose equality looks only at
 * key and value.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A key and a value, e.g. a document format as type and extension. Two pairs are equal when key
 * and value are, so a set holds each format once.
 */
@SuppressWarnings("serial")
@JsonIgnoreProperties( { "id", "data" } )
public class Pair extends DataObject {

    protected String key;
    protected String value;

    public Pair() {
        type = DataObjectType.PAIR;
    }
    public Pair(String key, String value) {
        // this() sets the PAIR type before key and value are stored.
        this();
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair p = (Pair) o;
        // Null-safe: two null keys match, a null and a non-null key do not; other DataObject state
        // is not compared.
        return (key == null ? p.key == null : key.equals(p.key))
                && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        // Consistent with equals; e.g. a null key and a null value hash to 0.
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }
}
