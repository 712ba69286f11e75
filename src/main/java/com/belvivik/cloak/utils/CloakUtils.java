/*
 * Static helpers for the app's local files. They hash a user name and document ID into an access
 * code, resolve a per-user folder under Downloads, pick unused file names there, place thumbnails
 * in a subfolder, rewrite an image as a scaled PNG and work out a file name from a URI. getDir is
 * the root the file helpers build on. It reads the signed-in user from ServiceProxyManager on
 * every call, so the folder follows the current credential. No state is kept apart from the
 * logger.
 */
package com.belvivik.cloak.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.security.HashFunction;
import com.belvivik.ui.util.ImageUtils;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.ResourceUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CloakUtils {

    private static final ServiceLogger logger = Log.getLogger(CloakUtils.class);

    /**
     * Returns null and logs a warning when either input is empty; otherwise returns the digest
     * bytes as hex, so one user typed in any letter case gets the same code for a document.
     */
    public static String getAccessCode(String username, String documentId) {
        String accessCode = null;

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(documentId)) {
            // MD5 hex digest of the lower-cased user name followed by the document ID
            String combined = username.toLowerCase(Locale.ENGLISH) + documentId;
            HashFunction hf = new HashFunction("MD5");
            byte[] data;
            try {
                // UTF-8 is always available on Java, so the platform-charset fallback is reached
                // only in theory and exists to satisfy the checked exception.
                data = combined.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                data = combined.getBytes();
            }
            byte[] resp = hf.hash(data);
            accessCode = StringUtil.getHexString(resp);
        }
        else {
            logger.warn("Username and document ID cannot be empty.");
        }

        return accessCode;
    }

    /**
     * Gets the local file location. If not found, tries to create a new folder.
     * @param c the context
     * @return a file location or null
     */
    public static File getDir(Context c) {
        return getDir(c, false);
    }

    /**
     * Gets the local file location. If not found, tries to create a new folder.
     * @param c the context
     * @param isPublic <code>true</code> if the local folder should be public
     * @return a file location or null
     */
    public static File getDir(Context c, boolean isPublic) {
        // A null context or a public request uses the shared public Downloads folder; otherwise
        // the app-specific external Downloads folder is used.
        File storage = (c == null || isPublic) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File dir = null;

        // With no context the credential can't be read, so the public Downloads folder itself is
        // returned, with no Cloak subfolder and no mkdirs.
        if (c == null) {
            dir = storage;
        }
        else {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // app storage becomes the base instead.
            if (storage == null)
                storage = c.getFilesDir();
            String baseDir = storage.getAbsolutePath();
            logger.debug("Root path : {}", baseDir);

            ServiceProxyManager pm = ServiceProxyManager.getInstance(c.getApplicationContext());
            UserCredential cred = pm.getCredential();
            String user = (cred == null) ? null : cred.getUserName();

            // Example: base /x/Download with user bob gives /x/Download/Cloak/bob; with no
            // signed-in user, every caller shares /x/Download/Cloak.
            String path = baseDir + "/Cloak";
            if (!TextUtils.isEmpty(user))
                path += "/" + user;
            logger.debug("User path : {}", path);

            dir = new File(path);
            // Only the private folder is created here; a public path is returned whether or not it
            // exists.
            if (!isPublic) {
                dir.mkdirs();
            }
        }

        return dir;
    }

    /**
     * Gets a File wrapper for a file name in the local folder.
     * @param c the context
     * @param filename the filename (with extension) of a file
     * @return the File wrapper or null
     */
    public static File createFile(Context c, String filename) {
        File f = null;
        // Returns null for a null context or an empty name; only the path is built and nothing is
        // created on disk.
        if (c != null && !TextUtils.isEmpty(filename)) {
            File parent = getDir(c);
            if (parent != null) {
                String storage = parent.getAbsolutePath();
                f = new File(storage + "/" + filename);
            }
        }

        return f;
    }

    /**
     * Helper method to find a file name that is not yet used, from a base file name and extension.
     * @param c the context
     * @param filenameBase the base of the file path
     * @param extension the extension (with the leading dot)
     * @return the File wrapper or null
     */
    public static File createNewFile(Context c, String filenameBase, String extension) {
        File storageDir = getDir(c);

        if (storageDir == null)
            return null;

        String parent = storageDir.getAbsolutePath();
        // An empty base falls back to "file" and a null extension to none, so createNewFile(c,
        // null, null) first tries <dir>/file.
        String path = TextUtils.isEmpty(filenameBase) ? "file" : filenameBase;
        String ext = (extension == null) ? "" : extension;
        File f = new File(parent + "/" + path + ext);
        if (f.exists()) {
            // Suffixes run from -001 to -999; e.g. if IMG.jpg exists and IMG-001.jpg doesn't, the
            // result is IMG-001.jpg.
            for (int i = 1; i < 1000; i++) { // arbitrary large number
                String num = String.format(Locale.ENGLISH, "-%03d", i);
                File temp = new File(parent + "/" + path + num + ext);
                if (!temp.exists()) {
                    f = temp;
                    break;
                }
            }
        }

        // When all 999 suffixes are taken, f still holds the original existing path, which is
        // returned after this warning.
        if (f.exists()) {
            logger.warn("Could not find a file name without duplicates.");
        }

        return f;
    }

    /**
     * Gets a new text file in the local folder.
     * @param c the context
     * @return the new file
     */
    @SuppressLint("SimpleDateFormat")
    public static File createTextFile(Context c) {
        // Create a note file name
        String sdf = "yyyy-MM-dd";
        // The stamp uses the device's default locale and time zone and has no time part, so a
        // second note on the same day gets a numeric suffix from createNewFile, e.g.
        // note-<date>-001.txt.
        String timeStamp = new SimpleDateFormat(sdf).format(new Date());

        String path = "note-" + timeStamp;

        // Ensure that the storage directory exists, creating it in the process (if necessary)
        return createNewFile(c, path, ".txt");
    }

    /**
     * Gets a new image file in the local folder where taken pictures are stored.
     * @param c the context
     * @return the new file
     */
    @SuppressLint("SimpleDateFormat")
    public static File createImageFile(Context c) {
        // Create an image file name
        String sdf = "yyyy-MM-dd";
        // Same day-only stamp as createTextFile, so same-day pictures are told apart only by
        // createNewFile's suffix.
        String timeStamp = new SimpleDateFormat(sdf).format(new Date());
        String imageFileName = "IMG-" + timeStamp;

        // Ensure that the storage directory exists, creating it in the process (if necessary)
        return createNewFile(c, imageFileName, ".jpg");
    }

    /**
     * Checks if the app is running on Android SDK 2.2+
     */
    public static boolean hasFroyo() {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Checks if the app is running on Android SDK 2.3+
     */
    public static boolean hasGingerbread() {
        // Can use static final constants like GINGERBREAD, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Checks if the app is running on Android SDK 3.0+
     */
    public static boolean hasHoneycomb() {
        // Can use static final constants like HONEYCOMB, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Checks if the app is running on Android SDK 3.1+
     */
    public static boolean hasHoneycombMR1() {
        // Can use static final constants like HONEYCOMB, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Checks if the app is running on Android SDK 4.1+
     */
    public static boolean hasJellyBean() {
        // Can use static final constants like JELLY_BEAN, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Scales down an image to the specified dimensions - used for thumbnails
     */
    @SuppressWarnings("resource")
    public static boolean scaleDownImage(Context ctx, File f, int reqWidth, int reqHeight) throws FileNotFoundException {

        // Decodes a sampled bitmap from the file and then writes it back to the same file, so the
        // source is replaced.
        Bitmap bmp = ImageUtils.decodeSampledBitmapFromUri(ctx, FileUtils.getUri(f), reqWidth, reqHeight);
        // Opening the FileOutputStream truncates the file, so decoding must finish before this
        // line or there would be nothing left to read.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));

        try {
            // PNG is lossless, so the quality argument of 100 has no effect, and a JPEG source
            // ends up holding PNG data under its old name.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        finally {
            // Closing in finally releases the stream even if compress throws.
            ResourceUtil.tryClose(bos);
        }

        // Always returns true; a failure shows up only as an exception.
        return true;
    }

    public static boolean isThumbFileType(String filePath) {
        boolean isThumb = false;

        // The type comes from the path's extension alone; PNG, JPEG, GIF and BMP count as
        // thumbnail types and every other type gives false.
        DocumentTypeHelper.DocumentType docType = DocumentTypeHelper.getDocumentTypeByExtension(filePath);

        switch (docType) {
            case PNG:
            case JPEG:
            case GIF:
            case BMP:
                isThumb = true;
                break;
            default:
                break;
        }

        return isThumb;
    }

    public static String getThumbsPath(Context c, String filename) {
        String filePath = null;
        String fname = filename;
        // Only the last path segment is kept, e.g. a/b/pic.png becomes pic.png, so same-named
        // files from different folders map to one thumbnail path.
        if (fname.contains("/"))
            fname = fname.substring(fname.lastIndexOf('/') + 1);

        File parent = CloakUtils.getDir(c);
        if (parent != null) {
            String makeDir = parent.getAbsolutePath();
            File thumbs = new File(makeDir + "/thumbs/");

            // Returns null if the thumbs folder is missing and can't be made; the thumbnail file
            // itself is never created here.
            if (!thumbs.exists()) {
                if (!thumbs.mkdirs()) {
                    logger.warn("Failed to create thumbnail folder.");
                    return filePath;
                }
            }

            filePath = makeDir + "/thumbs/" + fname;
        }

        return filePath;
    }

    /**
     * Returns the name of a file. A path with an extension is preferred; otherwise
     * the display name is queried.
     * @param c the context
     * @param uri a reference to the file (or link)
     * @return the name of the file
     */
    public static String getNameWithExtension(Context c, Uri uri) {
        String path = null;

        // First source: a direct file path from the URI. Any failure is ignored and leaves path
        // null.
        try {
            File f = FileUtils.getFile(uri);
            path = f.getAbsolutePath();
        }
        catch (Exception e) { /* no-op */ }

        // A path without a dot is treated as lacking an extension, and the next source is tried.
        if (path == null || path.lastIndexOf('.') == -1) {
            try {
                path = Utils.getRealPathFromURI(c, uri);
            }
            catch (Exception e) {
                logger.warn("Unable to determine path from uri.", e);
            }
        }

        if (path == null || path.lastIndexOf('.') == -1) {
            try {
                // The query, since it only applies to a single document, will only return
                // one row. There's no need to filter, sort, or select fields, since we want
                // all fields for one document.
                Cursor returnCursor = c.getContentResolver().query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                // An empty result closes the cursor and returns null at once.
                if (!returnCursor.moveToFirst()) {
                    ResourceUtil.tryClose(returnCursor);
                    return null;
                }

                // The display name is returned as is, skipping the dot check and slash trimming
                // applied to the other sources.
                path = returnCursor.getString(nameIndex);
                ResourceUtil.tryClose(returnCursor);
                return path;
            }
            catch (Exception e) {
                logger.warn("Failed to query display name.", e);
            }
        }
        // Keeps the part after the last slash, e.g. /sdcard/Download/a.pdf gives a.pdf; a path
        // with no dot becomes null.
        if (path != null && path.lastIndexOf('.') != -1) {
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        else
            path = null;

        return path;
    }
}
