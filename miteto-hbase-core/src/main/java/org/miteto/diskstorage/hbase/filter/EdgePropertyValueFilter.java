/*
 * HBase server-side filter that decides, row by row, whether a property value passes a chosen
 * predicate. The value must sit in a cell whose qualifier has the same relation type ID as the
 * configured qualifier. For each cell, filterSingleValue compares the two qualifiers' type IDs,
 * then decodes the cell value and the configured operands with the class picked by
 * serializeNumber, and sends them to Cmp, Text, Geo or Contain. The foundColumn and matchedColumn
 * flags carry state across one row's cells: filterRow reads them at row end and reset clears them.
 * The settings travel to the server as protobuf through convert/toByteArray and parseFrom.
 */
package org.miteto.diskstorage.hbase.filter;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.hbase.util.Bytes;
import org.miteto.core.attribute.Cmp;
import org.miteto.core.attribute.Contain;
import org.miteto.core.attribute.Geo;
import org.miteto.core.attribute.Text;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.graphdb.database.idhandling.IDHandler;
import org.miteto.graphdb.database.serialize.StandardSerializer;

public class EdgePropertyValueFilter extends FilterBase {
    private static final Log LOG = LogFactory.getLog(EdgePropertyValueFilter.class);
    /**
     * One serializer per filter instance; it maps serializeNumber to a class and decodes both cell
     * values and operands.
     */
    private final StandardSerializer serializer = new StandardSerializer();
    protected byte[] columnFamily;
    protected byte[] columnQualifier;
    /**
     * Per-row state: foundColumn turns true once a cell of the configured type is seen,
     * matchedColumn once such a cell passes the predicate.
     */
    protected boolean foundColumn = false;
    protected boolean matchedColumn = false;
    /**
     * Decides filterRow's result when a row has no cell of the configured type: true drops the
     * row, and the default false keeps it. It also narrows isFamilyEssential.
     */
    protected boolean filterIfMissing = false;
    /**
     * Defaults to true; within this class only the getters, setters, convert and parseFrom touch
     * it.
     */
    protected boolean latestVersionOnly = true;

    /**
     * Serialized operands, where an empty array stands for null. Cmp, Text and Geo use exactly one
     * operand; Contain uses the whole list.
     */
    protected List<byte[]> values;
    /**
     * Code given to StandardSerializer.getDataType to choose the class used to decode both the
     * cell value and the operands.
     */
    protected int serializeNumber;
    /**
     * One of "Cmp", "Text", "Geo" or "Contain"; any other string makes filterColumnValue throw.
     */
    protected String compareType;
    /**
     * Operator within the compareType family, counted from 1; for example Cmp with 3 is LESS_THAN
     * and Text with 7 is FUZZY.
     */
    protected int compareOp;
    protected String valueType = "SINGLE";//数据类型单值还是集合值。

    /**
     * Client-side constructor; filterIfMissing and latestVersionOnly keep their defaults unless
     * set through setters.
     */
    public EdgePropertyValueFilter(byte[] family, byte[] qualifier, String compareType, int compareOp,
                                   int serializeNumber, List<byte[]> values, String valueType) {
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.compareType = compareType;
        this.compareOp = compareOp;
        this.serializeNumber = serializeNumber;
        this.values = values;
        this.valueType = valueType;
    }

    /**
     * Decodes one value of the given class, starting at the buffer's current position.
     */
    private Object readPropertyValue(ReadBuffer read, Class clazz) {
        return serializer.readObject(read, clazz);
    }

    /**
     * Each cell is judged on its own by filterSingleValue.
     */
    @Override
    public ReturnCode filterKeyValue(Cell c) {
        return filterSingleValue(c);
    }

