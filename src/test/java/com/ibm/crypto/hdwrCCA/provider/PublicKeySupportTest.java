/*
 * Checks elliptic-curve support. It looks up named curves by name, alias, key size and parameter
 * values, and checks the answers for an unknown name or size. It also compares point
 * multiplication with a SunEC key pair and checks that ECHWKeyAttributes refuses attributes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.junit.jupiter.api.Test;

class PublicKeySupportTest {

    @Test
    void namedCurvesAreFoundByNameSizeAndValue() {
        ECParameterSpec byAlias = ECNamedCurve.getParameterSpecForName("NIST P-256");
        assertEquals(256, byAlias.getCurve().getField().getFieldSize());
        // A new ECParameterSpec with the same values is a different object, so the name look-up
        // must match curve parameters by value rather than by identity.
        ECParameterSpec copy = new ECParameterSpec(byAlias.getCurve(), byAlias.getGenerator(),
                                                   byAlias.getOrder(), byAlias.getCofactor());
        assertEquals("secp256r1", ECNamedCurve.getCurveName(copy));
        assertEquals("secp384r1", ECNamedCurve.getCurveNameForKeySize(384));
        // The default curve type with size 224 must give a curve with a 224-bit field.
        assertEquals(224, ECNamedCurve.getParameterSpec(ECNamedCurve.defaultCurveType, 224)
                                      .getCurve().getField().getFieldSize());
    }

    @Test
    void unknownCurvesAnswerNothing() {
        // -1 is the answer for a name the table lacks; this is a real curve, but not one
        // ECNamedCurve knows.
        assertEquals(-1, ECNamedCurve.getCurveSize("brainpoolP256r1"));
        // 255 is not the size of any known curve, so the look-up finds none.
        assertNull(ECNamedCurve.getParameterSpecForKeySize(255));
        ECParameterSpec p256 = ECNamedCurve.getParameterSpecForName("secp256r1");
        // Only the cofactor changes, from P-256's 1 to 2, so even a near match gives no name.
        assertNull(ECNamedCurve.getCurveName(new ECParameterSpec(p256.getCurve(), p256.getGenerator(),
                                                                  p256.getOrder(), 2)));
    }

    @Test
    void pointMultiplicationGivesThePublicPoint() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        ECPrivateKey privateKey = (ECPrivateKey) pair.getPrivate();
        ECParameterSpec params = privateKey.getParams();
        // A public point W equals the private scalar S times the generator, so multiply must
        // reproduce SunEC's public point for a freshly generated key.
        assertEquals(((ECPublicKey) pair.getPublic()).getW(),
                     ECPointMultiplier.multiply(privateKey.getS(), params.getGenerator(), params.getCurve()));
    }

    @Test
    void unsupportedAttributesAreRefused() {
        // Both byte pairs, (1, 3) and (2, 5), must be refused when the attributes are built.
        assertThrows(InvalidParameterException.class, () -> new ECHWKeyAttributes((byte) 1, (byte) 3));
        assertThrows(InvalidParameterException.class, () -> new ECHWKeyAttributes((byte) 2, (byte) 5));
    }
}
