/*
 * Collects the folders and documents of one folder view in two separate lists. getAll joins them
 * in a new list, with folders first.
 */
package com.belvivik.ws.data;

import java.util.LinkedList;
import java.util.List;

public class FolderListing {
	List<DocumentInfo> documents;
	List<FolderInfo> folders;
	
	public FolderListing() {
		this.documents = new LinkedList<DocumentInfo>();
		this.folders = new LinkedList<FolderInfo>();
	}
		
	public void addDocument( DocumentInfo doc ) {
		documents.add( doc );
	}
	
	public void addFolder( FolderInfo folder ) {
		folders.add( folder );
	}
	
	/**
	 * Anything that is not a DocumentInfo is removed from folders. LinkedList removes only the
	 * first element that equals ei.
	 */
	public void remove( EntityInfo ei ) {
		if( ei instanceof DocumentInfo ) {
			documents.remove( ei );
		} else {
			folders.remove( ei );
		}
	}
	
	public List<DocumentInfo> getDocuments() {
		return this.documents;
	}
	
	public List<FolderInfo> getFolders() {
		return this.folders;
	}
	
	public List<EntityInfo> getAll() {
		List<EntityInfo> e = new LinkedList<EntityInfo>();
		e.addAll(this.folders);
		e.addAll(this.documents);
		return e;
	}
}
