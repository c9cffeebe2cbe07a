/*
 * Implements an RSA signature service that hashes input with a MessageDigest and passes the
 * finished hash to Crypto for signing or verifying. A caller first runs engineInitSign or
 * engineInitVerify, which turn the key into a byte token and reset the digest. Data is then fed
 * through engineUpdate, and engineSign or engineVerify finishes the hash and hands it on with the
 * matching token. Debug text, provider names and exception messages all come from a static string
 * table that the static initializer builds once and m reads. Both parameter setters and the
 * parameter getter always throw.
 */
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
import java.security.spec.AlgorithmParameterSpec;

/**
 * An instance can hold a signing token and a verifying token at the same time if both init methods
 * have been called; each operation reads only its own token, but both share the one digest.
 */
public final class MD2withRSA extends SignatureSpi {

    /**
     * Assigned from table entry 10 in the static initializer and passed as the tag to every debug
     * call.
     */
    private static String debugTag;

    /**
     * Decoded string table.
     */
    private static final String[] stringTable;

    /**
     * Debugging object.
     */
    private static Debug debug;

    /**************************************************************************
     *
     * the form of the key(s) used in Crypto.
     */
    private byte[] privateKeyToken;
    private byte[] publicKeyToken;

    /**************************************************************************
     *
     * the key token of the imported RSA key and the external key token it is
     * imported from.
     */
    private byte[] importedKeyToken;
    /**
     * Each successful engineInitSign sets importedKeyToken to null; only the retry path in
     * engineSign sets it again.
     */
    private byte[] externalKeyToken;

    /**************************************************************************
     *
     * the digest and its name *.
     */
    private MessageDigest digest;
    /**
     * Set in the constructor from table entry 13 and passed unchanged to every Crypto sign and
     * verify call.
     */
    private String digestName = null;

