/*
 * Wraps an HBase Connection as the storage layer's ConnectionMask, handing out table and admin
 * wrappers over it. Every instance shares one fixed thread pool, which is passed to each HTable1_0
 * it creates for parallel coprocessor calls.
 */
package org.miteto.diskstorage.hbase;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;

public class HConnection1_0 implements ConnectionMask {
    private final Connection cnx;

    private ExecutorService threadPool;

    public static ExecutorService getThreadPoolExecutorInstance() {
        return ThreadPoolExecutorEnum.INSTANCE.getInstance();
    }

    /**
     * Enum holder whose pool is created once, when INSTANCE is first used, and sized at twice the
     * processor count, e.g. 16 threads on 8 cores; nothing here shuts it down.
     */
    private enum ThreadPoolExecutorEnum {
        INSTANCE;
        private ExecutorService singleton = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors() * 2);

        private ExecutorService getInstance() {
            return singleton;
        }
    }

    public HConnection1_0(Connection cnx) {
        this.cnx = cnx;
        this.threadPool = getThreadPoolExecutorInstance();
    }

    public HConnection1_0(Connection cnx, String name) {
        this.cnx = cnx;
        this.threadPool = getThreadPoolExecutorInstance();
    }

    @Override
    public TableMask getTable(String name) throws IOException {
        // Each call builds a new table wrapper that shares this connection and the common pool.
        return new HTable1_0(cnx.getTable(TableName.valueOf(name)), threadPool);
    }

    @Override
    public AdminMask getAdmin() throws IOException {
        return new HBaseAdmin1_0(cnx.getAdmin());
    }

    @Override
    public void close() throws IOException {
        // Closes only the HBase connection; the shared pool keeps running for other instances.
        cnx.close();
    }

    @Override
    public List<HRegionLocation> getRegionLocations(String tableName) throws IOException {
        // A region locator is obtained on every call.
        return cnx.getRegionLocator(TableName.valueOf(tableName)).getAllRegionLocations();
    }

    @Override
    public boolean isClose() {
        return cnx.isClosed();
    }
}
