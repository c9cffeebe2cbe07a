/*
 * Creates AES secret keys, either in software from random bytes or through the cryptographic
 * hardware, as a KeyGeneratorSpi driven by the JCA KeyGenerator. The engineInit overloads fill the
 * mode fields (hardware or software, key size, key usage, label, wrapping key), and
 * engineGenerateKey reads those fields to choose its path. Hardware operational keys come from
 * generateKeyMaterial, which calls the native front end and checks the return and reason codes it
 * fills in. Key-encrypting keys are built by createKeyParts from the validated wrapping key. A
 * static initializer fills the message table and sets up the shared debug log when the class is
 * initialized.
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
 * This class generates symmetric AES (Rijndael) keys.
 * Keys are either generated in software from a source of random numbers,
 * or generated on the cryptographic hardware when a
 * CCAAlgorithmParameterSpec selects a hardware type.
 */
public final class AESKeyGenerator extends KeyGeneratorSpi
{
    /**
     * Shared trace sink; every method tests it for null and skips all tracing when it is null.
     */
    private static Debug debugLog;
    /**
     * Class name passed with each trace call, taken from the string table in the static
     * initializer.
     */
    private static String debugClass;
    
    /**
     * Stays null in the hardware modes. In software mode a null value makes engineGenerateKey
     * create a generator on first use and keep it here for later keys.
     */
    private java.security.SecureRandom random = null;
    /**
     * Key length in bits. engineInit accepts only 128, 192 or 256, and software generation turns
     * it into keySize/8 random bytes (16, 24 or 32).
     */
    private int keySize = 128;
    /**
     * True selects hardware generation in engineGenerateKey; only the CCAAlgorithmParameterSpec
     * overload sets it, and only when hwType is 0 or 1.
     */
    private boolean hardwareMode = false;
    /**
     * True when keyUsage is one of the two OPEX pairs, which routes generation through
     * createKeyParts instead of generateKeyMaterial.
     */
    private boolean wrappedKeyFlag = false;
    /**
     * Null in software mode; in hardware mode init accepts only OP_DATA or the two OPEX usages.
     */
    private SymmetricKeyConstants.KeyUsage keyUsage = null;
    /**
     * Cleared by generateKeyMaterial when the hardware returns the accepted warning.
     * engineGenerateKey copies it, restores it to true, and marks the key as storable only if the
     * copy was true.
     */
    private boolean exportable = true;
    /**
     * True only for hwType 0; the generated key is then stored under label through
     * SymmetricKeyUtils.applyLabel.
     */
    private boolean labelled = false;
    private String label = null;
    /**
     * Key-encrypting key that checkWrappingKey has accepted; createKeyParts reads its encoding and
     * format.
     */
    private SecretKey wrappingKey = null;

    /**
     * Usage applied when a spec gives no key usage.
     */
    private static final SymmetricKeyConstants.KeyUsage defaultKeyUsage = SymmetricKeyConstants.KeyUsage.OP_DATA;

    /**
     * Message and name table filled by the static initializer; indexes up to 63 are read, matching
     * the 64 slots it allocates.
     */
    private static final String[] strings;
    /**
     * Used both for the reset in engineInit(SecureRandom) and when a spec reports a key size of 0.
     */
    private static final int DEFAULT_KEY_SIZE = 128;
    /**
     * AESKeyGenerator.
     */
    public AESKeyGenerator() {
        // Construction fails with SecurityException unless the provider accepts this class as
        // trusted.
        if (!IBMJCECCA.isTrustedClass(getClass())) {
            throw new SecurityException(strings[35]);
        }
    }

