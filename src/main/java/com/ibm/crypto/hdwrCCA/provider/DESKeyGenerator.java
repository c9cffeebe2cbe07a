/*
 * Generates DES secret keys through one of two paths picked at init time: a software path that
 * draws 8 random bytes, fixes their parity and rejects weak values, or a hardware path that calls
 * a native key-generate routine and wraps the token it returns in a DESKey, optionally adding a
 * label. The init methods only set the fields random, fromSpec, labelled, label and wrappingMode,
 * and engineGenerateKey reads them to choose the path, so the most recent init decides every later
 * key. The trace and error texts all come from the messages table filled by the static
 * initializer, which also sets debug, sourceClass and weakKeys.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class is the SPI implementation for using a Key Generator for DES keys.
 */
public final class DESKeyGenerator extends KeyGeneratorSpi {

    //-----------------------
    // Class Variables

    private static Debug debug= null;
    /**
     * Set once in the static initializer together with debug; every tracing call first checks
     * debug for null, so tracing stays off whenever Debug.getInstance returns null.
     */
    private static String sourceClass= null;

    //-----------------------
    // Member Variables

    private java.security.SecureRandom random = null;
    /**
     * True only after a spec init with hwType 0 or 1; engineGenerateKey then takes the native
     * token path instead of the random-byte path.
     */
    private boolean      fromSpec = false;
    /**
     * Set only by the hwType 0 branch; it makes engineGenerateKey apply label to the generated
     * token.
     */
    private boolean      labelled = false;
    /**
     * Copied from the spec in the labelled branch and may be null or empty there; cleared by every
     * other init path.
     */
    private String       label = null;
    /**
     * Defaults to 10 and accepts only 10, 11 or 12; generateKeyBytes uses it to choose the key
     * type and token template.
     */
    private byte         wrappingMode = 10;

    //-----------------------
    // Constructor

