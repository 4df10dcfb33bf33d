/*
 * Builds a throwaway HBase table with the library's coprocessors attached, fills it with a small
 * graph and prints what each library call returns. Row keys are shared: a vertex row is its 8-byte
 * id, and each of its edge rows starts with that same id, so a prefix scan on an id reaches the
 * vertex's edges. Two connections run side by side: the plain HBase one for dropping the table and
 * for aggregation, and the compat one for creating, writing, reading and filtering. The table has
 * to exist with its coprocessors registered before any of the reads run.
 */
import com.huawei.janusgraph.aggregation.HBaseAggregationClient;
import com.huawei.janusgraph.aggregation.HBaseAggregationServiceImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.miteto.diskstorage.hbase.AdminMask;
import org.miteto.diskstorage.hbase.ConnectionMask;
import org.miteto.diskstorage.hbase.HBaseCompat;
import org.miteto.diskstorage.hbase.HBaseCompat1_0;
import org.miteto.diskstorage.hbase.TableMask;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorImpl;
import org.miteto.diskstorage.hbase.coprocessor.HBaseCoprocessorScanImpl;
import org.miteto.diskstorage.hbase.filter.VertexPropertyValueFilter;

/**
 * Example: plays the graph database that calls this library, against the HBase on localhost.
 * Writes three vertices and three edges in Miteto's layout, then runs each coprocessor and a filter.
 */
public class HBaseExample {

    private static final String TABLE = "miteto_example";
    private static final byte[] V = Bytes.toBytes("v");
    private static final byte[] E = Bytes.toBytes("e");
    // relation type ids: count << 2 | kind (1: edge label, 2: system type); 10 is the vertex label key
    private static final int EXISTS = 6, LABEL = 10, NAME = 20, WEIGHT = 24, KNOWS = 13, CREATED = 17;
    private static final int STRING_SERIALIZE_NUMBER = 9;

    /** A relation type id below 128, as a one-byte variable-length positive long */
    private static byte[] type(int id) {
        // Setting the high bit marks a one-byte value, so NAME (20) is written as 0x94.
        return new byte[] {(byte) (0x80 | id)};
    }

    private static byte[] string(String value) {
        // The prefix carries the value's length through the same one-byte form, so "josh" becomes
        // 0x84 followed by its four bytes.
        return Bytes.add(type(value.length()), value.getBytes(StandardCharsets.UTF_8));
    }

    private static Put vertex(long id, long label, String name) {
        // Each vertex gets three cells in family v: an existence marker, its label as an 8-byte
        // long and its name as a length-prefixed string.
        return new Put(Bytes.toBytes(id)).addColumn(V, type(EXISTS), new byte[] {1})
                .addColumn(V, type(LABEL), Bytes.toBytes(label)).addColumn(V, type(NAME), string(name));
    }

    private static Put edge(long from, int label, long to, double weight) {
        // The key is 8 + 3 + 8 = 19 bytes; for example, edge(1, KNOWS, 2) gives 00..01 00 00 0D
        // 00..02, which begins with vertex 1's row key.
        byte[] key = Bytes.add(Bytes.toBytes(from), new byte[] {0, 0, (byte) label}, Bytes.toBytes(to));
        return new Put(key).addColumn(E, type(WEIGHT), Bytes.toBytes(weight));
    }

