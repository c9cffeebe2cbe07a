/*
 * Registers the provider and starts the card. The constructor turns each SERVICES row into a
 * "Type.Name" property naming a class of this package. It does so inside a privileged block and
 * touches no hardware. Classes that use the card call checkProvider, which holds the class lock
 * and constructs HIKM and then HardwareFeatures, recording success in cardStarted. isTrustedClass
 * checks the jar a class came from against the X.509 signer certificates of the provider's own
 * code source through JarCertVerifier, and turns any failure into false.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider: registers the services whose work the card does. Its
 * construction touches no hardware; the classes that reach the card bring
 * it up through {@link #checkProvider()} when they are first constructed.
 */
public final class IBMJCECCA extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Service classes are named relative to this prefix. "PBES2Parameters$General" is a nested
     * class, written with $ as class loading by name expects.
     */
    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    /** Each service: its type, its JCA name, and the class that serves it. */
    private static final String[][] SERVICES = {
        {"AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator"},
        {"AlgorithmParameterGenerator", "EC", "ECParameterGenerator"},
        {"AlgorithmParameters", "DES", "DESParameters"},
        {"AlgorithmParameters", "DESede", "DESedeParameters"},
        {"AlgorithmParameters", "DSA", "DSAParameters"},
        {"AlgorithmParameters", "EC", "ECParameters"},
        {"AlgorithmParameters", "PBES2", "PBES2Parameters$General"},
        {"AlgorithmParameters", "PBEWithHmacSHA1AndAES_128", "PBES2Parameters$HmacSHA1AndAES_128"},
        {"AlgorithmParameters", "PBEWithMD5AndTripleDES", "PBEParameters"},
        {"AlgorithmParameters", "PBMParameters", "PBMParameters"},
        {"CertificateFactory", "X.509", "X509Factory"},
        {"Cipher", "AES/CBC/NoPadding", "AESCBCNoPadding"},
        {"Cipher", "AES/CBC/PKCS5Padding", "AESCBCPKCS5Padding"},
        {"Cipher", "AES/ECB/NoPadding", "AESECBNoPadding"},
        {"Cipher", "AES/ECB/PKCS5Padding", "AESECBPKCS5Padding"},
        {"Cipher", "AESKeyWrap", "AESKeyWrap"},
        {"Cipher", "DES/CBC/NoPadding", "DCNP"},
        {"Cipher", "DESede/CBC/NoPadding", "TDCNP"},
        {"Cipher", "DESedeKeyWrap", "DESedeKeyWrap"},
        {"Cipher", "DESedeTR31KeyWrap", "DESedeTR31KeyWrap"},
        {"KeyFactory", "DSA", "DSAKeyFactory"},
        {"KeyFactory", "EC", "ECKeyFactory"},
        {"KeyFactory", "RSA", "RSAKeyFactory"},
        {"KeyGenerator", "AES", "AESKeyGenerator"},
        {"KeyGenerator", "DES", "DESKeyGenerator"},
        {"KeyGenerator", "DESede", "DESedeKeyGenerator"},
        {"KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator"},
        {"KeyPairGenerator", "DSA", "DSAKeyPairGenerator"},
        {"KeyPairGenerator", "EC", "ECKeyPairGenerator"},
        {"KeyPairGenerator", "RSA", "RSAKeyPairGenerator"},
        {"Mac", "HmacMD2", "HmacMD2"},
        {"SecretKeyFactory", "HmacSHA1", "HMACSHA1KeyFactory"},
        {"SecureRandom", "SecureRandom", "SecureRandom"},
        {"SecureRandom", "SecureRandomGSK", "SecureRandomGSK"},
        {"SecureRandom", "SecureRandomWithCache", "SecureRandomWithCache"},
        {"Signature", "MD2withRSA", "MD2withRSA"},
        {"Signature", "MD5withRSA", "MD5withRSA"},
        {"Signature", "NONEwithDSA", "DatawithDSA"},
        {"Signature", "NONEwithRSA", "DatawithRSA"},
        {"Signature", "SHA1withDSA", "SHA1withDSA"},
    };

    /**
     * Read and written only under the class lock in checkProvider. It turns true only after both
     * constructors return without throwing, so a failed start is tried again on the next call.
     */
    private static boolean cardStarted = false;

    public IBMJCECCA() {
        super("IBMJCECCA", "1.0", "Provider for the cryptographic coprocessor card, reached through HIKM.");
        // Registration runs privileged because, with a security manager installed, Provider.put
        // checks a permission for each property.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            for (String[] service : SERVICES) {
                // The row {"Cipher", "DES/CBC/NoPadding", "DCNP"}, for example, becomes the
                // property Cipher.DES/CBC/NoPadding mapped to
                // com.ibm.crypto.hdwrCCA.provider.DCNP.
                put(service[0] + "." + service[1], PACKAGE + service[2]);
            }
            return null;
        });
    }

    /**
     * Brings the card up once: HIKM loads its native library, then
     * HardwareFeatures reads what the card can do.
     */
    static synchronized void checkProvider() {
        if (!cardStarted) {
            // HIKM comes first because constructing it loads the native library that
            // HardwareFeatures then uses.
            new HIKM();
            new HardwareFeatures();
            cardStarted = true;
        }
    }

    /**
     * Answers whether the class comes from a jar signed by the signers of
     * the provider's own jar; anything that can't be verified answers no.
     */
    static boolean isTrustedClass(Class<?> clazz) {
        try {
            URL location = codeSourceLocation(clazz);
            X509Certificate[] trusted = signerCertificates();
            // A class with no code source location, or a provider jar without X.509 signers,
            // answers false without any jar being opened.
            if (location == null || trusted.length == 0) {
                return false;
            }
            // Only a return without exception from verify leads to true; verify's own result, if
            // it has one, is not read.
            new JarCertVerifier(location).verify(trusted);
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private static URL codeSourceLocation(Class<?> clazz) {
        return AccessController.doPrivileged((PrivilegedAction<URL>) () -> {
            // Runs privileged because getProtectionDomain can demand a permission under a security
            // manager; a class without a code source yields null.
            CodeSource source = clazz.getProtectionDomain().getCodeSource();
            return source == null ? null : source.getLocation();
        });
    }

    private static X509Certificate[] signerCertificates() {
        CodeSource source = AccessController.doPrivileged(
                (PrivilegedAction<CodeSource>) () -> IBMJCECCA.class.getProtectionDomain().getCodeSource());
        List<X509Certificate> signers = new ArrayList<>();
        Certificate[] certificates = source == null ? null : source.getCertificates();
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                // Certificates that are not X.509 are dropped, so an unsigned provider jar gives
                // an empty array.
                if (certificate instanceof X509Certificate) {
                    signers.add((X509Certificate) certificate);
                }
            }
        }
        return signers.toArray(new X509Certificate[0]);
    }
}
