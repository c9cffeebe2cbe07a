package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * This is an implementation of the HMAC-MD2 algorithm. This class extends
 * javax.crypto.MacSpi so that it can be used by javax.crypto.Mac.
 */

public final class HmacMD2 extends MacSpi implements Cloneable {
    private MessageDigest digest;

    private byte[] innerPad, outerPad;

    private boolean innerPadPending = true;

    private static final int blockLength = 16;

    private static final int keyLength = 16;

    private static Debug debug;

    private static String className;

    private static final String[] strings;

    // Decodes the string table: two encoded blocks, each made of
    // length-prefixed chunks XORed with a per-block key and a rotating mask.
    static {
        String[] decoded = new String[17];

        int stringIndex = 0;
        String stringPart = "";
        int partLength = stringPart.length();
        char chunkLength = '\'';
        int offset = -1;
        int xorKey = 213;
        boolean secondPart = false;

        while (true) {
            offset++;
            String chunk = stringPart.substring(offset, offset + chunkLength);
            char[] stringChars = chunk.toCharArray();
            int counter = 0;
            do {
                int mask;
                switch (counter % 7) {
                case 0:
                    mask = 0x88;
                    break;

                case 1:
                    mask = 0xdd;
                    break;

                case 2:
                    mask = 0xd4;
                    break;

                case 3:
                    mask = 0x3b;
                    break;

                case 4:
                    mask = 0x49;
                    break;

                case 5:
                    mask = 0xe9;
                    break;

                default:
                    mask = 0x66;
                    break;
                }
                stringChars[counter] = (char) (stringChars[counter] ^ (xorKey ^ mask));
                counter++;
            } while (counter < stringChars.length);

            String singleString = new String(stringChars).intern();
            decoded[stringIndex++] = singleString;

            offset += chunkLength;
            if (offset < partLength) {
                chunkLength = stringPart.charAt(offset);
                continue;
            }

            if (secondPart) {
                break;
            }

            stringPart = "";
            partLength = stringPart.length();
            chunkLength = '\u0003';
            offset = -1;
            xorKey = 226;
            secondPart = true;
        }

        strings = decoded;

        debug = Debug.getInstance(strings[10]);
        className = strings[0];
    }

