/*
 * Generates triple-length DES secret keys behind the standard KeyGenerator SPI, in one of three
 * ways: software random bytes with DES parity, a raw key token from the HIKM.CSNBKGNJ call, or a
 * paired key token built from derived attributes and a key-encrypting key. The three engineInit
 * overloads write the shared instance fields (key size, wrapping flag and mode, usage, label,
 * key-encrypting key, random source), and engineGenerateKey only reads them to pick its path.
 * Those fields persist across generateKey calls until the next init. Without any init, the field
 * defaults give the software path at 168 bits.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Each instance holds mutable configuration, so one generator should not be initialised and used
 * from several threads at once.
 */
public final class DESedeKeyGenerator
        extends KeyGeneratorSpi {
    private static final int DEFAULT_KEY_SIZE = 168;
    /**
     * Set to OP_DATA in the static block and used by the parameter-spec init whenever the spec
     * gives no key usage.
     */
    private static final SymmetricKeyConstants.KeyUsage defaultKeyUsage;
    /**
     * Used only on the software path; null there makes engineGenerateKey create a source and cache
     * it here for later calls.
     */
    private java.security.SecureRandom random = null;
    /**
     * Always 112 or 168 after a successful init; 112 yields a two-key variant whose third 8-byte
     * block repeats the first.
     */
    private int keySize = 168;
    /**
     * True only after a spec init with hwType 0 or 1, and that routes engineGenerateKey away from
     * software generation.
     */
    private boolean tokenWrapping = false;
    private boolean useLabel = false;
    private String label = null;
    /**
     * The spec init accepts only 10, 11 or 12 on the wrapping branches; 10 is also the reset value
     * used by the software paths.
     */
    private byte tokenWrappingMode = 10;
    /**
     * Set only for the two OPEX usages and, when set, selects buildKeyToken instead of
     * generateRawKey.
     */
    private boolean hasKeyEncryptingKey = false;
    private SymmetricKeyConstants.KeyUsage keyUsage = null;
    /**
     * Can end up true only on the hwType 0 branch with an OPEX usage. It then adds a flag to the
     * derived attributes and forces buildKeyToken onto the derived-attribute route even when the
     * mode is 10.
     */
    private boolean noCvKEK = false;
    /**
     * Holds the spec's key after it passes checkKey; it is read only by buildKeyToken.
     */
    private SecretKey keyEncryptingKey = null;
    private static Debug debug;
    private static String className;
    /**
     * Indexed throughout for exception messages, trace method names and algorithm identifiers; the
     * static block must fill it before any other use.
     */
    private static final String[] strings;

    // Decodes the packed string table used by this class.
    static {
        // Sized for 73 entries; the code below indexes up to strings[72].
        String[] table = new String[73];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is fixed here; each later length is read from the character that
        // follows the previous chunk.
        int chunkLength = 4;
        int position = -1;
        // Combined with a per-position mask, so the same stored character maps differently
        // depending on its offset within a chunk.
        int seed = 199;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven characters of a chunk, restarting at index 0 for
                // each chunk.
                switch (index % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 135;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    case 4:
                        mask = 221;
                        break;
                    case 5:
                        mask = 242;
                        break;
                    default:
                        mask = 140;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            // Moves past the chunk just read; the character at the new position gives the next
            // chunk length, and the increment at the top of the loop steps over it.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // A second source is processed with its own seed and first chunk length, and the loop
            // ends after that source runs out.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 18;
            position = -1;
            seed = 34;
            secondPart = true;
        }
        // The table must be published before the debug lookup and className assignment below,
        // since both index into it.
        strings = table;
        defaultKeyUsage = SymmetricKeyConstants.KeyUsage.OP_DATA;
        debug = Debug.getInstance(strings[30]);
        className = strings[52];
    }

    public DESedeKeyGenerator() {
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[71]);
        }


        // The provider check runs on every construction, between the entry and exit traces; if it
        // throws, no generator instance is produced.
        IBMJCECCA.checkProvider();

        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[71]);
        }
    }


    @Override
    protected void engineInit(java.security.SecureRandom random) {
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[49],
                    random);
        }


        // Every field is reset to software-path defaults so that wrapping, usage, label and
        // key-encrypting key from an earlier spec init do not carry into later keys.
        this.noCvKEK = false;

        // A null source is allowed here; engineGenerateKey then creates and caches one on first
        // use.
        this.random = random;
        this.keySize = 168;
        this.tokenWrapping = false;
        this.tokenWrappingMode = 10;

        this.hasKeyEncryptingKey = false;
        this.keyUsage = null;

        this.useLabel = false;
        this.label = null;
        this.keyEncryptingKey = null;

        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[49]);
        }
    }


    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[49],
                    params,
                    random);
        }


        // Any other spec type is rejected, and so is a null spec, since instanceof is false for
        // null.
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            InvalidAlgorithmParameterException e =
                    new InvalidAlgorithmParameterException(
                            strings[48]);


            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[49],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[49]);
            }

            throw e;
        }

        CCAAlgorithmParameterSpec ccaSpec = (CCAAlgorithmParameterSpec) params;
        int tempKeySize;
        // A size of 0 means the 168-bit default; any other value outside 112 and 168 is caught by
        // the check after the hwType branch.
        if ((tempKeySize = ccaSpec.getKeySize()) == 0) {
            tempKeySize = 168;
        }

        SymmetricKeyConstants.KeyUsage tempKeyUsage;
        // A null usage falls back to OP_DATA, which needs no key-encrypting key.
        if ((tempKeyUsage = ccaSpec.getKeyUsage()) == null) {
            tempKeyUsage = defaultKeyUsage;
        }

        byte tempTokenWrappingMode = ccaSpec.getTokenWrappingMode();
        byte hwType = ccaSpec.getHwType();

        SecretKey kek = ccaSpec.getKey2KeyEncryptingKey();
        boolean tempNoCvKEK = ccaSpec.getNoCvKEK();

        // Requesting noCvKEK is accepted only with one of the two OPEX usages and hwType 0. With
        // hwType 2 this block is skipped and the software branch later forces the flag to false.
        // Example: hwType 1, OPEX usage, noCvKEK true passes the usage test and then fails the
        // hwType test.
        if ((true == tempNoCvKEK) && (hwType != 2)) {
            if ((tempKeyUsage != SymmetricKeyConstants.KeyUsage.OPEX_EXPORTER_IMPORTER) &&
                    (tempKeyUsage != SymmetricKeyConstants.KeyUsage.OPEX_IMPORTER_EXPORTER)) {
                InvalidParameterException e =
                        new InvalidParameterException(
                                strings[63]);


                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49]);
                }

                throw e;
            }

            if (hwType != 0) {
                InvalidParameterException e =
                        new InvalidParameterException(
                                strings[63]);


                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49]);
                }

                throw e;
            }
        }

        // The hwType 1 branch produces a token-wrapped key without a label, and the noCvKEK flag
        // always ends up false here.
        if (hwType == 1) {
            // Modes 11 and 12 depend on HardwareFeatures reporting enhanced wrapping; without it
            // the init fails with a RuntimeException before any field changes.
            if (((tempTokenWrappingMode == 11) ||
                    (tempTokenWrappingMode == 12)) &&
                    (!HardwareFeatures.getIsEnhancedWrappingPresent())) {
                RuntimeException e =
                        new RuntimeException(strings[17]);

                if (null != debug) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[49]);
                }

                throw e;
            }

            // Random bytes play no part in the wrapped paths, and a caller-supplied random source
            // is rejected by the check at the end of this method.
            this.random = null;

            this.keySize = tempKeySize;
            this.tokenWrapping = true;
            this.tokenWrappingMode = tempTokenWrappingMode;

            this.keyUsage = tempKeyUsage;
            this.useLabel = false;
            this.label = null;
            this.noCvKEK = false;

            boolean requireWrapKey = false;
            // The usage decides whether a key-encrypting key is needed. Both OPEX usages demand a
            // 112-bit size and a key-encrypting key, and OP_DATA needs neither. Any other usage
            // throws, after the fields above are already assigned.
            switch (this.keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                case OPEX_IMPORTER_EXPORTER:
                    if (this.keySize != 112) {
                        InvalidParameterException e =
                                new InvalidParameterException(
                                        strings[15]);


                        if (debug != null) {
                            debug.exception(
                                    Debug.TYPE_PUBLIC,
                                    className,
                                    strings[49],
                                    e);

                            debug.exit(
                                    Debug.TYPE_FINE,
                                    className,
                                    strings[49]);
                        }

                        throw e;
                    }
                    requireWrapKey = true;
                    break;

                case OP_DATA:
                    requireWrapKey = false;
                    break;


                default:
                    InvalidParameterException e =
                            new InvalidParameterException(
                                    strings[34] +
                                            tempKeyUsage);

                    if (debug != null) {
                        debug.exception(
                                Debug.TYPE_PUBLIC,
                                className,
                                strings[49],
                                e);

                        debug.exit(
                                Debug.TYPE_FINE,
                                className,
                                strings[49]);
                    }

                    throw e;
            }

            if (requireWrapKey) {
                this.hasKeyEncryptingKey = true;
                // checkKey throws for a null, foreign or disallowed-format key, so an OPEX usage
                // without a suitable key in the spec fails here.
                this.keyEncryptingKey = checkKey(kek);
            } else {
                this.hasKeyEncryptingKey = false;
                this.keyEncryptingKey = null;
            }

            // Modes 10, 11 and 12 only produce a trace line; any other mode value throws at this
            // point.
            if (tempTokenWrappingMode ==
                    11)
            {
                if (debug != null) {
                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[23]);
                }
            } else if (tempTokenWrappingMode ==
                    12) {
                if (debug != null) {
                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[42]);
                }
            } else if (tempTokenWrappingMode ==
                    10) {

                if (debug != null) {
                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[26]);
                }
            } else
            {
                InvalidParameterException e =
                        new InvalidParameterException(
                                strings[72] + tempTokenWrappingMode);

                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[49]);
                }

                throw e;
            }
        } else if (hwType == 0) {
            if (((tempTokenWrappingMode == 11) ||
                    (tempTokenWrappingMode == 12)) &&
                    (!HardwareFeatures.getIsEnhancedWrappingPresent())) {
                RuntimeException e =
                        new RuntimeException(strings[17]);

                if (null != debug) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[49]);
                }

                throw e;
            }

            this.random = null;

            this.keySize = tempKeySize;
            this.tokenWrapping = true;
            this.tokenWrappingMode = tempTokenWrappingMode;

            this.keyUsage = tempKeyUsage;
            this.useLabel = true;
            // The label may be null or empty; engineGenerateKey still calls applyLabel with it
            // because useLabel is true on this branch.
            this.label = ccaSpec.getLabel();
            this.noCvKEK = false;

            boolean requireWrapKey = false;
            switch (this.keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                case OPEX_IMPORTER_EXPORTER:
                    if (this.keySize != 112) {
                        InvalidParameterException e =
                                new InvalidParameterException(
                                        strings[15]);


                        if (debug != null) {
                            debug.exception(
                                    Debug.TYPE_PUBLIC,
                                    className,
                                    strings[49],
                                    e);

                            debug.exit(
                                    Debug.TYPE_FINE,
                                    className,
                                    strings[49]);
                        }

                        throw e;
                    }
                    requireWrapKey = true;
                    break;

                case OP_DATA:
                    requireWrapKey = false;
                    break;


                default:
                    InvalidParameterException e =
                            new InvalidParameterException(
                                    strings[34] +
                                            tempKeyUsage);

                    if (debug != null) {
                        debug.exception(
                                Debug.TYPE_PUBLIC,
                                className,
                                strings[49],
                                e);

                        debug.exit(
                                Debug.TYPE_FINE,
                                className,
                                strings[49]);
                    }

                    throw e;
            }

            if (requireWrapKey) {
                this.hasKeyEncryptingKey = true;
                this.keyEncryptingKey = checkKey(kek);
                // Stored only when a key-encrypting key is required, since the check at the top
                // already rejected noCvKEK for any non-OPEX usage.
                this.noCvKEK = tempNoCvKEK;
            } else {
                this.hasKeyEncryptingKey = false;
                this.keyEncryptingKey = null;
            }

            if (tempTokenWrappingMode ==
                    11)
            {
                if (debug != null) {
                    String keyLabelString = strings[57];
                    // The label text is added to the trace only when it is non-null and non-empty;
                    // otherwise a fixed string is used.
                    if ((null != this.label) && (!"".equals(this.label))) {
                        keyLabelString = strings[70] + this.label;
                    }

                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[6] + keyLabelString);
                }
            } else if (tempTokenWrappingMode ==
                    12) {
                if (debug != null) {
                    String keyLabelString = strings[57];
                    if ((null != this.label) && (!"".equals(this.label))) {
                        keyLabelString = strings[70] + this.label;
                    }

                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[59] + keyLabelString);
                }
            } else if (tempTokenWrappingMode ==
                    10) {

                if (debug != null) {
                    String keyLabelString = strings[57];
                    if ((null != this.label) && (!"".equals(this.label))) {
                        keyLabelString = strings[70] + this.label;
                    }

                    debug.text(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            strings[61] + keyLabelString);
                }
            } else
            {
                InvalidParameterException e =
                        new InvalidParameterException(
                                strings[72] + tempTokenWrappingMode);

                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[49],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[49]);
                }

                throw e;
            }
        } else
        {
            // Any hwType other than 0 or 1 selects software generation. This keeps the caller's
            // random source and resets the rest as engineInit(SecureRandom) does, except that the
            // key size comes from the spec.
            this.random = random;

            this.keySize = tempKeySize;
            this.tokenWrapping = false;
            this.tokenWrappingMode = 10;

            this.hasKeyEncryptingKey = false;
            this.keyUsage = null;

            this.useLabel = false;
            this.label = null;
            this.keyEncryptingKey = null;
            this.noCvKEK = false;

            if (debug != null) {
                debug.text(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[49],
                        strings[11]);
            }
        }

        // Runs after every branch. Example: a spec size of 128 with hwType 2 passes the software
        // branch, then throws here.
        if ((tempKeySize != 112) && (tempKeySize != 168)) {
            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[41]);


            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[49],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[49]);
            }

            throw e;
        }

        // This tests the random parameter, not the field, so a non-null source combined with
        // hwType 0 or 1 throws; callers wanting a wrapped key must pass null.
        if ((random != null) && this.tokenWrapping) {
            InvalidAlgorithmParameterException e =
                    new InvalidAlgorithmParameterException(
                            strings[27]);


            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[49],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[49]);
            }

            throw e;
        }


        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[49]);
        }
    }


    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[49],
                    Integer.valueOf(keySize),
                    random);
        }

        // The size is validated before any state changes, so a bad size leaves the previous
        // configuration intact.
        if ((keySize != 112) && (keySize != 168)) {
            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[41]);


            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[49],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[49]);
            }
            throw e;
        }
        // The reset sets keySize to 168, so the requested size must be written after it; swapping
        // these two lines would lose a 112 request.
        engineInit(random);
        this.keySize = keySize;


        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[49]);
        }
    }

    /**
     * Validates the key-encrypting key taken from a spec and returns the same instance unchanged,
     * or throws InvalidParameterException.
     */
    private static final SecretKey checkKey(SecretKey key) {
        if (debug != null) {
            debug.entry(
                    8192L,
                    className,
                    strings[35],
                    key);
        }

        if (key == null) {
            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[9]);


            if (debug != null) {
                debug.exception(
                        8192L,
                        className,
                        strings[35],
                        e);

                debug.exit(
                        8192L,
                        className,
                        strings[35]);
            }

            throw e;
        }
        // Only this package's DESedeKey type is accepted, so a generic SecretKey with the right
        // algorithm still fails.
        if (!(key instanceof DESedeKey)) {
            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[25]);


            if (debug != null) {
                debug.exception(
                        8192L,
                        className,
                        strings[35],
                        e);

                debug.exit(
                        8192L,
                        className,
                        strings[35]);
            }

            throw e;
        }
        // Rejects a key whose getFormat matches strings[19] ignoring case; getFormat returning
        // null would cause a NullPointerException here.
        if (key.getFormat().equalsIgnoreCase(strings[19])) {
            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[13]);


            if (debug != null) {
                debug.exception(
                        8192L,
                        className,
                        strings[35],
                        e);

                debug.exit(
                        8192L,
                        className,
                        strings[35]);
            }

            throw e;
        }

        if (debug != null) {
            debug.exit(
                    8192L,
                    className,
                    strings[35],
                    key);
        }

        return key;
    }


    @Override
    protected SecretKey engineGenerateKey() {
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[22]);
        }

        DESedeKey key = null;

        // Three routes exist: paired tokens through buildKeyToken when a key-encrypting key is
        // configured, a single token from generateRawKey for other wrapped keys, and random bytes
        // otherwise.
        if (this.tokenWrapping) {
            if (hasKeyEncryptingKey) {
                KeyMaterial km = buildKeyToken();
                // Both token arrays are zero-filled in the finally block whether or not the
                // DESedeKey constructor succeeds.
                byte[] pubTok = km.getToken();
                byte[] privTok = km.getPairedToken();
                try {
                    key = new DESedeKey(
                            strings[56],
                            pubTok,
                            privTok);
                } catch (InvalidKeyException e) {
                    if (debug != null) {
                        debug.exception(
                                Debug.TYPE_PUBLIC,
                                className,
                                strings[22],
                                e);

                        debug.exit(
                                Debug.TYPE_FINE,
                                className,
                                strings[22]);
                    }
                    throw new RuntimeException(strings[46] + e.getMessage(),
                            e);
                } finally {
                    Arrays.fill(pubTok, (byte) 0);
                    Arrays.fill(privTok, (byte) 0);
                }
                // The key is labelled through SymmetricKeyUtils and then rebuilt from that label,
                // with the paired external token taken from the unlabelled key.
                if (useLabel) {
                    try {
                        key = DESedeKey.fromLabelWithPairedToken(SymmetricKeyUtils.applyLabel(key, label),
                                key.getPairedExternalToken());
                    } catch (InvalidKeyException e) {
                        if (debug != null) {
                            debug.exception(
                                    Debug.TYPE_PUBLIC,
                                    className,
                                    strings[22],
                                    e);

                            debug.exit(
                                    Debug.TYPE_FINE,
                                    className,
                                    strings[22]);
                        }
                        throw new RuntimeException(strings[69] + e.getMessage(),
                                e);
                    }
                }
            } else {
                // The returned identifier is zero-filled in the finally block after construction,
                // whether construction succeeded or failed.
                byte[] keyValue = generateRawKey();
                try {
                    key = new DESedeKey(strings[56],
                            keyValue);
                } catch (InvalidKeyException e) {
                    if (debug != null) {
                        debug.exception(
                                Debug.TYPE_PUBLIC,
                                className,
                                strings[22],
                                e);

                        debug.exit(
                                Debug.TYPE_FINE,
                                className,
                                strings[22]);
                    }
                    throw new RuntimeException(strings[29] + e.getMessage(),
                            e);
                } finally {
                    Arrays.fill(keyValue, (byte) 0);
                }
                if (useLabel) {
                    try {
                        // Any exception from labelling is wrapped in a RuntimeException whose
                        // message includes the label.
                        key = DESedeKey.fromLabel(SymmetricKeyUtils.applyLabel(key, label));
                    } catch (Exception e) {
                        if (debug != null) {
                            debug.exception(
                                    Debug.TYPE_PUBLIC,
                                    className,
                                    strings[22],
                                    e);

                            debug.exit(
                                    Debug.TYPE_FINE,
                                    className,
                                    strings[22]);
                        }
                        throw new RuntimeException(strings[16] + label + strings[66] + e.getMessage(),
                                e);
                    }
                }
            }
        } else {
            // On first use without a caller-supplied source, a named algorithm and provider are
            // requested, with the default SecureRandom as fallback. The result is cached in the
            // field, so later calls reuse it.
            if (this.random == null) {
                try {
                    this.random = java.security.SecureRandom.getInstance(strings[21],
                            strings[44]);
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    if (debug != null) {
                        debug.exception(
                                Debug.TYPE_PUBLIC,
                                className,
                                strings[22],
                                e);
                    }

                    this.random = new java.security.SecureRandom();
                }
            }

            // Always 24 bytes, which is three 8-byte DES keys, whatever the requested size.
            byte[] desedeKey = new byte[24];
            if (keySize == 168) {
                this.random.nextBytes(desedeKey);
                // Odd parity is set separately on each 8-byte block, at offsets 0, 8 and 16.
                DESKeyGenerator.setOddParity(desedeKey, 0);
                DESKeyGenerator.setOddParity(desedeKey, 8);
                DESKeyGenerator.setOddParity(desedeKey, 16);
            } else if (keySize == 112) {

                // Two-key form: 16 random bytes become blocks one and two, and block one is copied
                // again into bytes 16 to 23. Example: temp holding A then B yields A B A.
                byte[] temp = new byte[16];
                this.random.nextBytes(temp);
                DESKeyGenerator.setOddParity(temp, 0);
                DESKeyGenerator.setOddParity(temp, 8);
                System.arraycopy(temp, 0, desedeKey, 0,
                        temp.length);

                System.arraycopy(temp, 0, desedeKey, 16, 8);
                // The temporary copy is wiped once its contents are in desedeKey.
                Arrays.fill(temp, (byte) 0);
            } else {
                InvalidParameterException e =
                        new InvalidParameterException(
                                strings[41]);


                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[22],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[22]);
                }

                throw e;
            }

            try {
                key = new DESedeKey(desedeKey);
            } catch (InvalidKeyException e) {
                if (debug != null) {
                    debug.exception(
                            Debug.TYPE_PUBLIC,
                            className,
                            strings[22],
                            e);

                    debug.exit(
                            Debug.TYPE_FINE,
                            className,
                            strings[22]);
                }
                // The cause is not attached here; only the message of the InvalidKeyException
                // survives.
                throw new RuntimeException(e.getMessage());
            } finally {
                // The raw key bytes are wiped after construction, whether it succeeded or failed.
                Arrays.fill(desedeKey, (byte) 0);
            }
        }

        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[22],
                    key);
        }

        return key;
    }

    /**
     * Prepares and issues one HIKM.CSNBKGNJ call and returns the first key identifier buffer as it
     * stands after the call. The encoder is created only when tracing is on, and every use of it
     * below sits under the same debug check.
     */
    private byte[] generateRawKey() {
        BufferEncoder be = null;
        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    className,
                    strings[31]);
            be = new BufferEncoder();
        }

        HIKM hikm = new HIKM();


        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

        // Exit data is empty with a zero length, and both key-encrypting key identifiers are 64
        // zero bytes.
        byte[] exitData = new byte[0];
        byte[] kekIdentifier1 = new byte[64];
        byte[] kekIdentifier2 = new byte[64];

        byte[] keyForm = ByteUtils.encodeToBytes(strings[47]);

        byte[] keyLength;
        // The key-length argument follows keySize; any other size throws before the call.
        if (keySize == 168) {
            keyLength = ByteUtils.encodeToBytes(strings[62]);
        } else if (keySize == 112) {
            keyLength = ByteUtils.encodeToBytes(strings[7]);
        } else {

            InvalidParameterException e =
                    new InvalidParameterException(
                            strings[41]);


            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[31],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[31]);
            }

            throw e;
        }

        // The second key type is passed as eight zero bytes.
        byte[] keyType2 = new byte[8];
        byte[] keyType1;
        byte[] keyIdentifier1;
        byte[] keyIdentifier2;

        // Any mode other than 10 sends a template built from keySize and the mode. Mode 10 sends
        // 64 zero bytes. In both cases the second identifier is a separate clone of the first.
        if (tokenWrappingMode != 10) {
            keyType1 = ByteUtils.encodeToBytes(strings[2]);
            keyIdentifier1 = SymmetricKeyUtils.buildKeyTokenTemplate(keySize, tokenWrappingMode);
            keyIdentifier2 = (byte[]) keyIdentifier1.clone();
        } else {
            keyType1 = ByteUtils.encodeToBytes(strings[20]);
            keyIdentifier1 = new byte[64];
            keyIdentifier2 = (byte[]) keyIdentifier1.clone();
        }

        if (null != debug) {
            String exitDataString = be.encodeBuffer(exitData);
            String kek1String = be.encodeBuffer(kekIdentifier1);
            String kek2String = be.encodeBuffer(kekIdentifier2);
            String keyFormString = be.encodeBuffer(keyForm);
            String keyLengthString = be.encodeBuffer(keyLength);
            String keyType1String = be.encodeBuffer(keyType1);
            String keyType2String = be.encodeBuffer(keyType2);
            String keyId1String = be.encodeBuffer(keyIdentifier1);
            String keyId2String = be.encodeBuffer(keyIdentifier2);

            String dataDebugString =
                    strings[14] + exitDataLength.getValue() + strings[39] + exitDataString + strings[64] + kek1String +
                            strings[5] + kek2String + strings[10] + keyFormString + strings[8] + keyLengthString +
                            strings[24] + keyType1String + strings[65] + keyType2String + strings[3] + keyId1String +
                            strings[50] + keyId2String + "\n";

            debug.text(
                    Debug.TYPE_FINEST,
                    className,
                    strings[31],
                    dataDebugString);
        }

        // Only IllegalArgumentException is converted to a RuntimeException; anything else thrown
        // by the call propagates unchanged.
        try {
            hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength,
                    exitData, keyForm,
                    keyLength, keyType1,
                    keyType2,
                    kekIdentifier1, kekIdentifier2, keyIdentifier1,
                    keyIdentifier2);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[31],
                        e);

                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[31]);
            }
            throw new RuntimeException(strings[60] + e);
        }


        if (debug != null) {
            debug.text(
                    Debug.TYPE_FINE,
                    className,
                    strings[31],
                    strings[58] + returnCode.getValue() +
                            strings[40] + reasonCode.getValue());
        }

        if (debug != null) {
            String exitDataString = be.encodeBuffer(exitData);
            String kek1String = be.encodeBuffer(kekIdentifier1);
            String kek2String = be.encodeBuffer(kekIdentifier2);
            String keyId1String = be.encodeBuffer(keyIdentifier1);
            String keyId2String = be.encodeBuffer(keyIdentifier2);

            String dataDebugString =
                    strings[54] + returnCode.getValue() +
                            strings[67] + reasonCode.getValue() +
                            strings[1] + exitDataLength.getValue() +
                            strings[39] + exitDataString + strings[64] + kek1String +
                            strings[5] + kek2String + strings[3] + keyId1String +
                            strings[50] + keyId2String + "\n";

            debug.text(
                    Debug.TYPE_FINEST,
                    className,
                    strings[31],
                    dataDebugString);
        }

        // A nonzero return code ends generation with JCECCARuntimeException carrying both the
        // return and reason codes; a zero return code with any reason code counts as success.
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(
                        Debug.TYPE_PUBLIC,
                        className,
                        strings[31],
                        strings[37] +
                                returnCode.getValue() + strings[51] + reasonCode.getValue());


                debug.exit(
                        Debug.TYPE_FINE,
                        className,
                        strings[31]);
            }

            throw new JCECCARuntimeException(
                    1,
                    strings[12],
                    strings[43] + returnCode.getValue() +
                            strings[18] + reasonCode.getValue(),

                    returnCode.getValue(),
                    reasonCode.getValue());
        }

        if (debug != null) {
            debug.exit(
                    Debug.TYPE_FINE,
                    className,
                    strings[31],
                    keyIdentifier1);
        }

        // Only the first identifier is returned, and the second output buffer is discarded.
        return keyIdentifier1;
    }


    /**
     * Builds the paired key material for the OPEX usages from the key-encrypting key's encoded
     * token, choosing attribute strings by usage, size, wrapping mode and noCvKEK.
     */
    private KeyMaterial buildKeyToken() {
        if (debug != null) {
            debug.entry(
                    8192L,
                    className,
                    strings[53]);
        }

        String attrObjKeyType = null;
        String attrExtKeyType = null;
        // The two key-type strings are swapped between the usages. Only the two OPEX usages reach
        // this method, so default here means OPEX_IMPORTER_EXPORTER.
        switch (this.keyUsage) {
            case OPEX_EXPORTER_IMPORTER:
                attrObjKeyType = strings[32];
                attrExtKeyType = strings[33];
                break;

            default:
                attrObjKeyType = strings[33];
                attrExtKeyType = strings[32];
        }

        String attrObjKlass = strings[0];
        String attrObjMech;
        // keySize is 112 or 168 at this point, so anything other than 112 takes the 168-bit value.
        if (keySize == 112) {
            attrObjMech = strings[7];
        } else {
            attrObjMech = strings[62];
        }

        byte[] wrapKeyToken = keyEncryptingKey.getEncoded();

        byte[] keytoken_P = null;
        byte[] keytoken_E = null;
        // On an ASCII platform, a key whose format equals strings[28] has its token converted from
        // EBCDIC to Latin-1 before use.
        if ((ByteUtils.isAsciiPlatform()) &&
                (keyEncryptingKey.getFormat().equals(strings[28]))) {


            wrapKeyToken = ByteUtils.checkedEbcdicToLatin1(wrapKeyToken);
        }
        // With mode 11 or 12, or with noCvKEK, explicit attribute bytes are derived for both
        // tokens, and the first token alone carries the noCvKEK flag. Both key types are then
        // replaced by strings[2]. Otherwise both attribute arrays stay null and the usage-based
        // key types are passed as they are.
        if ((this.tokenWrappingMode != 10) ||
                (this.noCvKEK)) {
            keytoken_P = deriveKeyBytes(attrObjKeyType, strings[55],
                    attrObjMech, this.tokenWrappingMode ==
                            12,
                    this.noCvKEK);

            keytoken_E = deriveKeyBytes(attrExtKeyType, strings[68],
                    attrObjMech, this.tokenWrappingMode ==
                            12, false);

            attrObjKeyType = strings[2];
            attrExtKeyType = strings[2];
        }
        KeyMaterial keymat = SymmetricKeyUtils.generateKeyMaterial(attrObjKlass,
                attrObjMech,
                attrObjKeyType, attrExtKeyType, null,
                wrapKeyToken, keytoken_P, keytoken_E);

        if (debug != null) {
            debug.exit(
                    8192L,
                    className,
                    strings[53],
                    keymat);
        }

        return keymat;
    }

    private static final byte[] deriveKeyBytes(String key_type, String token_type, String mech, boolean enhancedWrapping, boolean noCvKEK) {
        if (debug != null) {
            Object[] parameters = {
                    key_type,
                    token_type,
                    mech,
                    Boolean.valueOf(enhancedWrapping),
                    Boolean.valueOf(noCvKEK)
            };

            debug.entry(
                    8192L,
                    className,
                    strings[38],
                    parameters);
        }

        // The pad count starts at 3 and grows by one for each flag, so it ranges from 3 to 5.
        // Example: with enhanced wrapping and noCvKEK both set, both suffixes are appended in that
        // order and the pad becomes 5.
        int zeroPad = 3;
        String labelKey = strings[45] +
                token_type +
                mech;
        if (enhancedWrapping) {
            labelKey += strings[36];
            zeroPad++;
        }
        if (noCvKEK) {
            labelKey += strings[4];
            zeroPad++;
        }


        // The label key is built from strings[45], the token type and the mechanism, plus any
        // suffixes, and is passed with the key type and pad count to
        // SymmetricKeyUtils.buildTokenAttributes.
        byte[] response = SymmetricKeyUtils.buildTokenAttributes(key_type, zeroPad, labelKey);

        if (debug != null) {
            debug.exit(
                    8192L,
                    className,
                    strings[38],
                    response);
        }

        return response;
    }
}
