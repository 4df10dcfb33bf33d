/*
 * Starts a mini cluster once for the class and writes a small graph into one table. The tests then
 * check the coprocessor get and scan endpoints, the aggregation counts, the two property value
 * filters and the compatibility layer. The static helpers build row keys, qualifiers and values in
 * the storage's byte layout, so the filters and endpoints read the encoding they expect. All tests
 * share the table, the connections and the data written in startCluster. Only one test changes the
 * region layout, so expectations are stated by row key rather than by region. No test deletes
 * graph rows, so the counts hold in any test order.
 */
package org.miteto.diskstorage.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.huawei.janusgraph.aggregation.HBaseAggregationClient;
import com.huawei.janusgraph.aggregation.HBaseAggregationServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorImpl;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorScanImpl;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorScanRunner;
import org.miteto.diskstorage.hbase.coprocessor.protobuf.generated.HBaseCoprocessorProtos;
import org.miteto.diskstorage.hbase.filter.EdgePropertyValueFilter;
import org.miteto.diskstorage.hbase.filter.VertexPropertyValueFilter;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;

/**
 * Runs each job of this code in a mini HBase cluster, on one graph table split into two regions
 * that carries the three coprocessor endpoints. Vertex ids 10, 20 and 30 lie in the first region
 * (which one test splits at 15), 60 and 70 in the second.
 */
public class HBaseJobsTest {

    private static final String TABLE = "graph";
    /**
     * Vertex properties live in family v and edge properties in family e; a vertex row key is its
     * 8-byte id and an edge key is longer, so the two never share a row.
     */
    private static final byte[] V = Bytes.toBytes("v");
    private static final byte[] E = Bytes.toBytes("e");

    // relation type ids: count << 2 | kind, kind bit 1 for edge labels and bit 2 for system types
    private static final int VERTEX_EXISTS = 6;
    private static final int VERTEX_LABEL = 10;
    private static final int NAME = 20;
    private static final int TAG = 24;
    private static final int SCORE = 28;
    private static final int WEIGHT = 32;
    /**
     * KNOWS is 3 << 2 | 1, a user edge label; SYSTEM_EDGE has both kind bits set, and the user
     * edge count of 4 leaves its one row out.
     */
    private static final int KNOWS = 13;
    private static final int CREATED = 17;
    private static final int SYSTEM_EDGE = 7;

    // serialize numbers of StandardSerializer
    private static final int INTEGER = 4;
    /**
     * With INTEGER above, these are positions counted from 1 in StandardSerializer's type table: 4
     * Integer, 7 Double, 9 String.
     */
    private static final int DOUBLE = 7;
    private static final int STRING = 9;

    /**
     * Label ids stored as the 8-byte value of a vertex's label cell; four of the five vertices
     * carry PERSON.
     */
    private static final long PERSON = 100;
    private static final long SOFTWARE = 200;

    private static HBaseTestingUtility util;
    /**
     * The plain connection serves admin work, region lookups and direct endpoint calls; the masked
     * connection and table below are the code under test.
     */
    private static Connection client;
    private static ConnectionMask connection;
    private static TableMask table;

