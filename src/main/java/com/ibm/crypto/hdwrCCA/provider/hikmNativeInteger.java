package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mutable int that HIKM's native methods read and write (return code,
 * reason code, lengths); the native side caches the ID of the one field.
 */
final class hikmNativeInteger {

    private int value;

    hikmNativeInteger(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }
}
