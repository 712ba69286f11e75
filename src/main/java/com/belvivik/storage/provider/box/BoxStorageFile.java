package com.belvivik.storage.provider.box;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.belvivik.storage.model.AbstractFile;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.util.ListUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one Box file. The Box file object is built lazily from the ID, and every API call goes
 * through the session's file API.
 */
public class BoxStorageFile extends AbstractFile {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private BoxSession session;
    private BoxApiFile fileApi;
    private BoxFile file;

    /**
     * Creates a file for cloud storage.
     * 
     * @param context A context object.
     */
    public BoxStorageFile(@NonNull Context context) {
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    /**
     * Creates a file for cloud storage.
     * 
     * @param context A context object.
     * @param id The ID of the file. May be null or empty;
     * @param name The name of the file. May not be null.
     */
    public BoxStorageFile(@NonNull Context context, String id, String name) {
        super(id, name);
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    /**
     * Creates a file for cloud storage.
     * 
     * @param session A session object. May not be null.
     */
    public BoxStorageFile(@NonNull BoxSession session) {
        setSession(session);
    }

    /**
     * Creates a file for cloud storage.
     * 
     * @param session A session object. May not be null.
     * @param id The ID of the file. May be null or empty;
     * @param name The name of the file. May not be null.
     */
    public BoxStorageFile(@NonNull BoxSession session, String id, String name) {
        super(id, name);
        setSession(session);
    }

    /**
     * Creates a file for cloud storage.
     * 
     * @param parent A parent folder.
     */
    public BoxStorageFile(@NonNull BoxStorageFolder parent) {
        setParent(parent);
        setSession(parent.getSession());
    }

    /**
     * Gets the Box session.
     * 
     * @return The current session object.
     */
    public BoxSession getSession() {
        return session;
    }

    /**
     * Sets the Box session object.
     * 
     * @param session The session object. Ignored if null.
     */
    private void setSession(BoxSession session) {
        // A null session is ignored, which leaves the file API null. Later download, upload or
        // delete calls then fail inside their catch blocks and return false.
        if (null != session) {
            this.session = session;
            fileApi = new BoxApiFile(session);
        }
    }

    /**
     * Gets the current Box file object.
     * @return The Box file object.
     */
    public BoxFile getBoxFile() {
        return file;
    }

    /**
     * Sets the Box file.
     * @param file The Box file object.
     */
    public void setBoxFile(BoxFile file) {
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxStorageFolder getParent() {
        return (BoxStorageFolder)super.getParent();
    }

    /**
     * Sets up Box file from ID.
     */
    private void setupBoxFile() {
        // Builds the Box file object from the ID only when none has been set yet. An empty ID
        // throws instead of creating one.
        if (null == file) {
            if (TextUtils.isEmpty(getId())) {
                throw new RuntimeException("ID cannot be empty.");
            } else {
                file = BoxFile.createFromId(getId()); 
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean download(@NonNull OutputStream stream) {
        boolean success;
        try {
            setupBoxFile();

            // The request is sent by getId(), not by the Box file object. The setup above only
            // enforces that the ID is not empty.
            BoxDownload download = fileApi.getDownloadRequest(stream, getId()).send();
            logger.debug("Has download type={}, length={}", download.getContentType(), download.getContentLength());
            success = true;
        } catch (Exception e) {
            logger.warn("Failed to download.", e);
            success = false;
        }
        return success;
    }

    /**
     * {@inheritDoc}
     * 
     * <p/>If the file already exists, its ID must be set.  If the file does not exist, its ID must be null or empty.
     * If the file does not exist, its name must not be null.
     */
    @Override
    public boolean upload(@NonNull InputStream stream) {
        try {
            // Failure is swallowed on purpose. An empty ID leaves the file null, which routes the
            // stream to a new upload instead of a new version.
            try {
                setupBoxFile();
            } catch (Exception e) {}
            // available() can throw IOException. The outer catch turns that into false.
            logger.debug("Uploading stream of size: {}", stream.available());
            if (null != file) {
                logger.debug("Updating an existing file.");
                // The returned version replaces the cached Box file, so its size is reported
                // below.
                file = fileApi.getUploadNewVersionRequest(stream, file.getId()).send();
            } else {
                logger.debug("Uploading a new file.");
                file = tryUploadNew(stream);
            }
            getMetadata().add("size", file.getSize().longValue());
            return true;
        } catch (Exception e) {
            logger.warn("Failed to upload.", e);
            return false;
        }
    }

    /**
     * Tries to upload a new file. Will attempt to resolve a conflict.
     * 
     * @param stream The stream to upload.
     * @return The uploaded Box file object.
     * @throws BoxException Thrown if failed permanently.
     */
    private BoxFile tryUploadNew(@NonNull InputStream stream) throws BoxException {
        try {
            // The mark lets the stream be rewound to retry after a conflict. Without mark support,
            // the reset below fails and the conflict exception is rethrown.
            if (stream.markSupported())
                stream.mark(Integer.MAX_VALUE);

            // A parent folder is required here. A null parent throws outside the BoxException
            // handler and makes upload return false.
            return fileApi.getUploadRequest(stream, getName(), getParent().getId()).send();
        } catch (BoxException e) {
            // On 409, only the first conflicting entry is examined. If it is a file, the stream is
            // sent as a new version of that file, under the conflict's ID.
            if (e.getResponseCode() == 409) {
                logger.debug("Conflict detected when uploading new file. {}", e.getResponse());
                BoxEntity conflict = ListUtil.firstOf(e.getAsBoxError().getContextInfo().getConflicts());
                if (conflict != null && "file".equals(conflict.getType())) {
                    logger.debug("Item in conflict is a file. delete and upload again.");
                    try {
                        stream.reset();
                    } catch (Exception nx) {
                        logger.warn("Failed to reset input stream.");
                        throw e;
                    }
                    return fileApi.getUploadNewVersionRequest(stream, conflict.getId()).send();
                } else {
                    logger.debug("Item in conflict is not a file or is null.");
                }
            }
            logger.warn("Unable to fix the conflict.");
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() {
        boolean success;
        try {
            setupBoxFile();
            fileApi.getDeleteRequest(getId()).send();
            // Cleared so that a later call rebuilds the Box file object from the ID.
            file = null;
            success = true;
        } catch (Exception e) {
            logger.warn("Failed to delete.", e);
            success = false;
        }
        return success;
    }
}
