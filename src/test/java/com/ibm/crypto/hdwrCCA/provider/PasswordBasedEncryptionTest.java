/*
 * Checks the provider's two password-based key derivations against SunJCE. The triple-DES
 * derivation is tested by decrypting SunJCE's PBEWithMD5AndTripleDES output with the derived key
 * and IV. The PBKDF2 derivation is tested by comparing the derived bytes directly.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PasswordBasedEncryptionTest {

    private static final char[] PASSWORD = "key ring password".toCharArray();
    /**
     * The password as ASCII bytes, the form the derive methods take; the JDK side gets the char
     * array.
     */
    private static final byte[] PASSWORD_BYTES = new String(PASSWORD).getBytes(StandardCharsets.US_ASCII);

    @Test
    void tripleDesKeyAndIvAreTheJdksPbeWithMd5AndTripleDes() throws Exception {
        byte[] data = "a hardware key token".getBytes(StandardCharsets.US_ASCII);
        // the second salt has equal halves, which the scheme treats apart
        for (byte[] salt : new byte[][] {{1, 2, 3, 4, 5, 6, 7, 8}, {9, 8, 7, 6, 9, 8, 7, 6}}) {
            Cipher jdk = Cipher.getInstance("PBEWithMD5AndTripleDES", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES", "SunJCE")
                            .generateSecret(new PBEKeySpec(PASSWORD)),
                    new PBEParameterSpec(salt, 20));
            byte[] sealed = jdk.doFinal(data);

            // The result holds at least 32 bytes: the first 24 become the DESede key and the next
            // 8 the CBC IV, as split below.
            byte[] derived = PBEWithMD5AndTripleDESCipher.deriveKey(PASSWORD_BYTES, salt, 20);
            Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 24, "DESede"),
                    new IvParameterSpec(derived, 24, 8));
            // A wrong key or IV would fail the PKCS5 padding check or give different bytes.
            assertArrayEquals(data, des.doFinal(sealed));
        }
    }

    @Test
    void pbkdf2KeyOfTwoHmacBlocksIsTheJdks() throws Exception {
        byte[] salt = "twenty bytes of salt".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(PASSWORD, salt, 1000, 256)).getEncoded();
        // 32 bytes is the 256 bits asked of SunJCE. HmacSHA1 gives 20 bytes a block, so this takes
        // two blocks, with 12 bytes used from the second.
        assertArrayEquals(expected, PBES2Core.deriveKey("HmacSHA1", PASSWORD_BYTES, salt, 1000, 32));
    }
}
