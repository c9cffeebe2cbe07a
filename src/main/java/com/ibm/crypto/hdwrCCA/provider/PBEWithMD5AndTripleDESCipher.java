/*
 * Implements a password-based triple-DES cipher. Each init checks for an 8-byte salt and a
 * positive count, has deriveKey turn password and salt into 32 bytes, and keys the wrapped DESede
 * CBC engine with the first 24 bytes as key and the last 8 as IV. After init, data, sizes and the
 * IV all come from that engine. Only salt and count are stored, because the same password derives
 * the same IV from them again.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption PBEWithMD5AndTripleDES: the triple-DES key and the
 * IV are derived from the password, an 8-byte salt and the iteration count
 * with MD5; the data goes through the package's DESede engine in CBC mode
 * with PKCS#5 padding.
 */
final class PBEWithMD5AndTripleDESCipher extends CipherSpi {

    /**
     * The engine is fixed at CBC with PKCS5Padding, so engineSetMode and engineSetPadding only
     * confirm those values.
     */
    private final DESKeyChecker cipher;
    /**
     * Salt and count are set only after a successful init; a null salt means engineGetParameters
     * has nothing to return.
     */
    private byte[] salt = null;
    private int iterationCount = 0;

    PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = new DESKeyChecker("CBC", "PKCS5Padding");
    }

    /**
     * Derives 32 bytes from the password: each salt half (the first half
     * reversed if both are equal) is hashed with the password, iterationCount
     * times; the two digests give the 24-byte key and the 8-byte IV.
     */
    static byte[] deriveKey(byte[] password, byte[] salt, int iterationCount) {
        // Working on a copy keeps the swap below from changing the caller's salt, which is also
        // the salt stored for engineGetParameters.
        byte[] s = salt.clone();
        // If bytes 0-3 equal bytes 4-7, the loop swaps s[0] with s[3] and s[1] with s[2]. For
        // example, 01 02 03 04 01 02 03 04 becomes 04 03 02 01 01 02 03 04, so the two halves no
        // longer give identical digests.
        if (Arrays.equals(s, 0, 4, s, 4, 8)) {
            for (int i = 0; i < 2; i++) {
                byte b = s[i];
                s[i] = s[3 - i];
                s[3 - i] = b;
            }
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5", "SUN");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        byte[] result = new byte[32];
        for (int i = 0; i < 2; i++) {
            byte[] toBeHashed = Arrays.copyOfRange(s, i * 4, i * 4 + 4);
            for (int j = 0; j < iterationCount; j++) {
                // The first round hashes the 4-byte half followed by the password. Each later
                // round hashes the previous 16-byte digest followed by the password; digest() also
                // resets md for the next round.
                md.update(toBeHashed);
                md.update(password);
                toBeHashed = md.digest();
            }
            // Half 0 fills result[0..16) and half 1 fills result[16..32). Init takes bytes 0-23 as
            // the key, which is the whole first digest plus 8 bytes of the second, and bytes 24-31
            // as the IV.
            System.arraycopy(toBeHashed, 0, result, i * 16, 16);
        }
        return result;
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
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        // This is the IV derived at init and given to the engine.
        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (salt == null) {
            return null;
        }
        try {
            AlgorithmParameters params = new AlgorithmParametersImpl(new PBEParameters(),
                    Security.getProvider("IBMJCECCA"), "PBEWithMD5AndTripleDES");
            // No IV is stored, because the same password, salt and count derive it again.
            params.init(new PBEParameterSpec(salt, iterationCount));
            return params;
        } catch (InvalidParameterSpecException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
            throws InvalidKeyException {
        try {
            // This call always fails, because a null spec is rejected. The failure is rethrown as
            // InvalidKeyException, since this overload cannot throw the parameter exception.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof PBEParameterSpec)) {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec required");
        }
        byte[] newSalt = ((PBEParameterSpec) params).getSalt();
        int newCount = ((PBEParameterSpec) params).getIterationCount();
        // A salt shorter than 8 bytes would make the half comparison in deriveKey throw. A count
        // of 0 would skip hashing, leaving 4 bytes from which copying 16 throws.
        if (newSalt.length != 8 || newCount <= 0) {
            throw new InvalidAlgorithmParameterException("Salt of 8 bytes and a positive iteration count required");
        }
        byte[] password = key == null ? null : key.getEncoded();
        if (password == null) {
            throw new InvalidKeyException("Password missing");
        }
        byte[] derived = deriveKey(password, newSalt, newCount);
        // The password bytes are cleared after derivation, and the 32 derived bytes are cleared in
        // the finally block whether or not the engine accepts them.
        Arrays.fill(password, (byte) 0);
        try {
            cipher.engineInit(opmode, new SecretKeySpec(derived, 0, 24, "DESede"),
                    new IvParameterSpec(derived, 24, 8), random);
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
        // Salt and count are recorded only once the engine accepts the key, so a failed init keeps
        // the previous values.
        salt = newSalt;
        iterationCount = newCount;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec spec = null;
        if (params != null) {
            try {
                // Parameters that cannot give a PBEParameterSpec are refused; null goes on as a
                // null spec and is rejected there.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("PBE parameters required", e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // All data goes straight to the DESede engine keyed by the last init.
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
}
