/*
 * Holds one key-ring record as six values fixed at construction and read back through getters;
 * nothing here changes them.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * One record of a RACF key ring, as RACF's native getRecords puts it into
 * RACF's table.
 */
public class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final int keyLength;
    private final int keyType;
    private final byte[] key;
    private final String certOwner;

    /**
     * The cert and key arrays are stored as passed, and getCert and getKey return those same
     * arrays.
     */
    public RACFObject(byte[] cert, int usage, int keyLength, int keyType, byte[] key, String certOwner) {
        this.cert = cert;
        this.usage = usage;
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.key = key;
        this.certOwner = certOwner;
    }

    public byte[] getCert() {
        return cert;
    }

    public int getUsage() {
        return usage;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }

    public String getCertOwner() {
        return certOwner;
    }
}
