/*
 * Sends a batch of row Gets, grouped by region name, to a region-server endpoint in one
 * coprocessor call and copies the returned rows into a shared map. A caller builds one instance
 * per row request, runs it on a thread, and waits on a CountDownLatch that run counts down whether
 * the call succeeds or fails. get packs every region's Gets into a single CoprocessorGetRequest,
 * calls the endpoint over the range of the first Get's row only, and stores each returned Result
 * under its row key. Two private helpers group Gets by the region whose key range holds their row.
 */
package org.miteto.diskstorage.hbase.coprocessor;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.hbase.coprocessor.protobuf.generated.HBaseCoprocessorProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每行请求启动一个线程，该线程中会loop循环region请求rpc
 */
public class HBaseCoprocessorRunner implements  Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(HBaseCoprocessorRunner.class);

    private Table table;
    private Map<byte[], List<Get>> regionGets;
    private byte[] rowKey;
    /**
     * Shared output from row key to Result; a later response for the same row key replaces an
     * earlier one.
     */
    private Map<ByteString, Result> results;
    private CountDownLatch doneSignal;

    HBaseCoprocessorRunner(final Table table, Map<byte[], List<Get>> regionGets, Map<ByteString, Result> results, CountDownLatch doneSignal){
        this.table = table;
        this.regionGets = regionGets;
        // The row of the first Get in the first map entry becomes both ends of the call range; an
        // empty map or an empty first list throws here, before any thread starts.
        this.rowKey = regionGets.values().iterator().next().get(0).getRow();
        this.results = results;
        this.doneSignal = doneSignal;
    }

    @Override
    public void run() {
        try {
            get(regionGets, rowKey, rowKey, results);
        } catch (Throwable throwable) {
            LOGGER.error("CoprocessorGet result error", throwable);
            // The failure is logged and then rethrown unchecked, because run cannot declare
            // checked exceptions.
            throw new RuntimeException(throwable);
        }finally {
            // This is in finally so a caller waiting on the latch is released even when the
            // coprocessor call throws.
            doneSignal.countDown();
        }
    }

    private void get(Map<byte[], List<Get>> regionGets, byte[] startKey, byte[] endKey, final Map<ByteString, Result> results)throws Throwable {
        HBaseCoprocessorProtos.CoprocessorGetRequest.Builder requestBuilder = HBaseCoprocessorProtos.CoprocessorGetRequest.newBuilder();
        HBaseCoprocessorProtos.RegionGets.Builder regionGetBuilder = HBaseCoprocessorProtos.RegionGets.newBuilder();

        for (Map.Entry<byte[], List<Get>> regionGet : regionGets.entrySet()) {
            byte[] region = regionGet.getKey();
            List<Get> gets = regionGet.getValue();

            // One builder is reused for every region; adding a builder to the request stores its
            // built message, so clearing it here keeps one region's Gets from carrying into the
            // next.
            regionGetBuilder.clear();
            regionGetBuilder.setRegionName(HBaseZeroCopyByteString.wrap(region));
            for (Get get : gets) {
                regionGetBuilder.addGets(ProtobufUtil.toGet(get));
            }

            requestBuilder.addRegionGets(regionGetBuilder);
        }

        final HBaseCoprocessorProtos.CoprocessorGetRequest request = requestBuilder.build();
        // start stays 0 unless debug logging is on, and the debug line below prints the elapsed
        // time only in that case.
        long start = 0;
        if (LOGGER.isDebugEnabled()){
            start = System.currentTimeMillis();
        }
        // With startKey equal to endKey, the endpoint runs on the region holding that single row,
        // so one RPC carries the Gets for every region in the request; the returned map holds one
        // Results list per region invoked.
        Map<byte[], List<HBaseCoprocessorProtos.Results>> map = table.coprocessorService(HBaseCoprocessorProtos.CoprocessorGetService.class, startKey, endKey, new Batch.Call<HBaseCoprocessorProtos.CoprocessorGetService, List<HBaseCoprocessorProtos.Results>>() {
            @Override
            public List<HBaseCoprocessorProtos.Results> call(HBaseCoprocessorProtos.CoprocessorGetService coprocessorGetService) throws IOException {
                CoprocessorRpcUtils.BlockingRpcCallback<HBaseCoprocessorProtos.CoprocessorGetResponse> rpcCallback = new CoprocessorRpcUtils.BlockingRpcCallback();
                ServerRpcController controller = new ServerRpcController();
                coprocessorGetService.coprocessorGet(controller, request, rpcCallback);
                // checkFailed rethrows, as an IOException, any error the service set on the
                // controller, so a failed call never reaches the callback read.
                controller.checkFailed();
                // get blocks until the service has passed its response to the callback.
                HBaseCoprocessorProtos.CoprocessorGetResponse response = rpcCallback.get();
                return response.getResultsList();
            }
        });
        LOGGER.debug("Thread:[{}] RegionGet in Client Time Cost: [{}] ", Thread.currentThread().getName(), System.currentTimeMillis() - start);

        //处理结果
        for (List<HBaseCoprocessorProtos.Results> values:map.values()){
            for (HBaseCoprocessorProtos.Results value:values){
                // Rows from all regions go into one flat map; if a row key repeats, the last value
                // seen wins.
                results.put(value.getRowKey(), ProtobufUtil.toResult(value.getResult()));
            }
        }
    }

    /**
     * Puts each Get in the first region in list order whose key range holds its row, and drops a
     * Get that matches no region. The Get is decoded again for every region tried, and a decode
     * failure is rethrown unchecked.
     */
    private Map<HRegionLocation, List<Get>> getRegionSliceUnsorted(List<HRegionLocation> regions, List<ClientProtos.Get> gets) {
        Map<HRegionLocation, List<Get>> regionSlice = new HashMap<>();

        for (ClientProtos.Get get:gets){
            for (HRegionLocation region:regions){
                try {
                    Get g = ProtobufUtil.toGet(get);
                    if (HRegion.rowIsInRange(region.getRegionInfo(), g.getRow())){
                        if (regionSlice.get(region) == null){
                            List<Get> getList = new ArrayList<>();
                            getList.add(g);
                            regionSlice.put(region, getList);
                        }else{
                            regionSlice.get(region).add(g);
                        }
                        // Stop at the first matching region so each Get is placed at most once.
                        break;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return regionSlice;
    }


    /**
     * Does the same grouping as above, but decodes all Gets once and sorts them first. For each
     * region it walks the sorted list from the start and skips Gets until the first match. After
     * adding a match, it stops as soon as the next Get falls outside the region. regions must not
     * be empty, since regions.get(0) is read.
     */
    private Map<HRegionLocation, List<Get>> getRegionSlice(List<HRegionLocation> regions, List<ClientProtos.Get> gets) {
        Map<HRegionLocation, List<Get>> results = new HashMap<>();
        final int compareLength;
        List<Get> getsList = new ArrayList<>();
        for (ClientProtos.Get get:gets){
            try {
                getsList.add(ProtobufUtil.toGet(get));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        HRegionLocation firstRegion = regions.get(0);
        // compareLength is the first region's start key length, or its end key length when that
        // start key is empty. Rows are compared on that many leading bytes only. subarray clips at
        // the end of the row, so a shorter row compares on the bytes it has.
        compareLength = firstRegion.getRegionInfo().getStartKey() != null && firstRegion.getRegionInfo().getStartKey().length > 0 ?
                firstRegion.getRegionInfo().getStartKey().length : firstRegion.getRegionInfo().getEndKey().length;
        LOGGER.info("compareLength: [{}]" , compareLength);
        //进行排序
        getsList.sort(new Comparator<Get>() {
            @Override
            public int compare(Get o1, Get o2) {
                // Example: with compareLength 2, rows ab7 and aa9 compare as ab against aa, so aa9
                // sorts first. Rows whose leading bytes are equal compare equal and keep their
                // input order, because List.sort is stable.
                return Bytes.compareTo(ArrayUtils.subarray(o1.getRow(), 0, compareLength), ArrayUtils.subarray(o2.getRow(), 0, compareLength));
            }
        });

        for (HRegionLocation region:regions){
            for (int i = 0; i < getsList.size(); i++){
                Get get = getsList.get(i);
                if (HRegion.rowIsInRange(region.getRegionInfo(), get.getRow())){
                    addValueToResult(results, region, get);

                    // Break once the next sorted Get leaves this region's range, so the walk for
                    // this region ends with its contiguous run of matches.
                    if (i + 1 < getsList.size() && !HRegion.rowIsInRange(region.getRegionInfo(), getsList.get(i + 1).getRow())) break;
                }
            }
        }
        return results;
    }

    /**
     * Appends get to the region's list, creating the list on first use.
     */
    private void addValueToResult(Map<HRegionLocation, List<Get>> results, HRegionLocation region, Get get) {
        if (results.get(region) == null){
            List<Get> list = new ArrayList<>();
            list.add(get);
            results.put(region, list);
        }else{
            results.get(region).add(get);
        }
    }
}
