package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.belvivik.enumeration.DocumentType;
import com.belvivik.security.License;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A DataObject that represents a Document.
 */
@JsonIgnoreProperties({ "data", "owner", "path", "name",
    "startOffset", "endOffset", "size" })
public class Document extends DataObject {
  /**
   * The name of the user who owns this document.
   */
  protected String owner = "";

  /**
   * The name of the user who created this document.
   */
  protected String creator = "";

  /**
   * The file system path of the document.
   */
  protected String path = "";

  /**
   * The version identifier of the document.
   */
  protected int ver = 0;

  /**
   * The name of the document.
   */
  protected String name = "";

  /**
   * The type of the document.
   */
  protected DocumentType doc_type = DocumentType.UNKNOWN;

  /**
   * The extension of the document.
   */
  protected String ext = "";

  /**
   * The item identifier of the document.
   */
  protected String itemId = "";

  /**
   * Document metadata
   */
  protected Metadata md = null;

  /**
   * List of keywords associated with the document.
   */
  protected KeywordList kw = null;

  /**
   * List of fingerprints associated with the document.
   */
  protected FingerprintList fp = null;

  /**
   * A description that describes this entry.
   */
  protected String description = null;

  /**
   * The license of this document.
   */
  protected License lic = null;

  /**
   * Creation time of the document.
   */
  protected Date created;

  /**
   * Last modification time of the document.
   */
  protected Date lastModified;

  /**
   * The starting position of the data in this document.
   */
  protected long startOffset = 0L;

  /**
   * The ending position of the data in this document.
   */
  protected long endOffset = -1L;

  /**
   * The total size of this document.
   */
  protected long totalSize = 0L;

  /**
   * Creates a default Document.
   */
  public Document() {
    super();
    // The type is fixed to DOCUMENT. Owner, path and name are excluded from JSON, so a decoded
    // Document keeps their empty defaults until they are set.
    this.type = DataObjectType.DOCUMENT;
  }

  /**
   * Creates a Document with its ID.
   * 
   * @param id
   */
  public Document(String id) {
    super();
    this.type = DataObjectType.DOCUMENT;
    this.id = id;
  }

  /**
   * Returns the location of this document on the file system, which is
   * relative to the root of the Belvivik file system.
   * 
   * @return the file system path of this document.
   */
  @JsonIgnore
  public String getFilePath() {
    // Layout is /owner + path + /ver/type.ext, e.g. owner "u1", path "/a/b", ver 3, ext "txt" give
    // "/u1/a/b/3/<type>.txt". Path is appended directly, so it must start with "/" and not end
    // with one.
    StringBuffer buf = new StringBuffer();
    buf.append("/").append(owner);
    buf.append(path).append("/").append(ver);
    // doc_type must be non-null; setDocumentType(null) makes the path builders throw here.
    buf.append("/").append(doc_type.toString());
    buf.append('.').append(ext);
    return buf.toString();
  }

  /**
   * Returns the location of the auxiliary data of this document on the file
   * system, which is relative to the root of the Belvivik file system.
   * 
   * @return the file system path of the auxiliary data.
   */
  @JsonIgnore
  public String getAuxDataPath() {
    StringBuffer buf = new StringBuffer();
    buf.append("/").append(owner);
    buf.append(path).append("/").append(ver);
    // The auxiliary file is the same name as getFilePath with a leading dot, in the same version
    // directory.
    buf.append("/.").append(doc_type.toString());
    buf.append('.').append(ext);
    return buf.toString();
  }

  /**
   * Returns the directory of this version of the document on the file system,
   * which is relative to the root of the Belvivik file system.
   * 
   * @return the file system path of this version.
   */
  @JsonIgnore
  public String getVersionPath() {
    StringBuffer buf = new StringBuffer();
    buf.append("/").append(owner);
    // Unlike the file paths, this ends with "/" because it names a directory.
    buf.append(path).append("/").append(ver).append("/");
    return buf.toString();
  }

  /**
   * Returns the owner-qualified path of this document, which is relative to
   * the root of the Belvivik file system.
   * 
   * @return the full path of this document.
   */
  @JsonIgnore
  public String getFullPath() {
    StringBuffer buf = new StringBuffer();
    // This has no version component, so it is shared by all versions of the document.
    buf.append("/").append(owner).append(path);
    return buf.toString();
  }

