/*
 * Region coprocessor endpoint that answers batched Get requests sent per region. For each region
 * named in a request, it finds that region among the table's regions online on this server, runs
 * its Gets, and returns row-key/Result pairs. start stores the region environment that regionGet
 * needs, and getServices exposes this instance as the RPC service. regionGet runs one
 * RegionGetRunner per region, on a static pool for large lists or inline for small ones, and waits
 * on a latch before merging the results. Regions not hosted here are skipped with a warning, so
 * the response lacks their rows.
 */
package org.miteto.diskstorage.hbase.coprocessor;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;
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

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.hbase.coprocessor.protobuf.generated.HBaseCoprocessorProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase Coprocessor 子类，完成具体处理逻辑，每个HBase 表region一个类实例 (table<==>class ,region<=>class instance) .
 */
public class HBaseCoprocessorImpl<T, S, P extends Message, Q extends Message, R extends Message> extends HBaseCoprocessorProtos.CoprocessorGetService
        implements RegionCoprocessor, RegionObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(HBaseCoprocessorImpl.class);

    /**
     * coprocessor region environment
     */
    private RegionCoprocessorEnvironment env;

    /**
     * Created when the class loads and shared by every instance in the JVM; its fixed size is
     * twice the processor count.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Must run before coprocessorGet, because regionGet reads env to find the table and its online
     * regions.
     */
    public void start(CoprocessorEnvironment coprocessorEnvironment) throws IOException {
        // this is to get the region environment.
        if (coprocessorEnvironment instanceof RegionCoprocessorEnvironment) {
            env = (RegionCoprocessorEnvironment)coprocessorEnvironment;
            return;
        }
        throw new CoprocessorException("Must be loaded on a table region!");
    }

    public void stop(CoprocessorEnvironment coprocessorEnvironment) throws IOException {

    }

    @Override
    public Iterable<Service> getServices() {
        // The endpoint object itself is the single registered service.
        return Collections.singleton(this);
    }


    @Override
    public void coprocessorGet(RpcController controller,
                                  HBaseCoprocessorProtos.CoprocessorGetRequest request,
                                  RpcCallback<HBaseCoprocessorProtos.CoprocessorGetResponse> done) {
        // Timestamps are taken only when debug logging is on; otherwise they stay 0 and the debug
        // lines are not printed.
        long start = 0;
        if (LOGGER.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        HBaseCoprocessorProtos.CoprocessorGetResponse.Builder responseBuilder
                = HBaseCoprocessorProtos.CoprocessorGetResponse.newBuilder();
        HBaseCoprocessorProtos.Results.Builder resultsBuilder
                = HBaseCoprocessorProtos.Results.newBuilder();

        List<HBaseCoprocessorProtos.RegionGets> regionGetsList = request.getRegionGetsList();
        long regionGetStart = 0;
        if (LOGGER.isDebugEnabled()) {
            regionGetStart = System.currentTimeMillis();
        }
        Map<byte[], Result> results = null;
        try {
            results = regionGet(regionGetsList);
        } catch (IOException e) {
            LOGGER.error("CoprocessorGet Exception: ", e);
            throw new RuntimeException(e);
        }
        LOGGER.debug("regionGet time cost: [{}]", System.currentTimeMillis() - regionGetStart);

        long addResultsStart = 0;
        if (LOGGER.isDebugEnabled()) {
            addResultsStart = System.currentTimeMillis();
        }
        // One builder is reused: clear removes the previous row, and adding a builder to a
        // repeated field stores a built copy.
        for (Map.Entry<byte[], Result> result : results.entrySet()) {
            resultsBuilder.clear();
            resultsBuilder.setRowKey(HBaseZeroCopyByteString.wrap(result.getKey()));
            resultsBuilder.setResult(ProtobufUtil.toResult(result.getValue()));
            responseBuilder.addResults(resultsBuilder);
        }
        LOGGER.debug("addResults time cost: [{}]", System.currentTimeMillis() - addResultsStart);
        // buildPartial skips the required-field check.
        HBaseCoprocessorProtos.CoprocessorGetResponse response = responseBuilder.buildPartial();
        done.run(response);
        LOGGER.debug("End info, time in coprocessor cost: [{}]",
                (System.currentTimeMillis() - start) + "ms *************");
    }

    private Map<byte[], Result> regionGet(List<HBaseCoprocessorProtos.RegionGets> regionGetsList) throws IOException {
        // Total Get count across regions, used only to size the result map.
        int resultSize = 0;
        for (HBaseCoprocessorProtos.RegionGets regionGets : regionGetsList) {
            resultSize += regionGets.getGetsList().size();
        }
        Map<byte[], Result> resultMap = new HashMap<>(resultSize);
        List<? extends Region> regions;
        try {
            TableName tableName = env.getRegionInfo().getTable();
            regions = env.getOnlineRegions().getRegions(tableName);
        } catch (IOException e) {
            LOGGER.error("Get online region error: ", e);
            throw new RuntimeException(e);
        }
        // Region names are wrapped as ByteString so lookups compare bytes with the names in the
        // request.
        Map<ByteString, Region> regionMap = new HashMap<>();
        for (Region region : regions) {
            regionMap.put(HBaseZeroCopyByteString.wrap(region.getRegionInfo().getRegionName()), region);
        }

        try {
            List<RegionGetRunner> runnerList = new ArrayList<>(regionGetsList.size());
            // One count per requested region, including regions that are skipped, so the wait can
            // finish.
            CountDownLatch doneSignal = new CountDownLatch(regionGetsList.size());
            for (HBaseCoprocessorProtos.RegionGets regionGet : regionGetsList) {
                ByteString regionName = regionGet.getRegionName();
                Region region = regionMap.get(regionName);
                if (region == null) {
                    LOGGER.warn("Region not found in this server, maybe transfer to other server. RegionName:" + Bytes.toString(regionName.toByteArray()));
                    // Counts down for the skipped region, since no runner will do it.
                    doneSignal.countDown();
                    continue;
                }
                RegionGetRunner runner = new RegionGetRunner(region, regionGet.getGetsList(), doneSignal);
                // More than 10 Gets go to the pool; 10 or fewer run on this thread. Example:
                // regions with 25 and 4 Gets send the first to the pool and run the second inline.
                if (regionGet.getGetsList().size() > 10) {
                    threadPool.execute(runner);
                } else {
                    runner.run();
                }
                runnerList.add(runner);
            }
            // Returning from await makes each runner's results and exception field visible to this
            // thread.
            doneSignal.await();
            for (RegionGetRunner runner : runnerList) {
                // The first failed region in launch order aborts the whole request; the catch
                // below wraps it as a RuntimeException.
                if (runner.exception != null) {
                    throw runner.exception;
                }
                resultMap.putAll(runner.getResults());
            }
            return resultMap;
        } catch (Exception e) {
            LOGGER.error("Get result error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the Gets for one region and stores each Result under its row key. It signals the shared
     * latch whether or not it succeeds.
     */
    private class RegionGetRunner implements Runnable {
        private Region region;
        private List<ClientProtos.Get> getList;
        /**
         * Written only by the running thread and read by regionGet after the latch releases.
         */
        private Map<byte[], Result> results = new HashMap<>();
        private CountDownLatch doneSignal;
        /**
         * Set when a Get fails; regionGet rethrows it after the wait.
         */
        private IOException exception;

        public Map<byte[], Result> getResults() {
            return results;
        }

        RegionGetRunner(Region region, List<ClientProtos.Get> getList,
                            CountDownLatch doneSignal) {
            this.region = region;
            this.getList = getList;
            this.doneSignal = doneSignal;
        }

        @Override
        public void run() {
            try {
                // An IOException stops the loop at the failing Get; results already stored remain,
                // but regionGet will still throw.
                for (ClientProtos.Get proGet : getList) {
                    Get get = ProtobufUtil.toGet(proGet);
                    results.put(get.getRow(), region.get(get));
                }
            } catch (IOException e) {
                LOGGER.error("RegionGetRunner error", e);
                exception = e;
            } finally {
                // Counting down in finally makes sure regionGet's wait ends even if a Get fails.
                doneSignal.countDown();
            }
        }
    }
}
