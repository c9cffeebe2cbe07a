package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

/**
 * A DSA private key on the card: its key token or label, its DSA parameters
 * and its key attributes.
 */
public class DSAPrivateHWKeySpec implements KeySpec {

    private final byte[] token;
    private final DSAParameterSpec params;
    private final DSAKeyHWAttributes attributes;

    public DSAPrivateHWKeySpec(byte[] token, DSAParameterSpec params, byte keyType) {
        this.token = token.clone();
        this.params = params;
        this.attributes = new DSAKeyHWAttributes(keyType, (byte) 3);
    }

    public byte[] getLabel() {
        return token.clone();
    }

    public DSAParameterSpec getDSAParamSpec() {
        return params;
    }

    public DSAKeyHWAttributes getAttributes() {
        return attributes;
    }
}
