package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

/**
 * This class acts as a go-between for PKCS#11 key objects and provider
 * code.
 */
final class KeyAttributes {

	static final int LABEL_ATTR_ID = -2147483639;
	static final int BOOLEAN_ATTR_ID = -2147483642;

	private final static String keySuffix;
	private static Debug debug=null;
    private static String className=null;
    private final static String[] strings;

	private KeyAttributes() {
		// ensure can't be instantiated.
	}
	
	/**
     * Check to see if the specified attribute of this key is true.
     * @param key the key whose attribute is to be examined.
     * @return the current value of the key attribute.
     */
	static boolean getBooleanAttribute(PKCS11Key key) {

		if (debug != null) {
			debug.entry( Debug.TYPE_PUBLIC, className,
                    strings[2],
                    key);
		}

		Boolean attributeValue = Boolean.FALSE;
		PKCS11Object p11Obj = key.getObject();
		if (p11Obj != null) {
			try {
				int id = BOOLEAN_ATTR_ID;		
				attributeValue = (Boolean) p11Obj.getAttributeValue(id);
			} catch (PKCS11Exception pkcs11Exc) {
				attributeValue = Boolean.FALSE; // assume safest route
			}
		}

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                strings[2],
                attributeValue);
        }

		return attributeValue.booleanValue();
	}

	/**
	 * Get the "public label"
	 * @param key the key whose label is to be returned.
	 * @return a label for the specified key.
	 */
	static String getKeyLabel(PKCS11Key key) {
		if (debug != null) {
			debug.entry( Debug.TYPE_PUBLIC, className,
                    strings[1],
                    key);
		}

		String keyLabel = null;
		PKCS11Object p11Obj = key.getObject();
		if (p11Obj != null) {
			try {
				int id = LABEL_ATTR_ID;
				String i = (String) p11Obj.getAttributeValue(id);
				keyLabel = "" + i + keySuffix; 
			} catch (PKCS11Exception pkcs11Exc) {
				keyLabel = null;
			}
		}

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                strings[1],
                keyLabel);
        }

		return keyLabel;
	}
	
	private static PKCS11Exception passThrough(PKCS11Exception pkcs11Exc) {
		return pkcs11Exc;
	}
    	
	// decodes the constant strings used for tracing
	static {
		String[] db = new String[5];
		int iX = 0;
		String string = "";
		int iY = string.length();
		int chunkLength = 19;
		int iZ = -1;
		int key = 163;
		boolean lastPart = false;
		while (true) {
			iZ++;
			char[] chars = string.substring(iZ, iZ + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 61;
						break;
					case 1:
						mask = 225;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 85;
						break;
					case 4:
						mask = 92;
						break;
					case 5:
						mask = 5;
						break;
					default:
						mask = 78;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			db[iX++] = new String(chars).intern();
			if ((iZ += chunkLength) < iY) {
				chunkLength = string.charAt(iZ);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			string = "";
			iY = string.length();
			chunkLength = 33;
			iZ = -1;
			key = 122;
		}
		strings = db;
		keySuffix = strings[0];

		debug = Debug.getInstance(strings[4]);
		className = strings[3];
	}
}
