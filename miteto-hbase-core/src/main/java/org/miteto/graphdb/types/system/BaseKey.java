package org.miteto.graphdb.types.system;

import org.miteto.graphdb.idmanagement.IDManager;

/**
 * System property keys.
 */
public enum BaseKey {
    /**
     * The label id of a vertex, stored as a Long in its vertex row
     */
    VertexLabelProperty(2);

    private final long id;

    /**
     * Count 2 gives id 10, with the system kind bit set.
     */
    BaseKey(long count) {
        this.id = IDManager.getRelationTypeId(count, IDManager.SYSTEM_KIND);
    }

    public long longId() {
        return id;
    }
}
