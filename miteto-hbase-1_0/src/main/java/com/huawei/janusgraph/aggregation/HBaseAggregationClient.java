/*
 * Counts graph relations across every region of an HBase table by calling an aggregation
 * coprocessor endpoint on each region and summing the per-region counts. The constructor chosen
 * fixes the relation type and an optional label id. buildAggregationRequest turns them into the
 * protobuf request that aggregationRelation sends to every region. A label id left at its default
 * of 0 makes the server side count all relations of that type rather than one label.
 */
package com.huawei.janusgraph.aggregation;

import com.huawei.janusgraph.aggregation.coprocessor.HBaseAggregationProtos;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseAggregationClient {

    private HTable table;
    private long propertyLabelId;
    /**
     * Matched case-insensitively against "VERTEX" and "EDGE"; the one-argument constructor
     * defaults it to "VERTEX".
     */
    private String type;

    public HBaseAggregationClient(HTable table){
        this.table = table;
        this.type = "VERTEX";
    }

    public HBaseAggregationClient(HTable table ,String type){
        this.table = table;
        this.type = type;
    }

    public HBaseAggregationClient(HTable table,long propertyLabelId,String type){
        this.table = table;
        this.propertyLabelId = propertyLabelId;
        this.type = type;
    }

    /**
     * The two branches differ only in the relation category; the type string is passed through
     * unchanged, and any other type yields null.
     */
    private HBaseAggregationProtos.AggregationRequest buildAggregationRequest(){

          if (type.equalsIgnoreCase("VERTEX")){
              return HBaseAggregationProtos.AggregationRequest.newBuilder()
                     .setRelationCategory(HBaseAggregationProtos.AggregationRequest.RelationCategory.VERTEX)
                     .setPropertyLabelId(propertyLabelId)
                     .setType(type)
                     .build();
          }

          if (type.equalsIgnoreCase("EDGE")){
              return HBaseAggregationProtos.AggregationRequest.newBuilder()
                      .setRelationCategory(HBaseAggregationProtos.AggregationRequest.RelationCategory.EDGE)
                      .setPropertyLabelId(propertyLabelId)
                      .setType(type)
                      .build();
          }

          return null;
    }

    public long aggregationRelation() throws Throwable {
        long relationCount = 0;
        // Start keys are sorted so the first and last entries bound the call range, which runs
        // from the first region through the region whose start key is largest.
        byte[][] startKey = table.getRegionLocator().getStartKeys();
        Arrays.sort(startKey, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] o1, byte[] o2) {
                return Bytes.compareTo(o1, o2);
            }
        });
        // Built once and shared by every per-region call.
        final HBaseAggregationProtos.AggregationRequest request = buildAggregationRequest();
        Map<byte[], HBaseAggregationProtos.AggregationResponse> maps = table.coprocessorService(HBaseAggregationProtos.AggregationService.class, startKey[0], startKey[startKey.length - 1],
                new Batch.Call<HBaseAggregationProtos.AggregationService, HBaseAggregationProtos.AggregationResponse>() {
                    public HBaseAggregationProtos.AggregationResponse call(HBaseAggregationProtos.AggregationService aggregation)
                            throws IOException {
                        // Each region call blocks on its own callback; checkFailed rethrows a
                        // server-side error as an IOException before the response is read.
                        CoprocessorRpcUtils.BlockingRpcCallback<HBaseAggregationProtos.AggregationResponse> rpcCallback = new CoprocessorRpcUtils.BlockingRpcCallback();
                        ServerRpcController controller = new ServerRpcController();
                        aggregation.aggregationRelation(controller, request, rpcCallback);
                        controller.checkFailed();
                        return rpcCallback.get();
                    }
                }
        );

        // The map holds one response per region, e.g. regions reporting 10, 0 and 5 give a total
        // of 15.
        for (HBaseAggregationProtos.AggregationResponse regionResponse : maps.values()) {
            relationCount += regionResponse.getRelationCount();
        }

        return relationCount;
    }

    public HTable getTable() {
        return table;
    }
}
