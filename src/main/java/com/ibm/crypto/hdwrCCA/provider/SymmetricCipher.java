package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the raw block ciphers and of the modes over them.
 *
 * A raw cipher (AESCipher, AbstractDESCipher) checks and keeps its key and
 * runs single blocks through the hooks below. A mode (ECB, CBC, PCBC, CFB,
 * OFB) wraps a raw cipher and implements the same hooks over any number of
 * blocks. The engine methods serve a raw cipher as a JCE cipher: the mode
 * chosen by engineSetMode is attached over the cipher itself, and the data
 * runs through the mode's loop, padded by the Padding that engineSetPadding
 * chose.
 */
abstract class SymmetricCipher extends CipherSpi {

    // The mode over this cipher, its unit of data in bytes, and whether it
    // takes a last unit of any length (CFB, OFB).
    private SymmetricCipher mode = null;
    private int unitSize;
    private boolean anyLength;

    private Padding padding = null;
    private boolean decrypting = false;

    // Input kept back until it fills a unit (or, when unpadding, a block).
    private byte[] buffered = new byte[0];

    // The clear key a raw cipher checks and keeps; forgotten at each init.
    byte[] keyBytes = null;

    // The JDK's cipher, with the key and direction it was initialized for.
    private Cipher block = null;
    private byte[] blockKey = null;
    private int blockMode;

    abstract int getBlockSize();

