/*
 * Wraps an HBase Table as the storage layer's TableMask. Plain reads, writes and scans pass
 * straight through, while coprocessor gets and scans go through HBaseCoprocessorClient. Requests
 * larger than the configured batch size are split into consecutive chunks that run in parallel on
 * a static pool, one runner per chunk. A CountDownLatch makes the caller wait for every chunk
 * before results are joined back in chunk order, and a failure in any chunk surfaces as an
 * IOException only after all chunks finish.
 */
package org.miteto.diskstorage.hbase;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Pair;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorClient;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTable1_0 implements TableMask {

    private static final Logger log = LoggerFactory.getLogger(HTable1_0.class);

    /**
     * Read once at class load from the global graph configuration, so one batch size applies to
     * every instance.
     */
    private static Configuration gdbConf = GraphDatabaseConfiguration.getConf();

    private static int batchSize = gdbConf.get(GraphDatabaseConfiguration.BATCH_COPROCESSOR_SIZE);

    private final Table table;

    private HBaseCoprocessorClient hBaseCoprocessorClient;

    /**
     * Shared by all instances to run chunk runners; it is separate from the pool passed to the
     * constructor.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() * 2);

    /**
     * The supplied pool goes only to the coprocessor client; a failure building that client is
     * rethrown unchecked.
     */
    public HTable1_0(Table table,ExecutorService threadPool) {
        this.table = table;
        try {
            this.hBaseCoprocessorClient = new HBaseCoprocessorClient(table,threadPool);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ResultScanner getScanner(Scan filter) throws IOException {
        return table.getScanner(filter);
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        return table.get(gets);
    }

    @Override
    public Result[] coprocessorGet(List<Get> gets) throws IOException {
        long start = System.currentTimeMillis();
        int size = gets.size();
        // Requests no larger than one batch run directly in the caller's thread with no runners.
        if (size <= batchSize) {
            return hBaseCoprocessorClient.coprocessorGet(gets);
        }

        // Consecutive chunks, e.g. 250 gets with batchSize 100 give chunks of 100, 100 and 50,
        // three runners and a latch of 3; the chunks are views of gets, which must not change
        // while runners work.
        List<List<Get>> partGetList = Lists.partition(gets, batchSize);
        List<PartGetRunner> runnerList = new ArrayList<>(partGetList.size());
        CountDownLatch doneSignal = new CountDownLatch(partGetList.size());
        try {
            for (List<Get> getList : partGetList) {
                PartGetRunner runner = new PartGetRunner(getList, doneSignal);
                runnerList.add(runner);
                threadPool.execute(runner);
            }
            // Returns once every runner has counted down, whether it succeeded or failed.
            doneSignal.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers; runners already submitted keep running.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (Exception e) {
            throw new IOException(e);
        }

        // Sized to the number of gets; runner results are appended in chunk order, so they follow
        // the order of the input list.
        Result[] results = new Result[size];
        List<Result> resultList = new ArrayList<>(size);

        for (PartGetRunner runner : runnerList) {
            // The first failing chunk in order is reported; errors from later chunks are dropped.
            if (runner.exception != null) {
                throw new IOException(runner.exception);
            }
            resultList.addAll(Lists.newArrayList(runner.results));
        }
        resultList.toArray(results);

        if (log.isDebugEnabled()) {
            log.debug("Coprocessor Time cost: {}  gets size is: {} result size is: {}",
                    System.currentTimeMillis() - start, gets.size(), results.length);
        }

        return results;
    }

    @Override
    public void batch(List<Row> writes, Object[] results) throws IOException, InterruptedException {
        table.batch(writes, results);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount, Durability durability) throws IOException {
        return table.incrementColumnValue(row, family, qualifier, amount, durability);
    }

    @Override
    public List<Pair<byte[], List<Result>>> coprocessorScan(List<Pair<byte[], Scan>> scanList, int edgeLimit)
            throws IOException {
        long start = System.currentTimeMillis();

        int size = scanList.size();
        if (size <= batchSize) {
            return hBaseCoprocessorClient.coprocessorScan(scanList, edgeLimit);
        }

        // edgeLimit is passed unchanged to every chunk.
        List<List<Pair<byte[], Scan>>> partScanList = Lists.partition(scanList, batchSize);
        List<PartScanRunner> runnerList = new ArrayList<>(partScanList.size());
        CountDownLatch doneSignal = new CountDownLatch(partScanList.size());
        try {
            for (List<Pair<byte[], Scan>> scanPart : partScanList) {
                PartScanRunner runner = new PartScanRunner(scanPart, edgeLimit, doneSignal);
                runnerList.add(runner);
                threadPool.execute(runner);
            }
            doneSignal.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (Exception e) {
            throw new IOException(e);
        }

        // Chunk results are concatenated in chunk order, so pairs follow the order of scanList.
        List<Pair<byte[], List<Result>>> results = new ArrayList<>(size);
        for (PartScanRunner runner : runnerList) {
            if (runner.exception != null) {
                throw new IOException(runner.exception);
            }
            results.addAll(runner.results);
        }

        if (log.isDebugEnabled()) {
            log.debug("Coprocessor Time cost: {}  result size is: {}",
                    System.currentTimeMillis() - start,  results.size());
        }

        return results;
    }

    /**
     * Execute get by a runnable batch
     */
    private class PartGetRunner implements Runnable {
        private List<Get> getList;

        private Result[] results;

        private Exception exception;

        private CountDownLatch doneSignal;

        PartGetRunner(List<Get> getList, CountDownLatch doneSignal) {
            this.getList = getList;
            this.doneSignal = doneSignal;
        }

        @Override
        public void run() {
            try {
                results = hBaseCoprocessorClient.coprocessorGet(getList);
            } catch (Exception ex) {
                exception = ex;
            } finally {
                // Counting down in finally releases the waiting caller even when the coprocessor
                // call throws.
                doneSignal.countDown();
            }
        }
    }

    /**
     * Execute scan by a runnable batch
     */
    private class PartScanRunner implements Runnable {
        private List<Pair<byte[], Scan>> scanList;

        private List<Pair<byte[], List<Result>>> results;

        private Exception exception;

        private CountDownLatch doneSignal;

        private int edgeLimit;

        PartScanRunner(List<Pair<byte[], Scan>> scanList, int edgeLimit, CountDownLatch doneSignal) {
            this.scanList = scanList;
            this.edgeLimit = edgeLimit;
            this.doneSignal = doneSignal;
        }

        @Override
        public void run() {
            try {
                results = hBaseCoprocessorClient.coprocessorScan(scanList, edgeLimit);
            } catch (Exception ex) {
                // Unlike the get runner, scan failures are also logged here before being reported
                // to the caller.
                log.error("CoprocessorScan exception:", ex);
                exception = ex;
            } finally {
                doneSignal.countDown();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closes only the wrapped table; neither thread pool is shut down.
        table.close();
    }

}
