/*
 * Generates elliptic curve key pairs through KeyPairUtils. One of the two initialize overloads
 * first sets the curve type, key size, optional hardware key attributes, label and random source.
 * generateKeyPair then fills in a default random source and default attributes, builds a key
 * token, completes it and turns it into a KeyPair. All settings are instance fields that persist
 * between calls. If initialize is never called, the defaults of 256 and NISTPRIME are used. A
 * static block fills the message table and the debug handles that every method relies on.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the Key Pair Generator for the Elliptic Curve (EC) algorithm.
 */
public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Used as is when generateKeyPair runs without any prior initialize call.
     */
    private int keySize = 256; // Size of the keys to be generated.
    /**
     * Stays null until an ECHWKeyParameterSpec supplies attributes or generateKeyPair installs
     * defaults; no other path resets it.
     */
    private ECHWKeyAttributes attributes = null; // EC HW Key Attributes for the keys.
    private String label = null; // The label of the keys.
    private ECNamedCurve.CurveType curve = ECNamedCurve.CurveType.NISTPRIME; // Curve type.
    /**
     * May stay null after initialize; generateKeyPair then creates one and keeps it for later
     * calls.
     */
    private SecureRandom random = null; // Secure random for this generator.

    /**
     * Creates a new Elliptic Curve Key Pair Generator.
     */
    public ECKeyPairGenerator() {
        super();
    }

    /**
     * Method to initialize the Elliptic Curve Key Pair Generator for use with a given AlgorithmParameterSpec.
     *
     * @param params AlgorithmParameterSpec (ECHWKeyParameterSpec, ECParameterSpec or ECGenParameterSpec)
     * @param random Secure random for this generator.
     * @throws InvalidAlgorithmParameterException If there was a problem with the algorithm parameters.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Tracing happens only when the static block obtained a Debug instance; every exit path
        // below repeats this check.
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClass, messages[8], params, random);

        String curveName = null; // Name of the curve.
        try {
            if (params instanceof ECHWKeyParameterSpec) {
                ECHWKeyParameterSpec spec = (ECHWKeyParameterSpec) params;
                // Extracting the named-curve spec can throw InvalidParameterSpecException, which
                // the catch below wraps.
                ECGenParameterSpec genSpec = spec.getParameterSpec(ECGenParameterSpec.class);
                curveName = genSpec.getName();

                curve = ECNamedCurve.getCurveType(curveName);
                if (curve == null) {
                    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(messages[6]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                        debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
                    }
                    throw e;
                }

                // The key size comes from the spec itself and is not checked against the curve
                // here.
                this.keySize = spec.getKeySize();
                this.attributes = spec.getAttributes();
                this.label = spec.getLabel();

                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[8], messages[1] + keySize
                            + messages[4] + label);

            } else if (params instanceof ECParameterSpec) {
                ECParameterSpec spec = (ECParameterSpec) params;
                // Explicit domain parameters are accepted only if they match a known named curve;
                // any other curve yields null and is rejected.
                curveName = ECNamedCurve.getCurveName(spec);

                if (curveName == null) {
                    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(messages[6]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                        debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
                    }
                    throw e;
                }

                curve = ECNamedCurve.getCurveType(curveName);
                if (curve == null) {
                    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(messages[6]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                        debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
                    }
                    throw e;
                }

                // The field size is in bits, so a curve over a 256-bit prime field gives keySize
                // 256. Attributes and label keep whatever an earlier initialize set.
                this.keySize = spec.getCurve().getField().getFieldSize();
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[8], messages[1] + keySize);

            } else if (params instanceof ECGenParameterSpec) {
                ECGenParameterSpec spec = (ECGenParameterSpec) params;
                // Both the type and the size are looked up by name, and both are checked together
                // below, so an unknown name or a non-positive size fails.
                curve = ECNamedCurve.getCurveType(spec.getName());
                keySize = ECNamedCurve.getCurveSize(spec.getName());
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[8], messages[1] + keySize);

                if (curve == null || keySize <= 0) {
                    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(messages[6]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                        debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
                    }
                    throw e;
                }
            } else {
                // Unsupported spec classes use message 7, while unknown curves use message 6.
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(messages[7]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
                }
                throw e;
            }
        } catch (InvalidParameterSpecException e) {
            // The original exception is kept as the cause, so callers see why extraction failed.
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(messages[7], e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], ex);
                debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
            }

            throw ex;
        }

        // The random source is stored only after every check has passed. A null value is allowed
        // here and replaced later.
        this.random = random;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
    }

    @Override
    public void initialize(int keySize, SecureRandom random) throws InvalidParameterException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClass, messages[8], keySize, random);

        // Maps a bit length to a named curve; sizes with no matching curve return null.
        String curveName = ECNamedCurve.getCurveNameForKeySize(keySize);
        if (curveName == null) {
            // InvalidParameterException is unchecked, which matches the SPI signature of this
            // overload.
            InvalidParameterException e = new InvalidParameterException(messages[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, messages[8], e);
                debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
            }
            throw e;
        }

        // This overload changes only the random source, curve and size; the attributes and label
        // from an earlier spec-based initialize stay in effect.
        this.random = random;
        curve = ECNamedCurve.getCurveType(curveName);
        this.keySize = keySize;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugClass, messages[8]);
    }

    /**
     * Builds a fresh pair from the current field values on each call.
     */
    @Override
    public KeyPair generateKeyPair() {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClass, messages[3]);

        // If a SecureRandom has not been set, use a default one.
        if (random == null)
            random = new SecureRandom();

        // If HW Key Attributes have not been specified, set the defaults.
        if (attributes == null)
            attributes = new ECHWKeyAttributes((byte) 2,
                    ECHWKeyAttributes.DEFAULT_USAGE);

        // A new helper is created for each call, so no token state carries over between generated
        // pairs.
        KeyPairUtils utils = new KeyPairUtils();

        // The helper must be initialized before any token call, because the steps below use these
        // settings.
        utils.initialize(curve, keySize, random, attributes, label);
        // Tokens flow in order: one is generated without an existing key, then completed, and only
        // the completed token is converted to the pair.
        KeyPair ret = utils.toKeyPair(utils.completeKeyToken(utils.generateKeyToken((Key) null)));

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugClass, messages[3], ret);

        return ret;
    }

    //                                    Debug data
    private static Debug debug;
    /**
     * Passed with every debug call to identify the class in trace output.
     */
    private static String debugClass;
    //                               Externalized messages
    private static final String[] messages;

    // Decodes the externalized messages and sets up the debug data.
    static {
        // Nine slots hold the nine messages that the methods index, 0 through 8.
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The first chunk length comes from a char literal, which is 39; each later length is read
        // from the encoded text.
        int chunkLength = '\'';
        int position = -1;
        int key = 71;
        boolean secondPart = false;
        while (true) {
            // Moves past the length character, so each chunk starts just after it; the first pass
            // begins at index 0.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each character's mask depends on its position modulo 7, so the pattern repeats
                // every seven characters within a chunk.
                switch (index % 7) {
                    case 0:
                        mask = 166;
                        break;
                    case 1:
                        mask = 240;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 223;
                        break;
                    case 5:
                        mask = 240;
                        break;
                    default:
                        mask = 142;
                        break;
                }
                // The mask is XORed with the pass key. Because XOR undoes itself, applying it
                // again would restore the encoded form.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal messages share a single instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The character right after a chunk gives the length of the next chunk.
                chunkLength = encoded.charAt(position);
                continue;
            }
            // The text is read in two passes with different keys and starting lengths; the loop
            // ends once the second pass runs out of input.
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '%';
            position = -1;
            key = 151;
            secondPart = true;
        }
        messages = decoded;
        // The debug instance is looked up by the third decoded string and may be null, which is
        // why each method guards its debug calls.
        debug = Debug.getInstance(messages[2]);
        debugClass = messages[5];
    }
}
