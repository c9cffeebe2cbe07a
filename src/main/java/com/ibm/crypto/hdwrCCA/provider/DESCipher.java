/*
 * Sets up a single-DES cipher. The constructor passes mode and padding to the inherited engine
 * setters. init checks the key in order: not null, algorithm DES, format RAW, encoding present,
 * exactly 8 bytes. Only then does it store the encoding in keyBytes, where the inherited runner
 * finds 8 bytes and picks DES. A failed check throws InvalidKeyException and leaves keyBytes
 * unchanged.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * Single-DES cipher: checks and keeps a raw 8-byte DES key; the mode and
 * padding given to the constructor run the data.
 */
final class DESCipher extends AbstractDESCipher implements DESConstants {

    DESCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }

        if (!key.getAlgorithm().equalsIgnoreCase("DES")) {
            throw new InvalidKeyException("Wrong algorithm: DES required");
        }

        if (!key.getFormat().equalsIgnoreCase("RAW")) {
            throw new InvalidKeyException("Wrong format: RAW bytes needed");
        }

        byte[] encoded;
        if ((encoded = key.getEncoded()) == null) {
            throw new InvalidKeyException("RAW bytes missing");
        }

        // The encoded key must be 8 bytes long.
        if (encoded.length != 8) {
            // A 24-byte key stops here, so keys set through this class never make the inherited
            // runner choose DESede.
            throw new InvalidKeyException("Invalid key length: " + encoded.length + " bytes");
        }

        keyBytes = encoded;
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        // The parameter spec plays no part; only the key is checked.
        init(key);
    }
}
