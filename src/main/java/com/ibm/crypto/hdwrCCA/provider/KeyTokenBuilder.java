package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

/**
 * Utility class that builds CCA EC key tokens from key specs through the native
 * CSNDPKBJ service, and decodes CCA key tokens into public keys through the
 * native CSNDPKXJ service.
 */
final class KeyTokenBuilder {

    /** The class debugging object. */
    private static Debug debug;

    /** the class debugging output identifier string. */
    private static java.lang.String debugSource;

    /** The debugging types used by this class. */
    private static final long debugType = Debug.TYPE_PUBLIC,
            fineDebugType = Debug.TYPE_FINE,
            dumpDebugType = Debug.TYPE_FINEST,
            traceDebugType = 8192L;

    /** an encoder for dumping binary buffers in the debugging output. */
    private static BufferEncoder base64;

    /** the internal key buffer length - must be enough to handle all of the input and output buffers */
    private static final int bufferSize;

    /** an array of separate Strings used throughout this class. */
    private static final java.lang.String[] strings;

    static {
        final java.lang.String[] decoded = new java.lang.String[70];
        final int count = decodeStrings("", 33, 75, decoded, 0);
        decodeStrings("", 18, 152, decoded, count);
        strings = decoded;

        try {
            debug = Debug.getInstance(strings[40]);
            debugSource = strings[11];
            base64 = (debug != null) ? new BufferEncoder() : null;
        } catch (final java.lang.NullPointerException nullpointerexception) {
            throw wrapException(nullpointerexception);
        }

        IBMJCECCA.checkProvider();
        // this flags a 4096 capable token and area
        final boolean is4096RNGLSupported = HardwareFeatures.getIs4096RNGLSupported();
        bufferSize = is4096RNGLSupported ? 3500 : 2500;
        try {
            if (debug != null)
                debug.text(debugType | 0x8000L, debugSource, strings[36], (
                           HardwareFeatures.getICSFlevel() +
                           strings[39] + is4096RNGLSupported));
        } catch (final java.lang.NullPointerException nullpointerexception) {
            throw wrapException(nullpointerexception);
        }
    }

    /**
     * Private constructor as this class will only normally
     * do public static methods.
     */
    private KeyTokenBuilder() { }

