/*
 * Keeps string key/value pairs in a HashMap. The add overloads turn long, int and boolean values
 * into strings, and the typed getters parse them back. Merging another Metadata goes through
 * add(String, String), so its checks also apply to merged entries. The JSON form leaves out the
 * inherited id and data and carries the map through getEntries/setEntries.
 */
package com.belvivik.data;

import android.text.TextUtils;

import com.belvivik.enumeration.DataObjectType;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
@JsonIgnoreProperties( { "id", "data" } )
public class Metadata extends DataObject {

    protected Map<String, String> entries = new HashMap<String, String>();

    public Metadata() {
        type = DataObjectType.META_DATA;
    }
    public Metadata(String id) {
        super(DataObjectType.META_DATA, id);
    }
    // Only the pair itself is checked, so a null or empty key or value inside it is stored as
    // given, unlike add(String, String).
    @JsonIgnore
    public void add(Pair p) {
        if (p == null) throw new IllegalArgumentException("Cannot add null pairs.");
          entries.put(p.getKey(), p.getValue());
    }
    @JsonIgnore
    public void add(String key, String value) {
        if (StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(value))
            throw new IllegalArgumentException("Cannot add null entries.");
        entries.put(key, value);
    }
    @JsonIgnore
    public void add(String key, long value) {
        if (StringUtil.isNullOrEmpty(key)) throw new IllegalArgumentException("Cannot add null entries.");
        entries.put(key, Long.toString(value));
    }
    @JsonIgnore
    public void add(String key, int value) {
        if (StringUtil.isNullOrEmpty(key)) throw new IllegalArgumentException("Cannot add null entries.");
        entries.put(key, Integer.toString(value));
    }
    @JsonIgnore
    public void add(String key, boolean value) {
        if (StringUtil.isNullOrEmpty(key)) throw new IllegalArgumentException("Cannot add null entries.");
        entries.put(key, Boolean.toString(value));
    }
    // Keys already present are kept unless overwrite_existing is true; for example, this holding
    // a=1 merged with a=2,b=3 and false gives a=1,b=3. An empty value in md makes add throw
    // partway through, leaving the keys merged before it in place.
    @JsonIgnore
    public void add(Metadata md, boolean overwrite_existing) {
        if (md != null) {
            for (String key : md.keys()) {
                if (!overwrite_existing && contains(key)) continue;
                add(key, md.get(key));
            }
        }
    }
    @JsonIgnore
    public Set<String> keys() {
        return entries.keySet();
    }
    @JsonIgnore
    public Collection<String> values() {
        return entries.values();
    }
    @JsonIgnore
    public String get(String key) {
        return entries.get(key);
    }
    @JsonIgnore
    public int getInt(String key) {
        // A missing or empty value yields 0, as in getLong; other non-numeric text such as "abc"
        // makes the parse throw NumberFormatException.
        String value = entries.get(key);
        return (StringUtil.isNullOrEmpty(value))? 0 : Integer.parseInt(value);
    }
    @JsonIgnore
    public long getLong(String key) {
        String value = entries.get(key);
        return (StringUtil.isNullOrEmpty(value))? 0 : Long.parseLong(value);
    }
    @JsonIgnore
    public boolean getBoolean(String key) {
        // A missing or empty value gives false; otherwise only "true", in any letter case, gives
        // true.
        String value = entries.get(key);
        return (StringUtil.isNullOrEmpty(value))? false : Boolean.parseBoolean(value);
    }
    @JsonIgnore
    public boolean contains(String key) {
        // Null or empty keys report false without touching the map.
        return ((key != null) && (!TextUtils.isEmpty(key)))? entries.containsKey(key) : false;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("Metadata (" + entries.size() + "):\n");
        // Line order follows HashMap iteration and is unspecified.
        for (String key : entries.keySet()) {
            String value = entries.get(key);
            s.append("\t" + key + " = " + value + "\n");
        }
        return s.toString();
    }

    @Override
    public int size() {
        return entries.size();
    }
    // Returns the live map, so changes made through it bypass the add checks.
    public Map<String, String> getEntries() {
        return entries;
    }
    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }
}
