/*
 * An elliptic-curve public key that keeps its point and curve parameters and an extra byte token.
 * The token is either built by KeyPairUtils from a named curve or supplied by the caller. One
 * constructor takes an encoded key and lets decode fill the point and parameters through
 * parseKeyBits. The other two take the point and parameters directly, then build the algorithm id
 * and encoded key bits before calling encode. Every method traces entry, exit and exceptions only
 * when the shared static debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

public final class ECPublicKey extends X509Key 
    implements java.security.interfaces.ECPublicKey, 
               java.security.interfaces.ECKey, 
               java.io.Serializable 
{
    private ECPoint w;
    private ECParameterSpec parameterSpec;
    /**
     * Set by every constructor: either built by KeyPairUtils.createToken or taken as given from
     * the caller's clear key array, which is stored by reference and not copied.
     */
    private byte[] token;
    /**
     * Stays null when Debug.getInstance gives none, which turns off all tracing in this class.
     */
    private static Debug debug;
    private static String className;
    /**
     * Messages and trace names filled once by the static block and read by fixed index; several
     * methods share the same index for their trace name.
     */
    private static final String[] strings;

    static final long serialVersionUID = 2528368728672251115L;
    
    ECPublicKey(byte[] alg_oid) throws InvalidKeyException {

        // Tracing is optional, so the null check must stay before each use of debug.
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5],
                    alg_oid);
        }

        if (alg_oid == null) {
            InvalidKeyException ike = new InvalidKeyException(
                    strings[7]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }
        // parameterSpec must be set by the time decode returns, because the curve lookup below
        // reads it.
        decode(alg_oid);
        
        String curve = ECNamedCurve.getCurveName(parameterSpec);
        // A key whose parameters match no named curve is rejected, since the token needs a curve
        // type and size.
        if(curve == null) {
            InvalidKeyException ike = new InvalidKeyException(
                strings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }
        
        KeyPairUtils kpu = new KeyPairUtils();
        // The curve type and size come from the curve's name; the last three arguments are passed
        // as null.
        kpu.initialize(ECNamedCurve.getCurveType(curve), ECNamedCurve.getCurveSize(curve), null, null, null);
        // createToken gets this only after w, parameterSpec and the key fields are set, so it must
        // stay the last step.
        this.token = kpu.createToken(this);


        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
        }
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws
            InvalidKeyException, InvalidParameterSpecException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5],
                    w, params);
        }

        // A null point gives InvalidKeyException, but null parameters give NullPointerException;
        // callers may catch these separately.
        if (w == null) {
            InvalidKeyException ike = new InvalidKeyException(strings[1]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        } else if (params == null) {
            NullPointerException ike = new NullPointerException(strings[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }

        this.w = w;
        this.parameterSpec = params;
        // The algorithm id has to exist before encode runs, since the encoding includes it along
        // with the key bits.
        algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(params));

        try {
            // The point is encoded against the curve in params; an IOException here is reported as
            // an InvalidKeyException with a fixed message, and the cause is dropped.
            key = ECParameters.encodePoint(w, params.getCurve());
        } catch (IOException e) {
            InvalidKeyException ike = new InvalidKeyException(strings[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }

        // Runs only after both algid and key are assigned.
        encode();
        
        // The named-curve check comes after encoding, so an unnamed curve fails here with
        // InvalidParameterSpecException rather than earlier.
        String tempName = ECNamedCurve.getCurveName(params);
        if(tempName == null) {
            InvalidParameterSpecException ike = new InvalidParameterSpecException(
                strings[9]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }
        
        KeyPairUtils kpu = new KeyPairUtils();
        kpu.initialize(ECNamedCurve.getCurveType(tempName), ECNamedCurve.getCurveSize(tempName), null, null, null);
        this.token = kpu.createToken(this);


        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
        }

    }

    ECPublicKey(byte[] clearKey, ECPoint w, ECParameterSpec params) throws
            InvalidKeyException, InvalidParameterSpecException {

        if (debug != null) {
            Object[] args = {clearKey, w, params};
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5], args);
        }

        // Either missing input gives the same InvalidKeyException message.
        if (clearKey == null || w == null) {
            InvalidKeyException ike = new InvalidKeyException(strings[16]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        } else if (params == null) {
            NullPointerException ike = new NullPointerException(strings[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }

        // The caller's token is used as is, so this constructor skips the named-curve lookup and
        // KeyPairUtils entirely.
        this.token = clearKey;
        this.w = w;
        this.parameterSpec = params;
        algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(params));

        try {
            key = ECParameters.encodePoint(w, params.getCurve());
        } catch (IOException e) {
            InvalidKeyException ike = new InvalidKeyException(strings[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
            }
            throw ike;
        }


        encode();

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
        }

    }


    /**
     * Rebuilds parameterSpec and w from algid and key; the curve must come first because decoding
     * the point needs it.
     */
    protected void parseKeyBits() throws IOException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
        }

        try {
            parameterSpec = algid.getAlgParameters().getParameterSpec(ECParameterSpec.class);
            w = ECParameters.decodePoint(key, parameterSpec.getCurve());
        } catch (Exception e) {
            // Any failure, whether in the parameters or in the point, is wrapped in an IOException
            // that keeps the original as its cause; both are traced.
            IOException ioe = new IOException(e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ioe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
            }

            throw ioe;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
        }


    }

    /**
     * @return Returns the w.
     */
    @Override
    public ECPoint getW() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8], this.w);
        }

        return w;
    }

    /**
     * @return Returns the parameterSpec.
     */
    @Override
    public ECParameterSpec getParams() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[6], parameterSpec);
        }

        return parameterSpec;
    }
    
    /**
     * @return Returns a copy of the token, or null if there is none.
     */
    public byte[] getToken() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[2]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2], this.token);
        }

        // Returns a clone so callers can't change the stored token; gives null only when the token
        // field is null.
        if (token != null) {
            return (byte[])token.clone();
        }
        return null;
    }

    /**
     * Returns a printable description of the key with its encoded token.
     */
    @Override
    public String toString() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
        }

        // The output is a fixed header, a second fixed label, then the token encoded by
        // BufferEncoder and a trailing newline; the point is not printed.
        String printString = new String(strings[0]);

        BufferEncoder encoder = new BufferEncoder();
        String printKeyBits = encoder.encodeBuffer(token);
        printString = printString + strings[11] + printKeyBits + "\n";

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
        }

        return printString;
    }


    static {
        // Decodes the packed string tables; each segment is preceded by its length
        // and every character is XOR-ed with the table key and a rotating mask.
        String[] decoded = new String[17];
        // count is the next free slot in decoded; it keeps rising across both tables, which
        // together fill the array.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 9;
        // Starting at -1 lets the pos++ at the top of each pass point at the first character of a
        // segment.
        int pos = -1;
        int key = 187;
        boolean secondTable = false;
        while (true) {
            pos++;
            // Reads segmentLength characters right after the length character.
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period 7 by position in the segment, and each character is
                // XOR-ed with key ^ mask.
                switch (index % 7) {
                    case 0:
                        mask = 130;
                        break;
                    case 1:
                        mask = 148;
                        break;
                    case 2:
                        mask = 146;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 138;
                        break;
                    case 5:
                        mask = 136;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so equal strings share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves pos onto the length character of the next segment, if there is one.
            pos += segmentLength;
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            // After the second table ends, the loop stops; after the first, it resets for the
            // second table.
            if (secondTable) {
                break;
            }
            secondTable = true;
            packed = "";
            packedLength = packed.length();
            // The second table starts with its own first segment length, its own key and pos reset
            // to -1.
            segmentLength = '+';
            pos = -1;
            key = 121;
        }
        // strings must be assigned before the next two lines, since both index into it.
        strings = decoded;
        debug = Debug.getInstance(strings[13]);
        className = strings[15];
    }
}
