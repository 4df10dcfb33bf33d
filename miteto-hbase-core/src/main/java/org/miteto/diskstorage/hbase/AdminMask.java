package org.miteto.diskstorage.hbase;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.hbase.HTableDescriptor;

/**
 * The calls of {@link Admin} that the store makes, in a form that each HBase shim implements
 * on its own version's admin.
 */
public interface AdminMask extends Closeable {

    /**
     * Mask to call {@link Admin#createTable(TableDescriptor)}
     */
    void createTable(HTableDescriptor desc) throws IOException;
}
