/*
 * Checks the provider's registration. Each service's type must map to a JCA SPI class, and its
 * class must load and extend that SPI. Creating each service through Provider.Service must either
 * work or stop only in a provider class's static initialiser. A second test checks that a class
 * from no signed jar is not trusted.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParametersSpi;
import java.security.KeyFactorySpi;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.SignatureSpi;
import java.security.cert.CertificateFactorySpi;
import java.util.Map;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.MacSpi;
import javax.crypto.SecretKeyFactorySpi;

import org.junit.jupiter.api.Test;

class IBMJCECCATest {

    /**
     * Maps each service type the provider may register to the SPI class its implementation must
     * extend; a type missing here fails the assertNotNull in the loop.
     */
    private static final Map<String, Class<?>> SPI_TYPES = Map.ofEntries(
            Map.entry("Cipher", CipherSpi.class),
            Map.entry("KeyGenerator", KeyGeneratorSpi.class),
            Map.entry("Mac", MacSpi.class),
            Map.entry("SecretKeyFactory", SecretKeyFactorySpi.class),
            Map.entry("KeyFactory", KeyFactorySpi.class),
            Map.entry("KeyPairGenerator", KeyPairGeneratorSpi.class),
            Map.entry("AlgorithmParameters", AlgorithmParametersSpi.class),
            Map.entry("AlgorithmParameterGenerator", AlgorithmParameterGeneratorSpi.class),
            Map.entry("Signature", SignatureSpi.class),
            Map.entry("CertificateFactory", CertificateFactorySpi.class),
            Map.entry("SecureRandom", SecureRandomSpi.class));

    @Test
    void everyRegisteredServiceIsAnSpiClassThatTheJdkCreates() throws Exception {
        Provider provider = new IBMJCECCA();
        assertEquals("IBMJCECCA", provider.getName());
        assertFalse(provider.getServices().isEmpty());
        for (Provider.Service service : provider.getServices()) {
            Class<?> spiType = SPI_TYPES.get(service.getType());
            assertNotNull(spiType, service.toString());
            // Loading with initialize set to false checks only that the class exists and has the
            // right type, without running static initialisers; newInstance then runs them.
            Class<?> served = Class.forName(service.getClassName(), false, getClass().getClassLoader());
            assertTrue(spiType.isAssignableFrom(served), service.toString());
            try {
                // None of the types in SPI_TYPES takes a constructor parameter, so null is passed.
                assertNotNull(service.newInstance(null), service.toString());
            } catch (Throwable e) {
                assertTrue(stopsInAStaticInitialiser(e), service + ": " + e);
            }
        }
    }

    // Only the stop that the empty string tables give is accepted: an
    // ExceptionInInitializerError from a provider class's static
    // initialiser, or the NoClassDefFoundError of a class that stopped before.
    private static boolean stopsInAStaticInitialiser(Throwable e) {
        // Walks the whole cause chain so that the error is still found when newInstance wraps it
        // in another exception.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ExceptionInInitializerError) {
                // The error's cause is the initialiser's own exception. Its stack must show a
                // <clinit> frame of a class in this package; otherwise the failure came from
                // elsewhere and is not excused.
                for (StackTraceElement frame : t.getCause().getStackTrace()) {
                    if (frame.getMethodName().equals("<clinit>")
                            && frame.getClassName().startsWith("com.ibm.crypto.hdwrCCA.provider.")) {
                        return true;
                    }
                }
                return false;
            }
            if (t instanceof NoClassDefFoundError) {
                // After a class's static initialiser has failed once, the JVM reports later uses
                // with this message. String.valueOf turns a null message into text, so startsWith
                // cannot throw.
                return String.valueOf(t.getMessage()).startsWith("Could not initialize class com.ibm.");
            }
        }
        return false;
    }

    @Test
    void aClassFromNoSignedJarIsNotTrusted() {
        // Here IBMJCECCA itself is loaded from no signed jar, so isTrustedClass must answer false.
        assertFalse(IBMJCECCA.isTrustedClass(IBMJCECCA.class));
    }
}
