package com.belvivik.ws.data;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are skipped. items maps each revision number to that revision's items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentMetadata implements Cloneable {

	/**
	 * The identifier of the document. 
	 */
	private String documentId;
	
	/**
	 * The name (title) of the document.
	 */
	private String name;
	
	/**
	 * The owner (username) of the document.
	 */
	private String owner;
	
	/**
	 * The path (in the owner's Cloak) to the document.
	 */
	private String path;
	
	/**
	 * A note about the document.
	 */
	private String description;
	
	/**
	 * The document creation date.
	 */
	private Date createdDate;
	
	/**
	 * The document last modified date.
	 */
	private Date lastModified;
	
	/**
	 * The map of all revisions and items (for each revision number) of the document.
	 */
	private Map<Integer, List<DocumentItem>> items;
	
	/**
	 * Both dates start at the same instant. items is never null after either constructor.
	 */
	public DocumentMetadata() {
		super();
		this.items = new HashMap<Integer, List<DocumentItem>>();
		this.createdDate = new Date(System.currentTimeMillis());
		this.lastModified = this.createdDate;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Each date is preceded by a 1 or 0 flag that
	 * says whether it is present.
	 */
	public DocumentMetadata(Parcel source) {
		this.documentId = source.readString();
		this.name = source.readString();
		this.owner = source.readString();
		this.path = source.readString();
		this.description = source.readString();
		this.items = new HashMap<Integer, List<DocumentItem>>();
		if (source.readInt() == 1) {
			this.createdDate = new Date(source.readLong());
		}
		if (source.readInt() == 1) {
			this.lastModified = new Date(source.readLong());
		}
		// Only revision numbers survive. After a round trip every revision maps to an empty list,
		// whatever its item count.
		int revisions = source.readInt();
		for (int i=0; i<revisions; i++) {
			Integer revId = source.readInt();
			// item count of the revision; the items themselves are not parcelled
			source.readInt();
			List<DocumentItem> items = new LinkedList<DocumentItem>();
			this.items.put(revId, items);
		}
	}
	
	
	
	/**
	 * @return the documentId
	 */
	public String getDocumentId() {
		return documentId;
	}

	/**
	 * @param documentId the documentId to set
	 */
	public void setDocumentId(
		String documentId) {
		this.documentId = documentId;
	}

	/**
	 * @return the createdDate
	 */
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * @param createdDate the createdDate to set
	 */
	public void setCreatedDate(
		Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * @return the lastModified
	 */
	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(
		Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(
		String name) {
		this.name = name;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(
		String owner) {
		this.owner = owner;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(
		String path) {
		this.path = path;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(
		String description) {
		this.description = description;
	}

	/**
	 * @return the items
	 */
	public Map<Integer, List<DocumentItem>> getItems() {
		return items;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(
		Map<Integer, List<DocumentItem>> items) {
		// Merges into the existing map instead of replacing it: keys present in both are
		// overwritten and the others are kept. A null argument throws NullPointerException.
		this.items.putAll(items);
	}
	
	/**
	 * Groups items by getVersion(). A null item is ignored, and the first item of a version
	 * creates its list.
	 */
	public void addItem(DocumentItem item) {
		if (item != null) {
			List<DocumentItem> verItems = this.items.get(item.getVersion());
			if (verItems == null) {
				verItems = new ArrayList<DocumentItem>();
				this.items.put(item.getVersion(), verItems);
			}
			verItems.add(item);
		}
	}
	
	/**
	 * Shallow copy: the clone shares the items map, its lists and the Date objects, so adding an
	 * item to the clone also changes the original. The catch cannot run, because the class
	 * implements Cloneable.
	 */
	@Override
	public DocumentMetadata clone() {
		DocumentMetadata clone = null;
		try {
			clone = (DocumentMetadata)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return clone;
	}
	
	public int describeContents() { return 0; }

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.documentId);
		dest.writeString(this.name);
		dest.writeString(this.owner);
		dest.writeString(this.path);
		dest.writeString(this.description);
		// A flag, then the time only when it is present. A null createdDate writes just 0.
		dest.writeInt(this.createdDate != null ? 1 : 0);
		if (this.createdDate != null) {
			dest.writeLong(this.createdDate.getTime());
		}
		dest.writeInt(this.lastModified != null ? 1 : 0);
		if (this.lastModified != null) {
			dest.writeLong(this.lastModified.getTime());
		}
		// Writes the revision count, then each revision number with its item count. The reader
		// keys by revision number, so the map's iteration order does not matter.
		dest.writeInt(this.items.keySet().size());
		for (Map.Entry<Integer, List<DocumentItem>> e : this.items.entrySet()) {
			dest.writeInt(e.getKey());
			List<DocumentItem> items = e.getValue();
			dest.writeInt(items != null ? items.size() : 0);
			if (items != null && items.size() > 0) {
			}
		}		
	}
}
