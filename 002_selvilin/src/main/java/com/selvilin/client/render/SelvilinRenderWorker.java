/*
 * Runs background render tasks on one fixed pool of daemon threads, created when the class loads
 * and shared by every caller. submit returns a CompletableFuture for each task. shutdown stops the
 * pool for the rest of the class's life.
 */
package com.selvilin.client.render;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class SelvilinRenderWorker {
    private static final int MAX_WORKER_THREADS = 4;
    /**
     * Leaves one core free and caps the pool at four threads, for example 8 cores gives min(4, 7)
     * = 4. With 1 core, max(1, 0) keeps it at 1.
     */
    private static final int THREAD_COUNT = Math.max(1, Math.min(MAX_WORKER_THREADS, Runtime.getRuntime().availableProcessors() - 1));
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(
                    runnable,
                    "Selvilin Render Worker " + THREAD_ID.incrementAndGet()
            );
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    });

    private SelvilinRenderWorker() {
    }

    public static int threadCount() {
        return THREAD_COUNT;
    }

    public static <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, EXECUTOR);
    }

    public static void shutdown() {
        // Interrupts running tasks and drops queued ones. Later submits are rejected because the
        // pool is never recreated.
        EXECUTOR.shutdownNow();
    }
}
