package com.belvivik.data;

import android.text.TextUtils;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Bundle can be used to store all types of objects. Internally, it maintains
 * a hashmap. For detailed comments about all the methods in the class, please
 * refer to the method documentation in {@link Map}.
 * 
 * <p>
 * A Bundle is for storing all types of data that are too assorted and not fit
 * to be stored and transmitted by its member variables.
 */
public class CBundle {
  // Maintains mapping between keys and object values
  private final Map<String, Object> entries = new HashMap<>();

  /**
   * Returns how many entries in the Bundle.
   * 
   * @return
   */
  @JsonIgnore
  public int size() {
    return entries.size();
  }

  /**
   * Clears this Bundle.
   */
  @JsonIgnore
  public void clear() {
    entries.clear();
  }

  /**
   * Sets the key and value of the entry. A null value removes the entry.
   * 
   * @param key
   * @param value
   */
  public void set(String key, Object value) {
    // Null or empty keys are ignored, so nothing is ever stored under such a key.
    if (key == null || key.isEmpty())
      return;

    // Writes lock on the map itself, the same monitor getObject, setEntries, getEntries and copyTo
    // use.
    synchronized (entries) {
      // A null value deletes the entry, so a stored value is never null and a null from getObject
      // means the key is absent.
      if (value == null)
        entries.remove(key);
      else
        entries.put(key, value);
    }
  }

  /**
   * Returns whether the specified key exists in the Bundle.
   * 
   * @param key
   * @return
   */
  public boolean existsKey(String key) {
    if (key == null || key.isEmpty())
      return false;

    return entries.containsKey(key);
  }

  /**
   * Returns the object value for the key. Return null if the key does not exist
   * in this Bundle.
   * 
   * @param key
   * @return
   */
  @JsonIgnore
  public Object getObject(String key) {
    if (TextUtils.isEmpty(key))
      return null;
    synchronized (entries) {
      return entries.get(key);
    }
  }

