/*
 * Lazily resolves one JTA TransactionManager and caches it in a static field. The first call looks
 * it up under the JNDI name, and if that throws or yields null it falls back to Narayana's
 * in-process manager. The accessor is synchronized, so threads racing on the first call cannot
 * each perform a lookup.
 */
package com.quanotro.common.multiThread;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * Finds the JTA TransactionManager: the container's in JNDI, or else Narayana's own.
 */
public class GenericTransactionManagerLookup {

    private static final Logger log = Logger.getLogger(GenericTransactionManagerLookup.class);

    private static final String JNDI_NAME = "java:/TransactionManager";

    private static TransactionManager transactionManager = null;

    /**
     * Looked up once; every later call returns the same manager.
     */
    public static synchronized TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            try {
                transactionManager = (TransactionManager) new InitialContext().lookup(JNDI_NAME);
            } catch (NamingException e) {
                // The lookup failure is swallowed here, and the null check below then picks the
                // fallback.
                log.debug("No TransactionManager at " + JNDI_NAME + ", using Narayana's", e);
            }
            if (transactionManager == null) {
                transactionManager = com.arjuna.ats.jta.TransactionManager.transactionManager();
            }
        }
        return transactionManager;
    }
}
