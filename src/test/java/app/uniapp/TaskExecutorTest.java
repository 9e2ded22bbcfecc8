/*
 * Runs one task through TaskExecutor.INSTANCE and checks that it ran on a thread other than the
 * test's. A latch limits the wait to five seconds.
 */
package app.uniapp;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Job 15: a task runs on the shared pool. */
public class TaskExecutorTest {

    @Test
    public void executeRunsTheTaskOnThePool() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> ranOn = new AtomicReference<>();

        TaskExecutor.INSTANCE.execute(() -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The reference is read after await, and the latch orders that read after the task's set.
        assertNotSame(Thread.currentThread(), ranOn.get());
    }
}
