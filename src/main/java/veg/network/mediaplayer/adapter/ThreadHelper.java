package veg.network.mediaplayer.adapter;

/**
 * Runs runt() on a thread of its own. The same instance can be started again: every start() makes
 * a new thread.
 */
public abstract class ThreadHelper {

    /**
     * Holds only the thread of the latest start(), so stop() reaches only that one.
     */
    private Thread thread = null;

    public abstract void runt();

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runt();
            }
        });
        thread.start();
    }

    /**
     * Interrupts the running thread. With waitMs > 0 it then waits up to waitMs for the thread to
     * end; with -1 it only signals and returns at once.
     */
    public void stop(int waitMs) {
        // A local copy keeps the check and the interrupt on the same thread, even if start()
        // replaces the field meanwhile.
        Thread t = thread;
        if (t == null)
            return;
        t.interrupt();
        // A waitMs of 0 also returns without waiting.
        if (waitMs > 0) {
            try {
                t.join(waitMs);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which catching InterruptedException
                // clears.
                Thread.currentThread().interrupt();
            }
        }
    }
}
