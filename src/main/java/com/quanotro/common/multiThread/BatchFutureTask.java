/*
 * Future that remembers whether its result was requested, letting BatchJob hand each outcome out
 * once.
 */
package com.quanotro.common.multiThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BatchFutureTask extends FutureTask {

    private boolean isConsumed = false;

    protected BatchFutureTask(Callable callable) {
        super(callable);
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    @Override
    public Object get()
        throws InterruptedException, ExecutionException
    {
        // Set before super.get(), so a failed or cancelled task counts as consumed even when get
        // throws.
        isConsumed = true;
        return super.get();
    }
}
