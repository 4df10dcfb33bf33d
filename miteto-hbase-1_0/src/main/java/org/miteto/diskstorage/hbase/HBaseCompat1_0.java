/*
 * Adapts the storage layer's HBaseCompat interface to the HBase client API built on
 * HTableDescriptor, HColumnDescriptor and ConnectionFactory. Callers can then create connections,
 * table descriptors and deletes without touching these client classes. Both createConnection
 * overloads open a new HBase connection and wrap it in HConnection1_0.
 */
package org.miteto.diskstorage.hbase;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.io.compress.Compression;

public class HBaseCompat1_0 implements HBaseCompat {

    @Override
    public void setCompression(HColumnDescriptor cd, String algo) {
        cd.setCompressionType(Compression.Algorithm.valueOf(algo));
    }

    @Override
    public ConnectionMask createConnection(Configuration conf, String tableName) throws IOException {
        // Each call opens a new HBase connection owned by the caller, who must close the returned
        // mask.
        return new HConnection1_0(ConnectionFactory.createConnection(conf), tableName);
    }

    @Override
    public HTableDescriptor newTableDescriptor(String tableName) {
        // TableName.valueOf rejects an invalid table name with IllegalArgumentException.
        return new HTableDescriptor(TableName.valueOf(tableName));
    }

    @Override
    public ConnectionMask createConnection(Configuration conf) throws IOException {
        return new HConnection1_0(ConnectionFactory.createConnection(conf));
    }

    @Override
    public void addColumnFamilyToTableDescriptor(HTableDescriptor tdesc, HColumnDescriptor cdesc) {
        tdesc.addFamily(cdesc);
    }

    @Override
    public void setTimestamp(Delete d, long timestamp) {
        d.setTimestamp(timestamp);
    }

}
