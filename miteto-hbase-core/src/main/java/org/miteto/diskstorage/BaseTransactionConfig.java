package org.miteto.diskstorage;

/**
 * Configuration of a storage transaction.
 */
public interface BaseTransactionConfig {
}