    @BeforeClass
    public static void startCluster() throws Exception {
        util = new HBaseTestingUtility();
        util.startMiniZKCluster();
        // The root directory becomes a file URI inside the test data directory, set before the
        // HBase cluster starts so that it writes there.
        util.getConfiguration().set("hbase.rootdir", new File(util.getDataTestDir("hbase").toString()).toURI().toString());
        util.startMiniHBaseCluster();
        // a failing endpoint call gives up after a few tries
        util.getConfiguration().setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 3);
        // Made after the retry limit is set, so this connection's calls use that limit.
        client = ConnectionFactory.createConnection(util.getConfiguration());

        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(TABLE));
        desc.addFamily(new HColumnDescriptor(V));
        desc.addFamily(new HColumnDescriptor(E));
        // The three endpoints are loaded on the table's regions, which the get, scan and
        // aggregation tests rely on.
        desc.addCoprocessor(HBaseCoprocessorImpl.class.getName());
        desc.addCoprocessor(HBaseCoprocessorScanImpl.class.getName());
        desc.addCoprocessor(HBaseAggregationServiceImpl.class.getName());
        // Split key 50 as an 8-byte long gives two regions, rows under 50 and rows from 50 on;
        // edge keys start with their out-vertex id, so each edge sits in that vertex's region.
        util.getAdmin().createTable(desc, new byte[][] {Bytes.toBytes(50L)});

        // The table under test goes through the compatibility layer rather than the plain client.
        connection = new HBaseCompat1_0().createConnection(util.getConfiguration());
        table = connection.getTable(TABLE);
        List<Row> puts = new ArrayList<>();
        // Vertex 10 has tags a and b and scores 1 and 5; 60 has tag b and score 3; 70 tag c and
        // score 9; 20 has neither.
        puts.add(vertex(10, PERSON, "marko", Arrays.asList("a", "b"), Arrays.asList(1, 5)));
        puts.add(vertex(20, SOFTWARE, "lop", Collections.emptyList(), Collections.emptyList()));
        // a vertex row that holds its label cell alone
        puts.add(new Put(Bytes.toBytes(30L)).addColumn(V, type(VERTEX_LABEL), Bytes.toBytes(PERSON)));
        puts.add(vertex(60, PERSON, "josh", Collections.singletonList("b"), Collections.singletonList(3)));
        puts.add(vertex(70, PERSON, "peter", Collections.singletonList("c"), Collections.singletonList(9)));
        // Two KNOWS edges and one CREATED from 10, one CREATED from 60 and a system edge from 70,
        // each with a weight the edge filter test compares.
        puts.add(edge(10, KNOWS, 20, 0.5));
        puts.add(edge(10, KNOWS, 60, 1.0));
        puts.add(edge(10, CREATED, 20, 0.4));
        puts.add(edge(60, CREATED, 70, 0.8));
        puts.add(edge(70, SYSTEM_EDGE, 10, 0.1));
        table.batch(puts, new Object[puts.size()]);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // Closes in reverse order of opening: table, masked connection, client connection, then
        // the cluster.
        table.close();
        connection.close();
        client.close();
        util.shutdownMiniCluster();
    }

    /**
     * Each int is cut to its low eight bits, so 0x94 and -108 give the same byte.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A relation type id below 128 as a one-byte variable-length positive long */
    private static byte[] type(int id) {
        // The high bit marks this single byte as the last, as IDHandler.readPositive expects; NAME
        // 20 becomes 0x94.
        return bytes(0x80 | id);
    }

    private static byte[] string(String value) {
        // A length prefix, then UTF-8 bytes, as StandardSerializer reads a String; the prefix is
        // the char count, which matches the byte count for the short ASCII strings used here.
        return Bytes.add(type(value.length()), value.getBytes(StandardCharsets.UTF_8));
    }

    private static Put vertex(long id, long label, String name, List<String> tags, List<Integer> scores) {
        Put put = new Put(Bytes.toBytes(id));
        put.addColumn(V, type(VERTEX_EXISTS), bytes(1));
        put.addColumn(V, type(VERTEX_LABEL), Bytes.toBytes(label));
        // Single-valued: the qualifier is the type id alone and the value holds the string.
        put.addColumn(V, type(NAME), string(name));
        for (String tag : tags) {
            // Set-valued: each element goes into the qualifier after the type id, with an empty
            // value.
            put.addColumn(V, Bytes.add(type(TAG), string(tag)), new byte[0]);
        }
        for (int i = 0; i < scores.size(); i++) {
            // List-valued: the element's index follows the type id as one byte and the value is
            // the 4-byte int, so scores keep their order.
            put.addColumn(V, Bytes.add(type(SCORE), bytes(i)), Bytes.toBytes(scores.get(i)));
        }
        return put;
    }

    private static byte[] edgeKey(long vertexId, int label, long otherId) {
        // Out-vertex id (8 bytes), label as 3 big-endian bytes, other id (8 bytes): 19 bytes in
        // all, KNOWS 13 giving 00 00 0D in the middle.
        return Bytes.add(Bytes.toBytes(vertexId), bytes(label >> 16, label >> 8, label), Bytes.toBytes(otherId));
    }

    private static Put edge(long vertexId, int label, long otherId, double weight) {
        return new Put(edgeKey(vertexId, label, otherId)).addColumn(E, type(WEIGHT), Bytes.toBytes(weight));
    }

    private static TreeSet<Long> vertexIds(Filter filter) throws Exception {
        TreeSet<Long> ids = new TreeSet<>();
        try (ResultScanner scanner = table.getScanner(new Scan().setFilter(filter))) {
            for (Result result : scanner) {
                // Only the first 8 bytes are read, so an edge row counts as its out-vertex and the
                // sorted set keeps one entry per id.
                ids.add(Bytes.toLong(result.getRow(), 0, Bytes.SIZEOF_LONG));
            }
        }
        return ids;
    }

    private static byte[] regionName(long row) throws IOException {
        // Passing true reloads the location instead of using the cache, so the name is right even
        // after the split test has moved row 10.
        return client.getRegionLocator(TableName.valueOf(TABLE))
                .getRegionLocation(Bytes.toBytes(row), true).getRegion().getRegionName();
    }

    private static long count(long labelId, String type) throws Throwable {
        // The aggregation client takes the concrete HTable, so the client connection's table is
        // cast.
        HTable hTable = (HTable) client.getTable(TableName.valueOf(TABLE));
        return new HBaseAggregationClient(hTable, labelId, type).aggregationRelation();
    }

    @Test
    public void coprocessorGetReturnsResultsInTheOrderOfTheGets() throws Exception {
        List<Get> gets = new ArrayList<>();
        // Out of key order, across both regions, with 5 never written.
        for (long id : new long[] {70, 5, 10, 60, 20}) {
            gets.add(new Get(Bytes.toBytes(id)));
        }
        Result[] results = table.coprocessorGet(gets);
        assertEquals(5, results.length);
        assertArrayEquals(Bytes.toBytes(70L), results[0].getRow());
        // A missing row gives an empty Result in its slot rather than shortening the array.
        assertTrue(results[1].isEmpty());
        assertArrayEquals(Bytes.toBytes(10L), results[2].getRow());
        assertArrayEquals(string("josh"), results[3].getValue(V, type(NAME)));
        assertArrayEquals(Bytes.toBytes(20L), results[4].getRow());

        // Configuration always returns the default, 200, so the loop below makes 251 gets from 250
        // down to 0, more than one batch.
        int batchSize = GraphDatabaseConfiguration.getConf().get(GraphDatabaseConfiguration.BATCH_COPROCESSOR_SIZE);
        gets.clear();
        for (long id = batchSize + 50; id >= 0; id--) {
            gets.add(new Get(Bytes.toBytes(id)));
        }
        results = table.coprocessorGet(gets);
        assertEquals(gets.size(), results.length);
        for (int i = 0; i < results.length; i++) {
            long id = Bytes.toLong(gets.get(i).getRow());
            boolean written = id == 10 || id == 20 || id == 30 || id == 60 || id == 70;
            assertEquals(written, !results[i].isEmpty());
            if (written) {
                assertArrayEquals(gets.get(i).getRow(), results[i].getRow());
            }
        }

        // Duplicate gets each keep their own slot, in request order.
        results = table.coprocessorGet(Arrays.asList(new Get(Bytes.toBytes(60L)), new Get(Bytes.toBytes(10L)),
                new Get(Bytes.toBytes(60L))));
        assertEquals(3, results.length);
        assertArrayEquals(Bytes.toBytes(60L), results[2].getRow());
    }

    @Test
    public void coprocessorGetFailsWhenAReadFails() throws Throwable {
        // the endpoint reads a region of more than ten gets on its pool
        HBaseCoprocessorProtos.RegionGets.Builder regionGets = HBaseCoprocessorProtos.RegionGets.newBuilder()
                .setRegionName(ByteString.copyFrom(regionName(10)));
        for (long id = 0; id <= 10; id++) {
            regionGets.addGets(ProtobufUtil.toGet(new Get(Bytes.toBytes(id))));
        }
        // Family x is not in the table's descriptor, so this get fails on the region server.
        regionGets.addGets(ProtobufUtil.toGet(new Get(Bytes.toBytes(11L)).addFamily(Bytes.toBytes("x"))));
        HBaseCoprocessorProtos.CoprocessorGetRequest request = HBaseCoprocessorProtos.CoprocessorGetRequest
                .newBuilder().addRegionGets(regionGets).build();
        Table hTable = client.getTable(TableName.valueOf(TABLE));
        // Start and end key 10 send the call only to the region holding row 10; checkFailed turns
        // a server-side error into an IOException.
        assertThrows(IOException.class, () -> hTable.coprocessorService(HBaseCoprocessorProtos.CoprocessorGetService.class,
                Bytes.toBytes(10L), Bytes.toBytes(10L), service -> {
                    ServerRpcController controller = new ServerRpcController();
                    CoprocessorRpcUtils.BlockingRpcCallback<HBaseCoprocessorProtos.CoprocessorGetResponse> done =
                            new CoprocessorRpcUtils.BlockingRpcCallback<>();
                    service.coprocessorGet(controller, request, done);
                    controller.checkFailed();
                    return done.get();
                }));

        // the client splits a list above the batch size over its pool
        int batchSize = GraphDatabaseConfiguration.getConf().get(GraphDatabaseConfiguration.BATCH_COPROCESSOR_SIZE);
        List<Get> gets = new ArrayList<>();
        // 200 good gets plus the bad one make 201, just above the batch size.
        for (long id = 0; id < batchSize; id++) {
            gets.add(new Get(Bytes.toBytes(id)));
        }
        gets.add(new Get(Bytes.toBytes(11L)).addFamily(Bytes.toBytes("x")));
        assertThrows(IOException.class, () -> table.coprocessorGet(gets));
    }

    @Test
    public void coprocessorScanGivesEachPrefixItsOwnRowsUpToTheLimit() throws Exception {
        int batchSize = GraphDatabaseConfiguration.getConf().get(GraphDatabaseConfiguration.BATCH_COPROCESSOR_SIZE);
        // First a list under the batch size, then 250 entries, so both one batch and a split list
        // are covered.
        for (int size : new int[] {4, batchSize + 50}) {
            List<Pair<byte[], Scan>> scans = new ArrayList<>();
            for (long id : new long[] {10, 20, 60, 70}) {
                // Family e only, so the vertex row with the same 8-byte prefix is left out and
                // only edge rows return.
                scans.add(new Pair<>(Bytes.toBytes(id), new Scan().setRowPrefixFilter(Bytes.toBytes(id)).addFamily(E)));
            }
            // Ids from 100 up have no rows and fill the list to its size.
            for (long id = 100; scans.size() < size; id++) {
                scans.add(new Pair<>(Bytes.toBytes(id), new Scan().setRowPrefixFilter(Bytes.toBytes(id)).addFamily(E)));
            }
            // The 2 caps rows per prefix: vertex 10 has three edge rows but gets two.
            List<Pair<byte[], List<Result>>> results = table.coprocessorScan(scans, 2);
            assertEquals(size, results.size());
            for (Pair<byte[], List<Result>> result : results) {
                long id = Bytes.toLong(result.getFirst());
                // 10 gets two, 60 and 70 one each, 20 and the filler ids none.
                assertEquals(id == 10 ? 2 : id == 60 || id == 70 ? 1 : 0, result.getSecond().size());
                for (Result row : result.getSecond()) {
                    assertTrue(Bytes.startsWith(row.getRow(), result.getFirst()));
                }
            }
        }
    }

    @Test
    public void coprocessorScanRetriesAfterASplitWithoutChangingTheCallersList() throws Exception {
        List<Pair<byte[], Scan>> scans = new ArrayList<>();
        for (long id : new long[] {10, 20}) {
            scans.add(new Pair<>(Bytes.toBytes(id), new Scan().setRowPrefixFilter(Bytes.toBytes(id)).addFamily(E)));
        }
        // Read-only, so any change the client made to the caller's list during a retry would
        // throw.
        scans = Collections.unmodifiableList(scans);
        // This first call caches the single region that holds both rows.
        table.coprocessorScan(scans, 2);
        // the client has the region of both rows cached when it is split between them
        util.getAdmin().splitRegionAsync(regionName(10), Bytes.toBytes(15L)).get();
        // Rows 10 and 20 now lie in regions other than the cached one; the call must relocate and
        // still answer both prefixes.
        List<Pair<byte[], List<Result>>> results = table.coprocessorScan(scans, 2);
        assertEquals(2, results.size());
        for (Pair<byte[], List<Result>> result : results) {
            assertEquals(Bytes.toLong(result.getFirst()) == 10 ? 2 : 0, result.getSecond().size());
        }
    }

    @Test
    public void coprocessorScanFailsWhenARegionScanFails() throws Exception {
        Table hTable = client.getTable(TableName.valueOf(TABLE));
        Scan scan = new Scan().setRowPrefixFilter(Bytes.toBytes(10L)).addFamily(Bytes.toBytes("x"));
        // The runner is built directly for one region, with a latch of 1 and a limit of 2, and run
        // on this thread; the failed scan must come out as a RuntimeException.
        HBaseCoprocessorScanRunner runner = new HBaseCoprocessorScanRunner(hTable, Collections.singletonMap(
                regionName(10), Collections.singletonList(new Pair<>(Bytes.toBytes(10L), scan))), new CountDownLatch(1), 2);
        assertThrows(RuntimeException.class, runner::run);
    }

    @Test
    public void aggregationCountsVerticesOfAllLabelsAndOfOneLabel() throws Throwable {
        // Label 0 counts every vertex row, 30 included though it has only its label cell: 10, 20,
        // 30, 60, 70.
        assertEquals(5, count(0, "VERTEX"));
        // PERSON covers 10, 30, 60 and 70; 20 is SOFTWARE.
        assertEquals(4, count(PERSON, "VERTEX"));
        HTable hTable = (HTable) client.getTable(TableName.valueOf(TABLE));
        assertEquals(5, new HBaseAggregationClient(hTable).aggregationRelation());
    }

    @Test
    public void aggregationCountsUserEdgesAndEdgesOfOneLabel() throws Throwable {
        // Five edge rows less the system edge from 70 leave four.
        assertEquals(4, count(0, "EDGE"));
        assertEquals(2, count(KNOWS, "EDGE"));
    }

    @Test
    public void vertexPropertyValueFilterKeepsMatchingRowsOfEachCardinality() throws Exception {
        assertEquals(new TreeSet<>(Collections.singleton(60L)), vertexIds(new VertexPropertyValueFilter(
                V, type(NAME), "Cmp", 1, STRING, Collections.singletonList(string("josh")), "SINGLE")));
        // Tag b is on 10 and 60, not on 70 (c) or 20 (none).
        assertEquals(new TreeSet<>(Arrays.asList(10L, 60L)), vertexIds(new VertexPropertyValueFilter(
                V, type(TAG), "Contain", 1, STRING, Collections.singletonList(string("b")), "SET")));
        // Against the int 4, vertex 10 (scores 1 and 5) and 70 (9) match while 60 (3) does not.
        assertEquals(new TreeSet<>(Arrays.asList(10L, 70L)), vertexIds(new VertexPropertyValueFilter(
                V, type(SCORE), "Cmp", 4, INTEGER, Collections.singletonList(Bytes.toBytes(4)), "LIST")));
    }

    @Test
    public void edgePropertyValueFilterKeepsMatchingEdges() throws Exception {
        List<byte[]> rows = new ArrayList<>();
        // Of the weights 0.5, 1.0, 0.4, 0.8 and 0.1 set against 0.6, only the edges at 1.0 and 0.8
        // are kept.
        try (ResultScanner scanner = table.getScanner(new Scan().addFamily(E).setFilter(new EdgePropertyValueFilter(
                E, type(WEIGHT), "Cmp", 4, DOUBLE, Collections.singletonList(Bytes.toBytes(0.6)), "SINGLE")))) {
            for (Result result : scanner) {
                rows.add(result.getRow());
            }
        }
        assertEquals(2, rows.size());
        // Rows come back in key order, so the edge from 10 precedes the one from 60.
        assertArrayEquals(edgeKey(10, KNOWS, 60), rows.get(0));
        assertArrayEquals(edgeKey(60, CREATED, 70), rows.get(1));
    }

    @Test
    public void compatLayerCreatesTableWritesReadsAndCloses() throws Exception {
        HBaseCompat compat = new HBaseCompat1_0();
        ConnectionMask cnx = compat.createConnection(util.getConfiguration(), "compat");
        HTableDescriptor desc = compat.newTableDescriptor("compat");
        HColumnDescriptor family = new HColumnDescriptor("f");
        // The compression is set on the family before it joins the descriptor; the check below
        // reads it back from the cluster.
        compat.setCompression(family, "GZ");
        compat.addColumnFamilyToTableDescriptor(desc, family);
        try (AdminMask admin = cnx.getAdmin()) {
            admin.createTable(desc);
        }
        assertEquals(Compression.Algorithm.GZ, util.getAdmin().getDescriptor(TableName.valueOf("compat"))
                .getColumnFamily(Bytes.toBytes("f")).getCompressionType());

        byte[] f = Bytes.toBytes("f");
        byte[] row = Bytes.toBytes("r");
        TableMask compatTable = cnx.getTable("compat");
        // Two cells in one row, at timestamps 10 and 30.
        compatTable.batch(Collections.singletonList(new Put(row).addColumn(f, bytes(1), 10, bytes(1))
                .addColumn(f, bytes(2), 30, bytes(2))), new Object[1]);
        Delete delete = new Delete(row);
        // The test expects a row delete at 20 to remove the cell at 10 and keep the one at 30.
        compat.setTimestamp(delete, 20);
        compatTable.batch(Collections.singletonList(delete), new Object[1]);
        Result result = compatTable.get(Collections.singletonList(new Get(row)))[0];
        assertEquals(1, result.size());
        assertArrayEquals(bytes(2), result.getValue(f, bytes(2)));

        // The counter column does not exist yet, so incrementing by 5 returns 5.
        assertEquals(5, compatTable.incrementColumnValue(row, f, bytes(3), 5, Durability.SYNC_WAL));
        try (ResultScanner scanner = compatTable.getScanner(new Scan())) {
            // The row now holds cell 2 and the counter cell 3.
            assertEquals(2, scanner.next().size());
        }
        assertEquals(1, cnx.getRegionLocations("compat").size());
        compatTable.close();
        // Closing the table leaves the connection open; only closing the connection flips isClose.
        assertFalse(cnx.isClose());
        cnx.close();
        assertTrue(cnx.isClose());
    }
}
