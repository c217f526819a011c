package com.misaria.impl.util.concurrent.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool of threads that runs callables asynchronously. Its threads are daemons, since
 * nothing shuts the pool down: they never keep the JVM alive.
 */
public class MisaRiaConcurrentTaskExecutor {
    private final ExecutorService executorService;

    /**
     * @param threadPoolSize The number of threads in the pool.
     */
    public MisaRiaConcurrentTaskExecutor(int threadPoolSize) {
        this.executorService = Executors.newFixedThreadPool(threadPoolSize, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the callable on a thread of the pool; its outcome is for the callable itself to keep.
     *
     * @param callable The work to run.
     */
    public void execute(Callable<?> callable) {
        executorService.submit(callable);
    }
}
