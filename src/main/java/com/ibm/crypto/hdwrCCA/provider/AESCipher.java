/*
 * Validates an AES key passed in by the provider layer, keeps its raw bytes in the inherited
 * keyBytes field, and hands whole-block input to runBlocks in encrypt or decrypt mode. A
 * successful init call must come before encrypt or decrypt so that keyBytes holds a key. The
 * two-argument init defers to the one-argument form. All messages and trace labels come from the
 * strings table, which the static initializer fills once before any instance exists. Tracing
 * happens only when Debug.getInstance returned non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Raw AES block cipher: validates and stores a raw 16-, 24- or 32-byte key
 * and runs whole blocks under it through SymmetricCipher's block runner.
 */

class AESCipher extends SymmetricCipher {

    /**
     * Fixed AES block length in bytes, independent of key size; it is both the value getBlockSize
     * reports and the divisor for the whole-block check.
     */
    private static final int    blockSize = 16;

    /**
     * Null when tracing is off; every method tests it before logging, so tracing costs nothing in
     * that case.
     */
    private static Debug 	debug;
    private static String 	debugClassName;
    private static final String[] strings;

    static {
        // The first unpack call fills from index 0 and returns the next free index, so the second
        // call appends right after it within the fifteen slots.
        String[] decoded = new String[15];
        int count = unpackStrings("", 3, 71, decoded, 0);
        unpackStrings("", 14, 205, decoded, count);
        strings = decoded;
        debug = Debug.getInstance(strings[10]);
        debugClassName = strings[3];
    }

    AESCipher() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugClassName,strings[7]);
            debug.exit(Debug.TYPE_PUBLIC,debugClassName,strings[7]);
        }
    }

    /**
     * Mode is set before padding; either call may throw if the inherited engine rejects the name.
     */
    AESCipher(String mode, String padding)
            throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
        this();
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    void init(java.security.Key key)
                throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugClassName,strings[4],key);
        }
        
        if (key == null)
            throw new InvalidKeyException(strings[14]);

        // The checks run in a fixed order (algorithm name, format, encoded bytes, length) and the
        // first failure throws, so the length check can rely on encoded being non-null.
        if (! key.getAlgorithm().equalsIgnoreCase(strings[9])) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC,debugClassName,strings[4], strings[2]);
            }
            throw new InvalidKeyException(strings[2]);
        }
        if (! key.getFormat().equalsIgnoreCase(strings[0])) {
        if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC,debugClassName,strings[4], strings[6]);
            }
                throw new InvalidKeyException(strings[6]);
        }
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC,debugClassName,strings[4], strings[12]);
            }
            throw new InvalidKeyException(strings[12]);
        }

        // Keysize must be 128, 192, or 256 bits
        if (! ((encoded.length == 16) || (encoded.length == 24) ||
                (encoded.length == 32))) {
            if (debug != null) {
                // The trace records the actual length, for example 20, while the thrown message
                // carries no length.
                debug.text(Debug.TYPE_PUBLIC,debugClassName,strings[4], strings[11] + encoded.length);
            }
            throw new InvalidKeyException(strings[13]);
        }
        // save our key for use later
        keyBytes = encoded;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC,debugClassName,strings[4]);
        }
    }
    @Override
    void init(java.security.Key key,
        java.security.spec.AlgorithmParameterSpec algParams)
                 throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugClassName,strings[4],key, algParams);
        }
        // algParams is only traced; nothing in it is read or checked.
        init(key);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC,debugClassName,strings[4]);
        }
    }
    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugClassName,strings[5]);
            debug.exit(Debug.TYPE_PUBLIC,debugClassName,strings[5], blockSize);
        }
        return blockSize;
    }
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugClassName,strings[1]);
            debug.exit(Debug.TYPE_PUBLIC,debugClassName,strings[1], null);
        }
        // No IV state is kept by this class, so null is always returned.
        return null;
    }

    @Override
    void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
            throws IllegalBlockSizeException {
        // For example, inLen 32 passes as two blocks, 20 throws with 20 appended to the message,
        // and 0 passes because 0 % 16 is 0.
        if (inLen % blockSize != 0)
            throw new IllegalBlockSizeException(strings[8] + inLen);
        // runBlocks works under the keyBytes stored by init.
        runBlocks("AES", Cipher.ENCRYPT_MODE, in, inOfs, inLen, out, outOfs);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
            throws IllegalBlockSizeException {
        if (inLen % blockSize != 0)
            throw new IllegalBlockSizeException(strings[8] + inLen);
        runBlocks("AES", Cipher.DECRYPT_MODE, in, inOfs, inLen, out, outOfs);
    }

    // Decodes the length-prefixed entries packed into one string and stores
    // them from index start on; returns the next free index.
    private static int unpackStrings(String packed, int firstLength, int key, String[] out, int start) {
        int index = start;
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            int k = 0;
            do {
                // Each char is XORed with the key argument combined with a value from mask, which
                // depends only on the char's position within its entry.
                chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
                k++;
            } while (k < chars.length);
            out[index++] = new String(chars).intern();
            // The char right after each entry gives the next entry's length, and the pos++ at the
            // top of the loop steps past that length char.
            if ((pos += length) < packed.length()) {
                length = packed.charAt(pos);
            } else {
                return index;
            }
        }
    }

    private static int mask(int position) {
        // The cycle length is 7, so position 7 reuses the value for position 0, position 8 the
        // value for position 1, and so on.
        switch (position % 7) {
            case 0:
                return 66;
            case 1:
                return 191;
            case 2:
                return 72;
            case 3:
                return 62;
            case 4:
                return 61;
            case 5:
                return 7;
            default:
                return 127;
        }
    }

}
