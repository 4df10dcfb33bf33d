/*
 * Checks the predicate families Cmp, Text, Geo and Contain by calling test(value, condition) on
 * fixed inputs and asserting the boolean each returns. Each test method covers one family and
 * shares no state with the others, so they may run in any order.
 */
package org.miteto.core.attribute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.distance.DistanceUtils;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.ShapeFactory;

public class PredicatesTest {

    @Test
    public void cmpComparesAndTreatsNull() {
        assertTrue(Cmp.EQUAL.test(3, 3));
        // Two nulls count as equal, and NOT_EQUAL holds between a value and null.
        assertTrue(Cmp.EQUAL.test(null, null));
        assertFalse(Cmp.EQUAL.test("a", "b"));
        assertTrue(Cmp.NOT_EQUAL.test(3, null));
        assertTrue(Cmp.LESS_THAN.test(2, 3));
        assertFalse(Cmp.LESS_THAN.test(3, 3));
        assertTrue(Cmp.GREATER_THAN.test(4.5, 3.0));
        // An ordering comparison with null on either side is expected to return false rather than
        // throw.
        assertFalse(Cmp.GREATER_THAN.test(null, 3));
        assertTrue(Cmp.LESS_THAN_EQUAL.test(3L, 3L));
        assertFalse(Cmp.LESS_THAN_EQUAL.test(3, null));
        // Strings are ordered as well: "b" is at least "a", but not the other way round.
        assertTrue(Cmp.GREATER_THAN_EQUAL.test("b", "a"));
        assertFalse(Cmp.GREATER_THAN_EQUAL.test("a", "b"));
    }

    @Test
    public void textMatchesWordsOrTheWholeValue() {
        String value = "Hello, big-World 42";
        // The CONTAINS form is expected to ignore case and find "world" inside "big-World". The
        // second case fails because "planet" is absent, so every query word has to be found.
        assertTrue(Text.CONTAINS.test(value, "world HELLO"));
        assertFalse(Text.CONTAINS.test(value, "world planet"));
        assertTrue(Text.CONTAINS_PREFIX.test(value, "Wor"));
        // A prefix has to begin a word: "orld" lies inside "World" but does not start it.
        assertFalse(Text.CONTAINS_PREFIX.test(value, "orld"));
        assertTrue(Text.CONTAINS_REGEX.test(value, "w.r.d"));
        assertFalse(Text.CONTAINS_REGEX.test(value, "big world"));
        assertTrue(Text.CONTAINS_FUZZY.test(value, "wurld"));
        assertFalse(Text.CONTAINS_FUZZY.test(value, "bgo"));
        // PREFIX and REGEX test the whole value with case kept. "hello" fails on the capital H,
        // and the pattern "Hello" fails because it has to cover the entire string, not just its
        // start.
        assertTrue(Text.PREFIX.test(value, "Hello, b"));
        assertFalse(Text.PREFIX.test(value, "hello"));
        assertTrue(Text.REGEX.test(value, "Hello.*42"));
        assertFalse(Text.REGEX.test(value, "Hello"));
        // FUZZY accepts one changed letter in "marko" but not two swapped letters. It accepts
        // "marina" for "martinas", which has two more letters, yet rejects a single change in a
        // two-letter word, so the tolerance depends on length. A null value never matches.
        assertTrue(Text.FUZZY.test("marko", "marco"));
        assertFalse(Text.FUZZY.test("marko", "mrako"));
        assertTrue(Text.FUZZY.test("martinas", "marina"));
        assertFalse(Text.FUZZY.test("ab", "ac"));
        assertFalse(Text.FUZZY.test(null, "marko"));
    }

    @Test
    public void geoRelatesShapes() {
        ShapeFactory shapes = SpatialContext.GEO.getShapeFactory();
        Shape point = shapes.pointXY(20, 10);
        // Shapes take x as longitude and y as latitude. The 100 km radius is turned into degrees
        // on a sphere of mean Earth radius. The centre lies 0.1 degree of longitude from the
        // point, about 11 km at latitude 10, so the point falls inside the circle and the far
        // point does not.
        Shape circle = shapes.circle(20.1, 10, DistanceUtils.dist2Degrees(100, DistanceUtils.EARTH_MEAN_RADIUS_KM));
        Shape far = shapes.pointXY(-60, -40);
        assertTrue(Geo.INTERSECT.test(point, circle));
        assertFalse(Geo.INTERSECT.test(far, circle));
        assertTrue(Geo.DISJOINT.test(far, circle));
        assertTrue(Geo.WITHIN.test(point, circle));
        // WITHIN and CONTAINS mirror each other, so swapping the arguments flips the answer.
        assertFalse(Geo.WITHIN.test(circle, point));
        assertTrue(Geo.CONTAINS.test(circle, point));
        assertFalse(Geo.CONTAINS.test(far, circle));
        // A null shape gives false instead of an exception.
        assertFalse(Geo.INTERSECT.test(null, circle));
    }

    @Test
    public void containLooksUpTheValueInTheConditions() {
        assertTrue(Contain.IN.test(2, Arrays.asList(1, 2)));
        assertFalse(Contain.IN.test(3, Arrays.asList(1, 2)));
        // IN finds a null value in a list that holds null.
        assertTrue(Contain.IN.test(null, Collections.singletonList(null)));
        assertTrue(Contain.NOT_IN.test(3, Arrays.asList(1, 2)));
        assertFalse(Contain.NOT_IN.test(1, Arrays.asList(1, 2)));
    }
}
