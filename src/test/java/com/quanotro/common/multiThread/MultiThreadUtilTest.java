/*
 * Tests MultiThreadUtil's job and batch API through reflective calls on the nested Jobs class.
 * Single jobs return a future, while batch jobs share an id whose results are drawn one at a time
 * with getResult. Latches hold jobs in place so the tests can observe running, unconsumed and
 * finished batch states, cancellation, queue back-pressure and transaction propagation. Tests that
 * change static settings such as the batch TTL or pool sizes put them back in finally blocks,
 * since the other tests use the same pool.
 */
package com.quanotro.common.multiThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.Test;

/**
 * The pool and the timer are static and shared by the whole JVM, so nothing here shuts them down.
 */
public class MultiThreadUtilTest {

    /**
     * Public and static so reflection can reach its methods; add is an instance method and the
     * rest are static, covering both kinds of target.
     */
    public static class Jobs {
        public int add(int a, int b) {
            return a + b;
        }

        /**
         * Takes an Integer rather than an int, so a null argument can still match it.
         */
        public static String describe(String text, Integer count) {
            return text + " x" + count;
        }

        public static String await(CountDownLatch latch) throws InterruptedException {
            latch.await();
            return "released";
        }

        /**
         * started tells the test the job is running; interrupted is counted down only if the sleep
         * is cut short by an interrupt.
         */
        public static void sleepUntilInterrupted(CountDownLatch started, CountDownLatch interrupted) {
            started.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        }

        public static Transaction currentTransaction() throws Exception {
            return GenericTransactionManagerLookup.getTransactionManager().getTransaction();
        }

        public static void fail() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * The test expects getResult on a batch with nothing left to throw BatchNotRunningException
     * and leave the batch inactive.
     */
    private static void assertNotRunning(int batchId) throws Exception {
        try {
            MultiThreadUtil.getResult(batchId);
            fail();
        } catch (BatchNotRunningException e) {
            assertFalse(MultiThreadUtil.isBatchActive(batchId));
        }
    }

    @Test
    public void executeJobRunsInstanceAndStaticMethods() throws Exception {
        // The int arguments are boxed to Integer, which matches add's int parameters; get blocks
        // until the job has run.
        assertEquals(5, MultiThreadUtil.executeJob(new Jobs(), "add", new Object[] {2, 3}, false).get());
        assertEquals("a x2", MultiThreadUtil.executeJob(Jobs.class, "describe", new Object[] {"a", 2}, false).get());
    }

    @Test
    public void methodsAreMatchedByTheirArguments() throws Exception {
        assertEquals("null xnull", MultiThreadUtil.executeJob(Jobs.class, "describe", new Object[] {null, null}, false).get());
        // A null args means no arguments; with sameTransaction false the pool thread has no
        // transaction, so the job returns null.
        assertNull(MultiThreadUtil.executeJob(Jobs.class, "currentTransaction", null, false).get());
        try {
            // A String cannot go to an int parameter, so executeJob itself throws rather than the
            // future, with a message naming the class and method.
            MultiThreadUtil.executeJob(new Jobs(), "add", new Object[] {"2", 3}, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Jobs.class.getName() + ".add"));
        }
    }

    @Test
    public void batchHandsOutEachResultOnce() throws Exception {
        int batchId = MultiThreadUtil.createNewBatch();
        assertEquals(batchId, MultiThreadUtil.executeJob(batchId, new Jobs(), "add", new Object[] {1, 1}, false));
        MultiThreadUtil.executeJob(batchId, new Jobs(), "add", new Object[] {2, 2}, false);
        Set results = new HashSet();
        // The order of the results is not asserted, so they are compared as a set.
        results.add(MultiThreadUtil.getResult(batchId));
        results.add(MultiThreadUtil.getResult(batchId));
        assertEquals(new HashSet(Arrays.asList(2, 4)), results);
        assertNotRunning(batchId);

        // A null batchId starts a new batch and returns its id.
        int newId = MultiThreadUtil.executeJob(null, new Jobs(), "add", new Object[] {3, 3}, false);
        assertEquals(6, MultiThreadUtil.getResult(newId));
        try {
            // An id 1000 below the newest is taken as one never issued, and is expected to be
            // rejected with this message.
            MultiThreadUtil.executeJob(newId - 1000, new Jobs(), "add", new Object[] {1, 1}, false);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid batchId: " + (newId - 1000), e.getMessage());
        }
    }

