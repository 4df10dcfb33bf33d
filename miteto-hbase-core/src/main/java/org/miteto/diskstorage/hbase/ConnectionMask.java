package org.miteto.diskstorage.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.HRegionLocation;

/**
 * A re-implementation (more like a duplication) of {@link Connection}, but with minor
 * differences that make this interface safe to implement by partially-compatible
 * HBase shims. The underlying assumption is that Connection implementations are not
 * strongly HBase version-dependent, but that Connection creation code depends on classes
 * that are strongly version-dependent.
 */
public interface ConnectionMask extends Closeable {

    /**
     * Mask to call {@link HConnection#getTable(String)}
     */
    public TableMask getTable(String table) throws IOException;

    /**
     * Mask to call {@link HConnection#getAdmin()}
     */
    public AdminMask getAdmin() throws IOException;

    /**
     * Returns the named table's regions as HBase's own HRegionLocation type, so callers get the
     * same list type whatever shim built the connection.
     */
    public List<HRegionLocation> getRegionLocations(String table) throws IOException;

    /**
     * Mask to call {@link HConnection#isClosed()}
     */
    public boolean isClose();
}
