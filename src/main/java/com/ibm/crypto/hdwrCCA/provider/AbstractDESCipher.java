package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Raw DES or triple-DES block cipher over the clear key a subclass checks
 * and keeps in keyBytes: an 8-byte key runs DES, a 24-byte key triple DES,
 * both through SymmetricCipher's block runner.
 */
abstract class AbstractDESCipher extends SymmetricCipher {

    private static final int blockSize = 8;

    AbstractDESCipher() {
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    byte[] getIV() {
        return null;
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        runBlocks(Cipher.ENCRYPT_MODE, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        runBlocks(Cipher.DECRYPT_MODE, in, inOff, len, out, outOff);
    }

    private void runBlocks(int opmode, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (len % blockSize != 0) {
            throw new IllegalBlockSizeException("Input length not a multiple of "
                                                + blockSize + " bytes: " + len);
        }
        runBlocks(algorithm(), opmode, in, inOff, len, out, outOff);
    }

    private String algorithm() {
        return (keyBytes != null && keyBytes.length == 24) ? "DESede" : "DES";
    }

    /**
     * Parameters for the IV: the package's DES or DESede parameters.
     */
    @Override
    AlgorithmParameters ivParameters() {
        if (algorithm().equals("DESede")) {
            return new AlgorithmParametersImpl(new DESedeParameters(),
                                               Security.getProvider("IBMJCECCA"), "DESede");
        }
        return new AlgorithmParametersImpl(new DESParameters(),
                                           Security.getProvider("IBMJCECCA"), "DES");
    }
}
