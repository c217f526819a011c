package com.misaria.impl.util.concurrent.task.impl;

import com.misaria.interfaces.logger.MisaRiaLogger;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A callable that runs task(args) and keeps its outcome, a result or a failure, under its key in a
 * blocking map, where getResultObject waits for it at most the timeout.
 */
public abstract class MisaRiaBlockingMapTaskCallable implements Callable<Object> {
    private final Map<String, CompletableFuture<Object>> blockingMap = new ConcurrentHashMap<>();
    private final String key;
    private final Integer timeoutMillis;
    private final Object[] args;
    private final MisaRiaLogger misaRiaLogger;

    public MisaRiaBlockingMapTaskCallable(String key, Integer timeoutMillis, Object[] args, MisaRiaLogger misaRiaLogger) {
        this.key = key;
        this.timeoutMillis = timeoutMillis;
        this.args = args;
        this.misaRiaLogger = misaRiaLogger;
    }

    /**
     * The work to run.
     *
     * @param args The arguments given to the constructor.
     * @return The result that getResultObject gives back.
     * @throws Throwable Any failure, which getResultObject throws in turn.
     */
    public abstract Object task(Object[] args) throws Throwable;

    @Override
    public Object call() {
        CompletableFuture<Object> outcome = blockingMap.computeIfAbsent(key, k -> new CompletableFuture<>());
        try {
            Object result = task(args);
            outcome.complete(result);
            return result;
        } catch (Throwable throwable) {
            misaRiaLogger.debug("task under key:" + key + " failed with:" + throwable);
            outcome.completeExceptionally(throwable);
            return null;
        }
    }

    /**
     * Waits at most the timeout for the outcome kept under the key.
     *
     * @param key The key of the outcome.
     * @return The task's result.
     * @throws Throwable The task's failure, or a TimeoutException when the timeout runs out first;
     *                   the task itself keeps running.
     */
    public Object getResultObject(String key) throws Throwable {
        try {
            return blockingMap.computeIfAbsent(key, k -> new CompletableFuture<>()).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
