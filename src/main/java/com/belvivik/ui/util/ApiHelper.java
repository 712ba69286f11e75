/*
 * Tracks asynchronous service operations by long request id and keeps each reply Intent for
 * callers to poll. One shared instance is created under sLOCK, and its constructor registers a
 * local broadcast receiver for every action from Operations.getOperations. startOperation marks an
 * id as pending and starts the service 100 ms later. The receiver files the reply under its id,
 * clears the pending mark, and clears the signing-in flag when a "login" reply arrives. Callers
 * poll isHappening and getResult, then call handled to drop both entries; teardown unregisters the
 * receiver so the next getInstance builds a fresh instance.
 */
package com.belvivik.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belvivik.util.StatusCode;

import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHelper {

    private static final Logger logger = LoggerFactory.getLogger("ApiHelper");

    private static ApiHelper sInstance = null;
    private static final Object sLOCK = new Object();
    private static final Object sRESULT_LOCK = new Object();
    private Context mContext;
    private Random mRandom = new Random();
    /**
     * Replies keyed by request id. An entry stays until handled is called or until the same id is
     * reused by request or startOperation.
     */
    private Map<Long, Intent> mRequests = new ConcurrentHashMap<>();
    /**
     * Ids of operations that were started and have not been answered yet.
     */
    private Set<Long> mPending = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Guarded by sRESULT_LOCK. Changes are announced through PropertyUtils only when the value
     * actually flips.
     */
    private boolean mSigningIn = false;
    protected BroadcastReceiver mReceiver;


    /**
     * Only the application context is kept, so the shared instance holds no activity. Registration
     * comes last because it needs both mContext and mReceiver already set.
     */
    protected ApiHelper(Context context) {
        mReceiver = createReceiver();
        mContext = context.getApplicationContext();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(getReceiver(), getIntentFilter());
    }

    //region Static

    public static ApiHelper getInstance(Context context) {
        synchronized (sLOCK) {
            if (sInstance == null) {
                sInstance = new ApiHelper(context);
            }

            return sInstance;
        }
    }

    /**
     * The old instance is unregistered first, so it stops filling maps that nobody reads any more.
     */
    public static void teardown() {
        synchronized (sLOCK) {
            if (sInstance != null) {
                sInstance.unregister();
            }

            sInstance = null;
        }
    }

    //endregion

    public Map<Long, Intent> getRequests() {
        return mRequests;
    }

    //region Local Broadcast

    protected BroadcastReceiver createReceiver() {
        return new ApiBroadcastReceiver(this);
    }

    protected BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void unregister() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getReceiver());
    }

    public Intent getResult(Long id) {
        return mRequests.get(id);
    }

    public boolean isHappening(Long id) {
        synchronized (sRESULT_LOCK) {
            return mPending.contains(id);
        }
    }

    /**
     * Picks a random id and drops any stored reply under it, so an earlier result can't be read as
     * the answer to the new request.
     */
    public Long request() {
        Long requestId = mRandom.nextLong();
        mRequests.remove(requestId);
        return requestId;
    }

    public void setSigningIn(boolean signingIn) {
        synchronized (sRESULT_LOCK) {
            if (mSigningIn != signingIn) {
                mSigningIn = signingIn;

                PropertyUtils.propertyChanged("signingIn", signingIn);
            }
        }

    }

    public boolean isSigningIn() {
        synchronized (sRESULT_LOCK) {
            return mSigningIn;
        }
    }

    /**
     * Called after a result has been consumed; removes the id from both the reply map and the
     * pending set.
     */
    public void handled(Long requestId) {
        mRequests.remove(requestId);
        mPending.remove(requestId);
    }

    //endregion

    //region Local Broadcast

    public Long startOperation(final Intent intent) {
        // An id of 0 means the intent carries none. A new id is then generated and written back
        // into the intent, so the service answers under the id returned here.
        Long reqId = intent.getLongExtra(Constants.EX_REQUEST_ID, 0);
        if (reqId == 0L) {
            reqId = request();
            intent.putExtra(Constants.EX_REQUEST_ID, reqId);
        }

        // Any old reply is cleared and the id marked pending before the service starts. From the
        // moment the id is returned, isHappening is true and getResult is null until the reply
        // arrives.
        getRequests().remove(reqId);
        mPending.add(reqId);
        // new Handler() binds to the calling thread's Looper, so this method has to be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getContext().startService(intent);
            }
        }, 100);

        return reqId;
    }

    protected IntentFilter getIntentFilter() {
        final IntentFilter infil = new IntentFilter();
        for (String op : Operations.getOperations()) {
            infil.addAction(op);
        }
        return infil;
    }

    //endregion

    //region Inner Types

    protected static class ApiBroadcastReceiver extends BroadcastReceiver {

        protected ApiHelper helper;

        public ApiBroadcastReceiver(@NonNull final ApiHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A reply without an id is filed under -1.
            final Long requestId = intent.getLongExtra(Constants.EX_REQUEST_ID, -1);
            helper.getRequests().put(requestId, intent);
            helper.mPending.remove(requestId);

            final String op = intent.getAction();
            // The status defaults to 0 when absent and is only logged here.
            final int stat = intent.getIntExtra(Constants.EX_STATUS, 0);
            logger.debug("ApiHelper : {} | Status : {}", op, StatusCode.toString(stat));

            // setSigningIn takes the same lock again, which Java monitors allow. Only the "login"
            // action changes state; every other reply is only stored above.
            synchronized (sRESULT_LOCK) {
                switch (op) {
                    case "login":
                        helper.setSigningIn(false);
                        break;
                }
            }
        }
    }
    //endregion
}
