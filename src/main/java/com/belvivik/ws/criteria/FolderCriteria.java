/*
 * Holds folder search values beyond the paging in ListCriteria: a parent, an owner and a path,
 * plus parentPath, which stays on the client. Each starts null until its setter is called, and
 * this class does no checking or combining of its own.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for folder listings. parentPath is only read on the client side, to rebuild the path of
 * each listed folder.
 */
public class FolderCriteria extends ListCriteria {

	private String parent;
	private String owner;
	private String path;
	private String parentPath;

	/**
	 * @return the parent
	 */
	public String getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(
		String parent) {
		this.parent = parent;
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
	 * @return the parentPath
	 */
	public String getParentPath() {
		return parentPath;
	}

	/**
	 * @param parentPath the parentPath to set
	 */
	public void setParentPath(
		String parentPath) {
		this.parentPath = parentPath;
	}

}
