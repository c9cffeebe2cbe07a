/*
 * Converts elliptic-curve private keys between software form and hardware key-token form. toHWKey
 * computes the public point as the private scalar times the curve generator and encodes both
 * halves into a token. It imports that token, then builds an ECPrivateHWKey in one of two ways
 * chosen by the attribute key type. toKeySpec reads the scalar back out of a key's external token
 * at fixed byte offsets, and toECPrivateKey passes that spec to a KeyFactory to get a software
 * key. All methods share the string table and the debug objects set up once in the static
 * initializer, and trace entry and exit only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

final class ECKeyTranslator {
    /**
     * Null when tracing is off; every trace call in this class is guarded by a null check on it.
     */
    private static Debug debug;
    private static String sourceClass;
    /**
     * Created only when debug is non-null, and buildKeyToken uses it only under the same guard, so
     * it is never dereferenced while null.
     */
    private static BufferEncoder helper;
    /**
     * Message and name table indexed by number; each method passes one fixed index as the
     * method-name argument of its trace calls, for example index 19 in toHWKey.
     */
    private static final String[] strings;

    // decodes the class's string table
    static {
        // Any throwable raised while building the table or looking up the debug instance is
        // rethrown unchanged through sneakyThrow, so class initialization fails with that
        // exception.
        try {
            String[] gstrings = new String[36];
            int sp = 0;
            String intern = "";
            int max = intern.length();
            int skip = '[';
            int pos = -1;
            loop0: while (true) {
                int lex = 192;
                pos++;
                // Each segment's length is taken from the character just before it; only the first
                // length is fixed.
                String clue = intern.substring(pos, pos + skip);
                int ks = -1;
                while (true) {
                    char[] pattern;
                    int c1 = (pattern = clue.toCharArray()).length;
                    int c2 = 0;
                    do {
                        char mask;
                        // The mask repeats every seven positions within a segment, and is combined
                        // with lex before being XORed into each character.
                        switch(c2 % 7) {
                            case 0:
                                mask = 181;
                                break;
                            case 1:
                                mask = 65;
                                break;
                            case 2:
                                mask = 182;
                                break;
                            case 3:
                                mask = 191;
                                break;
                            case 4:
                                mask = 109;
                                break;
                            case 5:
                                mask = 162;
                                break;
                            default:
                                mask = 198;
                                break;
                        }
                        pattern[c2] = (char)(pattern[c2] ^ (lex ^ mask));
                        c2++;
                    } while (c2 < c1);
                    String substring = new String(pattern);
                    substring = substring.intern();
                    switch(ks) {
                        case 0:
                            gstrings[sp++] = substring;
                            pos += skip;
                            if (pos < max) {
                                skip = intern.charAt(pos);
                                break;
                            }
                            break loop0;
                        default:
                            gstrings[sp++] = substring;
                            pos += skip;
                            if (pos < max) {
                                skip = intern.charAt(pos);
                                continue loop0;
                            }
                            intern = "";
                            max = intern.length();
                            skip = 2;
                            pos = -1;
                            break;
                    }
                    ks = 0;
                    lex = 123;
                    pos++;
                    clue = intern.substring(pos, pos + skip);
                }
            }
            // The table is assigned only after the loop exits, so the trace setup below can
            // already index into it.
            strings = gstrings;
            try {
                debug = Debug.getInstance(strings[20]);
                sourceClass = strings[12];
                // The buffer encoder is needed only to dump byte arrays into trace text, so it is
                // skipped when tracing is off.
                helper = debug != null ? new BufferEncoder() : null;
            }
            catch (RuntimeException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	/**
	 * Private and empty, so the class is used only through its static methods.
	 */
	private ECKeyTranslator() {
    }

    /**
     * Builds a hardware key from a software EC private key; extAttrs must be non-null, because its
     * key type selects how the result is built. Type 2 keeps both the unimported and the imported
     * token, and type 0 stores the imported token under a new label and builds the key from the
     * returned label bytes. Any other type raises InternalError.
     */
    static ECPrivateHWKey toHWKey(ECPrivateKey ekey, ECHWKeyAttributes extAttrs) throws InvalidKeyException {
        try {
            try {
                if (false) {
                    throw (InvalidParameterSpecException) null;
                }
                if (debug != null) {
                    debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[19], ekey, extAttrs);
                }
            }
            catch (InvalidParameterSpecException e) {
                throw passThrough(e);
            }

            BigInteger s = ekey.getS();
            ECParameterSpec ec = ekey.getParams();
            // The public point is derived from the private scalar rather than supplied, because
            // the token encoder needs both halves of the key pair.
            ECPoint p = ECPointMultiplier.multiply(s, ec.getGenerator(), ec.getCurve());
            ECPublicKeySpec ecpub = new ECPublicKeySpec(p, ec);
            ECPrivateKeySpec ecpriv = new ECPrivateKeySpec(s, ec);
            
            byte[] uninstalledExternalToken = KeyTokenBuilder.encodeKeyToken(ecpub, ecpriv, extAttrs);
            KeyPairUtils kpu = new KeyPairUtils();
            // The unimported token is kept, because case 2 passes it to the key alongside the
            // imported one.
            byte[] externalKeyToken = kpu.importExternalToken(uninstalledExternalToken, KeyPairUtils.KeyPairAlgorithm.EC);
            ECPrivateHWKey returnKey = null;
            try {
                if (false) {
                    throw (InvalidParameterSpecException) null;
                }
                // For example, a key type of 5 matches neither case and ends in the default
                // branch, which throws InternalError with the type number appended to the message.
                switch(extAttrs.getKeyType()) {
                    case 2:
                        try {
                            if (false) {
                                throw (InvalidParameterSpecException) null;
                            }
                            if (debug != null) {
                                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[19], strings[22]);
                            }

                            // The key holds both tokens, so toKeySpec can later read the scalar
                            // back from it.
                            returnKey = new ECPrivateHWKey(uninstalledExternalToken, externalKeyToken, ec, extAttrs);
                            break;
                        }
                        catch (InvalidParameterSpecException e) {
                            throw passThrough(e);
                        }
                    case 0:
                        try {
                            if (false) {
                                throw (InvalidParameterSpecException) null;
                            }
                            if (debug != null) {
                                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[19], strings[8]);
                            }
                            // Note that temp is whatever buildKeyToken returns, which is the
                            // generated label bytes and not a token.
                            byte[] temp = buildKeyToken(externalKeyToken);
                            returnKey = new ECPrivateHWKey(temp, ec, extAttrs);
                            break;
                        }
                        catch (InvalidParameterSpecException e) {
                            throw passThrough(e);
                        }
                    default:
                        try {
                            if (false) {
                                throw (InvalidParameterSpecException) null;
                            }
                            String msg = strings[24] + extAttrs.getKeyType();
                            InternalError ie = new InternalError(msg);
                            if (debug != null) {
                                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[19], ie);
                                debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[19]);
                            }
                            // InternalError is an Error, so it is not caught by the
                            // InvalidParameterSpecException handler below; the outer catch
                            // (Throwable) rethrows it unchanged.
                            throw ie;
                        }
                        catch (InvalidParameterSpecException e) {
                            throw passThrough(e);
                        }
                }
            }
            catch (InvalidParameterSpecException e) {
                try {
                    if (false) {
                        throw (InvalidParameterSpecException) null;
                    }
                    // The original exception is kept as the cause, so the caller sees
                    // InvalidKeyException but keeps the underlying detail.
                    InvalidKeyException ike = new InvalidKeyException(strings[13], e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[19], e);
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[19], ike);
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[19]);
                    }
                    throw ike;
                }
                catch (InvalidParameterSpecException e2) {
                    throw passThrough(e2);
                }
            }
            try {
                if (false) {
                    throw (InvalidParameterSpecException) null;
                }
                if (debug != null) {
                    // The exit trace records the key being returned; only this path reaches the
                    // return.
                    debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[19], returnKey);
                }

                return returnKey;
            }
            catch (InvalidParameterSpecException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Recovers the private scalar from the key's external token and pairs it with the key's own
     * curve parameters. A key with no external token cannot be exported, so it fails with
     * InvalidKeyException instead of returning null.
     */
    static ECPrivateKeySpec toKeySpec(ECPrivateHWKey key) throws InvalidKeyException {
        try {
            try {
                if (false) {
                    throw (InvalidKeyException) null;
                }
                if (debug != null) {
                    debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[6], key);
                }
            }
            catch (InvalidKeyException e) {
                throw passThrough(e);
            }
            
            ECPrivateKeySpec ret = null;
            BigInteger priv = null;

            byte[] token = key.getExternalKeyToken();
            if (token != null) {
                // extractScalar checks the token header first and throws InvalidKeyException on a
                // mismatch, which propagates unchanged from here.
                priv = extractScalar(token);

                ret = new ECPrivateKeySpec(priv, key.getParams());
                try {
                    if (false) {
                        throw (InvalidKeyException) null;
                    }
                    if (debug != null) {
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[6], ret);
                    }
                }
                catch (InvalidKeyException e) {
                    throw passThrough(e);
                }
                return ret;
            } else {
                InvalidKeyException ike = new InvalidKeyException(strings[18]);
                try {
                    if (false) {
                        throw (InvalidKeyException) null;
                    }
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[6], ike);
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[6]);
                    }
                }
                catch (InvalidKeyException e) {
                    throw passThrough(e);
                }
                throw ike;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Turns a hardware key into a software ECPrivateKey in two steps: extract the scalar through
     * toKeySpec, then generate a key from it with a KeyFactory. The factory is looked up by an
     * algorithm name and a provider name taken from the string table.
     */
    static ECPrivateKey toECPrivateKey(ECPrivateHWKey key) throws InvalidKeyException {
        try {
            try {
                if (false) {
                    throw (NoSuchProviderException) null;
                }
                if (debug != null) {
                    debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[3], key);
                }
            }
            catch (NoSuchProviderException e) {
                throw passThrough(e);
            }

            // Runs first, so a key with no external token fails before any factory lookup.
            ECPrivateKeySpec spec = toKeySpec(key);
            KeyFactory kf = null;
            try {
                // A missing provider or algorithm is an environment problem rather than a bad key,
                // so both are rethrown as RuntimeException with the cause attached.
                kf = KeyFactory.getInstance(strings[34], strings[26]);
            }
            catch (NoSuchProviderException e) {
                try {
                    if (false) {
                        throw (NoSuchProviderException) null;
                    }
                    RuntimeException re = new RuntimeException(strings[33], e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], e);
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], re);
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[3]);
                    }
                    throw re;
                }
                catch (NoSuchProviderException e1) {
                    throw passThrough(e1);
                }
            }
            catch (NoSuchAlgorithmException e) {
                try {
                    if (false) {
                        throw (NoSuchProviderException) null;
                    }
                    RuntimeException re = new RuntimeException(strings[15], e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], e);
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], re);
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[3]);
                    }
                    throw re;
                }
                catch (NoSuchProviderException e1) {
                    throw passThrough(e1);
                }
            }
            
            ECPrivateKey ret = null;
            try {
                // The cast assumes the factory returns an EC key for an EC spec; a spec the
                // factory rejects becomes InvalidKeyException.
                ret = (ECPrivateKey)kf.generatePrivate(spec);
            }
            catch (InvalidKeySpecException e) {
                try {
                    if (false) {
                        throw (NoSuchProviderException) null;
                    }
                    InvalidKeyException ike = new InvalidKeyException(strings[0], e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], e);
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[3], ike);
                        debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[3]);
                    }
                    throw ike;
                }
                catch (NoSuchProviderException e1) {
                    throw passThrough(e1);
                }
            }
            
            try {
                if (false) {
                    throw (NoSuchProviderException) null;
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[3], ret);
                }

                return ret;
            }
            catch (NoSuchProviderException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses a key token laid out at fixed byte positions: three header bytes are checked, then an
     * offset and a length select the scalar bytes. Input shorter than 84 bytes fails on the header
     * or field reads with ArrayIndexOutOfBoundsException.
     */
    private static BigInteger extractScalar(byte[] in) throws InvalidKeyException {
        try {
            try {
                if (false) {
                    throw (InvalidKeyException) null;
                }
                if (debug != null) {
                    debug.entry(8192L, sourceClass, strings[21], in);
                }
            }
            catch (InvalidKeyException e) {
                throw passThrough(e);
            }

            byte[] ecInt = null;
            BigInteger result = null;
            byte[] bGotValue = new byte[2];
            short shGotValue = 0;
            byte[] bScalarLen = new byte[2];
            short shScalarLen = 0;

            // Each header check uses its own message, so the trace shows which byte did not match.
            if (in[0] != 30) {
                InvalidKeyException ike = new InvalidKeyException(strings[29]);
                if (debug != null) {
                    debug.exception(8192L, sourceClass, strings[21], ike);
                    debug.exit(8192L, sourceClass, strings[21]);
                }
                throw ike;
            }

            if (in[8] != 32) {
                InvalidKeyException ike = new InvalidKeyException(strings[32]);
                if (debug != null) {
                    debug.exception(8192L, sourceClass, strings[21], ike);
                    debug.exit(8192L, sourceClass, strings[21]);
                }
                throw ike;
            }

            if (in[12] != 0) {
                InvalidKeyException ike = new InvalidKeyException(strings[2]);
                if (debug != null) {
                    debug.exception(8192L, sourceClass, strings[21], ike);
                    debug.exit(8192L, sourceClass, strings[21]);
                }
                throw ike;
            }

            // two-byte offset of the scalar, read from bytes 80 and 81
            ByteBuffer bb1 = ByteBuffer.allocate(2);
            bGotValue[0] = in[80];
            bGotValue[1] = in[81];

            bb1.put(bGotValue[0]).put(bGotValue[1]);
            // ByteBuffer defaults to big-endian, so bytes 0x00 and 0x10 give an offset of 16.
            shGotValue = bb1.getShort(0);

            // two-byte scalar length at bytes 82 and 83; the scalar starts at 84 plus the offset
            ByteBuffer bb2 = ByteBuffer.allocate(2);
            bScalarLen[0] = in[82];
            bScalarLen[1] = in[83];

            bb2.put(bScalarLen[0]).put(bScalarLen[1]);
            // The value is read as a signed short, so a length byte pair of 0x80 0x00 or above
            // reads as negative, and the allocation below throws NegativeArraySizeException.
            shScalarLen = bb2.getShort(0);

            ecInt = new byte[shScalarLen];

            // With offset 16 and length 32, bytes 100 through 131 are copied; a token too short
            // for that range makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(in, (84 + shGotValue), ecInt, 0, shScalarLen);

            // The signum of 1 reads the bytes as an unsigned magnitude, so a leading byte of 0xFF
            // still gives a positive scalar.
            result = new BigInteger(1, ecInt);

            try {
                if (false) {
                    throw (InvalidKeyException) null;
                }
                // overwrite the copied scalar bytes
                fillArray(ecInt, (byte)32);
                if (debug != null) {
                    debug.exit(8192L, sourceClass, strings[21]);
                }
                return result;
            }
            catch (InvalidKeyException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Passes an imported key token to CSNDKRCJ together with a freshly generated 64-byte label.
     * The output data and rule array are empty and both counts are zero. A nonzero return code
     * becomes JCECCARuntimeException carrying the return and reason codes. On success it returns
     * the generated label as Latin-1 bytes, without padding and without EBCDIC conversion.
     */
    private static byte[] buildKeyToken(byte[] pKeyToken) {
        try {
            try {
                if (debug != null) {
                    debug.entry(8192L, sourceClass, strings[1], pKeyToken);
                }
            }
            catch (IllegalArgumentException e) {
                throw passThrough(e);
            }

            byte[] outputData = new byte[0];
            byte[] keyLabel = new byte[64];
            byte[] ruleArray = new byte[0];
            hikmNativeInteger returnCode = new hikmNativeInteger(0);
            hikmNativeInteger reasonCode = new hikmNativeInteger(0);
            hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
            // The token length is passed as an input so the native call knows how many bytes of
            // pKeyToken to read.
            hikmNativeInteger keyTokenLength = new hikmNativeInteger(pKeyToken.length);
            hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
            
            HIKM hkm = new HIKM();
            byte[] newkey_nl = LabelUtils.generateLabel().getBytes(ByteUtils.latin1Charset);
            try {
                // The space fill must come before the copy, so that bytes after the label stay
                // blank; reversing the order would erase the label. A label longer than 64 bytes
                // makes the copy throw IndexOutOfBoundsException.
                fillArray(keyLabel, (byte)32);
                System.arraycopy(newkey_nl, 0, keyLabel, 0, newkey_nl.length);
                if (debug != null) {
                    debug.text(8192L, sourceClass, strings[1], strings[17]);
                }
            }
            catch (IllegalArgumentException e) {
                throw passThrough(e);
            }

            //use checkedLatin1ToEbcdic here.
            if (ByteUtils.isEbcdicPlatform()) {
                // The conversion replaces only the array sent to the native call; newkey_nl, which
                // is the value returned, stays in Latin-1.
                keyLabel = ByteUtils.checkedLatin1ToEbcdic(keyLabel);
            }

            if (null != debug) {
                String BuildChars = "\n" + helper.encodeBuffer(outputData);
                String BuildLabel = "\n" + helper.encodeBuffer(keyLabel);
                String BuildToken = "\n" + helper.encodeBuffer(pKeyToken);
                // The dump before the call records every input parameter, so it can be compared
                // with the post-call dump of the output fields.
                String BuildParms = strings[16] + returnCode.getValue() + strings[4] + reasonCode.getValue() + strings[11] + exitDataLength.getValue() + strings[9] + BuildChars + strings[31] + ruleArrayCount.getValue() + strings[25] + BuildLabel + strings[35] + keyTokenLength.getValue() + strings[14] + BuildToken + "\n";
                debug.text(Debug.TYPE_FINEST, sourceClass, strings[1], BuildParms);
            }

            try {
                // The return and reason codes are written into the hikmNativeInteger holders,
                // which is why they are read only after this call.
                hkm.CSNDKRCJ(returnCode, reasonCode, exitDataLength, outputData, ruleArrayCount, ruleArray, keyLabel, keyTokenLength, pKeyToken);
            }
            catch (IllegalArgumentException e) {
                try {
                    // An IllegalArgumentException from the call is wrapped with its text appended
                    // to the message, and keeps the original as the cause.
                    RuntimeException re = new RuntimeException(strings[7] + e, e);
                    if (debug != null) {
                        debug.exception(8192L, sourceClass, strings[1], e);
                        debug.exception(8192L, sourceClass, strings[1], re);
                        debug.exit(8192L, sourceClass, strings[1]);
                    }
                    throw re;
                }
                catch (IllegalArgumentException e1) {
                    throw passThrough(e1);
                }
            }

            if (null != debug) {
                String BuildChars = "\n" + helper.encodeBuffer(outputData);
                String BuildParms = strings[5] + returnCode.getValue() + strings[4] + reasonCode.getValue() + strings[11] + exitDataLength.getValue() + strings[9] + BuildChars + "\n";
                debug.text(Debug.TYPE_FINEST, sourceClass, strings[1], BuildParms);
            }
            
            try {
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, sourceClass, strings[1], strings[28] + returnCode + strings[27] + reasonCode);
                }
            }
            catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
            
            // Only a return code of zero counts as success; the reason code is reported but not
            // checked on its own.
            if (returnCode.getValue() != 0) {
                try {
                    JCECCARuntimeException ex = new JCECCARuntimeException(1, strings[30], strings[23] + returnCode.getValue() + strings[27] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
                    if (debug != null) {
                        debug.exception(8192L, sourceClass, strings[1], ex);
                        debug.exit(8192L, sourceClass, strings[1]);
                    }
                    throw ex;
                }
                catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }
            }
            
            try {
                if (debug != null) {
                    debug.exit(8192L, sourceClass, strings[1], newkey_nl);
                }

                return newkey_nl;
            }
            catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets every element of the array to newValue; an empty array is left unchanged, and a null
     * array throws NullPointerException from the loop, which is passed through.
     */
    private static void fillArray(byte[] toFill, byte newValue) {
        try {
            if (debug != null) {
                // The byte is boxed so that both arguments can go into the Object array used by
                // the entry trace.
                Object[] allArgs = new Object[]{toFill, new Byte(newValue)};
                debug.entry(8192L, sourceClass, strings[10], allArgs);
            }

            try {
                for(int i = 0; i < toFill.length; ++i) {
                    toFill[i] = newValue;
                }
            }
            catch (RuntimeException e) {
                throw passThrough(e);
            }

            try {
                if (debug != null) {
                    debug.exit(8192L, sourceClass, strings[10]);
                }
            }
            catch (RuntimeException e) {
                throw passThrough(e);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows e as it is; the caller's
     * outer catch (Throwable) then hands it to sneakyThrow.
     */
    private static Exception passThrough(Exception x) {
        return x;
    }

    /**
     * Rethrows any throwable, checked exceptions included, without wrapping and without a throws
     * clause: the cast to T is erased at runtime. It never returns normally; the RuntimeException
     * return type only lets callers write throw sneakyThrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
