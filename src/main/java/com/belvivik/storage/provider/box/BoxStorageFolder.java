package com.belvivik.storage.provider.box;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxListItems;
import com.box.androidsdk.content.models.BoxSession;
import com.belvivik.data.Metadata;
import com.belvivik.storage.model.AbstractFile;
import com.belvivik.storage.model.AbstractFolder;
import com.belvivik.storage.model.AbstractStorageItem;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.util.ListUtil;
import com.belvivik.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one Box folder and caches its child folders and files. The cache is filled on first
 * request and kept until clearListing is called.
 */
public class BoxStorageFolder extends AbstractFolder {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private BoxSession session;
    private BoxFolder folder;
    private BoxApiFolder folderApi;
    /**
     * updateListing appends and never clears, so calling it twice without clearListing lists each
     * child twice.
     */
    private List<BoxStorageFolder> folders = new LinkedList<BoxStorageFolder>();
    private List<BoxStorageFile> files = new LinkedList<BoxStorageFile>();

    /**
     * Creates a folder for CloudStorage.
     * 
     * @param context A context object.
     */
    public BoxStorageFolder(@NonNull Context context) {
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    /**
     * Constructor.
     * 
     * @param context A context object.
     * @param id The id of the folder.
     * @param name The name of the folder.
     */
    public BoxStorageFolder(@NonNull Context context, String id, String name) {
        super(id, name);
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }
    
    /**
     * Creates a folder for CloudStorage.
     * 
     * @param session The Box session object.
     */
    public BoxStorageFolder(@NonNull BoxSession session) {
        setSession(session);
    }

    /**
     * Constructor.
     * 
     * @param session The Box session object.
     * @param id The id of the folder.
     * @param name The name of the folder.
     */
    public BoxStorageFolder(@NonNull BoxSession session, String id, String name) {
        super(id, name);
        setSession(session);
    }
    
    /**
     * Constructor.
     * 
     * @param parent A parent folder.
     */
    public BoxStorageFolder(@NonNull BoxStorageFolder parent) {
        setParent(parent);
        setSession(parent.getSession());
        
    }

    /**
     * Gets the Session object.
     * 
     * @return The session object.
     */
    public BoxSession getSession() {
        return session;
    }

    /**
     * Sets the session object.
     * 
     * @param session The session object. Ignored if null.
     */
    private void setSession(BoxSession session) {
        if (null != session) {
            this.session = session;
            folderApi = new BoxApiFolder(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxStorageFolder getParent() {
        return (BoxStorageFolder)super.getParent();
    }

    /**
     * Gets the BoxFolder object.
     * 
     * @return The Box folder.
     */
    public BoxFolder getBoxFolder() {
        // Can throw RuntimeException when the path is not "/" and no ID is set.
        setupBoxFolder();
        return folder;
    }

    /**
     * Sets the Box folder.
     * 
     * @param folder The Box folder.
     */
    public void setBoxFolder(BoxFolder folder) {
        this.folder = folder;
    }

    /**
     * Clears the content of this folder.
     */
    public synchronized void clearListing() {
        folders.clear();
        files.clear();
    }

    /**
     * Populates the folder and files lists.
     */
    public synchronized void updateListing() {
        try {
            setupBoxFolder();

            BoxListItems items = folderApi.getItemsRequest(folder.getId()).send();
            // An entry that is neither folder nor file is skipped.
            for (BoxItem item : items) {
                Metadata md = new Metadata();
                AbstractStorageItem storageItem;
                if (item instanceof BoxFolder) {
                    // Children share this session but get no Box object. They resolve one from the
                    // ID set below when first used.
                    BoxStorageFolder folder = new BoxStorageFolder(session);
                    folders.add(folder);
                    storageItem = folder;
                } else if (item instanceof BoxFile) {
                    BoxStorageFile file = new BoxStorageFile(session);
                    files.add(file);
                    storageItem = file;
                } else {
                    continue;
                }

                storageItem.setParent(this);
                storageItem.setId(item.getId());
                storageItem.setName(item.getName());

                if (item.getOwnedBy() != null) {
                    md.add("owner", item.getOwnedBy().getName());
                }
                if (item.getCreatedBy() != null) {
                    md.add("creator", item.getCreatedBy().getName());
                }
                if (item.getCreatedAt() != null) {
                    // Times are stored as epoch milliseconds, taken from Date.getTime().
                    md.add("created_at", item.getCreatedAt().getTime());
                }
                if (item.getModifiedAt() != null) {
                    md.add("last_modified", item.getModifiedAt().getTime());
                }
                if (item.getSize() != null) {
                    md.add("size", item.getSize().longValue());
                }
                storageItem.setMetadata(md);
            }

        } catch (Exception e) {
            // Errors are only logged. Callers see whatever the lists already held, often empty.
            logger.warn("Failed to list folder.", e);
        }
    }

    /**
     * Sets up Box folder from ID.
     */
    private void setupBoxFolder() {
        if (null == folder) {
            // The root path maps to Box folder ID "0", so the root needs no ID of its own.
            if ("/".equals(getPath())) {
                folder = BoxFolder.createFromId("0");
            } else {
                String id = getId();
                if (StringUtil.isNullOrEmpty(id))
                    throw new RuntimeException("Folder ID is not set.");
                folder = BoxFolder.createFromId(id);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends AbstractFolder> getFolders() {
        // An empty folder yields an empty list, so every call on it fetches the listing again.
        if (folders.isEmpty()) {
            clearListing();
            updateListing();
        }
        return folders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends AbstractFile> getFiles() {
        if (files.isEmpty()) {
            clearListing();
            updateListing();
        }
        return files;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() {
        boolean success = false;
        try {
            setupBoxFolder();
            // The delete is non-recursive, so a folder that still has contents is not removed and
            // false is returned.
            folderApi.getDeleteRequest(getId()).setRecursive(false).send();
            success = true;
        } catch (Exception e) {
            logger.warn("Failed to delete.", e);
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean create() {
        boolean success = true;
        try {
            // A missing ID is swallowed so the folder stays null and creation proceeds. If an ID
            // or the root path is already set, create returns true without contacting Box.
            setupBoxFolder();
        } catch (Exception e) {}
        if (null == folder) {
            String path = getPath();
            // This throws out of create rather than returning false, because it is outside the try
            // block.
            if (TextUtils.isEmpty(path))
                throw new RuntimeException("Cannot create folder without path.");
            logger.debug("Has path: {}", path);
            try {
                // For example, "/a/b" splits to ["", "a", "b"], so the default name is "b". A path
                // of only slashes splits to an empty array, and indexing it fails into the catch
                // below.
                String[] bits = path.split("/");
                String name = getName();
                if (name == null) {
                    name = bits[bits.length - 1];
                    setName(name);
                }
                logger.debug("Has name: {}", name);

                // With a known parent ID, only one level is created, named by getName().
                if (getParent() != null && getParent().getId() != null) {
                    logger.debug("Creating folder from parent folder ID={} and name={}", getParent().getId(), name);
                    folder = tryCreate(getParent().getId(), name);
                } else {
                    logger.debug("Creating folder from path.");
                    // Without one, each non-empty segment is created from root "0" downward,
                    // reusing existing folders on conflict. For example, "/a/b" creates "a" under
                    // "0", then "b" under "a". The last segment, not getName(), names the deepest
                    // folder.
                    int n = 0;
                    BoxFolder parent = BoxFolder.createFromId("0");
                    while (n < bits.length) {
                        String bit = bits[n++].trim();
                        if (!TextUtils.isEmpty(bit) && !"/".equals(bit)) {
                            logger.debug("Creating folder under current ID={} with name={}", parent.getId(), bit);
                            parent = tryCreate(parent.getId(), bit);
                            logger.debug("Created folder ID={}", parent.getId());
                        }
                    }
                    folder = parent;
                }

                if (null != folder) {
                    setId(folder.getId());
                    return success;
                }
            } catch (Exception e) {
                logger.warn("Failed to create.", e);
            }
            // Reached only after an exception in the block above.
            success = false;
        }
        return success;
    }

    /**
     * Trying to create a folder. Sort of detects a duplicate creation error.
     * 
     * @param parentId The ID of the parent folder.
     * @param name The name of the folder to create.
     * @return The created folder object.
     * @throws BoxException Thrown if the folder cannot be created after trying to resolve the conflict.
     */
    private BoxFolder tryCreate(String parentId, String name) throws BoxException {
        try {
            return folderApi.getCreateRequest(parentId, name).send();
        } catch (BoxException e) {
            // A 409 whose first conflict is a folder counts as success. The existing folder is
            // returned as an object holding only its ID, which makes repeated creation idempotent.
            if (e.getResponseCode() == 409) {
                logger.debug("Item name already exists.");
                BoxEntity conflict = ListUtil.firstOf(e.getAsBoxError().getContextInfo().getConflicts());
                if (conflict != null && "folder".equals(conflict.getType())) {
                    logger.debug("Item in conflict is a folder. Use it.");
                    return BoxFolder.createFromId(conflict.getId());
                } else {
                    logger.debug("Item in conflict is not a folder or is null.");
                }
            }
            logger.warn("Failed to create folder {}", name, e);
            throw e;
        }
    }
}
