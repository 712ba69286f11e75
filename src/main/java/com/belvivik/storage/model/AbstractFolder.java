/*
 * Base for storage folders that list child folders and files through provider-supplied methods and
 * derive a slash-terminated path from the parent chain, caching it once built.
 */
package com.belvivik.storage.model;

import com.belvivik.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractFolder extends AbstractStorageItem {
    public AbstractFolder() {
        super();
    }

    public AbstractFolder(String id, String name) {
        super(id, name);
    }

    public abstract List<? extends AbstractFolder> getFolders();
    public abstract List<? extends AbstractFile> getFiles();

    @Override
    public List<StorageItem> getChildren() {
        // Folders come before files, and a null list from either source is skipped, so the result
        // is never null.
        List<StorageItem> items = new LinkedList<StorageItem>();
        List<? extends AbstractFolder> folders = getFolders();
        List<? extends AbstractFile> files = getFiles();
        if(folders != null) items.addAll(folders);
        if(files != null) items.addAll(files);
        return items;
    }

    public abstract boolean create();

    public abstract boolean delete();

    @Override
    public AbstractFolder getParent() {
        return (AbstractFolder) super.getParent();
    }

    public void setParent(AbstractFolder parent) {
        super.setParent(parent);
    }

    private String path;

    @Override
    public String getPath() {
        if(!StringUtil.isNullOrEmpty(path)) {
            // Lazy initialize
            return path;
        }
        // Paths are built top down from the parent path; a folder without parent is the root.
        AbstractFolder f = getParent();
        if(f == null) {
            // The root path is returned without being cached.
            return "/";
        }
        String path = getName();
        if(StringUtil.isNullOrEmpty(path)) {
            throw new RuntimeException("Folder name is missing.");
        }
        // Recurses up the parent chain: under a root, the name "docs" gives "/docs/", and a child
        // "a" of that folder gives "/docs/a/".
        this.path = f.getPath()+path+'/';
        return this.path;
    }

    @Override
    public void setPath(String path) {
        // Null clears the cache; otherwise slashes are added at both ends, so "docs" becomes
        // "/docs/" and an empty string becomes "/".
        if(path != null) {
            if(!path.startsWith("/")) path = "/"+path;
            if(!path.endsWith("/")) path += "/";
        }
        this.path = path;
    }

}
