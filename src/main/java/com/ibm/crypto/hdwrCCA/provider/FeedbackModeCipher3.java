/*
 * Produces a keystream by repeatedly encrypting a feedback register with an underlying
 * SymmetricCipher, XORs it with the data, and shifts the fresh keystream back into the register.
 * initCipher must run first to bind the base cipher and size the register, keystream and feedback
 * width. One of the init methods then keys the base cipher and loads the register from a random or
 * supplied IV. encrypt and decrypt share the same register, so data split over several calls
 * continues from where the last call left it, and reset rewinds the register to the IV.
 */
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

/**
 * Feedback mode that encrypts the feedback register with an underlying
 * cipher and feeds the resulting keystream back into the register.
 *
 */
class FeedbackModeCipher3 extends SymmetricCipher
    implements FeedbackCipher	
{
    /**
     * Set from the string table in the static initializer and returned by getFeedback.
     */
    private final static String feedbackName;

    /**
     * Set in the static initializer; every trace call is guarded by a null check, so a null value
     * turns tracing off.
     */
    private static Debug debug;
    private static String className;

    /**
     * Base cipher that turns the register into keystream; set by initCipher and used only in the
     * encrypt direction, even when decrypting.
     */
    private SymmetricCipher cipher;

    /**
     * Initialization vector (IV).
     */
    private byte[] iv = null;

    /**
     * Feedback register.
     */
    private byte[] feedbackRegister = null;

    /**
     * Keystream block produced by the underlying cipher.
     */
    private byte[] keystream;

    /**
     * The block size this mode is acting on. This value should
     * be the same value as cipher.getBlockSize().
     */
    private int blockSize = -1;

    /**
     * Number of bytes fed back into the register per step.
     */
    private int feedbackBytes = 8;

    /**
     * Keeps the default of 8 feedback bytes; initCipher lowers it to the block size when the block
     * is smaller.
     */
    public FeedbackModeCipher3() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[11]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[11]);
        }
    }

    /**
     * Sets how many bytes are shifted per step, which is also the unit encrypt and decrypt handle
     * per base-cipher call; a value above the block size is clamped by initCipher, and zero would
     * make the division in encrypt and decrypt throw ArithmeticException.
     */
    public FeedbackModeCipher3(int feedbackByteCount) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,
                        className,
                        stringTable[11],
                        new Integer(feedbackByteCount));
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[11]);
        }
        feedbackBytes = feedbackByteCount;
    }


    /**
     * Return the feedback mode.
     */
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[2]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[2], feedbackName);
        }
        return feedbackName;
    }

    void initCipher(SymmetricCipher baseCipher)
	    throws NoSuchAlgorithmException
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, stringTable[15], baseCipher);
        // Must run before init, encrypt or decrypt, which all read cipher, blockSize or
        // feedbackRegister; a null cipher or a non-positive block size ends in
        // NoSuchAlgorithmException.
        if (baseCipher == null || (blockSize = baseCipher.getBlockSize()) <= 0) {
            if(debug != null) debug.text(Debug.TYPE_PUBLIC, className, stringTable[15], stringTable[16]);
            throw new NoSuchAlgorithmException(stringTable[16]);
        }
        
        cipher = baseCipher;
        // Both buffers are one block long and are reused by every encrypt and decrypt call.
        keystream = new byte[blockSize];
        feedbackRegister = new byte[blockSize];

        // Clamp so one step never shifts more than a block: with an 8-byte block and a requested
        // 16, feedbackBytes becomes 8 and feedbackOffset in encrypt becomes 0.
        if (feedbackBytes > blockSize) {
            feedbackBytes = blockSize;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, stringTable[15]);
    }

    /**
     * Return the initialization vector (IV) buffer.
     */
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[4]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[4], iv);
        }
        // Returns the field itself, which stays null until one of the init methods has run.
        return iv;
    }

    /**
     * Return the block size.
     */
    @Override
    public int getBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17], blockSize);
        }
        return blockSize;
    }

    /**
     * Reports the feedback width in bits, so 8 feedback bytes give 64.
     */
    public int getStreamUnitSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[7]);
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[7], feedbackBytes * 8);
        }
        return feedbackBytes * 8;
    }	

    /**
     * Initialize the cipher object. The specified key will be used
     * to protect all data. If the cipher requires
     * initialization parameters, and this method is used, then
     * random values will be generated.
     */
    @Override
    void init(Key key)
	throws InvalidKeyException
    {
        // Keys the base cipher without parameters and makes up a one-block IV from SecureRandom,
        // so the first keystream block is derived from it; initCipher must have run so that
        // cipher, blockSize and feedbackRegister exist.
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[5], key);
        }
        cipher.init(key);

        SecureRandom random; 

        try {
            // Asks for a generator named in the table; if no provider supplies it, the default
            // SecureRandom is used so initialization still succeeds.
            random = SecureRandom.getInstance(stringTable[10]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[5], e);
            }
            random = new SecureRandom();
        }
        byte [] ivbuf = new byte[blockSize];
        random.nextBytes(ivbuf);
        // Kept so getIV can return it and reset can reload the register from it.
        iv = ivbuf;
        System.arraycopy(ivbuf, 0, feedbackRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[5]);
        }
    }	

    /**
     * Initialize the cipher object. If the algorithm specification
     * is anything other than <tt>IvParameterSpec</tt>,
     * <tt>RC5ParameterSpec</tt>, or <tt>RC2ParameterSpec</tt>,
     * <tt>InvalidAlgorithmParameterException</tt> will be thrown.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Accepts only three spec types and loads the register from the IV they carry; null params
        // or any other type ends in InvalidAlgorithmParameterException before the base cipher is
        // keyed.
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, stringTable[5], key, params);
        if (params != null && (params instanceof IvParameterSpec)) {
            IvParameterSpec ivSpec = (IvParameterSpec) params;

            iv = ivSpec.getIV();
            if (iv != null) {
                // Only 8- and 16-byte IVs are accepted
                if (iv.length != 8 && iv.length != 16) {
                    if(debug != null) debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[3]);
                    throw new InvalidAlgorithmParameterException(stringTable[3]);
                }
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[3]);
                }
                throw new InvalidAlgorithmParameterException(stringTable[3]);
            }
            // Copies a whole register, so the IV must be at least blockSize long: an 8-byte IV
            // with a 16-byte block makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(iv, 0, feedbackRegister, 0,
                             feedbackRegister.length);
    
            // Now set the key to the CCA module
            cipher.init(key);
        }
        else if (params != null && (params instanceof RC5ParameterSpec)) 
        {
            // RC5 and RC2 specs must carry exactly an 8-byte IV, and unlike the IvParameterSpec
            // branch the whole spec is passed to the base cipher's init.
            iv = ((RC5ParameterSpec) params).getIV();
                
            if (iv != null)
            {
                if (iv.length != 8)
                {
                    if (debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[6]);
                    }
                    throw new InvalidAlgorithmParameterException(stringTable[6]);
                }
                else
                {
                    System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
                   
                    // Now set the key to the CCA module.
                    cipher.init(key, params);
                }
            }
            else
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[6]);
                }
                throw new InvalidAlgorithmParameterException(stringTable[6]);
            }
        }
        else if (params != null && (params instanceof RC2ParameterSpec)) 
        {
            // Same checks and steps as the RC5 branch: an 8-byte IV is copied into the register
            // and the spec is handed to the base cipher.
            iv = ((RC2ParameterSpec) params).getIV();
               
            if (iv != null)
            {
                if (iv.length != 8)
                {
                    if (debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[6]);
                    }
                    throw new InvalidAlgorithmParameterException(stringTable[6]); 
                }
                else
                {
                    System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
                     
                    // Now set the key to the CCA module
                    cipher.init(key, params);
                }
            }
            else 
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[6]);
                }
                throw new InvalidAlgorithmParameterException(stringTable[6]); 
            }
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[5], stringTable[12]);
            }
            // Also reached for null params, since each earlier test requires a non-null value.
            throw new InvalidAlgorithmParameterException(stringTable[12]);
        }        
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, stringTable[5]);
    }	

    /**
     * Reset the feedback register to the initialization vector (IV).
     */
    @Override
    public void reset() {
        // Rewinds the register so the same IV yields the same keystream again; it needs a prior
        // init, because iv is null until then.
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, stringTable[1]);

        System.arraycopy(iv, 0, feedbackRegister, 0,
                         feedbackRegister.length);

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, stringTable[1]);
    }

    /**
     * Encrypt data in buffer[start..start + byteCount].  The result
     * is stored in result[resultOffset ...].
     */
    @Override
    void encrypt(byte[] buffer, int start, int byteCount,
                 byte[] result, int resultOffset)
	    throws IllegalBlockSizeException
    {
        // Works in units of feedbackBytes: each unit costs one base-cipher encryption of the whole
        // register, the first feedbackBytes of keystream are XORed with the data, and those
        // keystream bytes then enter the register. With a 16-byte block and 8 feedback bytes,
        // feedbackOffset is 8, and a 20-byte input gives blockCount 2 and remainingCount 4.
        int feedbackOffset = blockSize - feedbackBytes;
        int end = start + byteCount;
        int blockCount = byteCount / feedbackBytes;
        int remainingCount = byteCount % feedbackBytes;

        if (debug != null) {
            Object[] argv = {
                buffer, new Integer(start), new Integer(byteCount),
                result, new Integer(resultOffset)
            };
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[13], argv);
        }

        // When the feedback width equals the block, the keystream replaces the whole register, so
        // no shift is needed.
        if (feedbackOffset == 0) {
            while (blockCount-- > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < feedbackBytes; i++) {
                    result[i + resultOffset] =
                        (byte) (keystream[i] ^ buffer[i + start]);
                }
                System.arraycopy(keystream, 0,
                                 feedbackRegister, 0, feedbackBytes);
                start += feedbackBytes;
                resultOffset += feedbackBytes;
            }

            // A trailing partial unit still advances the register by a full feedbackBytes, so its
            // unused keystream bytes are not kept and a later call starts from a new block.
            if (remainingCount > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < remainingCount; i++) {
                    result[i + resultOffset] = 
                        (byte) (keystream [i] ^ buffer[i + start]);
                }
                System.arraycopy(keystream, 0,
                                 feedbackRegister, 0, feedbackBytes);
            }
        } else {
            while (blockCount-- > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < feedbackBytes; i++) {
                    result[i + resultOffset] = 
                        (byte) (keystream[i] ^ buffer[i + start]);
                }
                // Shift the register left by feedbackBytes, dropping its oldest bytes, then put
                // the new keystream at the end; with 16 and 8, bytes 8..15 move to 0..7 and
                // keystream 0..7 fills 8..15. Writing the keystream first would overwrite bytes
                // that still have to move.
                System.arraycopy(feedbackRegister, feedbackBytes, 
                                 feedbackRegister, 0, feedbackOffset);
                System.arraycopy(keystream, 0, feedbackRegister,
                                 feedbackOffset, feedbackBytes);
                start += feedbackBytes;
                resultOffset += feedbackBytes;
            }

            // Partial unit as in the full-width branch, with the register shifted as in the loop
            // above.
            if (remainingCount > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < remainingCount; i++) {
                    result[i + resultOffset] = 
                        (byte) (keystream[i] ^ buffer[i + start]);
                }
                System.arraycopy(feedbackRegister, feedbackBytes, 
                                 feedbackRegister, 0, feedbackOffset);
                System.arraycopy(keystream, 0, feedbackRegister, 
                                 feedbackOffset, feedbackBytes);
            }
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, stringTable[13]);
    }	

    /**
     * Decrypt data in buffer[start..start + byteCount].  Use index
     * resultOffset into <code>result</code> to begin storing data.
     */
    @Override
    void decrypt(byte[] buffer, int start, int byteCount,
                 byte[] result, int resultOffset)
	    throws IllegalBlockSizeException
    {
        // Mirrors encrypt step for step: the keystream depends only on the register, never on the
        // data, so decryption also runs the base cipher in the encrypt direction and the same XOR
        // restores the plaintext, provided the register starts from the same IV.
        int feedbackOffset = blockSize - feedbackBytes;
        int end = start + byteCount;
        int blockCount = byteCount / feedbackBytes;
        int remainingCount = byteCount % feedbackBytes;

        if (debug != null) {
            Object[] argv = {
                buffer, new Integer(start), new Integer(byteCount),
                result, new Integer(resultOffset)
            };
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[14], argv);
        }

        // Full-width case as in encrypt, the keystream replacing the register.
        if (feedbackOffset == 0) {
            while (blockCount-- > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < feedbackBytes; i++) {
                    result[i + resultOffset] =
                        (byte) (buffer[i + start] ^ keystream[i]);
                }
                System.arraycopy(keystream, 0,
                                 feedbackRegister, 0, feedbackBytes);
                resultOffset += feedbackBytes;
                start += feedbackBytes;
            }

            // The leftover keystream bytes are dropped here just as in encrypt, which keeps both
            // sides' registers in step.
            if (remainingCount > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < remainingCount; i++) {
                    result[i + resultOffset] = 
                        (byte) (buffer[i + start] ^ keystream [i]);
                }
                System.arraycopy(keystream, 0,
                                 feedbackRegister, 0, feedbackBytes);
            }
        } else {
            while (blockCount-- > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < feedbackBytes; i++) {
                    result[i + resultOffset] = 
                        (byte) (buffer[i + start] ^ keystream[i]);
                }
                // Shift, then insert, in the same order as encrypt so that both sides hold
                // identical registers.
                System.arraycopy(feedbackRegister, feedbackBytes, 
                                 feedbackRegister, 0, feedbackOffset);
                System.arraycopy(keystream, 0, feedbackRegister, 
                                 feedbackOffset, feedbackBytes);
                resultOffset += feedbackBytes;
                start += feedbackBytes;
            }

            // Partial unit handled as in encrypt, including the full register advance.
            if (remainingCount > 0) {
                cipher.encrypt(feedbackRegister, 0, blockSize,
                               keystream, 0);
                for (int i = 0; i < remainingCount; i++) {
                    result[i + resultOffset] = 
                        (byte) (buffer[i + start] ^ keystream[i]);
                }
                System.arraycopy(feedbackRegister, feedbackBytes, 
                                 feedbackRegister, 0, feedbackOffset);
                System.arraycopy(keystream, 0, feedbackRegister, 
                                 feedbackOffset, feedbackBytes);
            }
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, stringTable[14]);
    }

    /**
     * Sizes the table read by every trace call and by the static initializer; entries 0 to 17 are
     * each read somewhere in the class.
     */
    private static final int MAX_STR = 18;
    private static final String[] stringTable = new String[MAX_STR];
    static {
        // Decode the string table from two packed strings; each piece is
        // prefixed by its length and the second string uses another key.
        String ObfStrings = "";
        // startLen is the length of the packed text, startChar the length of the current piece,
        // and overall_offset sits just before that piece.
        int startLen = ObfStrings.length();
        char startChar = 33;
        int key = 72;
        boolean secondPart = false;
        int count = 0;
        int overall_offset = -1;
        while (true)
        {
            ++overall_offset;
            // Takes the startChar characters that follow the current position as one piece.
            String tmpStr = ObfStrings.substring(overall_offset, overall_offset + startChar);
            char[] ch = tmpStr.toCharArray();
            int offset = 0;
            // The first character is always decoded, even for a one-character piece
            do
            {
                // Each character is XORed with the key combined with one of seven constants picked
                // by its position modulo 7, so the pattern repeats every seven characters.
                switch (offset % 7)
                {
                case 0:
                    ch[offset] ^= key ^ 234;
                    break;
                case 1:
                    ch[offset] ^= key ^ 168;
                    break;
                case 2:
                    ch[offset] ^= key ^ 156;
                    break;
                case 3:
                    ch[offset] ^= key ^ 251;
                    break;
                case 4:
                    ch[offset] ^= key ^ 181;
                    break;
                case 5:
                    ch[offset] ^= key ^ 15;
                    break;
                default:
                    ch[offset] ^= key ^ 137;
                    break;
                }
                offset++;
            } while (offset < ch.length);
            // Interned so equal entries share one instance; count advances once per piece, in
            // packed order.
            String tmp = new String(ch).intern();
            stringTable[count++] = tmp;
            overall_offset += startChar;
            // If text remains, the character right after this piece gives the next piece's length
            // and the loop goes on from there.
            if (overall_offset < startLen)
            {
                startChar = ObfStrings.charAt(overall_offset);
                continue;
            }
            // The loop ends once the second string is used up; before that it switches strings,
            // resets the offset and uses a new key and first-piece length.
            if (secondPart)
            {
                break;
            }
            ObfStrings = "";
            startLen = ObfStrings.length();
            startChar = 36;
            overall_offset = -1;
            key = 129;
            secondPart = true;
        }
        // These fields are set only after the whole table is filled, since each reads an entry
        // from it.
        feedbackName = stringTable[8];
        debug = Debug.getInstance(stringTable[9]);
        className = stringTable[0];
    }
}
