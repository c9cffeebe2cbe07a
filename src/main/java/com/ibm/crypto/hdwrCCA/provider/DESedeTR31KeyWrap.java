/*
 * Wraps a DES or DESede key into a key block, and unwraps such a block back into a DES or DESede
 * key, by calling native functions on a shared HIKM instance. An engineInit overload must run
 * first. It validates mode, key and any CCAAlgorithmParameterSpec through checkParams, stores the
 * wrapping key, and records the state, key type, label, usage and optional data blocks that later
 * calls read. engineWrap builds a rule array from the usage, has buildOptionalData turn the
 * optional blocks into bytes with one native call per block, and passes everything to CSNBT31XJ.
 * engineUnwrap passes the block to CSNBT31IJ and builds a new key from the 64-byte result, with
 * messages and keywords taken from a string table decoded once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * TR-31 key block wrapping and unwrapping of DES and DESede keys
 * through the <i>IBMJCECCA</i> hardware interface.
 */
public final class DESedeTR31KeyWrap extends SymmetricKeyWrap {

    /**
     * Single native interface shared by all instances, created in the static initializer and used
     * for the CSNBT31XJ, CSNBT31IJ and CSNBT31OJ calls.
     */
    private static final HIKM hikm;
   
    // constants
    private static final int DES_KEY_BYTES = 16;
    /**
     * Passed as the key-type buffer length in engineWrap: DES_KEY_BYTES when the key being wrapped
     * is a DESKey, this value when it is a DESedeKey.
     */
    private static final int DESEDE_KEY_BYTES = 32;

    // state variables
    private SymmetricKeyWrap.CipherState cipherState = SymmetricKeyWrap.CipherState.UNINITIALIZED;
    /**
     * Wrapping key stored by engineInit; after a successful init it is always a DESedeKey, so
     * engineWrap and engineUnwrap cast it without checking.
     */
    private Key key = null;
    /**
     * Changed only by the spec-taking engineInit from the spec's hardware type; engineUnwrap
     * checks it for CKDS to turn the result into a label-based key.
     */
    private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
    /**
     * Label from the spec, applied to the unwrapped key only when keyType is CKDS.
     */
    private String label = null;
    /**
     * Never null after engineInit, which falls back to OP_CIPHER; selects the rule-array keywords
     * in both engineWrap and engineUnwrap.
     */
    private SymmetricKeyConstants.KeyUsage keyUsage = null;
    /**
     * Number of optional data blocks; engineWrap calls buildOptionalData only when this is
     * positive.
     */
    private int optDataCount = 0;
    /**
     * Blocks taken from the spec, read by buildOptionalData by index up to optDataCount.
     */
    private TR31OptionalDataBlock[] optDataBlocks = null;
    /**
     * Encoded optional data sent to CSNBT31XJ: an empty array when there are no blocks, otherwise
     * the bytes built by buildOptionalData.
     */
    private byte[] optData = null;
    /**
     * Length of optData, passed as the output buffer length of CSNBT31XJ; it stays 0 when no
     * blocks are built, matching the empty optData.
     */
    private int optDataSize = 0;

    // some name string constants
    private static String debugSource;
    /**
     * Null when tracing is off; every trace call is guarded by a null check, so no tracing work is
     * done then.
     */
    private static Debug debug;
    /**
     * Shared formatter for trace dumps, recreated at the start of engineWrap, engineUnwrap and
     * buildOptionalData whenever debug is set, and used only under that same condition.
     */
    private static BufferEncoder encoder;
    
    

    /**
     * Constructor validating the security context
     */
    
