/*
 * Gives storage items a common base that holds the id, name, metadata and a link to the parent
 * item, and leaves storing the path to each subclass. Parents are themselves AbstractStorageItem,
 * so following getParent walks up the chain until it reaches an item whose parent was never set.
 */
package com.belvivik.storage.model;

import com.belvivik.data.Metadata;

/**
 * Id, name, metadata and parent shared by the files and folders of a storage provider. Each item
 * starts with empty metadata, which providers fill in.
 */
public abstract class AbstractStorageItem implements StorageItem {

    private String id;
    private String name;
    private Metadata metadata = new Metadata();
    private AbstractStorageItem parent;

    public AbstractStorageItem() {
    }

    public AbstractStorageItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public AbstractStorageItem getParent() {
        return parent;
    }

    public void setParent(AbstractStorageItem parent) {
        this.parent = parent;
    }

    /**
     * Subclasses own the path; nothing here derives it from the parent chain or from the name.
     */
    public abstract String getPath();

    public abstract void setPath(String path);
}
