/*
 * Static entry point that runs method calls on one shared BatchThreadPoolExecutor, either grouped
 * into numbered batches kept in jobMap or as a lone FutureTask. A batch is created by
 * createNewBatch or by the batch form of executeJob. It is fed further jobs under its id and
 * drained by repeated getResult calls until BatchNotRunningException. A timer started at class
 * load sweeps jobMap, cancelling batches that run too long and removing idle ones past batchTTL.
 * The lock and its two conditions are shared with the other batch classes, and code that takes
 * both lock and jobMap takes lock first.
 */
package com.quanotro.common.multiThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

public class MultiThreadUtil {

    private static final Logger log = Logger.getLogger(MultiThreadUtil.class);

    // Configurable parameters. Changes values with setter
    private static int coreThreadPoolSize = 16;
    private static int maximumThreadPoolSize = 256;
    private static long threadKeepAliveTime = 30;
    private static TimeUnit threadKeepAliveTimeUnit = TimeUnit.SECONDS;
    private static int threadPoolQueueSize = 1000;
    /**
     * Seed for getUniqueId, which increments before returning, so the first batch id is
     * -2147483647.
     */
    private static int uniqueId = Integer.MIN_VALUE;

    /**
     * The wrapper synchronizes single calls, but iteration must lock on the map itself, as the
     * timer does.
     */
    protected static Map<Integer, BatchJob> jobMap = Collections.synchronizedMap(new HashMap<Integer, BatchJob>());
    /**
     * Built after the size fields above so its constructor reads their set values; declared above
     * them it would see zeros and its constructor would throw IllegalArgumentException.
     */
    private static ThreadPoolExecutor executor = new BatchThreadPoolExecutor();
    protected static ReentrantLock lock = new ReentrantLock();
    /**
     * Awaited by the rejection handler while the queue is full; signalled once per finished task.
     */
    protected static Condition lockConditionOneThread = lock.newCondition();
    /**
     * Awaited by BatchJob.getResult; signalled after every finished task and by cancelBatch.
     */
    protected static Condition lockConditionAllThreads = lock.newCondition();

