/*
 * Shared pool with a bounded queue, sized from MultiThreadUtil's fields at construction. A full
 * queue sends submitters to WaitForCompletionRejectedExecutionHandler, which blocks them until
 * there is space.
 */
package com.quanotro.common.multiThread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class BatchThreadPoolExecutor extends ThreadPoolExecutor {
    public BatchThreadPoolExecutor() {
        super(
                MultiThreadUtil.getCoreThreadPoolSize(),
                MultiThreadUtil.getMaximumThreadPoolSize(),
                MultiThreadUtil.getThreadKeepAliveTime(),
                MultiThreadUtil.getThreadKeepAliveTimeUnit(),
                new ArrayBlockingQueue<Runnable>(MultiThreadUtil.getThreadPoolQueueSize()));
        this.setRejectedExecutionHandler(new WaitForCompletionRejectedExecutionHandler());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // Unblock the thread in WaitForCompletionRejectedExecutionHandler.rejectedExecution and getResult
        MultiThreadUtil.lock.lock();
        try {
            // Wakes one submitter blocked on a full queue, but every getResult caller, since any
            // of their batches may hold the finished task.
            MultiThreadUtil.lockConditionOneThread.signal();
            MultiThreadUtil.lockConditionAllThreads.signalAll();
        } finally {
            MultiThreadUtil.lock.unlock();
        }
    }
}
