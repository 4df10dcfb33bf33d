/*
 * Sends one batched coprocessor scan to an HBase table and gathers the decoded rows. The
 * constructor keeps a map from region name to row-prefix scans and takes the first entry's first
 * prefix as the routing row key. `run` packs every region's scans and the edge limit into one
 * request and calls the coprocessor on the region holding that key. It then converts each protobuf
 * result back into client `Result`s paired with its row prefix. The latch counts down in every
 * case, so a caller should wait on it before reading `getResultList`.
 */
package org.miteto.diskstorage.hbase.coprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Pair;
import org.miteto.diskstorage.hbase.coprocessor.protobuf.generated.HBaseCoprocessorProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseCoprocessorScanRunner implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(HBaseCoprocessorScanRunner.class);

  private Table table;
  /**
   * Filled only once `run` has decoded every response, and stays empty if `run` failed.
   */
  private List<Pair<byte[], List<Result>>> resultList;
  private Map<byte[], List<Pair<byte[], Scan>>> regionScans;
  private byte[] rowKey;
  private CountDownLatch doneSignal;
  /**
   * Sent as the request's limit; the coprocessor applies it on the server.
   */
  private int edgeLimit;

  public HBaseCoprocessorScanRunner(Table table,
                                    Map<byte[], 
                                            List<Pair<byte[], Scan>>> regionScans,
                                    CountDownLatch doneSignal,
                                    int edgeLimit) {

    this.resultList = new ArrayList<>();
    this.table = table;
    this.regionScans = regionScans;
    this.doneSignal = doneSignal;
    // Needs a non-empty map whose first list is non-empty, or this throws. Which entry comes first
    // depends on the map's iteration order.
    rowKey = regionScans.entrySet().iterator().next().getValue().get(0).getFirst();
    this.edgeLimit = edgeLimit;
  }

  public List<Pair<byte[], List<Result>>> getResultList() {
    return resultList;
  }

  @Override
  public void run() {
    try {
      HBaseCoprocessorProtos.CoprocessorScanRequest.Builder requestBuilder = HBaseCoprocessorProtos
              .CoprocessorScanRequest.newBuilder().setLimit(edgeLimit);

      HBaseCoprocessorProtos.RegionScans.Builder regionScanBuilder =
          HBaseCoprocessorProtos.RegionScans.newBuilder();


      // One `RegionScans` message is built per map entry, reusing a single builder.
      for (Map.Entry<byte[], List<Pair<byte[], Scan>>> regionScan : regionScans.entrySet()) {
        byte[] region = regionScan.getKey();
        List<Pair<byte[], Scan>> scans = regionScan.getValue();

        // compile region request
        regionScanBuilder.setRegionName(com.google.protobuf.ByteString.copyFrom(region));

        for (Pair<byte[], Scan> scan : scans) {
          HBaseCoprocessorProtos.RowScan.Builder rowScanBuilder =
              HBaseCoprocessorProtos.RowScan.newBuilder();

          rowScanBuilder.setRowPrefix(com.google.protobuf.ByteString.copyFrom(scan.getFirst()));
          rowScanBuilder.setScan(ProtobufUtil.toScan(scan.getSecond()));
          regionScanBuilder.addRowScans(rowScanBuilder.build());
        }

        requestBuilder.addRegionScans(regionScanBuilder.build());
        // Clearing is needed because the builder is reused. Without it, the next region's message
        // would keep this region's row scans and add its own to them.
        regionScanBuilder.clear();
      }

      final HBaseCoprocessorProtos.CoprocessorScanRequest request = requestBuilder.build();

      // The same key is passed as both start and end, so the call goes only to the region that
      // contains that row. The whole request, all regions included, is sent there.
      Map<byte[], List<HBaseCoprocessorProtos.ScanResults>> map = table.coprocessorService(
              HBaseCoprocessorProtos.CoprocessorScanService.class, rowKey,
              rowKey,
              new Batch.Call<HBaseCoprocessorProtos.CoprocessorScanService,
                      List<HBaseCoprocessorProtos.ScanResults>>() {
                @Override
                public List<HBaseCoprocessorProtos.ScanResults> call(
                    HBaseCoprocessorProtos.CoprocessorScanService coprocessorScanService)
                    throws IOException {
                  CoprocessorRpcUtils.BlockingRpcCallback<HBaseCoprocessorProtos.CoprocessorScanResponse>
                      rpcCallback =
                      new CoprocessorRpcUtils.BlockingRpcCallback<HBaseCoprocessorProtos.CoprocessorScanResponse>();
                  ServerRpcController controller = new ServerRpcController();
                  coprocessorScanService.coprocessorScan(controller, request,
                      rpcCallback);
                  // Throws an `IOException` if the server reported an error. This keeps the code
                  // from reading a missing or partial response from the callback.
                  controller.checkFailed();
                  HBaseCoprocessorProtos.CoprocessorScanResponse response =
                      rpcCallback
                          .get();
                  return response.getScanResultsList();
                }
              });


      // Flattened across regions and response entries, giving one pair per returned `ScanResult`.
      List<Pair<byte[], List<Result>>> listScanResults = new ArrayList<>(this.regionScans.size());
      for (List<HBaseCoprocessorProtos.ScanResults> values : map.values()) {
        for (HBaseCoprocessorProtos.ScanResults value : values) {

          List<HBaseCoprocessorProtos.ScanResult> scanResults = value.getResultsList();

          for (HBaseCoprocessorProtos.ScanResult scanResult : scanResults) {

            List<org.apache.hadoop.hbase.protobuf.generated.ClientProtos.Result>
                scanResultList = scanResult.getResultsList();

            List<Result> clientResult = new ArrayList<>(scanResultList.size());
            for (org.apache.hadoop.hbase.protobuf.generated.ClientProtos.Result singleResult : scanResultList) {
              clientResult.add(ProtobufUtil.toResult(singleResult));
            }

            // Each pair keeps the row prefix the server echoed back, so callers can match the rows
            // to the scan that produced them.
            listScanResults.add(new Pair<>(
                scanResult.getRowPrefix().toByteArray(),
                clientResult));
          }
        }
      }
      // Added in one step after all conversion succeeds, so a failure part-way leaves the list
      // untouched.
      this.resultList.addAll(listScanResults);
    } catch (Throwable throwable) {
      LOGGER.error("HBaseCoprocessorScanRunner exception", throwable);
      // `run` cannot throw checked exceptions, so any failure is logged and rethrown unchecked.
      throw new RuntimeException(throwable);
    } finally {
      // in any case signal end of execution
      doneSignal.countDown();
    }
  }
}
