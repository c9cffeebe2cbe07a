/*
 * Holds the 8-byte initialization vector for DES as a JCA parameters provider. The vector is set
 * either from an IvParameterSpec or from DER bytes holding one OCTET STRING. It is read back as a
 * fresh IvParameterSpec, as the same DER encoding, or as text. Field iv stays null until an
 * engineInit variant succeeds, so init must come before any getter. Exception texts, traced method
 * names and the debug channel all come from a static string table built once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi {

    /**
     * Indexed string table filled only by the static initializer; each entry is used by position
     * as an exception message, a traced method name or a format piece.
     */
    private static final String[] messages;

    /**
     * May be null, so every trace call below is guarded by a null check.
     */
    private static Debug debug;
    private static String debugClass;

    // Each block holds encoded segments; the first segment's length is given,
    // every following segment is prefixed by a length character.
    static {
        // The array must hold every segment the loop yields; 12 is the highest index read
        // afterwards.
        String[] decoded = new String[13];
        int count = 0;
        String[] blocks = { "", "" };
        char[] firstLengths = { '\u0013', '\u001c' };
        int[] keys = { 2, 135 };
        for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
            String block = blocks[blockIndex];
            int pos = 0;
            int segmentLength = firstLengths[blockIndex];
            while (true) {
                decoded[count++] = decode(block.substring(pos, pos + segmentLength), keys[blockIndex]);
                pos += segmentLength;
                if (pos >= block.length()) {
                    break;
                }
                // The next segment's length is the char at pos itself, which is then skipped
                // before the segment is read.
                segmentLength = block.charAt(pos);
                pos++;
            }
        }
        messages = decoded;
        // Must follow the assignment to messages, since the debug name and class label are read
        // from it.
        debug = Debug.getInstance(messages[6]);
        debugClass = messages[12];
    }

    private byte[] iv;


    /**
     * XORs each char with key ^ mask, where mask cycles through seven constants by position k % 7;
     * for example, at k = 8 the mask is 23, so with key 2 the char is XORed with 21. Results are
     * interned.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 174;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 194;
                    break;
                case 3:
                    mask = 222;
                    break;
                case 4:
                    mask = 243;
                    break;
                case 5:
                    mask = 180;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {
	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugClass, messages[3], paramSpec);
	}

	// Only IvParameterSpec or a subclass passes; null also fails instanceof and is rejected here.
	if (!(paramSpec instanceof IvParameterSpec)) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugClass,messages[3], messages[8]);
	    }
	    throw new InvalidParameterSpecException(messages[8]);
	}

	byte[] iv = ((IvParameterSpec)paramSpec).getIV();

	// The vector must be exactly 8 bytes, the DES block size; any other length is refused before
	// any state changes.
	if (iv.length != 8) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugClass,messages[3], messages[0]);
	    }
	    throw new InvalidParameterSpecException(messages[0]);
	}

	// Stores its own copy, so later writes to the array returned by getIV do not reach the stored
	// vector.
	this.iv = iv.clone();

	if (debug != null) {
	    debug.exit(Debug.TYPE_FINE, debugClass, messages[3]);
	}
    }

    @Override
    protected void engineInit(byte[] params)
    throws IOException {
	if (debug != null) {
		debug.entry(Debug.TYPE_FINE, debugClass, messages[3], params);
	}

	DerInputStream in;
	// An ArrayIndexOutOfBoundsException while wrapping the input is rethrown as IOException with
	// the same message, matching the declared contract.
	try {
		in = new DerInputStream(params);
	} catch (ArrayIndexOutOfBoundsException aioobe) {
		if (debug != null) {
			debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[3], aioobe);
		}
		throw new IOException(aioobe.getMessage());
	}

	byte[] iv = in.getOctetString();

	// Bytes left after the single OCTET STRING make the input invalid.
	if (in.available() != 0) {
		if (debug != null) {
			debug.text(Debug.TYPE_PUBLIC, debugClass, messages[3], messages[11]);
		}
		throw new IOException(messages[11]);
	}

	if (iv.length != 8) {
		if (debug != null) {
			debug.text(Debug.TYPE_PUBLIC, debugClass, messages[3], messages[0]);
		}
		throw new IOException(messages[0]);
	}

	this.iv = iv;

	if (debug != null) {
		debug.exit(Debug.TYPE_FINE, debugClass, messages[3]);
	}
	}


	@Override
	protected void engineInit(byte[] params, String decodingMethod) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, messages[3], params, decodingMethod);
		}
		// decodingMethod is not looked at; every format goes through the same DER decoding.
		engineInit(params);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugClass, messages[3]);
		}
	}


	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, messages[7], paramSpec);
		}
		try {
			// The class named in the table is loaded, and the request succeeds when paramSpec is
			// that class or a subtype; each success returns a new IvParameterSpec.
			Class ivClass = Class.forName(messages[1]);

			if (ivClass.isAssignableFrom(paramSpec)) {
				if (debug != null) {
					debug.exit(Debug.TYPE_FINE, debugClass, messages[7], new IvParameterSpec(iv));
				}
				return new IvParameterSpec(iv);
			}

			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugClass, messages[7], messages[8]);
			}
			throw new InvalidParameterSpecException(messages[8]);
		} catch (ClassNotFoundException cnfe) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[7], cnfe);
			}
			throw new InvalidParameterSpecException(messages[10] + cnfe.getMessage());
		}
	}


	@Override
	protected byte[] engineGetEncoded() throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, messages[2]);
		}

		DerOutputStream out = new DerOutputStream();

		// One OCTET STRING, the same layout engineInit(byte[]) reads, so the output decodes back
		// to the same vector.
		out.putOctetString(iv);

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugClass, messages[2], out.toByteArray());
		}

		return out.toByteArray();
	}


	@Override
	protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, messages[2], encodingMethod);
			// encodingMethod is ignored; with tracing on, the encoding is built twice, once for
			// the trace and once for the return.
			debug.exit(Debug.TYPE_FINE, debugClass, messages[2], engineGetEncoded());
		}

		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {

		// The result is a table prefix, then the encoder's text for iv, then a table suffix.
		String format = messages[5];

		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, messages[9]);
		}

		BufferEncoder encoder = new BufferEncoder();

		format = format + encoder.encodeBuffer(iv);

		format = format + messages[4];

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugClass, messages[9], format);
		}

		return format;
	}
}
