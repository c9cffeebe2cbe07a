package com.ibm.crypto.hdwrCCA.provider;

/**
 * One optional block of a TR-31 key block: its two-character ID and its data.
 */
public final class TR31OptionalDataBlock {

    private final String optDataID;
    private final String optData;

    public TR31OptionalDataBlock(String optDataID, String optData) {
        this.optDataID = optDataID;
        this.optData = optData;
    }

    public String getOptDataID() {
        return optDataID;
    }

    public String getOptData() {
        return optData;
    }

    /**
     * The block as two lines, each indented by the given number of spaces.
     */
    public String toString(int indent) {
        String pad = " ".repeat(indent);
        return pad + "Optional block ID: " + optDataID + "\n" + pad + "Optional block data: " + optData;
    }
}
