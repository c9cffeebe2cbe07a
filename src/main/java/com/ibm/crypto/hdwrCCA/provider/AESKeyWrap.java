package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * CCA AES Wrapping and Unwrapping of AES or DES/TDES keys.
 */
public final class AESKeyWrap extends SymmetricKeyWrap {

	private static final int blockSize = 16;
	private static final int maxWrappedSize = 440 + 460;	// maximum output size when wrapping

	private static final int unwrapSize = 725;	// maximum output size when unwrapping

	private CipherState state = CipherState.UNINITIALIZED;
	private Key key = null;
	private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
        private String label = null;
        
	private static Debug debug;
	private static String debugName;
	private static final String[] strings;

	static {

        // Decode the string table from its two packed blocks.
        String [] decoded = new String[36];
        int count = unpack("", 46, 239, decoded, 0);
        unpack("", 6, 79, decoded, count);
        strings = decoded;

        String [] strings_ = strings;

        debug = Debug.getInstance(strings_[20]);

        debugName = strings_[30];


	}

	/**
	 * Splits a packed block into length-prefixed pieces and decodes each one
	 * into the given array.
	 * 
	 * @return the next free index in the array
	 */
	private static int unpack(String data, int firstLength, int key, String[] into, int count) {
		int end = data.length();
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			into[count++] = decode(data.substring(pos, pos + length), key);
			pos += length;
			if (pos >= end) {
				return count;
			}
			length = data.charAt(pos);
		}
	}

	private static String decode(String piece, int key) {
		char[] chars = piece.toCharArray();
		int n = 0;
		do {
			int mask;
			switch (n % 7) {
				case 0:
					mask = 50;
					break;
				case 1:
					mask = 237;
					break;
				case 2:
					mask = 208;
					break;
				case 3:
					mask = 1;
					break;
				case 4:
					mask = 55;
					break;
				case 5:
					mask = 58;
					break;
				default:
					mask = 216;
					break;
			}
			chars[n] = (char) (chars[n] ^ (key ^ mask));
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Constructor.
	 * 
	 * @throws SecurityException if this class fails the provider's check
	 */

	public AESKeyWrap() {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[33]);
		IBMJCECCA.checkProvider();
		if (!IBMJCECCA.isTrustedClass(getClass())) {
		    	 String [] strings_ = strings;

			SecurityException ex = 
				new SecurityException(strings_[0]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName,
						strings_[33], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[33]);
			}
			throw ex;

		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[33]);
	}

	/**
	 * Gets the block size of the underlying cipher used for wrapping.
	 * @return 16 bytes
	 */
	@Override
	protected int engineGetBlockSize() {
		if (debug != null) {

			debug.entry(Debug.TYPE_FINE, debugName, strings[22]);
			debug.exit(Debug.TYPE_FINE, debugName, strings[22],
					blockSize);
		}
		return blockSize;
	}

	
	
		
	/**
	 * Gets the maximum possible output length.
	 * @param inputLen the input length (not used).
	 * @return 900 bytes for wrap, 725 bytes for unwrap.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[6],
					Integer.valueOf(inputLen));
		int outputSize = maxWrappedSize;
		if (state == CipherState.UNWRAP) {
			outputSize = unwrapSize;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[6],
					outputSize);
		return outputSize;
	}

	
	
	/**
	 * Gets max allowed key size (in bits) associated with this algorithm as set by local policy.
	 * @return max key size from the current security policy, in bits, or 128 if it cannot be determined.
	 * @param key The key under consideration. The parameter is ignored.
	 */
	@Override
	protected int engineGetKeySize(Key key)  {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[26], key);

		int keySize = 128;	// default
		try {
			keySize = Cipher.getMaxAllowedKeyLength(strings[14]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName,
                                                strings[26], e);
			}
		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[26],
					keySize);
		return keySize;
	}
        
        
	/**
	 * Initializes this cipher with the given key and a source of
	 * randomness.   The underlying implementation does NOT use
	 * randomness, but the method parameters must be supplied anyway.
	 * @param opmode the operation mode for which the cipher is initialized.
         * WRAP_MODE selects wrapping, any other mode unwrapping.
	 * @param key an AES CCA key. Other key types are not
         * supported in this implementation.
	 * @param random unused.
	 * @throws InvalidKeyException
	 * .    If key is not an AES key
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
 throws InvalidKeyException {
		if (debug != null) {
			Object[] parms = new Object[3];
			parms[0] = opmode;
			parms[1] = key;

			parms[2] = random;
			debug.entry(Debug.TYPE_FINE, debugName, strings[28],
					parms);
		}

		try {
			/*
			 * Try initialization using null parameter spec which should
			 * succeed.
			 */
			checkInit(opmode, key, null, random);
		} catch (InvalidAlgorithmParameterException exception) {
		}

		if (!(key instanceof AESKey)) {
		    	String [] strings_ = strings;
			InvalidKeyException ex = new InvalidKeyException(strings_[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[28], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[28]);
			}
			throw ex;
		}

		state = (opmode == Cipher.WRAP_MODE)
		    ? CipherState.WRAP
		    : CipherState.UNWRAP;
		this.key = key;
		this.keyType = DEFAULT_KEY_TYPE;
		this.label = null;

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
		}
	}

	
	/**
	 * Initializes this cipher with a key and a set of algorithm parameters
	 * and a source of randomness.   The underlying implementation does NOT
	 * use randomness.
	 * @param opmode the operation mode for which the cipher is initialized.
	 * @param key an AES CCA key. Other key types are not
	 * supported in this implementation.
	 * @param params algorithm parameters specifying information such as a
	 * key type and a label.
	 * @param random unused.
	 * @throws InvalidKeyException
	 * .    If checkInit fails or key is not an AES key.
	 * @throws InvalidAlgorithmParameterException
	 * .    If checkInit rejects params.
	 * 
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			Object[] parms = new Object[4];
			parms[0] = opmode;
			parms[1] = key;
			parms[2] = params;
			parms[3] = random;
			debug.entry(Debug.TYPE_FINE, debugName, strings[28],
					parms);
		}

		checkInit(opmode, key, params, random);

		if (!(key instanceof AESKey)) {
		    String [] strings_ = strings;
			InvalidKeyException ex = new InvalidKeyException(strings_[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[28], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[28]);
			}
			throw ex;
		}

		state = (opmode == Cipher.WRAP_MODE)
		    ? CipherState.WRAP
		    : CipherState.UNWRAP;
                    this.key = key;
                    this.keyType = DEFAULT_KEY_TYPE;
                    this.label = null;

                    CCAAlgorithmParameterSpec ccaSpec = (CCAAlgorithmParameterSpec)params;
                    if (ccaSpec != null) {
                        this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaSpec.getHwType(), this.keyType);
                        this.label = ccaSpec.getLabel();
                    }
		

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
		}
	}

	/**
	 * Initializes this cipher with a key and a set of algorithm parameters
	 * and a source of randomness.  The underlying implementation does NOT
	 * use randomness.
	 * @param opmode the operation mode for which the cipher is initialized.
	 * @param key an AES CCA key. Other key types are not
	 * supported in this implementation.
	 * @param params algorithm parameters specifying information such as a
	 * key type and a label.
	 * @param random unused.
	 * @throws InvalidKeyException
	 * .    If checkInit fails or key is not an AES key.
	 * @throws InvalidAlgorithmParameterException
	 * .    If params cannot supply a CCAAlgorithmParameterSpec or checkInit rejects it.
	 * 
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			Object[] parms = new Object[4];
			parms[0] = opmode;
			parms[1] = key;
			parms[2] = params;
			parms[3] = random;
			debug.entry(Debug.TYPE_FINE, debugName, strings[28],
					parms);
		}

		CCAAlgorithmParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
			     String [] strings_ = strings;
				InvalidAlgorithmParameterException ex =  new InvalidAlgorithmParameterException(strings_[9], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[28], ex);
					debug.exit(Debug.TYPE_FINE, debugName, strings_[28]);
				}
				throw ex;
			}
		}

		checkInit(opmode, key, spec, random);

		if (!(key instanceof AESKey)) {
		   String [] strings_ = strings;
			InvalidKeyException ex = new InvalidKeyException(strings_[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[28], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[28]);
			}
			throw ex;
		}

		state = (opmode == Cipher.WRAP_MODE)
		    ? CipherState.WRAP
		    : CipherState.UNWRAP;
                    this.key = key;
                    this.keyType = DEFAULT_KEY_TYPE;
                    this.label = null;   
                    if (spec != null) {
                        this.keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), this.keyType);
                        this.label = spec.getLabel();
                    }

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
		}
	}

	
	
	/**
	 * Wrap a DES or AES key.
	 * @param key the DES or AES key to wrap.  Note that any other
         *  types of keys will not be accepted
         * for wrapping by this implementation and an Invalid key error will be thrown.
	 * @return the wrapped key.
	 * @throws InvalidKeyException
	 * .    If key is not an AES or DES key, or has an unsupported format.
         * @throws IllegalStateException
         *    If this cipher is not in WRAP mode.
          * @throws NullPointerException
         *    If the Key to be wrapped was null.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[32], key);

		if (key == null) {
		    String [] strings_ = strings;

			NullPointerException ex = new NullPointerException(strings_[24]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[32], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[32]);
			}
			throw ex;
		}

		String keyFormat = key.getFormat();
		if (keyFormat.equals(strings[21])) {
		    String [] strings_ = strings;
			InvalidKeyException ex = new InvalidKeyException(strings_[19]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[32], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[32]);
			}
			throw ex;
		}

		if (state != CipherState.WRAP) {
		    String [] strings_ = strings;
			IllegalStateException ex = new IllegalStateException(strings_[18]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[32], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[32]);
			}
			throw ex;
		}
                    byte[] wrappedKey;
                    if (key instanceof AESKey) {
                        wrappedKey = encryptKeyMaterial((SecretKey) key);

                    } else if (key instanceof DESKey || key instanceof DESedeKey) {
                        wrappedKey = encryptKeyMaterialHcr((SecretKey) key);
                    } else {
                         String [] strings_ = strings;

                        InvalidKeyException ex = new InvalidKeyException(strings_[31]);
			 if (debug != null) {
				    debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[32], ex);
				    debug.exit(Debug.TYPE_FINE, debugName, strings_[32]);
			  }
			 throw ex;
                    }
                    if (debug != null)
			    debug.exit(Debug.TYPE_FINE, debugName, strings[32], wrappedKey);
                    return wrappedKey;
                    

	}

	/**
	 * Wraps AES key material under this cipher's key.
	 * 
	 * @param key the key to wrap (AES key)
	 * @return the wrapped key blob
	 */
	private final byte[] encryptKeyMaterial(SecretKey key) {
		if (debug != null) {
			debug.entry(8192L, debugName, strings[35], key);
		}

		byte[] clearKey = null;

		//  Keys in this format need their clear key material extracted first.

		if (key.getFormat().equals(strings[8])) {
			try {
				clearKey = SymmetricKeyUtils.getClearKeyMaterial(key);
			} catch (InvalidKeyException e) {
				if (debug != null) {
					debug.exception(8192L, debugName, strings[35], e);
				}
			}
		}
		else {
			clearKey = key.getEncoded();
		}

		// Convert the key material if required
		if (SymmetricKeyUtils.requiresEncoding(clearKey)) {

			byte[] keya = SymmetricKeyUtils.encodeKeyMaterial(clearKey);
			java.util.Arrays.fill(clearKey, (byte) 0x00);
			clearKey = keya;
		}

		int cipherMode = 2;
		String unwrappedKeyType = strings[25];
		byte[] wrapKey = this.key.getEncoded();

		// On ASCII platforms, convert the wrapping key when it has the special format.
		if ((ByteUtils.isAsciiPlatform()) && this.key.getFormat().equals(strings[8]))
			wrapKey = ByteUtils.ebcdicToLatin1(wrapKey);
		byte[] wrappedKeyBlob = SymmetricKeyUtils.wrapKeyMaterial(cipherMode, unwrappedKeyType, clearKey, wrapKey);

		if (debug != null) {
			debug.exit(8192L, debugName, strings[35], wrappedKeyBlob);
		}
		return wrappedKeyBlob;
	}
        
        
        
        
        
        