    /**
     * Decodes one packed segment of the string table. Each entry is XOR-masked
     * and followed by the length of the next entry.
     *
     * @param packed the packed segment.
     * @param length the length of the first entry.
     * @param mask the mask of this segment.
     * @param out the array receiving the decoded entries.
     * @param count the number of entries already decoded.
     * @return the number of entries decoded so far.
     */
    private static int decodeStrings(final java.lang.String packed, int length, final int mask,
                                     final java.lang.String[] out, int count) {
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (mask ^ stringMask(index % 7)));
                index++;
            } while (index < chars.length);
            out[count++] = new java.lang.String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
        }
    }

    /**
     * The per position mask used when decoding the string table.
     *
     * @param position the position modulo 7.
     * @return the mask value.
     */
    private static int stringMask(final int position) {
        switch (position) {
            case 0:
                return 222;
            case 1:
                return 228;
            case 2:
                return 106;
            case 3:
                return 89;
            case 4:
                return 100;
            case 5:
                return 132;
            default:
                return 103;
        }
    }

    /**
     * Builds a CCA key token from the given EC key specs.
     * <p>
     * The curve type, field size, the private value S and the encoded public point
     * are laid out in a buffer that is passed, together with the key usage, to the
     * native CSNDPKBJ service.</p>
     * @param publickeyspec the public key spec.
     * @param keyspec the private key spec.
     * @param attributes -- attributes using the key usage
     * @return the CCA Key Token Structure as a binary array.
     */
    static byte[] encodeKeyToken(final ECPublicKeySpec publickeyspec,
                                 final ECPrivateKeySpec keyspec,
                                 final ECHWKeyAttributes attributes) {
        if (debug != null) debug.entry(debugType, debugSource, strings[26],
                                       new java.lang.Object[] {publickeyspec, keyspec, attributes});
        if (publickeyspec == null || keyspec == null) {
            final java.lang.NullPointerException cause = new java.lang.NullPointerException(strings[61]);
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[26], cause);
                debug.exit(debugType, debugSource, strings[26]);
            }
            throw cause;
        }
        // create and initialize local variables
        hikmNativeInteger token = new hikmNativeInteger(2);
        byte[] S_bytes; // byte array of S (transient)
        byte resp_keyToken[] = new byte[bufferSize];
        hikmNativeInteger resp_keyTokenLength = new hikmNativeInteger(0);

        //format the key parameters buffer
        java.security.spec.ECParameterSpec params = publickeyspec.getParams();
        final int keySize = params.getCurve().getField().getFieldSize();
        final String oidString = ECNamedCurve.getOidString(params);
        final ECNamedCurve.CurveType curveType = ECNamedCurve.getCurveType(oidString);
        if (debug != null) debug.text(debugType, debugSource, strings[26], strings[13]+oidString+strings[4]+keySize+strings[62]+curveType);

        final byte[] enc_key_usage;
        switch ( attributes.getKeyUsage() ) {
            case 4:
                if ( HardwareFeatures.getIsECCDiffieHellmanSupported() ) {
                    enc_key_usage = ByteUtils.encodeToBytes(strings[2]);
                } else {
                    final java.lang.InternalError cause = new java.lang.InternalError(strings[1]);
                    if (debug != null) {
                        debug.exception(debugType, debugSource, strings[26], cause);
                        debug.exit(debugType, debugSource, strings[26]);
                    }
                    throw cause;
                }
                break;
            case 3:
                enc_key_usage = ByteUtils.encodeToBytes(strings[25]);
                break;
            default:
                if ( ECHWKeyAttributes.DEFAULT_USAGE == 3 )
                { enc_key_usage = ByteUtils.encodeToBytes(strings[25]); } else
                { enc_key_usage = ByteUtils.encodeToBytes(strings[2]); }
                break;
        }

        if (debug != null) debug.text(debugType, debugSource, strings[26], strings[66]+new String(enc_key_usage));

        //the curve type goes in the high byte of the first short
        final int dOffset = 0;
        final java.nio.ByteBuffer length = java.nio.ByteBuffer.allocate(2);
        length.put(curveType.toByte());
        length.put((byte)0x00);
        writeShort(length.getShort(0), resp_keyToken, dOffset);

        //the field size
        int QOffset = dOffset + 2;
        writeShort((short)keySize, resp_keyToken, QOffset);

        //the length of S
        final int SOffset = QOffset + 2;
        S_bytes = keyspec.getS().toByteArray();
        S_bytes = stripLeadingZeros(S_bytes);
        writeShort((short)S_bytes.length, resp_keyToken, SOffset);

        //the length of the encoded point
        int CoordinateOffset = SOffset + 2;
        byte[] Q_bytes;
        try {
            Q_bytes = ECParameters.encodePoint(publickeyspec.getW(), params.getCurve());
        } catch (final java.io.IOException exception) {
            final java.lang.RuntimeException cause = new java.lang.RuntimeException(strings[51], exception);
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[26], exception);
                debug.exception(debugType, debugSource, strings[26], cause);
                debug.exit(debugType, debugSource, strings[26]);
            }
            throw cause;
        }
        writeShort((short)Q_bytes.length, resp_keyToken, CoordinateOffset);

        CoordinateOffset += 2; //S offset
        System.arraycopy(S_bytes, 0, resp_keyToken, CoordinateOffset, S_bytes.length);
        CoordinateOffset += S_bytes.length; //coordinate xy offset
        System.arraycopy(Q_bytes, 0, resp_keyToken, CoordinateOffset, Q_bytes.length);
        CoordinateOffset += Q_bytes.length; //total length
        resp_keyTokenLength.setValue(CoordinateOffset);

        //copy the used part of the buffer, the buffer itself is overwritten
        final byte[] kb = truncateBytes(resp_keyToken, resp_keyTokenLength.getValue());

        //create the CCA key token structure (token)
        final byte[] ccaToken = wrapKeyToken(enc_key_usage, token, kb, resp_keyTokenLength);

        //overwrite the key bytes with spaces after native CCA use
        fillBytes(kb, (byte)0x20);

        if (debug != null) debug.exit(debugType, debugSource, strings[26], ccaToken);
        return ccaToken;
    }

    /**
     * Decodes a CCA EC key token into a public key.
     *
     * @param encodedKeyBytes the CCA key token.
     * @return the decoded public key.
     * @throws java.security.InvalidKeyException if the given key token has an invalid format and/or decoding error.
     */
    static
    ECPublicKey decodeKeyToken(final byte[] encodedKeyBytes)
    throws java.security.InvalidKeyException {

        // create and initialize local variables
        byte[] encodedKey = null;
        java.security.spec.ECParameterSpec token2Params = null;

        if (debug != null) debug.entry(debugType, debugSource, strings[68], encodedKeyBytes);

        encodedKey = unwrapKeyToken(encodedKeyBytes);

        if (encodedKey.length < 22) {
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException("Key token too short: " + encodedKey.length);
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }

        //the token is rejected when byte 8 or byte 9 does not hold the expected value
        if (encodedKey[8] != 0x21 || encodedKey[9] != 0x00) {
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException(
                builder.append(strings[41]).append(encodedKey[8]).append(strings
                                                                          [44])
                       .append(encodedKey[9]).toString());
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }

        final ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.fromByte(encodedKey[16]);
        if (debug != null) debug.text(debugType, debugSource, strings[68], strings[55]+curveType);

        final java.nio.ByteBuffer dBuffer = java.nio.ByteBuffer.allocate(2);
        dBuffer.put(encodedKey[18]).put(encodedKey[19]);
        final short d = dBuffer.getShort(0);
        if (debug != null) debug.text(debugType, debugSource, strings[68], strings[15]+d);

        final java.nio.ByteBuffer QBuffer = java.nio.ByteBuffer.allocate(2);
        QBuffer.put(encodedKey[20]).put(encodedKey[21]);
        final short Q = QBuffer.getShort(0);
        if (debug != null) debug.text(debugType, debugSource, strings[68], strings[33]+Q);

        if (Q < 0 || Q > encodedKey.length - 22) {
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException("Invalid point length in key token: " + Q);
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }

        final byte[] Qb = new byte[Q];
        System.arraycopy(encodedKey, 22, Qb, 0, Q);

        token2Params = ECNamedCurve.getParameterSpec(curveType, d);
        if (token2Params == null) {
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException(
                builder.append(strings[8]).append(curveType).append(strings
                                                                         [46])
                       .append(d).toString());
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }

        final ECPoint Q_point;
        try {
            Q_point = ECParameters.decodePoint(Qb, token2Params.getCurve());
        } catch (final java.io.IOException exception) {
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException(strings[59],
                                                        exception);
            if (debug != null) {
                debug.text(debugType, debugSource, strings[68], (strings[27]+base64.encodeBuffer(Qb)));
                debug.exception(debugType, debugSource, strings[68], exception);
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }

        //construct the public key
        final ECPublicKey key;
        try {
            key = new ECPublicKey(encodedKey, Q_point, token2Params);
        } catch (final java.security.spec.InvalidParameterSpecException exception) {
            final java.security.InvalidKeyException cause
                = new java.security.InvalidKeyException(
                strings[45], exception);
            if (debug != null) {
                debug.exception(debugType, debugSource, strings[68], exception);
                debug.exception(debugType, debugSource, strings[68], cause);
                debug.exit(debugType, debugSource, strings[68]);
            }
            throw cause;
        }
        if (debug != null) debug.exit(debugType, debugSource, strings[68], key);
        return key;
    }


    /**
     *  This method passes the key buffer to the native CSNDPKBJ service to build a CCA format key token.
     *
     * @param enc_key_usage the encoded key usage
     * @param token the native integer passed with the key usage.
     * @param keyToken -- the key buffer
     * @param resp_KeyTokenLength -- the length of the key buffer
     * @return   byte[]  --- the CCA format token.
     */
    private static byte[] wrapKeyToken(final byte[] enc_key_usage,
                                       hikmNativeInteger token,
                                       final byte[] keyToken,
                                       hikmNativeInteger resp_KeyTokenLength) {
        if (debug != null) debug.entry(traceDebugType, debugSource, strings[48],
                                       new java.lang.Object[] {enc_key_usage, token, keyToken, resp_KeyTokenLength});
        final HIKM hikm = new HIKM();
        //create/set parameters
        final byte[] keyValue = new byte[0];
        final byte[] algoStuff = new byte[0];
        final byte[] optStuff = new byte[0];
        final byte[] additionalControl = new byte[0];
        final byte[] reserved = new byte[0];
        final byte[] keyName = new byte[0];
        final byte[] exitData = new byte[0];
        final byte[] clear_key_token = new byte[bufferSize];
        final hikmNativeInteger returnCode = new hikmNativeInteger(0);
        final hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        final hikmNativeInteger key = new hikmNativeInteger(0);
        final hikmNativeInteger algo = new hikmNativeInteger(0);
        final hikmNativeInteger opt = new hikmNativeInteger(0);
        final hikmNativeInteger additionalControlLength = new hikmNativeInteger(0);
        final hikmNativeInteger reservedLength = new hikmNativeInteger(0);
        final hikmNativeInteger keyNameLength = new hikmNativeInteger(0);
        final hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        //the buffer length is the maximum length of the clear key token buffer
        final hikmNativeInteger clear_key_tokenLength = new hikmNativeInteger(bufferSize);
        final byte[] key_usage = (byte[]) enc_key_usage.clone();

        if (null != debug) {
            final java.lang.String DUMPenc_key_usage = "\n"+base64.encodeBuffer(key_usage);
            final java.lang.String DUMPkeyToken = "\n"+base64.encodeBuffer(keyToken);
            final java.lang.String DUMPkeyName = "\n"+base64.encodeBuffer(keyName);
            final java.lang.String DUMPkeyValue = base64.encodeBuffer(keyValue);
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            debug.text(dumpDebugType, debugSource, strings[48], (builder.append(strings[6]).append(returnCode.getValue()).append(strings[20])
                                                                                  .append(reasonCode.getValue())
                                                                                  .append(strings[47])
                                                                                  .append(token.getValue())
                                                                                  .append(strings[42])
                                                                                  .append(DUMPenc_key_usage).append(strings[16])
                                                                                  .append(resp_KeyTokenLength.getValue())
                                                                                  .append(strings[19])
                                                                                  .append(DUMPkeyToken)
                               .append(strings[14]).append(keyNameLength.getValue()).append(strings[9]).append(DUMPkeyName)
                               .append(strings[43]).append(key).append(strings[38]).append(DUMPkeyValue).append(strings[32])
                               .append(clear_key_tokenLength.getValue()).append("\n").toString()));
        }

        try {
            hikm.CSNDPKBJ(returnCode,
                    reasonCode,
                    exitDataLength,
                    exitData,
                    token,
                    key_usage,
                    resp_KeyTokenLength,
                    keyToken,
                    keyNameLength,
                    keyName,
                    key,
                    keyValue,
                    algo,
                    algoStuff,
                    opt,
                    optStuff,
                    additionalControlLength,
                    additionalControl,
                    reservedLength,
                    reserved,
                    clear_key_tokenLength,
                    clear_key_token);
        } catch (final java.lang.IllegalArgumentException etype) {
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            final java.lang.RuntimeException cause = new java.lang.RuntimeException(
                      builder.append(strings[0]).append(etype).toString(), etype);
            if (debug != null) {
                debug.exception(traceDebugType, debugSource, strings[48], etype);
                debug.exception(traceDebugType, debugSource, strings[48], cause);
                debug.exit(traceDebugType, debugSource, strings[48]);
            }
            throw cause;
        }

        if (debug != null) debug.text(fineDebugType, debugSource, strings[48], (strings[60]+returnCode.getValue()+strings[64]+reasonCode.getValue()));

        final byte[] resp_keyToken = truncateBytes(clear_key_token, clear_key_tokenLength.getValue());

        if (null != debug) {
            final java.lang.String DUMPnative_clear_key_token = "\n"+base64.encodeBuffer(resp_keyToken);
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            debug.text(dumpDebugType, debugSource, strings[48], (builder.append(strings[10]).append(returnCode.getValue()).append(strings[20])
                                                                                 .append(reasonCode.getValue())
                                                                                 .append(strings[32])
                                                                                 .append(clear_key_tokenLength.getValue()).append(strings[29])
                                                                                 .append(DUMPnative_clear_key_token)
                                                                                 .append("\n").toString()));
        }
        //a nonzero return code from the native call is reported as a JCECCARuntimeException
        if (returnCode.getValue() != 0) {
            final JCECCARuntimeException cause =
                new JCECCARuntimeException(
                    1, strings[52],
                     strings[67]+returnCode.getValue()+strings[7]+reasonCode.getValue(),
                    returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(traceDebugType, debugSource, strings[48], cause);
                debug.exit(traceDebugType, debugSource, strings[48]);
            }
            throw cause;
        }
        if (debug != null) debug.exit(traceDebugType, debugSource, strings[48], resp_keyToken);
        return resp_keyToken;
    }


    /**
     *  This method passes a CCA format key token to the native CSNDPKXJ service.
     *
     * @param keyToken -- the key token
     * @return   byte[]  --- the token returned by the native service.
     */
    private static byte[] unwrapKeyToken(byte[] keyToken) {
        try {
            if (debug != null) debug.entry(traceDebugType, debugSource, strings[35], keyToken);
        } catch (final java.lang.IllegalArgumentException exception) {
            throw wrapException(exception);
        }

        //create/set parameters
        final HIKM hikm = new HIKM();
        byte[] keyValue = new byte[0];
        byte[] keyUsage = new byte[0];
        final hikmNativeInteger returnCode = new hikmNativeInteger(0);
        final hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        final hikmNativeInteger keyValueLength = new hikmNativeInteger(0);
        final hikmNativeInteger keyUsageLength = new hikmNativeInteger(0);
        //Given param length equals number of bytes in the keyToken
        final hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);
        final byte[] key = (byte[])keyToken.clone();
        //convert the key token to EBCDIC on EBCDIC platforms
        final byte[] enc_key_token = ByteUtils.isEbcdicPlatform() ?
        ByteUtils.checkedLatin1ToEbcdic(key) : key;
        final byte[] resp_keyToken = new byte[bufferSize];
        final hikmNativeInteger resp_keyTokenSize = new
                hikmNativeInteger(bufferSize);

        if (null != debug) {
            final java.lang.String DUMPkey_value = "\n"+base64.encodeBuffer(keyValue);
            final java.lang.String DUMPkey_usage = "\n"+base64.encodeBuffer(keyUsage);
            final java.lang.String DUMPsupplied_key_token = "\n"+base64.encodeBuffer(enc_key_token);
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            debug.text(dumpDebugType, debugSource, strings[35],
                       (builder.append(strings[58]).append(returnCode.getValue()).append(strings[37])
                                            .append(reasonCode.getValue()).append(strings[49])
                                            .append(keyValueLength.getValue()).append(strings[17])
                                            .append(DUMPkey_value).append(strings[28])
                                            .append(keyUsageLength.getValue()).append(strings[54])
                                            .append(DUMPkey_usage).append(strings[22])
                                            .append(keyTokenLength.getValue()).append(strings[65])
                            .append(DUMPsupplied_key_token).append(strings[21])
                            .append(resp_keyTokenSize.getValue()).append("\n").toString()));
        }

        try {
            hikm.CSNDPKXJ(returnCode, reasonCode, keyValueLength, keyValue,
                          keyUsageLength, keyUsage, keyTokenLength, enc_key_token,
                          resp_keyTokenSize, resp_keyToken);
        } catch (final java.lang.IllegalArgumentException etype) {
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            final java.lang.RuntimeException cause = new java.lang.RuntimeException(
                      builder.append(strings[30]).append(etype).toString(), etype);
            if (debug != null) {
                debug.exception(traceDebugType, debugSource, strings[35], etype);
                debug.exception(traceDebugType, debugSource, strings[35], cause);
                debug.exit(traceDebugType, debugSource, strings[35]);
            }
            throw cause;
        }

        if (debug != null) debug.text(fineDebugType, debugSource, strings[35], (strings[5]+returnCode.getValue()
                                                                                  + strings[64] +reasonCode.getValue()));

        byte[] cca_priv = truncateBytes(resp_keyToken, resp_keyTokenSize.getValue());

        if (null != debug) {
            final java.lang.String DUMPpriv_key_token = "\n"+base64.encodeBuffer(keyValue);
            final java.lang.String DUMPsupplied_key_token = "\n"+base64.encodeBuffer(enc_key_token);
            final java.lang.String DUMPclear_key_token = "\n"+base64.encodeBuffer(cca_priv);
            final java.lang.StringBuilder builder = new java.lang.StringBuilder();
            debug.text(dumpDebugType, debugSource, strings[35],
                       (builder.append(strings[53]).append(returnCode.getValue()).append(strings[37])
                                            .append(reasonCode.getValue()).append(strings[49])
                                            .append(keyValueLength.getValue()).append(strings[17])
                                            .append(DUMPpriv_key_token).append(strings[22])
                                            .append(keyTokenLength.getValue()).append(strings[65])
                            .append(DUMPsupplied_key_token).append(strings[21])
                            .append(resp_keyTokenSize.getValue()).append(strings[23])
                            .append(DUMPclear_key_token).append("\n").toString()));
        }

        if (returnCode.getValue() != 0) {
            final JCECCARuntimeException cause =
                new JCECCARuntimeException(
                    1, strings[57],
                     strings[50]+returnCode.getValue()+strings[7]+reasonCode.getValue(),
                    returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(traceDebugType, debugSource, strings[35], cause);
                debug.exit(traceDebugType, debugSource, strings[35]);
            }
            throw cause;
        }

        fillBytes(enc_key_token, (byte)0x20);
        if (debug != null)
            debug.exit(traceDebugType, debugSource, strings[35], cca_priv);
        return cca_priv;
    }

    /**
     * Copies the leading part of a byte array and overwrites the input array with spaces.
     * A length of zero returns the input array unchanged.
     *
     * @param bys the given input array.
     * @param newlen the length of the output array.
     * @return an array of length `newlen' with the leading data of the input array.
     */
    private static byte[] truncateBytes(final byte[] bys, final int newlen) {
        if (debug != null) debug.entry(traceDebugType, debugSource, strings[56],
                                       new java.lang.Object[] {bys, new java.lang.Integer(newlen)});
        try {
            if (newlen > bys.length || newlen < 0) {
                final java.lang.RuntimeException cause = new java.lang.RuntimeException(
                                                    strings[69] + bys.length +
                                                    strings[18] + newlen);
                if (debug != null) {
                    debug.exception(traceDebugType, debugSource, strings[56], cause);
                    debug.exit(traceDebugType, debugSource, strings[56]);
                }
                throw cause;
            }
            if (newlen == 0) {
                if (debug != null) {
                    debug.text(traceDebugType, debugSource, strings[56], strings[24]);
                    debug.exit(traceDebugType, debugSource, strings[56], bys);
                }
                return bys;
            }
            final byte[] trun = new byte[newlen];
            if (debug != null) debug.text(traceDebugType, debugSource, strings[56], strings[63]+bys.length);
            System.arraycopy(bys, 0, trun, 0, newlen);
            if (debug != null) debug.text(traceDebugType, debugSource, strings[56], strings[3]+trun.length);
            fillBytes(bys, (byte)0x20);
            if (debug != null) debug.exit(traceDebugType, debugSource, strings[56], trun);
            return trun;
        } catch (final java.lang.NullPointerException exception) {
            throw wrapException(exception);
        }
    }

    /**
     * A utility method that fills a byte array with a single specified value.
     *
     * @param bys the given input array.
     * @param value the value to fill the byte array with.
     */
    private static void fillBytes(final byte[] bys, final byte value) {
        if (debug != null) debug.entry(traceDebugType, debugSource, strings[31],
                                       new java.lang.Object[] {bys, new java.lang.Byte(value)});
        try {
            for (int i = 0; i < bys.length; i++) {
                bys[i] = value;
            }
            if (debug != null) debug.exit(traceDebugType, debugSource, strings[31]);
        } catch (final java.lang.NullPointerException exception) {
            throw wrapException(exception);
        }
    }

    /**
     * Writes a `short' as two bytes, putting a leading zero before a value that
     * encodes to a single byte.
     * @param in the given `short'.
     * @param bys array where the `short' will go.
     * @param pos array position to begin putting the `short'.
     */
    private static void writeShort(final short in, final byte[] bys, int pos) {
        java.math.BigInteger x = null;
        if (debug != null) debug.entry(traceDebugType, debugSource, strings[12],
                                       new java.lang.Object[] {new java.lang.Short(in), bys, new java.lang.Integer(pos)});
        x = new java.math.BigInteger((new java.lang.Short(in)).toString());
        if (x.toByteArray().length != 2) {
            bys[pos] = 0x00;
            pos++;
        }
        try {
            System.arraycopy(x.toByteArray(), 0, bys, pos, x.toByteArray().length);
            if (debug != null) debug.exit(traceDebugType, debugSource, strings[12]);
        } catch (final java.lang.NullPointerException exception) {
            throw wrapException(exception);
        }
    }

    /**
     * A utility to strip the leading zeros from a byte array without altering the remaining data.
     * At least one byte is always kept.
     * Used to strip leading zeros from the `S' value for passing to native.
     *
     * @param x the given input array.
     * @return the data with any leading zeros removed.
     */
    private static byte[] stripLeadingZeros(final byte[] x) {
        int i = 0;
        if (debug != null) debug.entry(traceDebugType, debugSource, strings[34], x);
        try {
            while (i < x.length - 1 && x[i] == 0) { i++; }
            if (i == 0) {
                if (debug != null) debug.exit(traceDebugType, debugSource, strings[34], x);
                return x;
            }
            final byte b[] = new byte[x.length - i];
            System.arraycopy(x, i, b, 0, b.length);
            if (debug!=null) debug.exit(traceDebugType, debugSource, strings[34], b);
            return b;
        } catch (final java.lang.NullPointerException exception) { throw wrapException(exception); }
    }

    /**
     * Returns the given exception unchanged, so that it may be rethrown.
     *
     * @param exception the exception to be rethrown.
     * @return the same exception.
     */
    private static java.lang.RuntimeException wrapException(final java.lang.RuntimeException exception) {
        return exception;
    }
}
