/*
 * Generates random secret keys as SecretKeySpec objects through the JCE KeyGeneratorSpi contract.
 * The constructor calls IBMJCECCA.checkProvider, and the engineInit overloads record a
 * SecureRandom and a key length in bytes. engineGenerateKey fills a fresh byte array of that
 * length and wraps it. The static block builds the strings table, which supplies trace labels,
 * messages and algorithm names, and then sets debug and debugName; every traced method skips
 * tracing when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random = null;
    /**
     * Default key length in bytes, used when engineInit(int, SecureRandom) is never called.
     */
    private int keySize = 16;
    private static Debug debug;
    private static String debugName;

    public HmacMD2KeyGenerator() {
        if (debug != null) debug.entry(Debug.TYPE_FINE,debugName,strings[2]);
        IBMJCECCA.checkProvider();
        if (debug != null) debug.exit(Debug.TYPE_FINE,debugName,strings[2]);
    }

    protected void engineInit(java.security.SecureRandom random) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE,debugName,strings[0],random);
            debug.exit(Debug.TYPE_FINE,debugName,strings[0]);
        }
        // A null argument is accepted; engineGenerateKey then creates a SecureRandom on first use.
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec spec,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE,debugName,strings[0],spec,random);
            debug.text(Debug.TYPE_PUBLIC,debugName,strings[0],strings[3]);
        }

        // Every call throws, so parameter specs are never accepted and keySize and random keep
        // their previous values.
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    protected void engineInit(int bits,
                              java.security.SecureRandom random) {
        if (debug != null) debug.entry(Debug.TYPE_FINE,debugName,strings[0],new Integer(bits),random);

        // keySize is expressed in bytes
        keySize = (bits+7)/8;
        // Bits round up to whole bytes, e.g. 100 gives (100+7)/8 = 13; bits of 0 give a
        // zero-length key, which SecretKeySpec rejects at generation time.
        engineInit(random);
        if (debug != null) debug.exit(Debug.TYPE_FINE,debugName,strings[0]);
    }

    protected SecretKey engineGenerateKey() {
        if (debug != null) debug.entry(Debug.TYPE_FINE,debugName,strings[4]);
        // The SecureRandom is created once and reused; if the algorithm named by strings[1] is
        // unavailable, a default SecureRandom is used instead.
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC,debugName,strings[4],e);

                // fall back to a generic SecureRandom object.

                random = new java.security.SecureRandom();
            }
        }
        byte[] key = new byte[keySize];
        random.nextBytes(key);
        // The key's algorithm name comes from strings[5].
        SecretKey skey = new SecretKeySpec(key, strings[5]);
        if (debug != null) debug.exit(Debug.TYPE_FINE,debugName,strings[4],skey);

        return skey;
    }

    /**
     * Filled once by the static block; index 6 gives debugName and index 7 names the Debug
     * instance.
     */
    private static final String[] strings;
    static {
        // decode the packed string table: each part is preceded by its length
        String[] strs = new String[8];
        int count = 0;
        String s = "";
        int length = "".length();
        int partLength = '\n';
        int key = 193;
        int pos = -1;
        boolean secondPart = false;
        // The first pass reads one packed string with key 193, and the second reads another with
        // key 171 before the loop ends.
        while (true) {
            pos++;
            char[] cs = s.substring(pos, pos + partLength).toCharArray();
            int n = 0;
            do {
                int mask;
                switch (n % 7) {
                    case 0: mask = 198; break;
                    case 1: mask = 18; break;
                    case 2: mask = 87; break;
                    case 3: mask = 252; break;
                    case 4: mask = 54; break;
                    case 5: mask = 4; break;
                    default: mask = 48; break;
                }
                cs[n] = (char) (cs[n] ^ (key ^ mask));
                n++;
            } while (n < cs.length);
            strs[count++] = new String(cs).intern();
            // After a part, the next char holds the following part's length.
            if ((pos += partLength) < length) {
                partLength = s.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            s = "";
            length = "".length();
            partLength = '3';
            pos = -1;
            key = 171;
        }
        strings = strs;
        // Debug is looked up only after the table exists, because its name is taken from the
        // table.
        debug = Debug.getInstance(strs[7]);
        debugName = strs[6];
    }
}
