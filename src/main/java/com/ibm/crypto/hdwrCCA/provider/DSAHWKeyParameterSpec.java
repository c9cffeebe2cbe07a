/*
 * Holds the settings for a DSA key: either a bare key size or explicit p, q and g values, plus an
 * optional label of at most 64 bytes and an attributes object built from an attribute byte. Each
 * constructor validates its arguments and sets all four instance fields once, and the getters only
 * read them back. Every public method reports to a static debug object when one was obtained at
 * class load. That object, the trace source name and every message text come from a string table
 * built in the static initializer, which runs before any constructor can.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec
implements AlgorithmParameterSpec {
    /**
     * Null when tracing is off, and every trace call tests it first, so a null value only skips
     * logging and never changes results.
     */
    private static Debug debug;
    private static String debugSource;
    /**
     * Filled by the static initializer with 15 entries, read by index for trace method names,
     * trace texts and exception messages.
     */
    private static final String[] lookupStrings;
    /**
     * Null when built from a key size alone; otherwise the caller's p, q and g, kept by reference
     * rather than copied.
     */
    private DSAParameterSpec paramSpec;
    /**
     * Either the validated requested size or the bit length of p, depending on which constructor
     * ran.
     */
    private int keySize;
    /**
     * Private copy of the caller's label bytes, never longer than 64, or null when no label was
     * given.
     */
    private byte[] label = null;
    private DSAKeyHWAttributes attributes = null;
    static final long serialVersionUID = (long)8846210499809506552L;

    /**
     * Checks the key size before the attribute byte, so keyBits 500 with attrSet 1 fails with
     * InvalidParameterException, not IllegalArgumentException.
     */
    public DSAHWKeyParameterSpec(int keyBits, byte attrSet) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[2];
            objectArray[0] = Integer.valueOf(keyBits);
            objectArray[1] = new Byte(attrSet);
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            // Accepts only multiples of 64 from 512 to 1024: 768 passes, 800 fails because 800 %
            // 64 is 32, and 1088 fails as too large.
            if (keyBits < 512 || keyBits > 1024 || keyBits % 64 != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[7]);
                }
                throw new InvalidParameterException(lookupStrings[6]);
            }
            // Only attribute byte 0 is accepted, so the attributes object below is always built
            // from (0, 3).
            if (attrSet != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[9]);
                }
                throw new IllegalArgumentException(lookupStrings[0]);
            }
            this.attributes = new DSAKeyHWAttributes(attrSet, (byte)3);
            this.keySize = keyBits;
            byte[] byArray = null;
            this.label = byArray;
            DSAParameterSpec dSAParameterSpec = null;
            this.paramSpec = dSAParameterSpec;
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (InvalidParameterException invalidParameterException) {
            // wrapException returns its argument unchanged, so the caller gets the very same
            // exception instance; InvalidParameterException is a subclass of
            // IllegalArgumentException, which lets it pass there.
            throw DSAHWKeyParameterSpec.wrapException(invalidParameterException);
        }
    }

    public DSAHWKeyParameterSpec(int keyBits, String string) throws InvalidParameterException, IllegalArgumentException {
        // Calling getBytes on a null string throws NullPointerException before any validation or
        // tracing runs.
        this(keyBits, (byte)0, string.getBytes(ByteUtils.latin1Charset));
    }

    public DSAHWKeyParameterSpec(int keyBits, byte attrSet, byte[] byArray) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{Integer.valueOf(keyBits), new Byte(attrSet), byArray};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            if (keyBits < 512 || keyBits > 1024 || keyBits % 64 != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[14]);
                }
                throw new InvalidParameterException(lookupStrings[6]);
            }
            if (attrSet != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[9]);
                }
                throw new IllegalArgumentException(lookupStrings[0]);
            }
            // A null label is allowed and skips this check; a 65-byte label is rejected, a 64-byte
            // one accepted.
            if (byArray != null && byArray.length > 64) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[4]);
                }
                throw new IllegalArgumentException(lookupStrings[2]);
            }
            this.attributes = new DSAKeyHWAttributes(attrSet, (byte)3);
            this.keySize = keyBits;
            // Cloning keeps later changes to the caller's array from reaching the stored label.
            this.label = byArray == null ? null : (byte[])byArray.clone();
            DSAParameterSpec dSAParameterSpec = null;
            this.paramSpec = dSAParameterSpec;
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (InvalidParameterException invalidParameterException) {
            throw DSAHWKeyParameterSpec.wrapException(invalidParameterException);
        }
    }

    public DSAHWKeyParameterSpec(BigInteger bigInteger, BigInteger bigInteger2, BigInteger bigInteger3, String string) throws IllegalArgumentException {
        // Passes attribute byte 0, so only the label length can fail in the delegate.
        this(bigInteger, bigInteger2, bigInteger3, (byte)0, string.getBytes(ByteUtils.latin1Charset));
    }

    /**
     * Takes explicit domain values, so no key size range check applies; a 2048-bit p is accepted
     * and sets keySize to 2048.
     */
    public DSAHWKeyParameterSpec(BigInteger bigInteger, BigInteger bigInteger2, BigInteger bigInteger3, byte attrSet, byte[] byArray) throws IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{bigInteger, bigInteger2, bigInteger3, new Byte(attrSet), byArray};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            if (attrSet != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[9]);
                }
                throw new IllegalArgumentException(lookupStrings[0]);
            }
            if (byArray != null && byArray.length > 64) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[4]);
                }
                throw new IllegalArgumentException(lookupStrings[2]);
            }
            this.attributes = new DSAKeyHWAttributes(attrSet, (byte)3);
            this.paramSpec = new DSAParameterSpec(bigInteger, bigInteger2, bigInteger3);
            // Key size comes from the bit length of the first value (p); a null p throws
            // NullPointerException here.
            this.keySize = bigInteger.bitLength();
            this.label = byArray == null ? null : (byte[])byArray.clone();
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw DSAHWKeyParameterSpec.wrapException(illegalArgumentException);
        }
    }

    /**
     * Same as the five-argument form but always leaves the label null.
     */
    public DSAHWKeyParameterSpec(BigInteger bigInteger, BigInteger bigInteger2, BigInteger bigInteger3, byte attrSet) throws IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{bigInteger, bigInteger2, bigInteger3, new Byte(attrSet)};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            if (attrSet != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[0]);
                }
                throw new IllegalArgumentException(lookupStrings[0]);
            }
            this.attributes = new DSAKeyHWAttributes(attrSet, (byte)3);
            this.paramSpec = new DSAParameterSpec(bigInteger, bigInteger2, bigInteger3);
            this.keySize = bigInteger.bitLength();
            byte[] byArray = null;
            this.label = byArray;
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw DSAHWKeyParameterSpec.wrapException(illegalArgumentException);
        }
    }

    /**
     * No attribute byte is taken, so attributes are always built from (0, 3) and only the label
     * length is checked.
     */
    public DSAHWKeyParameterSpec(BigInteger bigInteger, BigInteger bigInteger2, BigInteger bigInteger3, byte[] byArray) throws IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{bigInteger, bigInteger2, bigInteger3, byArray};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            if (byArray != null && byArray.length > 64) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[4]);
                }
                throw new IllegalArgumentException(lookupStrings[2]);
            }
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
            this.paramSpec = new DSAParameterSpec(bigInteger, bigInteger2, bigInteger3);
            this.keySize = bigInteger.bitLength();
            this.label = byArray == null ? null : (byte[])byArray.clone();
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw DSAHWKeyParameterSpec.wrapException(illegalArgumentException);
        }
    }

    /**
     * No argument here is checked before use; the only failure comes from bitLength on a null
     * first value.
     */
    public DSAHWKeyParameterSpec(BigInteger bigInteger, BigInteger bigInteger2, BigInteger bigInteger3) throws IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{bigInteger, bigInteger2, bigInteger3};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
            this.paramSpec = new DSAParameterSpec(bigInteger, bigInteger2, bigInteger3);
            this.keySize = bigInteger.bitLength();
            byte[] byArray = null;
            this.label = byArray;
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw DSAHWKeyParameterSpec.wrapException(illegalArgumentException);
        }
    }

    public DSAHWKeyParameterSpec(DSAParameterSpec dSAParameterSpec, String string) throws IllegalArgumentException {
        // Uses attribute byte 0; the string is encoded with ByteUtils.latin1Charset, the same
        // charset getLabelString uses to turn the bytes back into text.
        this(dSAParameterSpec, (byte)0, string.getBytes(ByteUtils.latin1Charset));
    }

    public DSAHWKeyParameterSpec(DSAParameterSpec dSAParameterSpec, byte attrSet, byte[] byArray) throws IllegalArgumentException {
        if (debug != null) {
            Object[] objectArray = new Object[]{dSAParameterSpec, new Byte(attrSet), byArray};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], objectArray);
        }
        try {
            if (attrSet != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[0]);
                }
                throw new IllegalArgumentException(lookupStrings[0]);
            }
            if (byArray != null && byArray.length > 64) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10], lookupStrings[4]);
                }
                throw new IllegalArgumentException(lookupStrings[2]);
            }
            this.attributes = new DSAKeyHWAttributes(attrSet, (byte)3);
            // The given spec is stored as is, so getDSAParamSpec later returns the caller's own
            // object.
            this.paramSpec = dSAParameterSpec;
            // A null spec throws NullPointerException at getP, after the attribute and label
            // checks have passed.
            this.keySize = dSAParameterSpec.getP().bitLength();
            this.label = byArray == null ? null : (byte[])byArray.clone();
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10]);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw DSAHWKeyParameterSpec.wrapException(illegalArgumentException);
        }
    }

    /**
     * Returns the stored object itself, not a copy.
     */
    public DSAKeyHWAttributes getAttributes() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[5]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[5], this.attributes);
        }
        return this.attributes;
    }

    public int getKeySize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[1]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[1], this.keySize);
        }
        return this.keySize;
    }

    /**
     * Returns null for instances built from a key size alone, so callers must check before using
     * p, q or g.
     */
    public DSAParameterSpec getDSAParamSpec() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[11]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[11], this.paramSpec);
        }
        return this.paramSpec;
    }

    /**
     * Returns a fresh clone each call, so callers cannot alter the stored label; null when no
     * label was set.
     */
    public byte[] getLabel() {
        byte[] byArray = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[13]);
        }
        if (this.label != null) {
            byArray = (byte[])this.label.clone();
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[13], byArray);
        }
        return byArray;
    }

    /**
     * Rebuilds text from the label bytes with ByteUtils.latin1Charset, returning null when no
     * label was set; unlike the other getters it logs only an exit trace.
     */
    public String getLabelString() {
        String string = null;
        if (this.label != null) {
            string = new String(this.label, ByteUtils.latin1Charset);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[3], string);
        }
        return string;
    }

    /**
     * Passes the exception through unchanged; every constructor's catch block rethrows what this
     * returns.
     */
    private static IllegalArgumentException wrapException(IllegalArgumentException illegalArgumentException) {
        return illegalArgumentException;
    }

    static {
        // Decodes the packed string table: each segment is prefixed by its length and XOR-encoded.
        String[] stringArray = new String[15];
        // Next free slot in stringArray; it rises by one per decoded segment.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first segment, char code 21; after that each segment's length is read from
        // the character just after the previous segment.
        char segmentLength = '\u0015';
        // The key mixed into every mask for the first part; the second part switches it to 177.
        int key = 2;
        boolean secondPart = false;
        // Starts at -1 because the loop increments it before reading, which also steps over each
        // length character.
        int position = -1;
        while (true) {
            position++;
            // Takes exactly segmentLength characters starting at position.
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven fixed values by character index within the
                // segment, and each character is XORed with key ^ mask, so equal input codes give
                // different outputs by position and by part.
                switch (index % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 221;
                        break;
                    case 2:
                        mask = 171;
                        break;
                    case 3:
                        mask = 131;
                        break;
                    case 4:
                        mask = 254;
                        break;
                    case 5:
                        mask = 239;
                        break;
                    default:
                        mask = 242;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes each table entry the shared pooled instance of its string.
            stringArray[count++] = new String(chars).intern();
            // Moves to the length character of the next segment; the increment at the top of the
            // loop then skips past it.
            position += segmentLength;
            // More data in the current part: read the next segment length from here.
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
            } else if (!secondPart) {
                encoded = "";
                encodedLength = encoded.length();
                segmentLength = '\b';
                position = -1;
                key = 177;
                secondPart = true;
            } else {
                // Both parts are done; leaves the loop with count segments decoded.
                break;
            }
        }
        // The table must be assigned before the two lines below, which read from it.
        lookupStrings = stringArray;
        // Obtained once for the whole class; if this yields null, all tracing in the class stays
        // off.
        debug = Debug.getInstance(lookupStrings[8]);
        debugSource = lookupStrings[12];
    }
}
