/*
 * Implements the KeyFactorySpi operations for RSA, so that standard KeyFactory callers can build,
 * inspect and convert keys handled by this package's RSAPublicKey, RSAPrivateHWKey and
 * KeyPairUtils classes. Public keys come from modulus/exponent specs, X.509 encodings or a key
 * label. Private keys come from a token spec, a key label, or software key material (PKCS#8, CRT
 * or plain modulus/exponent), which KeyPairUtils turns into an RSAPrivateHWKey after a standard
 * KeyFactory parses it using the algorithm and provider names in messages[24] and messages[6].
 * engineTranslateKey reuses engineGetKeySpec, engineGeneratePublic and engineGeneratePrivate, and
 * engineGetKeySpec relies on toCrtKeySpec for the CRT form. The methods trace entry, exit and
 * errors through the shared static debug object when it is non-null, and take their exception
 * texts from the messages table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Holds no instance fields; each call that needs key handling creates its own KeyPairUtils.
 */
public final class RSAKeyFactory extends KeyFactorySpi
{
    /**
     * Tracing sink obtained from Debug.getInstance; when it is null no tracing happens, which is
     * why every trace call is guarded by a null check.
     */
    private static Debug debug;
    /**
     * Class name passed as the second argument of every trace call; set from messages[21] in the
     * static initializer.
     */
    private static String debugClassName;
    /**
     * Strings built once by the static initializer and used only by index, so their order there
     * fixes what each index means; for example, 24 and 6 are the algorithm and provider names
     * handed to KeyFactory.getInstance.
     */
    private static final String[] messages;
    
