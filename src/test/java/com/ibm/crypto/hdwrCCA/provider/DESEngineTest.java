/*
 * Checks the DES block engine against the JDK's SunJCE ciphers. An anonymous subclass with empty
 * init methods gets its key bytes set directly, and its encrypt and decrypt results are compared
 * with ECB NoPadding output. One engine instance serves both key lengths, so the test shows that
 * the engine picks DES or triple DES from the key it holds at each call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DESEngineTest {

    /** The DES engine as DESCipher and DESKeyChecker extend it, holding a clear key. */
    private static AbstractDESCipher engine(byte[] key) {
        // The two init overloads are left empty so that no key conversion runs, and the test
        // drives the engine only through keyBytes.
        AbstractDESCipher engine = new AbstractDESCipher() {
            void init(Key k) { }
            void init(Key k, AlgorithmParameterSpec params) { }
        };
        engine.keyBytes = key;
        return engine;
    }

    @Test
    void blocksRunDesOrTripleDesByTheKeyHeldNow() throws Exception {
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x5a);
        AbstractDESCipher engine = engine(null);
        byte[] encrypted = new byte[16];
        // one engine: only the key changes between the rounds
        for (String algorithm : new String[] {"DESede", "DES"}) {
            // An 8-byte key means single DES and 24 bytes means three-key triple DES; the bytes
            // run 1, 18, 35 and so on.
            byte[] key = new byte[algorithm.equals("DES") ? 8 : 24];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) (i * 17 + 1);
            }
            Cipher jdk = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));

            engine.keyBytes = key;
            engine.encrypt(data, 0, 16, encrypted, 0);
            // In ECB mode, two 8-byte blocks give the same 16 bytes as the engine's two-block
            // call, so the whole output is compared at once.
            assertArrayEquals(jdk.doFinal(data), encrypted, algorithm);
        }
        byte[] decrypted = new byte[16];
        // After the loop the engine still holds the 8-byte DES key, so this decrypts the output of
        // the last round.
        engine.decrypt(encrypted, 0, 16, decrypted, 0);
        assertArrayEquals(data, decrypted);
    }

    @Test
    void aPartBlockIsRefusedBeforeTheKeyIsLookedAt() {
        // 12 bytes is one and a half 8-byte blocks; the key is null, so the exception shows the
        // length check runs before any key use.
        assertThrows(IllegalBlockSizeException.class,
                () -> engine(null).encrypt(new byte[12], 0, 12, new byte[12], 0));
    }
}
