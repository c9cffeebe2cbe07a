/*
 * Implements the provider's AlgorithmParameters engine for elliptic-curve domain parameters over
 * prime fields. It converts between ECParameterSpec, ECGenParameterSpec names and DER bytes, using
 * ECNamedCurve for curves known by OID. The four instance fields are empty until one of the
 * engineInit overloads runs, and every getter and engineToString read them, so init must come
 * first. For curves with no known OID, the static encode and decode helpers build or parse an
 * explicit SEQUENCE of version, field, curve, generator point, order and cofactor. Every method
 * reports entry, exit and exceptions to a shared static Debug object when one exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameters extends AlgorithmParametersSpi {
    /**
     * Curve, generator, order and cofactor stay null or zero until an engineInit call succeeds,
     * and they are replaced all together only after the input has been fully checked.
     */
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    /**
     * Null when Debug.getInstance returned nothing, and in that case every trace call in the class
     * is skipped.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Decoded once in the static block; messages and per-method trace tags are taken from it by
     * fixed index.
     */
    private static final String[] strings;

    // Decodes the string table, then sets up tracing
    static {
        // Sized for 55 entries, stored in the order they are decoded, which must match the indices
        // used throughout the class.
        String[] decoded = new String[55];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = 'J';
        int offset = -1;
        int key = 202;
        boolean secondBlob = false;
        // Each pass reads one chunk, XOR-decodes it and then reads the next chunk's length from
        // the character that follows it. The offset++ at the top steps over that length character.
        while (true) {
            offset++;
            char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // The mask repeats every seven characters of a chunk, and at the next step it is
                // combined with the pass key.
                switch (j % 7) {
                    case 0:
                        mask = 222;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 191;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 197;
                        break;
                    case 5:
                        mask = 241;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // While the blob has characters left, the character at the new offset gives the next
            // chunk's length.
            if (offset < blobLength) {
                chunkLength = blob.charAt(offset);
                continue;
            }
            // After the first blob ends, the second blob is read with its own key and starting
            // length. The loop stops only when the second blob is also used up.
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u001f';
            offset = -1;
            key = 196;
            secondBlob = true;
        }
        strings = decoded;
        // The tracing setup reads the table, so it must come after strings is assigned.
        debug = Debug.getInstance(strings[17]);
        debugTag = strings[32];
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[14]);
        }
        // Builds a temporary spec from the fields so the lookup compares the whole parameter set.
        // Calling this before engineInit fails on the null curve.
        ObjectIdentifier oid = ECNamedCurve.getOid(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
        if (oid != null) {
            byte[] encoding = ECNamedCurve.getEncoded(oid);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[14], strings[0]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[14], encoding);
            }
            return encoding;
        }
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[14], strings[34]);
        }
        ECField field = this.curve.getField();
        DerOutputStream derout = new DerOutputStream();
        try {
            // Writes version 1 first. engineInit(byte[]) reads this integer back and ignores its
            // value.
            derout.putInteger(1);
            // Only prime-field curves can be written explicitly. A binary-field curve fails here,
            // and the catch below wraps that error too.
            if (!(field instanceof ECFieldFp)) {
                IOException ex = new IOException(strings[47]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[14], ex);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[14]);
                }
                throw ex;
            }
            // The order must match decoding: field, curve coefficients, generator as an octet
            // string, order, then cofactor.
            derout.putDerValue(encodeField((ECFieldFp) field));
            derout.putDerValue(encodeCurve(this.curve));
            derout.putOctetString(encodePoint(this.generator, this.curve));
            derout.putInteger(this.order);
            derout.putInteger(this.cofactor);
            // Tag 48 is the DER SEQUENCE tag, so all the fields above become the contents of one
            // SEQUENCE.
            byte[] encoding = new DerValue((byte) 48, derout.toByteArray()).toByteArray();
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[14], encoding);
            }
            return encoding;
        } catch (IOException ioex) {
            IOException ex = new IOException(strings[52] + ioex.getMessage(), ioex);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[14], ioex);
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[14], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[14]);
            }
            throw ex;
        }
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[14], format);
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[14], strings[1] + format + strings[3]);
        }
        byte[] encoding = engineGetEncoded();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[14], encoding);
        }
        return encoding;
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[31], paramSpec);
        }
        if (paramSpec == null) {
            NullPointerException ex = new NullPointerException(strings[38]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[31], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[31]);
            }
            throw ex;
        }
        if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
            // Builds a new spec on each call, but it refers to the same curve and generator
            // objects held in the fields.
            ECParameterSpec result = new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[31], result);
            }
            return (T) paramSpec.cast(result);
        }
        InvalidParameterSpecException ex = new InvalidParameterSpecException(strings[30]);
        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[31], ex);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[31]);
        }
        throw ex;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[54], paramSpec);
        }
        if (!(paramSpec instanceof ECParameterSpec) && !(paramSpec instanceof ECGenParameterSpec)) {
            InvalidParameterSpecException ex = new InvalidParameterSpecException(strings[30]);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[54], strings[9]);
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
            }
            throw ex;
        }
        ECParameterSpec spec;
        if (paramSpec instanceof ECParameterSpec) {
            spec = (ECParameterSpec) paramSpec;
        } else {
            ECGenParameterSpec ecGenParamSpec = (ECGenParameterSpec) paramSpec;
            String name = ecGenParamSpec.getName();
            // A null result means the name is unknown. The name is then added to the exception
            // message, and the fields stay unchanged.
            spec = ECNamedCurve.getParameterSpecForName(name);
            if (spec == null) {
                InvalidParameterSpecException ex = new InvalidParameterSpecException(strings[43] + name);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
                }
                throw ex;
            }
        }
        // The fields are assigned only after the spec has been resolved, so a failed init leaves
        // any earlier parameters in place.
        this.curve = spec.getCurve();
        this.generator = spec.getGenerator();
        this.order = spec.getOrder();
        this.cofactor = spec.getCofactor();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
        }
    }

    @Override
    protected void engineInit(byte[] p) throws IOException {
        ECParameterSpec spec;
        IOException ex;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[54], p);
        }
        if (p == null) {
            NullPointerException ex2 = new NullPointerException(strings[7]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex2);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
            }
            throw ex2;
        }
        try {
            // Only the first DER value is read. The tag then chooses between explicit parameters
            // and a named curve.
            DerValue val = new DerInputStream(p).getDerValue();
            if (val.getTag() == 48) {
                DerInputStream derIn = val.getData();
                // Skips the version integer without checking its value.
                derIn.getInteger();
                // Order matters here: decodeCurve needs the field, and decodePoint needs the
                // curve's field size to know the coordinate width.
                ECFieldFp field = decodeField(derIn.getDerValue());
                EllipticCurve curve = decodeCurve(derIn.getDerValue(), field);
                ECPoint generator = decodePoint(derIn.getOctetString(), curve);
                BigInteger order = derIn.getInteger();
                int cofactor = 0;
                boolean hasCofactor = false;
                // The cofactor is optional. With no bytes left after the order, the cofactor is 0.
                if (derIn.available() != 0) {
                    hasCofactor = true;
                    cofactor = derIn.getInteger().intValue();
                }
                if (hasCofactor) {
                    spec = new ECParameterSpec(curve, generator, order, cofactor);
                } else {
                    spec = new ECParameterSpec(curve, generator, order, 0);
                }
            } else if (val.getTag() == 6) {
                spec = ECNamedCurve.getParameterSpecForName(val.getOID().toString());
                if (spec == null) {
                    // Thrown inside the try, so the catch below wraps it once more before it
                    // reaches the caller.
                    IOException ex3 = new IOException(strings[30]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex3);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
                    }
                    throw ex3;
                }
            } else {
                IOException ex4 = new IOException(strings[39]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex4);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
                }
                throw ex4;
            }
            this.curve = spec.getCurve();
            this.generator = spec.getGenerator();
            this.order = spec.getOrder();
            this.cofactor = spec.getCofactor();
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
            }
        } catch (IOException e) {
            ex = new IOException(strings[20], e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], e);
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[54], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
            }
            throw ex;
        }
    }

    @Override
    protected void engineInit(byte[] p, String format) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[54], p, format);
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[54], strings[15] + format + strings[3]);
        }
        engineInit(p);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[54]);
        }
    }

    @Override
    protected String engineToString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[41]);
        }
        String result = strings[22] + this.curve.getA() + strings[44] + this.curve.getB() + strings[28] + this.curve.getField().getFieldSize() + strings[26] + ECPointMultiplier.toHex(this.generator) + strings[48] + this.order.toString() + strings[19] + this.cofactor + "\n";
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[41], result);
        }
        return result;
    }

    /**
     * Writes the uncompressed point form: one byte 4, then x and y, each left-padded to n bytes.
     * For a 256-bit field, n = (256 + 7) >> 3 = 32, so the result is 65 bytes: x ends at index 32
     * and y fills indices 33 to 64.
     */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[33], point, curve);
        }
        if (point == null || curve == null) {
            NullPointerException ex = new NullPointerException(strings[45]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[33], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[33]);
            }
            throw ex;
        }
        // Rounds the field size up to whole bytes. For example, 521 bits gives (521 + 7) >> 3 = 66
        // bytes per coordinate.
        int n = curve.getField().getFieldSize() + 7 >> 3;
        // BigInteger.toByteArray may add a leading zero sign byte, such as 33 bytes for a 256-bit
        // value with the top bit set. Trimming it lets the length check below pass.
        byte[] xBytes = trimLeadingZeros(point.getAffineX().toByteArray());
        byte[] yBytes = trimLeadingZeros(point.getAffineY().toByteArray());
        // A coordinate wider than the field width cannot fit and is rejected rather than cut
        // short.
        if (xBytes.length <= n && yBytes.length <= n) {
            byte[] result = new byte[1 + (n << 1)];
            result[0] = 4;
            // Right-aligns x so that its last byte falls at index n. The bytes in front of it stay
            // zero as padding.
            System.arraycopy(xBytes, 0, result, n - xBytes.length + 1, xBytes.length);
            System.arraycopy(yBytes, 0, result, result.length - yBytes.length, yBytes.length);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[33], result);
            }
            return result;
        }
        IOException ex2 = new IOException(strings[49]);
        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[33], ex2);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[33]);
        }
        throw ex2;
    }

    /**
     * Accepts only the uncompressed form whose length matches the curve's field size exactly. For
     * a 256-bit field that means 65 bytes starting with 4.
     */
    static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[2], data, curve);
        }
        if (data == null || curve == null) {
            NullPointerException ex = new NullPointerException(strings[21]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[2], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[2]);
            }
            throw ex;
        }
        // The empty check comes first, so data[0] is never read from an empty array. A first byte
        // other than 4, such as a compressed-point prefix, is rejected.
        if (data.length == 0 || data[0] != 4) {
            IOException ex2 = new IOException(strings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[2], ex2);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[2]);
            }
            throw ex2;
        }
        int n = curve.getField().getFieldSize() + 7 >> 3;
        // The length must be exactly 2n + 1, for example 133 bytes when n is 66.
        if (data.length != (n << 1) + 1) {
            IOException ex3 = new IOException(strings[50]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[2], ex3);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[2]);
            }
            throw ex3;
        }
        byte[] xBytes = new byte[n];
        byte[] yBytes = new byte[n];
        System.arraycopy(data, 1, xBytes, 0, n);
        System.arraycopy(data, n + 1, yBytes, 0, n);
        // Signum 1 reads the padded bytes as unsigned, so a high top bit does not make the
        // coordinate negative.
        BigInteger x = new BigInteger(1, xBytes);
        BigInteger y = new BigInteger(1, yBytes);
        ECPoint result = new ECPoint(x, y);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[2], result);
        }
        return result;
    }

    /**
     * Strips leading zero bytes but always keeps at least one byte. A zero value such as {0, 0}
     * becomes {0}. Null input returns null.
     */
    private static byte[] trimLeadingZeros(byte[] arr) {
        int i;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[11], arr);
        }
        if (arr == null) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[11], strings[18]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[11], null);
            }
            return null;
        }
        // Stops one short of the end, so an all-zero array keeps its last byte.
        for (i = 0; i < arr.length - 1 && arr[i] == 0; i++) {
        }
        // With nothing to strip, the same array is returned rather than a copy.
        if (i == 0) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[11], strings[46]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[11], arr);
            }
            return arr;
        }
        byte[] result = new byte[arr.length - i];
        System.arraycopy(arr, i, result, 0, result.length);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[11], result);
        }
        return result;
    }

    /**
     * Writes a SEQUENCE of the a and b coefficients as octet strings, then the seed as a bit
     * string only when the curve has one. decodeCurve reads the same layout back.
     */
    private static DerValue encodeCurve(EllipticCurve c) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[25], c);
        }
        if (c == null) {
            NullPointerException ex = new NullPointerException(strings[4]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[25], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[25]);
            }
            throw ex;
        }
        try {
            // The coefficients are trimmed of sign bytes, so they are written in their shortest
            // unsigned length with no padding to the field size.
            byte[] a = trimLeadingZeros(c.getA().toByteArray());
            byte[] b = trimLeadingZeros(c.getB().toByteArray());
            byte[] seed = c.getSeed();
            DerOutputStream derOut = new DerOutputStream();
            derOut.putOctetString(a);
            derOut.putOctetString(b);
            if (seed != null) {
                derOut.putBitString(seed);
            }
            DerValue result = new DerValue((byte) 48, derOut.toByteArray());
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[25], result);
            }
            return result;
        } catch (IOException ioex) {
            IOException ex = new IOException(strings[37] + ioex.getMessage(), ioex);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[25], ioex);
                debug.exception(8192L, debugTag, strings[25], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[25]);
            }
            throw ex;
        }
    }

    /**
     * Reads coefficients a and b as unsigned octet strings, then an optional seed. A value that is
     * not a SEQUENCE is an error.
     */
    private static EllipticCurve decodeCurve(DerValue value, ECField field) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[35], value, field);
        }
        if (value == null || field == null) {
            NullPointerException ex = new NullPointerException(strings[10]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[35], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[35]);
            }
            throw ex;
        }
        try {
            if (value.getTag() == 48) {
                byte[] seed = null;
                DerInputStream derIn = value.getData();
                byte[] aBytes = derIn.getOctetString();
                BigInteger a = new BigInteger(1, aBytes);
                byte[] bBytes = derIn.getOctetString();
                BigInteger b = new BigInteger(1, bBytes);
                // A seed is present only if bytes remain after b, so a curve encoded without one
                // decodes with no seed.
                if (derIn.available() != 0) {
                    seed = derIn.getBitString();
                }
                EllipticCurve curve = null;
                if (seed == null) {
                    curve = new EllipticCurve(field, a, b);
                } else {
                    curve = new EllipticCurve(field, a, b, seed);
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[35], curve);
                }
                return curve;
            }
            IOException ex2 = new IOException(strings[42]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[35], ex2);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[35]);
            }
            throw ex2;
        } catch (IOException ioex) {
            IOException ex3 = new IOException(strings[5] + ioex.getMessage(), ioex);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[35], ioex);
                debug.exception(8192L, debugTag, strings[35], ex3);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[35]);
            }
            throw ex3;
        }
    }

    /**
     * Writes a SEQUENCE of an OID and the prime modulus. decodeField builds the same OID and
     * requires an exact match, so the two must be changed together.
     */
    private static DerValue encodeField(ECFieldFp p) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[29], p);
        }
        if (p == null) {
            NullPointerException ex = new NullPointerException(strings[12]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[29], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
            }
            throw ex;
        }
        try {
            ObjectIdentifier oid = new ObjectIdentifier(new int[0]);
            BigInteger modulus = p.getP();
            DerOutputStream derOut = new DerOutputStream();
            derOut.putOID(oid);
            derOut.putInteger(modulus);
            DerValue result = new DerValue((byte) 48, derOut.toByteArray());
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[29], result);
            }
            return result;
        } catch (IOException ioex) {
            IOException ex = new IOException(strings[13] + ioex.getMessage(), ioex);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[29], ioex);
                debug.exception(8192L, debugTag, strings[29], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
            }
            throw ex;
        }
    }

    /**
     * Accepts only a SEQUENCE whose OID equals the one encodeField writes. Other field types are
     * rejected with their own message before the generic error wrap.
     */
    private static ECFieldFp decodeField(DerValue value) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[16], value);
        }
        if (value == null) {
            NullPointerException ex = new NullPointerException(strings[6]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[16], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[16]);
            }
            throw ex;
        }
        ObjectIdentifier marker = new ObjectIdentifier(new int[0]);
        try {
            if (value.getTag() == 48) {
                DerInputStream derIn = value.getData();
                ObjectIdentifier oid = derIn.getOID();
                if (oid.equals(marker)) {
                    // The integer after the OID is the prime modulus of the field.
                    BigInteger modulus = derIn.getInteger();
                    ECFieldFp field = new ECFieldFp(modulus);
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[16], field);
                    }
                    return field;
                }
                IOException ex2 = new IOException(strings[36]);
                if (debug != null) {
                    debug.exception(8192L, debugTag, strings[16], ex2);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[16]);
                }
                throw ex2;
            }
            IOException ex3 = new IOException(strings[42]);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[16], ex3);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[16]);
            }
            throw ex3;
        } catch (IOException ioex) {
            IOException ex4 = new IOException(strings[24] + ioex.getMessage(), ioex);
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[16], ioex);
                debug.exception(8192L, debugTag, strings[16], ex4);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[16]);
            }
            throw ex4;
        }
    }

    /**
     * Gets an AlgorithmParameters object for a fixed algorithm name from a fixed provider and
     * loads the spec into it. An invalid spec surfaces as InvalidParameterSpecException.
     */
    static AlgorithmParameters toAlgorithmParameters(ECParameterSpec spec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[40], spec);
        }
        AlgorithmParameters algorithmParameters = null;
        try {
            algorithmParameters = AlgorithmParameters.getInstance(strings[51], strings[27]);
            algorithmParameters.init(spec);
        } catch (NoSuchAlgorithmException e) {
            RuntimeException ex = new RuntimeException(strings[53], e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[40], e);
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[40], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[40]);
            }
            throw ex;
        } catch (NoSuchProviderException e2) {
            RuntimeException ex2 = new RuntimeException(strings[23], e2);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[40], e2);
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[40], ex2);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[40]);
            }
            throw ex2;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[40], algorithmParameters);
        }
        return algorithmParameters;
    }
}
