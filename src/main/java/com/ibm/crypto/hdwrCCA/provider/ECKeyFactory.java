/*
 * Converts elliptic-curve keys between this provider's key objects and key specifications for a
 * JCA KeyFactory. Each spec type is routed to a matching constructor or to the hardware token
 * helpers. Public keys come from X.509 bytes, a point with curve parameters, or a label resolved
 * by KeyTokenBuilder. Private keys come from PKCS#8 bytes, a clear scalar that is wrapped into a
 * token and imported through KeyPairUtils, a label, or an existing hardware spec; the scalar path
 * sets type byte 2 and the label path sets 0. engineGetKeySpec checks those type values,
 * engineTranslateKey reuses engineGeneratePrivate, and every method traces through one static
 * Debug whose messages come from the static string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class implements an Elliptic Curve key factory, which is responsible
 * for converting keys to and from a transportable format.
 *
 */
public final class ECKeyFactory
    extends KeyFactorySpi
{

    /**
     * Dispatches on the runtime class of the spec, returning from the first branch that matches.
     * The two checked exceptions caught at the end come from the key constructors and the token
     * decoder inside the branches. They are rewrapped as InvalidKeySpecException with the original
     * kept as the cause, so callers see only the exception type the KeyFactorySpi contract
     * declares.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // Tracing runs only when the static Debug instance is non-null; every trace call in the
        // class is guarded this way, so the factory works the same with tracing off.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource,
                        stringTable[12], keySpec);
        }

        try {
            PublicKey key;

            if (keySpec instanceof X509EncodedKeySpec) {
                // The encoded bytes go to the ECPublicKey constructor unchanged; checked failures
                // from it land in the catch blocks below.
                byte[] keyInfo = ((X509EncodedKeySpec) keySpec).getEncoded();

                key = new ECPublicKey(keyInfo);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[12], stringTable[30]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[12], key);
                }

                return key;
            } else if (keySpec instanceof ECPublicKeySpec) {
                ECPoint w =
                    ((ECPublicKeySpec) keySpec).getW();

                // The same ECPublicKey constructor is used in engineTranslateKey, where it is
                // shown to throw InvalidParameterSpecException; here that exception is rewrapped
                // by the first catch.
                ECParameterSpec params =
                    ((ECPublicKeySpec) keySpec).getParams();

                key = new ECPublicKey(w, params);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[12], stringTable[25]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[12], key);
                }

                return key;
            } else if (keySpec instanceof KeyLabelKeySpec) {
                // The label bytes are decoded with ByteUtils.ebcdicCharset and re-encoded as
                // ISO-8859-1, so KeyTokenBuilder receives one Latin-1 byte per label character. A
                // character with no Latin-1 form becomes the charset's replacement byte, '?',
                // instead of failing.
                String label = new String(
                                          ((KeyLabelKeySpec) keySpec).getLabelBytes(),
                                          ByteUtils.ebcdicCharset);

                byte[] labelBytes =
                        label.getBytes(StandardCharsets.ISO_8859_1);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[12], stringTable[21]);
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[12], stringTable[17]+label);
                }

                // For a label spec the public key is looked up through the token decoder rather
                // than built locally; its result is returned as is.
                key = KeyTokenBuilder.decodeKeyToken(labelBytes);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[12], key);
                }

                return key;
            } else {
                // Any other spec class, including the private-key specs, is rejected here and
                // never reaches the catch blocks.
                InvalidKeySpecException e = new InvalidKeySpecException(stringTable[31]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[12], e);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[12]);
                }

                throw e;
            }
        } catch(InvalidParameterSpecException e) {
            // Both the original exception and its wrapper are traced, so the log shows the
            // underlying message alongside the prefixed one.
            InvalidKeySpecException e2 =
                new InvalidKeySpecException(stringTable[15] +e.getMessage(), e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[12], e);

                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[12], e2);

                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[12]);
            }

            throw e2;
        } catch (InvalidKeyException e) {
            // Same wrapping as above, for key-level rather than parameter-level failures.
            InvalidKeySpecException e2 =
                new InvalidKeySpecException(stringTable[15] +e.getMessage(), e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[12], e);

                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[12], e2);

                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[12]);
            }

            throw e2;
        }
    }

    /**
     * Each accepted spec yields an ECPrivateHWKey, and each branch ends in its own return. A spec
     * is handled by the first matching instanceof check, in the order PKCS#8, clear scalar, label,
     * hardware spec. The scalar and label branches fix the key's type byte (2 and 0), which later
     * limits which specs engineGetKeySpec can give back for that key.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
                                                               throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource,
                        stringTable[0], keySpec);
        }

        try {
            ECPrivateHWKey key;

            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] keyInfo = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

                // The PKCS#8 bytes go straight to the ECPrivateHWKey constructor; no public point
                // is computed and no import call is made on this path.
                key = new ECPrivateHWKey(keyInfo);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[0], stringTable[28]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[0], key);
                }

                return key;
            }

            if (keySpec instanceof ECPrivateKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[0], stringTable[20]);
                }

                BigInteger d =
                    ((ECPrivateKeySpec) keySpec).getS();

                ECParameterSpec params =
                    ((ECPrivateKeySpec) keySpec).getParams();

                // The public point Q = d·G is derived on the spec's curve because the token built
                // below carries both the public and the private half. For example, d = 1 gives Q =
                // G and d = 2 gives Q = G + G.
                ECPoint Q = ECPointMultiplier.multiply(d, params.getGenerator(),
                                                       params.getCurve());

                ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(Q, params);

                // Type 2 marks a key built from a clear scalar. engineGetKeySpec returns an
                // ECPrivateKeySpec only for this type, and for any non-zero type it exposes the
                // external token.
                ECHWKeyAttributes attrs = new ECHWKeyAttributes(
                                                                (byte) 2,
                                                                ECHWKeyAttributes.DEFAULT_USAGE);

                // The external token is built from the derived public spec, the caller's private
                // spec and the attributes together, so all three must describe the same curve.
                byte keyToken[] = KeyTokenBuilder.encodeKeyToken(publicKeySpec,
                                                                   (ECPrivateKeySpec) keySpec, attrs);

                // The external token is passed to KeyPairUtils for import as an EC key pair. The
                // returned bytes are stored beside the external token in the resulting key.
                byte tokenBeta[] = new KeyPairUtils().importExternalToken(keyToken,
                                                                          KeyPairUtils.KeyPairAlgorithm.EC);

                key = new ECPrivateHWKey(keyToken, tokenBeta, params, attrs);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[0], key);
                }

                return key;
            }

            if (keySpec instanceof KeyLabelKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[0], stringTable[21]);
                }

                // Type 0 marks a label-backed key; engineGetKeySpec returns a KeyLabelKeySpec only
                // for this type.
                ECHWKeyAttributes attrs = new ECHWKeyAttributes(
                                                                (byte) 0,
                                                                ECHWKeyAttributes.DEFAULT_USAGE);

                // This applies the same EBCDIC-to-Latin-1 conversion as the public label branch,
                // but re-encodes with ByteUtils.latin1Charset.
                String label = new String(
                                          ((KeyLabelKeySpec) keySpec).getLabelBytes(),
                                          ByteUtils.ebcdicCharset);

                byte[] labelBytes = label.getBytes(ByteUtils.latin1Charset);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[0], stringTable[9]+label);
                }

                // use the public key attributes to generate the
                // private keys params
                ECPublicKey publicKey = KeyTokenBuilder.decodeKeyToken(labelBytes);

                // The converted label bytes become the key's token, which is what engineGetKeySpec
                // later reads back through getToken for type 0 keys. The curve parameters are
                // taken from the public key decoded from the same label, because a label alone
                // carries none.
                key = new ECPrivateHWKey(labelBytes, publicKey.getParams(), attrs);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[0], key);
                }

                return key;
            }

            if (keySpec instanceof ECPrivateHWKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[0], stringTable[19]);
                }

                ECPrivateHWKeySpec privKeySpec = (ECPrivateHWKeySpec) keySpec;
                // The token, parameters and attributes come from the spec as they are; unlike the
                // scalar path, nothing is derived or imported.
                key = new ECPrivateHWKey(privKeySpec.getToken(),
                                         privKeySpec.getParams(),
                                         privKeySpec.getAttributes());

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[0], key);
                }

                return key;
            }

            // Reached only when no branch above returned, meaning the spec class is unsupported.
            InvalidKeySpecException e =
                new InvalidKeySpecException(stringTable[29]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[0], e);
                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[0]);
            }

            throw e;
        } catch (InvalidParameterSpecException e) {
            // Decoding or encoding failures from any branch end up here with their message
            // prefixed and the cause kept.
            InvalidKeySpecException invalidKeySpecException =
                new InvalidKeySpecException(stringTable[13] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[0], e);

                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[0], invalidKeySpecException);

                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[0]);
            }

            throw invalidKeySpecException;
        } catch (InvalidKeyException e) {
            // Same wrapping for InvalidKeyException, which the private-key constructors, the token
            // builder and the import may raise.
            InvalidKeySpecException invalidKeySpecException =
                new InvalidKeySpecException(stringTable[13] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[0], e);

                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[0], invalidKeySpecException);

                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[0]);
            }

            throw invalidKeySpecException;
        }
    }

    /**
     * Matching uses keySpec.isAssignableFrom, so a request for a supertype is served by the first
     * branch checked. For example, asking for KeySpec.class gives an ECPublicKeySpec for a public
     * key and an ECPrivateHWKeySpec for an ECPrivateHWKey. Public keys from any provider are
     * accepted through the standard interface, but private keys must be this provider's
     * ECPrivateHWKey.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key,
                                                     Class<T> keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource,
                        stringTable[27], key, keySpec);
        }

        // The check uses the standard interface rather than the provider class, so a foreign EC
        // public key can be turned into a spec without translating it first.
        if (key instanceof java.security.interfaces.ECPublicKey) {
            if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                ECPublicKeySpec publicKeySpec =
                    new ECPublicKeySpec(
                                        ((java.security.interfaces.ECPublicKey) key).getW(),
                                        ((java.security.interfaces.ECPublicKey) key).getParams());

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[27], stringTable[22]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27], publicKeySpec);
                }

                return keySpec.cast(publicKeySpec);
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                // The X.509 spec wraps whatever getEncoded returns for the given key, with no
                // re-encoding.
                X509EncodedKeySpec x509 = new X509EncodedKeySpec(key.getEncoded());

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[27], stringTable[4]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27], x509);
                }

                return keySpec.cast(x509);
            } else {
                // The key is public, but the requested class is neither a point spec nor an X.509
                // spec.
                InvalidKeySpecException e = new InvalidKeySpecException(stringTable[2]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[27], e);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27]);
                }

                throw e;
            }
        } else if (key instanceof ECPrivateHWKey) {
            if (keySpec.isAssignableFrom(ECPrivateHWKeySpec.class)) {
                ECPrivateHWKey ecKey = ((ECPrivateHWKey) key);

                ECPrivateHWKeySpec privKeySpec = null;

                // A type 0 key's token holds the label bytes, so that token is exported. Any other
                // type exports the external token built when the key was created.
                if (ecKey.getType() == 0) {
                    privKeySpec =
                        new ECPrivateHWKeySpec(ecKey.getToken(),
                                               ecKey.getParams(),
                                               ecKey.getType(),
                                               ecKey.getUsage());
                } else {
                    privKeySpec =
                        new ECPrivateHWKeySpec(ecKey.getExternalKeyToken(),
                                               ecKey.getParams(),
                                               ecKey.getType(),
                                               ecKey.getUsage());
                }

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[27], stringTable[26]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27], privKeySpec);
                }

                return keySpec.cast(privKeySpec);
            } else if (keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[27], stringTable[6]);
                }

                // Only a label-backed key has a label to return; keys of any other type are
                // rejected.
                if (((ECPrivateHWKey) key).getType() != 0) {
                    InvalidKeySpecException e = new InvalidKeySpecException(stringTable[3]);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                        stringTable[27], e);
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                   stringTable[27]);
                    }

                    throw e;
                }

                byte[] labelBytes = ((ECPrivateHWKey) key).getToken();

                // ISO-8859-1 maps each stored byte to exactly one character, so the label string
                // has one character per token byte.
                String label = new String(labelBytes, StandardCharsets.ISO_8859_1);

                KeyLabelKeySpec labelKeySpec = new KeyLabelKeySpec(label);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27], labelKeySpec);
                }

                return keySpec.cast(labelKeySpec);
            } else if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[27], stringTable[1]);
                }

                // A clear scalar can be asked for only for a type 2 key, the type set when the key
                // was built from an ECPrivateKeySpec.
                if (((ECPrivateHWKey) key).getType() != 2) {
                    InvalidKeySpecException e = new InvalidKeySpecException(stringTable[5]);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                        stringTable[27], e);
                        debug.exit(Debug.TYPE_FINE, debugSource,
                                   stringTable[27]);
                    }

                    throw e;
                }

                ECPrivateKeySpec pkcs8 = null;
                try {
                    // ECKeyTranslator produces the clear spec; its InvalidKeyException is
                    // rewrapped so this method throws only InvalidKeySpecException.
                    pkcs8 = ECKeyTranslator.toKeySpec((ECPrivateHWKey) key);
                } catch (InvalidKeyException e) {
                    InvalidKeySpecException e2 =
                        new InvalidKeySpecException(stringTable[7]
                                                                + e.getMessage(), e);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                        stringTable[27], e);

                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                        stringTable[27], e2);

                        debug.exit(Debug.TYPE_FINE, debugSource,
                                   stringTable[27]);
                    }

                    throw e2;
                }

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27], pkcs8);
                }

                return keySpec.cast(pkcs8);
            } else {
                // The key is an ECPrivateHWKey, but the requested class matches none of the three
                // private spec types.
                InvalidKeySpecException e = new InvalidKeySpecException(stringTable[2]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[27], e);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[27]);
                }

                throw e;
            }
        } else {
            // Private keys from other providers land here even if they are EC keys; translate them
            // first.
            InvalidKeySpecException e = new InvalidKeySpecException(stringTable[2]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                stringTable[27], e);
                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[27]);
            }

            throw e;
        }
    }

    /**
     * Returns this provider's own EC keys unchanged and rebuilds any other EC key from its public
     * or private components. Keys that are neither EC public nor EC private are rejected with
     * InvalidKeyException.
     */
    @Override
    protected Key engineTranslateKey(Key inputKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource,
                        stringTable[14], inputKey);
        }

        if (inputKey instanceof java.security.interfaces.ECPublicKey) {
            // An unqualified ECPublicKey resolves to this package's class, so a key that is
            // already one is returned as the same object.
            if (inputKey instanceof ECPublicKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[14], stringTable[11]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[14], inputKey);
                }

                return inputKey;
            }

            ECPublicKey originalECKey = null;

            try {
                // A foreign public key is rebuilt from its point and parameters alone; its own
                // encoding is not reused.
                originalECKey =
                    new ECPublicKey(((java.security.interfaces.ECPublicKey) inputKey).getW(),
                                    ((java.security.interfaces.ECPublicKey) inputKey).getParams());
            } catch (InvalidParameterSpecException e) {
                InvalidKeyException e2 =
                    new InvalidKeyException(stringTable[10] + e.getMessage(), e);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[14], e);

                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[14], e2);

                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[14]);
                }

                throw e2;
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugSource,
                           stringTable[14], originalECKey);
            }

            return originalECKey;
        }

        if (inputKey instanceof ECPrivateKey) {
            // This prevents us from translating a key twice.
            if (inputKey instanceof ECPrivateHWKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                               stringTable[14], stringTable[16]);
                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[14], inputKey);
                }

                return inputKey;
            }

            // If this is PKCS#11, then we can't extract the key material
            if (inputKey instanceof PKCS11PrivateKey) {
                // Boolean.TRUE.equals treats a null sensitivity flag as not sensitive, so such a
                // PKCS#11 key continues to the getS call below. Only a key whose flag is
                // explicitly true is refused.
                if (Boolean.TRUE.equals(((PKCS11PrivateKey) inputKey).getSensitive())) {
                    InvalidKeyException e =
                        new InvalidKeyException(stringTable[18]);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                        stringTable[14], e);

                        debug.exit(Debug.TYPE_FINE,
                                   debugSource, stringTable[14]);
                    }

                    throw e;
                }
            }

            // Rebuilding through an ECPrivateKeySpec sends the key down the clear-scalar path of
            // engineGeneratePrivate. The result is therefore a type 2 key imported through
            // KeyPairUtils.
            ECPrivateKeySpec ECKeySpec = new ECPrivateKeySpec(((ECPrivateKey) inputKey).getS(),
                                                              ((ECPrivateKey) inputKey).getParams());

            PrivateKey originalECKey = null;
            try {
                originalECKey = engineGeneratePrivate(ECKeySpec);
            } catch (InvalidKeySpecException e) {
                // The spec-level exception is turned back into InvalidKeyException, the only
                // checked exception engineTranslateKey declares.
                InvalidKeyException e2 =
                    new InvalidKeyException(stringTable[10] + e.getMessage(), e);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[14], e);

                    debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                    stringTable[14], e2);

                    debug.exit(Debug.TYPE_FINE, debugSource,
                               stringTable[14]);
                }

                throw e2;
            }

            if (debug != null) {
                  debug.exit(Debug.TYPE_FINE, debugSource,
                         stringTable[14], originalECKey);
            }

            return originalECKey;
        }

        // Reached for any key that implements neither the EC public nor the EC private key
        // interface.
        InvalidKeyException e = new InvalidKeyException(stringTable[23]);

        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSource,
                            stringTable[14], e);

            debug.exit(Debug.TYPE_FINE, debugSource,
                       stringTable[14]);
        }

        throw e;
    }

    /**
     * The {@link Debug} instance for tracing.
     */
    private static Debug debug;

    /**
     * The source passed to {@link #debug} with each trace call.
     */
    private static String debugSource;

    /**
     * The decoded string constants of this class.
     */
    private static final String[] stringTable;

    static {
        // Decodes the string constants from two encoded blocks, each made of
        // length-prefixed parts XOR-ed with a per-block key.
        final String[] strings = new String[32];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first block's first part length is given here rather than read from the string; that
        // is why offset starts at -1, so the increment at the top of the loop lands on 0.
        char partLength = 21;
        int offset = -1;
        int key = 120;
        boolean lastBlock = false;
        while (true) {
            offset++;
            // Each part is the partLength characters following the current offset, and the loop's
            // offset++ steps past the length character that precedes every later part.
            char chars[] = encoded.substring(offset, offset + partLength).toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the part, and each
                // character is XORed with the block key combined with that mask. Position 7
                // therefore reuses the mask of position 0.
                switch (i % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 211;
                        break;
                    case 2:
                        mask = 244;
                        break;
                    case 3:
                        mask = 156;
                        break;
                    case 4:
                        mask = 73;
                        break;
                    case 5:
                        mask = 130;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            // Each decoded part fills the next table slot in order, so the indices used throughout
            // the class depend on the order of parts across both blocks.
            strings[count++] = new String(chars).intern();
            offset += partLength;
            // When data remains in the block, the character at the new offset holds the length of
            // the next part.
            if (offset < encodedLength) {
                partLength = encoded.charAt(offset);
                continue;
            }
            // After the second block is exhausted the loop ends; after the first, the state is
            // reset for the second block.
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            // The second block's first length is the code value of the comma character, and it
            // uses its own key.
            partLength = ',';
            offset = -1;
            key = 251;
            lastBlock = true;
        }
        // The table must be assigned before the two lines below, because both the Debug lookup and
        // the trace source read entries from it.
        stringTable = strings;
        debug = Debug.getInstance(stringTable[24]);
        debugSource = stringTable[8];
    }
}
