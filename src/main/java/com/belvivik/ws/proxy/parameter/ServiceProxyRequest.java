/*
 * Base request parameters: a refresh flag plus progress state that one thread writes while others
 * read it. Total, progress and completion share one lock so progress always stays between zero and
 * total. Completion can be set once and is never cleared. toString renders the object as indented
 * JSON through JsonUtil.
 */
package com.belvivik.ws.proxy.parameter;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ServiceProxyRequest {
    private boolean refresh;
    protected ServiceLogger logger = Log.getLogger(getClass());

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Always true here, and JsonIgnore keeps it out of the JSON form; the method is public and
     * non-final, so subclasses can override it to reject their input.
     */
    @JsonIgnore
    public boolean isValid() {
        return true;
    }

    private boolean completed = false;
    private Object completionLock = new Object();
    private long total = 0;

    public long getTotal() {
        synchronized (completionLock) {
            return total;
        }
    }

    public void setTotal(long total) {
        synchronized (completionLock) {
            this.total = total;
            if (this.total < 0) {
                this.total = 0;
            }
        }
    }

    private long progress = 0;

    public long getProgress() {
        synchronized (completionLock) {
            return progress;
        }
    }

    /**
     * Clamps into 0..total: with total 100, setProgress(150) stores 100 and setProgress(-5) stores
     * 0. A later setTotal does not re-clamp progress.
     */
    public void setProgress(long progress) {
        synchronized (completionLock) {
            this.progress = progress;
            if (this.progress < 0) {
                this.progress = 0;
            } else if (this.progress > this.total) {
                this.progress = this.total;
            }
        }
    }

    /**
     * Adds a delta, which may be negative, and then clamps the same way: progress 90 plus 20 with
     * total 100 gives 100.
     */
    public void addProgress(long progress) {
        synchronized (completionLock) {
            this.progress += progress;
            if (this.progress < 0) {
                this.progress = 0;
            } else if (this.progress > this.total) {
                this.progress = this.total;
            }
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Latches: once completed is true, later calls, even setCompleted(false), leave it true.
     */
    public void setCompleted(boolean completed) {
        try {
            synchronized (completionLock) {
                if (!this.completed) {
                    this.completed = completed;
                }
            }
        } catch (Exception ex) {
            logger.warn("Failed to set completion.", ex);
        }

    }

    @Override
    public String toString() {
        return JsonUtil.toJsonString(this, true);
    }
}
