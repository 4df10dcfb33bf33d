/*
 * Runs inside each HBase region as a coprocessor endpoint that counts the vertices or edges stored
 * in that region, answering the request built by the client. aggregationRelation routes on the
 * request's type string to a vertex or an edge counter. Both counters take a full-region scan from
 * constructScan, limit it to one column family, walk it row by row and return the count through
 * the callback. A vertex is recognised by a cell whose qualifier decodes to the vertex-label
 * system key, an edge by the relation type encoded in its row key after the vertex id. start must
 * run first, because both counters read the region from the environment it saves.
 */
package com.huawei.janusgraph.aggregation;

import com.google.common.collect.Lists;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.huawei.janusgraph.aggregation.coprocessor.HBaseAggregationProtos;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.ReadArrayBuffer;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.graphdb.database.idhandling.IDHandler;
import org.miteto.graphdb.database.serialize.StandardSerializer;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;
import org.miteto.graphdb.idmanagement.IDManager;
import org.miteto.graphdb.types.system.BaseKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseAggregationServiceImpl extends
        HBaseAggregationProtos.AggregationService implements RegionCoprocessor, RegionObserver {

    private static final Logger LOG = LoggerFactory.getLogger(HBaseAggregationServiceImpl.class);

    private static final String MITETO_EDGE_CF = "e";

    private static final String MITETO_VERTEX_CF = "v";

    /**
     * Decodes label values stored in vertex cells; one instance serves every call on this region.
     */
    private StandardSerializer serializer = new StandardSerializer();

    /**
     * Set by start and null until then; both counters read the region through it.
     */
    private RegionCoprocessorEnvironment env;

    @Override
    public void aggregationRelation(RpcController controller, HBaseAggregationProtos.AggregationRequest request, RpcCallback<HBaseAggregationProtos.AggregationResponse> done) {
        String type = request.getType();

        // Both checks are case-insensitive.
        if (type.equalsIgnoreCase("VERTEX"))
          vertexAggregationRelation(controller,request,done);

        if (type.equalsIgnoreCase("EDGE"))
            edgeAggregationRelation(controller,request,done);
    }

    @Override
    public void start(CoprocessorEnvironment coprocessorEnvironment) throws IOException {
        // Only a region environment is accepted; any other environment makes loading fail with a
        // CoprocessorException.
        if (coprocessorEnvironment instanceof RegionCoprocessorEnvironment) {
            this.env = (RegionCoprocessorEnvironment) coprocessorEnvironment;
            LOG.info(" aggregation coprocessor service start success, current region: " + env.getRegionInfo());
            return;
        }
        LOG.error("aggregation coprocessor service start failed.");
        throw new CoprocessorException("Must be loaded on a table region");
    }

    @Override
    public void stop(CoprocessorEnvironment coprocessorEnvironment) throws IOException {

    }

    @Override
    public Iterable<Service> getServices() {
        return Collections.singleton(this);
    }

    /**
     * The request is not read; the result covers the whole region with no family, filter or row
     * range, and callers add the column family themselves.
     */
    public Scan constructScan(HBaseAggregationProtos.AggregationRequest request) throws CoprocessorException {

        Scan scan = new Scan();
        return scan;
    }

    private void vertexAggregationRelation(RpcController controller,HBaseAggregationProtos.AggregationRequest request,RpcCallback<HBaseAggregationProtos.AggregationResponse> done){
        RegionScanner regionScanner = null;
        byte[] cfValue = null;
        long counter = 0;
        try {
             LOG.info("receive request: " + request);
             Scan scan = constructScan(request);
             scan.addFamily(Bytes.toBytes(MITETO_VERTEX_CF));
             // Block caching is off so a one-off full scan does not fill the region server's block
             // cache.
             scan.setCacheBlocks(false);
             regionScanner = this.env.getRegion().getScanner(scan);
             List<Cell> cells = Lists.newArrayList();
             long vertexLabelId = request.getPropertyLabelId();
             // A label id of 0 counts every row that has a vertex-label cell, without decoding the
             // label value.
             if (vertexLabelId == 0){
                // Each next call appends the cells of one row, so the list is cleared before every
                // call and the loop ends on the first call that adds no cells.
                regionScanner.next(cells);
                while (!cells.isEmpty()){
                  if (getVertexLabelCell(cells) != null){
                      counter = counter + 1;
                  }
                  cells.clear();
                  regionScanner.next(cells);
                }
             }else{
                 regionScanner.next(cells);
                 while (!cells.isEmpty()){
                     // Only the first label cell of the row is used; its value is decoded as a
                     // Long label id, e.g. a request for label 1028 counts the row only when the
                     // decoded value is 1028.
                     Cell labelCell = getVertexLabelCell(cells);
                     if (labelCell != null){
                         cfValue = CellUtil.cloneValue(labelCell);
                         StaticArrayBuffer buffer = new StaticArrayBuffer(cfValue);
                         long labelId = (long) readPropertyValue(buffer.asReadBuffer(),Long.class);
                         if (labelId == vertexLabelId){
                             counter = counter + 1;
                         }
                     }
                     cells.clear();
                     regionScanner.next(cells);
                 }
             }
             HBaseAggregationProtos.AggregationResponse response = HBaseAggregationProtos.AggregationResponse.newBuilder().setRelationCount(counter).build();
             done.run(response);
        } catch (Throwable e) {
            LOG.error("construct region scanner failed", e);
            throw new RuntimeException(e);
        } finally {
            if (regionScanner != null) {
                try {
                    regionScanner.close();
                } catch (IOException e) {
                    // nothing happen
                }
            }
        }

    }

    /**
     * The qualifier is parsed as a relation type and only its type id is returned; direction is
     * ignored.
     */
    private long getVertexLabelPropertyKeyId(Cell cell){
       byte[] qfBytes = CellUtil.cloneQualifier(cell);
       StaticArrayBuffer buffer = new StaticArrayBuffer(qfBytes);
       IDHandler.RelationTypeParse typeAndDir = IDHandler.readRelationType(buffer.asReadBuffer());
       return typeAndDir.typeId;
    }

    /**
     * Linear search over the row's cells; returns null when none carries the vertex-label key.
     */
    private Cell getVertexLabelCell(List<Cell> cells){
        for (Cell cell : cells){
            if (getVertexLabelPropertyKeyId(cell) == BaseKey.VertexLabelProperty.longId()){
                return cell;
            }
        }
        return null;
    }

    private Object readPropertyValue(ReadBuffer read,Class clazz){
        return serializer.readObject(read,clazz);
    }

    /**
     * The row key is read as an 8-byte vertex id followed by a relation type in the
     * EdgeLabelIDLength.THREE layout.
     */
    private long getEdgeLabelId(Cell cell){
        byte[] edgeKey = CellUtil.cloneRow(cell);
        ReadBuffer buffer = new ReadArrayBuffer(edgeKey);
        //read vertexId
        buffer.getLong();
        IDHandler.RelationTypeParse typeAndDir = IDHandler.readRelationType_v2(buffer, EdgeLabelIDLength.THREE);
        return typeAndDir.typeId;
    }

    private void edgeAggregationRelation(RpcController controller,HBaseAggregationProtos.AggregationRequest request,RpcCallback<HBaseAggregationProtos.AggregationResponse> done){
        RegionScanner regionScanner = null;

        long counter = 0;
        try {
            LOG.info("receive request: " + request);
            Scan scan = constructScan(request);
            scan.addFamily(Bytes.toBytes(MITETO_EDGE_CF));
            scan.setCacheBlocks(false);
            regionScanner = this.env.getRegion().getScanner(scan);
            long edgeLabelId = request.getPropertyLabelId();
            List<Cell> cells = Lists.newArrayList();
            // A label id of 0 counts every row whose relation type is not a system type.
            if (edgeLabelId == 0){
                regionScanner.next(cells);
                while (!cells.isEmpty()){
                    // All cells of a row share its row key, so the first cell is enough to decode
                    // the edge label.
                    long typeId = getEdgeLabelId(cells.get(0));
                    if (!IDManager.isSystemRelationTypeId(typeId)){
                        counter = counter + 1;
                    }
                    cells.clear();
                    regionScanner.next(cells);
                }
            }else{
                regionScanner.next(cells);
                while (!cells.isEmpty()){
                    long typeId = getEdgeLabelId(cells.get(0));
                    // System relation types are excluded here too, so a request for a system type
                    // id counts nothing.
                    if (!IDManager.isSystemRelationTypeId(typeId) && typeId == edgeLabelId){
                        counter = counter + 1;
                    }
                    cells.clear();
                    regionScanner.next(cells);
                }
            }
            HBaseAggregationProtos.AggregationResponse response = HBaseAggregationProtos.AggregationResponse.newBuilder().setRelationCount(counter).build();
            done.run(response);
        } catch (Throwable e) {
            LOG.error("construct region scanner failed", e);
            throw new RuntimeException(e);
        } finally {
            if (regionScanner != null) {
                try {
                    regionScanner.close();
                } catch (IOException e) {
                    // nothing happen
                }
            }
        }

    }
}
