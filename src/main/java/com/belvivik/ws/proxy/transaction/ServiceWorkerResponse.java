/*
 * Mutable outcome of a ServiceWorker: a numeric status, a progress value and a set of listeners
 * told about progress changes and completion. Progress writes go through their own lock, while
 * listener calls hold the synchronized set's monitor. Completion notifies every listener and then
 * empties the set, so a listener that wants later events has to register again.
 */
package com.belvivik.ws.proxy.transaction;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceWorkerResponse {
    private static final Logger logger = LoggerFactory.getLogger(ServiceWorkerResponse.class);
    private int lastStatus;
    protected volatile double progress = 0;
    private final Object progressLock = new Object();
    /**
     * lastUpdateTime starts equal to startTime and is changed in place by setProgress.
     */
    private Date startTime = new Date(System.currentTimeMillis());
    private Date lastUpdateTime = new Date(startTime.getTime());

    public double getProgress() {
        return progress;
    }

    public interface WorkerResponseListener {
        /**
         * Notification that worker completed.
         * All listeners are removed afterwards. It is ok for the implementation
         * to register again. Synchronise will need to be done by implementation.
         *
         * @param response
         */
        void onComplete(ServiceWorkerResponse response);

        /**
         * Change in progress. If the progress is not 0 or 1, the task is not completed.
         * Howver - it is possible onComplete called as soon as progress changed from 0 to 1.
         * Caller code need to deal with exception that might occur in such a scenario.
         *
         * @param response
         */
        void onProgressChanged(ServiceWorkerResponse response);
    }

    // Listener are notified when Progress changed or complete.
    private Set<WorkerResponseListener> listeners = Collections.synchronizedSet(new HashSet<ServiceWorkerResponse.WorkerResponseListener>());

    /**
     * Equal values are skipped: setting 0.5 twice notifies once. Listeners run on the calling
     * thread while the set is locked.
     */
    public void setProgress(double progress) {
        if (progress != this.progress) {
            double oldProgress = this.progress;
            synchronized (progressLock) {
                logger.info("{} : Progress : {}", getClass().getName(), progress);
                this.progress = progress;
                lastUpdateTime.setTime(System.currentTimeMillis());
            }
            if (oldProgress != progress && listeners != null) {
                synchronized (listeners) {
                    for (WorkerResponseListener wrl : listeners) {
                        wrl.onProgressChanged(this);
                    }
                }
                logger.info("{} : Notified listeners : {}", getClass().getName(), listeners.size());
            }
        }
    }

    /**
     * Notifies the listeners registered at that moment and then empties the set, so a second call
     * reaches only listeners added in between.
     */
    public void setCompleted() {
        synchronized (listeners) {
            if (listeners != null) {
                for (WorkerResponseListener wrl : listeners) {
                    wrl.onComplete(this);
                }
            }
            listeners.clear();
        }
    }

    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * ServiceWorker.start treats 0 as unset when it decides whether to overwrite the status with
     * 100007.
     */
    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    /**
     * Null is ignored, and the set drops duplicates, so registering twice still gives one
     * notification.
     */
    public void registerProgressListener(WorkerResponseListener li) {
        if (li != null) {
            synchronized (listeners) {
                listeners.add(li);
            }
        }
    }

    public void unregisterProgressListener(WorkerResponseListener li) {
        if (li != null) {
            synchronized (listeners) {
                listeners.remove(li);
            }
        }

    }
}
