/*
 * Runs a block cipher in ECB fashion: each block of input goes through a delegate SymmetricCipher
 * on its own, with no chaining between blocks. setDelegate must be called before any other method,
 * since it supplies both the delegate and the cached block size that the encrypt and decrypt loops
 * step by. init passes the key on to the delegate unless the key's format matches one of two table
 * entries, in which case the delegate is left as it was. getIV always returns null because ECB
 * uses no initialization vector. Tracing and messages use a Debug instance and string table set up
 * in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class ECBMode extends SymmetricCipher {

    /**
     * Set only through setDelegate; the encrypt, decrypt and init paths dereference it without a
     * null check.
     */
    private SymmetricCipher delegate = null;
    /**
     * Cached from the delegate so the block loops do not query it each step; -1 until a delegate
     * is set.
     */
    private int blockSize = -1;

    ECBMode() {
    }

    void setDelegate(SymmetricCipher delegate) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[9], delegate);
        }

        // Short-circuiting means a null delegate is rejected before getBlockSize is called; a
        // delegate reporting a size of 0 or less is also rejected with NoSuchAlgorithmException.
        if ((delegate != null) && ((blockSize = delegate.getBlockSize()) > 0)) {
            this.delegate = delegate;
        }
        else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[9], strings[8]);
            }
            throw new NoSuchAlgorithmException(strings[8]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[9]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[2]);
        }

        // Returns -1 until a delegate is accepted; after that it asks the delegate again rather
        // than reading the cached blockSize.
        if (delegate == null) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugName, strings[2], -1);
            }
            return -1;
        }
        else {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugName, strings[2], delegate.getBlockSize());
            }
            return delegate.getBlockSize();
        }
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[3], key);
        }

        // A key whose format matches either entry, ignoring case, is accepted without calling the
        // delegate; any other key is handed to delegate.init for its own checks, which may throw
        // InvalidKeyException.
        if ((key.getFormat().equalsIgnoreCase(strings[10])) ||
            (key.getFormat().equalsIgnoreCase(strings[7])))
        {
            // Good
        }
        else {
            delegate.init(key);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[3]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException,
                                                                        InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[3], key, spec);
        }

        // The spec is dropped; only the key is used.
        init(key);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[3]);
        }
    }

    @Override
    void encrypt(byte[] plain,
                 int in_off,
                 int in_len,
                 byte[] cipher,
                 int out_off) throws IllegalBlockSizeException
    {
        // End offset computed before the loop, because in_off is advanced in place.
        int in_end = in_off + in_len;
        if (debug != null) {
            Object array[] = new Object[5];
            array[0] = plain;
            array[1] = new Integer(in_off);
            array[2] = new Integer(in_len);
            array[3] = cipher;
            array[4] = new Integer(out_off);
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[0], array);
        }

        // Each step passes exactly one block to the delegate and advances both offsets by it; with
        // blockSize 8, in_off 0 and in_len 24, the delegate is called at offsets 0, 8 and 16, and
        // writes output at out_off, out_off+8 and out_off+16.
        while (in_off < in_end) {
            delegate.encrypt(plain, in_off, blockSize, cipher, out_off);
            in_off += blockSize;
            out_off += blockSize;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[0]);
        }
    }

    @Override
    void decrypt(byte[] cipher,
                 int in_off,
                 int in_len,
                 byte[] plain,
                 int out_off) throws IllegalBlockSizeException
    {
        // Same end-offset calculation as encrypt, taken before in_off is moved.
        int in_end = in_off + in_len;
        if (debug != null) {
            Object array[] = new Object[5];
            array[0] = cipher;
            array[1] = new Integer(in_off);
            array[2] = new Integer(in_len);
            array[3] = plain;
            array[4] = new Integer(out_off);
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[5], array);
        }

        // Mirrors the encrypt loop, sending one block at a time to the delegate's decrypt so each
        // output block depends only on its own input block.
        while (in_off < in_end) {
            delegate.decrypt(cipher, in_off, blockSize, plain, out_off);
            in_off += blockSize;
            out_off += blockSize;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[5]);
        }

    }

    @Override
    byte[] getIV() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[1]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[1], null);
        }
        return null;
    }


    private static String debugName;
    private static Debug debug;

    /**
     * Filled once by the static initializer below; methods pick messages and trace names by index.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[11];
        int count = 0;
        String[] sections = { "", "" };
        int[] sectionKeys = { 6, 218 };
        int[] firstLengths = { 7, 17 };
        // Same part layout as the other string table: the first part's length comes from
        // firstLengths, and each later part is preceded by one char holding its length.
        for (int section = 0; section < sections.length; section++) {
            String data = sections[section];
            int partLength = firstLengths[section];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = 0;
                do {
                    int mask;
                    switch (n % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 159;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 158;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 55;
                        break;
                    default:
                        mask = 147;
                        break;
                    }
                    // Each char is XORed with its section key combined with a mask that cycles
                    // over seven values by position.
                    chars[n] = (char) (chars[n] ^ (sectionKeys[section] ^ mask));
                    n++;
                } while (n < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += partLength;
                if (pos >= data.length()) {
                    break;
                }
                // The char at pos gives the next part's length and is skipped before that part is
                // read.
                partLength = data.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
        // Runs after decoding because the debug lookup name and debugName are both table entries.
        debug = Debug.getInstance(strings[6]);
        debugName = strings[4];
    }
}
