/*
 * Extends the shared status code set with integer codes from 10001 to 10005 for cloud storage
 * failures. It also maps any code back to its constant name by reflection.
 */
package com.belvivik.cloak.utils;

import com.belvivik.util.StatusCode;

import java.lang.reflect.Field;

public class CloakStatus extends StatusCode {

    /**
     * Client is not signed in to Dropbox.
     */
    public static final int DROPBOX_NOT_SIGNED_IN = 10001;

    /**
     * Client is not signed in to Box.
     */
    public static final int BOX_NOT_SIGNED_IN = 10002;

    /**
     * An error occurred delegating to Dropbox.
     */
    public static final int DROPBOX_ERROR = 10003;

    /**
     * An error occurred delegating to Box.
     */
    public static final int BOX_ERROR = 10004;

    /**
     * The upload was interrupted.
     */
    public static final int BOX_UPLOAD_INTERRUPTED = 10005;

    /**
     * Retrieves the error code constant.
     * @param status the status code
     * @return a string representing the error code
     */
    public static String toString(int status) {
        // getFields returns public fields, including those inherited from StatusCode, so codes
        // defined there resolve to their names too; the first field whose value matches wins.
        for (Field f : CloakStatus.class.getFields()) {
            String name = "INVALID_ERROR_CODE";
            try {
                // getInt(null) reads the static field's value; a code that no field holds lets the
                // loop finish and yields the fallback name.
                if (f.getInt(null) == status) {
                    name = f.getName();
                    return name;
                }
            } catch (Exception e) {
                return name;
            }
        }
        return "INVALID_ERROR_CODE";
    }
}