    @Test
    public void batchStateFollowsItsLife() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        int batchId = MultiThreadUtil.executeJob(null, Jobs.class, "await", new Object[] {latch}, false);
        assertTrue(MultiThreadUtil.isBatchRunning(batchId));
        assertTrue(MultiThreadUtil.isBatchUnconsumed(batchId));

        latch.countDown();
        // Polls because nothing signals when the batch stops running; the result then waits
        // unconsumed.
        while (MultiThreadUtil.isBatchRunning(batchId)) {
            Thread.sleep(10);
        }
        assertTrue(MultiThreadUtil.isBatchUnconsumed(batchId));
        assertTrue(MultiThreadUtil.isBatchActive(batchId));

        assertEquals("released", MultiThreadUtil.getResult(batchId));
        // Taking the only result makes the batch consumed but still active; the test expects only
        // the next getResult to end it.
        assertFalse(MultiThreadUtil.isBatchUnconsumed(batchId));
        assertTrue(MultiThreadUtil.isBatchActive(batchId));
        assertNotRunning(batchId);
    }

    @Test
    public void cancelBatchInterruptsRunningJobs() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        int batchId = MultiThreadUtil.executeJob(null, Jobs.class, "sleepUntilInterrupted", new Object[] {started, interrupted}, false);
        // Waiting for started makes sure cancelBatch hits a job that is running on a thread, not
        // one still in the queue.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        MultiThreadUtil.cancelBatch(batchId);
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertNotRunning(batchId);
    }

    @Test
    public void timerRemovesExpiredBatches() throws Exception {
        // The TTL is static, so it is saved and put back in finally for the other tests.
        long ttl = MultiThreadUtil.getBatchTTL();
        MultiThreadUtil.setBatchTTL(50);
        try {
            int batchId = MultiThreadUtil.executeJob(null, new Jobs(), "add", new Object[] {1, 2}, false);
            long deadline = System.currentTimeMillis() + 5000;
            // The timer runs on its own schedule, so the test polls for up to 5 seconds instead of
            // waiting a fixed time.
            while (MultiThreadUtil.isBatchActive(batchId) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertFalse(MultiThreadUtil.isBatchActive(batchId));
        } finally {
            MultiThreadUtil.setBatchTTL(ttl);
        }
    }

    @Test
    public void sameTransactionRunsJobInTheCallersTransaction() throws Exception {
        TransactionManager tm = GenericTransactionManagerLookup.getTransactionManager();
        assertSame(tm, GenericTransactionManagerLookup.getTransactionManager());
        tm.begin();
        try {
            Transaction tx = tm.getTransaction();
            // With sameTransaction true, the job sees the transaction the test thread began.
            assertEquals(tx, MultiThreadUtil.executeJob(Jobs.class, "currentTransaction", null, true).get());

            // One probe on every pool thread at once: none may still hold the transaction.
            final CountDownLatch all = new CountDownLatch(MultiThreadUtil.getCoreThreadPoolSize());
            // No probe returns before all have started, so the probes hold core-size distinct
            // threads at once, and the thread that ran the transactional job is checked too.
            Callable probe = new Callable() {
                public Object call() throws Exception {
                    all.countDown();
                    all.await();
                    return Jobs.currentTransaction();
                }
            };
            List<Future> probes = new ArrayList<Future>();
            for (int i = 0; i < MultiThreadUtil.getCoreThreadPoolSize(); i++) {
                probes.add(MultiThreadUtil.getExecutor().submit(probe));
            }
            for (Future future : probes) {
                assertNull(future.get(10, TimeUnit.SECONDS));
            }
        } finally {
            // Rolling back in finally ends the transaction on the test thread even when an
            // assertion fails.
            tm.rollback();
        }
        assertNull(MultiThreadUtil.executeJob(Jobs.class, "currentTransaction", null, true).get());
    }

    private static void assertCausedByBoom(ExecutionException e) {
        Throwable cause = e;
        // The IllegalStateException can sit several causes deep, so the chain is walked until it
        // appears.
        while (!(cause instanceof IllegalStateException)) {
            cause = cause.getCause();
        }
        assertEquals("boom", cause.getMessage());
    }

    @Test
    public void failingMethodSurfacesAsExecutionException() throws Exception {
        try {
            // The exception thrown by the method reaches the caller through Future.get as an
            // ExecutionException.
            MultiThreadUtil.executeJob(Jobs.class, "fail", null, false).get();
            fail();
        } catch (ExecutionException e) {
            assertCausedByBoom(e);
        }
        try {
            MultiThreadUtil.getResult(MultiThreadUtil.executeJob(null, Jobs.class, "fail", null, false));
            fail();
        } catch (ExecutionException e) {
            assertCausedByBoom(e);
        }
    }

    @Test
    public void fullQueueMakesSubmitterWait() throws Exception {
        ThreadPoolExecutor executor = MultiThreadUtil.getExecutor();
        // Core is lowered before maximum, since ThreadPoolExecutor refuses a maximum below the
        // core size.
        MultiThreadUtil.setCoreThreadPoolSize(1);
        MultiThreadUtil.setMaximumThreadPoolSize(1);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            // With one thread, these jobs block on the latch and fill the queue until it has no
            // room left.
            while (executor.getQueue().remainingCapacity() > 0) {
                MultiThreadUtil.executeJob(Jobs.class, "await", new Object[] {latch}, false);
            }
            final FutureTask[] last = new FutureTask[1];
            Thread submitter = new Thread() {
                public void run() {
                    try {
                        last[0] = MultiThreadUtil.executeJob(Jobs.class, "await", new Object[] {latch}, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            submitter.start();
            // Still being alive after 300 ms shows that executeJob waits for queue space instead
            // of rejecting.
            submitter.join(300);
            assertTrue(submitter.isAlive());

            // An interrupted submitter stops waiting and gets RejectedExecutionException;
            // Thread.interrupted then confirms the flag was kept and clears it, so later code on
            // this thread is not interrupted.
            Thread.currentThread().interrupt();
            try {
                MultiThreadUtil.executeJob(Jobs.class, "await", new Object[] {latch}, false);
                fail();
            } catch (RejectedExecutionException e) {
                assertTrue(Thread.interrupted());
            }

            // Releasing the latch drains the queue, which lets the waiting submitter enqueue its
            // job and finish.
            latch.countDown();
            submitter.join(10000);
            assertEquals("released", last[0].get(10, TimeUnit.SECONDS));
        } finally {
            latch.countDown();
            // Maximum is raised before core because of the same ordering rule as above.
            MultiThreadUtil.setMaximumThreadPoolSize(256);
            MultiThreadUtil.setCoreThreadPoolSize(16);
        }
    }

    @Test
    public void shutDownPoolRejectsNewJobs() throws Exception {
        // A separate executor is used, so shutting it down leaves the shared pool untouched.
        ThreadPoolExecutor executor = new BatchThreadPoolExecutor();
        executor.shutdown();
        try {
            executor.execute(new FutureTask(new BatchCallable(new Jobs(), "add", new Object[] {1, 1}, null)));
            fail();
        } catch (RejectedExecutionException expected) {
        }
    }
}
