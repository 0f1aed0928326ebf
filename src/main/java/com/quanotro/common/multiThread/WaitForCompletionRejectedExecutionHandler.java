package com.quanotro.common.multiThread;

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
        // Runs on the submitting thread, so that caller waits here.
        MultiThreadUtil.lock.lock();
        try {
            // Loop, because another submitter may refill the queue before this thread wakes.
            while (executor.getQueue().remainingCapacity() == 0) {
                MultiThreadUtil.lockConditionOneThread.await();
            }
            // If the wait is interrupted, the exception is printed and r is never submitted.
            executor.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MultiThreadUtil.lock.unlock();
        }
    }
}
