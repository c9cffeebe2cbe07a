package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *         This class is a subclass of the AlgorithmParameterGeneratorSpi class
 *         of the JCA. It is used to generate the ECParameters to be used with
 *         the ECKeyPair generator.
 */
public final class ECParameterGenerator extends AlgorithmParameterGeneratorSpi
{

    private AlgorithmParameterSpec paramSpec = null;
    private AlgorithmParameters params = null;

    /**
     * The default constructor for an ECParameterGenerator object.
     * 
     */
    public ECParameterGenerator()
    {

    }

    /**
     * void engineInit(int keySize, SecureRandom random)
     * 
     * Initializes the parameter generator for a certain keySize(bitlength) The
     * SecureRandom is ignored for this.
     * 
     * 
     * @param keySize
     *            the keysize(bitlength).
     * @param random
     *            Not used in this implementation.
     * 
     */
    @Override
    protected void engineInit(int keySize, SecureRandom random)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[3], keySize,
                    random);
        }

        /* Clear values */
        params = null;

        /*
         * Grab an ECParameterSpec based on keySize.
         */
        paramSpec = ECNamedCurve.getParameterSpecForKeySize(keySize);

        /* We get null if an unknown keySize was passed */
        if (paramSpec == null) {
            InvalidParameterException ipe = new InvalidParameterException(
                    strings[4]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3],
                        ipe);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
            }

            throw ipe;
        }

        try {
            initParameters();
        }
        catch (InvalidAlgorithmParameterException e) {
            /*
             * When engineInit is called with bad parameters, it should throw
             * an InvalidParameterException, which is a RuntimeException.
             */

            paramSpec = null; /* Reset this */

            InvalidParameterException ipe = new InvalidParameterException(
                    strings[6] + keySize);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3], e);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3],
                        ipe);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
            }

            throw ipe;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
        }
    }

    /**
     * void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom
     * random)
     * 
     * Takes the AlgorithmParameterSpec.
     * 
     * @param genParamSpec
     *            The AlgorithmParameterSpec
     * @param random
     *            Not used in this implementation.
     * @throws InvalidAlgorithmParameterException
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[3], genParamSpec,
                    random);
        }

        /* Clear values */
        params = null;

        /* Set the paramSpec to the parameter */
        paramSpec = genParamSpec;

        if (paramSpec == null) {
            NullPointerException npe = new NullPointerException(strings[11]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3],
                        npe);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
            }

            throw npe;
        }

        try {
            initParameters();
        }
        catch (InvalidAlgorithmParameterException e) {
            /*
             * In this case, we should throw an InvalidAlgorithmParameterException
             */

            paramSpec = null;

            InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(
                    strings[1], e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3], e);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3],
                        iape);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
            }

            throw iape;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
        }
    }

    /**
     * AlgorithmParameters engineGenerateParameters()
     * 
     * Returns the AlgorithmParameters for this parameter generator.
     * 
     * @return The AlgorithmParameters for this ECParameterGenerator in the form
     *         of an AlgorithmParameters object.
     */
    @Override
    protected AlgorithmParameters engineGenerateParameters()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[13]);
        }

        /* Double-checking that params exists. */
        if (params == null) {
            try {
                initParameters();
            }
            catch (InvalidAlgorithmParameterException e) {
                RuntimeException rte = new RuntimeException(strings[5], e);
                if (debug != null) {
                    debug.exception(8192L, debugSource, strings[13], e);
                    debug.exception(8192L, debugSource, strings[13],
                            rte);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
                }

                throw rte;
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[13], params);
        }

        return params;
    }

    /* Initializes the ECParameters. */
    private void initParameters()
            throws InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[14]);
        }

        AlgorithmParameterSpec ap_spec = null;
        if (paramSpec != null) {
            ap_spec = paramSpec;
        }
        /*
         * No spec was set, so fall back to the default curve with a key size
         * of 256.
         */
        else {
            ap_spec = ECNamedCurve.getParameterSpec(
                    ECNamedCurve.defaultCurveType, 256);
        }

        try {
            /* Obtain the ECParameters using the AlgorithmParameters class. */
            AlgorithmParameters tempHolder = AlgorithmParameters.getInstance(
                    strings[10], strings[12]);
            tempHolder.init(ap_spec);

            /* Store params. */
            params = tempHolder;

            if (debug != null) {
                debug.text(8192L, debugSource, strings[14],
                        strings[15] + params);
            }
        }
        catch (NoSuchAlgorithmException e) {
            params = null; /* Reset params to null. */

            RuntimeException rte = new RuntimeException(strings[8], e);
            if (debug != null) {
                debug.exception(8192L, debugSource, strings[14], e);
                debug.exception(8192L, debugSource, strings[14], rte);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[14]);
            }

            throw rte;
        }
        catch (NoSuchProviderException e) {
            params = null; // Reset params to null.

            RuntimeException rte = new RuntimeException(strings[7], e);
            if (debug != null) {
                debug.exception(8192L, debugSource, strings[14], e);
                debug.exception(8192L, debugSource, strings[14], rte);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[14]);
            }

            throw rte;
        }
        catch (InvalidParameterSpecException e) {

            params = null; // Reset params to null.

            InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(
                    e.getMessage(), e);
            if (debug != null) {
                debug.text(8192L, debugSource, strings[14], strings[0]);
                debug.exception(8192L, debugSource, strings[14], e);
                debug.exception(8192L, debugSource, strings[14], iape);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[14]);
            }

            throw iape;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[14]);
        }
    }

    /**
     * Debugging support.
     */
    private static Debug debug = null;
    private static String debugSource = null;
    private static final String[] strings;
    static {
        /*
         * Decodes the string table: each encoded block is a sequence of
         * length-prefixed chunks, XORed with a per-block seed and a rotating
         * mask.
         */
        String[] decodedStrings = new String[16];
        int decodedIdx = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '2';
        int pos = -1;
        int seed = 52;
        boolean lastBlock = false;

        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength)
                    .toCharArray();
            int charIdx = 0;
            do {
                int mask;
                switch (charIdx % 7) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 187;
                    break;
                case 2:
                    mask = 147;
                    break;
                case 3:
                    mask = 224;
                    break;
                case 4:
                    mask = 3;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 189;
                    break;
                }
                chars[charIdx] = (char) (chars[charIdx] ^ (seed ^ mask));
                charIdx++;
            } while (charIdx < chars.length);

            decodedStrings[decodedIdx++] = new String(chars).intern();

            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }

            /* Switch to the second encoded block. */
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0012';
            pos = -1;
            seed = 179;
            lastBlock = true;
        }
        strings = decodedStrings;
        debug = Debug.getInstance(strings[2]);
        debugSource = strings[9];
    }
}
