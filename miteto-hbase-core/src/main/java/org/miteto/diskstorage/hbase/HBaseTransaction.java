/*
 * Store transaction for the HBase backend that only forwards its configuration to
 * AbstractStoreTransaction.
 */
package org.miteto.diskstorage.hbase;

import org.miteto.diskstorage.BaseTransactionConfig;
import org.miteto.diskstorage.common.AbstractStoreTransaction;

public class HBaseTransaction extends AbstractStoreTransaction {

    public HBaseTransaction(final BaseTransactionConfig config) {
        super(config);
    }
}
