/*
 * Collects the directory names and document entries of one listing in two lists, filled either by
 * the add methods or by Jackson through the list getters and setters. The counts and the text form
 * are read from those same lists. The iterator getters are excluded from JSON, so only the
 * directories and documents lists are written out.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Unknown JSON properties are skipped rather than raising an error during decoding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentDirectoryList extends DataObject {
  protected List<String> dirs;
  protected List<DocumentEntry> docs;

  /**
   * Both constructors start with empty linked lists, so the add and count methods work before any
   * setter runs.
   */
  public DocumentDirectoryList() {
    super(DataObjectType.DOCUMENT_DIR_LIST, null);
    this.dirs = new LinkedList<String>();
    this.docs = new LinkedList<DocumentEntry>();
  }

  public DocumentDirectoryList(String id) {
    super(DataObjectType.DOCUMENT_DIR_LIST, id);
    this.dirs = new LinkedList<String>();
    this.docs = new LinkedList<DocumentEntry>();
  }

  /**
   * Returns how many directories and documents are in this list.
   * 
   * @return
   */
  @Override
  public int size() {
    // A null list counts as zero here; for example, 3 directories and a null document list give 3.
    int sz = 0;
    if (dirs != null) sz += dirs.size();
    if (docs != null) sz += docs.size();
    return sz;
  }

  /**
   * Returns a string version of this list.
   * 
   * @return the String object
   */
  @Override
  public String toString() {
    // Each directory is listed with a trailing slash, followed by each entry's own toString text.
    StringBuffer s = new StringBuffer();
    s.append("Document Directory List:\n");
    s.append("Directories (").append(dirs.size()).append(").\n");
    for (String dir : dirs)
      s.append(dir).append("/\n");

    s.append("Documents (").append(docs.size()).append(").\n");
    for (DocumentEntry di : docs) {
      s.append(di);
    }
    return s.toString();
  }

  /**
   * Returns how many directories are in this list.
   * 
   * @return
   */
  public int directoryCount() { return dirs.size(); }

  /**
   * Returns how many documents are in this list.
   * 
   * @return
   */
  public int documentCount() { return docs.size(); }

  public boolean addDirectory(String dir) {
    return dirs.add(dir);
  }

  public boolean addDocument(DocumentEntry doc) {
    return docs.add(doc);
  }

  @JsonIgnore
  public Iterator<String> getDirectoryIterator() { return dirs.iterator(); }

  @JsonIgnore
  public Iterator<DocumentEntry> getDocumentIterator() { return docs.iterator(); }

  public List<String> getDirectories() {
    return dirs;
  }

  /**
   * Stores the given list itself, so later addDirectory calls change the caller's list.
   */
  public void setDirectories(List<String> dirs) {
    this.dirs = dirs;
  }

  public List<DocumentEntry> getDocuments() {
    return docs;
  }

  public void setDocuments(List<DocumentEntry> docs) {
    this.docs = docs;
  }
}
