/*
 * Implements AdminMask over a given HBase Admin, passing table creation and closing straight
 * through to it; the same Admin is used until close.
 */
package org.miteto.diskstorage.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Admin;

public class HBaseAdmin1_0 implements AdminMask {

    private final Admin adm;

    public HBaseAdmin1_0(Admin adm) {
        this.adm = adm;
    }

    @Override
    public void createTable(HTableDescriptor desc) throws IOException {
        adm.createTable(desc);
    }

    @Override
    public void close() throws IOException {
        adm.close();
    }
}
