/*
 * Drives the vertex and edge property value filters through HBase's filterKeyValue with hand-built
 * cells and checks the return code each gives. It also checks the errors raised for bad settings
 * and a round trip of the settings through toByteArray and parseFrom. Both filter classes get the
 * same inputs and must behave alike. Values are written in the length-prefixed string form that
 * StandardSerializerTest reads under serialize number 9, so a filter can decode them and compare
 * them with its condition values.
 */
package org.miteto.diskstorage.hbase.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.filter.Filter.ReturnCode;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class PropertyValueFilterTest {

    private static final byte[] FAMILY = Bytes.toBytes("v");
    /**
     * Each qualifier is one byte with the high bit set, the same stop-bit form IDHandlerTest
     * decodes, so NAME and AGE are two distinct one-byte column ids.
     */
    private static final byte[] NAME = {(byte) (0x80 | 20)};
    private static final byte[] AGE = {(byte) (0x80 | 24)};
    private static final int STRING = 9;

    /**
     * A string value is a single length byte with the high bit set, followed by its UTF-8 bytes.
     * "josh" becomes 0x84 and then four bytes. The form holds lengths up to 127, which every value
     * here fits.
     */
    private static byte[] string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return Bytes.add(new byte[] {(byte) (0x80 | bytes.length)}, bytes);
    }

    private static KeyValue cell(byte[] qualifier, byte[] value) {
        // Every cell sits in the same row, keyed by the long 1; only the qualifier and the value
        // vary.
        return new KeyValue(Bytes.toBytes(1L), FAMILY, qualifier, value);
    }

    private static void assertDispatch(FilterBase filter) throws Exception {
        // A matching value in the filtered column keeps the cell, and a non-matching one skips the
        // rest of the row. A cell of another column gets NEXT_COL whatever it holds, even a
        // four-byte int that is not in string form.
        assertEquals(ReturnCode.INCLUDE, filter.filterKeyValue(cell(NAME, string("josh"))));
        assertEquals(ReturnCode.NEXT_ROW, filter.filterKeyValue(cell(NAME, string("lop"))));
        assertEquals(ReturnCode.NEXT_COL, filter.filterKeyValue(cell(AGE, Bytes.toBytes(29))));
    }

    private static void assertRefused(FilterBase filter, String message) throws Exception {
        // Bad settings surface on the first filterKeyValue call, not when the filter is built,
        // because the tests construct each filter before calling this method without it throwing.
        // The message is passed to assertTrue so that a mismatch shows the actual text.
        try {
            filter.filterKeyValue(cell(NAME, string("josh")));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void singleValueIsIncludedSkipsTheRowOrSkipsTheColumn() throws Exception {
        List<byte[]> josh = Collections.singletonList(string("josh"));
        assertDispatch(new VertexPropertyValueFilter(FAMILY, NAME, "Cmp", 1, STRING, josh, "SINGLE"));
        assertDispatch(new EdgePropertyValueFilter(FAMILY, NAME, "Cmp", 1, STRING, josh, "SINGLE"));
    }

    @Test
    public void malformedFiltersAreRefused() throws Exception {
        // SINGLE demands exactly one condition value, so two are refused.
        List<byte[]> two = Arrays.asList(string("josh"), string("lop"));
        assertRefused(new VertexPropertyValueFilter(FAMILY, NAME, "Cmp", 1, STRING, two, "SINGLE"),
                "must be 1");
        assertRefused(new EdgePropertyValueFilter(FAMILY, NAME, "Cmp", 1, STRING, two, "SINGLE"), "must be 1");
        List<byte[]> josh = Collections.singletonList(string("josh"));
        assertRefused(new VertexPropertyValueFilter(FAMILY, NAME, "Like", 1, STRING, josh, "SINGLE"),
                "Unknown compareType:Like");
        assertRefused(new EdgePropertyValueFilter(FAMILY, NAME, "Like", 1, STRING, josh, "SINGLE"),
                "Unknown compareType:Like");
        // Only the vertex filter is checked against an unknown value type.
        assertRefused(new VertexPropertyValueFilter(FAMILY, NAME, "Cmp", 1, STRING, josh, "MAP"),
                "Unknown valueType:MAP");
    }

    @Test
    public void filterSurvivesItsSerializedForm() throws Exception {
        // The empty second value checks that a zero-length entry survives the round trip as its
        // own element, keeping the list at two.
        VertexPropertyValueFilter filter = VertexPropertyValueFilter.parseFrom(new VertexPropertyValueFilter(
                FAMILY, NAME, "Text", 5, STRING, Arrays.asList(string("jo"), new byte[0]), "LIST").toByteArray());
        assertArrayEquals(FAMILY, filter.getColumnFamily());
        assertArrayEquals(NAME, filter.getColumnQualifier());
        assertEquals("Text", filter.getCompareType());
        assertEquals(5, filter.getCompareOp());
        assertEquals(STRING, filter.getSerializeNumber());
        assertEquals(2, filter.getValues().size());
        assertArrayEquals(string("jo"), filter.getValues().get(0));
        assertEquals(0, filter.getValues().get(1).length);
        assertEquals("LIST", filter.getValueType());
    }
}
