package org.miteto.graphdb.idmanagement;

/**
 * The number of bytes an edge label id takes in an edge row key.
 */
public enum EdgeLabelIDLength {
    /**
     * Three bytes are read unsigned, so 0x80 0x00 0x05 gives 0x800005.
     */
    THREE(3);

    private final int length;

    EdgeLabelIDLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
