package com.ibm.crypto.hdwrCCA.provider;

/**
 * A key generated as a pair: the operational token and the paired token
 * exported under a key-encrypting key.
 */
final class KeyMaterial {

    private final byte[] token;
    private final byte[] pairedToken;

    KeyMaterial(byte[] token, byte[] pairedToken) {
        this.token = token;
        this.pairedToken = pairedToken;
    }

    byte[] getToken() {
        return token;
    }

    byte[] getPairedToken() {
        return pairedToken;
    }
}
