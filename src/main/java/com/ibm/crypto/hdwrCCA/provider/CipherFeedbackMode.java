/*
 * Wraps a block cipher in a chaining mode that carries one block of state between calls. setCipher
 * must run first, because it fixes the block size and allocates the feedback register that both
 * init methods fill from the IV. Each output block is the inner cipher's encryption of the
 * register XORed with the plaintext. The register then becomes plaintext XOR ciphertext, and
 * decryption undoes these steps in the same order. reset copies the IV back into the register, and
 * a static table of decoded strings supplies the error texts, trace names, feedback name and
 * random-number algorithm name.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode extends SymmetricCipher
    implements FeedbackCipher
{

    /**
     * blockSize stays -1 and iv stays null until setCipher and an init call replace them, so
     * getBlockSize and getIV report these values on a fresh instance.
     */
    CipherFeedbackMode()
    {
        iv = null;
        blockSize = -1;
    }

    void setCipher( SymmetricCipher innerCipher )
        throws NoSuchAlgorithmException
    {
        if( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[12], innerCipher );
        if( innerCipher == null )
        {
            String errorMessage = messages[ 9 ];
            if( debug != null )
                debug.text( Debug.TYPE_PUBLIC, debugClassName, messages[ 12 ], errorMessage );
            throw new NoSuchAlgorithmException( errorMessage );
        }
        // blockSize is overwritten before it is checked, so a rejected cipher still changes it
        // while cipher and the register keep their earlier values.
        blockSize = innerCipher.getBlockSize();
        if( blockSize <= 0 )
        {
            String errorMessage = messages[ 9 ];
            if( debug != null )
                debug.text( Debug.TYPE_PUBLIC, debugClassName, messages[ 12 ], errorMessage );
            throw new NoSuchAlgorithmException( errorMessage );
        }
        cipher = innerCipher;
        // The register is sized from the inner cipher's block size, so every later loop and
        // arraycopy covers exactly blockSize bytes.
        feedbackRegister = new byte[ blockSize ];
        if( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[12] );
    }

    @Override
    int getBlockSize()
    {
        if( debug != null )
        {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[13] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[13], blockSize );
        }
        return blockSize;
    }

    @Override
    public byte[] getIV()
    {
        if( debug != null )
        {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[8] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[8], iv );
        }
        return iv;
    }

    @Override
    void init( Key key )
        throws InvalidKeyException
    {
        if( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[4], key );
        // Depends on setCipher having run, since cipher is null before that.
        cipher.init( key );
        SecureRandom secureRandom;
        try
        {
            // Requests the SecureRandom algorithm named by messages[14] and falls back to the
            // default generator if that algorithm is unavailable.
            secureRandom = SecureRandom.getInstance( messages[ 14 ] );
        }
        catch( NoSuchAlgorithmException e )
        {
            if( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, debugClassName, messages[4], e );
            secureRandom = new SecureRandom();
        }
        // Each call draws a fresh random IV of one block and copies it into the register, so reset
        // can return to this starting state.
        iv = new byte[ blockSize ];
        secureRandom.nextBytes( iv );
        System.arraycopy( iv, 0, feedbackRegister, 0, blockSize );
        if( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[4] );
    }

    @Override
    void init( Key key, AlgorithmParameterSpec algParamSpec )
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[4], key, algParamSpec );
        // The inner cipher is keyed before the parameters are checked, so it stays keyed even when
        // this method throws.
        cipher.init( key );
        if( algParamSpec == null )
        {
            String errorMessage = messages[ 1 ];
            if( debug != null )
                debug.text( Debug.TYPE_PUBLIC, debugClassName, messages[ 4 ], errorMessage );
            throw new InvalidAlgorithmParameterException( errorMessage );
        }
        // Only an IvParameterSpec is accepted; a null spec and any other spec type both fail with
        // messages[1].
        if( algParamSpec instanceof IvParameterSpec )
        {
            IvParameterSpec ivParameterSpec = (IvParameterSpec) algParamSpec;
            iv = ivParameterSpec.getIV();
            // The IV must be exactly one block long; with a 16-byte block, a 12-byte IV is
            // rejected with messages[10], though iv has already been assigned by then.
            if( iv == null || iv.length != blockSize )
            {
                String errorMessage = messages[ 10 ];
                if( debug != null )
                    debug.text( Debug.TYPE_PUBLIC, debugClassName, messages[ 4 ], errorMessage );
                throw new InvalidAlgorithmParameterException( errorMessage );
            }
            System.arraycopy( iv, 0, feedbackRegister, 0, blockSize );
            if( debug != null )
                debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[4] );
            return;
        }
        else
        {
            String errorMessage = messages[ 1 ];
            if( debug != null )
                debug.text( Debug.TYPE_PUBLIC, debugClassName, messages[ 4 ], errorMessage );
            throw new InvalidAlgorithmParameterException( errorMessage );
        }
    }

    @Override
    void encrypt( byte plain[], int plainOffset, int plainLength, byte cipherText[], int cipherOffset )
        throws IllegalBlockSizeException
    {
        // The loop advances one whole block per step; with blockSize 8 and plainLength 24 it runs
        // three times, at offsets 0, 8 and 16.
        int maxPlainOffset = plainOffset + plainLength;
        if( debug != null )
        {
            Object params[] = {
                plain, new Integer(plainOffset), new Integer(plainLength), cipherText, new Integer(cipherOffset)
            };
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[0], params );
        }
        while( plainOffset < maxPlainOffset )
        {
            // XORs the plaintext block into the register in place, and the inner cipher then
            // encrypts the register into the output block.
            for( int i = 0; i < blockSize; i++ )
                feedbackRegister[i] ^= plain[i + plainOffset];
    
            cipher.encrypt( feedbackRegister, 0, blockSize, cipherText, cipherOffset );
            // The new register is the plaintext XOR the ciphertext just written, so each block's
            // output depends on every earlier block since the last init or reset.
            for( int i = 0; i < blockSize; i++ )
                feedbackRegister[i] = (byte)(plain[i + plainOffset] ^ cipherText[i + cipherOffset]);
    
            plainOffset += blockSize;
            cipherOffset += blockSize;
        }
        if( debug != null )
        {
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[0] );
            return;
        }
        else
        {
            return;
        }
    }

    @Override
    void decrypt( byte cipherText[], int cipherOffset, int cipherLength, byte plain[], int plainOffset )
        throws IllegalBlockSizeException
    {
        int maxCipherOffset = cipherOffset + cipherLength;
        if( debug != null )
        {
            Object params[] = {
                cipherText, new Integer(cipherOffset), new Integer(cipherLength), plain, new Integer(plainOffset)
            };
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[11], params );
        }
        // Mirrors encrypt by decrypting the block, XORing it with the register to recover the
        // plaintext, then setting the register to plaintext XOR ciphertext, which matches the
        // register encrypt held after that same block.
        for( ; cipherOffset < maxCipherOffset; cipherOffset += blockSize )
        {
            cipher.decrypt( cipherText, cipherOffset, blockSize, plain, plainOffset );
            // Correct plaintext comes out only if the register matches its state when this block
            // was encrypted, for example after an init with the same IV or a reset.
            for( int i = 0; i < blockSize; i++ )
                plain[i + plainOffset] ^= feedbackRegister[i];
    
            for( int i = 0; i < blockSize; i++ )
                feedbackRegister[i] = (byte)(plain[i + plainOffset] ^ cipherText[i + cipherOffset]);
    
            plainOffset += blockSize;
        }
    
        if( debug != null )
        {
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[11] );
            return;
        }
        else
        {
            return;
        }
    }

    @Override
    public String getFeedback()
    {
        if( debug != null )
        {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[5] );
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[5], messages[6] );
        }
        // Returns the same string that the static block stores in feedbackName.
        return messages[6];
    }

    @Override
    public void reset()
    {
        if( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, messages[7] );
        // Restores the register to the last IV so a new message can begin; an init call must come
        // first, because iv is null before that.
        System.arraycopy( iv, 0, feedbackRegister, 0, blockSize );
        if( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, messages[7] );
    }

    private int blockSize;

    private SymmetricCipher cipher;

    private byte feedbackRegister[];

    private byte iv[];

    private final static String feedbackName;

    /**
     * The static block sets this from Debug.getInstance, and every trace call above checks it for
     * null first.
     */
    private static Debug debug = null;

    private static String debugClassName;

    /**
     * Holds the 15 decoded strings the methods use by index; the static block also uses entry 6
     * for feedbackName, entry 3 to pick the debug instance and entry 2 as the class name in
     * traces.
     */
    private final static String messages[];
    static
    {
        String[] s = new String[15];
        int count = 0;
        // Two encoded tables; each entry after a table's first is preceded by a character holding its length
        String[] tables = { "", "" };
        // The first entry of each table has a fixed length given here, and later lengths are read
        // from the table itself.
        int[] firstLengths = { 7, 12 };
        int[] keyBases = { 13, 14 };
        for ( int table = 0; table < tables.length; table++ )
        {
            String t1 = tables[table];
            int t1len = t1.length();
            int n = firstLengths[table];
            // i starts at -1 so the increment at the top of the loop gives 0 for the first entry
            // and skips the length character on later passes. For example, a 7-character first
            // entry covers characters 0 to 6, character 7 holds the next length, and the next
            // entry starts at 8.
            int i = -1;
            while ( true )
            {
                i++;
                String t2 = t1.substring( i, i + n );
                char t2chars[] = t2.toCharArray ();
                int k = 0;
                do
                {
                    // XORs each character with the table's key base and one of seven bytes chosen
                    // by its position within the entry, so the pattern restarts with every entry.
                    t2chars[k] ^= keyBases[table] ^ ( ( k % 7 == 0 ) ? 0x36 : ( k % 7 == 1 ) ? 0xa6 : ( k % 7 == 2 ) ? 0x3e : ( k % 7 == 3 ) ? 0xbe : ( k % 7 == 4 ) ? 0x0f : ( k % 7 == 5 ) ? 0xa4 : 0x68 );
                    k++;
                }
                while ( k < t2chars.length );
                s[count++] = new String( t2chars ).intern ();
                // Stops once the offset reaches the end of the table; otherwise the character at
                // that offset gives the next entry's length.
                if ( ( i += n ) >= t1len ) break;
                n = t1.charAt( i );
            }
        }
        messages = s;
    
        feedbackName = messages[6];
    
        debug = Debug.getInstance( messages[3] );
        debugClassName = messages[2];
    }

}
