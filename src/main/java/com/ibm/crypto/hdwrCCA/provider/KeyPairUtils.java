/*
 * Drives the card verbs for public-key pairs. An initialize overload must run first; it stores the
 * algorithm, size, attributes, padded label, and the DSA parameters or curve type.
 * generateKeyToken builds a skeleton token from these with CSNDPKBJ and has CSNDPKGJ fill it. For
 * type 0 with a label it also stores the result in a PKDS record. completeKeyToken turns a private
 * token or label into public and private key objects, mostly by parsing the public token that
 * CSNDPKXJ extracts. Every verb call shares the static helpers that encode rule arrays and
 * identifiers and turn a non-zero return code into JCECCARuntimeException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

/**
 * Key pairs on the card: builds key tokens (CSNDPKBJ), generates keys
 * (CSNDPKGJ), imports external tokens (CSNDPKIJ), extracts public keys
 * (CSNDPKXJ) and creates and deletes PKDS records (CSNDKRCJ, CSNDKRDJ).
 * <p>
 * Key types: 0 a key kept in a PKDS record under a label, 1 a key retained in
 * the card under a label, 2 an external token imported on use.
 */
final class KeyPairUtils {

    enum KeyPairAlgorithm { RSA, DSA, EC }

    /** The size of the buffers the card writes key tokens into. */
    private static final int TOKEN_SIZE = 3500;

    /**
     * 65537 is the only public exponent this class writes into an RSA skeleton.
     */
    private static final BigInteger F4 = BigInteger.valueOf(65537L);

    /**
     * Set by initialize and read by every later step. While algorithm is still null, the switches
     * in privateRules, skeletonValue and completeKeyToken throw NullPointerException.
     */
    private KeyPairAlgorithm algorithm;
    private int keySize;
    private KeyHWAttributes attributes;
    private byte[] label;
    private DSAParameterSpec dsaParams;
    private ECNamedCurve.CurveType curve;

    public KeyPairUtils() {
        IBMJCECCA.checkProvider();
    }

    /** Keeps the parameters of an RSA key pair; size 0 reads the pair under the label. */
    void initialize(int keySize, java.security.SecureRandom random, RSAKeyHWAttributes attributes, byte[] label) {
        // The RSA upper bound comes from what HardwareFeatures read off the card: 4096 bits when
        // its flag is set, else 2048.
        int maxKeySize = HardwareFeatures.getIs4096RNGLSupported() ? 4096 : 2048;
        // Size 0 passes only with a label, meaning an existing pair is to be read; any other size
        // must lie between 512 and the bound. So 1024 passes, while 0 with a null label and 4097
        // both throw.
        if (keySize == 0 ? label == null : keySize < 512 || keySize > maxKeySize) {
            throw new InvalidParameterException("Unsupported RSA key size: " + keySize);
        }
        keep(KeyPairAlgorithm.RSA, keySize, attributes, label);
    }

    /** Keeps the parameters of an EC key pair on a named curve. */
    void initialize(ECNamedCurve.CurveType curve, int keySize, java.security.SecureRandom random,
                    ECHWKeyAttributes attributes, String label) {
        // The pair of type and size must name a table curve, so NISTPRIME accepts only 192, 224,
        // 256, 384 and 521. The String label becomes Latin-1 bytes before padding.
        if (ECNamedCurve.getParameterSpec(curve, keySize) == null) {
            throw new InvalidParameterException("Unsupported EC curve: " + curve + " " + keySize);
        }
        keep(KeyPairAlgorithm.EC, keySize, attributes,
             label == null ? null : label.getBytes(ByteUtils.latin1Charset));
        this.curve = curve;
    }

