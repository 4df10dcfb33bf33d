/*
 * Tests whether a value is in, or not in, a condition that must be a Collection; NOT_IN is exactly
 * the negation of IN.
 */
package org.miteto.core.attribute;

import java.util.Collection;

/**
 * Membership of a property value in a collection of conditions.
 */
public enum Contain {

    IN {
        @Override
        public boolean test(Object value, Object condition) {
            return ((Collection<?>) condition).contains(value);
        }
    },

    NOT_IN {
        @Override
        public boolean test(Object value, Object condition) {
            return !IN.test(value, condition);
        }
    };

    public abstract boolean test(Object value, Object condition);
}
