/*
 * Holds the salt and iteration count for password-based encryption and converts them between a
 * PBEParameterSpec, a DER byte encoding and a printable string. Either engineInit overload fills
 * the two fields, and the encoding, spec and string methods read them back, so an init call must
 * come first. The DER form is a SEQUENCE holding an OCTET STRING salt followed by an INTEGER
 * count. Messages and names come from a static table built when the class loads, and each method
 * traces its steps through debug only when that field is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements the parameter set used with password-based encryption:
 * a salt and an iteration count, DER-encoded as a sequence.
 * 
 * @see AlgorithmParametersSpi
 * @see java.security.AlgorithmParameters
 */

final public class PBEParameters extends AlgorithmParametersSpi {
    /**
     * Stays null when Debug.getInstance yields nothing, which skips every trace call.
     */
    private static Debug debug;

    private static String debugTag;

    /**
     * Set by either engineInit, and read by engineGetEncoded, engineToString and
     * engineGetParameterSpec.
     */
    private byte[] salt;

    private int iterationCount;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[4], paramSpec);

        if (!(paramSpec instanceof PBEParameterSpec)) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[4],
                        strings[12]);
            throw new InvalidParameterSpecException(strings[12]);
        }
        // The array is cloned so later changes the caller makes to its own array don't alter this
        // object's state.
        salt = (byte[]) ((PBEParameterSpec) paramSpec).getSalt().clone();
        iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[4]);

    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[4], params);

        try {
            DerValue der = new DerValue(params);

            if (der.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[11]);
            }
            // Rewinds the sequence contents so reading starts at the first element, the salt.
            der.getData().reset();
            salt = der.getData().getOctetString();
            // The integer is read after the salt, matching the order in which engineGetEncoded
            // writes them.
            iterationCount = der.getData().getInteger().intValue();

            // Bytes left over after the two elements mean the input is more than this sequence, so
            // it is rejected rather than partly accepted.
            if (der.getData().available() != 0) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugTag, strings[4],
                            strings[8]);
                throw new IOException(strings[8]);
            }

        } catch (NumberFormatException nfx) {

            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[4], nfx);

            // A number parse failure surfaces as an IOException, the only checked exception this
            // overload declares.
            throw new IOException(strings[1]);
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[4]);
    }

    @Override
    protected void engineInit(byte[] params, String decode) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[4], params, decode);

        // The format name is not consulted, and the bytes are always parsed as DER.
        engineInit(params);

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[4]);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[13], paramSpec);

        Class pbeParamSpecClass = null;

        try {
            pbeParamSpecClass = Class.forName(strings[0]);

            // Succeeds when the requested class is the loaded class or a subtype of it, and each
            // call builds a fresh spec from the current fields.
            if (pbeParamSpecClass.isAssignableFrom(paramSpec)) {

                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[13],
                            new PBEParameterSpec(salt, iterationCount));

                return new PBEParameterSpec(salt, iterationCount);

            } else {

                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugTag, strings[13],
                            strings[12]);

                throw new InvalidParameterSpecException(strings[12]);
            }
        } catch (ClassNotFoundException cnfx) {
            if (debug != null)
                debug
                        .exception(Debug.TYPE_PUBLIC, debugTag, strings[13],
                                cnfx);
            // The loader's message is appended to the table text so the cause stays visible.
            throw new InvalidParameterSpecException(strings[6]
                    + cnfx.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream derOut = new DerOutputStream();
        DerOutputStream pbeOut = new DerOutputStream();

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[10]);

        pbeOut.putOctetString(salt);
        pbeOut.putInteger(BigInteger.valueOf(iterationCount));
        // Wraps both elements in a SEQUENCE. For example, an 8-byte salt and a count of 1000 give
        // 30 0E, then 04 08 and the 8 salt bytes, then 02 02 03 E8. The 0E is 14: the 10 bytes of
        // the octet string plus the 4 bytes of the integer.
        derOut.write(DerValue.tag_Sequence, pbeOut);
        byte[] encoded = derOut.toByteArray();

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[10], encoded);

        return encoded;
    }

    @Override
    protected byte[] engineGetEncoded(String encode) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[10], encode);

        // The format name is ignored, and the DER encoding is returned.
        byte[] byteBuffer = engineGetEncoded();

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[10], byteBuffer);

        return byteBuffer;
    }

    @Override
    protected String engineToString() {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[3]);

        StringBuffer pbeString = new StringBuffer("");
        pbeString.append(strings[7]);

        BufferEncoder b64Encoder = new BufferEncoder();
        // The salt is rendered through BufferEncoder, and the count follows it as a decimal number
        // ending in a newline.
        pbeString.append(b64Encoder.encodeBuffer(salt));
        pbeString.append("");

        pbeString.append(strings[9]);
        pbeString.append(BigInteger.valueOf(iterationCount).toString());
        pbeString.append("\n");

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[3], pbeString
                    .toString());

        return pbeString.toString();
    }

    private static final String strings[];

    static {
        // Decode the obfuscated string table: each part holds length-prefixed
        // segments whose characters are XOR-masked with a per-part key.
        String[] decoded = new String[14];
        int count = 0;
        String[] encodedParts = { "", "" };
        int[] firstLengths = { '"', '%' };
        int[] keys = { 58, 253 };
        for (int part = 0; part < encodedParts.length; part++) {
            String encoded = encodedParts[part];
            int encodedLength = encoded.length();
            int segmentLength = firstLengths[part];
            int pos = 0;
            while (true) {
                // Takes the current segment, whose length comes from firstLengths for the first
                // segment of a part and from the prefix character for each later one.
                char[] chars = encoded.substring(pos, pos + segmentLength)
                        .toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 151;
                        break;
                    case 2:
                        mask = 92;
                        break;
                    case 3:
                        mask = 167;
                        break;
                    case 4:
                        mask = 210;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 124;
                        break;
                    }
                    // The mask cycles through seven values by position, and each one is combined
                    // with the part's key.
                    chars[i] = (char) (chars[i] ^ (keys[part] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos >= encodedLength) {
                    break;
                }
                // Reads the length of the next segment, and pos then steps past that character so
                // the next substring starts at the segment itself.
                segmentLength = encoded.charAt(pos);
                pos++;
            }
        }
        // The table must be assigned before the lookups below, since the debug name and the tag
        // are both read from it.
        strings = decoded;

        debug = Debug.getInstance(strings[5]);
        debugTag = strings[2];

    }

} /* end PBEParameters */
