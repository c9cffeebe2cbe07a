/*
 * An RSA key pair generator for a hardware-backed provider. The constructor asks HardwareFeatures
 * whether 4096-bit keys are supported and raises the size limit from 2048 to 4096 if so. Either
 * initialize overload checks the key size and stores the attributes, size, label and random source
 * in fields. generateKeyPair fills in defaults for any that are unset and passes them to
 * KeyPairUtils, which generates a key token, completes it and turns it into a KeyPair. Calling
 * initialize is optional; without it a 1024-bit key with default attributes and no label is
 * produced.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Used by generateKeyPair when no initialize overload has run; each overload replaces it.
     */
    private int keySize = 1024; 
    /**
     * Stays null until initialize supplies a source; generateKeyPair then creates a SecureRandom
     * and keeps it for later calls.
     */
    java.security.SecureRandom random = null;
    /**
     * Taken from the spec, or built as (2, 4) by the int overload and as the fallback in
     * generateKeyPair.
     */
    private RSAKeyHWAttributes attributes = null;
    /**
     * Latin-1 bytes of the spec's label string; null when the spec has none or after the int
     * overload.
     */
    private byte[] label;
	private boolean is4096Supported = false;
	/**
	 * Upper bound checked by both initialize overloads; the constructor sets it to 4096 when the
	 * hardware reports support.
	 */
	private int maxKeySize = 2048;
	
    private static Debug debug;
    private static String debugClass;
    /**
     * Filled by the static block; the algorithm name, debug names and exception messages are read
     * from it by index.
     */
    private static final String[] strings;
    // Decodes the class's string table from its packed, XOR-masked form.
    static
    {
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '3';
        int pos = -1;
        outer:
        while (true) {
            // Segments of the first source use key 211; after that source ends, the default branch
            // switches to a second source and the mode-0 loop uses key 101.
            int key = 211;
            pos++;
            // Each segment's length is the character just before it, which pos++ steps over; only
            // the first segment's length is preset.
            String part = data.substring(pos, pos + partLength);
            int mode = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 4;
                            break;
                        case 1:
                            mask = 195;
                            break;
                        case 2:
                            mask = 87;
                            break;
                        case 3:
                            mask = 13;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 117;
                            break;
                        default:
                            mask = 10;
                            break;
                    }
                    // Each character is XORed with key ^ mask, and the mask repeats every seven
                    // characters, so index 7 uses the same mask as index 0.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        // After a segment, pos lands on the next length character; reaching the
                        // end of the source ends the current phase.
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        partLength = '\u0013';
                        pos = -1;
                        break;
                }
                key = 101;
                pos++;
                part = data.substring(pos, pos + partLength);
                mode = 0;
            }
        }
        strings = decoded;
        // Debug.getInstance may return null, which is why every debug call below checks debug
        // first.
        debug = Debug.getInstance(strings[12]);
        RSAKeyPairGenerator.debugClass = strings[0];
    }
    
    public RSAKeyPairGenerator() {
        // The algorithm name handed to KeyPairGenerator comes from the string table.
        super(RSAKeyPairGenerator.strings[3]);
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[11]);
        }
	
		try
		{
			// Whether 4096-bit keys are supported decides if the limit is 2048 or 4096; an
			// InvalidParameterException from this query leaves the constructor.
			is4096Supported = HardwareFeatures.getIs4096RNGLSupported();	
			if(true == is4096Supported)
			{
				maxKeySize = 4096;
			}
		}
		catch (InvalidParameterException e) {
		    throw e;
		}
		
		
		if (RSAKeyPairGenerator.debug != null) {
			// The exit trace joins the ICSF level, a separator string from the table and the
			// support flag.
			String message = new String (new StringBuilder().append(HardwareFeatures.getICSFlevel()).append(RSAKeyPairGenerator.strings[6]).append(is4096Supported).toString());
			RSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[11], message);
		}	
    }
    
    /**
     * Accepts only an RSAKeyParameterSpec and checks, in this order, the size minimum of 512, the
     * maximum of maxKeySize and that the size is a multiple of 8. For example, 1028 passes both
     * bounds but fails because 1028 % 8 = 4.
     */
    @Override
    public void initialize(final AlgorithmParameterSpec algorithmParameterSpec, final java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidParameterException {
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], algorithmParameterSpec, secureRandom);
		}
        if (!(algorithmParameterSpec instanceof RSAKeyParameterSpec)) {
            if (RSAKeyPairGenerator.debug != null) {
                RSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], RSAKeyPairGenerator.strings[4]);
            }
            throw new InvalidAlgorithmParameterException(RSAKeyPairGenerator.strings[10]);
        }
        // The attributes and key size are assigned before the size checks, so a rejected size
        // still replaces both, while label and random keep their earlier values.
        this.attributes = ((RSAKeyParameterSpec)algorithmParameterSpec).getAttributes();
        this.keySize = ((RSAKeyParameterSpec)algorithmParameterSpec).getKeySize();
        if (this.keySize < 512) {
            if (RSAKeyPairGenerator.debug != null) {
                RSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], RSAKeyPairGenerator.strings[7]);
            }
            throw new InvalidParameterException(RSAKeyPairGenerator.strings[7]);
        }
        if (this.keySize > maxKeySize) {
            if (RSAKeyPairGenerator.debug != null) {
                RSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], RSAKeyPairGenerator.strings[1] + maxKeySize);
            }
			// This case throws the unchecked IllegalArgumentException instead of one of the
			// declared exceptions.
			throw new IllegalArgumentException(RSAKeyPairGenerator.strings[1] + maxKeySize);
        }
        if (this.keySize % 8 != 0) {
            throw new InvalidAlgorithmParameterException(RSAKeyPairGenerator.strings[9]);
        }
        final String labelString = ((RSAKeyParameterSpec)algorithmParameterSpec).getLabelString();
        if (labelString != null) {
            // Latin-1 gives one byte per character.
            this.label = labelString.getBytes(ByteUtils.latin1Charset);
        }
        else {
            this.label = null;
        }
        this.random = secureRandom;
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8]);
        }
    }
    
    /**
     * Applies the same three size checks as the spec overload before any field changes, so a
     * rejected size leaves the earlier settings in place.
     */
    @Override
    public void initialize(final int n, final java.security.SecureRandom random) throws InvalidParameterException {
        
		if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], Integer.valueOf(n), random);
        }
        if (n < 512) {
            throw new InvalidParameterException(RSAKeyPairGenerator.strings[7]);
        }
        if (n > maxKeySize) {
            if (RSAKeyPairGenerator.debug != null) {
                RSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8], RSAKeyPairGenerator.strings[1] + maxKeySize);
            }
            throw new InvalidParameterException(RSAKeyPairGenerator.strings[2] + maxKeySize);
        }
        if (n % 8 != 0) {
            throw new InvalidParameterException(RSAKeyPairGenerator.strings[9]);
        }
        // Resetting the attributes and label keeps settings from an earlier spec from carrying
        // over into this key.
        this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        this.keySize = n;
        this.label = null;
        this.random = random;
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[8]);
        }
    }
    
    /**
     * Each call uses a new KeyPairUtils, so no token state is shared between calls. Only the
     * default random source and attributes are written back to the fields and reused later.
     */
    @Override
    public KeyPair generateKeyPair() {
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[5]);
        }
        final KeyPairUtils keyPairUtils = new KeyPairUtils();
		if (this.random == null) {
            this.random = new java.security.SecureRandom();
        }
        if (this.attributes == null) {
            this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        }
        keyPairUtils.initialize(this.keySize, this.random, this.attributes, this.label);
        // The token passes through three steps in this order: it is generated with a null Key
        // argument, then completed, then converted to the returned KeyPair.
        final KeyPair keyPair = keyPairUtils.toKeyPair(keyPairUtils.completeKeyToken(keyPairUtils.generateKeyToken((Key) null)));
        if (RSAKeyPairGenerator.debug != null) {
            RSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, RSAKeyPairGenerator.debugClass, RSAKeyPairGenerator.strings[5], keyPair);
        }
        return keyPair;
    }
}