    public DESedeTR31KeyWrap() {
        super();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[81]);
        }

        // Provider availability is checked before the caller's class is checked as trusted; an
        // untrusted subclass gets a SecurityException and no instance.
        IBMJCECCA.checkProvider();

        // check the accesscontrolpermission
        if (!IBMJCECCA.isTrustedClass(this.getClass())) {
            // The exception is traced before it is thrown, so the failure shows in the debug log
            // between the entry and exit records.
            SecurityException e = new SecurityException(strings[32]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[81], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[81]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[81]);
        }
    } /* DESedeTR31KeyWrap() */



    /**
    * NOT USED. Throw an exception. Needed to override the generic superclass method.
    *
    */
    
    @Override
    protected int engineGetBlockSize() {
        // Always throws, because checkParams refuses encrypt and decrypt modes and this cipher
        // only wraps and unwraps whole keys, so there is no block size to report.
        UnsupportedOperationException e = new UnsupportedOperationException(strings[66]);
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[41]);
            debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[41], e);
            debug.exit(Debug.TYPE_FINE, debugSource, strings[41]);
        }
        throw e;
    } /* engineGetBlockSize() */



    /**
    * Returns maximum output buffer size needed for wrapping or unwrapping a key. 
    *
    */
    
    @Override
    protected int engineGetOutputSize(int inputLength) {
        // Sizes are fixed and do not depend on inputLength: 64 matches the key buffer engineUnwrap
        // hands to CSNBT31IJ, and 9992 matches the key block buffer of engineWrap.
        int outputSize = 0;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[56], inputLength);
        }

        // Any state other than UNWRAP, including UNINITIALIZED, gets the wrap size.
        if (SymmetricKeyWrap.CipherState.UNWRAP == this.cipherState) {
            // return the unwrapped key buffer size
            outputSize = 64;
        } else {
            // return the key block buffer size
            outputSize = 9992;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[56], outputSize);
        }

        return outputSize;
    }  /* engineGetOutputSize() */

    
    
    /**
    * Returns the maximum allowed key size. 
    *
    */
    
    @Override
    protected int engineGetKeySize(Key key) {
        // The key argument is ignored. The result is the JCE policy limit for the algorithm named
        // by strings[113], which is Integer.MAX_VALUE under an unlimited policy, or 128 if that
        // lookup throws NoSuchAlgorithmException.
        int MAXALLOWED = 128;
        
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[37], key);
        }
        
        try
        {
        	// check the JCE Unlimited Strength Policy Files
        	MAXALLOWED = Cipher.getMaxAllowedKeyLength(strings[113]);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[37], e);
            }
        } 

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[37], MAXALLOWED);
        }
        return MAXALLOWED;
    } /* engineGetKeySize() */

    
    /**
     * Prepares this cipher for a key wrap operation with the
     * specified key and a source of randomness.
     *
     * @param opmode the operation mode of this cipher
     * (this is one of the public constants in this class)
     * @param key the key With which to initialize the cipher
     * @param random the source of randomness
     *
     */
    
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (debug != null) {
            Object[] params = new Object[3];
            params[0] = opmode;
            params[1] = key;
            params[2] = random;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[4], params);
        }

        // With a null spec, checkParams returns before any check that throws
        // InvalidAlgorithmParameterException, so this catch is not reached; mode and key errors
        // still propagate.
        try {
            // check the common parameters
            checkParams(opmode, key, null);
        } catch (InvalidAlgorithmParameterException ee) {
            // should not happen
        }

        // we only accept hardware keys
        if (!(key instanceof DESedeKey)) {
            // checkParams only tests the key's format; this narrows the wrapping key to DESedeKey,
            // which engineWrap and engineUnwrap rely on when casting this.key.
            InvalidKeyException e = new InvalidKeyException(strings[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
            }
            throw e;
        }

        // initialize our state
        this.cipherState
                = (opmode == Cipher.WRAP_MODE)
                ? SymmetricKeyWrap.CipherState.WRAP
                : SymmetricKeyWrap.CipherState.UNWRAP;
        // Every per-operation field is reset, so a reinitialised instance keeps no label, usage or
        // optional data from an earlier spec.
        this.key = key;
        this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
        this.keyType = DEFAULT_KEY_TYPE;
        this.label = null;
        this.optDataCount = 0;
        // An empty array rather than null, so the field is never null after init.
        this.optDataBlocks = new TR31OptionalDataBlock[this.optDataCount];
        this.optData = null;
        this.optDataSize = 0;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
        }
    } /* engineInit(int, Key, SecureRandom) */


    
     /**
     * Prepares this cipher for a key wrap operation with the
     * specified key, parameters, and a source of randomness.
     *
     * @param opmode the operation mode of this cipher
     * (this is one of the public constants in this class)
     * @param key the key With which to initialize the cipher
     * @param spec the algorithm parameters
     * @param random the source of randomness
     *
     */
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] params = new Object[4];
            params[0] = opmode;
            params[1] = key;
            params[2] = spec;
            params[3] = random;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[75], params);
        }

        // check common parameters
        checkParams(opmode, key, spec);

        // we only accept hardware keys
        if (!(key instanceof DESedeKey)) {
            InvalidKeyException e = new InvalidKeyException(strings[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[75], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[75]);
            }
            throw e;
        }

        // initialize our state
        this.cipherState
                = (opmode == Cipher.WRAP_MODE)
                ? SymmetricKeyWrap.CipherState.WRAP
                : SymmetricKeyWrap.CipherState.UNWRAP;
        // Defaults are set first and then overridden from the spec, so a null spec leaves the same
        // state as the spec-less engineInit.
        this.key = key;
        this.keyType = DEFAULT_KEY_TYPE;
        this.label = null;
        this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
        this.optDataCount = 0;
        this.optDataBlocks = new TR31OptionalDataBlock[this.optDataCount];
        this.optData = null;
        this.optDataSize = 0;

        // The cast cannot fail: checkParams has already rejected any non-null spec of another
        // type, and a null spec casts to null.
        CCAAlgorithmParameterSpec jceParms = (CCAAlgorithmParameterSpec) spec;
        if (null != jceParms) {
            // hardware type
            byte hwType = jceParms.getHwType();
            // A hardware type that fromHwType does not recognise falls back to DEFAULT_KEY_TYPE.
            this.keyType = SymmetricKeyConstants.KeyType.fromHwType(hwType, DEFAULT_KEY_TYPE);
            // label & usage
            this.label = jceParms.getLabel();
            this.keyUsage = jceParms.getKeyUsage();
            // A spec without a usage keeps the OP_CIPHER default.
            if (null == this.keyUsage) {
                this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
            }

            // optional data list
            TR31OptionalDataBlock[] athese = jceParms.getTR31OptionalDataBlocks();
            if (null != athese) {
                // Every block is checked before any is accepted; an ID must be exactly two
                // characters long, and a null ID counts as length 0.
                this.optDataCount = athese.length;
                StringBuilder sb = new StringBuilder();
                // Counts the bad IDs so that all of them, not only the first, end up in one
                // message.
                int count = 0;
                for (int i = 0; i < this.optDataCount; i++) {
                    String s = athese[i].getOptDataID();
                    int len = 0;
                    if (null != s) {
                        len = s.length();
                    }
                    // check short id
                    if (2 != len) {
                        // Entries after the first are separated by strings[101]; each entry holds
                        // the ID, strings[62] and the index, so a bad ID at index 2 adds the ID,
                        // strings[62] and 2.
                        if (0 < count) {
                            sb.append(strings[101]);
                        }
                        sb.append(s);
                        sb.append(strings[62]);
                        sb.append(i);
                        sb.append("");
                        ++count;
                    }
                }

                // did we encounter invalid ids?
                if (0 < count) {
                    String sExtra = sb.toString();
                    InvalidParameterException ex = null;
                    // The message prefix depends on whether one ID or several IDs were bad.
                    if (1 < count) {
                        ex = new InvalidParameterException(strings[102] + sExtra);
                    } else if (1 == count) {
                        ex = new InvalidParameterException(strings[19] + sExtra);
                    }
                     if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[75], ex);
                        debug.exit(Debug.TYPE_FINE, debugSource, strings[75]);
                    }
                    // InvalidParameterException is unchecked, so it escapes even though the method
                    // declares only the two checked exceptions.
                    throw ex;
                }
                // assign the optional data array
                this.optDataBlocks = athese;
            }
        }  // if jcespecs used

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[75]);
        }
    } /* engineInit(int, Key, AlgorithmParameterSpec, SecureRandom) */



    /**
     * Prepares this cipher for a key wrap operation with the
     * specified key, parameters, and a source of randomness.
     *
     * @param opmode the operation mode of this cipher
     * @param key the key With which to initialize the cipher
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     */
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] prms = new Object[4];
            prms[0] = opmode;
            prms[1] = key;
            prms[2] = params;
            prms[3] = random;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[40], prms);
        }

        // Stays null when params is null, so the call below behaves like the spec-less init.
        CCAAlgorithmParameterSpec hwipspec = null;

        if (null != params) {
            try {
                // A parameters object that cannot yield a CCAAlgorithmParameterSpec is reported as
                // InvalidAlgorithmParameterException, with the original exception attached as the
                // cause.
                hwipspec
                        = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                InvalidAlgorithmParameterException i = new InvalidAlgorithmParameterException(strings[57], e);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[40], i);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[40]);
                }
                throw i;
            }
        }

        // All validation and state setup happen in the spec overload.
        engineInit(opmode, key, hwipspec, random);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[40]);
        }
    } /* engineInit(int, Key, AlgorithmParameters, SecureRandom) */



    /**
     * Wrap a key on the IBMJCECCA.
     *
     * @param key <code>Key</code> to be wrapped.
     *
     * @exception InvalidKeyException If it is impossible to wrap this
     * <code>Key</code> type.
     *
     */
    
    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[5], key);
            encoder = new BufferEncoder();
        }

        // validate the input key
        String skeyformat = null;
        byte[] keyToken = null;

        // verify the key params
        if (key == null) {
            // The key argument is the key being wrapped; the wrapping key is this.key from
            // engineInit.
            NullPointerException e = new NullPointerException(strings[2]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[5], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[5]);
            }
            throw e;
        }

        // A key whose format equals strings[115] is refused before the state check. This is the
        // same test checkParams applies to the wrapping key.
        skeyformat = key.getFormat();
        if (skeyformat.equals(strings[115])) {
            InvalidKeyException e = new InvalidKeyException(strings[21]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[5], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[5]);
            }
            throw e;
        }

        // Wrap requires an engineInit in WRAP_MODE; an uninitialised or unwrap-mode instance fails
        // here.
        if (this.cipherState != SymmetricKeyWrap.CipherState.WRAP) {
            IllegalStateException e = new IllegalStateException(strings[63]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[5], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[5]);
            }
            throw e;
        }

        // get the wrapped key bytes, no clear keys allowed
        int keyLength = 0;
        // Only DESKey and DESedeKey can be wrapped. For either one, a key whose format matches
        // strings[18] is passed as the bytes of its label string formatted by strings[98]; any
        // other key is passed as its stored token.
        if (key instanceof DESKey) {
            DESKey desKey = (DESKey) key;
            keyLength = DES_KEY_BYTES;
            if (desKey.getFormat().equalsIgnoreCase(strings[18])) {
                keyToken = ByteUtils.encodeToBytes(String.format(strings[98], desKey.getLabelString()));
            } else {
                keyToken = desKey.getToken();
            }
        } else if (key instanceof DESedeKey) {
            DESedeKey desKey = (DESedeKey) key;
            keyLength = DESEDE_KEY_BYTES;
            if (desKey.getFormat().equalsIgnoreCase(strings[18])) {
                keyToken = ByteUtils.encodeToBytes(String.format(strings[98], desKey.getLabelString()));
            } else {
                keyToken = desKey.getToken();
            }
        } else {
            InvalidKeyException e = new InvalidKeyException(strings[111]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[5], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[5]);
            }
            throw e;
        }

        // build the optional data blocks
        if (0 < this.optDataCount) {
            // must build
            this.buildOptionalData();
        } else {
            // not needed
            this.optData = new byte[0];
        }

        // prepare the parameters of the native export call
        hikmNativeInteger outBufferLength = new hikmNativeInteger(this.optDataSize);
        // outBufferLength, just above, carries optDataSize, which buildOptionalData sets to the
        // length of optData; with no blocks both stay at zero.
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        // Exit data is not used, so an empty buffer with length 0 is passed.
        byte[] exitData = new byte[0];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        int ruleArrayCount = 0;

        // The rule array always holds four keywords. First comes strings[22]. For cipher or data
        // usage, strings[68] and strings[36] follow. For any other usage, strings[43] follows,
        // then strings[65] for exporter usage or strings[97] otherwise. strings[46] comes last, so
        // ruleArrayCount is 1+2+1 or 1+1+1+1.
        StringBuilder ruleString = new StringBuilder();
        ruleString.append(strings[22]);
        ruleArrayCount += 1;
        if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_CIPHER)
                || this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_DATA)) {
            ruleString.append(strings[68]);
            ruleString.append(strings[36]);
            ruleArrayCount += 2;
        } else {
            ruleString.append(strings[43]);
            ruleArrayCount += 1;
            if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER)) {
                ruleString.append(strings[65]);
                ruleArrayCount += 1;
            } else {
                ruleString.append(strings[97]);
                ruleArrayCount += 1;
            }
        }
        ruleString.append(strings[46]);
        ruleArrayCount += 1;

        byte[] ruleArray = ByteUtils.encodeToBytes(ruleString.toString());
        hikmNativeInteger ruleArrayLength = new hikmNativeInteger(ruleArrayCount);
        // The key-type buffer content is fixed, while its length holder carries keyLength: 16 for
        // a DESKey, 32 for a DESedeKey.
        final byte[] keyTypeBuffer = ByteUtils.encodeToBytes(strings[73]);
        hikmNativeInteger keyTypeBufferLength = new hikmNativeInteger(keyLength);
        hikmNativeInteger preTokenBufferLength = new hikmNativeInteger(keyToken.length);
        // No optional blocks are passed in this buffer; optional data goes through optData
        // instead.
        final byte[] optionalBlocksBuffer = new byte[0];
        hikmNativeInteger optionalBlocksBufferLength = new hikmNativeInteger(optionalBlocksBuffer.length);
        // The wrapping key's token is chosen the same way as the wrapped key's: label-based bytes
        // for the strings[18] format, otherwise the stored token.
        DESedeKey kkey = (DESedeKey) this.key;
        byte[] kToken = null;

        if (kkey.getFormat().equalsIgnoreCase(strings[18])) {
            kToken = ByteUtils.encodeToBytes(String.format(strings[98], kkey.getLabelString()));
        } else {
            kToken = kkey.getToken();
        }

        hikmNativeInteger halaKeyTokenBufferLength = new hikmNativeInteger(kToken.length);
        // 9992 bytes is the output capacity; engineGetOutputSize reports the same figure for wrap.
        byte[] keyBlockBuffer = new byte[9992];
        hikmNativeInteger keyBlockBufferLength = new hikmNativeInteger(keyBlockBuffer.length);

        // display before API call
        if (null != debug) {
            // Before the call every input buffer is dumped; an empty optData is shown as
            // strings[105].
            String sRuleArray = encoder.encodeBuffer(ruleArray);
            String sKeyTypeBuffer = encoder.encodeBuffer(keyTypeBuffer);
            String sPreTokenBuffer = encoder.encodeBuffer(keyToken);
            String sOptBlocks = strings[105];
            String sHalaKeyTokenBuffer = encoder.encodeBuffer(kToken);
            String sOptionalDataBuffer = strings[105];
            if (null != this.optData && 0 < this.optData.length) {
                sOptionalDataBuffer = encoder.encodeBuffer(this.optData);
            }
            String msg
                    = (strings[28]) + returnCode.getValue()
                    + (strings[82]) + reasonCode.getValue()
                    + (strings[114]) + ruleArrayLength.getValue()
                    + (strings[16]) + sRuleArray
                    + (strings[3]) + sKeyTypeBuffer
                    + (strings[100]) + keyTypeBufferLength.getValue()
                    + (strings[96]) + preTokenBufferLength.getValue()
                    + (strings[72]) + sPreTokenBuffer
                    + (strings[17]) + optionalBlocksBufferLength.getValue()
                    + (strings[23]) + sOptBlocks
                    + (strings[84]) + halaKeyTokenBufferLength.getValue()
                    + (strings[99]) + sHalaKeyTokenBuffer
                    + (strings[30]) + outBufferLength.getValue()
                    + (strings[45]) + sOptionalDataBuffer
                    + (strings[53]) + keyBlockBufferLength.getValue()
                    + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[5], msg);
        }

        // call the API
        try {
            // keyBlockBufferLength is read after this call as the length of the block the call
            // produced.
            hikm.CSNBT31XJ(
                    returnCode, reasonCode, // errors
                    exitDataLength, exitData, // exit related stuff
                    ruleArrayLength, ruleArray,
                    keyTypeBuffer, keyTypeBufferLength,
                    preTokenBufferLength, keyToken,
                    optionalBlocksBufferLength, optionalBlocksBuffer,
                    halaKeyTokenBufferLength, kToken,
                    outBufferLength, this.optData,
                    keyBlockBufferLength, keyBlockBuffer);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[5], e);
            }
            // Any exception from the native layer becomes an unchecked RuntimeException whose
            // message includes the exception's text; the original is not attached as a cause.
            throw new RuntimeException(strings[93] + e);
        }

        // check the errors from the API
        if (debug != null) {
            String msg = strings[64] + returnCode.getValue() + (strings[15]) + reasonCode.getValue();
            debug.text(Debug.TYPE_FINE, debugSource, strings[5], msg);
        }
        // output length reported by the API
        int count = keyBlockBufferLength.getValue();
        // allocate to copy the key
        byte[] keyBlock = new byte[count];
        // Only the first count bytes are copied, so the caller gets an array sized to the block; a
        // 200-byte block yields a 200-byte array out of the 9992-byte buffer.
        for (int i = 0; i < count; i++) {
            keyBlock[i] = keyBlockBuffer[i];
        }

        // display after API call
        if (null != debug) {
            String sExitData = strings[105];
            if (0 < exitDataLength.getValue()) {
                sExitData = encoder.encodeBuffer(exitData);
            }
            String sKeyBlock = strings[105];
            if (0 < count) {
                sKeyBlock = encoder.encodeBuffer(keyBlock);
            }
            String msg
                    = (strings[92]) + returnCode.getValue()
                    + (strings[8]) + reasonCode.getValue()
                    + (strings[1]) + exitDataLength.getValue()
                    + (strings[54]) + sExitData
                    + (strings[47]) + count
                    + (strings[80]) + sKeyBlock
                    + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[5], msg);
        }

        // runtime exception
        if (returnCode.getValue() != 0) {
            // The block is copied and traced before the return code is checked, but any nonzero
            // return code discards it and throws JCECCARuntimeException carrying both codes; a
            // nonzero reason code alone does not fail.
            JCECCARuntimeException e
                    = new JCECCARuntimeException(
                            1,
                            strings[61],
                            new StringBuilder(strings[58]).append(returnCode.getValue()).append(strings[0]).append(reasonCode.getValue()).toString(),
                            returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                // Failures reported by the hardware call are traced at level 8192 rather than
                // TYPE_PUBLIC.
                debug.exception(8192L, debugSource, strings[5], e);
                debug.exit(8192L, debugSource, strings[5]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[5], keyBlock);
        }
        return keyBlock;
    } /* engineWrap(Key) */



    /**
     * Unwrap a previously wrapped key. Unlike the standard Java
     * crypto unwrapping functions, the incoming data cannot
     * vary from being a <code>PUBLIC_KEY</code>,
     * <code>PRIVATE_KEY</code> or <code>SECRET_KEY</code>. It
     * must be a <code>SECRET_KEY</code>. Also, because there is
     * a single algorithm used for wrapping, the incoming <code>algorithm</code>
     * string parameter must specify the actual algorithm of the key
     * that will be supplied.
     *
     * @param bytes the bytes of the key to unwrap
     *
     * @param algorithm the name of the algorithm for the key to be unwrapped
     *
     * @param type the type of the wrapped key; must be <code>SECRET_KEY</code>.
     *
     * @return a SecretKey for the specified algorithm.
     *
     * @exception InvalidKeyException If bytes is empty, the algorithm is not
     * supported or the type is not <code>SECRET_KEY</code>.
     *
     */
    
    @Override
    protected Key engineUnwrap(byte[] bytes, String algorithm, int type) throws InvalidKeyException {
        // Stays null until the native call succeeds; it is the only value returned.
        SecretKey theKey = null;
        
        if (debug != null) {
            Object[] params = new Object[3];
            params[0] = bytes;
            params[1] = algorithm;
            params[2] = type;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[38], params);
            encoder = new BufferEncoder();
        }

        // Checks run in a fixed order: null bytes, empty bytes, algorithm name, key type, then
        // state. An uninitialised instance given empty bytes therefore reports the empty-bytes
        // error.
        if (bytes == null) {
            NullPointerException e = new NullPointerException(strings[95]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[38]);
            }
            throw e;
        }

        if (0 == bytes.length) {
            InvalidKeyException e = new InvalidKeyException(strings[51]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[38]);
            }
            throw e;
        }

        // Four algorithm names from the table are accepted, compared ignoring case; strings[76]
        // later yields a DESKey and the other three yield a DESedeKey.
        if (!strings[76].equalsIgnoreCase(algorithm)
                && !strings[113].equalsIgnoreCase(algorithm)
                && !strings[60].equalsIgnoreCase(algorithm)
                && !strings[42].equalsIgnoreCase(algorithm)) {
            InvalidKeyException e = new InvalidKeyException(strings[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[38]);
            }
            throw e;
        }

        if (type != Cipher.SECRET_KEY) {
            InvalidKeyException e = new InvalidKeyException(strings[50]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[38]);
            }
            throw e;
        }

        // Unwrap requires an engineInit in UNWRAP_MODE.
        if (this.cipherState != SymmetricKeyWrap.CipherState.UNWRAP) {
            IllegalStateException e = new IllegalStateException(strings[27]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[38]);
            }
            throw e;
        }

        // prepare the parameters of the native import call
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        int ruleArrayCount = 0;

        // The rule array holds strings[55] and, for exporter or importer usage only, one more
        // keyword, so ruleArrayCount is 1 or 2; cipher and data usage add nothing.
        StringBuilder ruleString = new StringBuilder();
        ruleString.append(strings[55]);
        ruleArrayCount++;

        if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER)) {
            ruleString.append(strings[109]);
            ruleArrayCount++;
        } else if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_IMPORTER)) {
            ruleString.append(strings[24]);
            ruleArrayCount++;
        }

        byte[] ruleArray = ByteUtils.encodeToBytes(ruleString.toString());
        hikmNativeInteger ruleArrayLength = new hikmNativeInteger(ruleArrayCount);
        // The whole input array is passed as the key block, with bytes.length as its length.
        hikmNativeInteger keyBlockBufferLength = new hikmNativeInteger(bytes.length);
        // The unwrapping key's token is chosen as in engineWrap: label-based bytes for the
        // strings[18] format, otherwise the stored token.
        DESedeKey kkey = (DESedeKey) this.key;
        byte[] kToken = null;

        if (kkey.getFormat().equalsIgnoreCase(strings[18])) {
            kToken = ByteUtils.encodeToBytes(String.format(strings[98], kkey.getLabelString()));
        } else {
            kToken = kkey.getToken();
        }

        hikmNativeInteger halaKeyTokenBufferLength = new hikmNativeInteger(kToken.length);
        // No optional data is supplied on import.
        final byte[] optBuffer = new byte[0];
        hikmNativeInteger optBufferLength = new hikmNativeInteger(optBuffer.length);
        // 64 bytes is the capacity for the recovered key; engineGetOutputSize reports the same
        // figure for unwrap.
        byte[] keyBuffer = new byte[64];
        hikmNativeInteger keyBufferLength = new hikmNativeInteger(keyBuffer.length);

        // These three holders receive outputs of CSNBT31IJ that this method only traces.
        hikmNativeInteger clearKeyCount = new hikmNativeInteger(0);
        hikmNativeInteger currentOptDataCount = new hikmNativeInteger(0);
        hikmNativeInteger currentOptDataBufferLength = new hikmNativeInteger(0);
        if (null != debug) {
            String sRuleArray = encoder.encodeBuffer(ruleArray);
            String sHalaKeyTokenBuffer = encoder.encodeBuffer(kToken);
            String sOptionalDataBuffer = strings[105];
            String sKeyBlockBuffer = encoder.encodeBuffer(bytes);
            String sKeyBuffer = encoder.encodeBuffer(keyBuffer);
            String msg = (strings[49])
                    + returnCode.getValue()
                    + (strings[82]) + reasonCode.getValue()
                    + (strings[114]) + ruleArrayLength.getValue()
                    + (strings[16]) + sRuleArray
                    + (strings[53]) + keyBlockBufferLength.getValue()
                    + (strings[90]) + sKeyBlockBuffer
                    + (strings[17]) + halaKeyTokenBufferLength.getValue()
                    + (strings[11]) + sHalaKeyTokenBuffer
                    + (strings[84]) + optBufferLength.getValue()
                    + (strings[31]) + sOptionalDataBuffer
                    + (strings[20]) + keyBufferLength.getValue()
                    + (strings[70]) + sKeyBuffer
                    + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[38], msg);
        }

        // call the API
        try {
            hikm.CSNBT31IJ(
                    returnCode, reasonCode,
                    exitDataLength, exitData,
                    ruleArrayLength, ruleArray,
                    keyBlockBufferLength, bytes,
                    halaKeyTokenBufferLength, kToken,
                    optBufferLength, optBuffer,
                    keyBufferLength, keyBuffer,
                    clearKeyCount, currentOptDataCount, currentOptDataBufferLength);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[38], e);
            }
            throw new RuntimeException(strings[29] + e);
        }

        // check the errors from the API
        if (debug != null) {
            String msg = strings[104] + returnCode.getValue() + (strings[15]) + reasonCode.getValue();
            debug.text(Debug.TYPE_FINE, debugSource, strings[38], msg);
        }

        // display after API call
        if (null != debug) {
            String sExitData = strings[105];
            if (0 < exitDataLength.getValue()) {
                sExitData = encoder.encodeBuffer(exitData);
            }
            String sCurrentOptDataBuffer = strings[105];
            if (0 < keyBufferLength.getValue()) {
                sCurrentOptDataBuffer = encoder.encodeBuffer(keyBuffer);
            }
            String msg = (strings[69])
                    + returnCode.getValue()
                    + (strings[8]) + reasonCode.getValue()
                    + (strings[1]) + exitDataLength.getValue()
                    + (strings[54]) + sExitData
                    + (strings[13]) + keyBufferLength.getValue()
                    + (strings[77]) + sCurrentOptDataBuffer
                    + (strings[25]) + clearKeyCount.getValue()
                    + (strings[88]) + currentOptDataCount.getValue()
                    + (strings[34]) + currentOptDataBufferLength.getValue()
                    + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[38], msg);
        }
        // A nonzero return code throws before any key is built.
        if (returnCode.getValue() != 0) {
            JCECCARuntimeException e
                    = new JCECCARuntimeException(
                            1,
                            strings[67],
                            new StringBuilder(strings[87]).append(returnCode.getValue()).append(strings[0]).append(reasonCode.getValue()).toString(),
                            returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(8192L, debugSource, strings[38], e);
                debug.exit(8192L, debugSource, strings[38]);
            }
            throw e;
        }

        // building the key
        if (strings[76].equalsIgnoreCase(algorithm)) {
            try {
                theKey = new DESKey(strings[108], keyBuffer);
                // For the CKDS key type, the built key is given this.label and replaced by a key
                // created from that label.
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    theKey = DESKey.fromLabel(SymmetricKeyUtils.applyLabel(theKey, this.label));
                }
            } finally {
                Arrays.fill(keyBuffer, (byte) 0);
            }
        } else {
            try {
                theKey = new DESedeKey(strings[108], keyBuffer);
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    theKey = DESedeKey.fromLabel(SymmetricKeyUtils.applyLabel(theKey, this.label));
                }
            } finally {
                Arrays.fill(keyBuffer, (byte) 0);
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[38], theKey);
        }
        
        return theKey;
    } /* engineUnwrap(byte[], String, int) */
    
    

    /**
     * Validates the mode, key and optional spec for every engineInit. It sets no state and runs
     * before any field is reset, so a failure leaves the instance as it was.
     */
    private void checkParams(int opmode, Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[44]);
        }

        // check mode
        if (opmode == javax.crypto.Cipher.DECRYPT_MODE
                || opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
            // Encrypt and decrypt are refused with UnsupportedOperationException; any mode other
            // than WRAP_MODE or UNWRAP_MODE gets InvalidParameterException naming the mode value.
            UnsupportedOperationException e = new UnsupportedOperationException(strings[107]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        } else if (opmode != javax.crypto.Cipher.WRAP_MODE
                && opmode != javax.crypto.Cipher.UNWRAP_MODE) {
                InvalidParameterException e
                    = new InvalidParameterException(strings[85] + opmode);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
                }
            throw e;
        }

        // check parms
        if (null == key) {
            NullPointerException e = new NullPointerException(strings[39]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        }

        String skeyformat = null;

        // verify the key params
        skeyformat = key.getFormat();
        // Same format test as engineWrap, applied here to the wrapping key.
        if (skeyformat.equals(strings[115])) {
            InvalidKeyException e = new InvalidKeyException(strings[86]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        }

        // if we got no spec then we are done
        if (null == spec) {
            // A null spec ends validation here, so the spec-less engineInit never reaches the spec
            // checks below.
            if (null == debug) {
                return;
            }
            debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            return;
        }

        // verify the spec params
        if (!(spec instanceof CCAAlgorithmParameterSpec)) {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[71]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        }

        // cast the JCE specs
        CCAAlgorithmParameterSpec jceParms = (CCAAlgorithmParameterSpec) spec;

        // masterkey-only not supported
        if (jceParms.getNoCvKEK()) {
            // A spec for which getNoCvKEK returns true is refused outright.
            InvalidParameterException e = new InvalidParameterException(strings[112]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        }

        // A null usage is allowed here and becomes OP_CIPHER in engineInit; a non-null usage must
        // be in supportedUsages.
        SymmetricKeyConstants.KeyUsage eKeyUsage = jceParms.getKeyUsage();
        if (null != eKeyUsage) {
            // verify the usage list
            if (!SymmetricKeyConstants.KeyUsage.supportedUsages().contains(eKeyUsage)) {
                InvalidParameterException e = new InvalidParameterException(strings[103]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
                }
                throw e;
            }
        }

        // do not allow clear keys on unwrap
        if (opmode == javax.crypto.Cipher.UNWRAP_MODE
                && SymmetricKeyConstants.KeyType.fromHwType(jceParms.getHwType(), null) == SymmetricKeyConstants.KeyType.CLEAR) {
            // A clear hardware type is rejected only for unwrap. Because null is passed as the
            // fallback, an unrecognised type maps to null and passes here, and engineInit later
            // maps it to DEFAULT_KEY_TYPE.
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[44]);
        }
    } /* checkParams(int, Key, AlgorithmParameterSpec) */
    


    // build the optional data blocks
    private void buildOptionalData() {
        // Called only from engineWrap when optDataCount is positive; it turns the stored blocks
        // into one byte array in optData and sets optDataSize.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[89]);
            encoder = new BufferEncoder();
        }

        int count = 0;

        // One 9992-byte buffer and one length holder serve every native call. Each call receives
        // the buffer and length left by the call before it, and the length after the last call
        // decides what is copied into optData.
        byte[] optionalBuffer = new byte[9992];
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        byte[] exitData2 = new byte[0];
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger bufferSize = new hikmNativeInteger(optionalBuffer.length);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger currentOptDataBufferLength = new hikmNativeInteger(0);

        // call the native function once per optional block
        for (int i = 0; i < this.optDataCount; i++) {
            // build a single block
            hikmNativeInteger opirc = new hikmNativeInteger(0);
            hikmNativeInteger opirs = new hikmNativeInteger(0);
            // The ID and the block's data are both converted with ByteUtils.encodeToBytes, and the
            // data's byte length is passed along with it.
            byte[] optDataID = ByteUtils.encodeToBytes(this.optDataBlocks[i].getOptDataID());
            byte[] optData = ByteUtils.encodeToBytes(this.optDataBlocks[i].getOptData());
            hikmNativeInteger tempOptDataLength = new hikmNativeInteger(optData.length);
            if (null != debug) {
                String sExitData = strings[105];
                if (null != exitData) {
                    sExitData = encoder.encodeBuffer(exitData);
                }
                String sOptionalBuffer = strings[105];
                // Only the bytes up to the current length are copied for the dump; a length of 10
                // dumps bytes 0 to 9.
                count = currentOptDataBufferLength.getValue();
                if (0 < count) {
                    // allocate to copy the key
                    byte[] keyBlock = new byte[count];
                    for (int j = 0; j < count; j++) {
                        keyBlock[j] = optionalBuffer[j];
                    }
                    sOptionalBuffer = encoder.encodeBuffer(keyBlock);
                }
                String sOptionalDataIdBuffer = strings[105];
                if (null != optDataID) {
                    sOptionalDataIdBuffer = encoder.encodeBuffer(optDataID);
                }
                String sOptionalDataBuffer = strings[105];
                if (null != optData) {
                    sOptionalDataBuffer = encoder.encodeBuffer(optData);
                }
                String msg
                        = (strings[35])
                        + opirc.getValue()
                        + (strings[82]) + opirs.getValue()
                        + (strings[114]) + returnCode.getValue()
                        + (strings[16]) + sExitData
                        + (strings[33]) + bufferSize.getValue()
                        + (strings[59]) + exitDataLength.getValue()
                        + (strings[52]) + currentOptDataBufferLength.getValue()
                        + (strings[78]) + sOptionalBuffer
                        + (strings[110]) + sOptionalDataIdBuffer
                        + (strings[83]) + tempOptDataLength.getValue()
                        + (strings[26]) + sOptionalDataBuffer
                        + "\n";
                debug.text(Debug.TYPE_FINEST, debugSource, strings[89], msg);
            }
            // call the API
            try {
                // The block's own result codes are opirc and opirs; returnCode and reasonCode are
                // passed but never checked here.
                hikm.CSNBT31OJ(opirc, opirs,
                        reasonCode, exitData2,
                        returnCode, exitData,
                        bufferSize, currentOptDataBufferLength, optionalBuffer,
                        exitDataLength,
                        optDataID, tempOptDataLength, optData);
            } catch (Exception e) {
                if (debug != null) {
                    // A native failure is traced with the index of the block that was being
                    // processed before it is wrapped in a RuntimeException.
                    String msg = strings[6] + i;
                    debug.text(Debug.TYPE_FINE, debugSource, strings[89], msg);
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[89], e);
                }
                throw new RuntimeException(strings[48] + e);
            }

            // check the errors from the API
            if (debug != null) {
                String msg = strings[91] + opirc.getValue() + (strings[15]) + opirs.getValue();
                debug.text(Debug.TYPE_FINE, debugSource, strings[89], msg);
            }
            if (null != debug) {
                String sOptionalBuffer = strings[105];
                count = currentOptDataBufferLength.getValue();
                if (0 < count) {
                    // allocate to copy the key
                    byte[] keyBlock = new byte[count];
                    for (int j = 0; j < count; j++) {
                        keyBlock[j] = optionalBuffer[j];
                    }
                    sOptionalBuffer = encoder.encodeBuffer(keyBlock);
                }
                String msg
                        = (strings[74])
                        + opirc.getValue()
                        + (strings[82]) + opirs.getValue()
                        + (strings[33]) + bufferSize.getValue()
                        + (strings[59]) + exitDataLength.getValue()
                        + (strings[52]) + currentOptDataBufferLength.getValue()
                        + (strings[78]) + sOptionalBuffer
                        + "\n";
                debug.text(Debug.TYPE_FINEST, debugSource, strings[89], msg);
            }
            // runtime exception for API errors
            if (opirc.getValue() != 0) {
                // The first block whose call returns a nonzero opirc stops the loop. The message
                // appends the block index after strings[79], and optData keeps the value it had
                // before this method ran.
                JCECCARuntimeException e
                        = new JCECCARuntimeException(
                                1,
                                strings[106],
                                new StringBuilder(strings[7]).append(opirc.getValue()).append(strings[0]).append(opirs.getValue()).append(strings[79]).append(i).toString(),
                                opirc.getValue(), opirs.getValue());
                if (debug != null) {
                    debug.exception(8192L, debugSource, strings[89], e);
                    debug.exit(8192L, debugSource, strings[89]);
                }
                throw e;
            }
        }  // for optional blocks

        // assign the optional data block to our internal
        this.optDataSize = currentOptDataBufferLength.getValue();
        // The result is an exact-length copy; a final length of 24 gives a 24-byte optData.
        this.optData = new byte[this.optDataSize];
        for (int j = 0; j < this.optDataSize; j++) {
            this.optData[j] = optionalBuffer[j];
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[89]);
        }
    }


    // static initialization section
    static {
        // decode the string table once when the class is loaded
        String[] table = new String[116];
        // Next free slot in the table; it advances once per decoded run.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\f';
        int pos = -1;
        // Key for the current chunk, combined with a position-dependent mask for every character.
        int xorKey = 96;
        // Set once the second chunk starts, so the loop ends when that chunk is used up.
        boolean secondChunk = false;
        while (true) {
            pos++;
            // pos is incremented first, which skips the length character that precedes every run
            // except the first.
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the run, so characters 0
                // and 7 use the same mask.
                switch (index % 7) {
                    case 0:
                        mask = 192;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 213;
                        break;
                    default:
                        mask = 242;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal entries share one instance.
            table[count++] = new String(chars).intern();
            pos += partLength;
            // If characters remain, the one at pos gives the length of the next run.
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondChunk) {
                break;
            }
            // switch to the second encoded chunk
            data = "";
            dataLength = "".length();
            // The second chunk restarts from position -1 with its own first run length and its own
            // key.
            partLength = '\u0016';
            pos = -1;
            xorKey = 209;
            secondChunk = true;
        }
        // Assigned only after the whole table is filled, and before hikm and debug are set up from
        // it.
        strings = table;
        hikm = new HIKM();
        // Tracing depends on what Debug.getInstance returns for table[9]; a null result turns off
        // every guarded trace call in the class.
        debug = Debug.getInstance(table[9]);
        debugSource = table[94];
        // The encoder stays null until a traced operation creates one.
        encoder = null;
    }
    /**
     * Filled by the static initializer. Every index used in the class is a fixed position in this
     * table, so reordering entries would change every message and keyword.
     */
    private static final String[] strings;
}
