package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Digital signatures on the card: generate (CSNDDSGJ) and verify (CSNDDSVJ).
 * An RSA digest is signed as the DigestInfo of the digest named by the
 * caller, padded by the card in PKCS #1 block type 01. A DSA signature is
 * r and s side by side on the card and their DER SEQUENCE to the caller.
 */
final class Crypto {

    enum Algorithm { RSA, DSA }

    /** Room for the longest signature: a 4096-bit RSA signature. */
    private static final int SIGNATURE_SIZE = 512;

    /** Length of r and of s: q has 160 bits for the 512- to 1024-bit DSA keys. */
    private static final int DSA_HALF = 20;

    Crypto() {
    }

    byte[] sign(byte[] keyToken, byte[] data, int off, int len, Algorithm alg, boolean hashed, String name) {
        byte[] hash = toBeSigned(data, off, len, alg, hashed, name);
        byte[] keyId = KeyPairUtils.cardIdentifier(keyToken);
        byte[] rules = rules(alg);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger signatureLength = new hikmNativeInteger(SIGNATURE_SIZE);
        hikmNativeInteger signatureBitLength = new hikmNativeInteger(0);
        byte[] signature = new byte[SIGNATURE_SIZE];
        new HIKM().CSNDDSGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(rules.length / 8), rules, new hikmNativeInteger(keyId.length), keyId,
                            new hikmNativeInteger(hash.length), hash, signatureLength, signatureBitLength, signature);
        KeyPairUtils.check("CSNDDSGJ", returnCode, reasonCode);
        signature = Arrays.copyOf(signature, signatureLength.getValue());
        return alg == Algorithm.DSA ? toDer(signature) : signature;
    }

    /** True if the signature verifies; false when the card answers return code 4. */
    boolean verify(byte[] keyToken, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen,
                   Algorithm alg, boolean hashed, String name) {
        byte[] hash = toBeSigned(data, off, len, alg, hashed, name);
        byte[] signature = Arrays.copyOfRange(sig, sigOff, sigOff + sigLen);
        if (alg == Algorithm.DSA && (signature = fromDer(signature)) == null) {
            return false;
        }
        byte[] keyId = KeyPairUtils.cardIdentifier(keyToken);
        byte[] rules = rules(alg);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDDSVJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(rules.length / 8), rules, new hikmNativeInteger(keyId.length), keyId,
                            new hikmNativeInteger(hash.length), hash, new hikmNativeInteger(signature.length),
                            signature);
        if (returnCode.getValue() == 4) {
            return false;
        }
        KeyPairUtils.check("CSNDDSVJ", returnCode, reasonCode);
        return true;
    }

    private static byte[] rules(Algorithm alg) {
        return alg == Algorithm.RSA ? KeyPairUtils.ruleArray("RSA", "PKCS-1.1") : KeyPairUtils.ruleArray("DSS");
    }

    private static byte[] toBeSigned(byte[] data, int off, int len, Algorithm alg, boolean hashed, String name) {
        byte[] input = Arrays.copyOfRange(data, off, off + len);
        if (alg != Algorithm.RSA || !hashed) {
            return input;
        }
        String oid = digestOid(name);
        if (oid == null) {
            throw new ProviderException("No digest of that name to sign: " + name);
        }
        try {
            return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), input)
                .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ProviderException("DigestInfo not encodable", e);
        }
    }

    /** The DER SEQUENCE of r and s, from the card's r followed by s. */
    private static byte[] toDer(byte[] rs) {
        int half = rs.length / 2;
        try {
            return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, half))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length)))
            }).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ProviderException("DSA signature not encodable", e);
        }
    }

    /** r followed by s, each DSA_HALF bytes, from their DER SEQUENCE; null if it isn't one. */
    private static byte[] fromDer(byte[] der) {
        byte[] rs = new byte[2 * DSA_HALF];
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(der);
            if (sequence.size() != 2) {
                return null;
            }
            for (int i = 0; i < 2; i++) {
                BigInteger value = ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue();
                if (value.signum() < 0 || value.bitLength() > 8 * DSA_HALF) {
                    return null;
                }
                byte[] bytes = value.toByteArray();
                int length = Math.min(bytes.length, DSA_HALF);
                System.arraycopy(bytes, bytes.length - length, rs, (i + 1) * DSA_HALF - length, length);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return rs;
    }

    /** The OID of the digest a name such as "MD5", "SHA-1" or "MD2withRSA" starts with; null if none. */
    private static String digestOid(String name) {
        if (name == null) {
            return null;
        }
        String digest = name.toUpperCase(Locale.ROOT).replace("-", "");
        int with = digest.indexOf("WITH");
        switch (with < 0 ? digest : digest.substring(0, with)) {
        case "MD2":
            return "1.2.840.113549.2.2";
        case "MD5":
            return "1.2.840.113549.2.5";
        case "SHA1":
            return "1.3.14.3.2.26";
        case "SHA224":
            return "2.16.840.1.101.3.4.2.4";
        case "SHA256":
            return "2.16.840.1.101.3.4.2.1";
        case "SHA384":
            return "2.16.840.1.101.3.4.2.2";
        case "SHA512":
            return "2.16.840.1.101.3.4.2.3";
        default:
            return null;
        }
    }
}
