/*
 * Encrypts and decrypts secrets under a password with PBEWithMD5AndTripleDESCipher, either as raw
 * bytes carried in a SealedTokenForKeyProtectorS2 or as a Key serialized inside a SealedObject.
 * Each seal call draws a fresh 8-byte salt and pairs it with the fixed ITERATIONS count. The salt
 * travels with the result, so the matching unseal call can rebuild the same parameters from the
 * same password. sealBytes pairs with unsealBytes, and sealKey pairs with unsealKey; the result
 * types differ, so neither pair reads the other's output. A static initializer builds the message
 * table, provider and debug tracer that every method shares.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class represents the key protector used for protected keys. A
 * password-based encryption scheme is used to encrypt and decrypt protected
 * keys. This implementation uses the PBEWithMD5AndTripleDES algorithm.
 *
 * @see PBEWithMD5AndTripleDESCipher
 */
final class KeyProtector {

	private final static int SALT_LEN       =  20;
	private final static int DIGEST_LEN     =  20;

	/**
	 * Holds the very array the caller passed, not a copy, so later changes the caller makes to
	 * that array change what every later seal and unseal uses.
	 */
	private char[]     	       password;
	/**
	 * Cleared by finalize whenever it holds bytes.
	 */
	private byte[]             passwdBytes;

