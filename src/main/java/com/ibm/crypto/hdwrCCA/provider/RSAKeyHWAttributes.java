/*
 * Holds the type and usage bytes of an RSA key for hardware use. The constructor checks both bytes
 * and then stores them, and the getters return them. toString builds a readable form from
 * fragments in a shared 16-entry message table. A static initializer fills that table, and its
 * entries also serve as debug names and exception texts. Tracing runs only when Debug.getInstance
 * returns non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public final class RSAKeyHWAttributes implements KeyHWAttributes {
	private static Debug debug;
	private static String className;
	private static final String[] messages;
	static final long serialVersionUID = -3356106334989837048L;

	/**
	 * Set only in the constructor, which accepts types 0, 1 or 2 and usages 3 or 4.
	 */
	byte keyType = 0;
	byte keyUsage = 0;
	
	static {
		messages = new String[16];
		int count = 0;

		String o = "";
		int ln = "".length();
		// Length of the current segment, and after each segment the next length is read from the
		// character that follows it.
		int chCnt = 11;
		int key = 28;
		boolean secondPart = false;

		int i = -1;
		while (true) {
			i++;
			char[] ca = o.substring(i, i + chCnt).toCharArray();
			// each char is xored with the running key and a 7-entry rotating mask
			int x = 0;
			do {
				int mask;
				switch (x % 7) {
					case 0: mask = 0xa2; break;
					case 1: mask = 0x52; break;
					case 2: mask = 0x8f; break;
					case 3: mask = 0xc1; break;
					case 4: mask = 0xbd; break;
					case 5: mask = 0x7c; break;
					default: mask = 0x21; break;
				}
				// Each character is XORed with key ^ mask, and the mask cycles with period 7 by
				// position within the segment.
				ca[x] = (char) (ca[x] ^ (key ^ mask));
				x++;
			} while (x < ca.length);

			messages[count++] = new String(ca).intern();
			// Moves past the segment, then switches once to the second source with key 168 and
			// first length 6, and stops when that one is used up.
			if ((i += chCnt) < ln) {
				chCnt = o.charAt(i);
			} else if (!secondPart) {
				o = "";
				ln = "".length();
				chCnt = 6;
				i = -1;
				key = 168;
				secondPart = true;
			} else {
				break;
			}
		}
		debug = Debug.getInstance(messages[11]);
		className = messages[2];
	}

	public RSAKeyHWAttributes(byte type, byte usage) 
	throws InvalidParameterException {
		
	    if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, 
	        messages[3], new Byte(type), new Byte(usage));
	    
	    // Rejects a bad type before any field is written.
	    if ( type != 0 &&
	         type != 1 &&
	         type != 2) {
	        if (debug != null) debug.text(Debug.TYPE_PUBLIC,className,
	            messages[3],messages[9]);
	        throw new InvalidParameterException(messages[9]);
	    }
	    if ( usage != 3 &&
	         usage != 4) {
	        if (debug != null) debug.text(Debug.TYPE_PUBLIC,className,
	            messages[3],messages[15]);
	        throw new InvalidParameterException(messages[15]);
	    }

    	keyType = type;
    	keyUsage = usage;
    	if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, 
    	    messages[3]);
	}

	public byte getKeyType() {
	    if (debug != null) {
	        debug.entry(Debug.TYPE_PUBLIC, className, messages[8]);
	        debug.exit(Debug.TYPE_PUBLIC, className, messages[8],keyType);
	    }
		return keyType;
	}

	public byte getKeyUsage() {
	    if (debug != null) {
	        debug.entry(Debug.TYPE_PUBLIC, className, messages[0]);
	        debug.exit(Debug.TYPE_PUBLIC, className, messages[0],keyUsage);
	    }
		return keyUsage;
	}

	public String toString() {
		// Joins prefix, type fragment, separator and usage fragment, and the final branches cover
		// values the constructor rejects.
		String temp = messages[13];

		if (keyType == 2) {
		    temp += messages[10];
		}else if (keyType == 0) {
			temp += messages[14];
		} else if (keyType == 1) {
		    temp += messages[4];
        } else {
            temp += messages[1];
        }
		
		temp += messages[12];

		if (keyUsage == 4) {
			temp += messages[6];
		} else if (keyUsage == 3) {
			temp += messages[5];
		} else {
			temp += messages[7];
		}
		
		return temp + "";
	}
}
