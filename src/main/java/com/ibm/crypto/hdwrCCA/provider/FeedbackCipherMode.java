/*
 * Implements cipher block chaining over a block cipher supplied through setUnderlyingCipher, which
 * fixes the block size and allocates the working buffers. Before each block is encrypted, the
 * plaintext is XORed with the feedback register, and the resulting ciphertext becomes the next
 * feedback value. Decryption reverses this: it decrypts a block, XORs it with the register, then
 * stores that ciphertext block as the next register value. The register starts as the IV set by
 * one of the init methods. It carries over between encrypt or decrypt calls until reset copies the
 * IV back, so the required order is setUnderlyingCipher, then init, then data calls.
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

class FeedbackCipherMode extends SymmetricCipher implements FeedbackCipher
{
    /**
     * Null when tracing is off; every method checks it before logging, so tracing costs nothing
     * when disabled.
     */
    private static Debug debug;
    private static String debugSource;
    private static final String[] stringTable;
    private static final String modeName;
    /**
     * Holds the previous ciphertext block, or the IV before the first block, and is XORed into the
     * next block.
     */
    private byte[] feedbackRegister;
    /**
     * Scratch buffer of one block: the XORed plaintext in encrypt, the raw decrypted block in
     * decrypt.
     */
    private byte[] keystreamBlock;
    private SymmetricCipher underlyingCipher;
    /**
     * Stays -1 until setUnderlyingCipher succeeds, and sizes every buffer and loop step in this
     * class.
     */
    private int blockSize;
    private byte[] iv;
    
    /**
     * Leaves the object without a cipher or buffers; setUnderlyingCipher must run before init or
     * any data call.
     */
    FeedbackCipherMode() {
        super();
        this.blockSize = -1;
        this.iv = null;
    }
    
    @Override
    public String getFeedback() {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[17]);
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[17], FeedbackCipherMode.stringTable[9]);
        }
        return FeedbackCipherMode.stringTable[9];
    }
    
    void setUnderlyingCipher(final SymmetricCipher underlyingCipher) throws NoSuchAlgorithmException {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[14], underlyingCipher);
        }
        // The assignment inside the condition records the block size before it is validated, so a
        // rejected cipher with size zero or below still leaves that value in blockSize.
        if (underlyingCipher == null || (this.blockSize = underlyingCipher.getBlockSize()) <= 0) {
            if (FeedbackCipherMode.debug != null) {
                FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[14], FeedbackCipherMode.stringTable[16]);
            }
            throw new NoSuchAlgorithmException(FeedbackCipherMode.stringTable[16]);
        }
        this.underlyingCipher = underlyingCipher;
        // Both buffers are sized to one block here and are reused by every later call instead of
        // being reallocated.
        this.keystreamBlock = new byte[this.blockSize];
        this.feedbackRegister = new byte[this.blockSize];
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[14]);
        }
    }
    
    /**
     * Returns -1 if no underlying cipher has been set yet.
     */
    @Override
    int getBlockSize() {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[1]);
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[1], new Integer(this.blockSize));
        }
        return this.blockSize;
    }
    
    /**
     * Returns the stored array itself rather than a copy, so changes made by the caller alter what
     * reset later restores.
     */
    @Override
    public byte[] getIV() {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[13]);
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[13], this.iv);
        }
        return this.iv;
    }
    
    /**
     * Generates a fresh random IV of one block, for callers that supply no parameters; getIV
     * exposes it so the other side can decrypt.
     */
    @Override
    void init(final Key key) throws InvalidKeyException {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], key);
        }
        // If the key's format matches either of two table entries, the underlying cipher is not
        // initialized with this key.
        if (!key.getFormat().equalsIgnoreCase(FeedbackCipherMode.stringTable[7])) {
            if (!key.getFormat().equalsIgnoreCase(FeedbackCipherMode.stringTable[3])) {
                this.underlyingCipher.init(key);
            }
        }
        SecureRandom secureRandom;
        try {
            // Falls back to the default SecureRandom when the named algorithm is not available, so
            // a missing provider never fails init.
            secureRandom = SecureRandom.getInstance(FeedbackCipherMode.stringTable[15]);
        }
        catch (NoSuchAlgorithmException ex) {
            if (FeedbackCipherMode.debug != null) {
                FeedbackCipherMode.debug.exception(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], ex);
            }
            secureRandom = new SecureRandom();
        }
        this.iv = new byte[this.blockSize];
        secureRandom.nextBytes(this.iv);
        // Loads the new IV into the register so the first block chains from it.
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19]);
        }
    }
    
    /**
     * Requires an IvParameterSpec; a null or any other spec type is rejected with
     * InvalidAlgorithmParameterException after the underlying cipher has already been initialized.
     */
    @Override
    void init(final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], key, algorithmParameterSpec);
        }
        if (key == null) {
            if (FeedbackCipherMode.debug != null) {
                FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[8]);
            }
            throw new InvalidKeyException(FeedbackCipherMode.stringTable[8]);
        }
        if (!key.getFormat().equalsIgnoreCase(FeedbackCipherMode.stringTable[7])) {
            if (!key.getFormat().equalsIgnoreCase(FeedbackCipherMode.stringTable[3])) {
                this.underlyingCipher.init(key);
            }
        }
        // A DES or DESede key needs an 8-byte IV and an AESKey needs a 16-byte IV; other key types
        // are only logged.
        if (algorithmParameterSpec != null && algorithmParameterSpec instanceof IvParameterSpec) {
            final IvParameterSpec ivParameterSpec = (IvParameterSpec)algorithmParameterSpec;
            this.iv = ivParameterSpec.getIV();
            if (key instanceof DESKey || key instanceof DESedeKey) {
                if (this.iv == null || this.iv.length != 8) {
                    if (FeedbackCipherMode.debug != null) {
                        if (this.iv == null) {
                            FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[2]);
                        }
                        else {
                            FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[20] + this.iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(FeedbackCipherMode.stringTable[11]);
                }
            }
            else {
                if (!(key instanceof AESKey)) {
                    // Other key types accept the IV without a length check
                    if (FeedbackCipherMode.debug != null) {
                        FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[21] + key.getAlgorithm());
                    }
                }
                else if (this.iv == null || this.iv.length != 16) {
                    if (FeedbackCipherMode.debug != null) {
                        if (this.iv == null) {
                            FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[2]);
                        }
                        else {
                            FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[20] + this.iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(FeedbackCipherMode.stringTable[6]);
                }
            }
            // Copies exactly blockSize bytes, so an IV shorter than the block size makes arraycopy
            // throw, and any bytes beyond the block size are ignored.
            System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
            if (FeedbackCipherMode.debug != null) {
                FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19]);
            }
            return;
        }
        else {
            if (FeedbackCipherMode.debug != null) {
                FeedbackCipherMode.debug.text(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[19], FeedbackCipherMode.stringTable[12]);
            }
            throw new InvalidAlgorithmParameterException(FeedbackCipherMode.stringTable[12]);
        }
    }
    
    /**
     * Restarts the chain from the current IV so the next data call begins a new message with the
     * same key.
     */
    @Override
    public void reset() {
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[0]);
        }
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[0]);
        }
    }
    
    /**
     * Handles whole blocks only: for blockSize 8 and inputLength 24, the loop runs at offsets 0, 8
     * and 16. A length that is not a multiple of the block size reads past the last full block.
     */
    @Override
    void encrypt(final byte[] input, int inputOffset, final int inputLength, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (FeedbackCipherMode.debug != null) {
            final Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[5], args);
        }
        for (int inputEnd = inputOffset + inputLength; inputOffset < inputEnd; inputOffset += this.blockSize, outputOffset += this.blockSize) {
            for (int i = 0; i < this.blockSize; ++i) {
                // The input block is read completely into the scratch buffer before any output is
                // written, so input and output may be the same region.
                this.keystreamBlock[i] = (byte)(input[i + inputOffset] ^ this.feedbackRegister[i]);
            }
            this.underlyingCipher.encrypt(this.keystreamBlock, 0, this.blockSize, output, outputOffset);
            // The ciphertext just written becomes the next feedback value, which chains each block
            // to all earlier ones.
            System.arraycopy(output, outputOffset, this.feedbackRegister, 0, this.blockSize);
        }
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[5]);
        }
    }
    
    /**
     * Like encrypt, it consumes whole blocks and continues from the feedback register left by the
     * previous call.
     */
    @Override
    void decrypt(final byte[] input, int inputOffset, final int inputLength, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        byte[] clone = null;
        final int inputEnd = inputOffset + inputLength;
        if (FeedbackCipherMode.debug != null) {
            final Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
            FeedbackCipherMode.debug.entry(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[18], args);
        }
        // Keep a copy of the ciphertext when the output overwrites it in place
        if (input == output && inputOffset >= outputOffset && inputOffset - outputOffset < this.blockSize) {
            // For example, with blockSize 8, inputOffset 4 and outputOffset 0, writing output
            // bytes 0 to 7 overwrites input bytes 4 to 7 before they are copied into the register,
            // so that ciphertext is read from the clone.
            clone = (byte[])input.clone();
        }
        while (inputOffset < inputEnd) {
            // The block is decrypted into the scratch buffer before anything is XORed, because the
            // XOR writes to output, which may share storage with input.
            this.underlyingCipher.decrypt(input, inputOffset, this.blockSize, this.keystreamBlock, 0);
            for (int i = 0; i < this.blockSize; ++i) {
                output[i + outputOffset] = (byte)(this.keystreamBlock[i] ^ this.feedbackRegister[i]);
            }
            // The feedback value must be the original ciphertext of this block, not the plaintext
            // that may now occupy the same bytes.
            if (clone == null) {
                System.arraycopy(input, inputOffset, this.feedbackRegister, 0, this.blockSize);
            }
            else {
                System.arraycopy(clone, inputOffset, this.feedbackRegister, 0, this.blockSize);
            }
            inputOffset += this.blockSize;
            outputOffset += this.blockSize;
        }
        if (FeedbackCipherMode.debug != null) {
            FeedbackCipherMode.debug.exit(Debug.TYPE_PUBLIC, FeedbackCipherMode.debugSource, FeedbackCipherMode.stringTable[18]);
        }
    }
    
    static {
        // Decodes the string table from two length-prefixed encoded parts
        final String[] decoded = new String[22];
        // The table holds 22 entries, filled in order across both passes; the switch on index % 7
        // cycles through seven fixed masks combined with the pass key.
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 5;
        int position = -1;
        int xorKey = 57;
        boolean secondPart = false;
        while (true) {
            ++position;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 239;
                        break;
                    case 3:
                        mask = 130;
                        break;
                    case 4:
                        mask = 193;
                        break;
                    case 5:
                        mask = 190;
                        break;
                    default:
                        mask = 136;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (xorKey ^ mask));
                ++index;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Each next chunk length is taken from the character that follows the current chunk;
            // when none is left, the second pass starts, and after that pass the loop exits.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '.';
            position = -1;
            xorKey = 254;
            secondPart = true;
        }
        // The table must be assigned before the lines below run, because modeName, the debug
        // channel and the source tag are all read from it.
        stringTable = decoded;
        modeName = stringTable[9];
        debug = Debug.getInstance(stringTable[4]);
        debugSource = stringTable[10];
    }
}
