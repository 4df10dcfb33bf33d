package org.miteto.graphdb.idmanagement;

/**
 * Relation type ids: the count of the type, shifted left, above {@link #RELATION_TYPE_KIND_BITS}
 * low bits that tell its kind (property key or edge label, user or system).
 */
public class IDManager {

    /**
     * Number of low bits of a relation type id that hold its kind
     */
    public static final int RELATION_TYPE_KIND_BITS = 2;

    /**
     * Kind bit of edge labels; property keys have it clear
     */
    public static final long EDGE_LABEL_KIND = 1;

    /**
     * Kind bit of system relation types; user types have it clear
     */
    public static final long SYSTEM_KIND = 2;

    /**
     * Count 2 with SYSTEM_KIND gives 2 << 2 | 2 = 10. The top two bits of count are shifted out
     * and lost.
     */
    public static long getRelationTypeId(long count, long kind) {
        return (count << RELATION_TYPE_KIND_BITS) | kind;
    }

    /**
     * Only the system bit is tested, so a system edge label (kind 3) counts as system too.
     */
    public static boolean isSystemRelationTypeId(long id) {
        return (id & SYSTEM_KIND) != 0;
    }
}
