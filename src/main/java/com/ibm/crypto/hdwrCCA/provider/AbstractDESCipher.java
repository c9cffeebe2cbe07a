package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Raw DES or triple-DES block cipher over the clear key a subclass checks
 * and keeps in keyBytes: an 8-byte key runs DES, a 24-byte key triple DES,
 * both through the JDK's own cipher in ECB mode without padding.
 */
abstract class AbstractDESCipher extends SymmetricCipher {

    private static final int blockSize = 8;

    byte[] keyBytes = null;

    // The JDK's cipher, with the key and direction it was initialized for.
    private Cipher block = null;
    private byte[] blockKey = null;
    private int blockMode;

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
        if (keyBytes == null) {
            // the card's own key formats pass the modes' checks but hold no clear key
            throw new ProviderException("No clear DES key to run the block with");
        }
        try {
            if (block == null || blockKey != keyBytes || blockMode != opmode) {
                String algorithm = algorithm();
                // the JDK's provider by name, so that the look-up can't land here
                block = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
                block.init(opmode, new SecretKeySpec(keyBytes, algorithm));
                blockKey = keyBytes;
                blockMode = opmode;
            }
            block.doFinal(in, inOff, len, out, outOff);
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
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
