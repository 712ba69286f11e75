/*
 * Base for storage files whose path is the parent folder's path plus the file name, cached once
 * built; a file reports no children and its parent is always typed as a folder.
 */
package com.belvivik.storage.model;

import android.support.annotation.NonNull;

import com.belvivik.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class AbstractFile extends AbstractStorageItem {

    public abstract boolean upload(@NonNull InputStream stream);
    public abstract boolean download(@NonNull OutputStream output_stream);
    public abstract boolean delete();

    private String path = null;

    public AbstractFile() {
        super();
    }

    public AbstractFile(String id, String name) {
        super(id, name);
    }

    @Override
    public List<StorageItem> getChildren() {
        // Null rather than an empty list marks that a file cannot hold children.
        return null;
    }

    @Override
    public AbstractFolder getParent() {
        return (AbstractFolder) super.getParent();
    }

    public void setParent(AbstractFolder parent) {
        super.setParent(parent);
    }

    @Override
    public String getPath() {
        // Lazy initialize
        if(!StringUtil.isNullOrEmpty(path)) {
            return path;
        }
        String path = getName();
        if(StringUtil.isNullOrEmpty(path)) {
            throw new RuntimeException("Name not set.");
        }
        AbstractFolder parent = getParent();
        if(parent == null) {
            // Nothing is cached here, so the lookup runs again on the next call.
            return "";
        }
        // Folder paths end with "/", so a parent "/docs/" and the name "a.txt" give "/docs/a.txt".
        this.path = parent.getPath()+path;
        return this.path;
    }

    @Override
    public void setPath(String path) {
        if(path != null && path.isEmpty() == false) {
            // "docs/a.txt/" becomes "/docs/a.txt"; a null or empty path is stored as given.
            if(!path.startsWith("/")) path = "/"+path;
            if(path.endsWith("/")) path = path.substring(0, path.length()-1);
        }
        this.path = path;
    }
}
