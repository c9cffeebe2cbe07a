package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class OutputFeedbackCipher extends SymmetricCipher implements FeedbackCipher
{

    /**
     * Constructor.
     */
    OutputFeedbackCipher() {}

    /**
     * The current iv.
     */
    private byte[] iv = null;

    /**
     * The current register.
     */
    private byte[] register;

    /**
     * The current cipher.
     */
    private SymmetricCipher cipher;

    /**
     * The block size of the cipher.
     */
    private int blockSize = -1;

    /**
     * Returns the name of the feedback mode.
     * @return the feedback mode name
     */
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[11], feedbackMode);
        }

        return feedbackMode;
    }

    /**
     * Initialize the cipher.
     */
    void initCipher(SymmetricCipher cipher)
        throws NoSuchAlgorithmException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5], cipher);

        /*
         * Get the block size of the cipher ... throw an exception
         * if there is no cipher or the size is not > 0 ...
         */
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            /* Invalid cipher ... */
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[5], strings[9]);
            }

            throw new NoSuchAlgorithmException(strings[9]);
        }

        /* Save the cipher ... */
        this.cipher = cipher;

        /* Allocate the register ... */
        register = new byte[blockSize];

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
    }

    /**
     * Return the block size of the feedback cipher.
     * @return the blocksize
     */
    @Override
    int getBlockSize()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[6], blockSize);
        }

        return blockSize;
    }

    /**
     * Return the initialization vector.
     */
    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[7], iv);
        }

        return (iv);
    }

    /**
     * Initialize the cipher with a key and a newly generated
     * initialization vector.
     *
     * @param key             the key
     */
    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4], key);

        cipher.init(key);

        /* Generate a new initialization vector ... */
        SecureRandom srand = null;

        try {
            srand = SecureRandom.getInstance(strings[2]);
        }
        catch (NoSuchAlgorithmException ex) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ex);

            srand = new SecureRandom();
        }

        iv = new byte[blockSize];
        srand.nextBytes(iv);

        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
    }

    /**
     * Initialize the cipher with a key and algorithm parameters.
     *
     * @param key             the key
     * @param spec            the algorithm parameters
     */
    @Override
    void init(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException,
        InvalidAlgorithmParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4], key, spec);

        /* Check the spec ... only IvParameterSpec, RC5ParameterSpec and RC2ParamteterSpec supported */
        if (spec != null && spec instanceof IvParameterSpec) {
            IvParameterSpec ivspec = (IvParameterSpec) spec;

            iv = ivspec.getIV();

            /* Make sure the iv is 8 or 16 bytes long ... */
            if (iv == null || (iv.length != 8 && iv.length != 16)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[10]);

                throw new InvalidAlgorithmParameterException(strings[10]);
            }

            System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key);
        }
        else if (spec != null && spec instanceof RC5ParameterSpec) {
            RC5ParameterSpec rc5spec = (RC5ParameterSpec) spec;

            iv = rc5spec.getIV();

            /* Make sure the iv is 8 bytes long ... */
            if (iv == null || iv.length != 8) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[12]);

                throw new InvalidAlgorithmParameterException(strings[12]);
            }

            System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key, spec);
        }
        else if (spec != null && spec instanceof RC2ParameterSpec) {
            RC2ParameterSpec rc2spec = (RC2ParameterSpec) spec;

            iv = rc2spec.getIV();

            /* Make sure the iv is 8 bytes long ... */
            if (iv == null || iv.length != 8) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[12]);

                throw new InvalidAlgorithmParameterException(strings[12]);
            }

            System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key, spec);
        }
        else {

            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[14]);

            throw new InvalidAlgorithmParameterException(strings[14]);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
    }

    @Override
    public void reset()
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);

        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
    }

    /**
     * Encrypt a block of text.
     *
     * @param plainText       plaintext
     * @param plainOff        offset of plaintext
     * @param plainLen        length of plaintext
     * @param cipherText      the ciphertext
     * @param cipherOff       offset of ciphertext
     */
    @Override
    public void encrypt(byte[] plainText, int plainOff, int plainLen,
        byte[] cipherText, int cipherOff)
    throws IllegalBlockSizeException
    {
        int plainEnd = plainOff + plainLen;

        if (debug != null) {
            Object[] args = new Object[] {
                plainText, new Integer(plainOff), new Integer(plainLen),
                cipherText, new Integer(cipherOff) };

            debug.entry(Debug.TYPE_PUBLIC, className, strings[1], args);
        }

        /* For each block of the plaintext ... */
        while (plainOff < plainEnd) {

            /* Xor the plaintext with the register ... */
            for ( int i = 0; i < blockSize; ++i) {
                register[i] ^= plainText[i + plainOff];
            }

            /*
             * Encrypt the register, putting the results into
             * the cipher text ...
             */
            cipher.encrypt(register, 0, blockSize, cipherText, cipherOff);

            /*
             * Set the register to the plaintext XOR the ciphertext ...
             */
            for (int i = 0; i < blockSize; ++i) {
                register[i] = (byte) (plainText[i + plainOff] ^ 
                                      cipherText[i + cipherOff]);
            }

            plainOff += blockSize;
            cipherOff += blockSize;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
    }

    /**
     * Decrypt a block of text.
     *
     * @param cipherText      ciphertext
     * @param cipherOff       offset of ciphertext
     * @param cipherLen       length of ciphertext
     * @param plainText       the plaintext
     * @param plainOff        offset of plaintext
     */
    @Override
    public void decrypt(byte[] cipherText, int cipherOff, int cipherLen,
        byte[] plainText, int plainOff)
    throws IllegalBlockSizeException
    {
        int cipherEnd = cipherOff + cipherLen;

        if (debug != null) {
            Object[] args = new Object[] {
                cipherText, new Integer(cipherOff), new Integer(cipherLen),
                plainText, new Integer(plainOff) };

            debug.entry(Debug.TYPE_PUBLIC, className, strings[3], args);
        }

        /* For each block of the ciphertext ... */
        while (cipherOff < cipherEnd) {

            /*
             * Decrypt the ciphertext, putting the results into
             * the clear text ...
             */
            cipher.decrypt(cipherText, cipherOff, blockSize, plainText, plainOff);

            /* XOR the plaintext with the register ... */
            for ( int i = 0; i < blockSize; ++i) {
                plainText[i + plainOff] ^= register[i];
            }

            /*
             * Set the register to the plaintext XOR the ciphertext ...
             */
            for (int i = 0; i < blockSize; ++i) {
                register[i] = (byte) (plainText[i + plainOff] ^ 
                                      cipherText[i + cipherOff]);
            }

            cipherOff += blockSize;
            plainOff += blockSize;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
    }

    /** Debugging on/off */
    private static Debug debug = null;

    /** Hold current class name.  Used on trace and debug entries. */
    private static String className = null;

    /** Feedback mode string */
    private final static String feedbackMode;

    private final static String[] strings;

    /* Decode the string table: two encoded sources, each split into chunks */
    static
    {
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 4;
        int pos = -1;
        int key = 195;
        boolean secondSource = false;

        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();

            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 155;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 162;
                        break;
                    case 5:
                        mask = 215;
                        break;
                    default:
                        mask = 253;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();

            pos += chunkLength;
            if (pos < encodedLength) {
                /* The next chunk's length precedes it ... */
                chunkLength = encoded.charAt(pos);
                continue;
            }

            if (secondSource) {
                break;
            }

            encoded = "";
            encodedLength = encoded.length();
            chunkLength = ';';
            pos = -1;
            key = 134;
            secondSource = true;
        }

        strings = decoded;
        feedbackMode = strings[0];
        debug = Debug.getInstance(strings[8]);
        className = strings[13];
    }
}
