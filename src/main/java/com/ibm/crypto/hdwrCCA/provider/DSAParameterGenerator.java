/*
 * Generates DSA domain parameters (a 160-bit prime q, a prime p with q dividing p - 1, and a
 * generator) as an AlgorithmParameterGeneratorSpi, or wraps a parameter spec the caller supplies.
 * Either engineInit overload configures the instance: the spec variant builds and caches an
 * AlgorithmParameters object at once, while the key-size variant records the size and random
 * source and clears the cache. engineGenerateParameters returns the cached object and runs
 * generateParams only when nothing is cached. generateParams searches hashed random seeds for q,
 * derives p from further hashes, picks a generator with computeGenerator and caches the result
 * through initFromValues and initParams. A static initializer unpacks the string table that
 * supplies algorithm names, provider names, debug labels and hex constants.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * Parsed from hexadecimal entries of stringTable in the static initializer, as are the other
     * hexConstant fields.
     */
    static final BigInteger hexConstantD;
    static final BigInteger hexConstantE;
    static final BigInteger hexConstantF;
    static final BigInteger hexConstantG;
    static final BigInteger hexConstantH;
    static final BigInteger hexConstantI;
    static final BigInteger hexConstantJ;
    static final BigInteger hexConstantK;
    static final BigInteger hexConstantL;
    /**
     * Null disables tracing; every trace call in this class first checks this field for null.
     */
    private static Debug debug;
    private static String debugName;
    private static final BigInteger two;
    /**
     * Bit length of q, and also the width of each hash block placed into p during generation.
     */
    private static final int qBitLength = 160;
    /**
     * Equals 2^160; seed-derived values are reduced modulo this before hashing.
     */
    private static final BigInteger powerModulus;
    /**
     * Certainty passed to isProbablePrime for both q and p.
     */
    private static final int primalityRounds = 80;
    /**
     * Decoded strings, indexed by position; filled once in the static initializer, before any
     * other static that reads it.
     */
    private static final String[] stringTable;

    /**
     * Target bit length of p; only engineInit(int, SecureRandom) changes it.
     */
    private int keySizeBits = 1024;
    /**
     * May be null until generateParams supplies a new SecureRandom.
     */
    private SecureRandom random;
    /**
     * Cached result; null means the next engineGenerateParameters call generates fresh parameters.
     */
    private AlgorithmParameters params;
    
    /**
     * Creates a parameter generator with the default key size of 1024 bits.
     */
    public DSAParameterGenerator() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[23]);
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[23]);
        }
    }

    /**
     * Generates the parameters.
     */
    @Override
    protected AlgorithmParameters engineGenerateParameters() {

        // Create the parameters
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[1]);
        }
        // Parameters set by engineInit with a spec, or left by an earlier generation, are returned
        // as they are, so repeated calls give the same object.
        if (params == null) {
            generateParams();
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[1], params);
        }
        return params;
    }

    /**
     * Initializes the parameter generator with the given parameter spec.
     *
     * @param genParamSpec Contains the parameters
     * @param random The random bit source
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec, 
            SecureRandom random) throws InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] objs = {genParamSpec, random};
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[19], objs);
        }
        // Stored even though the spec path does no generation, so a later fallback to
        // generateParams draws from this source.
        this.random = random;
        initParams(genParamSpec);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[19]);
        }
    }
    
    /*
     * Initializes the parameter generator with AlgorithmParameterSpec
     */
    private void initParams(AlgorithmParameterSpec genParamSpec)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[11], genParamSpec);
        }
        AlgorithmParameters newParams;
        try {
            newParams = AlgorithmParameters.getInstance(stringTable[18]);
        } catch (NoSuchAlgorithmException e) {
            // With no AlgorithmParameters implementation available, the cache is cleared, and
            // engineGenerateParameters then generates parameters at the current key size.
            params = null;
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugName, stringTable[11]);
            }
            return;
        }

        try {
            // A spec that the parameters object rejects surfaces as
            // InvalidAlgorithmParameterException and leaves the previous params untouched.
            newParams.init(genParamSpec);
        } catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.exception(8192L, debugName, stringTable[11], e);
            }
            throw new InvalidAlgorithmParameterException();
        }
        // Assigned only after init succeeds, so params never holds an uninitialized object.
        params = newParams;
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[11]);
        }
    }

    /**
     * Initializes the parameter generator to a certain key size.
     *
     * @param keySize the size (number of bits) of the key to be generated
     * @param random the random bit source to use to generate key
     */
    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[19]);
        }
        // The value is not checked here; it flows straight into n, b and the bounds computed in
        // generateParams.
        this.keySizeBits = keySize;
        this.random = random;
        params = null; // redo generation at next engineGenerateParameters call
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[19]);
        }
    }

    /**
     * Picks a random h with 1 < h < p and returns h^((p - 1) / q) mod p, retrying while that power
     * equals 1; because q divides p - 1, the result has order q.
     */
    private BigInteger computeGenerator(BigInteger p, BigInteger q) {
        if (debug != null) {
            Object[] objs = {p, q};
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[10], objs);
        }
        BigInteger h;
        // The division is exact because generateParams only accepts a p congruent to 1 modulo 2q.
        BigInteger e = (p.subtract(BigInteger.ONE)).divide(q);
        BigInteger result;
        do {
            do {
                // Draws p.bitLength() random bits, so candidates at or above p, or below 2, are
                // rejected and drawn again.
                h = new BigInteger(p.bitLength(), random);
            } while (!((h.compareTo(p) < 0) && (h.compareTo(BigInteger.ONE) > 0)));
            result = h.modPow(e, p);
        } while (!(result.compareTo(BigInteger.ONE) != 0));
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[10], result);
        }
        return result;
    }

    /**
     * Packs p, q and g into a DSAParameterSpec and caches it through initParams, converting the
     * checked exception into a RuntimeException.
     */
    private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
        if (debug != null) {
            Object[] objs = {p, q, g};
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[15], objs);
        }
        DSAParameterSpec dsaParams = new DSAParameterSpec(p, q, g);
        try {
            initParams(dsaParams);
        } catch (InvalidAlgorithmParameterException exc) {
            if (debug != null) {
                debug.exception(8192L, debugName, stringTable[15], exc);
            }
            throw new RuntimeException(exc.toString());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[15]);
        }
    }

    /**
     * XORs byte by byte; the output takes b1's length, so b2 must be at least as long, which holds
     * here because both inputs are digests from the same MessageDigest.
     */
    private byte[] xorBytes(byte[] b1, byte[] b2) {
        byte[] result = new byte[b1.length];
        if (debug != null) {
            Object[] objs = {b1, b2};
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[17], objs);
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte)(b1[i] ^ b2[i]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, stringTable[17], result);
        }
        return result;
    }

    /**
     * Returns only after a success, or ends by throwing; a q that fails the prime test and a p
     * search that fails both restart with a fresh seed.
     */
    private void generateParams() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, stringTable[13]);
        }
            // attempt to generate the parameters
            BigInteger result;
            BigInteger seed;

            // Compute some of the constants we will need
            int n = (keySizeBits - 1) / qBitLength;
            int b = (keySizeBits - 1) % qBitLength;
            BigInteger lowerBound = two.pow(keySizeBits - 1);
            BigInteger twoTob = two.pow(b);
            if (random == null) {
                random = new SecureRandom();
            }

            while (true) {
                while (true) {
                    // Hash the random seed
                    byte[] seedBytes = new byte[20];
                    // Twenty random bytes read as a nonnegative number give a 160-bit seed value.
                    random.nextBytes(seedBytes);
                    seed = new BigInteger(1, seedBytes);
                    MessageDigest messageDigest;
                    try {
                    	// Prefers the provider named by stringTable[0], then stringTable[12], then
                    	// stringTable[20], and requests the digest named by stringTable[16]; a
                    	// missing provider or algorithm ends generation with a RuntimeException.
                    	if (Security.getProvider(stringTable[0]) == null) {
		                    if (Security.getProvider(stringTable[12]) == null) 
		                    	messageDigest = MessageDigest.getInstance(stringTable[16], stringTable[20]);
		                    else
		                    	messageDigest = MessageDigest.getInstance(stringTable[16], stringTable[12]);
                    	} else messageDigest = MessageDigest.getInstance(stringTable[16], stringTable[0]);
                    } catch (NoSuchAlgorithmException ex) {
                        if (debug != null) {
                            debug.exception(8192L, debugName, stringTable[13], ex);
                        }
                        throw new RuntimeException(ex.getMessage());
                    } catch (NoSuchProviderException ex) {
                        if (debug != null) {
                            debug.exception(8192L, debugName, stringTable[13], ex);
                        }
                        throw new RuntimeException(ex.getMessage());
                    }
                    byte[] part1 = messageDigest.digest(seedBytes);

                    // Reducing modulo 2^160 keeps seed + 1 in the seed's range when every seed bit
                    // is set.
                    BigInteger seedPlusOne =
                        seed.add(BigInteger.ONE).mod(powerModulus);
                    messageDigest.reset();
                    byte[] seedPlusOneBytes = seedPlusOne.toByteArray();
                    byte[] part2 = messageDigest.digest(seedPlusOneBytes);
                    byte[] hash = xorBytes(part1, part2);

                    // Construct q from the combined hashes
                    BigInteger q =
                        new BigInteger(1, hash).setBit(0).setBit(qBitLength - 1);
                    // Setting bit 0 makes q odd, and setting bit 159 makes it at least 2^159, so a
                    // 20-byte digest yields exactly 160 bits; only a probable-prime q goes on to
                    // the p search, otherwise a new seed is drawn.
                    if (q.isProbablePrime(primalityRounds)) {

                        // Now set J to 2
                        BigInteger j = two;

                        // Attempt to generate a suitable prime p using q;
                        // after 4096 failures a new seed is chosen
                        boolean generationSuccessful = false;
                        // Stays null unless the loop accepts a candidate.
                        BigInteger p = null;
                        // Counts rejected p candidates for this q; at 4096 the loop breaks and the
                        // outer loop draws a new seed.
                        int counter = 0;
                        while (!generationSuccessful) {

                            // Generate g[0], g[1], .... g[n]
                            BigInteger[] g = new BigInteger[n + 1];
                            // Block k hashes (seed + j + k) mod 2^160, so each attempt hashes a
                            // new set of inputs chosen by j.
                            BigInteger jPlusSeed = seed.add(j);
                            for (int k = 0; k <= n; k++) {
                                BigInteger jPlusSeedPlusK =
                                    jPlusSeed.add(BigInteger.valueOf(k));
                                g[k] = new BigInteger(1, messageDigest.digest(jPlusSeedPlusK.mod(powerModulus).toByteArray()));
                            }

                            // Compute V[0] + 2^qBitLength * V[1] + 2^2qBitLength
                            // * V[2] ...
                            BigInteger sum = g[0];
                            // Blocks 1 through n - 1 are added whole at offsets of 160k bits;
                            // block n is handled next.
                            for (int k = 1; k < n; k++) {
                                BigInteger x = g[k].shiftLeft(k * qBitLength);
                                sum = sum.add(x);
                            }
                            // Keeping only the low b bits of the last block and shifting them to
                            // bit 160n keeps the sum below 2^(L-1); adding lowerBound then sets
                            // the top bit, so W has exactly keySizeBits bits.
                            BigInteger V_n = g[n].mod(twoTob);
                            sum =
                                sum.add(V_n.shiftLeft(n * qBitLength)).add(lowerBound);
                            BigInteger W = sum;

                            // Now generate the prime
                            BigInteger twoQ = two.multiply(q);
                            // Subtracting (W mod 2q) - 1 makes the result congruent to 1 modulo
                            // 2q, so p is odd and q divides p - 1; for example, W mod 2q = 5 gives
                            // result = W - 4.
                            result = W.subtract(W.mod(twoQ).subtract(BigInteger.ONE));

                            // Check to see if it has the needed size
                            if (result.compareTo(lowerBound) < 0) {
                                // too small, try again
                                counter++;
                                // The subtraction can push the result below 2^(L-1); such a
                                // candidate is rejected, j advances for the next attempt, and the
                                // rejection counts toward the 4096 limit.
                                j = j.add(j).add(BigInteger.valueOf(n)).add(BigInteger.ONE);
                                if (counter == 4096) {
                                    break;
                                }
                                continue;
                            }

                            // Check for primality
                            if (result.isProbablePrime(primalityRounds)) {
                                // Setting generationSuccessful ends the search loop with this p.
                                p = result;
                                generationSuccessful = true;
                            } else {
                                // A composite candidate is handled like an undersized one: j
                                // advances and the rejection counts.
                                counter++;
                                j = j.add(j).add(BigInteger.valueOf(n)).add(BigInteger.ONE);
                                if (counter == 4096) {
                                    break;
                                }
                                continue;
                            }
                        }

                        // False here means 4096 rejections occurred, and the outer loop starts
                        // again with a new seed.
                        if (generationSuccessful) {
                            // Assemble the generated numbers p, g, and q as the
                            // algorithm parameters
                            initFromValues(p, q, computeGenerator(p, q));
                            if (debug != null) {
                                debug.exit(Debug.TYPE_FINE, debugName, stringTable[13]);
                            }
                            return;
                        }
                    }
                }
            }
    }
    
    static {
        // Twenty-four slots, one for each decoded string.
        String[] strAry = new String[24];
        int count = 0;
        String key = "";
        int length = key.length();
        // Length of the first chunk; each later chunk's length is read from the character that
        // follows the previous chunk.
        char value = '\t';
        int i = -1;
        // Each character is XORed with this base combined with a mask that cycles through seven
        // values by position.
        int xorBase = 87;
        boolean secondPart = false;

        // unpack the encoded string table, chunk by chunk
        while (true) {
            i++;
            char[] c = key.substring(i, i + value).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 140;
                        break;
                    case 2:
                        mask = 154;
                        break;
                    case 3:
                        mask = 210;
                        break;
                    case 4:
                        mask = 167;
                        break;
                    case 5:
                        mask = 150;
                        break;
                    default:
                        mask = 222;
                        break;
                }
                c[j] = (char) (c[j] ^ (xorBase ^ mask));
                j++;
            } while (j < c.length);
            // Interning makes equal decoded strings share one instance.
            strAry[count++] = new String(c).intern();
            i += value;
            // Continues while characters remain; otherwise the second encoded string is processed
            // with its own first length and base, and after that the loop ends.
            if (i < length) {
                value = key.charAt(i);
                continue;
            }
            if (secondPart) {
                break;
            }
            // continue with the second encoded string
            secondPart = true;
            key = "";
            length = key.length();
            value = '\u0100';
            i = -1;
            xorBase = 64;
        }
        
        // Assigned before Debug.getInstance and the hex parses, which index into it.
        stringTable = strAry;
        
        debug = Debug.getInstance(stringTable[3]);
        debugName = stringTable[2];
                
        hexConstantD = new BigInteger(stringTable[7],16);
        hexConstantE = new BigInteger(stringTable[9],16);
        hexConstantF = new BigInteger(stringTable[21],16);
        hexConstantG = new BigInteger(stringTable[5],16);
        hexConstantH = new BigInteger(stringTable[4],16);
        hexConstantI = new BigInteger(stringTable[14],16);
        hexConstantJ = new BigInteger(stringTable[22],16);
        hexConstantK = new BigInteger(stringTable[6],16);
        hexConstantL = new BigInteger(stringTable[8],16);
        // two must be set before powerModulus, which is computed from it.
        two = BigInteger.valueOf(2);
        powerModulus = two.pow(qBitLength);
    }
}
