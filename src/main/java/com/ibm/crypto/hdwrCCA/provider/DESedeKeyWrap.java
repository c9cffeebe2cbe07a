package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class DESedeKeyWrap extends SymmetricKeyWrap {

    private static final int blockSize = 8;
    private static final int outputSize = 64;

    private SymmetricKeyWrap.CipherState cipherState = SymmetricKeyWrap.CipherState.UNINITIALIZED;
    private java.security.Key key = null;

    private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
    private String label = null;
    private boolean noCvKEK = false;
    private SymmetricKeyConstants.KeyUsage keyUsage = null;

    public DESedeKeyWrap() {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[32]);
        }

        IBMJCECCA.checkProvider();

        // only classes accepted by the provider may be instantiated
        Class<?> clazz = getClass();
        if (!IBMJCECCA.isTrustedClass(clazz)) {
            SecurityException passOut = new SecurityException(strings[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[32], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[32]);
            }
            throw passOut;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[32]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[18]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[18], blockSize);
        }
        return blockSize;
    }

    @Override
    protected int engineGetOutputSize(int iKeyLength) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[12], iKeyLength);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[12], outputSize);
        }
        return outputSize;
    }

    @Override
    protected int engineGetKeySize(java.security.Key keyObject) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[41], keyObject);
        }

        int size = 128; // assume default
        try {
            size = Cipher.getMaxAllowedKeyLength(strings[21]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[41], e);
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[41], size);
        }
        return size;
    }

    @Override
    protected void engineInit(int mode, java.security.Key key, java.security.SecureRandom random) throws InvalidKeyException {

        if (debug != null) {
            Object[] args = new Object[]{mode, key, random};
            debug.entry(Debug.TYPE_FINE, logTag, strings[34], args);
        }

        try {
            checkInit(mode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // ignored: no parameters are given here
        }

        if (!(key instanceof DESedeKey)) {
            InvalidKeyException passOut = new InvalidKeyException(strings[25]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[34], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
            }
            throw passOut;
        }

        cipherState = (mode == Cipher.WRAP_MODE) ? SymmetricKeyWrap.CipherState.WRAP : SymmetricKeyWrap.CipherState.UNWRAP;
        this.key = key;

        keyType = DEFAULT_KEY_TYPE;
        label = null;
        noCvKEK = false;
        keyUsage = null;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
        }
    }

    @Override
    protected void engineInit(int mode, java.security.Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (debug != null) {
            Object[] args = new Object[]{mode, key, params, random};
            debug.entry(Debug.TYPE_FINE, logTag, strings[34], args);
        }

        try {
            checkInit(mode, key, params, random);
            if (null != params) {
                checkSpec(mode, key, params);
            }
        } catch (InvalidKeyException e) {
            throw e;
        }

        if (!(key instanceof DESedeKey)) {
            InvalidKeyException passOut = new InvalidKeyException(strings[25]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[34], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
            }
            throw passOut;
        }

        cipherState = (mode == Cipher.WRAP_MODE) ? SymmetricKeyWrap.CipherState.WRAP : SymmetricKeyWrap.CipherState.UNWRAP;
        this.key = key;

        /* set the wrapping details */
        keyType = DEFAULT_KEY_TYPE;
        label = null;
        noCvKEK = false;
        keyUsage = null;
        CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec) params;
        if (spec != null) {
            keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DEFAULT_KEY_TYPE);
            label = spec.getLabel();
            noCvKEK = spec.getNoCvKEK();
            keyUsage = spec.getKeyUsage();
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
        }
    }

    @Override
    protected void engineInit(int mode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (debug != null) {
            Object[] args = new Object[]{mode, key, params, random};
            debug.entry(Debug.TYPE_FINE, logTag, strings[34], args);
        }

        CCAAlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                InvalidAlgorithmParameterException passOut
                        = new InvalidAlgorithmParameterException(strings[22], e);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[34], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
                }
                throw passOut;
            }
        }

        checkInit(mode, key, spec, random);
        if (null != spec) {
            checkSpec(mode, key, spec);
        }

        if (!(key instanceof DESedeKey)) {
            InvalidKeyException passOut = new InvalidKeyException(strings[25]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[34], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
            }
            throw passOut;
        }

        cipherState = (mode == Cipher.WRAP_MODE) ? SymmetricKeyWrap.CipherState.WRAP : SymmetricKeyWrap.CipherState.UNWRAP;
        this.key = key;

        /* set the wrapping details */
        keyType = DEFAULT_KEY_TYPE;
        label = null;
        noCvKEK = false;
        keyUsage = null;
        if (spec != null) {
            keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DEFAULT_KEY_TYPE);
            label = spec.getLabel();
            noCvKEK = spec.getNoCvKEK();
            keyUsage = spec.getKeyUsage();
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[34]);
        }
    }

    private void checkSpec(int mode, java.security.Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[6]);
        }

        CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec) params;

        boolean no_cv = spec.getNoCvKEK();
        SymmetricKeyConstants.KeyUsage key_usage = spec.getKeyUsage();

        if (false == no_cv) {
            // when unwrapping, a given key usage must be a supported one
            if ((mode == Cipher.UNWRAP_MODE) && (key_usage != null)) {
                if (false
                        == SymmetricKeyConstants.KeyUsage.supportedUsages().contains(key_usage)) {
                    InvalidParameterException passOut
                            = new InvalidParameterException(strings[11]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, logTag, strings[6], passOut);
                        debug.exit(Debug.TYPE_FINE, logTag, strings[6]);
                    }
                    throw passOut;
                }
            }
        } else {
            // without a control vector only unwrapping is allowed
            if (mode != Cipher.UNWRAP_MODE) {
                InvalidParameterException passOut
                        = new InvalidParameterException(strings[14]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[6], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[6]);
                }
                throw passOut;
            }

            if (null == key_usage) {
                InvalidParameterException passOut
                        = new InvalidParameterException(strings[40]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[6], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[6]);
                }
                throw passOut;
            }

            if (!((key_usage == SymmetricKeyConstants.KeyUsage.OP_IMPORTER) || (key_usage == SymmetricKeyConstants.KeyUsage.OP_EXPORTER))) {
                InvalidParameterException passOut
                        = new InvalidParameterException(strings[2]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[6], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[6]);
                }
                throw passOut;
            }

            /* other CCA parameters must be zero when no CV is set */
            if (spec.getHwType() != 0) {
                InvalidParameterException passOut
                        = new InvalidParameterException(strings[29]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[6], passOut);
                    debug.exit(Debug.TYPE_PUBLIC, logTag, strings[6]);
                }
                throw passOut;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[6]);
        }
    }

    @Override
    protected byte[] engineWrap(java.security.Key key) throws InvalidKeyException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, strings[31], key);
        }

        if (key == null) {
            NullPointerException passOut = new NullPointerException(strings[24]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[31], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[31]);
            }
            throw passOut;
        }

        if ((key instanceof DESKey) || (key instanceof DESedeKey)) {

            if (key.getFormat().equals(strings[0])) {
                InvalidKeyException passOut = new InvalidKeyException(strings[4]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[31], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[31]);
                }
                throw passOut;
            }

            if (cipherState != SymmetricKeyWrap.CipherState.WRAP) {
                IllegalStateException passOut = new IllegalStateException(strings[16]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, strings[31], passOut);
                    debug.exit(Debug.TYPE_FINE, logTag, strings[31]);
                }
                throw passOut;
            }

            final String ALG = strings[8];

            byte[] kek = this.key.getEncoded();
            byte[] kk = key.getEncoded();
            if (ByteUtils.isAsciiPlatform()) {
                kek = ByteUtils.checkedEbcdicToLatin1(kek);
                kk = ByteUtils.checkedEbcdicToLatin1(kk);
            }
            byte[] wrapped = SymmetricKeyUtils.wrapKey(ALG, kk, kek);

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, logTag, strings[31], wrapped);
            }
            return wrapped;

        } else {
            InvalidKeyException passOut = new InvalidKeyException(strings[33]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[31], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[31]);
            }
            throw passOut;
        }
    }

    @Override
    protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {

        if (debug != null) {
            Object[] args = new Object[]{wrappedKey, wrappedKeyAlgorithm, wrappedKeyType};
            debug.entry(Debug.TYPE_FINE, logTag, strings[23], args);
        }

        if (wrappedKey == null) {
            NullPointerException passOut = new NullPointerException(strings[27]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
            }
            throw passOut;
        }

        if ((!(strings[10].equalsIgnoreCase(wrappedKeyAlgorithm)))
                && (!(strings[21].equalsIgnoreCase(wrappedKeyAlgorithm)))
                && (!(strings[17].equalsIgnoreCase(wrappedKeyAlgorithm)))
                && (!(strings[38].equalsIgnoreCase(wrappedKeyAlgorithm)))) {
            InvalidKeyException passOut
                    = new InvalidKeyException(strings[13]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
            }
            throw passOut;
        }

        if (wrappedKeyType != Cipher.SECRET_KEY) {
            InvalidKeyException passOut = new InvalidKeyException(strings[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
            }
            throw passOut;
        }

        if (wrappedKey.length != outputSize) {
            InvalidKeyException passOut = new InvalidKeyException(strings[36]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
            }
            throw passOut;
        }

        if (cipherState != SymmetricKeyWrap.CipherState.UNWRAP) {
            IllegalStateException passOut = new IllegalStateException(strings[35]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
            }
            throw passOut;
        }

        // the algorithm depends on the requested key usage
        String ALG = strings[8];
        if (keyUsage != null) {
            switch (keyUsage) {
                case OP_CIPHER:
                    ALG = strings[15];
                    break;
                case OP_DATA:
                    ALG = strings[26];
                    break;
                case OP_EXPORTER:
                    ALG = strings[39];
                    break;
                case OP_IMPORTER:
                    ALG = strings[30];
                    break;
            }
        }

        byte[] cv = null;
        if (true == noCvKEK) {
            if (null != debug) {
                String s = strings[7];
                debug.text(Debug.TYPE_FINE, logTag, strings[23], s);
            }

            cv = SymmetricKeyUtils.createControlVector(ALG, 4, strings[28]);
        }

        byte[] kk = key.getEncoded();
        if (ByteUtils.isAsciiPlatform()) {
            kk = ByteUtils.checkedEbcdicToLatin1(kk);
        }

        byte[] kek = SymmetricKeyUtils.unwrapKey(ALG, wrappedKey, kk, cv);

        // reject an unwrapped triple-DES key whose bytes 24 to 31 are all zero
        if (keyUsage == SymmetricKeyConstants.KeyUsage.OP_CIPHER
                || keyUsage == SymmetricKeyConstants.KeyUsage.OP_DATA) {
            if ((strings[21]).equalsIgnoreCase(wrappedKeyAlgorithm)
                    || (strings[17]).equalsIgnoreCase(wrappedKeyAlgorithm)
                    || (strings[38]).equalsIgnoreCase(wrappedKeyAlgorithm)) {
                boolean isFakeDESKey = IntStream.rangeClosed(24, 31).map(i -> kek[i]).allMatch(i -> i == 0);
                if (isFakeDESKey) {
                    JCECCARuntimeException passOut
                            = new JCECCARuntimeException(
                                    1,
                                    strings[37], strings[20], 0, 0);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, logTag, strings[23], passOut);
                        debug.exit(Debug.TYPE_FINE, logTag, strings[23]);
                    }
                    throw passOut;
                }
            }
        }

        SecretKey keyObject;
        if (strings[10].equalsIgnoreCase(wrappedKeyAlgorithm)) {
            try {
                keyObject = new DESKey(strings[1], kek);

                if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    keyObject = DESKey.fromLabel(SymmetricKeyUtils.applyLabel(keyObject, label));
                }
            } finally {
                Arrays.fill(kek, (byte) 0);
            }
        } else {
            try {
                keyObject = new DESedeKey(strings[1], kek);

                if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    keyObject = DESedeKey.fromLabel(SymmetricKeyUtils.applyLabel(keyObject, label));
                }
            } finally {
                Arrays.fill(kek, (byte) 0);
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, strings[23], keyObject);
        }
        return keyObject;
    }

    private static Debug debug;
    private static String logTag;
    private static final String[] strings;

    static {
        String[] decoded = new String[42];
        int count = 0;

        // first block: the first part length is given, each later one precedes its part
        String data = "";
        int length = data.length();
        char partLength = '\u0003';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + partLength), 188);
            if ((pos += partLength) >= length) {
                break;
            }
            partLength = data.charAt(pos);
        }

        // second block, same layout with another key
        data = "";
        length = data.length();
        partLength = 'Q';
        pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + partLength), 102);
            if ((pos += partLength) >= length) {
                break;
            }
            partLength = data.charAt(pos);
        }

        strings = decoded;
        debug = Debug.getInstance(strings[9]);
        logTag = strings[19];
    }

    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 251;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 231;
                    break;
                case 4:
                    mask = 35;
                    break;
                case 5:
                    mask = 99;
                    break;
                default:
                    mask = 181;
                    break;
            }
            // these lines do xor
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
