package veg.network.mediaplayer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of worker threads for the thumbnail tasks.
 */
public class ThreadPool {

    private final ExecutorService executor;

    public ThreadPool(int threadCount) {
        // threadCount must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        executor = Executors.newFixedThreadPool(threadCount);
    }

    public void runTask(Runnable task) {
        // After close(), this throws RejectedExecutionException.
        executor.execute(task);
    }

    /**
     * Interrupts the workers and drops queued tasks. It does not wait for them: it runs on the UI
     * thread, often under the list lock the workers take, and workers wait for UI-thread posts.
     */
    public void close() {
        executor.shutdownNow();
    }
}
