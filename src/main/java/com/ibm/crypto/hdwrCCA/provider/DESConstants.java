package com.ibm.crypto.hdwrCCA.provider;

/**
 * Marks the DES and triple-DES ciphers.
 */
interface DESConstants {
}