    public HmacMD2() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[1]);
        }

        try {
            if (Security.getProvider(strings[2]) == null) {
                digest = MessageDigest.getInstance(strings[15], strings[6]);
            } else {
                digest = MessageDigest.getInstance(strings[15], strings[2]);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            }
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            }
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];

        IBMJCECCA.checkProvider();

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[1]);
        }
    }

    /**
     * Returns the length in bytes of the MAC.
     * 
     * @return the digest length in bytes.
     * 
     * @see #engineDoFinal
     */
    @Override
    protected int engineGetMacLength() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[5]);
            debug.exit(Debug.TYPE_FINE, className, strings[5],
                    digest.getDigestLength());
        }

        return digest.getDigestLength();
    }

    /**
     * Initialises the MAC with the key and optional ecryption parameters. The
     * key must not be null or of zero length.
     * 
     * @param key
     *            java.security.Key object to be used.
     * @param paramSpec
     *            parameters to use in this MAC. This implementation ignores
     *            them.
     * 
     * @exception InvalidKeyException
     *                if <code>key</code> is null, not a SecretKey, not in the
     *                expected format, or is zero length.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[13], key, paramSpec);
        }

        // The key must not be null
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(strings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
            }
            throw e;
        }

        // The key must be a secret key
        if (!(key instanceof SecretKey)) {
            InvalidKeyException e = new InvalidKeyException(strings[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
            }
            throw e;
        }

        // The key must be in the expected format
        if (!key.getFormat().equalsIgnoreCase(strings[11])) {
            InvalidKeyException e = new InvalidKeyException(strings[16]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
            }
            throw e;
        }

        byte[] keyBuf = key.getEncoded();

        // The encoded form of the key must not be null or of zero length
        if (keyBuf == null || keyBuf.length == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[13], strings[7]);
            }
            throw new InvalidKeyException(strings[7]);
        }

        // Start afresh: no data of an earlier init may enter this MAC.
        engineReset();

        // If the key is longer than the key length of the algorithm, digest it
        // to get the
        // shortened padded key.
        if (keyBuf.length > keyLength) {
            keyBuf = digest.digest(keyBuf);
        }

        byte[] paddedKey;
        // The key is the same length as the key length of the algorithm use it.
        if (keyBuf.length == keyLength) {
            paddedKey = keyBuf;
        }
        // The key is shorter than the key length of the algorithm, pad it out
        // to the length of the algorithm with 0s.
        else {
            paddedKey = new byte[keyLength];
            System.arraycopy(keyBuf, 0, paddedKey, 0, keyBuf.length);
            for (int i = keyBuf.length; i < keyLength; i++) {
                paddedKey[i] = (byte) 0;
            }
        }

        for (int i = 0; i < keyLength; i++) {
            innerPad[i] = (byte) (paddedKey[i] ^ (byte) 0x36);
            outerPad[i] = (byte) (paddedKey[i] ^ (byte) 0x5c);
        }

        // Clear the key and pad out of memory.
        for (int i = 0; i < keyBuf.length; i++) {
            keyBuf[i] = 0;
        }

        if (paddedKey != keyBuf) {
            for (int i = 0; i < paddedKey.length; i++) {
                paddedKey[i] = (byte) 0;
            }
        }

        keyBuf = null;
        paddedKey = null;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[13]);
        }
    }

    /**
     * Updates the MAC using the specified byte.
     * 
     * @param input
     *            a byte.
     * 
     * @see #engineDoFinal
     */
    @Override
    protected void engineUpdate(byte input) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[4], new Byte(input));
        }

        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[4]);
        }
    }

    /**
     * Updates the MAC using <code>len</code> bytes from the specified byte
     * array <code>input</code>, starting at <code>offset</code>.
     * 
     * @param input
     *            byte array.
     * @param offset
     *            the offset to start from in the array.
     * @param length
     *            the number of bytes to use.
     * 
     * @see #engineDoFinal
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int length) {
        if (debug != null) {
            Object[] params = {input, new Integer(offset), new Integer(length)};
            debug.entry(Debug.TYPE_FINE, className, strings[4]);
        }

        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input, offset, length);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[4]);
        }
    }

    /**
     * Completes the MAC. The HMAC implementation is considered to have an
     * underlying digest implementation that is reset after each complete
     * digest.
     * 
     * @return the computed MAC digest result.
     * 
     * @see #engineUpdate(byte)
     * @see #engineUpdate(byte[],int,int)
     */
    @Override
    protected byte[] engineDoFinal() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[3]);
        }

        if (innerPadPending) {
            digest.update(innerPad);
        } else {
            innerPadPending = true;
        }

        byte[] innerResult = digest.digest();
        digest.update(outerPad);
        byte[] result = digest.digest(innerResult);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[3], result);
        }

        return result;
    }

    /**
     * Resets the MAC.
     */
    @Override
    protected void engineReset() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[9]);
        }

        digest.reset();
        innerPadPending = true;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
        }
    }

    /**
     * Returns a clone if the implementation is cloneable.
     * 
     * @return a clone if the implementation is cloneable.
     */
    @Override
    public Object clone() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[8]);
        }

        HmacMD2 copy = null;
        try {
            copy = (HmacMD2) super.clone();
            copy.digest = (MessageDigest) digest.clone();
            copy.innerPad = (byte[]) innerPad.clone();
            copy.outerPad = (byte[]) outerPad.clone();
            copy.innerPadPending = innerPadPending;
            return copy;
        } catch (CloneNotSupportedException e) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, className, strings[8], copy);
            }

            return copy;
        }
    }

}
