package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * DataObject is the base class for all objects in the library. The primary
 * reason for the DataObject is to provide serialization support.
 * 
 * <p>
 * A DataObject object is backed up with a byte array {@link #data} in addition
 * to the other members variables defined in this class.
 * 
 */
public class DataObject implements Cloneable {
  /**
   * Subclasses overwrite this default type in their constructors.
   */
  protected DataObjectType type = DataObjectType.DATA;
  protected String id = null;

  /*
   * The data backed up the objects in this class
   */
  protected byte[] data = null;

  /**
   * Creates a default DataObject object.
   */
  public DataObject() {
  }

  /**
   * Creates a DataObject object with its type and ID.
   * 
   * @param type
   * @param id
   */
  public DataObject(DataObjectType type, String id) {
    this.type = type;
    this.id = id;
  }

  /**
   * Returns an input stream over the Json encoding of this object.
   */
  @JsonIgnore
  public InputStream getEncodedStream() throws IOException {
    // This encodes the whole object as JSON, unlike getDataStream, which streams only the raw data
    // bytes.
    byte[] json = JsonUtil.toJson(this);
    return new ByteArrayInputStream(json);
  }

  /**
   * Returns an input stream that can be both accessed as a byte array and a
   * stream to be used for I/O. The returned stream is backed up an byte array
   * ({@link #data}).
   */
  @JsonIgnore
  public InputStream getDataStream() throws IOException {
    // Requires data to be set; a null array makes the stream constructor throw.
    return new ByteArrayInputStream(getData());
  }

  /**
   * Encodes the {@code data} object and writes it to the output stream.
   * 
   * @param out
   *          the output stream
   * @param data
   *          the data to be encoded
   * @return true if the encode succeeds
   */
  public static boolean encode(OutputStream out, DataObject data) {
    return JsonUtil.encode(out, data);
  }

  /**
   * Decodes an object of the given class from the input stream.
   * 
   * @param in
   *          the input stream
   * @param clazz
   *          the class of the decoded object
   * @return the decoded object
   */
  public static <T extends DataObject> T
  decode(InputStream in, Class<T> clazz) {
    return JsonUtil.decode(in, clazz);
  }

  /**
   * Decodes an object of the given type from the input stream.
   * 
   * @param in
   *          the input stream
   * @param reference
   *          the type of the decoded object
   * @return the decoded object
   */
  public static <T extends DataObject> T
  decode(InputStream in, TypeReference<T> reference) {
    return JsonUtil.decode(in, reference);
  }

  /**
   * Creates and returns a copy of this object. The backing byte array
   * {@linkplain #data} is copied as well.
   * 
   * @return a copy of this object.
   * @see Cloneable
   */
  @Override
  public DataObject clone() {
    DataObject obj = null;
    try {
      // super.clone() copies fields shallowly. Only data gets its own array, so writing to the
      // clone's bytes leaves the original untouched. Other reference fields stay shared.
      obj = (DataObject) super.clone();
      if (this.data != null)
        obj.setData(this.data.clone());
    } catch (CloneNotSupportedException e) {
      // do nothing here.
    }
    // The class implements Cloneable, so super.clone() does not throw and obj is non-null here.
    return obj;
  }

  public DataObjectType getType() {
    return type;
  }

  public void setType(DataObjectType type) {
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Sets the backup byte array for this object.
   * 
   * @param data
   */
  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Returns the size of this object. By default, it returns how many bytes the
   * backup array of this object is holding.
   * 
   * @return
   */
  @JsonIgnore
  public int size() {
    // A null data array counts as size 0.
    return data == null ? 0 : data.length;
  }

  /**
   * Returns the backup byte array of this object.
   * 
   * @return
   */
  public byte[] getData() {
    return this.data;
  }

  /**
   * Returns a JSON string for a given DataObject.
   * 
   * @param obj
   *          a DataObject object
   * @return a corresponding JSON string
   */
  public static String toJsonString(DataObject obj) {
    return obj == null ? null : JsonUtil.toJsonString(obj);
  }

  public static <T extends DataObject> T fromJsonString(
      String json,
      Class<T> clazz) {
    return JsonUtil.forJsonString(json, clazz);
  }

  public static <T extends DataObject> T fromJsonString(
      String json,
      TypeReference<T> reference) {
    return JsonUtil.forJsonString(json, reference);
  }

  /*
   * Helper method to convert Date time.
   */
  public static Date convertDate(Date date) {
    // Times at or before the epoch count as unset: new Date(0) and new Date(-5) both give null.
    return (date == null ? null
        : ((date.getTime() <= 0) ? null : date));
  }
}
