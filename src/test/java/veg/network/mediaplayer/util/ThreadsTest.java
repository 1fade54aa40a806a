/*
 * Checks two thread helpers against tasks that sleep 20 s. ThreadPool.close must return at once
 * yet still interrupt a running task. A ThreadHelper must run runt again after stop. It must also
 * return from stop(1000) well before its timeout. Latches let the test thread wait for the
 * workers' progress.
 */
package veg.network.mediaplayer.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import veg.network.mediaplayer.adapter.ThreadHelper;

public class ThreadsTest {

    @Test
    public void poolCloseReturnsAtOnceAndInterruptsASleepingTask() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        ThreadPool pool = new ThreadPool(2);
        pool.runTask(new Runnable() {
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    try {
                        Thread.sleep(300); // still busy when close() has returned
                    } catch (InterruptedException e2) {
                    }
                    interrupted.countDown();
                }
            }
        });
        // Waiting for the start makes close() meet a task inside its sleep rather than one still
        // queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        long t0 = System.nanoTime();
        pool.close();
        // 200 ms is below the task's 300 ms sleep after the interrupt, so a close() that waited
        // for the task would fail here.
        assertTrue("close() waited", System.nanoTime() - t0 < TimeUnit.MILLISECONDS.toNanos(200));
        // A count still at 1 shows the task was busy when close() returned.
        assertEquals(1, interrupted.getCount());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void helperRunsAgainAfterStop() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // The array lets the anonymous runt see the new latch the test swaps in before the second
        // start.
        final CountDownLatch[] ran = {new CountDownLatch(1)};
        ThreadHelper helper = new ThreadHelper() {
            @Override
            public void runt() {
                runs.incrementAndGet();
                ran[0].countDown();
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                }
            }
        };
        helper.start();
        assertTrue(ran[0].await(5, TimeUnit.SECONDS));
        helper.stop(-1);

        ran[0] = new CountDownLatch(1);
        // runs reaching 2 at the end shows this second start ran runt again.
        helper.start();
        assertTrue(ran[0].await(5, TimeUnit.SECONDS));
        long t0 = System.nanoTime();
        helper.stop(1000);
        // The bound is under both the 1000 ms given to stop and the 20 s sleep, so runt's sleep
        // must have been interrupted.
        assertTrue(System.nanoTime() - t0 < TimeUnit.MILLISECONDS.toNanos(900));
        assertEquals(2, runs.get());
    }
}
