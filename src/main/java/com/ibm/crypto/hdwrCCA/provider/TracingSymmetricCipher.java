package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class TracingSymmetricCipher extends SymmetricCipher
{
    /*
     * Data members
     */

    private static Debug debug		= null;
    private static String debugClass= null;

    private SymmetricCipher cipher= null;
    private int blockSize = -1;


    /*
     * Define strings
     */

    private static final String[] strings;
    static
    {
        /*
         * Decode the string table
         */
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = 5;
        int position = -1;
        int key = 92;
        boolean lastTable = false;

        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 180;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 133;
                        break;
                    case 5:
                        mask = 168;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((position += segmentLength) < encodedLength)
            {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastTable)
            {
                break;
            }

            /*
             * Continue with the second encoded table
             */
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = 7;
            position = -1;
            key = 110;
            lastTable = true;
        }

        strings = decoded;
        debug = Debug.getInstance(strings[9]);
        debugClass = strings[2];
    }


    /**
     * Initiates the attachment of a specific cipher; this
     * method must be called before any processesing using
     * the TracingSymmetricCipher is invoked.
     *
     * @param newcipher The SymmetricCipher object to attach.
     *
     * @exception NoSuchAlgorithmException  if the specified
     *				cipher is null or reports no valid block size
     */
    void attachCipher(SymmetricCipher newcipher)
       throws NoSuchAlgorithmException
    {
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
		strings[7], newcipher);
	}

	if ((newcipher == null) || ((blockSize=newcipher.getBlockSize()) <= 0))
	{
	    if (debug != null)
	    {
	        debug.text(Debug.TYPE_PUBLIC, debugClass,
		    strings[7], strings[6]);
	    }

	    throw new NoSuchAlgorithmException(strings[6]);
	}
	else
	{
	    cipher= newcipher;

	    if (debug != null)
	    {
	        debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[7]);
	    }
	}
    }


    /*
     * Other methods
     */

    /**
     * Returns the block size for this SymmetricCipher implementation.
     *
     * Return Value: the block size.
     *
     */
    @Override
    int getBlockSize()
    {
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
		strings[3]);
	}

	if (cipher == null)
	{
	    if (debug != null)
	    {
	        debug.exit(Debug.TYPE_PUBLIC, debugClass,
		    strings[3], -1);
	    }

	    return -1;
	}
	else
	{
	    if (debug != null)
	    {
	        debug.exit(Debug.TYPE_PUBLIC, debugClass,
		    strings[3], cipher.getBlockSize());
	    }

	    return cipher.getBlockSize();
	}
    }


    /**
     * Initializes this SymmetricCipher with a key.
     *
     * Parameters:
     *	key: The encryption key.
     *
     * Exceptions: InvalidKeyException if the given key is inappropriate
     *	for initializing this SymmetricCipher
     */
    @Override
    void init(Key key)
	throws InvalidKeyException
    {
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
		strings[4], key);
	}

	cipher.init(key);

	if (debug != null)
	{
	    debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[4]);
	}
    }


    /**
     * Initializes the Cipher object with a key and a set of
     * algorithm parameters.
     *
     * Parameters:
     *  key: The encryption key.
     *  params: The algorithm parameters.
     *
     * Exceptions: InvalidKeyException if the given key is inappropriate
     *  for initializing this SymmetricCipher
     *
     * @param key the encryption key
     * @param params the algorithm parameters
     *
     * @exception InvalidKeyException   If the given key is inappropriate 
     *                                  for initializing this cipher.
     * @exception InvalidAlgorithmParameterException    If the given 
     *                                  algorithm parameters are 
     *                                  inappropriate for this cipher.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
		strings[4], key, params);
	}


	/* 
	 * Verify type of algorithm parameters
	 */

	if ((params != null) && 
            (((params instanceof RC5ParameterSpec)) ||
             ((params instanceof RC2ParameterSpec))))
	{
            cipher.init(key, params);
        }
        else if ((params != null) && (params instanceof IvParameterSpec))
        {
            cipher.init(key);
        }
	else
	{
	    if (debug != null)
	    {
	        debug.text(Debug.TYPE_PUBLIC, debugClass, 
		    strings[4], strings[1]);
	    }

	    throw new InvalidParameterException(strings[1]);
        }

	if (debug != null)
	{
	    debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[4]);
	}
    }


    /**
     * Encrypts a blocks of input data.
     *
     * Parameters:
     *  in: Byte array containing the data to be encrypted.
     *  inOffset: Offset, within the array containing the input data,
     *		of the beginning of the value.
     *  clen: Length, in number of bytes, of the data to be encrypted.
     *  out: Byte array in which to place the encrypted data.
     *  outOffset: Offset, within the array in which to place the
     *		encrypted data, at which the value should be stored.
     *
     * Exceptions: IllegalBlockSizeException if this Cipher is a block cipher, 
     *	no padding is specified, and the input data is not a multiple of the 
     *	block length
     */
    @Override
    void encrypt(byte[] in, int inOffset, int clen, byte[] out, int outOffset)
	throws IllegalBlockSizeException
    {
	int endOffset = inOffset + clen;

	if (debug != null)
	{
	    Object[] parms = {in, Integer.valueOf(inOffset), Integer.valueOf(clen),		out, Integer.valueOf(outOffset)};
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
	    strings[5], parms);
	}

	while (inOffset < endOffset)
	{
	    cipher.encrypt(in, 
			inOffset, blockSize, out, outOffset);
	    inOffset += blockSize;
	    outOffset += blockSize;
	}

	if (debug != null)
	{
	    debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[5]);
	}
    }


    /**
     * Decrypts a blocks of encrypted data.
     *
     * Parameters:
     *  in: Byte array containing the data to be decrypted.
     *  inOffset: Offset, within the array containing the encrypted data,
     *		of the beginning of the value.
     *  clen: Length, in number of bytes, of the data to be decrypted.
     *  out: Byte array in which to place the decrypted data.
     *  outOffset: Offset, within the array in which to place the
     *		decrypted data, at which the value should be stored.
     *
     * Exceptions: IllegalBlockSizeException if this Cipher is a block cipher, 
     *	no padding is specified, and the input data is not a multiple of the 
     *	block length
     */
    @Override
    void decrypt(byte[] in, int inOffset, int clen, byte[] out, int outOffset)
	throws IllegalBlockSizeException
    {
	int endOffset= inOffset + clen;

	if (debug != null)
	{
	    Object[] parms = {in, Integer.valueOf(inOffset), Integer.valueOf(clen), out, Integer.valueOf(outOffset)};
	
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
	    	strings[8], parms);
	}
		for (; inOffset < endOffset; inOffset += blockSize) 
		{
	    	cipher.decrypt(in, inOffset, blockSize, out, outOffset);
	    	outOffset += blockSize;
		}
	if (debug != null)
	{
	    debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[8]);
	}
    }

    /**
     * Returns the IV being used if one was set.
     *
     * Return Value: the IV being used or null.
     *
     */
    @Override
    byte[] getIV()
    {
        /* We don't support setting an IV for any of the algorithms in use
           by TracingSymmetricCipher so we always default to returning null */
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, debugClass,
		strings[0]);
	    debug.exit(Debug.TYPE_PUBLIC, debugClass,
		strings[0], null);
	}

	return null;
    }
}
