package com.belvivik.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvivik.ui.CommonService;
import com.belvivik.ui.OpHandler;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to help an OperationHandler interpret actions
 */
public class OperationHelper {
    private static final Logger logger = LoggerFactory.getLogger(OperationHelper.class);
    /**
     * Processes all annotated actions for the specified object
     *
     * @param service
     */
    public static <T extends CommonService> void initService(@NonNull T service) {
        // Scans only once per service: the registered flag is set afterwards, so later calls add
        // nothing. Only public @OpHandler methods that return an Intent and take one Intent are
        // kept. Other methods and empty op names are skipped silently, and a later method with the
        // same op replaces an earlier one.
        if (!service.isRegistered()) {
            for (Method m : service.getClass().getMethods()) {
                if (m.isAnnotationPresent(OpHandler.class)
                        && Intent.class.isAssignableFrom(m.getReturnType())
                        && m.getParameterTypes().length == 1 && Intent.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    OpHandler oh = m.getAnnotation(OpHandler.class);
                    for (String op : oh.value()) {
                        if (!TextUtils.isEmpty(op)) {
                            logger.debug("Adding service handler for service={}, op={}, method={}", service.getClass(), op, m.getName());
                            service.getCallbacks().put(op, m);
                        }
                    }
                }
            }
            service.setRegistered(true);
        }
    }

    /**
     * Processes all annotated actions for the specified object
     *
     * @param source
     */
    public static void initCallbacks(@NonNull OperationHandler source) {
        // Unlike initService, an empty op or a handler that does not take exactly one Intent
        // throws. Each op is added to the filter before the parameter check, so a method that
        // throws still leaves its op in the filter.
        Class<?> clazz = source.getClass();
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            if (m.isAnnotationPresent(OpHandler.class)) {
                OpHandler handler = m.getAnnotation(OpHandler.class);
                for (String op : handler.value()) {
                    if (TextUtils.isEmpty(op)) {
                        throw new RuntimeException("Operation cannot be empty.");
                    }
                    logger.debug("Adding action : {}", op);
                    source.getFilter().addAction(op);
                    //now add callback method.
                    Class<?>[] params = m.getParameterTypes();
                    if (params != null && params.length == 1 && Intent.class.isAssignableFrom(params[0])) {
                        source.getCallbacks().put(op, m);
                    } else {
                        throw new RuntimeException("Operation handler method must take Intent");
                    }
                }
            }
        }
    }

    /**
     * handles the incoming intent
     * This will lookup the handler method for the intent's action and invoke it.
     *
     * @param source
     * @param intent
     */
    public static void handleCallBack(@NonNull OperationHandler source, @NonNull Intent intent) {
        // The request is marked handled before dispatch, even when no handler is found or the
        // handler throws.
        Long requestId = intent.getLongExtra(Constants.EX_REQUEST_ID, -1l);
        ApiHelper.getInstance(source.getContext()).handled(requestId);

        String action = intent.getAction();
        //now dispatch the action
        if (TextUtils.isEmpty(action)) {
            logger.debug("Action is empty. skip.");
        }
        try {
            Method m = source.getCallbacks().get(action);
            if (m != null) {
                m.invoke(source, intent);
            } else {
                logger.debug("Action handler not found for {}", action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Handler failures, including the InvocationTargetException from invoke, are rethrown
            // unchecked on the Handler's thread.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a reusable Broadcast receiver
     *
     * @param source the source of operation handler
     * @return
     */
    public static BroadcastReceiver createReceiver(@NonNull final OperationHandler source) {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                // make sure we are still registered.
                if (source.isRegistered()) {
                    // The flag is checked again on receipt because a broadcast may still arrive
                    // after unregistering. Dispatch is posted to the source's Handler, so
                    // callbacks run on that Handler's thread.
                    source.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            logger.debug("Handling callback : {}", intent.getAction());
                            handleCallBack(source, intent);
                        }
                    });
                }
            }
        };
    }

    /**
     * Tells the helper to listen for the result. The caller need to create a sticky or regular Broadcast Receiver
     * and specify it as the argument.
     *
     * @param source
     * @param receiver
     * @param register
     */
    public static void listenForResults(@NonNull OperationHandler source, @NonNull BroadcastReceiver receiver, boolean register) {
        // Does nothing when the flag already matches. Registering with no actions in the filter
        // sets the flag but registers nothing.
        if (register != source.isRegistered()) {
            source.setRegistered(register);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(source.getContext());
            if (!register) {
                logger.debug("unregistering listener");
                lbm.unregisterReceiver(receiver);
            } else {
                if (source.getFilter().countActions() > 0) {
                    lbm.registerReceiver(receiver, source.getFilter());
                    logger.debug("registered listener");
                }
            }
        }
    }
}
