/*
 * Fetches rows and runs scans through region-side coprocessor calls, retrying until every
 * requested row or scan key has an answer. coprocessorGet and coprocessorScan loop over retryGet
 * and retryScan. Those group the requests by region server and then by region name, using
 * getRegionServerSlice/addGet or getRegionServer/addScan. They hand each server's share to a
 * runner on the shared pool, then wait on a latch sized to the number of servers. From the second
 * pass on, region locations are reloaded instead of taken from the locator cache, and only the
 * still-missing keys are resent. The retry limit is read once from configuration and shared by all
 * instances.
 */
package org.miteto.diskstorage.hbase.coprocessor;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Pair;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase Coprocessor客户端发送请求类.
 */
public class HBaseCoprocessorClient {

    private static final Logger logger = LoggerFactory.getLogger(HBaseCoprocessorClient.class);

    /**
     * coprocessor配置
     */
    private static Configuration gdbConf = GraphDatabaseConfiguration.getConf();

    /**
     * 最大 retry 次数
     */
    private static int maxRetry = gdbConf.get(GraphDatabaseConfiguration.COPROCESSOR_MAX_RETRY);

    /**
     * HBase表对象
     */
    private Table table = null;

    /**
     * coprocessorPool 线程池，提交 coprocessorClient 任务
     */
    private ExecutorService threadPool;

    /**
     * Both objects are kept as given and shared by every call on this instance.
     */
    public HBaseCoprocessorClient(Table table, ExecutorService threadPool) throws IOException {
        this.table = table;
        this.threadPool = threadPool;
    }

