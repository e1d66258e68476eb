/*
 * Lazily creates one cached thread pool and hands that same instance to every caller; the lock
 * keeps concurrent first calls from creating two pools.
 */
package com.seldavo.storyengine.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {
    private static ExecutorService sharedExecutor;

    public static synchronized ExecutorService getSharedExecutor() {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newCachedThreadPool();
        }
        return sharedExecutor;
    }

}