    /**
     * Decodes each entry of values into an object of clazz, keeping list order so index 0 is the
     * single operand for Cmp, Text and Geo. This runs again for every matching cell.
     */
    private List<Object> convertInputValue(Class clazz) {
        List<Object> cmpValues = new ArrayList<Object>();
        for (byte[] value : values) {
            //空byte数组new byte[0]表示该属性值为null，在filter中也用null代表。
            if (Bytes.compareTo(value, new byte[0]) == 0) {
                cmpValues.add(null);
                continue;
            }
            // Each operand gets its own buffer, so decoding starts at offset 0 for every entry.
            StaticArrayBuffer cmpBuffer = new StaticArrayBuffer(value);
            ReadBuffer cmpIn = cmpBuffer.asReadBuffer();
            Object cmpValue = readPropertyValue(cmpIn, clazz);
            cmpValues.add(cmpValue);
        }
        return cmpValues;
    }

    /**
     * Two qualifiers count as the same property when readRelationType yields the same typeId for
     * both; direction and any bytes after the type prefix are not compared. The configured
     * qualifier is parsed again on every call.
     */
    public boolean isSameProperty(byte[] qfBytes) {
        StaticArrayBuffer buffer = new StaticArrayBuffer(qfBytes);
        IDHandler.RelationTypeParse typeAndDir = IDHandler.readRelationType(buffer.asReadBuffer());
        long cellTypeId = typeAndDir.typeId;

        buffer = new StaticArrayBuffer(this.columnQualifier);
        typeAndDir = IDHandler.readRelationType(buffer.asReadBuffer());
        long cmpTypeId = typeAndDir.typeId;

        return cellTypeId == cmpTypeId;
    }

    public ReturnCode filterSingleValue(Cell c) {
        byte[] qfBytes = CellUtil.cloneQualifier(c);

        // Cells of other relation types are skipped with NEXT_COL and leave the row's flags
        // untouched.
        if (isSameProperty(qfBytes)) {
            // Set before the value test, so a row whose matching cell fails still counts as having
            // the column, and filterRow then drops it.
            this.foundColumn = true;
            //cfValue代表cell中的属性值。
            byte[] cfValue = CellUtil.cloneValue(c);
            StaticArrayBuffer cfBuffer = new StaticArrayBuffer(cfValue);
            ReadBuffer cfIn = cfBuffer.asReadBuffer();
            // The stored value and the operands are decoded as the same class, so each predicate
            // receives values of one type.
            Class clazz = serializer.getDataType(this.serializeNumber);
            Object propertyValue = readPropertyValue(cfIn, clazz);
            List<Object> cmpValues = convertInputValue(clazz);

            // A pass includes the cell. A failure jumps to the next row with NEXT_ROW; unless an
            // earlier cell of that row passed, matchedColumn stays false and filterRow drops the
            // row.
            if (filterColumnValue(propertyValue, cmpValues)) {
                this.matchedColumn = true;
                return ReturnCode.INCLUDE;
            } else {
                return ReturnCode.NEXT_ROW;
            }
        } else {
            return ReturnCode.NEXT_COL;
        }
    }

    /**
     * Cells pass through unchanged.
     */
    @Override
    public Cell transformCell(Cell v) {
        return v;
    }

