/*
 * One pool for the whole process: the class cannot be instantiated, and nothing here shuts the
 * pool down.
 */
package com.belvivik.ws.proxy.transaction;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks off the calling thread on one shared pool. The pool grows as needed, so a task that
 * waits on other submitted tasks cannot starve them.
 */
public final class TaskExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    /**
     * The context is not used by the pool; it is taken so callers need not care how tasks run.
     */
    public static Future<?> submit(Context context, Runnable task) {
        // The returned Future reports when the task is done and keeps any exception the task
        // threw, so an error surfaces only if the caller calls get.
        return executor.submit(task);
    }
}
