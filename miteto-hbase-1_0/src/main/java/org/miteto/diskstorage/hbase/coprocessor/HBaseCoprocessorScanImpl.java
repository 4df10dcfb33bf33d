/*
 * Serves a coprocessor scan endpoint on a region server. A request lists scans per region name,
 * each keyed by a row prefix, plus a row limit, and the response returns each prefix's rows.
 * coprocessorScan passes the request to regionScan, which maps region names to this server's
 * online regions of the same table, starts one RegionScanRunner per region found on a shared
 * static thread pool, and waits on a latch. Each runner reads up to the limit of rows per scan,
 * records any exception and counts down; the first recorded exception fails the whole call.
 * Results come back region by region in request order, one ScanResults entry per prefix.
 */
package org.miteto.diskstorage.hbase.coprocessor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.miteto.diskstorage.hbase.coprocessor.protobuf.generated.HBaseCoprocessorProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coprocessor extension of HBase's region service. This acts as coprocessor
 * endpoint that runs code directly on HBase's data nodes.
 * <p/>
 * The row-prefix scans of each requested region are run in a separate thread,
 * and each scan returns at most the requested number of rows.
 */
public class HBaseCoprocessorScanImpl<T, S, P extends Message, Q extends Message, R extends Message> extends HBaseCoprocessorProtos.CoprocessorScanService implements RegionCoprocessor, RegionObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(HBaseCoprocessorScanImpl.class);

    /**
     * Environment of the region this coprocessor is loaded on
     */
    private RegionCoprocessorEnvironment env;

    /**
     * HBase calls start on load. The region environment must be stored, because regionScan reads
     * the table and its online regions from it; loading on any other kind of environment fails.
     */
    @Override
    public void start(CoprocessorEnvironment coprocessorEnvironment) throws IOException {
        if (coprocessorEnvironment instanceof RegionCoprocessorEnvironment) {
            this.env = (RegionCoprocessorEnvironment) coprocessorEnvironment;
        } else {
            throw new CoprocessorException("Must be loaded on a table region!");
        }
    }

    @Override
    public void stop(CoprocessorEnvironment coprocessorEnvironment) throws IOException {

    }

    /**
     * Returning this instance as the service is what lets clients reach coprocessorScan.
     */
    @Override
    public Iterable<Service> getServices() {
        return Collections.singleton(this);
    }

    /**
     * Pairs a region with its scans, each tagged with the row prefix it was built for so its rows
     * can be returned under that prefix.
     */
    private class RegionScan {
        private Region region;
        private List<Pair<byte[], Scan>> scans;

        RegionScan(Region region, List<Pair<byte[], Scan>> scans){
            this.region = region;
            this.scans = scans;
        }

        Region getRegion(){
            return region;
        }

        List<Pair<byte[], Scan>> getScans() {
            return scans;
        }
    }

    @Override
    public void coprocessorScan(RpcController controller, HBaseCoprocessorProtos.CoprocessorScanRequest request, RpcCallback<HBaseCoprocessorProtos.CoprocessorScanResponse> done) {
        HBaseCoprocessorProtos.CoprocessorScanResponse.Builder responseBuilder = HBaseCoprocessorProtos.CoprocessorScanResponse.newBuilder();
        HBaseCoprocessorProtos.ScanResults.Builder scanBuilder = HBaseCoprocessorProtos.ScanResults.newBuilder();

        List<HBaseCoprocessorProtos.RegionScans> regionScans = request.getRegionScansList();
        // The limit counts rows kept per scan, not per region or per request.
        int edgeLimit = request.getLimit();
        List<Pair<byte[], List<Result>>> results = null;
        long start = System.currentTimeMillis();
        try {
            results = regionScan(regionScans, edgeLimit);
        } catch (IOException e) {
            LOGGER.error("Scan Exception:", e);
            // An IOException while preparing the scans is logged and rethrown unchecked, so done
            // is never run for this request. Failures in the worker threads already arrive from
            // regionScan as RuntimeException.
            throw new RuntimeException(e);
        }
        LOGGER.debug("Region scan time cost:{}", System.currentTimeMillis() - start);
        for (Pair<byte[], List<Result>> result : results) {
            HBaseCoprocessorProtos.ScanResult.Builder scanResultBuilder = HBaseCoprocessorProtos.ScanResult.newBuilder();
            scanResultBuilder.setRowPrefix(ByteString.copyFrom(result.getFirst()));

            for (Result oneResult : result.getSecond()) {
                scanResultBuilder.addResults(ProtobufUtil.toResult(oneResult));
            }
            // Each prefix gets its own ScanResults holding exactly one ScanResult, and clearing
            // the shared builder after each build keeps later prefixes apart. Example: two
            // prefixes with 3 and 0 rows give two ScanResults, the second with an empty results
            // list.
            scanBuilder.addResults(scanResultBuilder.build());
            responseBuilder.addScanResults(scanBuilder.build());
            scanBuilder.clear();
        }
        HBaseCoprocessorProtos.CoprocessorScanResponse response = responseBuilder.build();
        done.run(response);
        // This second timing also covers converting every Result to protobuf and handing the
        // response to done.
        LOGGER.debug("Region scan total time cost:{}", System.currentTimeMillis() - start);
    }

    /**
     * Because the field is static, every instance in this class loader shares one pool with twice
     * as many threads as processors; extra runners wait in its queue until a thread is free.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    private List<Pair<byte[], List<Result>>> regionScan(List<HBaseCoprocessorProtos.RegionScans> regionScans, int edgeLimit) throws IOException {
        List<Pair<byte[], List<Result>>> results = new ArrayList<>(regionScans.size());

        // Only regions of the table that this coprocessor's own region belongs to are considered.
        TableName tableName = env.getRegionInfo().getTable();
        Preconditions.checkArgument(tableName != null, "TableName is null.");
        List<? extends Region> regions = env.getOnlineRegions().getRegions(tableName);
        Preconditions.checkArgument(regions != null && !regions.isEmpty(), "No online region for table:" + tableName);
        List<RegionScan> regionScanList = scanRegionScanList(regionScans, (List<Region>) regions);
        //多线程处理，每个region在不同的线程中处理
        try {
            // The latch has one count per region found. When no region is found the count is 0,
            // await returns at once, and the result is empty.
            CountDownLatch doneSignal = new CountDownLatch(regionScanList.size());
            List<RegionScanRunner> scanRunnerList = new ArrayList<>(regionScanList.size());
            for (RegionScan regionScan : regionScanList) {
                // Each runner gets a one-region list, so regions are scanned in parallel, up to
                // the pool size.
                RegionScanRunner scanRunner = new RegionScanRunner(Lists.newArrayList(regionScan), doneSignal, edgeLimit);
                threadPool.execute(scanRunner);
                scanRunnerList.add(scanRunner);
            }
            // Besides waiting, await makes each runner's results and exception fields visible to
            // the loop below, because a countDown happens-before the await it releases returns.
            doneSignal.await();

            // Runners are checked in submission order. The first one with a stored exception
            // aborts the call and the results of all the others are dropped; otherwise the results
            // are joined region by region.
            for (RegionScanRunner scanRunner : scanRunnerList) {
                if (scanRunner.exception != null) {
                    throw scanRunner.exception;
                }
                results.addAll(scanRunner.getResults());
            }
        }catch (Exception ex){
            // Any failure here, including an interrupted await, is logged and rethrown as a
            // RuntimeException.
            LOGGER.error("RegionScan exception:", ex);
            throw new RuntimeException(ex);
        }
        return results;
    }

    /**
     * Maps each requested region name to the Region hosted here. Names are compared as ByteString,
     * which has value equality, whereas raw byte[] map keys compare by identity. Scans are decoded
     * for every requested region, even one that is then skipped.
     */
    private List<RegionScan> scanRegionScanList(List<HBaseCoprocessorProtos.RegionScans> regionScansList, List<Region> regions) throws IOException {
        List<RegionScan> result = new ArrayList<>(regionScansList.size());

        Map<ByteString, Region> regionMap = new HashMap<>(regions.size());
        for (Region region : regions) {
            regionMap.put(ByteString.copyFrom(region.getRegionInfo().getRegionName()), region);
        }

        for (HBaseCoprocessorProtos.RegionScans regionScans : regionScansList) {
            ByteString regionName = regionScans.getRegionName();
            List<HBaseCoprocessorProtos.RowScan> proScans = regionScans.getRowScansList();

            List<Pair<byte[], Scan>> scans = new ArrayList<Pair<byte[], Scan>>(proScans.size());
            for (HBaseCoprocessorProtos.RowScan proScan : proScans) {
                scans.add(new Pair<byte[], Scan>(proScan.getRowPrefix().toByteArray(), ProtobufUtil.toScan(proScan.getScan())));
            }

            Region region = regionMap.get(regionName);
            if (region != null) {
                RegionScan regionScan = new RegionScan(region, scans);
                result.add(regionScan);
            } else {
                // A region that is not online on this server is skipped with a warning, so its
                // prefixes get no entry in the response instead of raising an error.
                LOGGER.warn("Region not found in this server, maybe transfer to other server. RegionName:" + Bytes.toString(regionName.toByteArray()));
            }
        }

        return result;
    }

    /**
     * Runs every requested prefix scan with no row limit and appends one pair of prefix and rows
     * per scan to the caller's list. A scan IOException is rethrown unchecked.
     */
    private class UnlimitedRegionScanRunner {
        private List<RegionScan> regionScans;
        private List<Pair<byte[], List<Result>>> results;

        UnlimitedRegionScanRunner(List<RegionScan> regionScans, List<Pair<byte[], List<Result>>> results){
            this.regionScans = regionScans;
            this.results = results;
        }

        public void run() {
            try
            {
                for (RegionScan regionScan : regionScans)
                {
                    Region region = regionScan.getRegion();
                    List<Pair<byte[], Scan>> scans = regionScan.getScans();
                    for (Pair<byte[], Scan> scan : scans)
                    {
                        RegionScanner regionScanner = region.getScanner(scan.getSecond());

                        List<Result> scanResults = Lists.newArrayList();
                        List<Cell> cells = Lists.newArrayList();

                        regionScanner.next(cells);
                        // An empty batch from next marks the end of the scan.
                        while (!cells.isEmpty())
                        {
                            Result result = Result.create(cells);
                            scanResults.add(result);
                            cells.clear();
                            regionScanner.next(cells);
                        }
                        results.add(new Pair<byte[], List<Result>>(scan.getFirst(), scanResults));
                    }
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This is the Runnable that regionScan uses. It applies the row limit to each scan, stores a
     * failure for the waiting thread instead of throwing it, and counts down the latch in every
     * case.
     */
    private class RegionScanRunner implements Runnable {
        private List<RegionScan> regionScans;
        private List<Pair<byte[], List<Result>>> results;
        private CountDownLatch doneSignal;
        private int edgeLimit;
        /**
         * Set on failure and read by regionScan once the latch opens.
         */
        private Exception exception;

        RegionScanRunner(List<RegionScan> regionScans, CountDownLatch doneSignal, int edgeLimit){
            this.regionScans = regionScans;
            this.results = new ArrayList<>();
            this.doneSignal = doneSignal;
            this.edgeLimit = edgeLimit;
        }

        public void run() {
            RegionScanner regionScanner = null;
            try
            {
                for (RegionScan regionScan : regionScans)
                {
                    Region region = regionScan.getRegion();
                    List<Pair<byte[], Scan>> scans = regionScan.getScans();
                    for (Pair<byte[], Scan> scan : scans)
                    {
                        // The count is reset for each scan, so edgeLimit caps each prefix
                        // separately.
                        int edgeCount = 0;
                        regionScanner = region.getScanner(scan.getSecond());
                        List<Result> scanResults = Lists.newArrayList();
                        List<Cell> cells = Lists.newArrayList();

                        // Each next call fills cells with the scanner's next row batch, which
                        // becomes one Result. Example: with edgeLimit 2, a prefix matching 5 rows
                        // keeps 2 Results; with edgeLimit 0 none are kept, though one next call is
                        // still made.
                        regionScanner.next(cells);
                        //边数超出限制停止scan
                        while (!cells.isEmpty() && edgeCount < edgeLimit)
                        {
                            Result result = Result.create(cells);
                            scanResults.add(result);
                            cells.clear();
                            edgeCount ++;
                            regionScanner.next(cells);
                        }
                        // A pair is added even when no rows matched, so every prefix scanned
                        // appears in the output.
                        results.add(new Pair<byte[], List<Result>>(scan.getFirst(), scanResults));
                        regionScanner.close();
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error("RegionScanRunner exception", e);
                // The failure is stored rather than rethrown so that it reaches regionScan. Rows
                // gathered before the failure stay in results, but regionScan does not use them.
                exception = e;
            } finally {
                doneSignal.countDown();
                // The finally block closes the most recent scanner so that one left open when an
                // exception stops a scan is released; a failure to close is only logged.
                if (regionScanner != null){
                    try {
                        regionScanner.close();
                    } catch (IOException e) {
                        LOGGER.error("Close regionScanner error", e);
                    }
                }
            }
        }

        public List<Pair<byte[], List<Result>>> getResults() {
            return results;
        }
    }
}
