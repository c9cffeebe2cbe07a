package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * The base of the key wrapping ciphers: they only wrap and unwrap keys, so
 * they have no mode, padding, IV or parameters and process no data.
 */
abstract class SymmetricKeyWrap extends CipherSpi {

    /** What the cipher was last initialised for. */
    enum CipherState { UNINITIALIZED, WRAP, UNWRAP }

    /** Unwrapped keys are card-protected tokens unless the parameters ask otherwise. */
    static final SymmetricKeyConstants.KeyType DEFAULT_KEY_TYPE = SymmetricKeyConstants.KeyType.PROTECTED;

    SymmetricKeyWrap() {
    }

    /**
     * The checks every key wrap makes on initialisation: only WRAP_MODE and
     * UNWRAP_MODE, a key, and parameters that are absent or a
     * CCAAlgorithmParameterSpec. The random source is not used.
     */
    void checkInit(int opmode, Key key, AlgorithmParameterSpec spec, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE) {
            throw new UnsupportedOperationException("A key wrapping cipher only wraps and unwraps keys");
        }
        if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
            throw new InvalidParameterException("Unknown cipher mode: " + opmode);
        }
        if (key == null) {
            throw new NullPointerException("The key is null");
        }
        if (spec != null && !(spec instanceof CCAAlgorithmParameterSpec)) {
            throw new InvalidAlgorithmParameterException("The parameters must be a CCAAlgorithmParameterSpec");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("A key wrapping cipher has no mode: " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("A key wrapping cipher has no padding: " + padding);
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("A key wrapping cipher processes no data");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("A key wrapping cipher processes no data");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("A key wrapping cipher processes no data");
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("A key wrapping cipher processes no data");
    }
}
