/*
 * Holds the key type and key usage bytes of a DSA key and accepts only one pair: the constructor
 * rejects any type other than 0 and any usage other than 3 with InvalidParameterException, so a
 * constructed instance starts with type 0 and usage 3. Each public method traces its entry and
 * exit through Debug when the static debug handle is non-null. The texts used for tracing and
 * errors come from a table decoded once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes implements KeyHWAttributes {

    byte keyType = 0;
    byte keyUsage = 0;

    static final long serialVersionUID = 8846210499809506552L;

    private static Debug debug;
    private static String className;

    /**
     * This must be initialized before the static block below, because that block reads entries 5
     * and 2, and static initializers run in textual order.
     */
    private static final String[] messages = decodeMessages();

    static {
	debug = Debug.getInstance(messages[5]);
	className = messages[2];
    }

    public DSAKeyHWAttributes(byte paramKeyType, byte paramKeyUse) throws InvalidParameterException {

	if (debug != null)
	    debug.entry(Debug.TYPE_PUBLIC, className, messages[4], new Byte(paramKeyType), new Byte(paramKeyUse));

	// The type is checked before the usage, so input with both values wrong reports the type
	// error.
	if (paramKeyType != 0) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, className, messages[4], messages[6]);

	    throw new InvalidParameterException(messages[6]);
	}

	if (paramKeyUse != 3) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, className, messages[4], messages[3]);

	    throw new InvalidParameterException(messages[3]);
	}
	// The fields are assigned only after both checks pass.
	keyType = paramKeyType;
	keyUsage = paramKeyUse;

	if (debug != null)
	    debug.exit(Debug.TYPE_PUBLIC, className, messages[4]);
    }

    @Override
    public byte getKeyType() {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, className, messages[0]);
	    debug.exit(Debug.TYPE_PUBLIC, className, messages[0], keyType);
	}

	return keyType;
    }

    @Override
    public byte getKeyUsage() {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, className, messages[1]);
	    debug.exit(Debug.TYPE_PUBLIC, className, messages[1], keyUsage);
	}

	return keyUsage;
    }

    /*
     * Builds the message table from two encoded strings. Each string holds
     * chunks, every chunk after the first being preceded by a char giving its
     * length.
     */
    private static String[] decodeMessages() {

	String[] decoded = new String[7];
	int count = decodeInto(decoded, 0, "", '\n', 122);
	decodeInto(decoded, count, "", '\t', 54);
	return decoded;
    }

    private static int decodeInto(String[] out, int count, String str, char firstLength, int key) {

	int length = str.length();
	char chunkLength = firstLength;
	int pos = -1;

	// The first chunk uses the given length, and each later chunk's length is the char just before
	// it; the pre-increment of pos steps over that char.
	do {
	    pos++;
	    String chunk = str.substring(pos, pos + chunkLength);
	    out[count++] = decode(chunk, key);
	    pos += chunkLength;
	    if (pos < length)
		chunkLength = str.charAt(pos);
	} while (pos < length);

	return count;
    }

    private static String decode(String chunk, int key) {

	char[] arrayOfChar = chunk.toCharArray();
	int i = 0;

	do {
	    int mask;
	    switch (i % 7) {
	    case 0:
		mask = 97;
		break;
	    case 1:
		mask = 226;
		break;
	    case 2:
		mask = 231;
		break;
	    case 3:
		mask = 97;
		break;
	    case 4:
		mask = 157;
		break;
	    case 5:
		mask = 41;
		break;
	    default:
		mask = 144;
	    }

	    // Each char is XORed with the key combined with a mask that repeats every seven positions,
	    // so index 7 reuses index 0's mask.
	    arrayOfChar[i] = (char) (arrayOfChar[i] ^ (key ^ mask));
	    i++;
	} while (i < arrayOfChar.length);

	// Interning returns the pooled instance for equal strings.
	return new String(arrayOfChar).intern();
    }
}
