package com.tw.beldelio.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One cached thread pool for the whole app. Each submitted task runs on an idle thread if there is
 * one, otherwise on a new thread, with no upper limit.
 */
public class ExcutorPool {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void submit(Runnable runnable) {
        pool.execute(runnable);
    }
}
