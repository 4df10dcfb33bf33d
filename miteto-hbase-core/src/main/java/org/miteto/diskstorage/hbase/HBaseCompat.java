/*
 * Version-specific HBase operations: setting compression on a column family, building table
 * descriptors and adding families to them, setting a Delete's timestamp, and creating connections
 * that are returned as ConnectionMask so callers never touch version-specific connection classes.
 */
package org.miteto.diskstorage.hbase;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;

public interface HBaseCompat {

    /**
     * The algorithm is passed as a name string; turning it into a codec setting is left to each
     * implementation.
     */
    public void setCompression(HColumnDescriptor cdef, String algorithm);

    /**
     * Create a new {@link HTableDescriptor}.
     *
     * @param name of table
     * @return new table descriptor instance
     */
    public HTableDescriptor newTableDescriptor(String name);

    public ConnectionMask createConnection(Configuration config) throws IOException;

    /**
     * Overload that also takes a preferred ID; how that ID is used is up to the implementation.
     */
    public ConnectionMask createConnection(Configuration config, String preferredID) throws IOException;

    public void addColumnFamilyToTableDescriptor(HTableDescriptor tdesc, HColumnDescriptor cdesc);

    public void setTimestamp(Delete d, long timestamp);
}