    private static long batchTTL = 30000;             // 30 seconds, non running batch is removed if exceed this ttl. Used as default, configurable using setter
    private static long maxExecutionTime = 3600000;   // 1 hour, running batch is cancelled if exceed this ttl.
    private static long gcTimerTick = 1000;           // 1 second, timer task checks jobs for expiry every tick
    private static Timer timer = new Timer();
    static {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // lock before jobMap, in the order BatchJob.getResult takes them, because cancelBatch
                // below takes lock too.
                lock.lock();
                try {
                    synchronized(jobMap) {
                        // Both cut-offs count from a batch's creation. With the defaults, a batch
                        // created at t=0 is cancelled if still running after t=3600000, and it is
                        // removed once idle and past t=30000, even if some results were never
                        // read.
                        long expireTime = System.currentTimeMillis() - batchTTL;
                        long batchShutdownTime = System.currentTimeMillis() - maxExecutionTime;
                        for (Iterator<BatchJob> batchJobIt = jobMap.values().iterator(); batchJobIt.hasNext(); ) {
                            BatchJob batchJob = batchJobIt.next();
                            // Shutdown running batch if it exceeds max execution time
                            if (batchJob.isBatchRunning()) {
                                if (batchJob.getStartTime() < batchShutdownTime) {
                                    log.info("Cancel batch: " + batchJob.getId());
                                    // The timer thread already holds lock, and cancelBatch's own
                                    // lock.lock() succeeds because ReentrantLock is reentrant. The
                                    // batch stays in jobMap until a later tick finds it not
                                    // running and older than batchTTL.
                                    batchJob.cancelBatch();
                                }
                            } else {
                                if (batchJob.getStartTime() < expireTime) {
                                    // Removes the job, if it does not have running batch in it and it exceeds expiry ttl
                                    log.info("Remove batch: " + batchJob.getId());
                                    batchJobIt.remove();
                                }
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        };

        // Runs the sweep immediately and then every gcTimerTick milliseconds, 1000 by default.
        timer.schedule(timerTask, 0, gcTimerTick);
    }

    /**
     * Registers an empty batch. getResult on it throws BatchNotRunningException at once and drops
     * it, and the timer removes it after batchTTL if no job is added.
     */
    public static int createNewBatch() {
        int batchId = getUniqueId();
        BatchJob batchJob = new BatchJob(batchId);
        synchronized(jobMap) {
            jobMap.put(batchId, batchJob);
        }
        return batchId;
    }

    // Creates a new batch and execute a job. Returns batchId for new batch, or back the batchId given to it
    public static int executeJob(Integer batchId, Object classObject, String methodName, Object[] args, boolean sameTransaction)
        throws Exception
    {
        // A null id starts a new batch; a given id must still be in jobMap, so one already drained
        // by getResult, cancelled or swept by the timer is refused.
        if (batchId == null) {
            batchId = getUniqueId();
        }
        else {
            if (!jobMap.containsKey(batchId)) {
                throw new Exception("Invalid batchId: " + batchId);
            }
        }

        BatchJob batchJob = jobMap.get(batchId);
        if (batchJob == null) {
            batchJob = new BatchJob(batchId);
            synchronized(jobMap) {
                jobMap.put(batchId, batchJob);
            }
        }

        Transaction tx = null;
        // Only an active transaction of the calling thread is passed on; otherwise the task runs
        // with no transaction on its pool thread.
        if (sameTransaction) {
            tx = getActiveTx();
        }

        // Fork this call to new thread
        batchJob.executeJob(classObject, methodName, args, tx);

        return batchId;
    }

    // FutureTask is returned. Use task.get() to get the result. Can be called multiple times
    public static FutureTask executeJob(Object classObject, String methodName, Object[] args, boolean sameTransaction)
        throws Exception
    {
        Transaction tx = null;
        if (sameTransaction) {
            tx = getActiveTx();
        }

        // Fork this call to new thread
        FutureTask task = new FutureTask(new BatchCallable(classObject, methodName, args, tx));
        executor.execute(task);
        return task;
    }

    private static Transaction getActiveTx()
        throws Exception
    {
        Transaction tx = null;
        TransactionManager tm = GenericTransactionManagerLookup.getTransactionManager();
        Transaction currentTx = tm.getTransaction();
        if (currentTx != null && currentTx.getStatus() == Status.STATUS_ACTIVE) {
            tx = currentTx;
        }
        return tx;
    }

    // Throws BatchNotRunningException if all threads started by this batch has completed or all thread were terminated
    public static Object getResult(int batchId)
        throws Exception
    {
        BatchJob batchJob = jobMap.get(batchId);

        if (batchJob != null) {
            try {
                // A failed task's ExecutionException passes through unchanged; only a cancelled
                // task's CancellationException becomes BatchNotRunningException.
                return batchJob.getResult();
            } catch (CancellationException e) {
                // no more running job in this batch
                throw new BatchNotRunningException(batchId);
            }
        } else {
            throw new BatchNotRunningException(batchId);
        }
    }

    public static boolean isBatchActive(int batchId) {
        // True until getResult drains the batch, cancelBatch removes it or the timer sweeps it,
        // even after all its tasks have finished.
        return jobMap.containsKey(batchId);
    }

    public static boolean isBatchRunning(int batchId) {
        BatchJob batchJob = jobMap.get(batchId);
        if (batchJob != null) {
            return batchJob.isBatchRunning();
        }
        return false;
    }

    public static boolean isBatchUnconsumed(int batchId) {
        BatchJob batchJob = jobMap.get(batchId);
        if (batchJob != null) {
            return batchJob.isBatchUnconsumed();
        }
        return false;
    }

    public static void cancelBatch(int batchId) {
        BatchJob batchJob = jobMap.get(batchId);
        if (batchJob != null) {
            batchJob.cancelBatch();
            synchronized(jobMap) {
                // Removed right after cancelling, so later getResult calls for this id throw
                // BatchNotRunningException and executeJob refuses it.
                jobMap.remove(batchId);
            }
        }
    }

    public static int getCoreThreadPoolSize() {
        return coreThreadPoolSize;
    }

    public static void setCoreThreadPoolSize(int coreThreadPoolSize) {
        MultiThreadUtil.coreThreadPoolSize = coreThreadPoolSize;
        executor.setCorePoolSize(coreThreadPoolSize);
    }

    public static int getMaximumThreadPoolSize() {
        return maximumThreadPoolSize;
    }

    public static void setMaximumThreadPoolSize(int maximumThreadPoolSize) {
        MultiThreadUtil.maximumThreadPoolSize = maximumThreadPoolSize;
        executor.setMaximumPoolSize(maximumThreadPoolSize);
    }

    public static long getThreadKeepAliveTime() {
        return threadKeepAliveTime;
    }

    public static void setThreadKeepAliveTime(long threadKeepAliveTime) {
        MultiThreadUtil.threadKeepAliveTime = threadKeepAliveTime;
        executor.setKeepAliveTime(threadKeepAliveTime, threadKeepAliveTimeUnit);
    }

    public static TimeUnit getThreadKeepAliveTimeUnit() {
        return threadKeepAliveTimeUnit;
    }

    public static void setThreadKeepAliveTimeUnit(TimeUnit threadKeepAliveTimeUnit) {
        MultiThreadUtil.threadKeepAliveTimeUnit = threadKeepAliveTimeUnit;
        executor.setKeepAliveTime(threadKeepAliveTime, threadKeepAliveTimeUnit);
    }

    public static int getThreadPoolQueueSize() {
        return threadPoolQueueSize;
    }

    public static void setThreadPoolQueueSize(int threadPoolQueueSize) {
        MultiThreadUtil.threadPoolQueueSize = threadPoolQueueSize;
    }

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public static void shutdown() {
        timer.cancel();
        // Stops the sweep and lets queued tasks finish. Later submissions reach the rejection
        // handler, which then throws RejectedExecutionException instead of waiting.
        executor.shutdown();
    }

    private static synchronized int getUniqueId() {
        // Synchronized on the class so concurrent callers get distinct ids. It wraps from
        // Integer.MAX_VALUE to Integer.MIN_VALUE, so an id repeats only after 2^32 batches.
        if (uniqueId == Integer.MAX_VALUE) {
            uniqueId = Integer.MIN_VALUE;
        } else {
            uniqueId++;
        }
        return uniqueId;
    }

    public static long getBatchTTL() {
        return batchTTL;
    }

    public static void setBatchTTL(long batchTTL) {
        // The timer reads this on every tick, so a new value applies from the next sweep.
        MultiThreadUtil.batchTTL = batchTTL;
    }

    public static long getGcTimerTick() {
        return gcTimerTick;
    }

    public static void setGcTimerTick(long gcTimerTick) {
        MultiThreadUtil.gcTimerTick = gcTimerTick;
    }
}
