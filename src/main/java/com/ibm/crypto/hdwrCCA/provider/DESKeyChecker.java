/*
 * Checks that a key is fit for this cipher and keeps its encoded bytes. init(Key) rejects the key
 * unless it is non-null, has one of two accepted algorithm names, has the expected format, and
 * encodes to exactly 24 bytes; only then are the bytes stored in the inherited keyBytes field. The
 * two-argument init ignores its parameter spec and applies the same checks. Every method traces
 * entry and exit through a Debug instance only when one was obtained; both it and every message
 * come from a string table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class DESKeyChecker extends AbstractDESCipher implements DESConstants {
    /**
     * Both fields are set once in the static initializer; a null debug turns off all tracing in
     * this class.
     */
    private static String debugName;
    private static Debug debug;

    DESKeyChecker() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[10]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[10]);
        }
    }

    /**
     * Runs the no-arg constructor first, then sets the mode and then the padding; if the mode is
     * rejected, its exception propagates and the padding is never set.
     */
    DESKeyChecker(String mode, String padding)
            throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
        this();
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[0], key);
        }

        // The null check comes first so the getAlgorithm, getFormat and getEncoded calls below
        // always have a key to act on.
        if (key == null) {
            throw new InvalidKeyException(strings[5]);
        }

        // Either of two algorithm names is accepted, compared case-insensitively; the empty branch
        // lets a match fall through to the format check.
        if ((key.getAlgorithm().equalsIgnoreCase(strings[8])) ||
            (key.getAlgorithm().equalsIgnoreCase(strings[3])))
        {
            ; // Good
        }
        else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[0], strings[7]);
            }

            throw new InvalidKeyException(strings[7]);
        }

        // The format must equal one table entry, ignoring case.
        if (!key.getFormat().equalsIgnoreCase(strings[2])) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[0], strings[6]);
            }

            throw new InvalidKeyException(strings[6]);
        }

        byte[] encoded;
        // Key.getEncoded returns null for a key that does not support encoding, so null is
        // rejected before its length is read.
        if ((encoded = key.getEncoded()) == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[0], strings[1]);
            }

            throw new InvalidKeyException(strings[1]);
        }

        // The encoded key must be 24 bytes long.
        if (encoded.length != 24) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[0], strings[11]);
            }
            throw new InvalidKeyException(strings[11]);
        }

        // Reached only after every check passes, so a rejected key leaves any earlier keyBytes
        // untouched; the array from getEncoded is stored as is, without a copy.
        keyBytes = encoded;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[0]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[0], key, spec);
        }

        // The spec plays no part in validation.
        init(key);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[0]);
        }
    }

    /**
     * Filled once by the static initializer below and indexed by position throughout the class.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String[] sections = { "", "" };
        int[] sectionKeys = { 18, 188 };
        int[] firstLengths = { 4, 11 };
        // Each section holds parts stored back to back: the first part's length comes from
        // firstLengths, and every later part is preceded by one char giving its length.
        for (int section = 0; section < sections.length; section++) {
            String data = sections[section];
            int partLength = firstLengths[section];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = 0;
                do {
                    int mask;
                    // The mask cycles through seven values by position within the part, so chars 0
                    // and 7 use the same mask.
                    switch (n % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 180;
                        break;
                    case 5:
                        mask = 222;
                        break;
                    default:
                        mask = 120;
                        break;
                    }
                    // Each char is XORed with its section key combined with the positional mask.
                    chars[n] = (char) (chars[n] ^ (sectionKeys[section] ^ mask));
                    n++;
                } while (n < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += partLength;
                if (pos >= data.length()) {
                    break;
                }
                // Reads the next part's length from the char at pos, then steps past it.
                partLength = data.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
        // Only possible once decoding is complete, since both the debug lookup name and debugName
        // come from the table.
        debug = Debug.getInstance(strings[9]);
        debugName = strings[4];
    }
}
