package org.miteto.diskstorage.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Pair;

/**
 * A re-implementation (more like a duplication) of {@link Table}, but with minor
 * differences that make this interface safe to implement by partially-compatible
 * HTable implementations. The underlying assumption is that HTable implementations
 * are not strongly HBase version-dependent, but that HTable creation code depends on
 * classes that are--in particular on HConnection.
 */
public interface TableMask extends Closeable {

    ResultScanner getScanner(Scan filter) throws IOException ;

    Result[] get(List<Get> gets) throws IOException ;

    /**
     * One result per get, in the order of the gets, repeats included; a row that does not exist
     * gives an empty result.
     */
    Result[] coprocessorGet(List<Get> gets) throws IOException ;

    void batch(List<Row> writes,  Object[] results) throws IOException, InterruptedException ;

    long incrementColumnValue(byte[] key, byte[] family, byte[] column,
                              long amount, Durability durability) throws IOException ;

    /**
     * One pair per scan, keyed by the pair's first element, with at most edgeLimit rows each; a
     * scan with no rows gets an empty list. The caller's list is not changed.
     */
    List<Pair<byte[], List<Result>>> coprocessorScan(List<Pair<byte[], Scan>> scans,int edgeLimit) throws IOException;
}
