/*
 * Maps five named prime curves between names, aliases, dotted OIDs, field sizes and full
 * ECParameterSpec values. Every lookup goes through the CURVES table. find matches a name, alias
 * or OID ignoring case, and findBySize matches the field size. findBySpec builds the named spec of
 * the same size and compares curve, generator, order and cofactor. spec builds the full parameters
 * by asking the SunEC provider's EC AlgorithmParameters for the row's OID, so each method
 * returning a spec gives null when that provider or curve is unavailable.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The named prime curves the card supports: their names, object identifiers,
 * field sizes and curve type. The curve numbers come from the JDK's "EC"
 * parameters of the SunEC provider.
 */
final class ECNamedCurve {

    /** The curve type byte of the card's EC key token. */
    enum CurveType {
        /**
         * NISTPRIME is the only type. So getCurveType answers it for every known curve, and
         * getParameterSpec answers null for any other type.
         */
        NISTPRIME((byte) 0);

        private final byte value;

        CurveType(byte value) {
            this.value = value;
        }

        byte toByte() {
            return value;
        }

        /** The curve type of a token byte, or null if the byte names none. */
        static CurveType fromByte(byte value) {
            // A linear scan over the constants: byte 0 gives NISTPRIME, and every other byte gives
            // null.
            for (CurveType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    static final CurveType defaultCurveType = CurveType.NISTPRIME;

    /** Each curve: its name, its OID, its field size and its other names. */
    private static final String[][] CURVES = {
        {"secp192r1", "1.2.840.10045.3.1.1", "192", "NIST P-192", "P-192", "prime192v1"},
        {"secp224r1", "1.3.132.0.33", "224", "NIST P-224", "P-224"},
        {"secp256r1", "1.2.840.10045.3.1.7", "256", "NIST P-256", "P-256", "prime256v1"},
        {"secp384r1", "1.3.132.0.34", "384", "NIST P-384", "P-384"},
        {"secp521r1", "1.3.132.0.35", "521", "NIST P-521", "P-521"},
    };

    private ECNamedCurve() {
    }

    /** The table row of a curve name, alias or dotted OID; null if unknown. */
    private static String[] find(String nameOrOid) {
        if (nameOrOid == null) {
            return null;
        }
        String wanted = nameOrOid.trim().toLowerCase(Locale.ROOT);
        for (String[] curve : CURVES) {
            for (int i = 0; i < curve.length; i++) {
                // Column 2 holds the field size and is skipped, so "256" never matches as a name.
                // Both sides are lowercased, so "p-256" finds the secp256r1 row.
                if (i != 2 && curve[i].toLowerCase(Locale.ROOT).equals(wanted)) {
                    return curve;
                }
            }
        }
        return null;
    }

    private static String[] findBySize(int size) {
        for (String[] curve : CURVES) {
            // Sizes in the table are distinct, so the first match is the only one: 521 finds
            // secp521r1, while 512 finds nothing.
            if (Integer.parseInt(curve[2]) == size) {
                return curve;
            }
        }
        return null;
    }

    private static String[] findBySpec(ECParameterSpec spec) {
        if (spec == null) {
            return null;
        }
        // Field size alone picks the candidate. The comparison below then rejects a same-size
        // curve with other coefficients, generator, order or cofactor, giving null.
        String[] curve = findBySize(spec.getCurve().getField().getFieldSize());
        ECParameterSpec named = curve == null ? null : spec(curve);
        if (named != null
                && named.getCurve().equals(spec.getCurve())
                && named.getGenerator().equals(spec.getGenerator())
                && named.getOrder().equals(spec.getOrder())
                && named.getCofactor() == spec.getCofactor()) {
            return curve;
        }
        return null;
    }

    private static ECParameterSpec spec(String[] curve) {
        if (curve == null) {
            return null;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
            // The OID column is passed as the curve name for the provider to resolve.
            parameters.init(new ECGenParameterSpec(curve[1]));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            // A missing SunEC provider and an unknown curve both end here as null.
            return null;
        }
    }

    static CurveType getCurveType(String nameOrOid) {
        return find(nameOrOid) == null ? null : CurveType.NISTPRIME;
    }

    static String getCurveName(ECParameterSpec spec) {
        String[] curve = findBySpec(spec);
        // Gives the canonical secp name even when the spec came from a curve looked up by an
        // alias.
        return curve == null ? null : curve[0];
    }

    static String getCurveNameForKeySize(int keySize) {
        String[] curve = findBySize(keySize);
        return curve == null ? null : curve[0];
    }

    static int getCurveSize(String name) {
        String[] curve = find(name);
        return curve == null ? -1 : Integer.parseInt(curve[2]);
    }

    static boolean isSupportedKeySize(int keySize) {
        return findBySize(keySize) != null;
    }

    static ECParameterSpec getParameterSpecForKeySize(int keySize) {
        return spec(findBySize(keySize));
    }

    static ECParameterSpec getParameterSpecForName(String nameOrOid) {
        return spec(find(nameOrOid));
    }

    static ECParameterSpec getParameterSpec(CurveType type, int fieldSize) {
        return type == CurveType.NISTPRIME ? spec(findBySize(fieldSize)) : null;
    }

    static ObjectIdentifier getOid(ECParameterSpec spec) {
        String oid = getOidString(spec);
        if (oid == null) {
            return null;
        }
        // The dotted OID is split into integer arcs; "1.3.132.0.34", for example, becomes 1, 3,
        // 132, 0, 34 for the ObjectIdentifier constructor.
        String[] arcs = oid.split("\\.");
        int[] values = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            values[i] = Integer.parseInt(arcs[i]);
        }
        try {
            return new ObjectIdentifier(values);
        } catch (IOException e) {
            return null;
        }
    }

    static String getOidString(ECParameterSpec spec) {
        String[] curve = findBySpec(spec);
        return curve == null ? null : curve[1];
    }

    /** The DER encoding of a named curve's OID. */
    static byte[] getEncoded(ObjectIdentifier oid) throws IOException {
        return new ASN1ObjectIdentifier(oid.toString()).getEncoded();
    }
}