    /**
     * Constructs a new DESKeyGenerator.
     */
    public DESKeyGenerator()
    {
        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[35] );
        }

        // Runs on every construction, before any engineInit can be reached.
        IBMJCECCA.checkProvider();

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[35] );
        }
    }

    //-----------------------

    /**
     * Initializes this key generator.
     * @param random the source of randomness for this generator
     */
    @Override
    protected void engineInit( java.security.SecureRandom random )
    {
        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[18], random );
        }

        // Clears every hardware setting, so a generator first set up from a spec goes back to the
        // software path here; a null random is allowed and is replaced lazily in
        // engineGenerateKey.
        this.random = random;
        this.fromSpec = false;
        this.labelled = false;
        this.label = null;
        this.wrappingMode = 10;

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
        }
    }

    //-----------------------

    /**
     * Initializes this key generator with the specified parameter
     * set and a user-provided source of randomness.
     * @param spec the parameter set used to generate the keys
     * @param random the source of randomness for this key generator
     * @exception InvalidAlgorithmParameterException if the given
     *            parameters are inappropriate for this key generator
     */
    @Override
    protected void engineInit( AlgorithmParameterSpec spec, java.security.SecureRandom random ) throws InvalidAlgorithmParameterException
    {
        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[18], spec, random );
        }

        // confirm we are given the expected parameters
        if( spec instanceof CCAAlgorithmParameterSpec == false ) {
            // instanceof is false for null too, so a null spec is rejected here as well.
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException( messages[14] );
            if( null != debug ) {
                debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
            }
            throw ex;
        }

        // unwrap the spec
        CCAAlgorithmParameterSpec params = (CCAAlgorithmParameterSpec)spec;
        // A spec with no key usage counts as OP_DATA, the only usage either hardware branch
        // accepts.
        SymmetricKeyConstants.KeyUsage keyUsage = params.getKeyUsage();
        if (keyUsage == null) {
            keyUsage = SymmetricKeyConstants.KeyUsage.OP_DATA;
        }
        // Checked only after the branch below has already updated the fields.
        int keyLength = params.getKeySize();
        // This local shadows the field of the same name; each hardware branch copies it into the
        // field before validating it.
        byte wrappingMode = params.getTokenWrappingMode();
        byte hwType = params.getHwType();

        // hwType 1 selects an unlabelled token, hwType 0 a labelled one, and any other value the
        // software path with the caller's random.
        if ( hwType == 1) {
            if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_DATA) {
                InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException( messages[31] );
                if( null != debug ) {
                    debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                    debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
                }
                throw ex;
            }

            // flag to generate token key
            this.random = null;
            // The field random is cleared, while the parameter random stays untouched for the null
            // check at the end; the fields are written before the mode checks, so a rejected call
            // still leaves this generator in token mode.
            this.fromSpec = true;
            this.labelled = false;
            this.label = null;
            this.wrappingMode = wrappingMode;

            // if they ask for enhanced wrapping but we don't have it on our system, then error out
            if (wrappingMode == 11 || wrappingMode == 12) {
                // Throws an unchecked RuntimeException rather than
                // InvalidAlgorithmParameterException, so callers that catch only the declared
                // exception will not catch this one.
                if (!HardwareFeatures.getIsEnhancedWrappingPresent()) {
                    RuntimeException ex = new RuntimeException(messages[45]);
                    if (null != debug) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[18], ex);
                        debug.exit(Debug.TYPE_FINE, sourceClass, messages[18]);
                    }
                    throw ex;
                }
            }

            // trace the wrapping mode, reject unknown ones
            if(wrappingMode == 11){
                if( null != debug ) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[24]);
                }
            }
            else if(wrappingMode == 12){
                if( null != debug ) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[0]);
                }
            }
            else if(wrappingMode == 10){
                if( null != debug ) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[33]);
                }
            }
            else {
                // Any mode other than 10, 11 or 12 ends here; for example mode 13 produces the
                // message with 13 appended, and the field wrappingMode already holds 13.
                InvalidParameterException ex = new InvalidParameterException(messages[48] + wrappingMode);
                if( null != debug ) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[18], ex);
                    debug.exit(Debug.TYPE_FINE, sourceClass, messages[18]);
                }
                throw ex;
            }

        } else if ( hwType == 0) {
            // Same usage rule as the unlabelled branch: only OP_DATA passes.
            if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_DATA) {
                InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException( messages[31] );
                if( null != debug ) {
                    debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                    debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
                }
                throw ex;
            }

            // flag to generate a labelled token key
            this.random = null;
            this.fromSpec = true;
            this.labelled = true;
            // The label can be null or empty; the tracing below reports those two cases with one
            // fixed text instead of appending the label.
            this.label = params.getLabel();
            this.wrappingMode = wrappingMode;

            // if they ask for enhanced wrapping but we don't have it on our system, then error out
            if (wrappingMode == 11 || wrappingMode == 12) {
                if (!HardwareFeatures.getIsEnhancedWrappingPresent()) {
                    RuntimeException ex = new RuntimeException(messages[45]);
                    if (null != debug) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[18], ex);
                        debug.exit(Debug.TYPE_FINE, sourceClass, messages[18]);
                    }
                    throw ex;
                }
            }

            // trace the wrapping mode and label, reject unknown modes
            if(wrappingMode == 11){
                if( null != debug ) {
                    String labelInfo = messages[34];
                    // label here is the field just set from the spec, since this method has no
                    // local of that name.
                    if(label != null && ! "".equals(label) ){
                        labelInfo = messages[21]+label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[22]+labelInfo);
                }
            }
            else if(wrappingMode == 12){
                if( null != debug ) {
                    String labelInfo = messages[34];
                    if(label != null && ! "".equals(label) ){
                        labelInfo = messages[21]+label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[1]+labelInfo);
                }
            }
            else if(wrappingMode == 10){
                if( null != debug ) {
                    String labelInfo = messages[34];
                    if(label != null && ! "".equals(label) ){
                        labelInfo = messages[21]+label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[47]+labelInfo);
                }
            }
            else{
                InvalidParameterException ex = new InvalidParameterException(messages[48] + wrappingMode);
                if( null != debug ) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[18], ex);
                    debug.exit(Debug.TYPE_FINE, sourceClass, messages[18]);
                }
                throw ex;
            }

        } else {
            // flag to generate software key
            this.random = random;
            // The caller's random, which may be null, is kept for the software path, and all
            // hardware settings are reset.
            this.fromSpec = false;
            this.labelled = false;
            this.label = null;
            this.wrappingMode = 10;
            if( debug != null ) {
                debug.text( Debug.TYPE_PUBLIC, sourceClass, messages[18], messages[40]);
            }
        }

        // 0 is accepted alongside 56, so a spec that leaves the size unset passes; any other size
        // is rejected after the fields were already updated.
        if( keyLength != 0 && keyLength != 56 ) {
            InvalidParameterException ex = new InvalidParameterException( messages[52] );
            if( null != debug ) {
                debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
            }
            throw ex;
        }
        // random is the parameter and fromSpec the field set above, so either hardware branch
        // requires a null random, while the software branch leaves fromSpec false and accepts any
        // random.
        if( null != random && fromSpec ) {
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException( messages[43] );
            if( null != debug ) {
                debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
            }
            throw ex;
        }

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
        }
    }

    //-----------------------

    /**
     * Initializes this key generator with the specified size
     * and a user-provided source of randomness.
     * @param keysize the size of the keys to be generated
     * @param random the source of randomness for this key
     *               generator
     */
    @Override
    protected void engineInit( int keysize, java.security.SecureRandom random )
    {
        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[18], Integer.valueOf(keysize), random );
        }

        // Only 56 is accepted; the delegation below then resets the generator to the software path
        // with this random.
        if( keysize != 56 ) {
            InvalidParameterException ex = new InvalidParameterException( messages[52] );
            if( debug != null ) {
                debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[18], ex );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
            }
            throw ex;
        }

        engineInit( random );

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[18] );
        }
    }

    //-----------------------

    /**
     * Generates an DES key.
     * @return the newly generated secret key
     */
    @Override
    protected SecretKey engineGenerateKey()
    {
        DESKey rc = null;

        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[37] );
        }

        // Token path: the key material comes from the native call instead of from random.
        if( true == fromSpec ) {

            // These bytes are the first output buffer of the native call, as returned by
            // generateKeyBytes.
            byte[] clearkey = generateKeyBytes();

            try {
                rc = new DESKey( messages[9], clearkey );
            } catch( InvalidKeyException ex ) {
                if( debug != null ) {
                    debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[37], ex );
                    debug.exit( Debug.TYPE_FINE, sourceClass, messages[37] );
                }
                // engineGenerateKey cannot throw checked exceptions, so a rejected token is
                // rethrown unchecked with the original as its cause.
                throw new RuntimeException( messages[51] + ex.getMessage(), ex );
            }

            if( true == labelled ) {
                try {
                    // The unlabelled key is built first so applyLabel can work on it; its result
                    // is rebuilt by DESKey.fromLabel, and any failure is reported together with
                    // the label text.
                    rc = DESKey.fromLabel(SymmetricKeyUtils.applyLabel( rc, label ));
                } catch( Exception ex ) {
                    if( debug != null ) {
                        debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[37], ex );
                        debug.exit( Debug.TYPE_FINE, sourceClass, messages[37] );
                    }
                    throw new RuntimeException( messages[29] + label + messages[17] + ex.getMessage(), ex );
                }
            }

        } else {

            // Created lazily and stored in the field, so later calls on the software path reuse
            // the same instance.
            if( null == random ) {
                try {
                    random = java.security.SecureRandom.getInstance( messages[44], messages[19] );
                } catch( NoSuchAlgorithmException | NoSuchProviderException ex ) {
                    if( debug != null ) {
                        debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[37], ex );
                    }
                    // Used when the named algorithm or provider is missing, so the software path
                    // still gets a SecureRandom.
                    random = new java.security.SecureRandom();
                }
            }

            try {
                // A DES key is 8 bytes, including the low parity bit of each byte.
                byte key[]=new byte[8];

                // Parity is set before DESKeySpec.isWeak runs, so the check sees the final bytes;
                // a weak or semi-weak result throws the whole 8 bytes away and draws new ones.
                do{
                    random.nextBytes( key );
                    setOddParity( key, 0 );
                }while( javax.crypto.spec.DESKeySpec.isWeak( key, 0 ) );

                rc = new DESKey( key );
            } catch( InvalidKeyException ex ) {
                if( debug != null ) {
                    debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[37], ex );
                }
            }

        }

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[37], rc );
        }

        return rc;
    }

    /**
     * Prepares the input and output buffers for the native key-generate call, makes the call, and
     * returns the first output buffer once the return code is 0, with a nonzero return code
     * raising JCECCARuntimeException.
     */
    private byte[] generateKeyBytes()
    {
        BufferEncoder be= null;

        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[42] );
            // be exists only when tracing is on; every later use sits under the same null check on
            // debug, which the static initializer sets once.
            be= new BufferEncoder();
        }

        HIKM hikm= new HIKM();

        hikmNativeInteger return_code= new hikmNativeInteger(0);
        hikmNativeInteger reason_code= new hikmNativeInteger(0);
        hikmNativeInteger exit_data_length= new hikmNativeInteger(0);
        byte[] exit_data= new byte[0];
        // Both identifier buffers are passed as 64 zero bytes.
        byte[] kek_identifier_1= new byte[64];
        byte[] kek_identifier_2= new byte[64];
        byte[] key_form= ByteUtils.encodeToBytes(messages[13]);
        byte[] key_length= ByteUtils.encodeToBytes(messages[16]);
        // The second key type is passed as 8 zero bytes.
        byte[] key_type_2= new byte[8];
        byte[] key_type_1;
        byte[] generated_key_1;
        byte[] generated_key_2;
        // For modes 11 and 12 the first output buffer starts as the template from
        // buildKeyTokenTemplate for 56 bits in that mode; mode 10 uses a 64-byte zero buffer and a
        // different key type.
        if (wrappingMode != 10) {
            key_type_1= ByteUtils.encodeToBytes(messages[5]);
            generated_key_1= SymmetricKeyUtils.buildKeyTokenTemplate(56, wrappingMode);
            // clone gives the second output buffer its own array with the same starting content,
            // so the native call can write into each one separately.
            generated_key_2= (byte[])generated_key_1.clone();
        } else {
            key_type_1= ByteUtils.encodeToBytes(messages[27]);
            generated_key_1= new byte[64];
            generated_key_2= (byte[])generated_key_1.clone();
        }

        // Traces every input buffer before the call; the same buffers are traced again afterwards
        // to show what the call changed.
        if( null != debug ) {
            String temp_exit_data= be.encodeBuffer( exit_data );
            String temp_kek_identifier_1= be.encodeBuffer( kek_identifier_1 );
            String temp_kek_identifier_2= be.encodeBuffer( kek_identifier_2 );
            String temp_key_form= be.encodeBuffer( key_form );
            String temp_key_length= be.encodeBuffer( key_length );
            String temp_key_type_1= be.encodeBuffer( key_type_1 );
            String temp_key_type_2= be.encodeBuffer( key_type_2 );
            String temp_generated_key_1= be.encodeBuffer( generated_key_1 );
            String temp_generated_key_2= be.encodeBuffer( generated_key_2 );
            debug.text( Debug.TYPE_FINEST, sourceClass, messages[42],
                    messages[36] + exit_data_length.getValue()
                                  + messages[50] + temp_exit_data
                                  + messages[15] + temp_kek_identifier_1
                                  + messages[49] + temp_kek_identifier_2
                                  + messages[10] + temp_key_form
                                  + messages[12] + temp_key_length
                                  + messages[30] + temp_key_type_1
                                  + messages[6] + temp_key_type_2
                                  + messages[11] + temp_generated_key_1
                                  + messages[28] + temp_generated_key_2 + "\n" );
        }

        try {
            // Results come back only through the hikmNativeInteger holders and the byte arrays
            // written in place; nothing is returned.
            hikm.CSNBKGNJ( return_code, reason_code, exit_data_length, exit_data, key_form, key_length, key_type_1, key_type_2, kek_identifier_1, kek_identifier_2, generated_key_1, generated_key_2 );
        } catch( IllegalArgumentException ex ) {
            if( null != debug ) {
                debug.exception( Debug.TYPE_PUBLIC, sourceClass, messages[42], ex );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[42] );
            }
            // Only the text of the IllegalArgumentException is kept, and it is not attached as a
            // cause.
            throw new RuntimeException( messages[2]+ex );
        }

        if( null != debug ) {
            debug.text( Debug.TYPE_FINE, sourceClass, messages[42],
                                       messages[41]+return_code.getValue()+messages[46]+reason_code.getValue() );
        }

        if( null != debug ) {
            String temp_exit_data= be.encodeBuffer( exit_data );
            String temp_kek_identifier_1= be.encodeBuffer( kek_identifier_1 );
            String temp_kek_identifier_2= be.encodeBuffer( kek_identifier_2 );
            String temp_generated_key_1= be.encodeBuffer( generated_key_1 );
            String temp_generated_key_2= be.encodeBuffer( generated_key_2 );
            debug.text( Debug.TYPE_FINEST, sourceClass, messages[42],
                             messages[26]+return_code.getValue()
                    +messages[8] + reason_code.getValue()
                    +messages[25] + exit_data_length.getValue()
                    + messages[50] + temp_exit_data
                    + messages[15] + temp_kek_identifier_1
                    + messages[49] + temp_kek_identifier_2
                    + messages[11] + temp_generated_key_1
                    + messages[28] + temp_generated_key_2 + "\n" );
        }

        // The reason code is only reported, never checked; any nonzero return code fails here and
        // passes both codes to JCECCARuntimeException.
        if( 0 != return_code.getValue() ) {
            if( null != debug ) {
                debug.text( Debug.TYPE_PUBLIC, sourceClass, messages[42],
                            messages[4] + return_code.getValue() + messages[23] + reason_code.getValue() );
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[42] );
            }
            throw new JCECCARuntimeException( 1, messages[3], messages[32] + return_code.getValue() + messages[7] + reason_code.getValue(), return_code.getValue(), reason_code.getValue() );
        }

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[42], generated_key_1 );
        }

        // Only the first output buffer goes back to the caller; the second is dropped.
        return generated_key_1;
    }

    //-----------------------

    static void setOddParity( byte[] array, int offset)
    {
        // Reworks the low bit of each of the 8 bytes starting at offset, in place;
        // engineGenerateKey calls it with offset 0 on a fresh 8-byte key.
        if( debug != null ) {
            debug.entry( Debug.TYPE_FINE, sourceClass, messages[38], array, new Integer(offset) );
        }

        // A null array is left alone and the method returns quietly.
        if( array == null ) {
            if( debug != null ) {
                //-- Leaving early
                debug.exit( Debug.TYPE_FINE, sourceClass, messages[39] );
            }

            return;
        }

        // Reads and writes array[offset] up to array[offset+7], so the array needs at least
        // offset+8 bytes or ArrayIndexOutOfBoundsException is thrown.
        for( int i=0; i<8; i++ ){
            int count=0;
            for( int j=0; j<weakKeys.length; j++ ){
                // A mask counts when all of its set bits are also set in the byte.
                if( (array[i+offset]&weakKeys[j]) == weakKeys[j] ) {
                    count++;
                }
            }
            // An odd count clears bit 0 and an even count sets it; for example, with two matching
            // masks the count of 2 is even, so 0x40 becomes 0x41.
            if( (count&0x01) == 1 ) {
                array[i+offset] = (byte)(array[i+offset] & (byte)0xfe);
            } else {
                array[i+offset] = (byte)(array[i+offset] | (byte)0x01);
            }
        }

        if( debug != null ) {
            debug.exit( Debug.TYPE_FINE, sourceClass, messages[38] );
        }
    }
    /**
     * The bit masks setOddParity counts over; assigned last in the static initializer.
     */
    private static final byte[] weakKeys;

    //==================================================

    private static final String[] messages;

    // The messages are stored in two encoded blocks. Each entry after the first one of a
    // block is preceded by a char holding its length; every char is XORed with the block key
    // and a value from a table that repeats every 7 chars.
    static {
        // One slot for each decoded entry across both blocks; messages[53] and messages[20] are
        // read at the end.
        String[] messageStrings= new String[54];
        int messageIndex= 0;

        // The 7 values cycle with the character position inside each entry, not with its position
        // in the block.
        final int[] keys={ 114, 103, 83, 61, 95, 158, 208 };
        String cmd= "";
        int imax= cmd.length();
        // The first entry of a block has no length char, so its length is set here; each later
        // length is read from the char just before the entry.
        int len= '\u00a7';
        int blockKey= 50;
        // Starts at -1 because the loop increments i first, which also steps over each length char
        // after the first entry.
        int i= -1;

        while( true ) {
            i++;
            char[] array= cmd.substring(i, i + len).toCharArray();
            int j= 0;
            do {
                // The do-while runs at least once, so every entry must be at least one char long.
                array[j]=(char)(array[j]^(blockKey^keys[j%7]));
                j++;
            } while( j < array.length );
            // Entries are interned, so equal texts share a single String instance.
            messageStrings[messageIndex++]= new String( array ).intern();
            // i now points at the next length char, or has passed the end of the block.
            if ( (i += len) < imax ) {
                len= cmd.charAt(i);
            } else if ( blockKey == 50 ) {
                // continue with the second block
                cmd= "";
                imax= cmd.length();
                // The first entry of the second block gets its length here, just as in the first
                // block.
                len= '"';
                blockKey= 54;
                i= -1;
            } else {
                // Stops only after the second block is exhausted.
                break;
            }
        }

        // messages must be assigned before the two lines below, which read entries from it.
        messages= messageStrings;
        debug= Debug.getInstance( messages[53] );
        sourceClass= messages[20];
        // Assigned last; setOddParity only reads it once class initialization is complete.
        weakKeys= new byte[]{};
    }
}
