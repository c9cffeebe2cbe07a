/*
 * Checks the symmetric key helpers. It covers how a hardware key type byte maps to a KeyType, the
 * checkInit rules of the key wrap base class and its refusal of data, and the HMAC
 * SecretKeyFactoryBase's refusal of a plain SecretKeySpec, both as a spec and as a key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType;

class SymmetricKeysTest {

    /**
     * A 16-byte AES key; checkInit only tests the key for null, so its value never matters.
     */
    private static final Key KEY = new SecretKeySpec(new byte[16], "AES");

    @Test
    void keyTypesFollowTheSpecsHardwareTypesOrTheDefault() {
        assertEquals(KeyType.CLEAR, KeyType.fromHwType(CCAAlgorithmParameterSpec.CLEAR, null));
        // With byte 7 the answer is the default passed in, DEFAULT_KEY_TYPE, which is PROTECTED.
        assertEquals(KeyType.PROTECTED, KeyType.fromHwType((byte) 7, SymmetricKeyWrap.DEFAULT_KEY_TYPE));
    }

    @Test
    void keyWrapsOnlyWrapAndUnwrapWithAKeyAndCardParameters() throws Exception {
        // The anonymous subclass fills in only the CipherSpi methods the base class leaves
        // abstract, so checkInit and the data methods run as the base class defines them.
        SymmetricKeyWrap wrap = new SymmetricKeyWrap() {
            protected int engineGetBlockSize() { return 0; }
            protected int engineGetOutputSize(int inputLen) { return 0; }
            protected void engineInit(int opmode, Key key, java.security.SecureRandom random) { }
            protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) { }
            protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random) { }
        };
        wrap.checkInit(Cipher.WRAP_MODE, KEY, null, null);
        wrap.checkInit(Cipher.UNWRAP_MODE, KEY, null, null);
        // ENCRYPT_MODE is a real Cipher mode that a key wrap refuses, so it gets
        // UnsupportedOperationException. 9 matches no Cipher mode, so it gets
        // InvalidParameterException instead.
        assertThrows(UnsupportedOperationException.class, () -> wrap.checkInit(Cipher.ENCRYPT_MODE, KEY, null, null));
        assertThrows(InvalidParameterException.class, () -> wrap.checkInit(9, KEY, null, null));
        assertThrows(NullPointerException.class, () -> wrap.checkInit(Cipher.WRAP_MODE, null, null, null));
        // An IvParameterSpec is not a CCAAlgorithmParameterSpec, so the type check refuses it; the
        // null specs above pass that check.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> wrap.checkInit(Cipher.WRAP_MODE, KEY, new IvParameterSpec(new byte[8]), null));
        // A data call throws IllegalStateException even though no init has run.
        assertThrows(IllegalStateException.class, () -> wrap.engineUpdate(new byte[8], 0, 8));
    }

    @Test
    void hmacKeyFactoryRefusesForeignSpecsAndKeys() {
        SecretKeyFactoryBase factory = new SecretKeyFactoryBase("HmacSHA1") { };
        // SecretKeySpec is both a KeySpec and a Key. The factory refuses it as a spec to build
        // from and as a key to translate.
        assertThrows(InvalidKeySpecException.class, () -> factory.engineGenerateSecret(new SecretKeySpec(new byte[20], "HmacSHA1")));
        assertThrows(InvalidKeyException.class, () -> factory.engineTranslateKey(new SecretKeySpec(new byte[20], "HmacSHA1")));
    }
}