  /**
   * Returns the path of the document.
   * 
   * @return
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the name of the user who owns this document.
   * 
   * @param owner
   *          the name of the user who owns this document.
   */
  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * Returns the owner of the document.
   * 
   * @return
   */
  public String getOwner() {
    return owner;
  }

  /**
   * Returns the user who created this document.
   * 
   * @return the name of the user that created this document.
   */
  public String getCreator() {
    return creator;
  }

  /**
   * Sets the name of the user who created this document.
   * 
   * @param creator
   *          the name of the user that created this document.
   */
  public void setCreator(String creator) {
    this.creator = creator;
  }

  /**
   * Sets the path of the document.
   * 
   * @param path
   *          the path of the document.
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Returns the name of the document.
   * 
   * @return
   */
  public String getName() {
    // The name is not serialised, so it is empty after decoding.
    return name;
  }

  /**
   * Sets the name of the document.
   * 
   * @param name
   *          the name of the document.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the type of the document.
   * 
   * @return
   */
  public DocumentType getDocumentType() {
    return doc_type;
  }

  /**
   * Sets the type of the document.
   * 
   * @param type
   *          the type of the document.
   */
  public void setDocumentType(DocumentType type) {
    this.doc_type = type;
  }

  /**
   * Returns the version of the document. The default value is 0.
   * 
   * @return the version number.
   */
  public int getVersion() {
    return this.ver;
  }

  /**
   * Sets the version number of the document.
   * 
   * @param ver
   *          the version number of the document.
   */
  public void setVersion(int ver) {
    this.ver = ver;
  }

  /**
   * Returns the metadata associated with this document.
   * 
   * @return the {@link #md} metadata
   */
  public Metadata getMetadata() {
    return md;
  }

  /**
   * Sets the metadata class associated with this document.
   * 
   * @param md
   *          the metadata class.
   */
  public void setMetadata(Metadata md) {
    this.md = md;
  }

  /**
   * Returns the keywords associated with this document.
   * 
   * @return the {@link #kw} keywords
   */
  public KeywordList getKeywords() {
    return kw;
  }

  /**
   * Sets the keywords summary associated with this document.
   * 
   * @param kw
   *          the keywords class.
   */
  public void setKeywords(KeywordList kw) {
    this.kw = kw;
  }

  /**
   * Returns the fingerprints associated with this document.
   * 
   * @return the {@link #fp} fingerprints
   */
  public FingerprintList getFingerprints() {
    return fp;
  }

  /**
   * Sets the fingerprints associated with this document.
   * 
   * @param fp
   *          the fingerprints class.
   */
  public void setFingerprints(FingerprintList fp) {
    this.fp = fp;
  }

  /**
   * Sets the extension of the document.
   * 
   * @param ext
   *          the extension
   */
  public void setExtension(String ext) {
    this.ext = ext;
  }

  /**
   * Returns the physical format of the document.
   * 
   * @return the format of the document.
   */
  public String getExtension() {
    return this.ext;
  }

  /**
   * Returns the license of this document.
   * 
   * @return return the license of the document.
   */
  public License getLicense() {
    return lic;
  }

  /**
   * Sets the license of this document.
   * 
   * @param lic the license of the document.
   *
   */
  public void setLicense(License lic) {
    this.lic = lic;    
  }

  /**
   * Returns the description of the document.
   * @return
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Sets the description of the document.
   * @param description
   *          The description of the document.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Gets the creation time
   * 
   * @return
   */
  public Date getCreated() {
    return created;
  }

  /**
   * Sets the creation time
   * 
   * @param created
   */
  public void setCreated(Date created) {
    this.created = created;
  }

  /**
   * Gets the last modification time
   * 
   * @return
   */
  public Date getLastModified() {
    return lastModified;
  }

  /**
   * Sets the last modification time
   * 
   * @param lastModified
   */
  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public long getStartOffset() {
    return startOffset;
  }

  public void setStartOffset(long startOffset) {
    this.startOffset = startOffset;
  }

  // Defaults to -1 and is excluded from JSON like startOffset, so a decoded Document always has 0
  // and -1 here.
  public long getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(long endOffset) {
    this.endOffset = endOffset;
  }

  public long getTotalSize() {
    // totalSize is serialised, unlike the two offsets.
    return totalSize;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }
}
