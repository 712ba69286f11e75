/*
 * Common view of a stored file or folder: identity, metadata and links within the tree.
 */
package com.belvivik.storage.model;

import com.belvivik.data.Metadata;

import java.util.List;

public interface StorageItem {
    public String getId();
    public String getName();
    public Metadata getMetadata();
    public List<StorageItem> getChildren();
    public StorageItem getParent();
}
