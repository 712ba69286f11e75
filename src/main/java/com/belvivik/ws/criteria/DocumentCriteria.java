/*
 * Holds optional document search values beyond the paging in ListCriteria: a folder id, or an
 * owner together with a path. Each starts null until its setter is called.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for document listings by folder, or by owner and path.
 */
public class DocumentCriteria extends ListCriteria {

	private String folderId;
	private String owner;
	/**
	 * Set together with owner, for a lookup by location rather than by folder.
	 */
	private String path;

	/**
	 * @return the folderId
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * @param folderId the folderId to set
	 */
	public void setFolderId(
		String folderId) {
		this.folderId = folderId;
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

}
