/*
 * Runs submitted tasks on one shared cached pool, which starts threads as needed and reuses idle
 * ones.
 */
package com.calbetor.lib.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background threads for blocking work.
 */
public class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void addTask(Runnable task) {
        executor.execute(task);
    }
}