    /**************************************************************************
     * Initializes the <code>MD2withRSA</code> object.
     */
    public MD2withRSA() throws RuntimeException {

        digestName = m(13);

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(22));
        }
        try {
            // The digest comes from the provider named by entry 16 if it is installed, otherwise
            // from entry 27 if installed, otherwise from entry 26 with no presence check.
            if (Security.getProvider(m(16)) != null) {

                digest = MessageDigest.getInstance(m(23), m(16));
            } else {

                if (Security.getProvider(m(27)) != null) {

                    digest = MessageDigest.getInstance(m(23), m(27));
                } else {

                    digest = MessageDigest.getInstance(m(23), m(26));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, m(22), e);
            }
            // Both checked lookup failures are rethrown unchecked, keeping only the message text,
            // so a failed digest lookup makes construction fail.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException f) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, m(22), f);
            }
            throw new RuntimeException(f.getMessage());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(22));
        }

    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(19), params);
            debug.text(Debug.TYPE_PUBLIC, debugTag, m(19), m(8));
        }
        // No parameter spec is accepted, including null; the entry is logged and the call always
        // fails.
        throw new UnsupportedOperationException(m(25));
    }

    @Override
    protected void engineSetParameter(String param, Object value)
        throws UnsupportedOperationException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(19), param, value);
            debug.text(Debug.TYPE_PUBLIC, debugTag, m(19), m(8));
        }
        throw new UnsupportedOperationException(m(25));
    }

    @Override
    protected Object engineGetParameter(String param)
        throws UnsupportedOperationException {
        /* we will not have any parameters*/
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(24), param);
            debug.text(Debug.TYPE_PUBLIC, debugTag, m(24), m(7));
        }
        throw new UnsupportedOperationException(m(12));
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(17), privateKey);
        }

        // A hardware key already carries its token, so it is used directly along with its external
        // token, which enables the import retry in engineSign.
        if (privateKey instanceof RSAPrivateHWKey) {

            privateKeyToken = ((RSAPrivateHWKey) privateKey).getToken();
            externalKeyToken = ((RSAPrivateHWKey) privateKey)
                .getExternalKeyToken();
            importedKeyToken = null;
            // Resetting here discards any data fed in before this init, so a signature covers only
            // input given after the latest init.
            digest.reset();
        } else if (privateKey instanceof PKCS11RSAPrivateKey
            && Boolean.TRUE.equals(((PKCS11RSAPrivateKey) privateKey)
                .getSensitive())) {
            // A sensitive PKCS#11 key is used only when the boolean attribute is true; it is then
            // addressed by its label instead of by key material.
            if (KeyAttributes
                .getBooleanAttribute((PKCS11RSAPrivateKey) privateKey)) {

                String keyLabel =
                    KeyAttributes
                        .getKeyLabel((PKCS11RSAPrivateKey) privateKey);

                if (keyLabel == null) {
                    InvalidKeyException ex =
                        new InvalidKeyException(m(9));

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                            m(17), ex);
                        debug.exit(Debug.TYPE_FINE, debugTag,
                            m(17));
                    }
                    throw ex;
                } else {
                    // ISO-8859-1 turns each label character below 256 into one byte, so a
                    // 6-character label gives a 6-byte token; externalKeyToken is not changed on
                    // this path.
                    privateKeyToken = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
                    importedKeyToken = null;
                    digest.reset();
                }
            } else {
                InvalidKeyException ex =
                    new InvalidKeyException(m(1));

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        m(17), ex);
                    debug.exit(Debug.TYPE_FINE, debugTag,
                        m(17));
                }
                throw ex;
            }
        } else if (privateKey instanceof RSAPrivateKey) {

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, m(17), m(14));
            }

            try {
                // Any other RSA private key is rebuilt from its encoding into a hardware key
                // token. Setting externalKeyToken to null means the import retry in engineSign
                // never fires for such keys.
                privateKeyToken =
                    (new RSAPrivateHWKey(privateKey.getEncoded())).getToken();
                externalKeyToken = null;
                importedKeyToken = null;
                digest.reset();
            } catch (Exception f) {
                // Any conversion failure is wrapped, with the original exception kept as the
                // cause.
                InvalidKeyException ex =
                    new InvalidKeyException(f.getMessage(), f);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, m(17), f);
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, m(17), ex);
                    debug.exit(Debug.TYPE_FINE, debugTag, m(17));
                }
                throw ex;
            }
        } else {
            InvalidKeyException ex = new InvalidKeyException(m(21) + privateKey);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, m(17), ex);
                debug.exit(Debug.TYPE_FINE, debugTag, m(17));
            }
            throw ex;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(17));
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(3), publicKey);
        }

        // The unqualified RSAPublicKey is this package's own class, which is distinct from the
        // standard interface tested in the next branch.
        if (publicKey instanceof RSAPublicKey) {

            publicKeyToken = ((RSAPublicKey) publicKey).getToken();
            digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {

            // A standard RSA public key is converted through its encoding into this package's key
            // class to obtain a token.
            publicKeyToken = (new RSAPublicKey(publicKey.getEncoded())).getToken();
            digest.reset();
        } else {

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, m(3),
                    m(5) + publicKey + m(4));
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, m(3));
            }
            // The rejected key's string form is appended to the message to identify it.
            throw new InvalidKeyException(m(15) + publicKey);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(3));
        }
    }

    @Override
    protected void engineUpdate(byte b) {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(11), new Byte(b));
        }

        // Bytes accumulate in the digest until engineSign or engineVerify completes it.
        digest.update(b);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(11));
        }
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {

        if (debug != null) {
            Object[] obj =
                    new Object[] { b, new Integer(off), new Integer(len) };
            debug.entry(Debug.TYPE_FINE, debugTag, m(11), obj);
        }

        digest.update(b, off, len);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(11));
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(20));
        }

        // digest() finishes the hash and resets the digest, so the next message with the same key
        // starts from empty.
        byte[] in = digest.digest();

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(28) + new String(in));
        }

        byte[] signature = null;
        Crypto crypto = new Crypto();

        try {
            // Once a retry has imported the external token, later signatures go straight to the
            // imported token until the next engineSignInit-style reset in engineInitSign.
            if (importedKeyToken != null) {
                signature =
                        crypto
                                .sign(importedKeyToken, in, 0, in.length,
                                        Crypto.Algorithm.RSA, true, digestName);
            } else {
                signature =
                    crypto.sign(privateKeyToken, in, 0, in.length, Crypto.Algorithm.RSA, true, digestName);
            }
        } catch (JCECCARuntimeException ex) {

            // Only this exact return and reason code pair triggers a retry, and only when the key
            // came with an external token and the private token is longer than 64 bytes; every
            // other failure is rethrown unchanged.
            if ((ex.getReturnCode() == 8) && (ex.getReasonCode() == 48) &&
                (externalKeyToken != null) && (privateKeyToken.length > 64)) {

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, m(20), ex);
                    debug.text(Debug.TYPE_FINE, debugTag, m(20), m(2));
                    debug.text(Debug.TYPE_FINE, debugTag, m(20), m(18));
                }

                // The imported token is stored in the field so it is reused by later calls; if the
                // import or the second sign throws, that exception leaves the method.
                importedKeyToken =
                    (new KeyPairUtils())
                        .importExternalToken(externalKeyToken,
                            KeyPairUtils.KeyPairAlgorithm.RSA);
                signature =
                        crypto.sign(importedKeyToken, in, 0, in.length,
                            Crypto.Algorithm.RSA, true, digestName);
            } else {

                throw ex;
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(20), signature);
        }
        return signature;
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {

        // The hash is taken before the entry log and resets the digest whether or not verification
        // succeeds.
        byte[] in = digest.digest();
        boolean result;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, m(6), signature);
        }

        // The whole signature array is checked, from offset 0 to its length, against the public
        // token set by engineInitVerify.
        result =
                (new Crypto())
                        .verify(publicKeyToken, in, 0, in.length, signature, 0,
                                signature.length, Crypto.Algorithm.RSA, true, digestName);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, m(6), result);
        }

        return result;
    }

    static {
        // 29 slots cover indices 0 to 28, the range m is called with in this class.
        String[] table = new String[29];
        int ktableidx = 0;

        String encodedString = "";
        int encodedLength = encodedString.length();
        // The first string of the first part has a fixed length of 9; each later string's length
        // is read from the character just before it.
        int nbytes = 9;
        int bytecount = -1;
        int stringkey = 223;
        boolean secondPart = false;

        while (true) {
            bytecount++;
            // Takes the next nbytes characters starting at bytecount, which the increment above
            // has moved past the length character.
            char[] xorarray = encodedString.substring(bytecount,
                bytecount + nbytes).toCharArray();

            /*
             * each character is xor'd with the string key and a mask that
             * depends on its position.
             */
            int keyindex = 0;
            do {
                int mask;
                // The mask repeats every 7 positions; for example position 8 uses the case 1 mask
                // because 8 % 7 is 1. Each character is XORed with the mask combined with the
                // current part's key.
                switch (keyindex % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 229;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 175;
                        break;
                    default:
                        mask = 221;
                        break;
                }
                xorarray[keyindex] = (char) (xorarray[keyindex] ^ (stringkey ^ mask));
                keyindex++;
            } while (keyindex < xorarray.length);

            // Strings are stored in the order they are decoded, so table indices follow that order
            // across both parts.
            table[ktableidx++] = new String(xorarray).intern();

            // After the skip, bytecount points at the length character of the next string, if
            // there is one.
            bytecount += nbytes;
            if (bytecount < encodedLength) {
                /* the length of the next string precedes it */
                nbytes = encodedString.charAt(bytecount);
                continue;
            }
            // The loop stops when the second part runs out of characters.
            if (secondPart) {
                break;
            }

            /* switch to the second encoded part, which uses another key */
            encodedString = "";
            encodedLength = encodedString.length();
            // The second part begins with a fixed length of 10 and uses a different key, and its
            // strings continue at the next table index.
            nbytes = 10;
            bytecount = -1;
            stringkey = 47;
            secondPart = true;
        }

        stringTable = table;
        // debug may be null, which is why every debug call in the class is guarded by a null
        // check.
        debug = Debug.getInstance(table[0]);
        debugTag = table[10];
    }

    /**
     * An index outside 0 to 28 throws ArrayIndexOutOfBoundsException.
     */
    private static String m(int i) {
        return stringTable[i];
    }
}
