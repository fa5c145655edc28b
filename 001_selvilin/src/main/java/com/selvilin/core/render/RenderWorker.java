/*
 * Runs supplied tasks on a shared fixed pool of daemon threads and returns each result as a
 * CompletableFuture. The pool is built once when the class loads, so threadCount always reports
 * the same size. Once shutdown has been called, the pool is stopped for good and later submits are
 * rejected by the executor.
 */
package com.selvilin.core.render;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class RenderWorker {
    private static final int MAX_THREADS = 4;
    /**
     * Leaves one processor free and caps the pool at four threads, but never goes below one. With
     * 8 processors this gives min(4, 7) = 4, with 2 it gives 1, and with 1 it gives max(1, 0) = 1.
     */
    private static final int THREAD_COUNT = Math.max(1, Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors() - 1));
    private static final AtomicInteger THREAD_ID = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Selvilin Render Worker " + THREAD_ID.incrementAndGet());
            // Daemon threads let the JVM exit even if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        }
    });

    private RenderWorker() {}

    public static int threadCount() {
        return THREAD_COUNT;
    }

    public static <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, EXECUTOR);
    }

    public static void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones, and this static pool cannot
        // be restarted.
        EXECUTOR.shutdownNow();
    }
}
