// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.data;

/**
 * A custom sweep as carried by reqWriteSweepDefinition / respSweepDefinition (5 bytes): 0 index
 * (bits 0-5) with the commit flag in bit 6, 1-2 upper edge, 3-4 lower edge, edges in MHz.
 */
public class SweepDefinition {
    private int index;
    private int lowerEdge;
    private int upperEdge;
    private boolean commit;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLowerEdge() {
        return lowerEdge;
    }

    public void setLowerEdge(int lowerEdge) {
        this.lowerEdge = lowerEdge;
    }

    public int getUpperEdge() {
        return upperEdge;
    }

    public void setUpperEdge(int upperEdge) {
        this.upperEdge = upperEdge;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public void buildFromBytes(byte[] buffer, int offset) {
        index = buffer[offset] & 0x3F;
        commit = (buffer[offset] & 0x40) != 0;
        upperEdge = ((buffer[offset + 1] & 0xFF) << 8) | (buffer[offset + 2] & 0xFF);
        lowerEdge = ((buffer[offset + 3] & 0xFF) << 8) | (buffer[offset + 4] & 0xFF);
    }

    public byte[] toBytes() {
        return new byte[]{(byte) ((index & 0x3F) | (commit ? 0x40 : 0)),
                (byte) (upperEdge >> 8), (byte) upperEdge, (byte) (lowerEdge >> 8), (byte) lowerEdge};
    }
}
