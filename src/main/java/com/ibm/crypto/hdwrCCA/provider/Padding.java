package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme for block ciphers.
 */
interface Padding {

    /**
     * Returns the number of padding bytes to add to input of this length.
     */
    int padLength(int inputLen);

    /**
     * Adds the padding bytes after the input; returns how many were added.
     */
    int pad(byte[] input, int inputOffset, int inputLen)
        throws ShortBufferException;

    /**
     * Checks the padding bytes; returns the end offset of the data without
     * them, or -1 if the padding is wrong.
     */
    int unpad(byte[] input, int inputOffset, int inputLen);
}
