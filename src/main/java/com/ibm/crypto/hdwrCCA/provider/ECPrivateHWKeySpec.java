/*
 * Holds an elliptic-curve private key as an opaque token byte array, together with its curve
 * parameters and an attributes object built from a key-type byte and a usage byte. The
 * constructors check every input before storing anything, so a finished instance has a non-null
 * token copy, non-null parameters and attributes. The token is copied on the way in and on each
 * read. Parameters and attributes are returned as the stored references. When the static debug
 * sink is non-null, each public method traces its entry and exit, and the constructor also traces
 * any exception before throwing it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

public class ECPrivateHWKeySpec
implements KeySpec {
    /**
     * Looked up once from a table entry at class load; when null, every tracing branch is skipped.
     */
    private static Debug debug;
    private static String className;
    /**
     * Set only in the constructor, from a clone of the caller's array.
     */
    private byte[] token = null;
    private ECParameterSpec params = null;
    private ECHWKeyAttributes attributes = null;
    /**
     * Gives the debug lookup key, the class name, the label passed to each trace call and every
     * exception message.
     */
    private static final String[] stringTable;

    /*
     * Decodes the string table from length-prefixed, XOR-masked segments.
     */
    static {
        String[] table = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Each character is XORed with the block's mask XOR a key picked by its index mod 7, so
        // the keys repeat every seven characters; e.g. index 8 picks key 142, and with mask 148
        // the character is XORed with 26.
        char segmentLength = '\t';
        int pos = -1;
        int mask = 148;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 142;
                        break;
                    case 2:
                        key = 218;
                        break;
                    case 3:
                        key = 1;
                        break;
                    case 4:
                        key = 44;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 136;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (mask ^ key));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            pos += segmentLength;
            // The character after a segment holds the next segment's length; the increment at the
            // top of the loop steps past it.
            if (pos < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches once to a second block with its own first length and mask; lastPart makes
            // the loop end after that block.
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0012';
            pos = -1;
            mask = 43;
            lastPart = true;
        }
        stringTable = table;
        // Runs only after the whole table is filled, because the lookup key and class name come
        // from it.
        debug = Debug.getInstance(table[5]);
        className = table[8];
    }

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte keyType) {
        // Delegates with the default usage, so the same checks apply.
        this(token, params, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte keyType, byte usage) {
        // Entry is traced before any check, so rejected calls still appear in the trace.
        if (debug != null) {
            Object[] args = new Object[]{token, params, new Byte(keyType), new Byte(usage)};
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[9], args);
        }
        if (token == null) {
            NullPointerException exception = new NullPointerException(stringTable[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
            }
            throw exception;
        }
        if (params == null) {
            NullPointerException exception = new NullPointerException(stringTable[1]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
            }
            throw exception;
        }
        // Checks run in order (token, params, key type, usage, length), and the first one that
        // fails decides the exception.
        if (keyType != 0 && keyType != 2) {
            IllegalArgumentException exception = new IllegalArgumentException(stringTable[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
            }
            throw exception;
        }
        if (usage != 3 && usage != 4) {
            IllegalArgumentException exception = new IllegalArgumentException(stringTable[2]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
            }
            throw exception;
        }
        // The 64-byte limit applies only to key type 0; a 65-byte token with key type 2 passes.
        if (keyType == 0 && token.length > 64) {
            IllegalArgumentException exception = new IllegalArgumentException(stringTable[7]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
            }
            throw exception;
        }
        // Cloning stops later writes to the caller's array from changing this key.
        this.token = (byte[])token.clone();
        this.params = params;
        this.attributes = new ECHWKeyAttributes(keyType, usage);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9]);
        }
    }

    public byte[] getToken() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[3]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[3], this.token);
        }
        // Each call returns a new copy, while the exit trace is given the stored array itself.
        return this.token != null ? (byte[])this.token.clone() : null;
    }

    public ECHWKeyAttributes getAttributes() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[4]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[4], this.attributes);
        }
        // The same attributes object is returned on every call.
        return this.attributes;
    }

    public ECParameterSpec getParams() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0], this.params);
        }
        return this.params;
    }
}
