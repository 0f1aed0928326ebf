/*
 * Tracks the tasks submitted under one batch id and hands their outcomes back one per getResult
 * call. Each executeJob wraps a call in BatchCallable and BatchFutureTask, records it and gives it
 * to the shared executor. getResult waits on MultiThreadUtil's lockConditionAllThreads, which
 * BatchThreadPoolExecutor.afterExecute and cancelBatch signal. The timer in MultiThreadUtil uses
 * isBatchRunning and getStartTime to cancel or remove old batches.
 */
package com.quanotro.common.multiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.transaction.Transaction;

public class BatchJob {

    /**
     * Taken at construction, so a batch's age for timeout and removal counts from its creation,
     * not from its last task.
     */
    private long startTime = System.currentTimeMillis();
    private List<BatchFutureTask> futureList = Collections.synchronizedList(new ArrayList<BatchFutureTask>());
    private int id;

    public BatchJob(int id) {
        this.id = id;
    }

    public void executeJob(Object classObject, String methodName, Object[] args, Transaction tx)
        throws Exception
    {
        BatchFutureTask future = new BatchFutureTask(new BatchCallable(classObject, methodName, args, tx));
        // Recorded before execute, so scans of this list never miss a task that finishes
        // immediately.
        futureList.add(future);
        MultiThreadUtil.getExecutor().execute(future);
    }

    // Throws BatchNotRunningException if all threads started by this batch has completed or all thread were terminated
    public Object getResult()
        throws Exception
    {
        // Holding lock through the scan means afterExecute's signalAll, which needs the same lock,
        // cannot fall between the scan and await and be lost.
        MultiThreadUtil.lock.lock();
        boolean isRunningOrNotAllConsumed = true;
        try {
            // Results come back in submission order among finished tasks, not in completion order:
            // with [A consumed, B running, C done] this call returns C's result. A cancelled task
            // is done and unconsumed, so its get throws CancellationException once.
            while (isRunningOrNotAllConsumed) {
                isRunningOrNotAllConsumed = false;
                synchronized (futureList) {
                    for (BatchFutureTask future : futureList) {
                        if (future.isDone()) {
                            if (future.isConsumed()) {
                                continue;
                            } else {
                                return future.get();
                            }
                        } else {
                            if (future.isCancelled()) {
                                continue;
                            }
                            isRunningOrNotAllConsumed = true;
                            continue;
                        }
                    }
                }
                // With nothing running or unconsumed, including an empty batch from
                // createNewBatch, the batch is removed, the loop ends and the method throws.
                if (isRunningOrNotAllConsumed) {
                    // if we found an unprocessed task, block for a completed task
                    MultiThreadUtil.lockConditionAllThreads.await();
                } else {
                    // The batch is dead, remove it from job map
                    synchronized (MultiThreadUtil.jobMap) {
                        MultiThreadUtil.jobMap.remove(id);
                    }
                }
            }
        } finally {
            MultiThreadUtil.lock.unlock();
        }
        throw new BatchNotRunningException(id);
    }

    public boolean isBatchRunning() {
        synchronized (futureList) {
            for (BatchFutureTask future : futureList) {
                if (future.isDone() == true) {
                    continue;
                } else {
                    if (future.isCancelled() == true) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Any threads that have not completed or not consumed are unconsumed
    public boolean isBatchUnconsumed() {
        synchronized (futureList) {
            for (BatchFutureTask future : futureList) {
                if (future.isDone() == true && future.isConsumed() == false) {
                    return true;
                }
                if (future.isDone() == false && future.isCancelled() == false) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelBatch() {
        synchronized (futureList) {
            for (BatchFutureTask future : futureList) {
                if (future.isDone() == false) {
                    // cancel(true) interrupts a task already running. The signalAll then wakes
                    // getResult callers so they rescan, and purge drops cancelled tasks still
                    // queued in the executor.
                    future.cancel(true);
                }
            }
        }
        MultiThreadUtil.lock.lock();
        try {
            MultiThreadUtil.lockConditionAllThreads.signalAll();
        } finally {
            MultiThreadUtil.lock.unlock();
        }
        MultiThreadUtil.getExecutor().purge();
    }

    public long getStartTime() {
        return startTime;
    }

    public int getId() {
        return id;
    }
}
