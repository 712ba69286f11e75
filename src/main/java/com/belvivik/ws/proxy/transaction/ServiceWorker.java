/*
 * Base for background jobs that run either on TaskExecutor or on the caller's thread. A subclass
 * supplies work(), which reads the request and fills in the shared ServiceWorkerResponse. start
 * needs a non-null request, or it only sets status 100002. Exceptions that escape work set status
 * 100007 and fire completion.
 */
package com.belvivik.ws.proxy.transaction;

import android.content.Context;

import com.belvivik.util.StatusCode;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background task that performs work such as networking or file operations.
 * <p>
 * The work can be aborted. The worker does not return a result, but populates the response
 * properties. Callers have to watch the response, or register a listener to get notified
 * when it is ready.
 */
public abstract class ServiceWorker implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(ServiceWorker.class);

    // Service Request Context
    protected ServiceWorkerRequest request;


    // Service Response Context
    protected ServiceWorkerResponse response;

    // Application Context
    protected Context context = null;

    protected Object responseLock = new Object();

    protected ServiceProxyManager proxyManager = null;

    /**
     * Creates an empty response lazily if none was set; the lock makes concurrent first callers
     * share one instance.
     */
    public ServiceWorkerResponse getResponse() {
        if (this.response != null)
            return this.response;
        else {
            synchronized (responseLock) {
                if (this.response == null)
                    this.response = new ServiceWorkerResponse();
            }

            return this.response;
        }
    }

    /**
     * Null is ignored, so the existing response is kept.
     */
    public void setResponse(ServiceWorkerResponse response) {
        if (response != null)
            this.response = response;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns a shallow copy, so changing its type leaves the worker's request alone; throws
     * NullPointerException if no request is set.
     */
    public ServiceWorkerRequest getRequest() {
        return this.request.clone();
    }

    protected Future<?> future = null;

    /**
     * Rejects a null context. The request stays null until the three-argument constructor or a
     * subclass sets it.
     */
    public ServiceWorker(Context context) {
        request = null;
        response = new ServiceWorkerResponse();

        if (context == null)
            throw new IllegalArgumentException("Context cannot be null");
        this.context = context;
        proxyManager = ServiceProxyManager.getInstance(context);
    }

    /**
     * Unlike setResponse, this accepts a null resp and stores it.
     */
    public ServiceWorker(Context context, ServiceWorkerRequest req, ServiceWorkerResponse resp) {
        this(context);
        request = req;
        response = resp;
    }

    /**
     * Starts the work, either on the task executor or on the calling thread.
     *
     * @return the future of the submitted task, or null when run on the calling thread
     */
    public Future<?> start(Context context, boolean blocking) {
        try {
            if (request == null)
                throw new IllegalArgumentException("Null request");
            // Non-blocking runs go through run(), which has its own catch; blocking runs call
            // work() directly, so its exceptions reach the catches below.
            if (!blocking) {
                future = TaskExecutor.submit(context, this);
            } else
                work();
        } catch (IllegalArgumentException ex) {
            logger.error("Invalid input .", ex);
            // Only the status is set here; no completion listeners fire for a null request.
            response.setLastStatus(100002);
        } catch (Exception ex) {
            logger.error("Failed to finish work.", ex);
            // A status already set by work() is kept; only the unset value 0 becomes 100007 and
            // fires completion.
            if (response.getLastStatus() == 0) {
                response.setLastStatus(100007);
                response.setCompleted();
            }
        }
        // Null for blocking runs or when submission threw.
        return future;
    }

    /**
     * Call to stop the worker from running. Worker may not be able to acknowledge the
     * cancellation.
     */
    public boolean abort() {
        boolean cancelled = false;
        if (future != null) {
            // We will send interrupt signal.
            cancelled = future.cancel(true);

            if (cancelled)
                logger.debug("Worker interrupt signalled");
        }
        return cancelled;
    }

    /**
     * Final, so every executor run keeps this crash handling; unlike start, it overwrites any
     * status with 100007.
     */
    @Override
    public final void run() {
        try {
            work();
        } catch (Exception ex) {
            logger.error("Worker crashed with exception", ex);
            response.setLastStatus(100007);
            response.setCompleted();
        }
    }

    /**
     * The work done by the worker. The default implementation signals completion and logs
     * the final status.
     */
    public void work() {
        // Listeners are fired and cleared before logging; request must be non-null here.
        response.setCompleted();
        logger.info("Worker {} finished with status {}.", request.type, StatusCode.toString(response.getLastStatus()));
    }

}
