/*
 * Maps a storage type string, compared without regard to case, to a concrete folder or file
 * object; only "box" produces one, and "dropbox" or any other value throws
 * IllegalArgumentException.
 */
package com.belvivik.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belvivik.storage.model.AbstractFile;
import com.belvivik.storage.model.AbstractFolder;
import com.belvivik.storage.provider.box.BoxStorageFile;
import com.belvivik.storage.provider.box.BoxStorageFolder;

public class StorageItemFactory {

    public static AbstractFolder getFolder(@NonNull Context context, @NonNull String type) {
        if("box".equalsIgnoreCase(type)) {
            return new BoxStorageFolder(context);
        } else if("dropbox".equalsIgnoreCase(type)){
            // Recognised by name, but it ends the same way as an unknown type.
            throw new IllegalArgumentException("Unsupported storage type: "+type);
        } else {
            throw new IllegalArgumentException("Unsupported storage type: "+type);
        }
    }

    public static AbstractFile getFile(@NonNull Context context, @NonNull String type, @NonNull AbstractFolder parent) {
        if("box".equalsIgnoreCase(type)) {
            AbstractFile file = new BoxStorageFile(context);
            // The parent is set before returning so that getPath can build the file's path from
            // this folder's path.
            file.setParent(parent);
            return file;
        } else if("dropbox".equalsIgnoreCase(type)){
            throw new IllegalArgumentException("Unsupported storage type: "+type);
        } else {
            throw new IllegalArgumentException("Unsupported storage type: "+type);
        }
    }

}
