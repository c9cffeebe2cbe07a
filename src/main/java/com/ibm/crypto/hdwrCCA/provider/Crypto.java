package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Digital signatures on the card: generate (CSNDDSGJ) and verify (CSNDDSVJ).
 * An RSA digest is signed as the DigestInfo of the digest named by the
 * caller, padded by the card in PKCS #1 block type 01.
 */
final class Crypto {

    enum Algorithm { RSA, DSA }

    /** Room for the longest signature: a 4096-bit RSA signature. */
    private static final int SIGNATURE_SIZE = 512;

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
        return Arrays.copyOf(signature, signatureLength.getValue());
    }

    /** True if the signature verifies; false when the card answers return code 4. */
    boolean verify(byte[] keyToken, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen,
                   Algorithm alg, boolean hashed, String name) {
        byte[] hash = toBeSigned(data, off, len, alg, hashed, name);
        byte[] keyId = KeyPairUtils.cardIdentifier(keyToken);
        byte[] rules = rules(alg);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDDSVJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(rules.length / 8), rules, new hikmNativeInteger(keyId.length), keyId,
                            new hikmNativeInteger(hash.length), hash, new hikmNativeInteger(sigLen),
                            Arrays.copyOfRange(sig, sigOff, sigOff + sigLen));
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
        String oid = alg == Algorithm.RSA && hashed ? digestOid(name) : null;
        if (oid == null) {
            return input;
        }
        try {
            return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), input)
                .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ProviderException("DigestInfo not encodable", e);
        }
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
