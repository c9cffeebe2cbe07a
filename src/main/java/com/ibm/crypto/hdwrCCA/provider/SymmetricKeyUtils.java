package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * The card work on symmetric keys that the key generators, keys and key
 * wraps share: key token build, key generate, key records under labels, and
 * key export and import. Every verb that fails throws a
 * JCECCARuntimeException with its return and reason codes.
 */
final class SymmetricKeyUtils {

    /** Largest variable-length key token the card hands back. */
    private static final int MAX_TOKEN = 725;

    /** Largest key the card wraps under an AES key-encrypting key. */
    private static final int MAX_WRAPPED = 900;

    private SymmetricKeyUtils() {
    }

    /**
     * Stores the key's token in a key record named label (a generated label
     * when label is null) and returns that label.
     */
    static String applyLabel(SecretKey key, String label) throws InvalidKeyException {
        String name = (label == null) ? LabelUtils.generateLabel() : label;
        byte[] keyLabel = labelBytes(name);
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];

        if (key instanceof AESKey) {
            byte[] token = ((AESKey) key).getToken();
            hikm.CSNBKRC2(returnCode, reasonCode, exitDataLength, exitData, new hikmNativeInteger(0), new byte[0],
                    keyLabel, new hikmNativeInteger(token.length), token);
            KeyPairUtils.check("CSNBKRC2", returnCode, reasonCode);
        } else {
            byte[] token;
            if (key instanceof DESKey) {
                token = ((DESKey) key).getToken();
            } else if (key instanceof DESedeKey) {
                token = ((DESedeKey) key).getToken();
            } else {
                throw new InvalidKeyException("Only AES, DES and DESede keys can be stored under a label");
            }
            hikm.CSNBKRCJ(returnCode, reasonCode, exitDataLength, exitData, keyLabel);
            KeyPairUtils.check("CSNBKRCJ", returnCode, reasonCode);
            hikm.CSNBKRWJ(returnCode, reasonCode, exitDataLength, exitData, token, keyLabel);
            KeyPairUtils.check("CSNBKRWJ", returnCode, reasonCode);
        }
        return name;
    }

    /** Deletes the key record of the key's label. */
    static void deleteCKDSEntry(SecretKey key) throws InvalidKeyException {
        String label;
        if (key instanceof AESKey) {
            label = ((AESKey) key).getLabelString();
        } else if (key instanceof DESKey) {
            label = ((DESKey) key).getLabelString();
        } else if (key instanceof DESedeKey) {
            label = ((DESedeKey) key).getLabelString();
        } else if (key instanceof HMACKey) {
            label = ((HMACKey) key).getLabelString();
        } else {
            throw new InvalidKeyException("Not a key of this provider");
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikm.CSNBKRDJ(returnCode, reasonCode, exitDataLength, new byte[0], new hikmNativeInteger(1),
                KeyPairUtils.ruleArray("LABEL-DL"), labelBytes(label));
        KeyPairUtils.check("CSNBKRDJ", returnCode, reasonCode);
    }

    /**
     * A skeleton DES data-key token of the given size (56, 112 or 168 bits),
     * wrapped the enhanced way for WRAPPING_MODE_CBC and the ECB way otherwise.
     */
    static byte[] buildKeyTokenTemplate(int keyBits, byte wrappingMode) {
        String length = (keyBits == 56) ? "SINGLE" : (keyBits == 112) ? "DOUBLE" : "TRIPLE";
        String wrapping = (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) ? "WRAP-ENH" : "WRAP-ECB";
        return buildTokenAttributes("DATA", 3, keywords("INTERNAL", length, wrapping));
    }

    /**
     * A 64-byte key token of the key type, built by the card from the
     * ruleCount keywords in rules.
     */
    static byte[] buildTokenAttributes(String keyType, int ruleCount, String rules) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] keyToken = new byte[64];
        hikm.CSNBKTB(returnCode, reasonCode, exitDataLength, new byte[0], keyToken, KeyPairUtils.ruleArray(keyType),
                new hikmNativeInteger(ruleCount), ByteUtils.encodeToBytes(rules), new byte[24],
                new hikmNativeInteger(0), new hikmNativeInteger(0), new byte[0], new byte[16], new byte[0],
                new hikmNativeInteger(0), new byte[0], new byte[8]);
        KeyPairUtils.check("CSNBKTB", returnCode, reasonCode);
        return keyToken;
    }

    /**
     * The control vector (bytes 32 to 47 of a DES key token) of a key of the
     * key type built with the ruleCount keywords in rules.
     */
    static byte[] createControlVector(String keyType, int ruleCount, String rules) {
        return Arrays.copyOfRange(buildTokenAttributes(keyType, ruleCount, rules), 32, 48);
    }

    /**
     * A DESede key pair: an operational token (key type objKeyType, under
     * kek1, or under the master key when kek1 is null) and an exportable one
     * (key type extKeyType, under kek), from the skeleton tokens when given.
     */
    static KeyMaterial generateKeyMaterial(String keyForm, String keyLength, String objKeyType, String extKeyType,
            byte[] kek1, byte[] kek, byte[] tokenP, byte[] tokenE) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] token = (tokenP == null) ? new byte[64] : tokenP.clone();
        byte[] pairedToken = (tokenE == null) ? new byte[64] : tokenE.clone();
        hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, new byte[0], KeyPairUtils.ruleArray(keyForm), KeyPairUtils.ruleArray(keyLength),
                KeyPairUtils.ruleArray(objKeyType), KeyPairUtils.ruleArray(extKeyType), (kek1 == null) ? new byte[64] : kek1, kek,
                token, pairedToken);
        KeyPairUtils.check("CSNBKGNJ", returnCode, reasonCode);
        return new KeyMaterial(token, pairedToken);
    }

    /**
     * An AES key pair of the given size in variable-length tokens: an
     * operational one of key type source (under kek1, or under the master key
     * when kek1 is null) and an exportable one of key type token under kek.
     * sourceUsage is the callers' usage of the operational key.
     */
    static KeyMaterial buildKeyParts(int sourceUsage, String algorithm, int bits, String source, String token,
            byte[] kek1, byte[] kek) {
        byte[] skeleton1 = buildSkeleton("INTERNAL", algorithm, source);
        byte[] skeleton2 = buildSkeleton("EXTERNAL", algorithm, token);
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] kekIdentifier1 = (kek1 == null) ? new byte[0] : kek1;
        byte[] generated1 = Arrays.copyOf(skeleton1, MAX_TOKEN);
        byte[] generated2 = Arrays.copyOf(skeleton2, MAX_TOKEN);
        hikmNativeInteger generated1Length = new hikmNativeInteger(MAX_TOKEN);
        hikmNativeInteger generated2Length = new hikmNativeInteger(MAX_TOKEN);
        byte[] rules = KeyPairUtils.ruleArray(algorithm, "OPEX");
        hikm.CSNBKGN2(returnCode, reasonCode, exitDataLength, new byte[0], new hikmNativeInteger(rules.length / 8),
                rules, new hikmNativeInteger(bits), KeyPairUtils.ruleArray("TOKEN"), KeyPairUtils.ruleArray("TOKEN"),
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(kekIdentifier1.length), kekIdentifier1, new hikmNativeInteger(kek.length), kek,
                generated1Length, generated1, generated2Length, generated2);
        KeyPairUtils.check("CSNBKGN2", returnCode, reasonCode);
        return new KeyMaterial(Arrays.copyOf(generated1, generated1Length.getValue()),
                Arrays.copyOf(generated2, generated2Length.getValue()));
    }

    /** A skeleton variable-length token: INTERNAL or EXTERNAL, algorithm, key type. */
    private static byte[] buildSkeleton(String form, String algorithm, String keyType) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        hikm.CSNBKTB2(returnCode, reasonCode, exitDataLength, new byte[0], new hikmNativeInteger(3),
                KeyPairUtils.ruleArray(form, algorithm, keyType), new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                tokenLength, token);
        KeyPairUtils.check("CSNBKTB2", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /**
     * The key identifier of an AES key kept under a label: its label, which
     * the wrap hands to the card in place of the key.
     */
    static byte[] getClearKeyMaterial(SecretKey key) throws InvalidKeyException {
        if (!(key instanceof AESKey)) {
            throw new InvalidKeyException("Not an AES key of this provider");
        }
        return ((AESKey) key).getLabel();
    }

    /**
     * Whether the key identifier is a label in EBCDIC, as the keys hold them,
     * that must be re-encoded for the card of an ASCII platform.
     */
    static boolean requiresEncoding(byte[] keyMaterial) {
        return ByteUtils.isAsciiPlatform() && LabelUtils.isValid(keyMaterial, ByteUtils.ebcdicCharset);
    }

    static byte[] encodeKeyMaterial(byte[] keyMaterial) {
        return ByteUtils.ebcdicToLatin1(keyMaterial);
    }

    /** Whether the card of an ASCII platform handed back a label in Latin-1. */
    static boolean requiresDecoding(byte[] keyMaterial) {
        return ByteUtils.isAsciiPlatform() && LabelUtils.isValid(keyMaterial, ByteUtils.latin1Charset);
    }

    static byte[] decodeKeyMaterial(byte[] keyMaterial) {
        return ByteUtils.latin1ToEbcdic(keyMaterial);
    }

    /**
     * Exports the key (token or label) under an AES key-encrypting key;
     * mode is the callers' cipher mode.
     */
    static byte[] wrapKeyMaterial(int mode, String keyType, byte[] key, byte[] kek) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger wrappedLength = new hikmNativeInteger(MAX_WRAPPED);
        byte[] wrapped = new byte[MAX_WRAPPED];
        byte[] rules = KeyPairUtils.ruleArray(keyType, "AESKW");
        hikm.CSNDSYXJ(returnCode, reasonCode, exitDataLength, new byte[0], new hikmNativeInteger(rules.length / 8),
                rules, new hikmNativeInteger(key.length), key,
                new hikmNativeInteger(kek.length), kek, wrappedLength, wrapped);
        KeyPairUtils.check("CSNDSYXJ", returnCode, reasonCode);
        return Arrays.copyOf(wrapped, wrappedLength.getValue());
    }

    /**
     * Imports a key wrapped under an AES key-encrypting key into a token
     * under the master key; mode is the callers' cipher mode.
     */
    static byte[] unwrapKeyMaterial(int mode, String keyType, byte[] wrapped, byte[] kek) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        byte[] rules = KeyPairUtils.ruleArray(keyType, "AESKW");
        hikm.CSNDSYI2(returnCode, reasonCode, exitDataLength, new byte[0], new hikmNativeInteger(rules.length / 8),
                rules, new hikmNativeInteger(wrapped.length), wrapped,
                new hikmNativeInteger(kek.length), kek, new hikmNativeInteger(0), new byte[0],
                tokenLength, token);
        KeyPairUtils.check("CSNDSYI2", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** Exports a DES or DESede key (token or label) under a DESede exporter key. */
    static byte[] wrapKey(String keyType, byte[] key, byte[] kek) {
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] wrapped = new byte[64];
        hikm.CSNBKEX(returnCode, reasonCode, exitDataLength, new byte[0], KeyPairUtils.ruleArray(keyType), key, kek, wrapped);
        KeyPairUtils.check("CSNBKEX", returnCode, reasonCode);
        return wrapped;
    }

    /**
     * Imports an exported DES or DESede key token under a DESede importer key;
     * a control vector, when given, goes into the token (bytes 32 to 47) first.
     */
    static byte[] unwrapKey(String keyType, byte[] wrapped, byte[] kek, byte[] cv) {
        byte[] source = wrapped.clone();
        if (cv != null) {
            System.arraycopy(cv, 0, source, 32, 16);
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] token = new byte[64];
        hikm.CSNBKIM(returnCode, reasonCode, exitDataLength, new byte[0], KeyPairUtils.ruleArray(keyType), source, kek, token);
        KeyPairUtils.check("CSNBKIM", returnCode, reasonCode);
        return token;
    }

    private static String keywords(String... keywords) {
        StringBuilder rules = new StringBuilder();
        for (String keyword : keywords) {
            rules.append(String.format("%-8s", keyword));
        }
        return rules.toString();
    }

    /** A label padded with spaces to 64 bytes, in the platform's encoding. */
    private static byte[] labelBytes(String label) {
        byte[] keyLabel = LabelUtils.padLabel(label.getBytes(ByteUtils.latin1Charset), ByteUtils.latin1Charset);
        if (ByteUtils.isEbcdicPlatform()) {
            keyLabel = ByteUtils.checkedLatin1ToEbcdic(keyLabel);
        }
        return keyLabel;
    }
}