    /** Keeps the parameters of a DSA key pair. */
    void initialize(int keySize, java.security.SecureRandom random, DSAKeyHWAttributes attributes,
                    byte[] label, DSAParameterSpec params) {
        // DSA sizes run from 512 to 1024 in steps of 64: 768 passes, 800 fails. The parameters are
        // kept as given for the skeleton and the key objects.
        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
            throw new InvalidParameterException("Unsupported DSA key size: " + keySize);
        }
        keep(KeyPairAlgorithm.DSA, keySize, attributes, label);
        this.dsaParams = params;
    }

    private void keep(KeyPairAlgorithm algorithm, int keySize, KeyHWAttributes attributes, byte[] label) {
        this.algorithm = algorithm;
        this.keySize = keySize;
        this.attributes = attributes;
        // The label is stored already padded by LabelUtils, so record creation and the private-key
        // identifier both see the padded form.
        this.label = label == null ? null : LabelUtils.padLabel(label, ByteUtils.latin1Charset);
    }

    private byte type() {
        return attributes == null ? 0 : attributes.getKeyType();
    }

    /**
     * Generates a key pair from the kept parameters and returns its private
     * token; a key of type 0 with a label is also stored in a PKDS record.
     */
    byte[] generateKeyToken(Key key) {
        // The skeleton must be built first: CSNDPKGJ fills a token laid out from the kept size and
        // public parameters.
        byte[] skeleton = buildToken(privateRules(), skeletonValue(), label);
        // Key type picks the generation keyword: 2 gives CLEAR, 1 gives RETAIN, and anything else
        // gives MASTER.
        byte[] token = generate(type() == 2 ? "CLEAR" : type() == 1 ? "RETAIN" : "MASTER", skeleton);
        // Only a type 0 key with a label gets a PKDS record; without a label the token is just
        // returned.
        if (type() == 0 && label != null) {
            createRecord(label, token);
        }
        return token;
    }

    /** The public and the private key object of a private token (or of the kept label). */
    Key[] completeKeyToken(byte[] token) {
        // A type 2 token is kept as the external token, and its imported internal form is what the
        // card uses. Other types use the token as given.
        byte[] external = type() == 2 ? token : null;
        byte[] internal = type() == 2 ? importExternalToken(token, algorithm) : token;
        // The card is asked about the kept label for types 0 and 1 when one exists, and about the
        // internal token otherwise. A type 1 key under a label is thus looked up by that padded
        // label, not by the token argument.
        byte[] privateId = type() != 2 && label != null ? label : internal;
        try {
            switch (algorithm) {
            case RSA: {
                // Inside section 0x04, two-byte lengths at offsets 6 and 10 give the exponent and
                // modulus sizes. The exponent starts at 12 and the modulus follows it. A 3-byte
                // exponent and a 256-byte modulus, for example, occupy 12 to 15 and 15 to 271.
                byte[] section = section(extractPublicToken(privateId), 0x04);
                int exponentLength = readShort(section, 6);
                int modulusLength = readShort(section, 10);
                BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(section, 12, 12 + exponentLength));
                BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(section, 12 + exponentLength,
                                                                          12 + exponentLength + modulusLength));
                return new Key[] {
                    new RSAPublicKey(modulus, exponent),
                    new RSAPrivateHWKey(privateId, external, (RSAKeyHWAttributes) attributes) };
            }
            case DSA: {
                byte[] section = section(extractPublicToken(privateId), 0x03);
                // y follows three values whose lengths are read at 6, 8 and 10, so it starts at 14
                // plus their sum; its own length is read at 12. Lengths 128, 20 and 128, for
                // example, put y at offset 290.
                int offset = 14 + readShort(section, 6) + readShort(section, 8) + readShort(section, 10);
                BigInteger y = new BigInteger(1, Arrays.copyOfRange(section, offset, offset + readShort(section, 12)));
                return new Key[] {
                    new DSAPublicKey(y, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG()),
                    new DSAPrivateHWKey(privateId, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG(),
                                        (DSAKeyHWAttributes) attributes) };
            }
            default: {
                ECPublicKey publicKey = KeyTokenBuilder.decodeKeyToken(privateId);
                ECHWKeyAttributes ecAttributes = (ECHWKeyAttributes) attributes;
                // A type 2 EC private key keeps both the external and the imported token; other
                // types keep only the identifier.
                return new Key[] { publicKey, type() == 2
                    ? new ECPrivateHWKey(external, internal, publicKey.getParams(), ecAttributes)
                    : new ECPrivateHWKey(privateId, publicKey.getParams(), ecAttributes) };
            }
            }
        } catch (InvalidKeyException | InvalidParameterSpecException e) {
            throw new ProviderException("Key token not usable: " + e.getMessage(), e);
        }
    }

    KeyPair toKeyPair(Key[] keys) {
        return new KeyPair((PublicKey) keys[0], (PrivateKey) keys[1]);
    }

    /**
     * The key pair under a label: with a kept key size it is generated under
     * the label first, with size 0 the existing one is read.
     */
    KeyPair retrieveKeyPair(byte[] label) {
        this.label = LabelUtils.padLabel(label, ByteUtils.latin1Charset);
        // A kept non-zero size means generating under the label first. Size 0, which only the RSA
        // initialize allows and then only with a label, reads the pair already there. The padded
        // label is passed as the token argument.
        if (keySize != 0) {
            generateKeyToken(null);
        }
        return toKeyPair(completeKeyToken(this.label));
    }

    /** A card public-key token holding the key's own values. */
    byte[] createToken(PublicKey key) throws InvalidKeyException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
            byte[] modulus = unsigned(rsa.getModulus());
            byte[] exponent = unsigned(rsa.getPublicExponent());
            // The RSA public value holds four shorts (modulus bit length, modulus length, exponent
            // length, zero), then the modulus and exponent bytes. A 2048-bit modulus with exponent
            // 65537 gives 2048, 256, 3, 0 followed by 259 bytes.
            writeShorts(value, rsa.getModulus().bitLength(), modulus.length, exponent.length, 0);
            value.writeBytes(modulus);
            value.writeBytes(exponent);
            return buildToken(new String[] {"RSA-PUBL"}, value.toByteArray(), null);
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey dsa = (java.security.interfaces.DSAPublicKey) key;
            byte[][] values = {unsigned(dsa.getParams().getP()), unsigned(dsa.getParams().getQ()),
                               unsigned(dsa.getParams().getG()), unsigned(dsa.getY())};
            // The DSA public value holds six shorts: the bit length of p, the byte lengths of p,
            // q, g and y, and a zero. Then come the four values in that order.
            writeShorts(value, dsa.getParams().getP().bitLength(), values[0].length, values[1].length,
                        values[2].length, values[3].length, 0);
            for (byte[] v : values) {
                value.writeBytes(v);
            }
            return buildToken(new String[] {"DSS-PUBL"}, value.toByteArray(), null);
        }
        if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey) key;
            byte[] point;
            try {
                point = ECParameters.encodePoint(ec.getW(), ec.getParams().getCurve());
            } catch (java.io.IOException e) {
                throw new InvalidKeyException("EC point not encodable", e);
            }
            // Only keys whose full parameters match a table curve are accepted; a same-size curve
            // with other parameters yields null here.
            String name = ECNamedCurve.getCurveName(ec.getParams());
            if (name == null) {
                throw new InvalidKeyException("EC key not on a supported named curve");
            }
            // The EC public value is the curve type byte and a zero byte, then curve size, zero
            // and point length as shorts, then the point. For secp256r1 with a 65-byte point the
            // shorts are 256, 0 and 65.
            value.write(ECNamedCurve.getCurveType(name).toByte());
            value.write(0);
            writeShorts(value, ECNamedCurve.getCurveSize(name), 0, point.length);
            value.writeBytes(point);
            return buildToken(new String[] {"ECC-PUBL"}, value.toByteArray(), null);
        }
        throw new InvalidKeyException("Unsupported public key: " + key);
    }

    /** An external RSA private token built from software key values, imported for use. */
    PrivateKey generatePrivateHWKey(PublicKey pub, PrivateKey priv) {
        RSAPrivateKey rsa = (RSAPrivateKey) priv;
        BigInteger exponent = ((java.security.interfaces.RSAPublicKey) pub).getPublicExponent();
        byte[] modulus = unsigned(rsa.getModulus());
        byte[] e = unsigned(exponent);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        String form;
        // A CRT key writes a zero into the private-exponent length slot and then its five CRT
        // parts, giving form RSA-CRT. Otherwise d is written and the form is RSA-PRIV.
        if (rsa instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa;
            byte[][] parts = {unsigned(crt.getPrimeP()), unsigned(crt.getPrimeQ()), unsigned(crt.getPrimeExponentP()),
                              unsigned(crt.getPrimeExponentQ()), unsigned(crt.getCrtCoefficient())};
            writeShorts(value, rsa.getModulus().bitLength(), modulus.length, e.length, 0,
                        parts[0].length, parts[1].length, parts[2].length, parts[3].length, parts[4].length);
            value.writeBytes(modulus);
            value.writeBytes(e);
            for (byte[] part : parts) {
                value.writeBytes(part);
            }
            form = "RSA-CRT";
        } else {
            byte[] d = unsigned(rsa.getPrivateExponent());
            writeShorts(value, rsa.getModulus().bitLength(), modulus.length, e.length, d.length);
            value.writeBytes(modulus);
            value.writeBytes(e);
            value.writeBytes(d);
            form = "RSA-PRIV";
        }
        // Usage follows the kept attributes. The external token is then imported so the card holds
        // an internal form, and the private key keeps both tokens.
        byte[] external = buildToken(new String[] {form, usage()}, value.toByteArray(), null);
        byte[] internal = importExternalToken(external, KeyPairAlgorithm.RSA);
        try {
            return new RSAPrivateHWKey(internal, external, (RSAKeyHWAttributes) attributes);
        } catch (InvalidKeyException ex) {
            throw new ProviderException("Key token not usable: " + ex.getMessage(), ex);
        }
    }

    /** An external private token made into an internal one (PKA key import). */
    byte[] importExternalToken(byte[] externalToken, KeyPairAlgorithm alg) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
        hikmNativeInteger targetLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] target = new byte[TOKEN_SIZE];
        // The caller's token is cloned before the native call, and a fresh zeroed 64-byte array is
        // passed with each call.
        new HIKM().CSNDPKIJ(returnCode, reasonCode, exitDataLength, new byte[0], ruleArrayCount, new byte[0],
                            new hikmNativeInteger(externalToken.length), externalToken.clone(), new byte[64],
                            targetLength, target);
        check("CSNDPKIJ", returnCode, reasonCode);
        // The card reports the real length in targetLength, so the 3500-byte buffer is cut to it.
        return Arrays.copyOf(target, targetLength.getValue());
    }

    /** Deletes the PKDS record under the label. */
    static void deletePKDSEntry(byte[] label) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        // The label goes through cardIdentifier, so on EBCDIC platforms it is converted first; a
        // non-zero return code throws from check.
        new HIKM().CSNDKRDJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], cardIdentifier(label));
        check("CSNDKRDJ", returnCode, reasonCode);
    }

    private byte[] generate(String form, byte[] skeleton) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] token = new byte[TOKEN_SIZE];
        new HIKM().CSNDPKGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(1), ruleArray(form), new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(skeleton.length), skeleton, new byte[64], tokenLength, token);
        check("CSNDPKGJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    private static void createRecord(byte[] label, byte[] token) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRCJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], cardIdentifier(label),
                            new hikmNativeInteger(token.length), token);
        check("CSNDKRCJ", returnCode, reasonCode);
    }

    private static byte[] extractPublicToken(byte[] keyIdentifier) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] id = cardIdentifier(keyIdentifier);
        byte[] token = new byte[TOKEN_SIZE];
        new HIKM().CSNDPKXJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(id.length), id,
                            tokenLength, token);
        check("CSNDPKXJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    private static byte[] buildToken(String[] rules, byte[] keyValue, byte[] privateKeyName) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] name = privateKeyName == null ? new byte[0] : cardIdentifier(privateKeyName);
        byte[] token = new byte[TOKEN_SIZE];
        // The rule count here is the number of keywords, while Crypto divides the rule array's
        // byte length by 8. The two agree because every keyword used is at most 8 characters and
        // so fills exactly one 8-byte slot.
        new HIKM().CSNDPKBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(rules.length), ruleArray(rules),
                            new hikmNativeInteger(keyValue.length), keyValue,
                            new hikmNativeInteger(name.length), name,
                            new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], tokenLength, token);
        check("CSNDPKBJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    private String[] privateRules() {
        switch (algorithm) {
        case RSA:
            return new String[] {"RSA-CRT", usage()};
        case DSA:
            return new String[] {"DSS-PRIV"};
        default:
            return new String[] {"ECC-PAIR", usage()};
        }
    }

    private String usage() {
        // Usage 4 maps to KEY-MGMT; any other usage, and missing attributes, give SIG-ONLY.
        return attributes != null && attributes.getKeyUsage() == 4 ? "KEY-MGMT" : "SIG-ONLY";
    }

    /** The key value structure of a key to generate: its size and public parameters. */
    private byte[] skeletonValue() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        switch (algorithm) {
        case RSA: {
            byte[] exponent = unsigned(F4);
            // The RSA skeleton holds nine shorts (the size, a zero modulus length, the exponent
            // length and six zeros), then the exponent. F4 takes 3 bytes, so the value is 18 + 3 =
            // 21 bytes.
            writeShorts(value, keySize, 0, exponent.length, 0, 0, 0, 0, 0, 0);
            value.writeBytes(exponent);
            break;
        }
        case DSA: {
            byte[][] values = {unsigned(dsaParams.getP()), unsigned(dsaParams.getQ()), unsigned(dsaParams.getG())};
            // The DSA skeleton holds the size, the lengths of p, q and g and two zero lengths,
            // then p, q and g.
            writeShorts(value, keySize, values[0].length, values[1].length, values[2].length, 0, 0);
            for (byte[] v : values) {
                value.writeBytes(v);
            }
            break;
        }
        default:
            // The EC skeleton is 8 bytes: curve type, a zero byte, then the size and two zero
            // lengths as shorts.
            value.write(curve.toByte());
            value.write(0);
            writeShorts(value, keySize, 0, 0);
        }
        return value.toByteArray();
    }

    /** The section with the given id of a key token (after its 8-byte header). */
    private static byte[] section(byte[] token, int id) {
        // Sections start at offset 8, each with a one-byte id and, at +2, a big-endian length
        // covering the whole section. The walk ends once 4 bytes no longer fit.
        for (int offset = 8; offset + 4 <= token.length; offset += readShort(token, offset + 2)) {
            if (token[offset] == id) {
                return Arrays.copyOfRange(token, offset, offset + readShort(token, offset + 2));
            }
            // A zero length would never advance the offset, so the walk stops there rather than
            // looping; a missing section then throws.
            if (readShort(token, offset + 2) == 0) {
                break;
            }
        }
        throw new ProviderException("Key token without section " + id);
    }

    private static int readShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    private static void writeShorts(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            // Each value is written high byte first, and write keeps only the low 8 bits of its
            // int, so 2048 becomes 0x08 0x00 and bits above 16 are lost.
            out.write(value >> 8);
            out.write(value);
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // Drops the sign byte BigInteger adds when the top bit is set: 0x00 0x80 becomes 0x80,
        // while a lone zero byte stays.
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** Rule array keywords, each blank-padded to 8 characters, in the platform's charset. */
    static byte[] ruleArray(String... keywords) {
        StringBuilder rules = new StringBuilder();
        for (String keyword : keywords) {
            // Each keyword is left-justified and blank-padded to 8 characters, so "RSA" becomes
            // "RSA" plus five blanks; a longer keyword is not cut.
            rules.append(String.format("%-8s", keyword));
        }
        return ByteUtils.encodeToBytes(rules.toString());
    }

    /** A label or key token as the card takes it: labels in EBCDIC on EBCDIC platforms. */
    static byte[] cardIdentifier(byte[] keyIdentifier) {
        return ByteUtils.isEbcdicPlatform() ? ByteUtils.checkedLatin1ToEbcdic(keyIdentifier) : keyIdentifier.clone();
    }

    /** A non-zero return code as the exception the callers expect. */
    static void check(String verb, hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        // Only return code 0 counts as success. Any other value throws, which is why Crypto.verify
        // tests for 4 before calling this.
        if (returnCode.getValue() != 0) {
            throw new JCECCARuntimeException(1, verb, verb + " failed: return code " + returnCode.getValue()
                                             + ", reason code " + reasonCode.getValue(),
                                             returnCode.getValue(), reasonCode.getValue());
        }
    }
}