    /**
     * Accepts three spec types, tested in order: RSAPublicKeySpec, KeyLabelKeySpec and
     * X509EncodedKeySpec; any other spec ends in an InvalidKeySpecException carrying messages[20].
     * An InvalidKeyException raised while building or retrieving the key is rethrown as
     * InvalidKeySpecException, with messages[22] prefixed to the cause's message.
     */
    @Override
    protected PublicKey engineGeneratePublic(final KeySpec ks) throws InvalidKeySpecException {
        if (RSAKeyFactory.debug != null) {
            RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], ks);
        }
        try {
            // Builds this package's RSAPublicKey directly from the modulus and public exponent,
            // with no provider lookup.
            if (ks instanceof RSAPublicKeySpec) {
                final RSAPublicKeySpec rsaKeySpec = (RSAPublicKeySpec)ks;
                final RSAPublicKey rsaPublicKey = new RSAPublicKey(rsaKeySpec.getModulus(), rsaKeySpec.getPublicExponent());
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], rsaPublicKey);
                }
                return (PublicKey)rsaPublicKey;
            }
            // A label names a key pair that KeyPairUtils retrieves; only the public half of that
            // pair is returned.
            if (ks instanceof KeyLabelKeySpec) {
                final KeyPairUtils kpu = new KeyPairUtils();
                final RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)0, (byte)4);
                // Latin-1 gives one byte per character, so a label such as "KEY1" becomes 4 bytes.
                final byte[] labelBytes = ((KeyLabelKeySpec)ks).getLabelString().getBytes(ByteUtils.latin1Charset);
                // Labels are blank-padded to 64 bytes
                final byte[] label = new byte[64];
                Arrays.fill(label, (byte)32);
                // The copy overwrites the leading spaces: "KEY1" gives 4 label bytes followed by
                // 60 spaces. The label must fit in 64 bytes, otherwise arraycopy throws
                // IndexOutOfBoundsException.
                System.arraycopy(labelBytes, 0, label, 0, labelBytes.length);
                // KeyPairUtils is initialised with size 0, a null second argument, the attribute
                // object and the padded label before retrieveKeyPair is called with that same
                // label.
                kpu.initialize(0, null, (RSAKeyHWAttributes)attributes, label);
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], RSAKeyFactory.messages[8] + new String(label, ByteUtils.latin1Charset));
                }
                final KeyPair keyPair = kpu.retrieveKeyPair(label);
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], keyPair.getPublic());
                }
                return keyPair.getPublic();
            }
            else {
                // Builds the key from the encoded bytes through the RSAPublicKey byte-array
                // constructor; any InvalidKeyException it throws is handled by the catch at the
                // end of the method.
                if (ks instanceof X509EncodedKeySpec) {
                    final RSAPublicKey rsaPublicKey = new RSAPublicKey(((X509EncodedKeySpec)ks).getEncoded());
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], rsaPublicKey);
                    }
                    return (PublicKey)rsaPublicKey;
                }
                // Reached only for spec types not matched above; the trace records messages[10]
                // before the exception is thrown.
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], RSAKeyFactory.messages[10]);
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.messages[20]);
            }
        }
        catch (InvalidKeyException error) {
            // Catches InvalidKeyException from any branch above; the rethrown
            // InvalidKeySpecException keeps the cause's message text but not the cause itself.
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], (Throwable)error);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26]);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[22] + error.getMessage());
        }
    }
    
    /**
     * RSAPrivateHWKeySpec and KeyLabelKeySpec are handled first. PKCS8EncodedKeySpec,
     * RSAPrivateCrtKeySpec and RSAPrivateKeySpec carry raw key material, which the provider named
     * in messages[6] parses before it is passed, together with a matching public key, to
     * KeyPairUtils.generatePrivateHWKey. The token, PKCS#8, CRT and plain paths return an
     * RSAPrivateHWKey, while the label path returns whatever private key retrieveKeyPair supplies.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], keySpec);
            }
            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this single test lets both raw
            // forms skip this block and reach the shared code further down.
            if (!(keySpec instanceof RSAPrivateCrtKeySpec) && !(keySpec instanceof RSAPrivateKeySpec)) {
                if (keySpec instanceof RSAPrivateHWKeySpec) {
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[29]);
                    }
                    try {
                        // The token and attributes from the spec are wrapped as given; if the
                        // RSAPrivateHWKey constructor rejects them, the result is an
                        // InvalidKeySpecException with messages[17] prefixed.
                        return new RSAPrivateHWKey(((RSAPrivateHWKeySpec)keySpec).getToken(), ((RSAPrivateHWKeySpec)keySpec).getAttributes());
                    }
                    catch (InvalidKeyException invalidKeySpecException) {
                        if (RSAKeyFactory.debug != null) {
                            RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], (Throwable)invalidKeySpecException);
                        }
                        throw new InvalidKeySpecException(RSAKeyFactory.messages[17] + invalidKeySpecException.getMessage());
                    }
                }
                if (keySpec instanceof KeyLabelKeySpec) {
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[16]);
                    }
                    final KeyPairUtils kpu = new KeyPairUtils();
                    final RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)0, (byte)4);
                    // Unlike engineGeneratePublic, this path takes the label from getLabelBytes,
                    // converts it with ByteUtils.ebcdicToLatin1 and does not pad it, so its length
                    // is whatever that conversion returns.
                    final byte[] label = ByteUtils.ebcdicToLatin1(((KeyLabelKeySpec)keySpec).getLabelBytes());
                    kpu.initialize(0, null, (RSAKeyHWAttributes)attributes, label);
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[26], RSAKeyFactory.messages[8] + new String(label, ByteUtils.latin1Charset));
                    }
                    final KeyPair keyPair = kpu.retrieveKeyPair(label);
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], keyPair.getPrivate());
                    }
                    return keyPair.getPrivate();
                }
                else {
                    // The standard factory parses the PKCS#8 bytes, then a public key is rebuilt
                    // from the modulus and exponent so that KeyPairUtils receives a matching pair.
                    if (keySpec instanceof PKCS8EncodedKeySpec) {
                        try {
                            final KeyFactory rsaKf = KeyFactory.getInstance(RSAKeyFactory.messages[24], RSAKeyFactory.messages[6]);
                            final RSAPrivateKey javaPrivateKey = (RSAPrivateKey)rsaKf.generatePrivate(keySpec);
                            final BigInteger modulus = javaPrivateKey.getModulus();
                            // A CRT key carries its own public exponent; for a key without CRT
                            // values the exponent is assumed to be 65537.
                            final BigInteger e = (javaPrivateKey instanceof RSAPrivateCrtKey) ? ((RSAPrivateCrtKey)javaPrivateKey).getPublicExponent() : BigInteger.valueOf(65537L);
                            final PublicKey javaPublicKey = rsaKf.generatePublic(new RSAPublicKeySpec(modulus, e));
                            final KeyPairUtils kpu2 = new KeyPairUtils();
                            // Here the size passed to initialize is the modulus bit length (2048
                            // for a 2048-bit modulus) and no label is given, unlike the label
                            // paths, which pass size 0 and a label.
                            final RSAKeyHWAttributes makeAttributesW = new RSAKeyHWAttributes((byte)2, (byte)4);
                            kpu2.initialize(javaPrivateKey.getModulus().bitLength(), null, makeAttributesW, null);
                            return (RSAPrivateHWKey)kpu2.generatePrivateHWKey(javaPublicKey, javaPrivateKey);
                        }
                        catch (NoSuchAlgorithmException error) {
                            // These two handlers cover the PKCS#8 branch only and map a missing
                            // algorithm or provider to messages[18] or messages[1] without the
                            // cause's text; the CRT and plain paths are served by the outer
                            // handlers at the end of the method.
                            if (RSAKeyFactory.debug != null) {
                                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[7]);
                                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13]);
                            }
                            throw new InvalidKeySpecException(RSAKeyFactory.messages[18]);
                        }
                        catch (NoSuchProviderException error2) {
                            if (RSAKeyFactory.debug != null) {
                                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[11]);
                                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13]);
                            }
                            throw new InvalidKeySpecException(RSAKeyFactory.messages[1]);
                        }
                    }
                    // Any spec type not listed above is rejected with messages[9].
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[4]);
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13]);
                    }
                    throw new InvalidKeySpecException(RSAKeyFactory.messages[9]);
                }
            }
            // From here on, keySpec is an RSAPrivateCrtKeySpec or an RSAPrivateKeySpec. Both paths
            // fill modulus2, rsaPublicKey and rsaPrivateKey, while only the plain path sets
            // publicExponent.
            BigInteger modulus2 = null;
            BigInteger publicExponent = null;
            PublicKey rsaPublicKey = null;
            PrivateKey rsaPrivateKey = null;
            // The CRT test must come first: a CRT spec is also an RSAPrivateKeySpec and would
            // otherwise take the plain path with an assumed exponent.
            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[5]);
                }
                modulus2 = ((RSAPrivateCrtKeySpec)keySpec).getModulus();
                // The public key is built from the spec's own public exponent and the private key
                // from the full CRT spec; an InvalidKeySpecException from either generate call
                // propagates unchanged.
                final KeyFactory rsaKf2 = KeyFactory.getInstance(RSAKeyFactory.messages[24], RSAKeyFactory.messages[6]);
                final RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(((RSAPrivateCrtKeySpec)keySpec).getModulus(), ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent());
                rsaPublicKey = rsaKf2.generatePublic((KeySpec)rsaPublicKeySpec);
                rsaPrivateKey = rsaKf2.generatePrivate(keySpec);
            }
            else {
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], RSAKeyFactory.messages[0]);
                }
                modulus2 = ((RSAPrivateKeySpec)keySpec).getModulus();
                // A plain spec has no public exponent, so 65537 is assumed when building the
                // public half.
                publicExponent = BigInteger.valueOf(65537L);
                final KeyFactory rsaKf2 = KeyFactory.getInstance(RSAKeyFactory.messages[24], RSAKeyFactory.messages[6]);
                final RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(((RSAPrivateKeySpec)keySpec).getModulus(), publicExponent);
                rsaPublicKey = rsaKf2.generatePublic((KeySpec)rsaPublicKeySpec);
                rsaPrivateKey = rsaKf2.generatePrivate(keySpec);
            }
            final KeyPairUtils kpu = new KeyPairUtils();
            final byte[] modulusBytes = modulus2.toByteArray();
            int modulusBitLength;
            if (modulusBytes[0] > 127) {
                modulusBitLength = modulusBytes.length * 8;
            }
            else {
                modulusBitLength = modulus2.bitLength();
            }
            final RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes((byte)2, (byte)4);
            // The modulus bit length (1024 for a 1024-bit modulus) is the key size handed to
            // initialize, along with the same attribute values the PKCS#8 path uses and no label.
            kpu.initialize(modulusBitLength, null, rsaKeyHWAttributes, null);
            return (RSAPrivateHWKey)kpu.generatePrivateHWKey(rsaPublicKey, rsaPrivateKey);
        }
        catch (NoSuchAlgorithmException error) {
            // Reached only from the CRT and plain paths, because the PKCS#8 branch handles these
            // exceptions itself; the cause's message is appended to messages[17].
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], (Throwable)error);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[17] + error.getMessage());
        }
        catch (NoSuchProviderException error2) {
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[13], (Throwable)error2);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[17] + error2.getMessage());
        }
    }
    
    /**
     * Supports public keys of any RSAPublicKey implementation and private keys of type
     * RSAPrivateHWKey; every other key is rejected with messages[9]. Each branch tests
     * keySpecCls.isAssignableFrom(candidate), so the caller may ask for the exact spec class or
     * any supertype of it, and the first candidate that fits wins.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpecCls) throws InvalidKeySpecException {
        if (RSAKeyFactory.debug != null) {
            final Object[] arrObject = { key, keySpecCls };
            RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], arrObject);
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            // A request for KeySpec.class matches here first and therefore yields an
            // RSAPublicKeySpec, never an X509EncodedKeySpec.
            if (keySpecCls.isAssignableFrom(RSAPublicKeySpec.class)) {
                final java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)key;
                final RSAPublicKeySpec spec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], spec);
                }
                return keySpecCls.cast(spec);
            }
            if (keySpecCls.isAssignableFrom(X509EncodedKeySpec.class)) {
                // The spec wraps the bytes exactly as key.getEncoded() returns them.
                final X509EncodedKeySpec spec2 = new X509EncodedKeySpec(key.getEncoded());
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], spec2);
                }
                return keySpecCls.cast(spec2);
            }
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], RSAKeyFactory.messages[20]);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[20]);
        }
        else if (key instanceof RSAPrivateHWKey) {
            // The token spec, holding the token, type and usage, is tried first, so a
            // KeySpec.class request on a private key receives this form.
            if (keySpecCls.isAssignableFrom(RSAPrivateHWKeySpec.class)) {
                final RSAPrivateHWKey hwKey = (RSAPrivateHWKey)key;
                final RSAPrivateHWKeySpec spec3 = new RSAPrivateHWKeySpec(hwKey.getToken(), hwKey.getType(), hwKey.getUsage());
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], spec3);
                }
                return keySpecCls.cast(spec3);
            }
            if (keySpecCls.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], RSAKeyFactory.messages[2]);
                }
                // toCrtKeySpec produces the CRT form from the key's external token; any
                // InvalidKeySpecException it throws reaches the caller directly.
                final RSAPrivateCrtKeySpec spec4 = this.toCrtKeySpec((RSAPrivateHWKey)key);
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], spec4);
                }
                return keySpecCls.cast(spec4);
            }
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], RSAKeyFactory.messages[20]);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[20]);
        }
        else {
            // Private keys other than RSAPrivateHWKey, including ordinary RSAPrivateCrtKey
            // objects, end here.
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[14], RSAKeyFactory.messages[4]);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.messages[9]);
        }
    }
    
    /**
     * Rebuilds the CRT parameters of an RSAPrivateHWKey from its external token through CrtToken.
     * Three checks come first, each throwing InvalidKeySpecException with its own message: the key
     * type must be 2, the external token must be non-null, and token byte 8 must equal 8. An
     * IOException from CrtToken is rethrown with the IOException as cause, and a null result is
     * also rejected, so a returned spec is never null.
     */
    private RSAPrivateCrtKeySpec toCrtKeySpec(final RSAPrivateHWKey key) throws InvalidKeySpecException {
        if (RSAKeyFactory.debug != null) {
            RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], key);
        }
        if (key.getType() != 2) {
            final InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(RSAKeyFactory.messages[25]);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)invalidKeySpecException);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3]);
            }
            throw invalidKeySpecException;
        }
        final byte[] token = key.getExternalKeyToken();
        if (token == null) {
            final InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(RSAKeyFactory.messages[19]);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)invalidKeySpecException);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3]);
            }
            throw invalidKeySpecException;
        }
        // The token must be at least nine bytes long to reach this check; a shorter token throws
        // ArrayIndexOutOfBoundsException here.
        if (token[8] != 8) {
            final InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(RSAKeyFactory.messages[23]);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)invalidKeySpecException);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3]);
            }
            throw invalidKeySpecException;
        }
        final CrtToken crtToken = new CrtToken(token, null);
        RSAPrivateCrtKeySpec spec = null;
        try {
            spec = crtToken.getPrivateCrtKeySpec();
        }
        catch (IOException error) {
            // The trace logs both the original IOException and its wrapper, while the caller sees
            // only the wrapper, with the IOException as its cause.
            final InvalidKeySpecException exs = new InvalidKeySpecException(RSAKeyFactory.messages[12], error);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)error);
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)exs);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3]);
            }
            throw exs;
        }
        if (spec == null) {
            final InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(RSAKeyFactory.messages[12]);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(8192L, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], (Throwable)invalidKeySpecException);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3]);
            }
            throw invalidKeySpecException;
        }
        if (RSAKeyFactory.debug != null) {
            RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[3], spec);
        }
        return spec;
    }
    
    /**
     * Returns a key unchanged if it is already this package's RSAPublicKey, or an RSAPrivateHWKey
     * that also implements RSAPrivateCrtKey. Other RSAPublicKey objects are rebuilt through
     * engineGetKeySpec and engineGeneratePublic, and other RSAPrivateCrtKey objects through
     * engineGeneratePrivate from their eight CRT values. Any InvalidKeySpecException along the way
     * becomes an InvalidKeyException with messages[27] prefixed and the original as cause.
     */
    @Override
    protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
        if (RSAKeyFactory.debug != null) {
            RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], key);
        }
        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                if (key instanceof RSAPublicKey) {
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], key);
                    }
                    return key;
                }
                // A round trip through RSAPublicKeySpec copies the modulus and exponent out of the
                // foreign key and builds a new RSAPublicKey from them.
                final PublicKey publicKey = this.engineGeneratePublic(this.engineGetKeySpec(key, RSAPublicKeySpec.class));
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], publicKey);
                }
                return publicKey;
            }
            else {
                if (key instanceof RSAPrivateCrtKey) {
                    // This test sits inside the RSAPrivateCrtKey test, so an RSAPrivateHWKey is
                    // returned unchanged only when it also implements RSAPrivateCrtKey.
                    if (key instanceof RSAPrivateHWKey) {
                        if (RSAKeyFactory.debug != null) {
                            RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], key);
                        }
                        return key;
                    }
                    // A PKCS#11 key flagged sensitive is refused before the CRT getters below are
                    // called; Boolean.TRUE.equals treats a null flag as not sensitive. This
                    // InvalidKeyException is not an InvalidKeySpecException, so it skips the
                    // handler at the end and reaches the caller as is.
                    if (key instanceof PKCS11PrivateKey && Boolean.TRUE.equals(((PKCS11PrivateKey)key).getSensitive())) {
                        final InvalidKeyException invalidKeyException = new InvalidKeyException(RSAKeyFactory.messages[30]);
                        if (RSAKeyFactory.debug != null) {
                            RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], (Throwable)invalidKeyException);
                            RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15]);
                        }
                        throw invalidKeyException;
                    }
                    final RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey)key;
                    // All eight CRT components are copied into the spec, so engineGeneratePrivate
                    // takes its CRT path and uses the key's real public exponent.
                    final PrivateKey privateKey = this.engineGeneratePrivate(new RSAPrivateCrtKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(), rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrimeP(), rsaPrivateKey.getPrimeQ(), rsaPrivateKey.getPrimeExponentP(), rsaPrivateKey.getPrimeExponentQ(), rsaPrivateKey.getCrtCoefficient()));
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], privateKey);
                    }
                    return privateKey;
                }
                // Any private key without CRT values, such as a plain RSAPrivateKey, and any other
                // non-public key is rejected here.
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], RSAKeyFactory.messages[20]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.messages[20]);
            }
        }
        catch (InvalidKeySpecException error) {
            // Also catches InvalidKeySpecException thrown by engineGetKeySpec,
            // engineGeneratePublic and engineGeneratePrivate in the branches above.
            final InvalidKeyException e = new InvalidKeyException(RSAKeyFactory.messages[27] + error.getMessage(), (Throwable)error);
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], (Throwable)error);
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15], (Throwable)e);
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.debugClassName, RSAKeyFactory.messages[15]);
            }
            throw e;
        }
    }
    
    static {
        // The loop below fills these slots in order, one string per chunk.
        final String[] decodedMessages = new String[31];
        int decodedCount = 0;
        // The messages are stored XOR-encoded in two segments, each with its own key; inside a segment
        // every chunk after the first is preceded by a character holding its length.
        String encodedText = "";
        int encodedLength = "".length();
        // chunkLength and segmentKey start with the first segment's chunk length and key; position
        // starts at -1 so that the increment at the top of the loop moves it to 0 for the first
        // chunk.
        char chunkLength = '\u0017';
        int segmentKey = 175;
        boolean lastSegment = false;
        int position = -1;
        while (true) {
            ++position;
            // With a chunk length of 23, the first chunk spans positions 0 to 22; position then
            // becomes 23, where the next length character sits, and the next increment moves past
            // it to 24.
            final char[] chunk = encodedText.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by index modulo 7, so characters 0, 7
                // and 14 of a chunk share a mask; each mask is combined with the segment key by
                // XOR before being applied.
                switch (index % 7) {
                    case 0: {
                        mask = 163;
                        break;
                    }
                    case 1: {
                        mask = 44;
                        break;
                    }
                    case 2: {
                        mask = 202;
                        break;
                    }
                    case 3: {
                        mask = 110;
                        break;
                    }
                    case 4: {
                        mask = 249;
                        break;
                    }
                    case 5: {
                        mask = 85;
                        break;
                    }
                    default: {
                        mask = 73;
                        break;
                    }
                }
                chunk[index] = (char)(chunk[index] ^ (segmentKey ^ mask));
                ++index;
            } while (index < chunk.length);
            // Interning makes each message share the pooled instance of any equal string.
            decodedMessages[decodedCount++] = new String(chunk).intern();
            // While text remains in this segment, the character at the new position gives the next
            // chunk's length.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encodedText.charAt(position);
                continue;
            }
            // When the second segment runs out the loop ends; when the first runs out, the loop
            // restarts on the second segment with its own text, key and first chunk length.
            if (lastSegment) {
                break;
            }
            lastSegment = true;
            encodedText = "";
            encodedLength = "".length();
            chunkLength = '\u0019';
            segmentKey = 79;
            position = -1;
        }
        // The table is published before the debug fields are set, because both take their values
        // from it; a null result from Debug.getInstance leaves tracing off.
        messages = decodedMessages;
        debug = Debug.getInstance(messages[28]);
        debugClassName = messages[21];
    }
}
