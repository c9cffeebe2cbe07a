/*
 * Represents an elliptic-curve private key held by cryptographic hardware as tokens rather than as
 * a scalar: an internal token or label, an optional external token, the curve parameters, and key
 * type and usage attributes. Each constructor fills those fields. It then rebuilds the inherited
 * PKCS#8 key field as a DER SEQUENCE holding one OCTET STRING with the internal token. The
 * token-based constructors also set algid from the curve parameters. Most accessors refuse to work
 * once destroy has run, and token getters hand out copies. The key type picks the behaviour: 2
 * routes encoding and conversion to the external token, and 0 marks the internal value as a label.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

final public class ECPrivateHWKey extends PrivateKeyInfo
implements ECPrivateKey, ECKey, Serializable {

	/**
	 * Fixes the serialization stream identity of this class, so serialized forms stay readable
	 * while the field is unchanged.
	 */
	static final long serialVersionUID = 3503623093811037403L;

	// Have we been destroy()'ed?
	private boolean hasBeenDestroyed = false;

	// EC key tokens
	private byte[] externalKeyToken = null;		// TKDS
	/**
	 * For key type 0 this holds label bytes that getLabelString reads back; otherwise it holds an
	 * internal token. In both cases it is the content placed in the encoded key field and shown by
	 * toString.
	 */
	private byte[] internalKeyTokenOrLabel = null;	// PKDS or CKDS
	/**
	 * Curve parameters, set by the token-based constructors or by parseKeyBits from algid.
	 */
	private ECParameterSpec parameterSpec = null;

	/**
	 * Holds only key type and usage. getType, getUsage, getEncoded, getFormat and
	 * getSoftwareECPrivateKey dereference it, so every constructor must set it.
	 */
	private ECHWKeyAttributes keyAttributes = null;

	/**
	 * Null when tracing is off; each trace call below is guarded by a null test on it.
	 */
	private static Debug debug;

	/**
	 * Class name passed to every trace call, taken from the decoded table.
	 */
	private static String className;

	/**
	 * Message and method-name table, filled once by the static block and read by fixed index
	 * everywhere else.
	 */
	private final static String[] strings;

	// Decodes the message and name strings from two encoded blocks of length-prefixed chunks
	static {
		// The highest index used in this class is 41, so the two blocks together must yield at
		// most 42 chunks or the store below overflows the array.
		String[] decoded = new String[42];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		// Length of the first chunk of the first block; each later chunk length is the character
		// just before that chunk.
		char chunkLength = '\u0086';
		int key = 233;
		// Starting at -1 lets the pre-increment at the loop top land on the first character; later
		// the increment skips the length character that pos points at.
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				// The mask cycles with period 7 over the position inside a chunk and restarts at 0
				// for each new chunk.
				switch (j % 7) {
					case 0:
						mask = 6;
						break;
					case 1:
						mask = 45;
						break;
					case 2:
						mask = 137;
						break;
					case 3:
						mask = 244;
						break;
					case 4:
						mask = 23;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 30;
						break;
				}
				// Each character is XORed with the block key combined with the position mask; the
				// same XOR applied twice gives back the input.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			// Interning lets equal entries share one String instance.
			decoded[count++] = new String(chars).intern();
			// Moves past the chunk; if characters remain, the one now at pos gives the length of
			// the next chunk.
			if ((pos += chunkLength) < sourceLength) {
				chunkLength = source.charAt(pos);
				continue;
			}
			// Ends after the second block is used up; otherwise it switches to that block with its
			// own first length and key and resets the position.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			source = "";
			sourceLength = source.length();
			chunkLength = '<';
			key = 91;
			pos = -1;
		}
		strings = decoded;
		// The trace instance and class name are set only after the table is complete, since both
		// are read from it.
		debug = Debug.getInstance(strings[31]);
		className = strings[32];
	}

	/**
	 * ECPrivateHW Key from DER-encoded PrivateKeyInfo data
	 * @throws InvalidKeyException
	 */
	ECPrivateHWKey(byte[] privKeyInfo)
			throws InvalidKeyException {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[5], privKeyInfo);

		// A null array is rejected before decode runs, so no inherited or local state is touched.
		if (null == privKeyInfo) {
			InvalidKeyException ike = new InvalidKeyException(strings[40]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
						ike);
			}
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			throw ike;

		}

		// Decode byte array into our member variable (byte[])key
		// which is the ASN.1 encoding of octet string that contains a PKDS key token.
		try {
			// decode is inherited and parses privKeyInfo; the inherited key field read just below
			// is what it leaves behind.
			decode(privKeyInfo);

			// Retrieve contents of key field
			DerInputStream in = new DerInputStream(key);
			DerValue derVal = in.getDerValue();

			// A non-SEQUENCE key field becomes an IOException, which the catch below wraps into
			// InvalidKeyException with the same cause chain as a parse error.
			if (derVal.getTag() != DerValue.tag_Sequence) {
				IOException ioe = new IOException(strings[33]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
							ioe);
				}
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, className,
							strings[5]);
				throw ioe;
			}
			DerInputStream data = derVal.getData();

			BigInteger version = data.getInteger();
			// Only version 1 of the inner structure is accepted.
			if (version.intValue() != 1) {
				IOException ioe = new IOException(strings[18]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
							ioe);
				}
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, className,
							strings[5]);
				throw ioe;
			}

			//Retrieve PKDS key token and create an HW key object from that...
			byte[] octets = data.getOctetString();
			// Sign 1 makes the octets an unsigned big-endian number, so a leading high bit cannot
			// make it negative. For example, the single byte 0x80 gives 128, not -128.
			BigInteger s = new BigInteger(1, octets); //positive.

			// invoke KeyFactory to get PrivateKey object...
			ECKeyFactory fact = new ECKeyFactory();
			// The factory turns the scalar and parameterSpec into a hardware key. The cast expects
			// this class; another type would throw ClassCastException, which neither catch block
			// handles.
			PrivateKey temp = fact.engineGeneratePrivate(new ECPrivateKeySpec(s, parameterSpec));
			ECPrivateHWKey tempKey = (ECPrivateHWKey)temp;

			// ...so we can reuse its member variables.
			externalKeyToken = tempKey.getExternalKeyToken();
			internalKeyTokenOrLabel = tempKey.getToken();
			// Type and usage come from the factory-made key, not from privKeyInfo.
			keyAttributes = new ECHWKeyAttributes(tempKey.getType(), tempKey.getUsage());

			// Re-encode as PKDS key field containing internal key token
			DerValue[] seq = new DerValue[1];
			// Replaces the decoded key field with a SEQUENCE holding only the new internal token,
			// so the stored field no longer carries the scalar.
			seq[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
			DerOutputStream tmp2 = new DerOutputStream();
			tmp2.putSequence(seq);
			key = tmp2.toByteArray();
			tmp2.close();
		} catch (IOException ioe) {
			InvalidKeyException ike = new InvalidKeyException(strings[8], ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
						ioe);
				debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
						ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}
		catch (InvalidKeySpecException ikse) {
			// thrown by fact.engineGeneratePrivate
			InvalidKeyException ike = new InvalidKeyException(strings[25], ikse);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
						ikse);
				debug.exception(Debug.TYPE_PUBLIC, className, strings[5],
						ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[5]);
	}

	/**
	 * Construct an HW Key from an external (TKDS) or internal key token,
	 *	as given by the key type of the attributes.
	 */
	ECPrivateHWKey(byte[] externalToken, ECParameterSpec afps,
			ECHWKeyAttributes attributes)
					throws InvalidKeyException, InvalidParameterSpecException {

		if (debug != null) {
			Object[] params = new Object[3];
			params[0] = externalToken;
			params[1] = afps;
			params[2] = attributes;
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[5], params);
		}
		// A null token is an InvalidKeyException, while a null spec or null attributes give a
		// NullPointerException.
		if (null == externalToken) {
			InvalidKeyException ike = new InvalidKeyException(strings[1]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}

		if ((null == afps) ||
			(null == attributes)) {
			NullPointerException npe = new NullPointerException(strings[12]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], npe);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw npe;
		}

		// key type 2: external token
		if (attributes.getKeyType() == 2) {
			// For type 2, the external token is cloned and passed to KeyPairUtils, and the
			// internal token it returns is stored beside it. For any other type, the clone of the
			// input becomes the internal token or label, and externalKeyToken stays null.
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className,
						strings[5], strings[21]);

			//	make a copy of the input byte array
			externalKeyToken = externalToken.clone();

			// create an internal token from this
			internalKeyTokenOrLabel = (new KeyPairUtils()).importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.EC);
		} else {
			// internal
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className,
						strings[5], strings[34]);

			//	make a copy of the input byte array
			internalKeyTokenOrLabel = externalToken.clone();
		}
		// The spec is stored by reference, not copied.
		parameterSpec = afps;

		// A new attributes object is built from the type and usage values rather than keeping the
		// caller's instance.
		keyAttributes = new ECHWKeyAttributes(attributes.getKeyType(), attributes.getKeyUsage());

		// algid pairs the EC OID with parameters converted from the spec; it is set before the key
		// field, so both are in place when the constructor returns normally.
		algid = new AlgorithmId(AlgorithmId.EC_oid,
				ECParameters.toAlgorithmParameters(parameterSpec));
		try {
			// Do DER encoding of 1 key field with key slot token
			DerValue[] seq = new DerValue[1];
			// Builds the same single-element SEQUENCE as the DER constructor, so every
			// construction path leaves key in the same shape.
			seq[0] = new DerValue(DerValue.tag_OctetString,
					internalKeyTokenOrLabel);
			DerOutputStream tmp = new DerOutputStream();
			tmp.putSequence(seq);
			this.key = tmp.toByteArray();
			tmp.close();
		}
		catch (IOException e) {
			// The cause's message is appended to the table text and the cause is also chained.
			InvalidKeyException ike = new InvalidKeyException(strings[7]
					+ e.getMessage(), e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], e);
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[5]);
	}


	/**
	 * Construct an HW Key from both an external (TKDS) key token and an internal
	 *	(PKDS) token.
	 */
	ECPrivateHWKey(byte[] externalToken, byte[] internalToken,
			ECParameterSpec afps,
			ECHWKeyAttributes attributes)
					throws InvalidKeyException, InvalidParameterSpecException {

		if (debug != null) {
			Object[] params = new Object[4];
			params[0] = externalToken;
			params[1] = internalToken;
			params[2] = afps;
			params[3] = attributes;
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[5], params);
		}
		// Unlike the two-argument form, both tokens are required here.
		if ((null == externalToken) || (null == internalToken)) {
			InvalidKeyException ike = new InvalidKeyException(strings[41]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}

		if ((null == afps) ||
			(null == attributes)) {
			NullPointerException npe = new NullPointerException(strings[12]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], npe);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw npe;
		}

		// key type must be 2 (external token)
		if (attributes.getKeyType() != 2) {
			// Only type-2 keys may carry both tokens; other types are refused before any field is
			// assigned.
			InvalidKeyException ike = new InvalidKeyException(strings[10]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}

		//	make a copies of the input byte arrays
		externalKeyToken = externalToken.clone();
		// Both inputs are cloned. No import through KeyPairUtils happens, because the internal
		// token is supplied directly.
		internalKeyTokenOrLabel = internalToken.clone();
		parameterSpec = afps;

		keyAttributes = new ECHWKeyAttributes(attributes.getKeyType(), attributes.getKeyUsage());

		algid = new AlgorithmId(AlgorithmId.EC_oid,
				ECParameters.toAlgorithmParameters(parameterSpec));

		try {
			// Do DER encoding of 1 key field with key slot token
			DerValue[] seq = new DerValue[1];
			seq[0] = new DerValue(DerValue.tag_OctetString,
					internalKeyTokenOrLabel);
			DerOutputStream tmp = new DerOutputStream();
			tmp.putSequence(seq);
			this.key = tmp.toByteArray();
			tmp.close();
		}
		catch (IOException e) {
			InvalidKeyException ike = new InvalidKeyException(strings[7]
					+ e.getMessage(), e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], e);
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[5], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[5]);
			}
			throw ike;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[5]);
	}

	/**
	 * Parses the key's bits and retrieves the EC parameters
	 *	from the algorithm identifier.
	 */
	protected void parseKeyBits() throws IOException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[37]);

		// The destroyed check comes before algid is touched.
		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[37], ise);
			}
			throw ise;
		}

		try {
			// algid must carry parameters, because parameterSpec is rebuilt only from them here.
			AlgorithmParameters algParams = this.algid.getAlgParameters();
			if (algParams == null) {
				IOException ike = new IOException(strings[11]
						);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className,
							strings[37], ike);
					debug.exit(Debug.TYPE_PUBLIC, className,
							strings[37]);
				}
				throw ike;
			}
			this.parameterSpec =
					algParams.getParameterSpec(ECParameterSpec.class);
		}
		catch (Exception e) {
			// Every failure, including the null-parameter IOException above, is rethrown as a new
			// IOException with the original as cause. The null case is therefore wrapped a second
			// time.
			IOException ike =
					new IOException(e.getMessage(), e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[37], e);
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[37], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[37]);
			}
			throw ike;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[37]);
	}

	/* Returns token value. */
	public byte[] getToken() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[14]);

		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(
					strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[14], ise);
			}
			throw ise;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[14],
					internalKeyTokenOrLabel);

		// A copy is returned, so callers cannot change the stored token; a null field gives null.
		return (null != internalKeyTokenOrLabel)?internalKeyTokenOrLabel.clone():null;
	}


	/**
	 * Checks if this hardware key has a PKDS label, and if so returns it.
	 * @return the label as a string.
	 * @throws InvalidKeyException if this key was not established as a PKDS label.
	 * @throws IllegalStateException if this key has been destroyed.
	 */
	public String getLabelString()
			throws InvalidKeyException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
		}

		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[16], ise);
			}
			throw ise;
		}
		// key type 0: PKDS label
		if (getType() != 0) {
			InvalidKeyException ike = new InvalidKeyException(strings[2]
					);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[16],
						ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[16]);
			}
			throw ike;
		}

		// Each byte maps to one char under Latin-1; for example, bytes 0x41 0x42 give "AB".
		String s = new String(internalKeyTokenOrLabel, ByteUtils.latin1Charset);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[16],  s);
		}
		return s;
	}

	/*
	 * Returns the external token value.
	 */
	public byte[] getExternalKeyToken() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[38]);

		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[38], ise);
			}
			throw ise;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[38], externalKeyToken);

		// Null for keys built through the two-argument constructor with a type other than 2, since
		// only its type-2 path and the other constructors set this field.
		return (null != externalKeyToken)?externalKeyToken.clone():null;
	}

	/*
	 * Returns the token type
	 */
	public byte getType() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[36]);
		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[38], ise);
			}
			throw ise;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[36], keyAttributes.getKeyType());
		// Type 2 means external token and 0 means PKDS label; any other value is handled as an
		// internal token by the rest of the class.
		return keyAttributes.getKeyType();
	}

	/*
	 * Returns the key usage byte for this HW key.
	 */
	public byte getUsage() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[23]);

		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[23], ise);
			}
			throw ise;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[23], keyAttributes.getKeyUsage());
		return keyAttributes.getKeyUsage();
	}

	/**
	 * Throws an unsupported feature exception because S is never returned in
	 *	a hardware key.
	 */
	public BigInteger getS() {
		// Fails on every call, before any destroyed check, since this object never stores the
		// scalar.
		UnsupportedOperationException uoe =
				new UnsupportedOperationException(strings[35]);
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[26]);
			debug.exception(Debug.TYPE_PUBLIC, className,
					strings[26], uoe);
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[26]);
		}
		throw uoe;
	}


	/*
	 * Returns the recorded EC parameters.
	 */
	public ECParameterSpec getParams() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[15]);
		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[15], ise);
			}
			throw ise;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[15],
					parameterSpec);
		// Returns the stored spec itself, not a copy.
		return parameterSpec;
	}


	/**
	 * Synchronized on this key; the other accessors are not, so this does not order it against
	 * destroy.
	 */
	@Override
	public synchronized byte[] getEncoded() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[3]);

		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[3], ise);
			}
			throw ise;
		}
		// key type 2: external token
		if(keyAttributes.getKeyType() == 2) {
			// Type-2 keys encode as the external token and all others as the internal token or
			// label. Both arrive as copies from getters that repeat the destroyed check, and the
			// DER form held in key is not what is returned.
			byte[] extToken = getExternalKeyToken();
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[3],
						extToken);

			return extToken;
		} else {
			byte[] token = getToken();
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[3],
						token);

			return token;
		}
	}


	/**
	 * Returns the encoding format of this key.
	 */
	public String getFormat() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[27]);
		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[27], ise);
			}
			throw ise;
		}

		// Uses the same type-2 split as getEncoded, so the reported format always matches the
		// bytes that getEncoded returns.
		if (keyAttributes.getKeyType() == 2) {
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[27],
						strings[6]);

			return strings[6];
		}else {
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[27],
						strings[29]);

			return strings[29];
		}
	}


	/**
	 * Returns a software private key object.
	 */
	public ECPrivateKey getSoftwareECPrivateKey()
			throws InvalidKeyException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
		}
		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[19], ise);
			}
			throw ise;
		}
		// Only type-2 keys convert: ECKeyTranslator receives this object and builds the software
		// key, while other types fail with InvalidKeyException.
		if(keyAttributes.getKeyType() == 2) {
			ECPrivateKey ret = ECKeyTranslator.toECPrivateKey(this);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[19],
						ret);
			}
			return ret;
		} else {
			InvalidKeyException ike = new InvalidKeyException(strings[0]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[19], ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[19]);
			}
			throw ike;
		}
	}

	/**
	 * Returns a string representation of this ECPrivateHWKey object.
	 */
	public String toString() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[4]);

		if (true == isDestroyed())  {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[4], ise);
			}
			throw ise;
		}
		String s = new String(strings[22]);
		// The internal token or label is encoded by BufferEncoder and appended after two fixed
		// table strings, with a trailing newline.
		String b64str = new BufferEncoder().encodeBuffer(internalKeyTokenOrLabel);
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[4]);
		return (s+strings[24] + b64str + "\n");
	}


	/**
	 * Deletes the PKDS for this entry
	 */
	public void deletePKDSEntry()
			throws InvalidKeyException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
		}

		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[20], ise);
			}
			throw ise;
		}

		// key type 0: PKDS label
		if (getType() != 0) {
			InvalidKeyException ike = new InvalidKeyException(strings[30]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[20],
						ike);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[20]);
			}
			throw ike;
		}

		// Get my PKDS entry...
		byte[] token = getToken();
		// Values longer than 64 bytes are refused with an unchecked exception. For example, a
		// 64-byte label proceeds but a 65-byte one throws before any delete.
		if (token.length > 64) {
			RuntimeException npe = new RuntimeException(strings[17]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						strings[20], npe);
				debug.exit(Debug.TYPE_PUBLIC, className,
						strings[20]);
			}
			throw npe;
		}
		// The entry is deleted using the label bytes, but this object is not marked destroyed and
		// its fields keep their values.
		KeyPairUtils.deletePKDSEntry(token);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[20]);
		}
	}

	/**
	 * Destroy this key, if possible.
	 */
	public void destroy() throws DestroyFailedException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className,
					strings[39]);

		// Each token array is zeroed in place before its reference is dropped; parameterSpec and
		// keyAttributes are left as they are.
		if ( null != internalKeyTokenOrLabel) {
			for (int i =0; i<internalKeyTokenOrLabel.length; i++) {
				internalKeyTokenOrLabel[i]=(byte)0;
			}
			internalKeyTokenOrLabel = null;
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className,
						strings[39], strings[28]);
		}
		if ( null != externalKeyToken) {
			for (int i =0; i<externalKeyToken.length; i++) {
				externalKeyToken[i]=(byte)0;
			}
			externalKeyToken = null;
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className,
						strings[39], strings[9]);
		}
		// The flag is set even when both tokens were already null, so repeated calls complete, and
		// the shown body never raises DestroyFailedException.
		hasBeenDestroyed = true;

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[39]);
	}

	/**
	 * Returns true if this key has been destroyed.
	 */
	public boolean isDestroyed() {
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className,
					strings[39], hasBeenDestroyed+"");
		// Once true it stays true, since no method resets the flag.
		return hasBeenDestroyed;
	}
}
