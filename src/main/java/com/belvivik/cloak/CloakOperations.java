/*
 * Defines the action strings for requests that CloakService handles, and builds intents that
 * target that service. The static block passes this class to addAllOperations as soon as the class
 * loads, and CloakApplication also does so in onCreate. Every createIntent overload ends in
 * Operations.createIntent with CloakService.class, a request id that may be null, and optional
 * extras.
 */
package com.belvivik.cloak;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.belvivik.ui.util.Operations;

public class CloakOperations extends Operations {
    //Local service operations
    public final static String ACTION_SEND_REQUEST = "send_request";
    public final static String ACTION_SEND_RESPONSE = "send_response";
    /**
     * MessageHelper both starts fetches with this action and listens for broadcasts carrying it,
     * so the result broadcast must use the same string as its intent action.
     */
    public final static String ACTION_FETCH_MESSAGES = "fetch_messages";
    public final static String ACTION_DELETE_MESSAGE = "delete_message";
    public final static String ACTION_UPDATE_STATUS = "update_status";

    //Local service operations
    public final static String ACTION_CLOAK_FILE = "cloak_file";
    public final static String ACTION_UNCLOAK_FILE = "uncloak_file";
    public final static String ACTION_DOWNLOAD_LICENSE = "download_license";
    public final static String ACTION_CLOAK_TEXT = "cloak_text";

    //Certificate operations
    public final static String ACTION_BACKUP_BOX = "backup_box";
    public final static String ACTION_BACKUP_DROPBOX = "backup_dropbox";
    public final static String ACTION_LIST_FILES = "list_files";
    public final static String ACTION_UPLOAD_DROPBOX = "upload_dropbox";
    public final static String ACTION_CREATE_CERTIFICATE = "create_certificate";
    public final static String ACTION_RECOVER_CERTIFICATE = "recover_certificat";

    static {
        //Register all the operations
        addAllOperations(CloakOperations.class);
    }

    /**
     * Sends the intent without extras; callers such as MessageHelper pass a null reqId.
     */
    public static void startService(@NonNull Context context, @NonNull String op, Long reqId) {
        context.startService(createIntent(context, op, reqId));
    }

    public static Intent createIntent(@NonNull Context context, @NonNull String op, Long reqId) {
        return createIntent(context, op, reqId, null);
    }

    /**
     * The extra bundle may be null, as the shorter overload passes.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull String op, Long reqId, Bundle extra) {
        return Operations.createIntent(context, CloakService.class, op, reqId, extra);
    }
}
