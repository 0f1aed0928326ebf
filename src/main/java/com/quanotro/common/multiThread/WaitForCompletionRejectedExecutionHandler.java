package com.quanotro.common.multiThread;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Makes submission block on a full queue instead of throwing RejectedExecutionException.
 */
public class WaitForCompletionRejectedExecutionHandler
    implements RejectedExecutionHandler
{
    public WaitForCompletionRejectedExecutionHandler() {
    }

    // If thread pool queue is full, wait until a task completes and retry
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // A shut down executor rejects every task, so retrying it would never end.
        if (executor.isShutdown()) {
            throw new RejectedExecutionException("Executor is shut down");
        }
        // Runs on the submitting thread, so that caller waits here.
        MultiThreadUtil.lock.lock();
        try {
            // Loop, because another submitter may refill the queue before this thread wakes.
            while (executor.getQueue().remainingCapacity() == 0) {
                MultiThreadUtil.lockConditionOneThread.await();
            }
            executor.execute(r);
        } catch (InterruptedException e) {
            // r is not submitted: keep the interrupt and tell the caller.
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException(e);
        } finally {
            MultiThreadUtil.lock.unlock();
        }
    }
}
