package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

class HardwareRsaSignature extends SignatureSpi {

	private static Debug debug;

	private static final String debugTag;

	// Decoded string table.
	private static final String[] strings;

	static {
		String[] decoded = new String[28];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\f';
		int position = -1;
		int key = 156;
		boolean secondBlock = false;
		// Each entry is prefixed by its length; the characters are XOR-masked.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 156;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 157;
					break;
				case 3:
					mask = 96;
					break;
				case 4:
					mask = 188;
					break;
				case 5:
					mask = 158;
					break;
				default:
					mask = 230;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\n';
			position = -1;
			key = 54;
			secondBlock = true;
		}
		strings = decoded;
		debug = Debug.getInstance(strings[21]);
		debugTag = strings[3];
	}

	// Digest algorithm in use.
	private MessageDigest digest;

	// CCA Key tokens.
	private byte[] privateToken;
	private byte[] externalKeyToken;

	// Internal key token for imported key 
	private byte[] importedToken;

	// CCA Key token for verification.
	private byte[] publicToken;

	// CCA Provider name the service is using
	private String cryptoProviderName = null;

	// Signature algorithm requested by caller
	private String signatureName = null;

	// Digest algorithm requested by caller
	private String digestAlgorithm = null;

	// Constructor to initialize basic Signature engine variables
	HardwareRsaSignature(String signatureName, String cryptoProviderName, String digestAlgorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException {

		if (debug != null) {
			Object parms[] = { signatureName, cryptoProviderName, digestAlgorithm };
			debug.entry(Debug.TYPE_FINE, debugTag, strings[8], parms);
		} // end tracing

		// Save the input params
		this.cryptoProviderName = cryptoProviderName;
		this.signatureName = signatureName;
		this.digestAlgorithm = digestAlgorithm;

		// Take the digest from the first of the known providers that is installed.
		if (Security.getProvider(strings[27]) != null) {
			digest = MessageDigest.getInstance(digestAlgorithm, strings[27]);
		} else if (Security.getProvider(strings[24]) != null) {
			digest = MessageDigest.getInstance(digestAlgorithm, strings[24]);
		} else {
			digest = MessageDigest.getInstance(digestAlgorithm, strings[2]);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, strings[8]);
		} // end tracing
	}

	/*
	 * Not supported by HardwareRsaSignature engine.
	 * 
	 * @see java.security.SignatureSpi#engineSetParameter(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	protected void engineSetParameter(String s, Object o) throws UnsupportedOperationException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, strings[11], s, o);
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[11], strings[14]);
		} // end tracing
		throw new UnsupportedOperationException();
	}

	/*
	 * Not supported by HardwareRsaSignature engine.
	 * 
	 * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
	 */
	@Override
	protected Object engineGetParameter(String s) throws UnsupportedOperationException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, strings[16], s);
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[16], strings[17]);
		} // end tracing
		throw new UnsupportedOperationException();
	}

	/*
	 * Initializes the engine object for signing. The engine is initialized with
	 * the input RSA private key.
	 * 
	 * @param privateKey the input private key.
	 * 
	 * @throws InvalidKeyException if the key is invalid
	 * 
	 * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[12], privateKey);

		if (privateKey instanceof RSAPrivateHWKey) {
			privateToken = ((RSAPrivateHWKey) privateKey).getToken();
			externalKeyToken = ((RSAPrivateHWKey) privateKey).getExternalKeyToken();

			// Reset the imported token; sign creates it again from the
			// external token when needed.
			importedToken = null;

			// clear the digest object to get rid of the last signature
			digest.reset();
		} else if (privateKey instanceof PKCS11RSAPrivateKey
				&& Boolean.TRUE.equals(((PKCS11RSAPrivateKey) privateKey).getSensitive())) {
			// if the key is sensitive, we must make sure it is consumable
			if (!KeyAttributes.getBooleanAttribute((PKCS11RSAPrivateKey) privateKey)) {
				InvalidKeyException e = new InvalidKeyException(strings[10]);

				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12], e);
					debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
				}
				throw e;
			}
			String label = KeyAttributes.getKeyLabel((PKCS11RSAPrivateKey) privateKey);
			if (label == null) {
				InvalidKeyException e = new InvalidKeyException(strings[20]);

				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12], e);
					debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
				}
				throw e;
			}
			privateToken = label.getBytes(StandardCharsets.ISO_8859_1);
			importedToken = null;
			// clear the digest object to get rid of the last signature
			digest.reset();
		} else if (privateKey instanceof RSAPrivateKey) {

			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag, strings[12], strings[7]);
			} // end tracing
			try {
				// Construct an RSAPrivateHWKey key from this
				// java.security.interfaces.RSAPrivateKey key.
				RSAPrivateHWKey hwKey = new RSAPrivateHWKey(privateKey.getEncoded());
				privateToken = hwKey.getToken();
				externalKeyToken = null;
				importedToken = null;
				// clear the digest object to get rid of the last signature
				digest.reset();
			} catch (Exception e) {
				InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);

				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12], e);
					debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12], ike);
					debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
				}
				throw ike;
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(strings[5]);
			sb.append(privateKey);
			InvalidKeyException ike = new InvalidKeyException(sb.toString());

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12], ike);
				debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
			}
			throw ike;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
	}

	/*
	 * Initializes the engine object for verification. The engine is
	 * initialized with the input RSA public key.
	 * 
	 * @param publicKey the input public key.
	 * 
	 * @throws InvalidKeyException if the key is invalid
	 * 
	 * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[15], publicKey);
		if (publicKey instanceof RSAPublicKey) {
			publicToken = ((RSAPublicKey) publicKey).getToken();
			// clear the digest object to get rid of the last signature
			digest.reset();
		} else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
			// Construct an RSAPublicKey key from this
			// java.security.interfaces.RSAPublicKey key.
			RSAPublicKey hwKey = new RSAPublicKey(publicKey.getEncoded());
			publicToken = hwKey.getToken();
			// clear the digest object to get rid of the last signature
			digest.reset();
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag, strings[15], strings[9] + publicKey + strings[1]);
			} // end tracing
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
			} // end tracing
			throw new InvalidKeyException(strings[18] + publicKey);

		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
		} // end tracing
	}

	/*
	 * Update the signature or verification with the input byte.
	 * 
	 * @param b the input byte.
	 * 
	 * @see java.security.SignatureSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, strings[4], new Byte(b));
		} // end tracing

		digest.update(b);

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, strings[4]);
		} // end tracing
	}

	/*
	 * Update the signature or verification with the input bytes. The bytes in
	 * the range (inOff) to (inOff + inLen) will be used for update.
	 * 
	 * @param in the input bytes.
	 * 
	 * @param inOff the offset into the byte array.
	 * 
	 * @param inLen the length of the data.
	 * 
	 * @see java.security.SignatureSpi#engineUpdate(byte[],int,int)
	 */
	@Override
	protected void engineUpdate(byte[] in, int inOff, int inLen) throws SignatureException {
		if (debug != null) {
			Object params[] = { in, new Integer(inOff), new Integer(inLen) };
			debug.entry(Debug.TYPE_FINE, debugTag, strings[4], params);
		} // end tracing

		digest.update(in, inOff, inLen);

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, strings[4]);
		} // end tracing
	}

	/*
	 * Given correct initialization and update have been performed, returns the
	 * signature on all the data updated.
	 * 
	 * @return the signature bytes of the signing operation's result.
	 * 
	 * @see java.security.SignatureSpi#engineSign()
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[26]);

		byte[] internalMessage = null;
		byte[] tempSignature = null;

		internalMessage = digest.digest(); // hash of the data

		if (debug != null) {
			System.err.print(strings[13]);
			for (int i = 0; i < internalMessage.length; i++)
				System.err.print(internalMessage[i] + " ");
		} // end tracing

		Crypto crypto = new Crypto();

		// Sign using CCA with RSA algorithm. If it fails with a
		// JCECCARuntimeException of return code 8, reason code 48 and an
		// external token is available, the key is imported from the external
		// token and the signing is tried again.
		try {
			if (importedToken != null) {
				// use the imported token (created from the external token).
				tempSignature = crypto.sign(importedToken, internalMessage, 0, internalMessage.length,
						Crypto.Algorithm.RSA, true, cryptoProviderName);
			} else {
				// use the private token.
				tempSignature = crypto.sign(privateToken, internalMessage, 0, internalMessage.length,
						Crypto.Algorithm.RSA, true, cryptoProviderName);
			}
		} catch (JCECCARuntimeException e) {
			if (e.getReturnCode() == 8 && e.getReasonCode() == 48) {
				if (externalKeyToken != null && privateToken.length > 64) {
					// re-create the key token from the external token, only
					// when the private token is longer than 64 bytes.

					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[26], e);
						// Regenerate key and try again.
						debug.text(Debug.TYPE_FINE, debugTag, strings[26], strings[23]);
						debug.text(Debug.TYPE_FINE, debugTag, strings[26], strings[22]);
					}
					KeyPairUtils kpu = new KeyPairUtils();
					importedToken = kpu.importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);

					// Try to sign again
					tempSignature = crypto.sign(importedToken, internalMessage, 0, internalMessage.length,
							Crypto.Algorithm.RSA, true, cryptoProviderName);
				} else {
					throw e; // just re-throw the original
				}
			} else
				throw e; // something different, preserve it's original
		}

		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, strings[26], tempSignature);
		} // end tracing

		return tempSignature; // return signature

	}

	/*
	 * Verifies the passed-in signature.
	 * 
	 * @return true if the signature passed-in is verified, false otherwise.
	 * 
	 * @see java.security.SignatureSpi#engineVerify(byte[])
	 */
	@Override
	protected boolean engineVerify(byte[] sig) throws SignatureException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[19], sig);

		boolean result = false;

		byte[] internalMessage = null;

		internalMessage = digest.digest(); // hash of the data

		if (debug != null) {
			String stmp = new String(strings[6]);
			for (int i = 0; i < internalMessage.length; i++)
				stmp = stmp + internalMessage[i] + " ";
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[19], stmp);
		} // end tracing

		Crypto crypto = new Crypto();
		result = crypto.verify(publicToken, internalMessage, 0, internalMessage.length, sig, 0, sig.length,
				Crypto.Algorithm.RSA, true, cryptoProviderName);

		if (debug != null) {
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[19], strings[0] + publicToken.toString());
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[19], strings[25] + publicToken.length);
			debug.exit(Debug.TYPE_FINE, debugTag, strings[19], result);
		} // end tracing

		return result;
	}

}