    /**
     * Initialize key generation object.
     *
     * @param random Source of random numbers.
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {
        // Puts the generator back into software mode with default settings, discarding any
        // hardware, label or wrapping-key choices from earlier init calls; the exit trace is
        // written in finally.
        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[50], random);
        }
        try {
            // A null source is allowed here; engineGenerateKey then supplies its own generator.
            this.random = random;
            this.keySize = DEFAULT_KEY_SIZE;
            this.hardwareMode = false;
            this.wrappedKeyFlag = false;
            this.keyUsage = null;
            this.exportable = true;
            this.labelled = false;
            this.label = null;
            this.wrappingKey = null;
        } finally {
            if (debugFlag) {
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
        }
    }

    /**
     * Initialize key generation object.
     *
     * @param param A CCAAlgorithmParameterSpec giving key size, key usage,
     *  hardware type and, for key-encrypting keys, the wrapping key.
     * @param random Source of random numbers.
     *  Must be null if the key is to be generated on the hardware.
     * @exception InvalidAlgorithmParameterException if param is not a
     *  CCAAlgorithmParameterSpec, or if random is given for hardware key generation.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec param,
                   java.security.SecureRandom random)
                      throws InvalidAlgorithmParameterException
    {
        // Reads the spec in a fixed order. First come the key size and usage defaults, then the
        // token wrapping mode check. hwType then picks hardware with a label (0), hardware without
        // a label (1) or software (any other value). Last, the key size and random-source checks
        // run on the chosen settings.
        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[50], param, random);
        }
        if (!(param instanceof CCAAlgorithmParameterSpec)) {
            final InvalidAlgorithmParameterException exception = new InvalidAlgorithmParameterException(strings[57]);
            if (debugFlag) {
                debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], exception);
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
            throw exception;
        }

        final CCAAlgorithmParameterSpec parms = (CCAAlgorithmParameterSpec) param;

        int keySize = parms.getKeySize();
        // Example: a spec reporting key size 0 yields 128, while 192 passes through unchanged to
        // the range check below.
        keySize = keySize == 0 ? AESKeyGenerator.DEFAULT_KEY_SIZE : keySize; // No key size specified? Use default -- 128 bits.
        SymmetricKeyConstants.KeyUsage keyUsage = parms.getKeyUsage();
        keyUsage = null == keyUsage ? defaultKeyUsage : keyUsage;
        final byte hwType = parms.getHwType();
        final byte tokenWrappingMode = parms.getTokenWrappingMode();
        final SecretKey key2KeyEncryptingKey = parms.getKey2KeyEncryptingKey();
        // Any token wrapping mode other than 10 is refused with an unchecked RuntimeException
        // before any field is changed.
        if (tokenWrappingMode != 10) {
            RuntimeException runtimeException = new RuntimeException(strings[31]);
            if (null != debugLog) {
                debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], runtimeException);
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
            throw runtimeException;
        }
        else if (hwType == 1) {
            // Hardware generation never uses a SecureRandom, so the field is cleared even if one
            // was passed; the passed argument is still checked further down.
            this.random = null;
            this.keySize = keySize;
            this.hardwareMode = true;
            this.keyUsage = keyUsage;
            this.exportable = true;
            this.labelled = false;
            this.label = null;
            // Validate keyUsage
            switch(this.keyUsage)  {
                case OPEX_IMPORTER_EXPORTER:
                case OPEX_EXPORTER_IMPORTER:
                    this.wrappedKeyFlag = true;
                    this.wrappingKey = checkWrappingKey(key2KeyEncryptingKey);
                    break;
                case OP_DATA:
                    this.wrappedKeyFlag = false;
                    this.wrappingKey = null;
                    break;
                default:
                    final InvalidParameterException invalidParameterException =
                        new InvalidParameterException(strings[10] + keyUsage);
                    if (debugFlag) {
                        debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], invalidParameterException);
                        debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
                    }
                    throw invalidParameterException;
            }
            if (debugFlag) {
                debugLog.text(Debug.TYPE_PUBLIC, debugClass, strings[50], strings[5]);
            }
        }
        else if (hwType == 0) {
            // Same as the hwType 1 branch, except that the spec's label is kept and labelled is
            // set, so engineGenerateKey will store the new key under that label.
            this.random = null;
            this.keySize = keySize;
            this.hardwareMode = true;
            this.keyUsage = keyUsage;
            this.exportable = true;
            this.labelled = true;
            this.label = parms.getLabel();
            // Validate keyUsage
            switch(this.keyUsage)  {
                case OPEX_IMPORTER_EXPORTER:
                case OPEX_EXPORTER_IMPORTER:
                    this.wrappedKeyFlag = true;
                    this.wrappingKey = checkWrappingKey(key2KeyEncryptingKey);
                    break;
                case OP_DATA:
                    this.wrappedKeyFlag = false;
                    this.wrappingKey = null;
                    break;
                default:
                    final InvalidParameterException invalidParameterException =
                        new InvalidParameterException(strings[10] + keyUsage);
                    if (debugFlag) {
                        debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], invalidParameterException);
                        debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
                    }
                    throw invalidParameterException;
            }
            if (debugFlag) {
                // The trace distinguishes a null or empty label from a given one.
                debugLog.text(Debug.TYPE_PUBLIC, debugClass, strings[50],
                    strings[22] + ((null == label || "".equals(label)) ? strings[55] : strings[24] + label));
            }
        }
        else {
            // Any other hwType falls back to software generation with the given random source; the
            // key usage and wrapping-key settings from the spec are dropped.
            this.random = random;
            this.keySize = keySize;
            this.hardwareMode = false;
            this.wrappedKeyFlag = false;
            this.keyUsage = null;
            this.exportable = true;
            this.labelled = false;
            this.label = null;
            this.wrappingKey = null;
            if (debugFlag) {
                debugLog.text(Debug.TYPE_PUBLIC, debugClass, strings[50], strings[43]);
            }
        }
        // Checked after the branch, so it applies to every mode. Example: 160 from the spec throws
        // here, while 0 was already turned into 128 above.
        if (keySize != 128 && keySize != 192 && keySize != 256) {
            final InvalidParameterException invalidParameterException =
                new InvalidParameterException(strings[52]);
            if (debugFlag) {
                debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], invalidParameterException);
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
            throw invalidParameterException;
        }
        // Tests the argument, not the field. In hardware mode the field was already cleared, so
        // this catches a caller who passed a SecureRandom together with hwType 0 or 1.
        if (null != random && this.hardwareMode) {
            // A source of random numbers cannot be used for hardware key generation.
            final InvalidAlgorithmParameterException invalidAlgorithmParameterException =
                new InvalidAlgorithmParameterException(strings[20]);
            if (debugFlag) {
                debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], invalidAlgorithmParameterException);
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
            throw invalidAlgorithmParameterException;
        }
        if (debugFlag) {
            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
        }
    }

    /**
     * Initialize key generation object.
     *
     * @param keySize  Size of the keys in bits.
     *  Allowed values are 128, 192, and 256.
     * @param random Source of random numbers.
     * @exception java.security.InvalidParameterException if keySize is not 128, 192 or 256.
     */
    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {

        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[50], keySize, random);
        }

        try {
            // The size is checked before anything changes, so an invalid value leaves the previous
            // settings intact.
            if (keySize != 128 && keySize != 192 && keySize != 256) {
                final InvalidParameterException invalidParameterException =
                    new InvalidParameterException(strings[9]);
                if (debugFlag) {
                    debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[50], invalidParameterException);
                }
                throw invalidParameterException;
            }
            // Order matters: engineInit(random) resets keySize to 128, so the requested size must
            // be assigned afterwards. Example: a request for 256 first becomes 128 through the
            // reset, then 256.
            this.engineInit(random);
            this.keySize = keySize;
        } finally {
            if (debugFlag) {
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[50]);
            }
        }
    }

    /**
     * Validate the wrapping key parameter.
     *
     * @param whichKey The key to use as a key-encrypting key.
     *
     * @return whichKey, if it is an AESKey of an accepted format.
     *
     * @exception InvalidParameterException if whichKey is null, is not an AESKey,
     *                                      or has a rejected format.
     *
     */
    private static final SecretKey checkWrappingKey(final SecretKey whichKey) {
        if (debugLog != null) {
            debugLog.entry(8192L, debugClass, strings[0], whichKey);
        }

        // Rejects in order a null key, a key that is not an AESKey, and an AESKey whose format
        // matches a table entry; any other AESKey is returned as the same reference.
        if (whichKey == null) {
            final InvalidParameterException invalidParameterException = new InvalidParameterException(strings[61]);
            if (debugLog != null) {
                debugLog.exception(8192L, debugClass, strings[0], invalidParameterException);
                debugLog.exit(8192L, debugClass, strings[0]);
            }
            throw invalidParameterException;
        }

        if (whichKey instanceof AESKey) {

            // The format name is compared ignoring letter case, so a format that differs only in
            // case is still rejected.
            if (whichKey.getFormat().equalsIgnoreCase(strings[44])) {
                final InvalidParameterException invalidParameterException =
                    new InvalidParameterException(strings[12]);
                if (debugLog != null) {
                    debugLog.exception(8192L, debugClass, strings[0], invalidParameterException);
                    debugLog.exit(8192L, debugClass, strings[0]);
                }
                throw invalidParameterException;
            }
        }
        else {
            final InvalidParameterException invalidParameterException =
                new InvalidParameterException(strings[53]);
            if (debugLog != null) {
                debugLog.exception(8192L, debugClass, strings[0], invalidParameterException);
                debugLog.exit(8192L, debugClass, strings[0]);
            }
            throw invalidParameterException;
        }

        if (debugLog != null) {
            debugLog.exit(8192L, debugClass, strings[0], whichKey);
        }
        return whichKey;
    }

    /**
     * Generate a new AES key.
     *
     * @return The new key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        // Takes one of three paths fixed by the last init: a hardware key-encrypting key
        // (hardwareMode and wrappedKeyFlag), a hardware operational data key (hardwareMode only),
        // or a software key from random bytes. Labelled hardware keys are also stored under the
        // label and rebuilt from it.
        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[58]);
        }
        AESKey key = null;

        if (this.hardwareMode) {
            if (this.wrappedKeyFlag) { // Key-encrypting key
                // Both tokens come from createKeyParts; the application token and its paired token
                // are passed together so the key holds both.
                final KeyMaterial keyParts = createKeyParts();
                byte[] appKey = keyParts.getToken();
                byte[] wrappedKey = keyParts.getPairedToken();

                try {
                    key = new AESKey(strings[13], appKey, wrappedKey);
                }
                catch(InvalidKeyException e) {
                    if (debugFlag) {
                        debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                        debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58]);
                    }
                    // engineGenerateKey declares no checked exceptions, so the InvalidKeyException
                    // is rethrown as an unchecked RuntimeException with the original as its cause.
                    throw new RuntimeException(strings[36] +e.getMessage(), e);
                }
                finally {
                    // Zero out the key byte buffer
                    Arrays.fill(appKey, (byte) 0);
                    Arrays.fill(wrappedKey, (byte) 0);
                }

                if (labelled) {
                    try {
                        // The key is replaced by one built from the label that applyLabel returns,
                        // carrying over the paired external token of the unlabelled key.
                        key = AESKey.fromLabelWithPairedToken(SymmetricKeyUtils.applyLabel(key, this.label),
                                                                 key.getPairedExternalToken());
                    }
                    catch(InvalidKeyException e) {
                        if (debugFlag) {
                            debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58]);
                        }
                        throw new RuntimeException(strings[32] +e.getMessage(), e);
                    }
                }
            }
            else { // Operational data key
                final byte[] wrappedKey = generateKeyMaterial();
                // generateKeyMaterial may have cleared exportable on a hardware warning, so its
                // value is captured here and the field restored to true for the next call.
                // Example: return code 8 with reason 2093 leaves wasSpecExportable false, and the
                // key is marked as not storable.
                final boolean wasSpecExportable = exportable;

                exportable = true;
                // Next, transform the HW key array into a Java SecretKey object.
                try {
                    key = new AESKey(strings[13], wrappedKey);
                    key.setCanBeStored(wasSpecExportable);
                }
                catch(InvalidKeyException e) {
                    if (debugFlag) {
                        debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                        debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58]);
                    }
                    throw new RuntimeException(strings[17] +e.getMessage(), e);
                }
                finally {
                    // Zero out the key byte buffer
                    Arrays.fill(wrappedKey, (byte) 0);
                }
                if (labelled) {
                    try {
                        // Unlike the paired-token branch, any Exception is caught here, and the
                        // error message includes the label.
                        key = AESKey.fromLabel(SymmetricKeyUtils.applyLabel(key, this.label));
                    }
                    catch(Exception e) {
                        if (debugFlag) {
                            debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58]);
                        }
                        throw new RuntimeException(strings[42] + this.label + strings[46] + e.getMessage(), e);
                    }
                }
            }
        }
        else {
            // The generator created here is kept in the field, so later keys from this instance
            // reuse it. If the named algorithm or provider is unavailable, the platform default
            // SecureRandom is used instead.
            if (random == null) {
                try {
                    random = java.security.SecureRandom.getInstance(strings[2], strings[40]);
                }
                catch(NoSuchAlgorithmException | NoSuchProviderException e) {
                    if (debugFlag) {
                        debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                    }
                    // Fall back to the default SecureRandom.
                    random = new java.security.SecureRandom();
                }
            }
            // After init, keySize is 128, 192 or 256, giving 16, 24 or 32 bytes; with no init at
            // all, the field default gives 16.
            final byte[] keyBits = new byte[this.keySize/8];
            random.nextBytes(keyBits);
            try {
                key = new AESKey(keyBits);
            }
            catch(InvalidKeyException e) {
                if (debugFlag) {
                    debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[58], e);
                    debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58]);
                }
                throw new RuntimeException(e.getMessage());
            }
            finally {
                // Zero out the key byte buffer
                Arrays.fill(keyBits, (byte) 0);
            }
        }
        if (debugFlag) {
            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[58], key);
        }
        return key;
    }

    /**
     * Generate a new key token on the hardware.
     *
     * @return The new key token.
     */
    private byte[] generateKeyMaterial() {
        // The encoder is created only when tracing is on, and only the traced blocks use it.
        BufferEncoder base64Encoder = null;
        final boolean debugFlag = debugLog != null;
        
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[26]);
            base64Encoder = new BufferEncoder();
        }

        // Builds the argument buffers for CSNBKGNJ: integer holders for the return code, reason
        // code and exit data length, 64-byte token areas, and rule strings from the table. It then
        // checks the codes the call fills in.
        final HIKM keygenFrontEnd = new HIKM();

        final hikmNativeInteger returnCode     = new hikmNativeInteger(0);
        final hikmNativeInteger reasonCode     = new hikmNativeInteger(0);
        final hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        final byte[] exitData = new byte[0];
        final byte[] keyIdentifier = new byte[64];
        final byte[] appKey = new byte[64];
        final byte[] keyTypeRule        = ByteUtils.encodeToBytes(strings[15]);
        byte[] keyPartLength;
        // The key part length rule is chosen by key size; any size other than 256 or 192 (after
        // init, only 128) takes the last branch.
        if (this.keySize == 256) {
            keyPartLength = ByteUtils.encodeToBytes(strings[49]);
        }
        else if (this.keySize == 192) {
            keyPartLength = ByteUtils.encodeToBytes(strings[56]);
        }
        else {
            keyPartLength  = ByteUtils.encodeToBytes(strings[16]);
        }
        final byte[] keyTypeParms       = ByteUtils.encodeToBytes(strings[41]);
        final byte[] startValue         = new byte[8];
        // This local array shadows the wrappingKey field, and it is the buffer returned as the new
        // key token.
        final byte[] wrappingKey        = new byte[64];
        // A separate 64-byte buffer of zeros, obtained by cloning the still-empty wrappingKey
        // array.
        final byte[] clearKey           = wrappingKey.clone();

        // Logs every input buffer in Base64 at the finest level before the native call.
        if (null != debugLog) {
            final String exitDataS = base64Encoder.encodeBuffer(exitData);
            final String keyIdentifierS = base64Encoder.encodeBuffer(keyIdentifier);
            final String appKeyS = base64Encoder.encodeBuffer(appKey);
            final String keyTypeRuleS = base64Encoder.encodeBuffer(keyTypeRule);
            final String keyPartLengthS = base64Encoder.encodeBuffer(keyPartLength);
            final String keyTypeParmsS = base64Encoder.encodeBuffer(keyTypeParms);
            final String startValueS = base64Encoder.encodeBuffer(startValue);
            final String wrappingKeyS = base64Encoder.encodeBuffer(wrappingKey);
            final String clearKeyS = base64Encoder.encodeBuffer(clearKey);
            final String inputsAndOutputs =
                strings[37] + exitDataLength.getValue() +
                strings[30] + exitDataS +
                strings[23] + keyIdentifierS +
                strings[38] + appKeyS +
                strings[59] + keyTypeRuleS +
                strings[14] + keyPartLengthS +
                strings[34] + keyTypeParmsS +
                strings[45] + startValueS +
                strings[7]  + wrappingKeyS +
                strings[18]  + clearKeyS +
                "\n";
            debugLog.text(Debug.TYPE_FINEST, debugClass, strings[26], inputsAndOutputs);
        }
        try {
            // The native call fills returnCode, reasonCode and the output buffers in place; an
            // IllegalArgumentException from it is rethrown as a RuntimeException.
            keygenFrontEnd.CSNBKGNJ(returnCode, reasonCode, exitDataLength,
                                exitData, keyTypeRule, keyPartLength,
                                keyTypeParms, startValue, keyIdentifier,
                                appKey, wrappingKey, clearKey);
        }
        catch(IllegalArgumentException e) {
            if (debugFlag) {
                debugLog.exception(Debug.TYPE_PUBLIC, debugClass, strings[26], e);
                debugLog.exit(Debug.TYPE_FINE, debugClass, strings[26]);
            }
            throw new RuntimeException(strings[11] + e);
        }

        if (debugFlag) {
            debugLog.text(Debug.TYPE_FINE, debugClass, strings[26],
                          strings[33]  + returnCode.getValue() +
                              strings[27] + reasonCode.getValue());
        }

        if (debugFlag) {
            final String exitDataS = base64Encoder.encodeBuffer(exitData);
            final String keyIdentifierS = base64Encoder.encodeBuffer(keyIdentifier);
            final String appKeyS = base64Encoder.encodeBuffer(appKey);
            final String wrappingKeyS = base64Encoder.encodeBuffer(wrappingKey);
            final String clearKeyS = base64Encoder.encodeBuffer(clearKey);
            final String inputsAndOutputs =
                strings[6] + returnCode.getValue() + strings[60] + reasonCode.getValue() + 
                strings[28] + exitDataLength.getValue() +
                strings[30] + exitDataS +
                strings[23] + keyIdentifierS +
                strings[38] + appKeyS +
                strings[7]  + wrappingKeyS +
                strings[18]  + clearKeyS +
                "\n";
            debugLog.text(Debug.TYPE_FINEST, debugClass, strings[26], inputsAndOutputs);
        }

        // Validate the key material we're about to pass out.
        if (returnCode.getValue() != 0) {
            if (returnCode.getValue() != 8 ||
                reasonCode.getValue() != 2093 ||
                isAllZero(wrappingKey)) {
                if (debugFlag) {
                    debugLog.text(Debug.TYPE_PUBLIC, debugClass, strings[26],
                                  strings[54] + returnCode.getValue() + 
                                  strings[51] + reasonCode.getValue());
                    debugLog.exit(Debug.TYPE_FINE, debugClass, strings[26]);
                }
                throw new JCECCARuntimeException(1,
                                                 strings[4],
                                                 strings[29] + returnCode.getValue() +
                                                              strings[63] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            }
            // A warning (8/2093) with a non-zero token is accepted; the key is then marked not exportable.
            if (debugFlag) {
                debugLog.text(Debug.TYPE_PUBLIC, debugClass, strings[26],
                              strings[62] + returnCode.getValue() +
                              strings[51] + reasonCode.getValue());
            }
            // Signals engineGenerateKey through the shared field, which copies and restores the
            // flag after this method returns.
            exportable = false;
        }

        if (debugFlag) {
            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[26], wrappingKey);
        }

        return wrappingKey;
    }

    /**
     * Create the key parts needed to build a KEK-wrapped key.
     *
     * @return key parts.
     */
    private final KeyMaterial createKeyParts() {
        // Refuses with UnsupportedOperationException unless HardwareFeatures reports the required
        // hardware level. It then picks source and token type strings from keyUsage and passes
        // them, with the key size and the wrapping key's encoding, to
        // SymmetricKeyUtils.buildKeyParts.
        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(8192L, debugClass, strings[47]);
        }

        if (!HardwareFeatures.getIsHCR7790OrLaterPresent()) {
            final UnsupportedOperationException e = new UnsupportedOperationException(strings[25]);
            if (debugFlag) {
                debugLog.exception(8192L, debugClass, strings[47], e);
                debugLog.exit(8192L, debugClass, strings[47]);
            }
            throw e;
        }
        final String source;
        final String token;
        final byte[] serial = null;

                // OPEX_EXPORTER_IMPORTER swaps the two strings; OPEX_IMPORTER_EXPORTER and any
                // other usage take the default order.
                switch (keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                     source = strings[48];
                     token = strings[8];
                     break;
                case OPEX_IMPORTER_EXPORTER:
                default:
                     source = strings[8];
                     token = strings[48];
                     break;
                }
                final int sourceUsage = 2;
                final String algorithm = strings[39];
                // Token bit length equals the configured key size, for example 256 for a 256-bit
                // generator.
                final int tokenAlgorithmBitLength = keySize;

                // Uses the wrappingKey field set through checkWrappingKey. On an ASCII platform,
                // an encoding in the matching format is converted from EBCDIC to Latin-1 before
                // use.
                byte[] kek = wrappingKey.getEncoded();
                if (ByteUtils.isAsciiPlatform()
                    && wrappingKey.getFormat().equals(strings[1])) {
                    kek = ByteUtils.ebcdicToLatin1(kek);
                }
                
                final KeyMaterial keyParts =
                    SymmetricKeyUtils.buildKeyParts(sourceUsage, algorithm, tokenAlgorithmBitLength, 
                                                      source, token, serial,
                                                      kek);
        if (debugFlag) {
            debugLog.exit(8192L, debugClass, strings[47], keyParts);
        }

        return keyParts;
    }

    /**
     * Determine if the token returned by the hardware is all zeros.
     *
     * @param token The token returned by the gateway.
     *
     * @return true if the token consists of binary zeros, false otherwise.
     */
    private static final boolean isAllZero(final byte[] token) {
        // Returns at the first non-zero byte; an empty array has no bytes to test and so counts as
        // all zero.
        final boolean debugFlag = debugLog != null;
        if (debugFlag) {
            debugLog.entry(Debug.TYPE_FINE, debugClass, strings[21], token);
        }

        for(int i = 0; i < token.length; ++i) {
            if (token[i] != 0) {
                if (debugFlag) {
                    debugLog.exit(Debug.TYPE_FINE, debugClass, strings[21], false);
                }
                return false;
            }
        }

        if (debugFlag) {
            debugLog.exit(Debug.TYPE_FINE, debugClass, strings[21], true);
        }

        return true;
    }

    static {
        // Decode the packed string table: each chunk is preceded by its length.
        final String[] decoded = new String[64];
        // Two packed texts are expanded in turn, each with its own seed and first chunk length.
        // When the first is used up, lastPart switches to the second, and the loop stops once the
        // second is used up.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0015';
        int offset = -1;
        int seed = 110;
        boolean lastPart = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                // The mask cycles with period 7 over the positions within a chunk. Each character
                // is XORed with the current seed combined with that mask.
                switch (index % 7) {
                    case 0:
                        mask = 232;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 172;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 135;
                        break;
                    case 5:
                        mask = 75;
                        break;
                    default:
                        mask = 206;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            // Each decoded chunk fills the next table slot and is interned.
            decoded[count++] = new String(chars).intern();
            // The character right after a chunk gives the next chunk's length, which is why offset
            // is advanced by one at the top of the loop.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = 'H';
            offset = -1;
            seed = 34;
        }
        // The table must be assigned before Debug.getInstance and debugClass read entries from it.
        strings = decoded;
        debugLog = Debug.getInstance(strings[3]);
        debugClass = strings[19];
    }
}
