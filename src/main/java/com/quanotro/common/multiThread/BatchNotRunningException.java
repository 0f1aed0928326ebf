/*
 * Thrown when a batch id is unknown or has nothing left to hand out.
 */
package com.quanotro.common.multiThread;

public class BatchNotRunningException extends Exception {
    public BatchNotRunningException(int batchId) {
        super("Batch batchId: " + batchId + " is not running");
    }
}
