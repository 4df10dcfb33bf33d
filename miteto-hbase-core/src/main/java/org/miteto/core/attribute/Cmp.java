/*
 * Each constant decides one comparison of a stored property value against a query condition
 * through its own test.
 */
package org.miteto.core.attribute;

import java.util.Objects;

/**
 * Comparisons of a property value with a condition.
 */
public enum Cmp {

    EQUAL {
        @Override
        public boolean test(Object value, Object condition) {
            // Null equals only null, and matching goes through equals, so Integer 4 and Long 4 are
            // not equal.
            return Objects.equals(value, condition);
        }
    },

    NOT_EQUAL {
        @Override
        public boolean test(Object value, Object condition) {
            return !EQUAL.test(value, condition);
        }
    },

    LESS_THAN {
        @Override
        public boolean test(Object value, Object condition) {
            // A null on either side makes every ordering test false, while NOT_EQUAL is true for
            // null against a value.
            return value != null && condition != null && compare(value, condition) < 0;
        }
    },

    GREATER_THAN {
        @Override
        public boolean test(Object value, Object condition) {
            return value != null && condition != null && compare(value, condition) > 0;
        }
    },

    LESS_THAN_EQUAL {
        @Override
        public boolean test(Object value, Object condition) {
            return value != null && condition != null && compare(value, condition) <= 0;
        }
    },

    GREATER_THAN_EQUAL {
        @Override
        public boolean test(Object value, Object condition) {
            return value != null && condition != null && compare(value, condition) >= 0;
        }
    };

    public abstract boolean test(Object value, Object condition);

    @SuppressWarnings("unchecked")
    private static int compare(Object value, Object condition) {
        // The value must be Comparable to the condition's class, else ClassCastException.
        return ((Comparable<Object>) value).compareTo(condition);
    }
}
