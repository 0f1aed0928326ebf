/*
 * Wraps a reflective method call so a pool thread can run it, optionally inside a transaction
 * taken from the submitting thread. The constructor resolves the Method once from the receiver's
 * class, or from a Class passed for a static call, and call() invokes it with the stored args.
 */
package com.quanotro.common.multiThread;

import com.quanotro.common.reflect.Reflection;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class BatchCallable implements Callable
{
    private Object classObject = null;      // null if static method
    private Method method = null;
    private Object[] args = null;
    private Transaction tx = null;

    public BatchCallable(Object classObject, String methodName, Object[] args, Transaction tx)
    {
        Class clazz = null;

        // A Class argument marks a static call, so classObject stays null and invoke ignores the
        // receiver.
        if (classObject instanceof Class) {
            clazz = (Class)classObject;
        } else {
            clazz = classObject.getClass();
            this.classObject = classObject;
        }

        this.method = Reflection.di().findMethod(clazz, methodName, args);
        this.args = args;
        this.tx = tx;
    }

    @Override
    public Object call()
        throws Exception
    {
        TransactionManager tm = GenericTransactionManagerLookup.getTransactionManager();
        // Detaches any transaction this pool thread still holds before running, so when tx is null
        // the method runs with no transaction attached.
        tm.suspend();
        Object result = null;
        if (tx != null) {
            try {
                tm.resume(tx);
                result = method.invoke(classObject, args);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Detach it again, so the transaction does not stay on this pool thread while the
                // submitter ends it.
                tm.suspend();
            }
        } else {
            result = method.invoke(classObject, args);
        }
        return result;
    }
}
