package org.miteto.core.attribute;

import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * Spatial relations of a geo shape property value with a condition shape.
 */
public enum Geo {

    INTERSECT {
        @Override
        boolean holds(SpatialRelation relation) {
            // True for every relation but DISJOINT, WITHIN and CONTAINS included.
            return relation.intersects();
        }
    },

    DISJOINT {
        @Override
        boolean holds(SpatialRelation relation) {
            return relation == SpatialRelation.DISJOINT;
        }
    },

    /**
     * The value lies within the condition
     */
    WITHIN {
        @Override
        boolean holds(SpatialRelation relation) {
            return relation == SpatialRelation.WITHIN;
        }
    },

    /**
     * The value contains the condition
     */
    CONTAINS {
        @Override
        boolean holds(SpatialRelation relation) {
            return relation == SpatialRelation.CONTAINS;
        }
    };

    abstract boolean holds(SpatialRelation relation);

    public boolean test(Object value, Object condition) {
        // A null on either side fails every predicate, DISJOINT too.
        if (value == null || condition == null) {
            return false;
        }
        // Relates the value to the condition, not the reverse.
        return holds(((Shape) value).relate((Shape) condition));
    }
}