    public static void main(String[] args) throws Throwable {
        Configuration conf = HBaseConfiguration.create();
        try (Connection hbase = ConnectionFactory.createConnection(conf); Admin admin = hbase.getAdmin()) {
            // HBase only deletes a disabled table, so a rerun first disables and drops the old
            // table and then starts from an empty one.
            if (admin.tableExists(TableName.valueOf(TABLE))) {
                admin.disableTable(TableName.valueOf(TABLE));
                admin.deleteTable(TableName.valueOf(TABLE));
            }
            HBaseCompat compat = new HBaseCompat1_0();
            ConnectionMask connection = compat.createConnection(conf);
            HTableDescriptor desc = compat.newTableDescriptor(TABLE);
            compat.addColumnFamilyToTableDescriptor(desc, new HColumnDescriptor(V));
            compat.addColumnFamilyToTableDescriptor(desc, new HColumnDescriptor(E));
            // The coprocessors are registered on the descriptor before creation, so they load with
            // the table's regions.
            desc.addCoprocessor(HBaseCoprocessorImpl.class.getName());
            desc.addCoprocessor(HBaseCoprocessorScanImpl.class.getName());
            desc.addCoprocessor(HBaseAggregationServiceImpl.class.getName());
            try (AdminMask adminMask = connection.getAdmin()) {
                adminMask.createTable(desc);
            }

            TableMask table = connection.getTable(TABLE);
            List<Row> writes = Arrays.asList(vertex(1, 100, "marko"), vertex(2, 100, "josh"), vertex(3, 200, "lop"),
                    edge(1, KNOWS, 2, 1.0), edge(1, CREATED, 3, 0.4), edge(2, CREATED, 3, 0.8));
            // HBase fills the result array with one outcome per action, so it must be as long as
            // the list of writes.
            table.batch(writes, new Object[writes.size()]);

            // Row 9 was never written, so its result is empty and is printed as missing; a Get on
            // ids 1 or 3 matches only the vertex row, since edge keys are longer.
            List<Get> gets = Arrays.asList(new Get(Bytes.toBytes(3L)), new Get(Bytes.toBytes(9L)), new Get(Bytes.toBytes(1L)));
            for (Result result : table.coprocessorGet(gets)) {
                System.out.println("coprocessorGet: " + (result.isEmpty() ? "no such vertex"
                        : "vertex " + Bytes.toLong(result.getRow()) + ", " + result.size() + " cells"));
            }

            List<Pair<byte[], Scan>> scans = new ArrayList<>();
            for (long id = 1; id <= 3; id++) {
                // Each Pair keys a scan by the vertex id; restricting to family e leaves out the
                // vertex row itself, which has no e cells, so vertex 1 has two edge rows to match,
                // vertex 2 one and vertex 3 none.
                scans.add(new Pair<>(Bytes.toBytes(id), new Scan().setRowPrefixFilter(Bytes.toBytes(id)).addFamily(E)));
            }
            for (Pair<byte[], List<Result>> edges : table.coprocessorScan(scans, 1)) {
                System.out.println("coprocessorScan: vertex " + Bytes.toLong(edges.getFirst()) + ", "
                        + edges.getSecond().size() + " edge(s) at a limit of 1");
            }

            HTable hTable = (HTable) hbase.getTable(TableName.valueOf(TABLE));
            // Going by the printed captions, 0 stands for every vertex or edge, and a nonzero
            // number picks out one label, such as 100 or CREATED.
            System.out.println("vertices: " + new HBaseAggregationClient(hTable, 0, "VERTEX").aggregationRelation());
            System.out.println("vertices of label 100: " + new HBaseAggregationClient(hTable, 100, "VERTEX").aggregationRelation());
            System.out.println("edges: " + new HBaseAggregationClient(hTable, 0, "EDGE").aggregationRelation());
            System.out.println("created edges: " + new HBaseAggregationClient(hTable, CREATED, "EDGE").aggregationRelation());

            Scan byName = new Scan().setFilter(new VertexPropertyValueFilter(V, type(NAME), "Cmp", 1,
                    STRING_SERIALIZE_NUMBER, Collections.singletonList(string("josh")), "SINGLE"));
            try (ResultScanner scanner = table.getScanner(byName)) {
                for (Result result : scanner) {
                    System.out.println("filter name == josh: vertex " + Bytes.toLong(result.getRow()));
                }
            }
            // The table is closed before the compat connection it came from; the plain connection
            // is closed when the try block ends.
            table.close();
            connection.close();
        }
        // the library's thread pools live as long as the process
        System.exit(0);
    }
}