	/* 
	 * Constructor
	 *
	 * @password the password used for protecting & recovering keys
	 */
	KeyProtector(char[] password) {

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[11]);
		}

		// A null password is refused before anything is stored, so the field is non-null for every
		// seal and unseal call.
		if (password == null) {

			if (debug != null) {
			    debug.text(Debug.TYPE_PUBLIC, className
			    		, strings[11], strings[1]);
			}
		    throw new IllegalArgumentException(strings[1]);

		} else {

			this.password = password;
		}

		if (debug != null) {
		    debug.exit(Debug.TYPE_PUBLIC, className
		    		, strings[11]);
		}

	}

   /** 
    * Finalize method.
    */
	protected void finalize(){

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[5]);
		}

		if (passwdBytes != null) {

			// Zeroes the bytes before dropping the reference, so their old content does not remain
			// in the released array.
			Arrays.fill(passwdBytes, (byte) 0x00);
			passwdBytes = null;
		}

		if (debug != null) {
		    debug.exit(Debug.TYPE_PUBLIC, className
		    		, strings[5]);
		}

	}

	/* 
	 * Protects the given bytes. 
	 *
	 * @param rgbin the bytes to be protected
	 *
	 * @return the sealed token
	 *
	 * @exception Exception if <code>rgbin</code>
	 *                       can not be protected.
	 */
	SealedTokenForKeyProtectorS2 sealBytes(byte[] rgbin)
		throws Exception {

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[9]);
		}

		java.security.SecureRandom random;
		try {
			// Asks for the generator named in the table; if the platform lacks it, the default
			// SecureRandom is used instead, so a missing generator never stops sealing.
			random = java.security.SecureRandom.getInstance(strings[10]);
		} catch (NoSuchAlgorithmException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[9], e);
			}

			random = new java.security.SecureRandom();
		}
		// A new random salt per call means sealing the same bytes twice gives different
		// ciphertexts; the salt needs no separate storage because pbeSpec goes into the returned
		// token.
		byte[] salt = new byte[8];
		random.nextBytes(salt);

		// parameters are salt and iteration count
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATIONS);

		PBEKeySpec val = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(val, strings[7]);
		// Overwrites the array returned by getPassword with spaces once the PBEKey has been built
		// from the spec.
		Arrays.fill( val.getPassword(), (char) 0x20);
		PBEWithMD5AndTripleDESCipher pbeCipher = new
			PBEWithMD5AndTripleDESCipher(); 

		// Encrypt mode with this call's salt and the ITERATIONS count; no random source is handed
		// to the cipher.
		pbeCipher.engineInit(Cipher.ENCRYPT_MODE
				    , pbeKey
				    , pbeSpec
				    , null);

		byte[] encryptedKey = 
		    pbeCipher.engineDoFinal(rgbin, 0, rgbin.length);

		// The token keeps both the ciphertext and pbeSpec, which unsealBytes reads back through
		// getEncToken and buildParameterSpec.
		SealedTokenForKeyProtectorS2 sealedKey = 
		    new SealedTokenForKeyProtectorS2(encryptedKey
			    		  , pbeSpec);

		if (debug != null) {
		    debug.exit(Debug.TYPE_PUBLIC, className
		    		, strings[9], sealedKey);
		}

		return sealedKey;
	}

	/* 
	 * Recovers the bytes protected in a sealed token.
	 *
	 * @param key the sealed token to be unprotected.
	 *
	 * @return the recovered bytes
	 *
	 * @exception NoSuchAlgorithmException if the requisite algorithm
	 *                                     is not available
	 * @exception UnrecoverableKeyException if <code>key</code>
	 *                                      can not be recovered.
	 */
	byte[] unsealBytes(SealedTokenForKeyProtectorS2 key)
		throws NoSuchAlgorithmException, UnrecoverableKeyException {

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[0], key);
		}

		try {

			// The salt and iteration count come from the token rather than from this object, so
			// decryption repeats the parameters chosen at seal time; only the password has to
			// match.
			PBEParameterSpec boSpec = key.buildParameterSpec();
			PBEKeySpec val = new PBEKeySpec(password);
			PBEKey pbeKey = new PBEKey(val, strings[7]);
			Arrays.fill( val.getPassword(), (char) 0x20);
			PBEWithMD5AndTripleDESCipher pbeCipher = new 
				PBEWithMD5AndTripleDESCipher();
  
			pbeCipher.engineInit(Cipher.DECRYPT_MODE
					    , pbeKey
					    , boSpec
					    , null);

			byte[] returnItem = pbeCipher.engineDoFinal(key.getEncToken(), 0
				    		    , key.getEncToken().length);

			if (debug != null) {
			    debug.exit(Debug.TYPE_PUBLIC, className
			    		, strings[0]);
			}

			return returnItem;

		} catch (javax.crypto.NoSuchPaddingException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    // Every cipher failure caught here is rethrown as UnrecoverableKeyException carrying
		    // only the cause's message, so callers see one exception type;
		    // NoSuchAlgorithmException is not caught and passes through as declared.
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (javax.crypto.IllegalBlockSizeException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.InvalidParameterException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.InvalidAlgorithmParameterException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.InvalidKeyException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.spec.InvalidKeySpecException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (javax.crypto.BadPaddingException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[0], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		}

	}

	/* 
	 * Protects a key. 
	 *
	 * @param key the key to be protected
	 *
	 * @return the sealed key
	 *
	 * @exception Exception if <code>key</code>
	 *                       can not be protected.
	 */
	SealedObject sealKey(Key key)
		throws Exception {

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[4], key);
		}

		java.security.SecureRandom random;
		try {
			// Same generator choice and fallback as in sealBytes.
			random = java.security.SecureRandom.getInstance(strings[10]);
		} catch (NoSuchAlgorithmException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[4], e);
			}

			random = new java.security.SecureRandom();
		}
		// Fresh salt for this key; SealedObject records the initialized cipher's parameters, and
		// unsealKey reads them back from there.
		byte[] salt = new byte[8];
		random.nextBytes(salt);

		// parameters are salt and iteration count
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATIONS);

		// create PBE key from password
		PBEKeySpec val = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(val, strings[7]);
		Arrays.fill( val.getPassword(), (char) 0x20);
		PBEWithMD5AndTripleDESCipher pbeCipher = new 
			PBEWithMD5AndTripleDESCipher();

		// initialize cipher
		Cipher c;
		// SealedObject needs a javax.crypto.Cipher, so the cipher engine is wrapped in
		// ProviderCipher together with the shared provider and the same name that was given to
		// PBEKey.
		c = new ProviderCipher(pbeCipher,
					     provider,
					     strings[7]);

		c.init(Cipher.ENCRYPT_MODE
			, pbeKey
			, pbeSpec); 

		// Serializes the key and encrypts the serialized form with c, which must already be
		// initialized for encryption at this point.
		SealedObject sealedKey = new SealedObject(key,c); 

		if (debug != null) {
		    debug.exit(Debug.TYPE_PUBLIC, className
		    		, strings[4], sealedKey);
		}

		return sealedKey;
	}

	/* 
	 * Unprotects a key.
	 *
	 * @param key the key to be unprotected.
	 *
	 * @return the unsealed key
	 *
	 * @exception NoSuchAlgorithmException if the requisite algorithm
	 *                                     is not available
	 * @exception UnrecoverableKeyException if <code>key</code>
	 *                                      can not be recovered.
	 */
	Key unsealKey(SealedObject key)
		throws NoSuchAlgorithmException, UnrecoverableKeyException {

		if (debug != null) {
		    debug.entry(Debug.TYPE_PUBLIC, className
		    		, strings[2], key);
		}

		try {

			PBEKeySpec val = new PBEKeySpec(password);
			PBEKey pbeKey = new PBEKey(val, strings[7]);
			Arrays.fill( val.getPassword(), (char) 0x20);

			// A plain SealedObject is wrapped in SealedObjectForKeyProtector so its stored
			// parameters can be read; an object that already has that type is used as it is.
			SealedObjectForKeyProtector derSK; 
			// wrap the sealed object so that its parameters can be read
			if ( !(key instanceof SealedObjectForKeyProtector) )
			    derSK = new SealedObjectForKeyProtector(key);
			else
			    derSK = 
				((SealedObjectForKeyProtector)key);

			// recover the encoded algorithm parameters
			AlgorithmParameters algParams = derSK.getParameters(); 

			// Without the stored salt and iteration count the decrypting cipher cannot be set up,
			// so a sealed object with no parameters is rejected as unrecoverable.
			if (algParams == null) {

				if (debug != null) {
				    debug.text(Debug.TYPE_PUBLIC, className
				    		, strings[2], strings[3]);
				}
			    throw new 
				UnrecoverableKeyException(strings[3]);
			}

			// initialize cipher
			PBEWithMD5AndTripleDESCipher pbeCipher = new PBEWithMD5AndTripleDESCipher();

			Cipher cipher = new ProviderCipher(pbeCipher,
							      provider,
							      strings[7]);
							      
			// Initializing with the recovered parameters makes the cipher repeat the salt and
			// count that sealKey chose.
			cipher.init(Cipher.DECRYPT_MODE, pbeKey, algParams);

			// Decrypts and deserializes the stored object, then casts it to Key; I/O, class-lookup
			// and cipher errors are each mapped below to UnrecoverableKeyException with the
			// cause's message.
			Key returnItem = (Key) derSK.getObject(cipher);

			if (debug != null) {
			    debug.exit(Debug.TYPE_PUBLIC, className
			    		, strings[2], returnItem);
			}

			return returnItem;

		} catch (java.io.IOException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (ClassNotFoundException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.InvalidKeyException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.spec.InvalidKeySpecException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (javax.crypto.NoSuchPaddingException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (javax.crypto.IllegalBlockSizeException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (java.security.InvalidAlgorithmParameterException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		} catch (javax.crypto.BadPaddingException e) {

			if (debug != null) {
			    debug.exception(Debug.TYPE_PUBLIC, className
			    		, strings[2], e);
			}
		    throw new UnrecoverableKeyException(e.getMessage());

		}

	}

	/** Number of iterations used in the key computation. */
	private final static int ITERATIONS = 20;

	/** PROVIDER */
	private static Provider provider;

	/** debug tracing, null when disabled */
	private static Debug debug;

	/** class name for debugging */
	private static String className;

	/**
	 * Filled once by the static initializer. Each use reads a fixed index: entry 7 is the name
	 * given to PBEKey and ProviderCipher, and entry 12 is the name passed to Security.getProvider.
	 */
	private final static String[] strings;

	// decodes the string table, then sets up the provider and debugging
	static {
	    // Holds 13 entries, filled in order through count across both passes of the loop.
	    String[] t = new String[13];
	    int count = 0;
	    // Character k of a chunk is XORed with firstKey ^ randomKeys[k % 7], so the seven values
	    // repeat every seven characters; for example, position 8 uses randomKeys[1], the same as
	    // position 1.
	    int[] randomKeys = new int[] {  183, 108, 209, 74, 224, 249, 100 };
	    String message = "";
	    int messageLength = "".length();
	    // Length of the first chunk only; every later chunk length is read from the character that
	    // follows the previous chunk.
	    int numberOfBytes = 7;
	    int offset = -1;
	    int firstKey = 173;
	    boolean secondBlock = false;
	    while (true) {
		offset++;
		// On the first round offset goes from -1 to 0, so the chunk is characters 0 to 6. offset
		// then becomes 7, where the next length sits, and the next round starts the chunk at 8,
		// just past that length character.
		char[] msg = message.substring(offset,
		    offset + numberOfBytes).toCharArray();
		int k = 0;
		do {
		    msg[k] ^= firstKey ^ randomKeys[k % 7];
		    k++;
		} while (k < msg.length);
		// The decoded text is interned, so equal entries share one String instance.
		t[count++] = (new String(msg)).intern();
		offset += numberOfBytes;
		// While characters remain, the one at offset gives the next chunk length and the loop goes
		// on; once the message is used up, the current pass ends.
		if (offset < messageLength) {
		    numberOfBytes = (int) message.charAt(offset);
		    continue;
		}
		// The second pass ends the loop. The first pass instead switches to a new message with a
		// first chunk length of 12 and firstKey 206, and restarts at offset -1.
		if (secondBlock) {
		    break;
		}
		secondBlock = true;
		message = "";
		messageLength = "".length();
		numberOfBytes = 12;
		offset = -1;
		firstKey = 206;
	    }
	    strings=t;
	    // Provider, tracer and class name all come from the table, so they are set only after it
	    // is complete; getProvider yields null when no provider of that name is installed.
	    provider = Security.getProvider(strings[12]);
	    debug = Debug.getInstance(strings[8]);
	    className = strings[6];
	}

}
