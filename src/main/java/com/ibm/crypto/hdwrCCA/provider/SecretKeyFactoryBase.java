/*
 * Converts between label specs and this provider's HMAC keys for one algorithm fixed by the
 * subclass. generateSecret builds an HMACKey from a KeyLabelKeySpec's label, getKeySpec reads the
 * label back trimmed, and translateKey hands back unchanged any key that already matches. The
 * shared test is isOwnKey: an HMACKey whose algorithm name equals the factory's, ignoring case.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * A factory of the HMAC keys that live under a label in the key store: a
 * KeyLabelKeySpec becomes an HMACKey of the factory's algorithm, and back.
 */
abstract class SecretKeyFactoryBase extends SecretKeyFactorySpi {

    private final String algorithm;

    SecretKeyFactoryBase(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof KeyLabelKeySpec)) {
            throw new InvalidKeySpecException("Only a KeyLabelKeySpec can give a " + algorithm + " key");
        }
        try {
            return HMACKey.create(algorithm, ((KeyLabelKeySpec) keySpec).getLabel());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass) throws InvalidKeySpecException {
        // keySpecClass must be KeyLabelKeySpec or a supertype of it, because the result is exactly
        // a KeyLabelKeySpec. For example, KeySpec.class passes but a subclass of KeyLabelKeySpec
        // is refused.
        if (!isOwnKey(key) || keySpecClass == null || !keySpecClass.isAssignableFrom(KeyLabelKeySpec.class)) {
            throw new InvalidKeySpecException("Only a " + algorithm + " key of this provider gives a KeyLabelKeySpec");
        }
        try {
            // trim drops leading and trailing blanks, so a space-padded label comes back as its
            // bare name.
            return new KeyLabelKeySpec(((HMACKey) key).getLabelString().trim());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (!isOwnKey(key)) {
            throw new InvalidKeyException("Only a " + algorithm + " key of this provider can be translated");
        }
        return key;
    }

    private boolean isOwnKey(SecretKey key) {
        return key instanceof HMACKey && algorithm.equalsIgnoreCase(key.getAlgorithm());
    }
}
