/*
 * Keeps the configuration a store transaction was created with and hands it back unchanged; a null
 * config is stored as given.
 */
package org.miteto.diskstorage.common;

import org.miteto.diskstorage.BaseTransactionConfig;

/**
 * Base of the store transactions, holding their configuration.
 */
public abstract class AbstractStoreTransaction {

    private final BaseTransactionConfig config;

    public AbstractStoreTransaction(BaseTransactionConfig config) {
        this.config = config;
    }

    public BaseTransactionConfig getConfiguration() {
        return config;
    }
}
