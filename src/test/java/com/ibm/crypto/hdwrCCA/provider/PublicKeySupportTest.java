package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void namedCurvesAreFoundByNameAliasOidSizeAndValue() {
        ECParameterSpec byName = ECNamedCurve.getParameterSpecForName("secp256r1");
        ECParameterSpec byAlias = ECNamedCurve.getParameterSpecForName("NIST P-256");
        ECParameterSpec byOid = ECNamedCurve.getParameterSpecForName("1.2.840.10045.3.1.7");
        assertEquals(256, byName.getCurve().getField().getFieldSize());
        assertEquals(byName.getCurve(), byAlias.getCurve());
        assertEquals(byName.getGenerator(), byOid.getGenerator());
        ECParameterSpec copy = new ECParameterSpec(byOid.getCurve(), byOid.getGenerator(),
                                                   byOid.getOrder(), byOid.getCofactor());
        assertEquals("secp256r1", ECNamedCurve.getCurveName(copy));
        assertEquals("1.2.840.10045.3.1.7", ECNamedCurve.getOidString(copy));
        assertEquals("secp384r1", ECNamedCurve.getCurveNameForKeySize(384));
        assertEquals(521, ECNamedCurve.getCurveSize("P-521"));
        assertEquals(224, ECNamedCurve.getParameterSpec(ECNamedCurve.defaultCurveType, 224)
                                      .getCurve().getField().getFieldSize());
        assertEquals(ECNamedCurve.CurveType.NISTPRIME,
                     ECNamedCurve.CurveType.fromByte(ECNamedCurve.CurveType.NISTPRIME.toByte()));
    }

    @Test
    void unknownCurvesAnswerNothing() {
        assertNull(ECNamedCurve.getCurveType("brainpoolP256r1"));
        assertNull(ECNamedCurve.getParameterSpecForName("1.2.3.4"));
        assertTrue(ECNamedCurve.getCurveSize("nocurve") <= 0);
        assertFalse(ECNamedCurve.isSupportedKeySize(255));
        assertNull(ECNamedCurve.getParameterSpecForKeySize(255));
        assertNull(ECNamedCurve.CurveType.fromByte((byte) 7));
        ECParameterSpec p256 = ECNamedCurve.getParameterSpecForName("secp256r1");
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
        assertEquals(((ECPublicKey) pair.getPublic()).getW(),
                     ECPointMultiplier.multiply(privateKey.getS(), params.getGenerator(), params.getCurve()));
    }

    @Test
    void unsupportedAttributesAndSizesAreRefused() {
        assertThrows(InvalidParameterException.class, () -> new ECHWKeyAttributes((byte) 1, (byte) 3));
        assertThrows(InvalidParameterException.class, () -> new ECHWKeyAttributes((byte) 2, (byte) 5));
        assertThrows(InvalidParameterException.class,
                     () -> new KeyPairUtils().initialize(1000, null, null, null, null));
        assertThrows(InvalidParameterException.class,
                     () -> new KeyPairUtils().initialize(ECNamedCurve.CurveType.NISTPRIME, 255, null, null, null));
    }
}
