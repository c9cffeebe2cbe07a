/*
 * Implements a password-based AES cipher. Each init turns the password key and a PBEParameterSpec
 * into an AES key through deriveKey, then keys the wrapped CBC/PKCS5Padding engine with that key
 * and an IV. Every update, doFinal and size query then goes straight to that engine, so a
 * successful init must come before any data. Salt, iteration count and IV are recorded only after
 * the engine accepts the key, and engineGetParameters returns them so a later decrypt can reuse
 * them. Subclasses fix the HMAC, the key length in bytes and the parameter class.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of PKCS#5 v2 (PBES2): PBKDF2 over an HMAC derives
 * the AES key from the password, salt and iteration count; the data goes
 * through the package's AES engine in CBC mode with PKCS#5 padding.
 */
abstract class PBES2Core extends CipherSpi {

    /**
     * The AES engine is created once in CBC mode with PKCS5Padding and re-keyed on each init, so
     * engineSetMode and engineSetPadding accept only those two values.
     */
    private final AESCipher cipher;
    private final String prf;
    private final int keyLength;
    private final String pbeAlgorithm;
    /**
     * Parameters of the last successful init; salt stays null until then, and engineGetParameters
     * uses that as its not-initialised test.
     */
    private byte[] salt = null;
    private int iterationCount = 0;
    private byte[] iv = null;

    PBES2Core(String prf, int keyLength, String pbeAlgorithm)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = new AESCipher("CBC", "PKCS5Padding");
        this.prf = prf;
        this.keyLength = keyLength;
        this.pbeAlgorithm = pbeAlgorithm;
    }

    /** The parameter class of this scheme, for engineGetParameters. */
    abstract AlgorithmParametersSpi newParameters() throws NoSuchAlgorithmException;

    /** PBKDF2 (PKCS#5 v2) with the HMAC named prf: keyLength bytes. */
    static byte[] deriveKey(String prf, byte[] password, byte[] salt, int iterationCount, int keyLength) {
        Mac mac;
        try {
            // Lookup or key errors become ProviderException, so callers of deriveKey get no
            // checked exception.
            mac = Mac.getInstance(prf, "SunJCE");
            mac.init(new SecretKeySpec(password, prf));
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        // hLen is the HMAC output size in bytes (20 for HmacSHA1) and sets how much key each block
        // yields.
        int hLen = mac.getMacLength();
        byte[] key = new byte[keyLength];
        // One block is computed per hLen bytes of key: with HmacSHA1 and keyLength 16, block 1 at
        // offset 0 is the only pass, because offset then becomes 20, which is past 16.
        for (int block = 1, offset = 0; offset < keyLength; block++, offset += hLen) {
            mac.update(salt);
            // The block index goes in as a 4-byte big-endian integer, so block 1 is 00 00 00 01;
            // Mac.doFinal resets the Mac but keeps its key, so every round reuses the password
            // key.
            mac.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] u = mac.doFinal();
            // t accumulates the XOR of every U value; with an iteration count of 1 the inner loop
            // does not run and the block is just the first HMAC.
            byte[] t = u.clone();
            for (int i = 1; i < iterationCount; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < hLen; j++) {
                    t[j] ^= u[j];
                }
            }
            // The last block is cut to what is still needed: min(20, 16 - 0) = 16 bytes in the
            // HmacSHA1 example.
            System.arraycopy(t, 0, key, offset, Math.min(hLen, keyLength - offset));
        }
        return key;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("CBC")) {
            throw new NoSuchAlgorithmException("Invalid cipher mode: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("PKCS5Padding")) {
            throw new NoSuchPaddingException("Invalid padding: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 16;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        // Returns a copy, so callers cannot change the IV kept for engineGetParameters.
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (salt == null) {
            return null;
        }
        try {
            AlgorithmParameters params = new AlgorithmParametersImpl(newParameters(),
                    Security.getProvider("IBMJCECCA"), pbeAlgorithm);
            // The IV is included because decryption needs it, and for encryption it may have been
            // generated here.
            params.init(new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv)));
            return params;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
            throws InvalidKeyException {
        try {
            // This call always fails, because null is not a PBEParameterSpec. The failure is
            // rethrown as InvalidKeyException, since this overload cannot throw the parameter
            // exception.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /**
     * Takes salt, iteration count and, to decrypt, the IV from a
     * PBEParameterSpec; to encrypt without an IV, makes a random one.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof PBEParameterSpec)) {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec required");
        }
        byte[] newSalt = ((PBEParameterSpec) params).getSalt();
        int newCount = ((PBEParameterSpec) params).getIterationCount();
        if (newCount <= 0) {
            throw new InvalidAlgorithmParameterException("Positive iteration count required");
        }
        AlgorithmParameterSpec ivSpec = ((PBEParameterSpec) params).getParameterSpec();
        byte[] newIv;
        // An IV is generated only when encrypting without one. Decrypting needs the IV used at
        // encryption, so a missing IV, or a spec of another type, is rejected.
        if (ivSpec instanceof IvParameterSpec) {
            newIv = ((IvParameterSpec) ivSpec).getIV();
        } else if (ivSpec == null && opmode == Cipher.ENCRYPT_MODE) {
            // This is one AES block of random bytes; a new SecureRandom is used when the caller
            // passed none.
            newIv = new byte[16];
            (random != null ? random : new java.security.SecureRandom()).nextBytes(newIv);
        } else {
            throw new InvalidAlgorithmParameterException("IvParameterSpec required");
        }
        // The key's encoding serves as the raw password and HMAC key; a null key, or one with no
        // encoding, is refused.
        byte[] password = key == null ? null : key.getEncoded();
        if (password == null) {
            throw new InvalidKeyException("Password missing");
        }
        byte[] derived = deriveKey(prf, password, newSalt, newCount, keyLength);
        // The password bytes are cleared once the key is derived, and the derived key is cleared
        // in the finally block whether or not the engine accepts it.
        Arrays.fill(password, (byte) 0);
        try {
            cipher.engineInit(opmode, new SecretKeySpec(derived, "AES"), new IvParameterSpec(newIv), random);
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
        // State changes only after the engine init succeeds, so a failed init leaves the previous
        // salt, count and IV in place.
        salt = newSalt;
        iterationCount = newCount;
        iv = newIv;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec spec = null;
        if (params != null) {
            try {
                // Parameters that cannot yield a PBEParameterSpec are refused; null passes on as a
                // null spec, which the spec overload then rejects.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("PBE parameters required", e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Data calls go straight to the AES engine keyed by the last init.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /** PBES2 with PBKDF2-HmacSHA1 and AES-128. */
    static final class HmacSHA1AndAES_128 extends PBES2Core {

        HmacSHA1AndAES_128() throws NoSuchAlgorithmException, NoSuchPaddingException {
            // A 16-byte key gives AES-128; the name is the one engineGetParameters attaches to its
            // parameters.
            super("HmacSHA1", 16, "PBEWithHmacSHA1AndAES_128");
        }

        @Override
        AlgorithmParametersSpi newParameters() throws NoSuchAlgorithmException {
            return new PBES2Parameters.HmacSHA1AndAES_128();
        }
    }
}
