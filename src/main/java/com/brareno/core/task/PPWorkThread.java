/*
 * One cached thread pool, which reuses idle threads and creates new ones as tasks arrive, with no
 * upper limit.
 */
package com.brareno.core.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background executor of PPTask.
 */
public class PPWorkThread {
    private static final Executor executor = Executors.newCachedThreadPool();

    public static Executor getExecutor() {
        return executor;
    }
}
