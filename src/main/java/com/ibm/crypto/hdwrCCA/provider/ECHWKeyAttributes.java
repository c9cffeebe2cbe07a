package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

/**
 * The card attributes of an EC key pair: key type 0 or 2 and key usage 3
 * (signature) or 4 (key agreement).
 */
public final class ECHWKeyAttributes implements KeyHWAttributes {

    static final long serialVersionUID = 1L;

    /** The usage of a key whose usage is not given: signature. */
    public static final byte DEFAULT_USAGE = 3;

    private final byte keyType;
    private final byte keyUsage;

    public ECHWKeyAttributes(byte keyType, byte usage) throws InvalidParameterException {
        if (keyType != 0 && keyType != 2) {
            throw new InvalidParameterException("EC key type must be 0 or 2");
        }
        if (usage != 3 && usage != 4) {
            throw new InvalidParameterException("EC key usage must be 3 or 4");
        }
        this.keyType = keyType;
        this.keyUsage = usage;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyUsage() {
        return keyUsage;
    }
}