/**
	 * Wraps DES or TDES key material under this cipher's key.
	 * 
	 * @param key the key to wrap (DES or TDES)
	 * @return the wrapped key blob
	 * @throws InvalidKeyException when the required hardware level is not present
	 */
private final byte[] encryptKeyMaterialHcr(SecretKey key) throws InvalidKeyException {
                if (debug != null) {
			debug.entry(8192L, debugName, strings[27], key);
		}

                if (!HardwareFeatures.getIsHCR77A1OrLaterPresent()) {
                    String [] strings_ = strings;

                    InvalidKeyException ex = new InvalidKeyException(strings_[5]);
                    if (debug != null) {
			debug.exception(8192L, debugName, strings_[27], ex);
                        debug.exit(8192L, debugName, strings_[27]);
		    }
		    throw ex;
                }
		

	        int cipherMode = 2;
		String unwrappedKeyType = strings[23];
                byte[] clearKey = key.getEncoded();
		byte[] wrapKey = this.key.getEncoded();

		// On ASCII platforms, convert the clear key and the wrapping key when they have the special format.
		if (ByteUtils.isAsciiPlatform()) {
			if (key.getFormat().equals(strings[8])) {			
				clearKey = ByteUtils.ebcdicToLatin1(clearKey);
		        }
			if (this.key.getFormat().equals(strings[8]))
				wrapKey = ByteUtils.ebcdicToLatin1(wrapKey);
		}
	

		byte[] wrappedKeyBlob = SymmetricKeyUtils.wrapKeyMaterial(cipherMode, unwrappedKeyType, clearKey, wrapKey);


		if (debug != null) {
			debug.exit(8192L, debugName, strings[27], wrappedKeyBlob);
		}
		return wrappedKeyBlob;
	}
        
        

	/**
	 * Unwrap a key as an AES, DES or TDES key.
	 * @param params the wrapped key
	 * @param keyType the algorithm of the key to return
	 * @param type must be SECRET_KEY
	 * @return a secret key.
	 * @throws InvalidKeyException
	 * .    If type is not SECRET_KEY, or keyType is not supported.
	 * @throws NullPointerException
	 * .    If params is null.
	 * @throws IllegalStateException
	 * .    If this cipher is not in UNWRAP mode.
	 */
	@Override
	protected Key engineUnwrap(byte[] params, String keyType, int type) throws InvalidKeyException {
		if (debug != null) {

			Object[] parms = new Object[3];
			parms[0] = params;
			parms[1] = keyType;
			parms[2] = type;
			debug.entry(Debug.TYPE_FINE, debugName, strings[2],
					parms);
		}

		if (params == null) {
		    	String [] strings_ = strings;
			NullPointerException ex = new NullPointerException(strings_[4]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[2], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[2]);
			}
			throw ex;
		}

		if (type != Cipher.SECRET_KEY) {
		    String [] strings_ = strings;
			InvalidKeyException ex = new InvalidKeyException(strings_[11]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[2], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[2]);
			}
			throw ex;
		}

		if (state != CipherState.UNWRAP) {
		    String [] strings_ = strings;
			IllegalStateException ex = new IllegalStateException(strings_[1]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[2], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[2]);
			}
			throw ex;
		}

		SecretKey secretKey = null;
		if (strings[14].equalsIgnoreCase(keyType)) {
			byte[] rawKey = decryptKeyMaterial(params);
			try {
				secretKey = new AESKey(strings[10], rawKey);
				
				//  If key is from CKDS, then set the label.
				if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                                    secretKey = AESKey.fromLabel(SymmetricKeyUtils.applyLabel(secretKey, this.label));
				}
			}
			finally {
				java.util.Arrays.fill(rawKey, (byte) 0);
			}
		}
		
		else if (strings[15].equalsIgnoreCase(keyType)) {
			
			 byte[] rawKey = decryptKeyMaterialHcr(params);
			try {
				secretKey = new DESKey(strings[10], rawKey);
				
				//  If key is from CKDS, then set the label.
				if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                                    secretKey = DESKey.fromLabel(SymmetricKeyUtils.applyLabel(secretKey, this.label));
				}
			}
			finally {
				java.util.Arrays.fill(rawKey, (byte) 0);
			}
		} 
		else if (strings[34].equalsIgnoreCase(keyType) || 
                        strings[7].equalsIgnoreCase(keyType) || 
                        strings[12].equalsIgnoreCase(keyType)){
			
			byte[] rawKey = decryptKeyMaterialHcr(params);
			try {
				secretKey = new DESedeKey(strings[10], rawKey);
				
				//  If key is from CKDS, then set the label.
				if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                                    secretKey = DESedeKey.fromLabel(SymmetricKeyUtils.applyLabel(secretKey, this.label));
				}
			}
			finally {
				java.util.Arrays.fill(rawKey, (byte) 0);
			}
			
		}else {
		    	String [] strings_ = strings;

			InvalidKeyException ex = new InvalidKeyException(strings_[16]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings_[2], ex);
				debug.exit(Debug.TYPE_FINE, debugName, strings_[2]);
			}
			throw ex;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[2], secretKey);
		}
		return secretKey;
	}

	/**
	 * Decrypt a wrapped AES secret key
	 * @param params the wrapped key
	 * @return the decrypted key
	 */
	private byte[] decryptKeyMaterial(byte[] params) {
		if (debug != null) {
			debug.entry(8192L, debugName, strings[3], params);
		}

		int cipherMode = Cipher.DECRYPT_MODE;
		String wrappedKeyType = strings[25];
		byte[] wrappedKeyBlob = params;
		byte[] wrapKey = this.key.getEncoded();

		// On ASCII platforms, convert the wrapping key when it has the special format.
		if (ByteUtils.isAsciiPlatform()) {
			if (this.key.getFormat().equals(strings[8]))
				wrapKey = ByteUtils.ebcdicToLatin1(wrapKey);
		}

		byte[] clearKey = SymmetricKeyUtils.unwrapKeyMaterial(cipherMode, wrappedKeyType, wrappedKeyBlob, wrapKey);

		// Convert the key material back if required
		if (SymmetricKeyUtils.requiresDecoding(clearKey)) {

			byte[] keya = SymmetricKeyUtils.decodeKeyMaterial(clearKey);
			java.util.Arrays.fill(clearKey, (byte) 0x00);
			clearKey = keya;
		}

		if (debug != null) {
			debug.exit(8192L, debugName, strings[3], clearKey);
		}

		return clearKey;
	}
        
        /**
         * Decrypt a wrapped DES or TDES secret key
         * @param params the wrapped key
         * @return the decrypted key
         * @throws InvalidKeyException when the required hardware level is not present
         */
        private byte[] decryptKeyMaterialHcr(byte[] params) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(8192L, debugName, strings[17], params);
		}

                if (!HardwareFeatures.getIsHCR77A1OrLaterPresent()) {
                    String [] strings_ = strings;
                    InvalidKeyException ex = new InvalidKeyException(strings_[29]);
                    if (debug != null) {
			debug.exception(8192L, debugName, strings_[17], ex);
			debug.exit(8192L, debugName, strings_[17]);
		    }
		    throw ex;
                }

		int cipherMode = Cipher.DECRYPT_MODE;
		String wrappedKeyType = strings[23];
		byte[] wrappedKeyBlob = params;
		byte[] wrapKey = this.key.getEncoded();

		// On ASCII platforms, convert the wrapping key when it has the special format.
		if (ByteUtils.isAsciiPlatform()) {
			if (this.key.getFormat().equals(strings[8]))
				wrapKey = ByteUtils.ebcdicToLatin1(wrapKey);
                                
		}

		byte[] clearKey = SymmetricKeyUtils.unwrapKeyMaterial(cipherMode, wrappedKeyType, wrappedKeyBlob, wrapKey);




		if (debug != null) {
			debug.exit(8192L, debugName, strings[17], clearKey);
		}

		return clearKey;
	}
}