  /**
   * Returns the value for the key with the type of the specified class. If the
   * object should be cast to a class other its reference, just use Java native
   * casting.
   * 
   * <p>
   * This method can be used to cast an object from a non-typed Bundle to the
   * type indicated by the type parameter.
   * 
   * @param key
   * @param type
   * @return
   */
  public <T> T get(String key, Class<T> type) {
    // do checkings
    if (key == null || key.isEmpty() || type == null) {
      return null;
    }

    Object o = getObject(key);
    if (o == null) {
      return null;
    }

    // cast the object
    try {
      // A value that already has the requested type, or a subtype of it, is returned unchanged
      // before any string conversion is tried.
      if (type.isAssignableFrom(o.getClass())) {
        return type.cast(o);
      }
      else if (type.isEnum()) {
        // Enums are resolved from the string form of the stored value.
        return (T) StringUtil.getEnum(type,
            StringUtil.getString((Object) o));
      }
      else if (Boolean.class.isAssignableFrom(type)) {
        return type.cast(StringUtil.getBoolean(StringUtil.getString((Object) o)));
      }
      else if (Integer.class.isAssignableFrom(type)) {
        return type.cast(StringUtil.getInteger(StringUtil.getString((Object) o)));
      }
      else if (Long.class.isAssignableFrom(type)) {
        return type.cast(StringUtil.getLong(StringUtil.getString((Object) o)));
      }
      else if (Date.class.isAssignableFrom(type)) {
        // A Date is read as epoch milliseconds in text form, e.g. "1000" gives one second after
        // the epoch. Non-numeric text throws NumberFormatException, which is caught below and
        // yields null. A stored Date is already returned by the first branch.
        Long t = Long.parseLong(StringUtil.getString((Object) o));
        return type.cast(new Date(t));
      }
      else if (String.class.isAssignableFrom(type)) {
        return type.cast(StringUtil.getString(o));
      }
      else {
        // Any other type is cast directly. A mismatch throws ClassCastException, which is caught
        // below.
        return type.cast(o);
      }
    }
    catch (Exception e) {
      // Conversion failures are printed and never thrown, so callers only ever see null.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Gets a "String" value for the key.
   * 
   * <p>
   * If the original value is not "String" class, then convert it with
   * StringUtil.getString() method.
   * 
   * @param key
   * @return
   */
  @JsonIgnore
  public String getString(String key) {
    return get(key, String.class);
  }

  /**
   * Gets a "Date" for the key.
   * 
   * @param key
   * @return
   */
  @JsonIgnore
  public Date getDate(String key) {
    return get(key, Date.class);
  }

  /**
   * Gets a "int" value for the key. If the object cannot be converted to an
   * int, return the defaultVal.
   * 
   * @param key
   * @param defaultVal
   * @return
   */
  @JsonIgnore
  public int getInt(String key, int defaultVal) {
    Integer v = get(key, Integer.class);
    // A missing key and a null conversion result both give defaultVal.
    return v != null ? v : defaultVal;
  }

  /**
   * Gets a "long" value for the key. If the object cannot be converted to an
   * long, return the defaultVal.
   * 
   * @param key
   * @param defaultVal
   * @return
   */
  public long getLong(String key, long defaultVal) {
    Long v = get(key, Long.class);
    return v != null ? v : defaultVal;
  }

  /**
   * Gets a "boolean" value for the key. If the object cannot be converted to a
   * boolean, return the defaultVal.
   * 
   * @param key
   * @param defaultVal
   * @return
   */
  public boolean getBoolean(String key, boolean defaultVal) {
    Boolean v = get(key, Boolean.class);
    return v != null ? v : defaultVal;
  }

  /**
   * Returns the value of the key parsed from its Json string.
   * 
   * @param key
   * @param t
   * @return
   */
  public <T> T getJson(String key, TypeReference<T> t) {
    if (StringUtil.isNullOrEmpty(key) || t == null)
      return null;

    // The entry is expected to hold JSON text, as written by setJson. A non-String value is first
    // turned into a string by get().
    String s = getString(key);
    return JsonUtil.forJsonString(s, t);
  }

  /**
   * Returns the value of the key parsed from its Json string.
   * 
   * @param key
   * @param t
   * @return
   */
  public <T> T getJson(String key, Class<T> t) {
    if (StringUtil.isNullOrEmpty(key) || t == null)
      return null;

    String s = getString(key);
    return JsonUtil.forJsonString(s, t);
  }

  /**
   * Stores the value for the key as a Json string.
   * 
   * @param key
   * @param value
   */
  public void setJson(String key, Object value) {
    if (StringUtil.isNullOrEmpty(key) || value == null)
      return;

    set(key, JsonUtil.toJsonString(value));
  }

  /**
   * Gets a List for the key. The entry value should be a list of
   * list/array/set/map.
   * 
   * <p>
   * The value is converted through its Json form.
   * 
   * @param key
   * @return
   */
  public <T> List<T> getList(String key) {
    Object obj = getObject(key);
    if (obj == null)
      return null;

    try {
      // The value is converted to JSON and parsed back, so an array, set or list all come back as
      // a List. T is erased here, so elements come back as Jackson's generic types (maps, lists,
      // strings, numbers), not as T.
      byte[] v = JsonUtil.toJson(obj);
      return JsonUtil.forJsonString(v, new TypeReference<List<T>>() {
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Gets a "Set" for the key. The entry value should be a list of
   * list/array/set/map.
   * 
   * <p>
   * The value is converted through its Json form.
   * 
   * @param key
   * @return
   */
  public <T> Set<T> getSet(String key) {
    Object obj = getObject(key);
    if (obj == null)
      return null;

    try {
      byte[] v = JsonUtil.toJson(obj);
      return JsonUtil.forJsonString(v, new TypeReference<Set<T>>() {
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Gets a "Map" for the key. The entry value should be a list of
   * list/array/set/map.
   * 
   * <p>
   * The value is converted through its Json form.
   * 
   * @param key
   * @return
   */
  public <K, V> Map<K, V> getMap(String key) {
    Object obj = getObject(key);
    if (obj == null)
      return null;

    try {
      byte[] v = JsonUtil.toJson(obj);
      return JsonUtil.forJsonString(v,
          new TypeReference<Map<K, V>>() {
          });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Loads multiple entries in the json string format into this object.
   * 
   * @param entries
   */
  public void setEntries(String entries) {
    // On a parse result of null, the current entries are kept.
    Map<String, Object> e = JsonUtil.forJsonString(entries,
        new TypeReference<Map<String, Object>>() {
    });

    if (e == null)
      return;

    // Clearing and loading under one lock keeps a reader from seeing a half-loaded map.
    synchronized (this.entries) {
      this.entries.clear();
      this.entries.putAll(e);
    }
  }

  /**
   * Gets multiple entries in the json string format.
   * 
   * @return
   */
  public String getEntries() {
    synchronized (entries) {
      // Serialising under the lock keeps set() from changing the map during iteration.
      return JsonUtil.toJsonString(entries);
    }
  }

  /**
   * Copies multiple entries to the specified Bundle. Note! this is a shallow
   * copy. The Object references of the original Bundle are copied to the
   * specified Bundle.
   * 
   * @param b
   */
  public void copyTo(CBundle b) {
    if (b == null)
      return;

    synchronized (entries) {
      // The target is cleared first, so it ends up with exactly this bundle's entries rather than
      // a merge.
      b.clear();
      for (Map.Entry<String, Object> entry : entries.entrySet()) {
        b.set(entry.getKey(), entry.getValue());
      }
    }
  }
}
