package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher over one of the package's own CipherSpi objects, used without a
 * provider look-up.
 */
final class ProviderCipher extends Cipher {

    ProviderCipher(CipherSpi spi, Provider provider, String transformation) {
        super(spi, provider, transformation);
    }
}
