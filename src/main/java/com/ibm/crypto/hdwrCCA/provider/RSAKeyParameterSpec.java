/*
 * Holds the settings for generating an RSA key on hardware: a key size, a sub-container byte, an
 * operational byte and an optional label or token of at most 64 bytes. Each constructor checks its
 * arguments in a fixed order and throws IllegalArgumentException on the first failure, so an
 * instance is only built from accepted values. The upper key-size limit is 2048 bits, or 4096 when
 * HardwareFeatures reports 4096-bit support. Getters return the stored values and copy the token
 * array. Message texts and the trace logger come from a static block that runs when the class
 * loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyParameterSpec implements AlgorithmParameterSpec {
    /**
     * Built from the sub-container and operational bytes once validation passes.
     */
    private RSAKeyHWAttributes attributes = null;
    private int keySize;
    /**
     * Holds a private copy of the caller's label bytes. It is null when no token was given, which
     * is always the case for the first two constructors.
     */
    private byte[] token = null;
    private boolean is4096 = false;
    /**
     * Starts at 2048 and is raised for this instance to 4096 when the hardware check succeeds. It
     * is the inclusive upper bound of the key-size check.
     */
    private int maxKeySize = 2048;

    /**
     * Uses a fixed operational attribute of 4, so it behaves like the three-argument constructor
     * called with 4, without the check on that byte.
     */
    public RSAKeyParameterSpec( int bitLength, byte subContainerAttribute )
        throws IllegalArgumentException {

        // Tracing runs only when the static logger was obtained. Message texts come from the
        // strings table by index.
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11],
                        new Integer(bitLength), new Byte(subContainerAttribute));
        }
        try {
            // Only 0, 1 and 2 pass. Any other byte, such as 3 or -1, is rejected before the
            // hardware is queried.
            if (subContainerAttribute != 0
                && subContainerAttribute != 2
                && subContainerAttribute != 1)
            {
                IllegalArgumentException e = new IllegalArgumentException(strings[3]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[2]);
                }
                throw e;
            }

            // The hardware is queried on each construction, so the limit follows what the hardware
            // reports at that moment.
            is4096 = HardwareFeatures.getIs4096RNGLSupported();

            if (true == is4096) {
                maxKeySize = 4096;
            }

            // Both bounds are inclusive, so 512 and the current maximum pass. For example, 3072
            // fails under the default 2048 limit but passes once 4096-bit support is reported, and
            // 511 always fails. The message appends the current maximum.
            if (512 > bitLength || maxKeySize < bitLength) {
                IllegalArgumentException e = new IllegalArgumentException(strings[1] + maxKeySize + "");
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[1] + maxKeySize + "");
                }
                throw e;
            }

            // Object fields are assigned only after every check has passed.
            this.attributes = new RSAKeyHWAttributes(subContainerAttribute,
                                                     (byte) 4);
            this.keySize = bitLength;
            this.token = null;
            if (debug != null) {
                // The exit trace records the reported level and the 4096 support flag.
                final String info = HardwareFeatures.getICSFlevel() + strings[8] + is4096;
                debug.exit(Debug.TYPE_PUBLIC, className, strings[11], info);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Adds the operational byte, which must be 3 or 4. Checks run in the order sub-container,
     * operational, then key size.
     */
    public RSAKeyParameterSpec(int keySize, byte subContainerAttribute,
                               byte operationalAttribute) throws IllegalArgumentException {

        if (debug != null) {
            Object[] parms = new Object[] { new Integer(keySize), new Byte(subContainerAttribute), new Byte(operationalAttribute) };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11], parms);
        }
        try {
            if (subContainerAttribute != 0
                && subContainerAttribute != 2
                && subContainerAttribute != 1)
            {
                IllegalArgumentException e = new IllegalArgumentException(strings[3]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[2]);
                }
                throw e;
            }

            if (operationalAttribute != 3
                && operationalAttribute != 4)
            {
                IllegalArgumentException e = new IllegalArgumentException(strings[10]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[13]);
                }
                throw e;
            }

            is4096 = HardwareFeatures.getIs4096RNGLSupported();

            if (true == is4096) {
                maxKeySize = 4096;
            }

            if (512 > keySize || maxKeySize < keySize) {
                IllegalArgumentException e = new IllegalArgumentException(strings[1] + maxKeySize + "");
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[1] + maxKeySize + "");
                }
                throw e;
            }

            this.attributes = new RSAKeyHWAttributes(subContainerAttribute,
                                                     operationalAttribute);
            this.keySize = keySize;
            this.token = null;
            if (debug != null) {
                final String info = HardwareFeatures.getICSFlevel() + strings[8] + is4096;
                debug.exit(Debug.TYPE_PUBLIC, className, strings[11], info);

            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Converts the label to bytes with ByteUtils.latin1Charset and delegates to the byte-array
     * constructor, so the 64-byte limit applies to the converted bytes. A null label throws
     * NullPointerException at getBytes before any check runs.
     */
    public RSAKeyParameterSpec(int keySize, byte subContainerAttribute,
                               byte operationalAttribute, String label) throws IllegalArgumentException {

        this(keySize, subContainerAttribute, operationalAttribute, label.getBytes(ByteUtils.latin1Charset));
    }

    /**
     * Runs the same checks as the three-argument constructor, plus a length check on the token. A
     * null token is accepted and means no label.
     */
    @Deprecated
    public RSAKeyParameterSpec(int keySize, byte subContainerAttribute,
                               byte operationalAttribute, byte[] token) throws IllegalArgumentException {

        if (debug != null) {
            Object[] parms = new Object[] { new Integer(keySize), new Byte(subContainerAttribute), new Byte(operationalAttribute), token };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11], parms);
        }
        try {
            if (subContainerAttribute != 0
                && subContainerAttribute != 2
                && subContainerAttribute != 1)
            {
                IllegalArgumentException e = new IllegalArgumentException(strings[3]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[2]);
                }
                throw e;
            }

            if (operationalAttribute != 3
                && operationalAttribute != 4) {
                IllegalArgumentException e = new IllegalArgumentException(strings[10]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[13]);
                }
                throw e;
            }

            // Exactly 64 bytes is allowed and 65 is rejected. This check runs before the hardware
            // query and the key-size check.
            if ((null != token) && (token.length > 64)) {
                IllegalArgumentException e = new IllegalArgumentException(strings[0]);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[7]);
                }
                throw e;
            }

            is4096 = HardwareFeatures.getIs4096RNGLSupported();

            if (true == is4096) {
                maxKeySize = 4096;
            }

            if (512 > keySize || maxKeySize < keySize) {
                IllegalArgumentException e = new IllegalArgumentException(strings[1] + maxKeySize + "");
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[1] + maxKeySize + "");
                }
                throw e;
            }

            this.attributes = new RSAKeyHWAttributes(subContainerAttribute,
                                                     operationalAttribute);
            this.keySize = keySize;
            // Cloning keeps later changes to the caller's array from reaching this object.
            this.token = (null == token) ? null : (byte[]) token.clone();
            if (debug != null) {
                final String info = HardwareFeatures.getICSFlevel() + strings[8] + is4096;
                debug.exit(Debug.TYPE_PUBLIC, className, strings[11], info);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns the stored attributes object itself, not a copy.
     */
    public RSAKeyHWAttributes getAttributes() {

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[4], attributes);
            }
            return attributes;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public int getKeySize() {

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[9], keySize);
            }
            return keySize;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Each call returns a fresh copy, or null when no token was stored, so callers cannot change
     * the stored bytes.
     */
    public byte[] getToken() {

        byte[] clonedToken = null;

        if (token != null) {
            clonedToken = (byte[]) token.clone();
        }
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[6], clonedToken);
            }
            return clonedToken;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Rebuilds text from the token with the same charset the String constructor used to encode it.
     * Returns null when no token was stored.
     */
    public String getLabelString() {

        String label = null;

        if (token != null) {
            label = new String(token, ByteUtils.latin1Charset);
        }
        try {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5], label);
            }
            return label;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Null when Debug.getInstance returned null, which turns all tracing off.
     */
    private static Debug debug;
    private static String className;
    /**
     * Filled once by the static block. Indexes 0 through 14 are used for messages, the logger name
     * and the class name.
     */
    private static final String[] strings;

    // Decodes the class's message strings from two encoded blocks of length-prefixed chunks.
    static {

        // Holds up to 15 texts. Both blocks together must not yield more chunks than that, or the
        // store at numDecoded throws ArrayIndexOutOfBoundsException.
        String[] decoded = new String[15];
        int numDecoded = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // The current char serves as a chunk length. This first value sizes the first chunk, and
        // each later length is read from the char just before its chunk.
        char key = '*';
        int pos = -1;
decodeLoop:
        while (true) {
            // Base key for every chunk of the first block. The second block uses a different value
            // set further down.
            int xorKey = 139;
            // pos starts at -1, so this step lands on the first char. On later passes it steps
            // past the length char that was just read.
            pos++;
            String decodedChunk = encoded.substring(pos, pos + key);
            int ki = -1;
            while (true) {
                char[] c = decodedChunk.toCharArray();

                int i = 0;
                do {
                    int mask;
                    // Picks one of seven mask values by position, repeating every seven chars.
                    // Each char is XORed with the base key combined with that mask, and the same
                    // operation both applies and undoes the encoding.
                    switch (i % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 138;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 158;
                        break;
                    case 4:
                        mask = 91;
                        break;
                    case 5:
                        mask = 241;
                        break;
                    default:
                        mask = 47;
                        break;
                    }
                    c[i] = (char) (c[i] ^ (xorKey ^ mask));
                    i++;
                } while (i < c.length);

                // Interned so that equal texts share one instance.
                decoded[numDecoded++] = new String(c).intern();

                // ki is 0 only while reading the second block, where running out of input ends
                // decoding altogether.
                if (ki == 0) {
                    if ((pos += key) < encodedLength) {
                        key = encoded.charAt(pos);
                    } else {
                        break decodeLoop;
                    }
                } else {
                    // In the first block, a following length char means another chunk. The outer
                    // loop restarts, which resets the base key and skips the length char.
                    if ((pos += key) < encodedLength) {
                        key = encoded.charAt(pos);
                        continue decodeLoop;
                    }
                    // switch to the second encoded block
                    encoded = "";
                    encodedLength = ""
                            .length();
                    // Length of the second block's first chunk, used the same way the initial key
                    // sizes the first block.
                    key = '\u0016';
                    pos = -1;
                }
                // From here on, the inner loop handles the second block with this base key and
                // reads further chunks itself instead of returning to the outer loop.
                xorKey = 76;
                pos++;
                decodedChunk = encoded.substring(pos, pos + key);
                ki = 0;
            }
        }

        // Assigned before the next two lines because both read from this table.
        strings = decoded;
        debug = Debug.getInstance(strings[12]);
        className = strings[14];
    }
}
