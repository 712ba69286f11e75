/*
 * Describes a job by a public type field that defaults to UNKNOWN; ServiceWorker.getRequest hands
 * out shallow clones of it.
 */
package com.belvivik.ws.proxy.transaction;

public class ServiceWorkerRequest implements Cloneable {
    public RequestType type = RequestType.UNKNOWN;

    public enum RequestType {
        UNKNOWN,
        ADMIN_CERTIFICATES,
        CERTIFICATES,
        UPLOAD_ITEM,
        UPLOAD_LICENSES,
        UPLOAD_SLICES,
        DOWNLOAD_ITEM,
        DOWNLOAD_SLICES,
        DOWNLOAD_INFO,
        GET_FOLDER_INFO,
        GET_DOCUMENTS,
        DOWNLOAD_LICENSES,
        SYNC_ALL_ENDPOINTS,
        SYNC_SINGLE_ENDPOINT
    }

    /**
     * Returns null if super.clone throws, and the copy shares any objects the original refers to.
     */
    protected ServiceWorkerRequest clone() {
        ServiceWorkerRequest clone = null;
        try {
            clone = (ServiceWorkerRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            // Should not happen, since this class is Cloneable.
        }
        return clone;
    }

}
