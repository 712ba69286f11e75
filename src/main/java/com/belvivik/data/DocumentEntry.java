package com.belvivik.data;

import android.text.TextUtils;

import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Describes a document at a path: its metadata, the formats available for
 * each version, and the details of each version.
 * 
 * <p>
 * If a version has more than one format, they are returned together. Caller
 * can then decide which one to load.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentEntry extends DataObject {
  /**
   * Description about this entry.
   */
  protected String description;

  /**
   * The name of the user who owns this document.
   */
  protected String owner = null;

  /**
   * The path portion to an item in the search result.
   */
  protected String path = null;

  /**
   * The metadata associated with the document specified by the path.
   */
  protected Metadata md;

  /**
   * Creation time
   */
  protected Date created = null;

  /**
   * Last modification time
   */
  protected Date lastModified = null;

  /**
   * Versions of the document associated with this entry.
   */
  protected Map<Integer, Set<Pair>> versions;

  /**
   * Detailed information about the versions of the document associated with
   * this entry.
   */
  protected Map<Integer, Set<DocumentVersionEntry>> details;

  /**
   * Creates a default DocumentEntry.
   */
  public DocumentEntry() {
    // Metadata and both maps start non-null, which toString and the lookups rely on.
    super(DataObjectType.DOCUMENT_ENTRY, null);
    this.md = new Metadata();
    this.versions = new HashMap<Integer, Set<Pair>>();
    this.details = new HashMap<Integer, Set<DocumentVersionEntry>>();
  }

  /**
   * Creates a DocumentEntry with its ID.
   * 
   * @param id
   */
  public DocumentEntry(String id) {
    super(DataObjectType.DOCUMENT_ENTRY, id);
    this.md = new Metadata();
    this.versions = new HashMap<Integer, Set<Pair>>();
    this.details = new HashMap<Integer, Set<DocumentVersionEntry>>();
  }

  /*
   * Helper method to convert timestamp string
   */
  protected Date getTimestamp(String ts) {
    // The timestamp must be numeric text, or NumberFormatException reaches the caller. For example
    // "1500" gives 1.5 seconds after the epoch, while "0" or a negative value gives null.
    if (ts == null || TextUtils.isEmpty(ts))
      return null;
    long lts = Long.parseLong(ts);
    return lts > 0 ? new Date(lts) : null;
  }

  /**
   * Returns how many versions this Document has.
   * 
   * @return
   */
  @Override
  public int size() {
    // Counts versions with formats, not entries in details.
    return versions.size();
  }

  /**
   * Returns a string version of this entry.
   * 
   * @return the String object
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("DocumentInfo: ").append(this.path).append("\n");
    s.append(this.md.toString());

    if (versions.size() == 0) {
      s.append("No versions.\n");
      return s.toString();
    }
    s.append("Versions (").append(versions.size()).append("):\n");
    // Versions are sorted ascending because HashMap order is undefined; this keeps the output
    // stable.
    Vector<Integer> v = new Vector<Integer>(versions.size());
    for (Integer ver : this.versions.keySet())
      v.add(ver);
    Collections.sort(v);

    int i;
    for (i = 0; i < v.size(); i++) {
      Integer ver = v.get(i);
      s.append("\t").append(ver).append(": ");
      Set<Pair> formats = versions.get(ver);
      for (Pair p : formats)
        s.append(p.getKey()).append(".").append(p.getValue()).append(" ");
      s.append("\n");
    }

    s.append("Version Details:\n");
    for (i = 0; i < v.size(); i++) {
      Integer ver = v.get(i);
      Set<DocumentVersionEntry> items = details.get(ver);
      s.append("\t").append(ver).append(": ");
      // A version with formats but no details prints "[ERROR]" instead of failing.
      if (items == null) {
        s.append("[ERROR]\n");
        continue;
      }

      s.append("\n");
      Iterator<DocumentVersionEntry> itr = items.iterator();
      while (itr.hasNext()) {
        DocumentVersionEntry item = itr.next();
        s.append("\tID=").append(item.getId()).append(": ");
        s.append(item.getDocumentType().toString()).append(".").append(
            item.getExtension()).append(" (size=").append(item.getSize()).append("): ");
        s.append(item.getDescription());
        s.append(" [").append(item.getCreated()).append("], [").append(
            item.getLastModified()).append("], [").append(item.getUploaded()).append("]\n");
      }
    }
    return s.toString();
  }

  /**
   * Returns the version numbers associated with this entry. If there is no
   * versions found, an empty set is returned.
   * 
   * @return the integer set of versions.
   */
  @JsonIgnore
  public Set<Integer> getVersionNumbers() {
    // This is the map's live key set, and it is empty when there are no versions.
    return this.versions.keySet();
  }

  /**
   * Returns the formats, a set of type/extension pairs for a version. If the
   * specified version is not found, a null is returned.
   * 
   * @param ver
   *          a version number.
   * @return a list of format associated with the specified version. Null if the
   *         version is not found.
   */
  public Set<Pair> getFormats(Integer ver) {
    return this.versions.get(ver);
  }

  /**
   * Returns all the types available for a version. Null is returned if the
   * specified version is not found.
   * 
   * @param ver
   * @return the Set of types.
   */
  public Set<String> getTypes(Integer ver) {
    if (!this.versions.containsKey(ver))
      return null;

    // Each Pair holds the type as key and the extension as value.
    Set<Pair> formats = versions.get(ver);
    Set<String> types = new HashSet<String>();
    Iterator<Pair> itr = formats.iterator();
    while (itr.hasNext()) {
      Pair p = itr.next();
      types.add(p.getKey());
    }
    return types;
  }

  /**
   * Returns all the extensions available for a version and type. Null is
   * returned if the specified version is not found.
   * 
   * @param ver
   * @param type
   * @return the Set of extensions.
   */
  public Set<String> getExtensions(Integer ver, String type) {
    if (!this.versions.containsKey(ver))
      return null;

    Set<Pair> formats = versions.get(ver);
    Set<String> exts = new HashSet<String>();
    Iterator<Pair> itr = formats.iterator();
    while (itr.hasNext()) {
      Pair p = itr.next();
      if (p.getKey().equals(type))
        exts.add(p.getValue());
    }
    return exts;
  }

  /**
   * Returns whether the specified version is found in this entry.
   * 
   * @param ver
   * @return
   */
  public boolean hasVersion(Integer ver) {
    return this.versions.containsKey(ver);
  }

  /**
   * Returns whether the specified type is found for the version.
   * 
   * @param ver
   * @param type
   * @return
   */
  public boolean hasType(Integer ver, String type) {
    if (!this.versions.containsKey(ver))
      return false;

    Set<Pair> formats = versions.get(ver);
    Iterator<Pair> itr = formats.iterator();
    while (itr.hasNext()) {
      Pair p = itr.next();
      if (p.getKey().equals(type))
        return true;
    }
    return false;
  }

  /**
   * Returns whether the specified format is found in this entry.
   * 
   * @param ver
   * @param type
   * @param ext
   * @return
   */
  public boolean hasFormat(Integer ver, String type, String ext) {
    if (!this.versions.containsKey(ver))
      return false;

    Set<Pair> formats = versions.get(ver);
    Iterator<Pair> itr = formats.iterator();
    while (itr.hasNext()) {
      Pair p = itr.next();
      if (p.getKey().equals(type) && p.getValue().equals(ext))
        return true;
    }
    return false;
  }

  /**
   * Add a version and its corresponding type to the entry.
   * 
   * @param ver
   *          the version identifier
   * @param type
   *          a type name for the document.
   * @param ext
   *          the extension for the document.
   * 
   * @return returns true if the format is added to the document
   */
  public boolean addVersionFormat(Integer ver, String type, String ext) {
    Set<Pair> format = null;
    if (versions.containsKey(ver))
      format = versions.get(ver);
    else {
      format = new HashSet<Pair>();
      this.versions.put(ver, format);
    }      
    // Only true when the map holds a null for this version, e.g. after setVersions.
    if (format == null)
      return false;
    // Returns true even when the same format was already present.
    format.add(new Pair(type, ext));
    return true;
  }

  /**
   * Add the detailed information about the document version of this entry.
   * 
   * @param item
   *          the detailed information about a version.
   */
  public boolean addDetails(DocumentVersionEntry item) {
    // Details are grouped by the item's own version. The item must be non-null.
    Integer ver = new Integer(item.getVersion());
    Set<DocumentVersionEntry> dd = null;
    if (this.details.containsKey(ver))
      dd = this.details.get(ver);
    else {
      dd = new HashSet<DocumentVersionEntry>();
      this.details.put(ver, dd);
    }
    dd.add(item);
    return true;
  }

  /**
   * Returns all details for the specified version.
   * 
   * @param ver
   *          the version number
   * @return
   */
  public Set<DocumentVersionEntry> getVersionDetails(Integer ver) {
    // Gives null for a null or unknown version.
    return ver == null || !this.details.containsKey(ver)
        ? null : this.details.get(ver);
  }

  /**
   * Returns the details of the specified version.
   * 
   * @param ver
   * @param type
   * @param ext
   * @return
   */
  public DocumentVersionEntry getVersionFormatDetails(
      Integer ver, String type, String ext) {
    if (ver == null || type == null || ext == null)
      return null;
    Set<DocumentVersionEntry> dve = getVersionDetails(ver);
    if (dve == null || dve.size() == 0)
      return null;
    Iterator<DocumentVersionEntry> itr = dve.iterator();
    while (itr.hasNext()) {
      DocumentVersionEntry d = itr.next();
      // The type must match the enum name exactly, while the extension ignores case, so "TXT"
      // matches "txt". If several entries match, the first one the HashSet yields is returned.
      if (type.equals(d.getDocumentType().name()) &&
          ext.equalsIgnoreCase(d.getExtension()))
        return d;
    }
    return null;
  }

  public void setPath(String path) {
    // A null path is ignored and the previous path is kept.
    if (path != null)
      this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setMetadata(Metadata md) {
    // A null metadata object is ignored, and the dates are left untouched.
    if (md == null) return;
    this.md = md;
    // Both dates are overwritten from the "created" and "last_modified" metadata values as
    // epoch-millisecond text. Calling setCreated or setLastModified afterwards is needed to
    // override them.
    this.created = getTimestamp(md.get("created"));
    this.lastModified = getTimestamp(md.get("last_modified"));
  }

  public Metadata getMetadata() {
    return md;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Map<Integer, Set<DocumentVersionEntry>> getDetails() {
    return this.details;
  }

  public void setDetails(Map<Integer, Set<DocumentVersionEntry>> details) {
    this.details = details;
  }

  public Map<Integer, Set<Pair>> getVersions() {
    return this.versions;
  }

  public void setVersions(Map<Integer, Set<Pair>> versions) {
    this.versions = versions;
  }
}