    /**
     * Picks a predicate from compareType and compareOp and applies it with the cell value first.
     * For example, compareType "Cmp" with compareOp 4 becomes Cmp.GREATER_THAN.test(cellValue,
     * operand).
     */
    private boolean filterColumnValue(Object propertyValue, List<Object> cmpValues) {
        // Single-operand families reject more than one value up front; an empty values list
        // instead reaches get(0) and throws IndexOutOfBoundsException.
        if(cmpValues.size()>1&&(compareType.equals("Cmp")||compareType.equals("Text")||compareType.equals("Geo"))){
            LOG.error("the compareValues must be 1 when compareType is Cmp or Text or Geo");
            throw new RuntimeException("the compareValues must be 1 when compareType is Cmp or Text or Geo.");
        }
        // An unknown family or operator is logged and thrown as a RuntimeException instead of
        // yielding a keep or drop decision.
        switch (compareType) {
            case "Cmp":
                switch (compareOp) {
                    case 1:
                        return Cmp.EQUAL.test(propertyValue, cmpValues.get(0));
                    case 2:
                        return Cmp.NOT_EQUAL.test(propertyValue, cmpValues.get(0));
                    case 3:
                        return Cmp.LESS_THAN.test(propertyValue, cmpValues.get(0));
                    case 4:
                        return Cmp.GREATER_THAN.test(propertyValue, cmpValues.get(0));
                    case 5:
                        return Cmp.LESS_THAN_EQUAL.test(propertyValue, cmpValues.get(0));
                    case 6:
                        return Cmp.GREATER_THAN_EQUAL.test(propertyValue, cmpValues.get(0));
                    default:
                        LOG.error("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                        throw new RuntimeException("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                }
            case "Text":
                switch (compareOp) {
                    case 1:
                        return Text.CONTAINS.test(propertyValue, cmpValues.get(0));
                    case 2:
                        return Text.CONTAINS_FUZZY.test(propertyValue, cmpValues.get(0));
                    case 3:
                        return Text.CONTAINS_PREFIX.test(propertyValue, cmpValues.get(0));
                    case 4:
                        return Text.CONTAINS_REGEX.test(propertyValue, cmpValues.get(0));
                    case 5:
                        return Text.PREFIX.test(propertyValue, cmpValues.get(0));
                    case 6:
                        return Text.REGEX.test(propertyValue, cmpValues.get(0));
                    case 7:
                        return Text.FUZZY.test(propertyValue, cmpValues.get(0));
                    default:
                        LOG.error("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                        throw new RuntimeException("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                }
            case "Geo":
                switch (compareOp) {
                    case 1:
                        return Geo.INTERSECT.test(propertyValue, cmpValues.get(0));
                    case 2:
                        return Geo.DISJOINT.test(propertyValue, cmpValues.get(0));
                    case 3:
                        return Geo.WITHIN.test(propertyValue, cmpValues.get(0));
                    case 4:
                        return Geo.CONTAINS.test(propertyValue, cmpValues.get(0));
                    default:
                        LOG.error("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                        throw new RuntimeException("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                }
            // Contain is the only family that receives the whole list, so IN and NOT_IN test
            // against every decoded operand, null entries included.
            case "Contain":
                switch (compareOp) {
                    case 1:
                        return Contain.IN.test(propertyValue, cmpValues);
                    case 2:
                        return Contain.NOT_IN.test(propertyValue, cmpValues);
                    default:
                        LOG.error("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                        throw new RuntimeException("Unknown compareType:" + compareType + " CompareOp:" + compareOp);
                }
            default:
                LOG.error("Unknown compareType:" + compareType);
                throw new RuntimeException("Unknown compareType:" + compareType);
        }
    }

    /**
     * Evaluated at the end of each row. If a cell of the configured type was seen, the row is
     * dropped unless one passed; if none was seen, filterIfMissing decides. For example,
     * found=true and matched=false returns true, which drops the row.
     */
    public boolean filterRow() {
        return this.foundColumn ? !this.matchedColumn : this.filterIfMissing;
    }

    /**
     * Returning true makes HBase consult filterRow for every row.
     */
    public boolean hasFilterRow() {
        return true;
    }

    /**
     * Clears the per-row flags before the next row; without this, a match in one row would also
     * keep later rows.
     */
    public void reset() {
        this.foundColumn = false;
        this.matchedColumn = false;
    }

    /**
     * Packs every setting into the protobuf message, keeping the operands in order, so parseFrom
     * can rebuild the same filter; values must not be null here.
     */
    PropertyValueFilterProto.PropertyValueFilter convert() {
        PropertyValueFilterProto.PropertyValueFilter.Builder builder = PropertyValueFilterProto.PropertyValueFilter.newBuilder();
        builder.setColumnFamily(ByteStringer.wrap(this.columnFamily));
        builder.setColumnQualifier(ByteStringer.wrap(this.columnQualifier));
        for (byte[] value : values)
            builder.addColumnValue(ByteStringer.wrap(value));
        builder.setValueType(this.valueType);
        builder.setCompareType(this.compareType);
        builder.setCompareOp(compareOp);
        builder.setSerializeNumber(this.serializeNumber);
        builder.setFilterIfMissing(this.filterIfMissing);
        builder.setLatestVersionOnly(this.latestVersionOnly);

        return builder.build();
    }

    /**
     * The byte form HBase ships with the scan; parseFrom reverses it.
     */
    public byte[] toByteArray() {
        return convert().toByteArray();
    }

    /**
     * 与convert方法相对应，从字节数组还原filter。
     */
    public static EdgePropertyValueFilter parseFrom(byte[] pbBytes) throws DeserializationException {
        PropertyValueFilterProto.PropertyValueFilter proto;
        // A protobuf parse error is rethrown as a DeserializationException, the type HBase expects
        // from filter parsing.
        try {
            proto = PropertyValueFilterProto.PropertyValueFilter.parseFrom(pbBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }

        // Operands are copied back in their original order, so index 0 stays the single operand.
        List<ByteString> cfValueList = proto.getColumnValueList();
        List<byte[]> cfValues = Lists.newArrayList();
        for (ByteString bs : cfValueList)
            cfValues.add(bs.toByteArray());
        EdgePropertyValueFilter filter = new EdgePropertyValueFilter(proto.getColumnFamily().toByteArray(),
                proto.getColumnQualifier().toByteArray(), proto.getCompareType(),
                proto.getCompareOp(), proto.getSerializeNumber(), cfValues, proto.getValueType());
        // These two are not constructor arguments, so parseFrom restores them through setters.
        filter.setFilterIfMissing(proto.getFilterIfMissing());
        filter.setLatestVersionOnly(proto.getLatestVersionOnly());
        return filter;
    }

    /**
     * With filterIfMissing false, every family is essential; otherwise only the configured family
     * is.
     */
    public boolean isFamilyEssential(byte[] name) {
        return !this.filterIfMissing || Bytes.equals(name, this.columnFamily);
    }

    /**
     * Leaves the family, qualifier, values and compareType null; they must be set through setters
     * before filtering or convert.
     */
    public EdgePropertyValueFilter() {
    }

    public byte[] getColumnFamily() {
        return columnFamily;
    }

    public void setColumnFamily(byte[] columnFamily) {
        this.columnFamily = columnFamily;
    }

    public byte[] getColumnQualifier() {
        return columnQualifier;
    }

    public void setColumnQualifier(byte[] columnQualifier) {
        this.columnQualifier = columnQualifier;
    }

    public boolean isFoundColumn() {
        return foundColumn;
    }

    /**
     * Overwrites per-row state that filterSingleValue and reset normally manage.
     */
    public void setFoundColumn(boolean foundColumn) {
        this.foundColumn = foundColumn;
    }

    public boolean isMatchedColumn() {
        return matchedColumn;
    }

    public void setMatchedColumn(boolean matchedColumn) {
        this.matchedColumn = matchedColumn;
    }

    public boolean isFilterIfMissing() {
        return filterIfMissing;
    }

    public void setFilterIfMissing(boolean filterIfMissing) {
        this.filterIfMissing = filterIfMissing;
    }

    public boolean isLatestVersionOnly() {
        return latestVersionOnly;
    }

    public void setLatestVersionOnly(boolean latestVersionOnly) {
        this.latestVersionOnly = latestVersionOnly;
    }

    public List<byte[]> getValues() {
        return values;
    }

    /**
     * Replaces the operands; they are decoded again on each matching cell.
     */
    public void setValues(List<byte[]> values) {
        this.values = values;
    }

    public int getSerializeNumber() {
        return serializeNumber;
    }

    /**
     * Changes the class used to decode both the cell value and the operands.
     */
    public void setSerializeNumber(int serializeNumber) {
        this.serializeNumber = serializeNumber;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public int getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(int compareOp) {
        this.compareOp = compareOp;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
