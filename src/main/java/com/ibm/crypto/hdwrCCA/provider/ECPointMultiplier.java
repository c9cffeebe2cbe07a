package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Scalar multiplication of points on a prime curve, done by Bouncy Castle.
 */
final class ECPointMultiplier {

    private ECPointMultiplier() {
    }

    /** k times the point p on the curve. */
    static ECPoint multiply(BigInteger k, ECPoint p, EllipticCurve curve) {
        ECCurve bcCurve = EC5Util.convertCurve(curve);
        return EC5Util.convertPoint(EC5Util.convertPoint(bcCurve, p).multiply(k).normalize());
    }

    /** The point in hex, uncompressed: 04, X, Y. */
    static String toHex(ECPoint p) {
        if (p == null || p == ECPoint.POINT_INFINITY) {
            return "00";
        }
        String x = p.getAffineX().toString(16);
        String y = p.getAffineY().toString(16);
        int length = Math.max(x.length(), y.length());
        length += length % 2;
        return "04" + pad(x, length) + pad(y, length);
    }

    private static String pad(String hex, int length) {
        StringBuilder padded = new StringBuilder();
        while (padded.length() + hex.length() < length) {
            padded.append('0');
        }
        return padded.append(hex).toString();
    }
}
