package com.ibm.crypto.hdwrCCA.provider;

/**
 * The card attributes of a key pair: its key type and its key usage.
 */
interface KeyHWAttributes extends java.io.Serializable {

    byte getKeyType();

    byte getKeyUsage();
}