    /**
     * 拆分Get列表，做并发请求
     * @param reload 是否反查Meta表
     */
    private Map<ByteString, Result> retryGet(List<Get> gets, boolean reload) throws IOException {
        // 返回结果 rowKey => Result map
        Map<ByteString, Result> resultMap = new ConcurrentHashMap<>(gets.size());

        // 根据RegionServer拆分 Get 列表，调用coprocessor
        Map<String, Map<byte[], List<Get>>> rsSliceMap = getRegionServerSlice(gets, reload);
        // One count per region server; every map entry holds at least one Get because addGet never
        // leaves an empty list.
        CountDownLatch doneSignal = new CountDownLatch(rsSliceMap.size());

        try {
            // 并发
            for (String rs : rsSliceMap.keySet()) {
                Map<byte[], List<Get>> getListMap = rsSliceMap.get(rs);
                // Runners write into the same ConcurrentHashMap, so entries from different servers
                // can arrive at the same time.
                if (getListMap != null && getListMap.size() > 0) {
                    threadPool.execute(new HBaseCoprocessorRunner(
                            table,
                            getListMap,
                            resultMap,
                            doneSignal));
                }
            }
            // The map is returned only after the wait ends, so the caller sees whatever the
            // runners added before the latch reached zero.
            doneSignal.await();
            return resultMap;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (Exception e) {
            logger.error("RetryGet error", e);
            throw new IOException(e);
        }
    }

    /**
     * 批量调用coprocessor Get，当发生region异常时重试
     * @param gets Get 列表
     * @return 按传入顺序排列的 Result 数组
     */
    public Result[] coprocessorGet(List<Get> gets) throws IOException {
        // Counts distinct row keys, because results are keyed by row: Gets for rows a, b, a give
        // getSize 2, and the loop ends once both rows have a Result.
        int getSize = (int) gets.stream().map(g -> HBaseZeroCopyByteString.wrap(g.getRow())).distinct().count();
        Map<ByteString, Result> resultMap = new HashMap<>(gets.size());

        List<Get> getList = gets;
        int count = 0;
        // The first pass trusts cached region locations; later passes force a lookup.
        boolean reload = false;
        while (resultMap.size() != getSize) {
            if (count > 0) {
                reload = true;
                logger.info("RetryGetNumber:" + count);
            }
            Map<ByteString, Result> result = retryGet(getList, reload);
            resultMap.putAll(result);
            // The check runs after the result of the current pass is merged. With maxRetry 3,
            // passes with count 0 to 3 run, and an exception follows the fourth pass only if rows
            // are still missing.
            if (count == maxRetry && resultMap.size() != getSize) {
                logger.error("Reach max retryGet number:" + count);
                throw new RuntimeException("Reach max retryGet number.");
            }
            count++;
            // When the last pass answered everything it was sent, the list is left as is;
            // otherwise it is rebuilt from the original Gets.
            if (result.size() != getList.size()) {
                Map<ByteString, Get> getListMap = new HashMap<>();
                gets.forEach(g -> {
                    getListMap.put(HBaseZeroCopyByteString.wrap(g.getRow()), g);
                });
                resultMap.keySet().forEach(row -> {
                    getListMap.remove(row);
                });
                // Rows that already have a Result are dropped, and duplicate rows collapse to the
                // last Get for that row.
                getList = Lists.newArrayList(getListMap.values());
            }
        }

        //按照原来传入的顺序重新排序
        Result[] results = new Result[gets.size()];
        // Duplicate rows share one Result: for rows a, b, a, both results[0] and results[2] hold
        // row a's Result.
        for (int i = 0 ; i < gets.size(); i++) {
            ByteString rowKey = HBaseZeroCopyByteString.wrap(gets.get(i).getRow());
            results[i] = resultMap.get(rowKey);
        }
        return results;
    }

    /**
     * 拆分Scan列表，做并发请求
     * @param reload 是否反查Meta表
     */
    private List<Pair<byte[], List<Result>>> retryScan(List<Pair<byte[], Scan>> scans, int edgeLimit, boolean reload) throws IOException {
        // 根据RegionServer拆分 Scan 列表，调用coprocessor
        Map<String, Map<byte[], List<Pair<byte[], Scan>>>> rsSliceMap = getRegionServer(scans, reload);
        // The output follows runner order, which is HashMap iteration order over servers, not
        // input order.
        List<Pair<byte[], List<Result>>> resultList = new ArrayList<>(scans.size());
        // One count per region server, matching the runners launched below, since addScan never
        // leaves a server with an empty map.
        CountDownLatch doneSignal = new CountDownLatch(rsSliceMap.size());

        try {
            // 并发
            List<HBaseCoprocessorScanRunner> runnerList = new ArrayList<>();
            for (String rs : rsSliceMap.keySet()) {
                Map<byte[], List<Pair<byte[], Scan>>> scanListMap = rsSliceMap.get(rs);
                if (scanListMap != null && scanListMap.size() > 0) {
                    HBaseCoprocessorScanRunner runner = new HBaseCoprocessorScanRunner(
                            table,
                            scanListMap,
                            doneSignal,
                            edgeLimit);
                    threadPool.execute(runner);
                    runnerList.add(runner);
                }
            }
            // Each runner's list is read only after the latch releases.
            doneSignal.await();
            for (HBaseCoprocessorScanRunner runner : runnerList) {
                resultList.addAll(runner.getResultList());
            }
            return resultList;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (Exception e) {
            logger.error("RetryScan error", e);
            throw new IOException(e);
        }
    }

    /**
     * 批量调用coprocessor Scan，当发生region异常时重试
     * @param scans rowKey => Scan 列表
     * @return rowKey => Result 列表
     */
    public List<Pair<byte[], List<Result>>> coprocessorScan(List<Pair<byte[], Scan>> scans, int edgeLimit) throws IOException {
        // Completion is measured against the number of scan pairs, so each key is expected to
        // yield one result entry.
        int size = scans.size();
        List<Pair<byte[], List<Result>>> resultList = new ArrayList<>(scans.size());

        List<Pair<byte[], Scan>> scanList = scans;
        int count = 0;
        boolean reload = false;
        while (resultList.size() != size) {
            if (count > 0) {
                reload = true;
                logger.info("RetryScanNumber:" + count);
            }
            List<Pair<byte[], List<Result>>> result = retryScan(scanList, edgeLimit, reload);
            resultList.addAll(result);
            // The limit works as in coprocessorGet: at most maxRetry + 1 passes before the
            // exception.
            if (count == maxRetry && resultList.size() != size) {
                logger.error("Reach max retryScan number:" + count);
                throw new RuntimeException("Reach max retryScan number.");
            }
            count++;
            // When a pass returns fewer entries than it sent, the scan list is rebuilt for the
            // next pass from the keys still lacking a result.
            if (result.size() != scanList.size()) {
                // A LinkedHashMap keeps the remaining scans in their current order, and duplicate
                // keys collapse to the last Scan.
                Map<ByteString, Scan> scanMap = new LinkedHashMap<ByteString, Scan>(scanList.size());
                scanList.forEach(s -> {
                            scanMap.put(HBaseZeroCopyByteString.wrap(s.getFirst()), s.getSecond());
                        }
                );
                // resultList holds the results of all passes so far, so every key answered in any
                // pass is removed.
                resultList.forEach(r -> {
                    scanMap.remove(HBaseZeroCopyByteString.wrap(r.getFirst()));
                });
                List<Pair<byte[], Scan>> retryScanList = new ArrayList<>(scanMap.size());
                scanMap.entrySet().forEach(e -> {
                    // Keys are turned back into byte arrays so the retry list has the same shape
                    // as the input.
                    retryScanList.add(new Pair<byte[], Scan>(e.getKey().toByteArray(), e.getValue()));
                });
                scanList = retryScanList;
            }
        }

        return resultList;
    }

    /**
     * Groups scans by the location of each pair's key; with reload set, the locator is asked to
     * skip its cache.
     */
    private Map<String, Map<byte[], List<Pair<byte[], Scan>>>> getRegionServer(List<Pair<byte[], Scan>> scans, boolean reload) throws IOException {
        Map<String, Map<byte[], List<Pair<byte[], Scan>>>> results = new HashMap<>();
        RegionLocator regionLocator = table.getRegionLocator();

        for (Pair<byte[], Scan> scan : scans) {
            HRegionLocation hRegionLocation = regionLocator.getRegionLocation(scan.getFirst(), reload);
            byte[] regionName = hRegionLocation.getRegionInfo().getRegionName();
            String serverName = hRegionLocation.getServerName().getServerName();
            addScan(serverName, regionName, scan, results);
        }
        return results;
    }

    /**
     * Creates the server map and region list on first use, then appends the scan.
     */
    private void addScan(String server, byte[] regionName,
                            Pair<byte[], Scan> scan,
                            Map<String, Map<byte[], List<Pair<byte[], Scan>>>> results) {
        Map<byte[], List<Pair<byte[], Scan>>> regionMap = results.get(server);
        if (regionMap == null) {
            regionMap = new HashMap<>();
            results.put(server, regionMap);
        }
        List<Pair<byte[], Scan>> scanList = regionMap.get(regionName);
        if (scanList == null) {
            scanList = new ArrayList<>();
            regionMap.put(regionName, scanList);
        }
        scanList.add(scan);
    }

    /**
     * Same grouping as getRegionServer, but keyed by each Get's row.
     */
    private Map<String, Map<byte[], List<Get>>> getRegionServerSlice(List<Get> gets, boolean reload) throws IOException {
        Map<String, Map<byte[], List<Get>>> results = new HashMap<>();
        RegionLocator regionLocator = table.getRegionLocator();

        for (Get get : gets) {
            HRegionLocation hRegionLocation = regionLocator.getRegionLocation(get.getRow(), reload);
            byte[] regionName = hRegionLocation.getRegionInfo().getRegionName();
            String serverName = hRegionLocation.getServerName().getServerName();
            addGet(serverName, regionName, get, results);
        }
        return results;
    }

    /**
     * Mirrors addScan for Get requests.
     */
    private void addGet(String server, byte[] regionName,
                            Get get,
                            Map<String, Map<byte[], List<Get>>> results) {
        Map<byte[], List<Get>> regionMap = results.get(server);
        if (regionMap == null) {
            regionMap = new HashMap<>();
            results.put(server, regionMap);
        }
        List<Get> getList = regionMap.get(regionName);
        if (getList == null) {
            getList = new ArrayList<>();
            regionMap.put(regionName, getList);
        }
        getList.add(get);
    }
}
