/*
 * Starts message fetches through CloakService and, as one shared instance, listens on the local
 * broadcast manager for their results. fetchLatest and fetchOlder each set an atomic flag before
 * starting the service, so a second call in the same direction returns false while the first is in
 * flight. The receiver clears the matching flag when a FETCH_MESSAGES broadcast arrives, choosing
 * the flag by its FORWARD extra. Older fetches stop starting once a result reports that no more
 * are available. Each result's received and sent counts go to a copy of the registered listeners.
 */
package com.belvivik.cloak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a helper that will be used to trigger new messages fetches.
 * It will log when a fetch has started and finished.
 * <p/>
 * It will also receive the message counts of each finished fetch and it will notify
 * the list of listeners that will be also set here.
 * <p/>
 * API calls: FETCH_MESSAGES
 * RECEIVE: FETCH_MESSAGES
 */
public class MessageHelper {
    private static final ServiceLogger logger = Log.getLogger(MessageHelper.class);

    public interface MessageUpdateListener {
        public void onNewMessageReceived(int countReq, int countResp);
    }

    private static MessageHelper sInstance = null;
    private static final Object sLOCKER = new Object();

    private Context mContext;
    /**
     * Set by fetchLatest and cleared only by the receiver, so if no result broadcast arrives,
     * every later fetchLatest returns false.
     */
    private AtomicBoolean mFetchingLatest = new AtomicBoolean(false);
    private AtomicBoolean mFetchingOlder = new AtomicBoolean(false);
    /**
     * Starts true and turns false only when an older-fetch result carries RES_MORE_AVAILABLE as
     * false; a missing extra counts as true.
     */
    private AtomicBoolean mCanFetchOlder = new AtomicBoolean(true);

    /**
     * Guarded by this instance's monitor; as a set, adding the same listener twice keeps one
     * entry.
     */
    private Set<MessageUpdateListener> updateListeners = new HashSet<MessageUpdateListener>();

    public synchronized void addMessageUpdateListener(MessageUpdateListener l) {
        if (l != null) {
            updateListeners.add(l);
        }
    }

    public synchronized void removeMessageUpdateListener(MessageUpdateListener l) {
        if (l != null) {
            updateListeners.remove(l);
        }
    }

    /**
     * Returns a copy so onReceive can call listeners without holding the lock, and a listener can
     * remove itself during notification without breaking the loop.
     */
    private synchronized Set<MessageUpdateListener> getUpdateListeners() {
        Set<MessageUpdateListener> copy = new HashSet<>();
        copy.addAll(updateListeners);
        return copy;
    }

    /**
     * Registers the receiver at once; tearDown is the only place it is unregistered.
     */
    private MessageHelper(Context context) {
        mContext = context;

        //Add a receiver to get the results of message fetches
        IntentFilter fetchFilter = new IntentFilter();
        fetchFilter.addAction(CloakOperations.ACTION_FETCH_MESSAGES);
        fetchFilter.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, fetchFilter);
    }

    /**
     * Field initializers run before the constructor body, so mReceiver is already set when the
     * constructor registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String op = intent.getAction();
            switch (op) {
                case CloakOperations.ACTION_FETCH_MESSAGES: {
                    // A broadcast without FORWARD counts as a latest fetch and clears
                    // mFetchingLatest.
                    boolean isFetchingLatest = intent.getBooleanExtra(CloakService.Params.FetchMessage.FORWARD.name(), true);

                    if (isFetchingLatest) {
                        mFetchingLatest.set(false);
                        logger.info("Message FETCH LATEST finished");
                    } else {
                        mFetchingOlder.set(false);
                        mCanFetchOlder.set(intent.getBooleanExtra(CloakService.Params.FetchMessage.RES_MORE_AVAILABLE.name(), true));
                        logger.info("Message FETCH OLDER finished");
                    }

                    // Missing counts default to 0, so listeners are still notified with zeros.
                    int countReceived = intent.getIntExtra(CloakService.Params.FetchMessage.RECEIVED.name(), 0);
                    int countSent = intent.getIntExtra(CloakService.Params.FetchMessage.SENT.name(), 0);

                    for (MessageUpdateListener l : getUpdateListeners()) {
                        try {
                            l.onNewMessageReceived(countReceived, countSent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }
            }
        }
    };

    /**
     * Listeners belong to the dropped instance, so after teardown the new instance starts with
     * none.
     */
    public static void tearDown() {
        synchronized (sLOCKER) {
            if (sInstance != null) {
                logger.info("MessageHelper teardown");

                LocalBroadcastManager.getInstance(sInstance.mContext).unregisterReceiver(sInstance.mReceiver);
                sInstance = null;
            }
        }
    }

    public static MessageHelper getInstance(Context context) {
        // Converting to the application context lets every activity share one instance; the helper
        // is rebuilt only when that context object differs.
        context = context.getApplicationContext();
        synchronized (sLOCKER) {
            if (sInstance == null || sInstance.mContext != context) {
                // tearDown takes sLOCKER again, which works because Java monitors are reentrant.
                if (sInstance != null) tearDown();

                sInstance = new MessageHelper(context);
            }
        }
        return sInstance;
    }

    public static boolean fetchLatest(Context context) {
        boolean started = true;
        MessageHelper helper = MessageHelper.getInstance(context);

        // getAndSet returns the old value, so only the call that turns false into true starts the
        // service; two quick calls start one fetch and the second returns false.
        if (!helper.mFetchingLatest.getAndSet(true)) {
            Intent i = CloakOperations.createIntent(context, CloakOperations.ACTION_FETCH_MESSAGES, null);
            i.putExtra(CloakService.Params.FetchMessage.FORWARD.name(), true);

            context.startService(i);

            logger.info("Message FETCH LATEST started");
        } else {
            started = false;
        }

        return started;
    }

    public static boolean fetchOlder(Context context) {
        boolean started = true;
        MessageHelper helper = MessageHelper.getInstance(context);

        // mCanFetchOlder is checked first, so when nothing older remains, mFetchingOlder is left
        // untouched and the call returns false.
        if (helper.mCanFetchOlder.get() && !helper.mFetchingOlder.getAndSet(true)) {
            Intent i = CloakOperations.createIntent(context, CloakOperations.ACTION_FETCH_MESSAGES, null);
            i.putExtra(CloakService.Params.FetchMessage.FORWARD.name(), false);

            context.startService(i);

            logger.info("Message FETCH OLDER started");
        } else {
            started = false;
        }

        return started;
    }
}
