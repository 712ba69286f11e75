/*
 * A bean describing one version of a document: its number, type, file extension, size, description
 * and three timestamps. The constructor sets its DataObject type to DOCUMENT_VERSION_ENTRY; every
 * other property starts at a default and is filled through setters.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.belvivik.enumeration.DocumentType;

import java.util.Date;

/**
 * The details of one format of one version of a document, as listed in a DocumentEntry.
 */
public class DocumentVersionEntry extends DataObject {
  /**
   * Fields are protected, so subclasses can read and set them directly; an entry not yet filled
   * has version 0 and type UNKNOWN.
   */
  protected int version = 0;
  protected DocumentType documentType = DocumentType.UNKNOWN;
  /**
   * Starts empty rather than null; size starts at 0.
   */
  protected String extension = "";
  protected long size = 0;
  protected String description = null;
  /**
   * The three dates stay null until set, so readers must allow for a missing created, modified or
   * upload time.
   */
  protected Date created = null;
  protected Date lastModified = null;
  protected Date uploaded = null;

  public DocumentVersionEntry() {
    super(DataObjectType.DOCUMENT_VERSION_ENTRY, null);
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public DocumentType getDocumentType() {
    return documentType;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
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

  public Date getUploaded() {
    return uploaded;
  }

  public void setUploaded(Date uploaded) {
    this.uploaded = uploaded;
  }
}
