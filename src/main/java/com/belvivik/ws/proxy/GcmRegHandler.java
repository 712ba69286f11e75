/*
 * Registers and unregisters this device's GCM token with the server for the signed-in user, and
 * remembers in SettingsManager the last token registered for each user. A repeated register call
 * with an unchanged token returns 0 without reaching the server. Both methods need a manager that
 * has a credential, a session and a non-empty user name. When those are missing, or the sender id
 * is empty, they return 100007; otherwise they return the GCM client's last status.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.belvivik.util.SettingsManager;
import com.belvivik.ws.client.common.GcmRegClient;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegHandler {
    private static final String TAG = "GcmRegHandler";

    public static int register(@NonNull Context context, @NonNull String senderId) {

        int status = 100007;

        if(TextUtils.isEmpty(senderId)) {
            Log.w(TAG, "GCM Sender ID cannot be empty.");
        } else {
            ServiceProxyManager manager = ServiceProxyManager.getInstance(context);

            if(manager.getCredential() == null || !manager.hasSession()
                    || TextUtils.isEmpty(manager.getCredential().getUserName())) {
                Log.d(TAG, "No credential/session/username.");
            } else {
                // first check if this device has already been registered.
                String regId;
                try {
                    final InstanceID instanceID = InstanceID.getInstance(context);
                    // getToken is a blocking call. If it fails with IOException, the method
                    // returns 100007 at once, before any server call.
                    regId = instanceID.getToken(senderId, "GCM", null);
                } catch (IOException e) {
                    Log.w(TAG, "Unable to get GCM registration token.", e);
                    return 100007;
                }

                String username = manager.getCredential().getUserName();
                String savedId = SettingsManager.getGcmRegId(context, username);
                // A token equal to the one saved for this user counts as already registered, so 0
                // is returned without contacting the server.
                if(regId.equals(savedId)) {
                    return 0;
                }

                // we need to register it.
                GcmRegClient client = new GcmRegClient(manager);
                // The application package name is sent as the registration category.
                String category = context.getApplicationContext().getPackageName();
                boolean result = client.register(category, regId);
                if(result) {
                    Log.d(TAG, "GCM token registered.");
                    // The token is saved only on success, so after a failure the next register
                    // call tries the server again.
                    SettingsManager.setGcmRegId(context, username, regId);
                } else {
                    Log.w(TAG, "Failed to register GCM token: " + client.getLastStatusMessage());
                }

                // The client's status is returned whether registration succeeded or failed.
                status = client.getLastStatus();
            }
        }

        return status;
    }

    public static int unregister(@NonNull Context context) {

        int status = 100007;

        ServiceProxyManager manager = ServiceProxyManager.getInstance(context);

        if(manager.getCredential() == null || !manager.hasSession()
                || TextUtils.isEmpty(manager.getCredential().getUserName())) {
            Log.d(TAG, "No credential/session/username.");
        } else {
            String username = manager.getCredential().getUserName();
            // The token sent for removal is the one saved at registration, not a freshly fetched
            // one.
            String savedId = SettingsManager.getGcmRegId(context, username);

            GcmRegClient client = new GcmRegClient(manager);
            String category = context.getApplicationContext().getPackageName();
            boolean result = client.unregister(category, savedId);
            if(result) {
                Log.d(TAG, "GCM token unregistered.");
                // Clearing the saved token makes the next register call go to the server even if
                // the token has not changed.
                SettingsManager.setGcmRegId(context, username, null);
            } else {
                Log.w(TAG, "Failed to unregister GCM token: " + client.getLastStatusMessage());
            }

            status = client.getLastStatus();
        }

        return status;

    }
}