    abstract byte[] getIV();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    @Override
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        String name = modeName.toUpperCase(Locale.ROOT);
        int blockSize = getBlockSize();
        if (name.equals("ECB")) {
            ECBMode ecb = new ECBMode();
            ecb.setDelegate(this);
            mode = ecb;
        } else if (name.equals("CBC")) {
            FeedbackCipherMode cbc = new FeedbackCipherMode();
            cbc.setUnderlyingCipher(this);
            mode = cbc;
        } else if (name.equals("PCBC")) {
            OutputFeedbackCipher pcbc = new OutputFeedbackCipher();
            pcbc.initCipher(this);
            mode = pcbc;
        } else if (name.startsWith("CFB")) {
            FeedbackModeCipher cfb = new FeedbackModeCipher(feedbackBytes(name, blockSize));
            cfb.setCipher(this);
            mode = cfb;
        } else if (name.startsWith("OFB")) {
            CipherFeedbackMode2 ofb = new CipherFeedbackMode2(feedbackBytes(name, blockSize));
            ofb.setUnderlyingCipher(this);
            mode = ofb;
        } else {
            throw new NoSuchAlgorithmException("Mode not supported: " + modeName);
        }
        anyLength = name.startsWith("CFB") || name.startsWith("OFB");
        unitSize = anyLength ? feedbackBytes(name, blockSize) : blockSize;
    }

    // The feedback unit of "CFBn"/"OFBn" in bytes; a whole block without n.
    private static int feedbackBytes(String name, int blockSize) throws NoSuchAlgorithmException {
        if (name.length() == 3) {
            return blockSize;
        }
        try {
            int bits = Integer.parseInt(name.substring(3));
            if (bits > 0 && bits % 8 == 0 && bits <= blockSize * 8) {
                return bits / 8;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new NoSuchAlgorithmException("Feedback size not supported: " + name);
    }

    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (paddingName.equalsIgnoreCase("NoPadding")) {
            padding = null;
        } else if (paddingName.equalsIgnoreCase("PKCS5Padding")) {
            padding = new PkcsPadding(getBlockSize());
        } else {
            throw new NoSuchPaddingException("Padding not supported: " + paddingName);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = buffered.length + inputLen;
        if (padding != null && !decrypting) {
            return total + padding.padLength(total);
        }
        return total;
    }

    @Override
    protected byte[] engineGetIV() {
        byte[] iv = mode.getIV();
        return (iv == null) ? null : iv.clone();
    }

    /** Parameters for the IV, of the kind ivParameters gives. */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = ivParameters();
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Uninitialised parameters for the IV: the JDK's AES parameters, as the
     * package has none of its own for AES. AbstractDESCipher answers for
     * DES and DESede.
     */
    AlgorithmParameters ivParameters() throws GeneralSecurityException {
        return AlgorithmParameters.getInstance("AES");
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        start(opmode);
        // Without parameters, encryption makes its own IV; decryption can't.
        if (params == null && !decrypting) {
            mode.init(key);
        } else {
            mode.init(key, params);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
    }

    private void start(int opmode) {
        keyBytes = null;
        decrypting = (opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE);
        buffered = new byte[0];
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] data = join(input, inputOffset, inputLen);
        int len = updateLength(data.length);
        byte[] out = new byte[len];
        try {
            run(data, len, out);
        } catch (IllegalBlockSizeException e) {
            // whole units only: the raw cipher itself refused
            throw new ProviderException(e.getMessage(), e);
        }
        buffered = Arrays.copyOfRange(data, len, data.length);
        return out;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException {
        int len = updateLength(buffered.length + inputLen);
        if (output.length - outputOffset < len) {
            throw new ShortBufferException("Output buffer too short: " + len + " bytes needed");
        }
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        try {
            byte[] data = join(input, inputOffset, inputLen);
            int len = data.length;
            if (padding != null && !decrypting) {
                data = Arrays.copyOf(data, len + padding.padLength(len));
                len += padding.pad(data, 0, len);
            }
            if ((padding != null || !anyLength) && len % getBlockSize() != 0) {
                throw new IllegalBlockSizeException("Input length not a multiple of "
                                                    + getBlockSize() + " bytes: " + len);
            }
            byte[] out = new byte[len];
            run(data, len, out);
            if (padding != null && decrypting) {
                int end = padding.unpad(out, 0, len);
                if (end < 0) {
                    throw new BadPaddingException("Given final block not properly padded");
                }
                out = Arrays.copyOf(out, end);
            }
            return out;
        } catch (ShortBufferException e) {
            // cannot happen: the data was sized for its padding
            throw new ProviderException(e);
        } finally {
            buffered = new byte[0];
            if (mode instanceof FeedbackCipher) {
                ((FeedbackCipher) mode).reset();
            }
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int len = engineGetOutputSize(inputLen);
        if (output.length - outputOffset < len) {
            throw new ShortBufferException("Output buffer too short: " + len + " bytes needed");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    // The kept-back input followed by the new input.
    private byte[] join(byte[] input, int inputOffset, int inputLen) {
        byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    // How much of total bytes an update runs now: whole units; with padding
    // whole blocks too, so that what doFinal gets tells the padding, and at
    // least one block kept back when decrypting (doFinal unpads it).
    private int updateLength(int total) {
        int unit = unitSize;
        int len = total;
        if (padding != null) {
            while (unit % getBlockSize() != 0) {
                unit += unitSize;
            }
            if (decrypting) {
                len = Math.max(total - getBlockSize(), 0);
            }
        }
        return len - len % unit;
    }

    private void run(byte[] data, int len, byte[] out) throws IllegalBlockSizeException {
        if (len == 0) {
            return;
        }
        if (decrypting) {
            mode.decrypt(data, 0, len, out, 0);
        } else {
            mode.encrypt(data, 0, len, out, 0);
        }
    }

    /**
     * Runs whole blocks through the JDK's own algorithm in ECB mode without
     * padding, under keyBytes; the raw cipher checks the length first.
     */
    void runBlocks(String algorithm, int opmode, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (keyBytes == null) {
            // the card's own key formats pass the modes' checks but hold no clear key
            throw new ProviderException("No clear " + algorithm + " key to run the block with");
        }
        try {
            if (block == null || blockKey != keyBytes || blockMode != opmode) {
                // the JDK's provider by name, so that the look-up can't land here
                block = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
                block.init(opmode, new SecretKeySpec(keyBytes, algorithm));
                blockKey = keyBytes;
                blockMode = opmode;
            }
            block.doFinal(in, inOff, len, out, outOff);
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected int engineGetKeySize(Key key) {
        byte[] encoded = key.getEncoded();
        return (encoded == null) ? 0 : encoded.length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Key has no encoding to wrap");
        }
        try {
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            // cannot happen when encrypting
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        switch (wrappedKeyType) {
        case Cipher.SECRET_KEY:
            return ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
        case Cipher.PUBLIC_KEY:
            return ConstructKeys.makePublicKey(encoded, wrappedKeyAlgorithm);
        case Cipher.PRIVATE_KEY:
            return ConstructKeys.makePrivateKey(encoded, wrappedKeyAlgorithm);
        default:
            throw new InvalidKeyException("Unknown wrapped key type: " + wrappedKeyType);
        }
    }
}
